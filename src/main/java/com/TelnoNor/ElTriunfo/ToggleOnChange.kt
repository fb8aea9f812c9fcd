/*
 * Adapts a no-argument callback to a Boolean handler, ignoring the value.
 */
package com.TelnoNor.ElTriunfo

private class ToggleOnChange(private val toggle: () -> Unit) : (Boolean) -> Unit { override fun invoke(newChecked: Boolean) { toggle() } }
