package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.DisposableEffectResult

class DisposeAccionRegresar(
    private val onAccionRegresar: (Any?) -> Unit
) : DisposableEffectResult {

    /**
     * When the effect leaves composition, the callback is handed null.
     */
    override fun dispose() {
        onAccionRegresar(null)
    }
}
