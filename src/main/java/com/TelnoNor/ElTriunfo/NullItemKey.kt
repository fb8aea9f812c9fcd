/*
 * A key function that ignores its item and always returns null.
 */
package com.TelnoNor.ElTriunfo

object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
