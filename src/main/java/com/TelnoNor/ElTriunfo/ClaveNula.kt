package com.TelnoNor.ElTriunfo

// Tipo de contenido por defecto de cada elemento de la lista: ninguno.
object ClaveNula : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
