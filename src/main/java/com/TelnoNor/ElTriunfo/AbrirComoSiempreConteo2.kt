/*
 * Decides how a count opens by fetching the user's remote records for the count type. If records
 * exist, it copies them into local storage and marks the count active. If none exist, it only sets
 * Compose state that shows either a block message or a start-confirmation dialog, and the UI
 * reacting to that state does the rest.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.limpiarFinalizacion
import com.TelnoNor.ElTriunfo.network.obtenerEstadoConteosZona
import com.TelnoNor.ElTriunfo.network.obtenerRegistrosConteo

/** Abre el conteo como siempre: si hay registros remotos los guarda localmente y activa el conteo;
 * si no hay, pide confirmación para iniciarlo (el Conteo 2 exige antes el Conteo 1 de la zona). */
internal suspend fun abrirComoSiempreConteo2(
    idUsuarioLogueado: String,
    tipoC: String,
    clave: String,
    context: Context,
    prefsKey: String,
    conteoActivo: MutableState<String?>,
    zonaSeleccionada: MutableState<String?>,
    mensajeBloqueoConteo2: MutableState<String?>,
    conteoParaIniciar: MutableState<String?>,
    mostrarDialogoIniciarConteo: MutableState<Boolean>
) {
    val remotos = BdTriunfoClient.obtenerRegistrosConteo(idUsuarioLogueado, tipoC)

    if (remotos.isEmpty()) {

        if (clave == "CONTEO_2") {

            val estado =
                BdTriunfoClient.obtenerEstadoConteosZona(
                    idUsuarioLogueado,
                    claveZonaConteo(zonaSeleccionada.value)
                )

            // A null zone state blocks the start instead of allowing it, so a failed lookup never
            // lets Conteo 2 begin unchecked.
            if (estado == null) {
                mensajeBloqueoConteo2.value =
                    "No se pudo verificar el Conteo 1 de esta zona. Revisa la conexión e inténtalo de nuevo."
            } else if (estado.first == 0L || estado.first <= estado.second) {
                mensajeBloqueoConteo2.value =
                    "No puedes iniciar el Conteo 2 porque no se ha realizado el Conteo 1 de esta zona. Primero realiza y finaliza el Conteo 1."
            } else {
                conteoParaIniciar.value = clave
                mostrarDialogoIniciarConteo.value = true
            }

            // Returning here keeps Conteo 2 from falling through to the unconditional dialog
            // below.
            return
        }

        conteoParaIniciar.value = clave
        mostrarDialogoIniciarConteo.value = true
        return
    }

    remotos.forEach { r ->
        val activo = RegistroInventario(
            id = r.registroId,
            codigo = r.codigo,
            nombre = r.nombre,
            exsSistema = r.exsSistema,
            exsFisica = r.exsFisica,
            diferencia = r.diferencia,
            fechaMillis = r.fechaMillis
        )

        // Each remote record is saved under prefsKey, one call per record.
        guardarOActualizarRegistro(context, activo, prefsKey)
    }

    // Finalization is cleared only after every record has been stored locally, and the count is
    // marked active last.
    BdTriunfoClient.limpiarFinalizacion(
        idUsuario = idUsuarioLogueado,
        tipoConteo = tipoC
    )

    conteoActivo.value = clave
}
