package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.UsuarioResponse
import com.TelnoNor.ElTriunfo.network.UsuarioUbicacionResponse

/**
 * Sends BAJA for each selected id, then reloads the user's locations.
 */
internal suspend fun darDeBajaZonas(
    seleccionadasBaja: SnapshotStateList<String>,
    usuario: UsuarioResponse,
    onUbicacionesChange: (List<UsuarioUbicacionResponse>) -> Unit,
    onMensajeChange: (String) -> Unit,
    procesandoBaja: MutableState<Boolean>
) {
    // A copy is taken so that edits to the selection during the suspended calls do not affect the
    // loop.
    val seleccionadas = seleccionadasBaja.toList()
    var fallidas = 0
    for (idUb in seleccionadas) {
        // Un fallo en una zona no detiene la baja de las demás
        try {
            if (!RestSession.accionUsuarioUbicacion(
                "BAJA",
                usuario.idUsuario,
                idUb
            )) fallidas++
        } catch (_: Exception) {
            fallidas++
        }
    }
    // If the reload fails, the shown list stays as it was. The message tells how many zones
    // could not be removed.
    try {
        val lista = RestSession.obtenerUsuarioUbicaciones(usuario.idUsuario)
        onUbicacionesChange(lista)
    } catch (_: Exception) {
    }
    onMensajeChange(if (fallidas == 0) "Zona(s) dada(s) de baja" else "Error: no se pudo dar de baja $fallidas zona(s)")
    // This always runs, so the busy flag is never left set.
    seleccionadasBaja.clear()
    procesandoBaja.value = false
}
