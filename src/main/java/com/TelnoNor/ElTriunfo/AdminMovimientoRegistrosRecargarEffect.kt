/*
 * Bundles the record type and the screen's state holders so that a coroutine can trigger the
 * reload with a bare call.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient

/** Recarga los registros de movimientos del tipo indicado. */
internal class AdminMovimientoRegistrosRecargarEffect(
    private val tipo: String,
    private val anioBuscado: MutableState<Int>,
    private val mesBuscado: MutableState<Int>,
    private val registros: MutableState<List<BdTriunfoClient.RegistroMovimiento>>,
    private val pendientesEnOtrosMeses: MutableState<Int>,
    private val mensaje: MutableState<String>,
    private val mensajeEsError: MutableState<Boolean>,
) {
    /**
     * Passes the holders themselves rather than snapshots of their values, so the callee can both
     * read and write them.
     */
    suspend operator fun invoke() = adminMovimientoRegistrosRecargar(
        tipo,
        anioBuscado,
        mesBuscado,
        registros,
        pendientesEnOtrosMeses,
        mensaje,
        mensajeEsError,
    )
}
