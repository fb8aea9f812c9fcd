/*
 * When disposed, calls the given setter with null in place of an action.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.DisposableEffectResult

class DisposeAccionRegresar(
    private val onAccionRegresar: ((() -> Unit)?) -> Unit
) : DisposableEffectResult {

    override fun dispose() {
        onAccionRegresar(null)
    }
}
