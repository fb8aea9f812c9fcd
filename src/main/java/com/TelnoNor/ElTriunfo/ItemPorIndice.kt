package com.TelnoNor.ElTriunfo

import kotlin.jvm.functions.Function1

// Traduce el índice de la lista a la clave de su elemento.
class ItemPorIndice(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
