package com.TelnoNor.ElTriunfo

import kotlin.jvm.functions.Function1

// Tipo de contenido por defecto de cada elemento de la lista: ninguno.
object ClaveNula : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
