/*
 * Wraps a no-argument callback in a function object that invokes it.
 */
package com.TelnoNor.ElTriunfo

private class ToggleAction(private val toggle: () -> Unit) : () -> Unit { override fun invoke() { toggle() } }
