/*
 * When invoked, stores this record in registroAEliminar to mark it as chosen for deletion. Nothing
 * is deleted here.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient

private class MovimientoMaterialSeleccionarEliminar(
    private val registro: BdTriunfoClient.RegistroMovimiento,
    private val registroAEliminar: MutableState<BdTriunfoClient.RegistroMovimiento?>
) : () -> Unit {
    override fun invoke() {
        registroAEliminar.value = registro
    }
}
