package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.UsuarioResponse
import com.TelnoNor.ElTriunfo.network.UsuarioUbicacionResponse

/**
 * Sends BAJA for each selected id, then reloads the user's locations.
 */
internal suspend fun ZonasAsignadasDarDeBaja(
    seleccionadasBaja: SnapshotStateList<String>,
    usuario: UsuarioResponse,
    onUbicacionesChange: (List<UsuarioUbicacionResponse>) -> Unit,
    onMensajeChange: (String) -> Unit,
    procesandoBaja: MutableState<Boolean>
) {
    // A copy is taken so that edits to the selection during the suspended calls do not affect the
    // loop.
    val seleccionadas = seleccionadasBaja.toList()
    for (idUb in seleccionadas) {
        // Un fallo en una zona no detiene la baja de las demás
        try {
            RestSession.accionUsuarioUbicacion(
                "BAJA",
                usuario.idUsuario,
                idUb
            )
        } catch (_: Exception) {
        }
    }
    // If the reload fails, the shown list stays as it was. The message below appears even when
    // some calls failed.
    try {
        val lista = RestSession.obtenerUsuarioUbicaciones(usuario.idUsuario)
        onUbicacionesChange(lista)
    } catch (_: Exception) {
    }
    onMensajeChange("Zona(s) dada(s) de baja")
    // This always runs, so the busy flag is never left set.
    seleccionadasBaja.clear()
    procesandoBaja.value = false
}
