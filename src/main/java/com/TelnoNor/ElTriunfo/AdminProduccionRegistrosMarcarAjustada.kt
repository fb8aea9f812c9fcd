/*
 * Marks one production record as adjusted under the administrator's name. It reports the outcome
 * through mensaje and mensajeEsError, then reloads the records for the searched year and month.
 * Last, it clears procesando, which the card uses to disable its button.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.marcarProduccionAjustada

internal suspend fun adminProduccionRegistrosMarcarAjustada(
    porAjustar: BdTriunfoClient.RegistroProduccion,
    nombreAdministrador: String,
    mensaje: MutableState<String?>,
    mensajeEsError: MutableState<Boolean>,
    anioBuscado: MutableState<Int?>,
    mesBuscado: MutableState<Int?>,
    registros: MutableState<List<BdTriunfoClient.RegistroProduccion>>,
    pendientesEnOtrosMeses: MutableState<Int>,
    procesando: MutableState<Boolean>
) {
    // A false result is not broken down by cause, so the user message names every likely reason at
    // once.
    val ok = BdTriunfoClient.marcarProduccionAjustada(nombreAdministrador, porAjustar.id)
    mensaje.value = if (ok) {
        "Registro de ${porAjustar.nombreUsuario} marcado como listo."
    } else {
        "No se pudo marcar. Puede que ya estuviera ajustado, que el usuario lo haya eliminado, o no hay conexión."
    }
    mensajeEsError.value = !ok
    // The reload runs whether or not marking succeeded, so the list shows server state in both
    // cases.
    adminProduccionRegistrosRecargar(
        anioBuscado = anioBuscado,
        mesBuscado = mesBuscado,
        registros = registros,
        pendientesEnOtrosMeses = pendientesEnOtrosMeses,
        mensaje = mensaje,
        mensajeEsError = mensajeEsError
    )
    // Cleared only after the reload returns, so the button stays disabled across both network
    // steps.
    procesando.value = false
}
