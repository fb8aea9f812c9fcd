/*
 * Click handler that flips one location's membership in the shared selection. It uses the checked
 * value fixed when it was built: checked removes the id and unchecked adds it.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.TelnoNor.ElTriunfo.network.UbicacionResponse

internal class ToggleSeleccionUbicacion(
    private val checked: Boolean,
    private val seleccionadasAlta: SnapshotStateList<String>,
    private val ub: UbicacionResponse
) : () -> Unit {
    override fun invoke() {
        if (checked) seleccionadasAlta.remove(ub.idUbicacion) else seleccionadasAlta.add(ub.idUbicacion)
    }
}
