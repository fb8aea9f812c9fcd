/*
 * A key function that returns null for every item.
 */
package com.TelnoNor.ElTriunfo

private object MovimientoMaterialItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
