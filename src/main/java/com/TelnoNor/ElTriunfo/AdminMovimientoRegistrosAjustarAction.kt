/*
 * Click handler that is itself a () -> Unit: each call writes its record into the shared
 * registroPorAjustar state, so anything observing that state reacts.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient

/** Marca el registro como el registro por ajustar. */
internal class AdminMovimientoRegistrosAjustarAction(
    private val registro: BdTriunfoClient.RegistroMovimiento,
    private val registroPorAjustar: MutableState<BdTriunfoClient.RegistroMovimiento?>,
) : () -> Unit {
    override fun invoke() {
        registroPorAjustar.value = registro
    }
}
