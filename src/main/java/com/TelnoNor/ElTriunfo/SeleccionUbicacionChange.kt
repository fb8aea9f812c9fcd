/*
 * Checkbox change handler for one location. Checking adds the location's id to the shared
 * selection list, and unchecking removes it. UbicacionItem passes it as onCheckedChange.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.TelnoNor.ElTriunfo.network.UbicacionResponse

internal class SeleccionUbicacionChange(
    private val seleccionadasAlta: SnapshotStateList<String>,
    private val ub: UbicacionResponse
) : (Boolean) -> Unit {
    override fun invoke(seleccionada: Boolean) {
        if (seleccionada) seleccionadasAlta.add(ub.idUbicacion) else seleccionadasAlta.remove(ub.idUbicacion)
    }
}
