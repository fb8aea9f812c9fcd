/*
 * Adds every selected location to the user one call at a time and counts the successes. It then
 * reloads the user's locations and reports one message. Last, it clears the selection and sets the
 * processing and dialog flags to false.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.UsuarioResponse
import com.TelnoNor.ElTriunfo.network.UsuarioUbicacionResponse

internal suspend fun altaUbicaciones(
    seleccionadasAlta: SnapshotStateList<String>,
    usuario: UsuarioResponse,
    onUbicacionesChange: (List<UsuarioUbicacionResponse>) -> Unit,
    onMensajeChange: (String) -> Unit,
    procesandoAlta: MutableState<Boolean>,
    mostrarDialogoAlta: MutableState<Boolean>
) {
    var exitos = 0
    var ultimoError: String? = null
    // Iterates a toList copy, so later edits to the live selection do not affect the loop. A
    // failed call only keeps its message, and the loop goes on.
    seleccionadasAlta.toList().forEach { idUb ->
        try {
            if (RestSession.accionUsuarioUbicacion("ALTA", usuario.idUsuario, idUb)) exitos++
        } catch (e: Exception) { ultimoError = e.message }
    }
    try { onUbicacionesChange(RestSession.obtenerUsuarioUbicaciones(usuario.idUsuario)) } catch (_: Exception) {}
    // With 2 of 3 additions succeeding, the message shows 2. The last error shows only when none
    // succeeded.
    onMensajeChange(if (exitos > 0) "Zona(s) agregada(s): $exitos" else "Error: ${ultimoError ?: "No se pudo agregar"}")
    seleccionadasAlta.clear()
    procesandoAlta.value = false
    mostrarDialogoAlta.value = false
}
