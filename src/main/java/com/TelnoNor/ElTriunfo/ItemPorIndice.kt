package com.TelnoNor.ElTriunfo

// Traduce el índice de la lista a la clave de su elemento.
class ItemPorIndice(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
