/*
 * Decides what one tap on a user's administrator checkbox does by writing into shared Compose
 * states. The principal only gets a notice that is not marked as an error. A user who is already
 * registered is staged in adminAQuitar for removal. Anyone else has the message and the typed
 * password cleared and is staged in usuarioParaClave.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState

import com.TelnoNor.ElTriunfo.network.UsuarioResponse

/** Al marcar: el principal queda fijo; si ya es administrador, se pide quitarlo; si no, se pide su clave. */
internal class AdminAlternarAction(
    private val esPrincipal: Boolean,
    private val usuario: UsuarioResponse,
    private val yaRegistrado: AdminRegistrado?,
    private val mensaje: MutableState<String?>,
    private val mensajeEsError: MutableState<Boolean>,
    private val adminAQuitar: MutableState<AdminRegistrado?>,
    private val claveNueva: MutableState<String>,
    private val usuarioParaClave: MutableState<UsuarioResponse?>,
) : () -> Unit {
    override fun invoke() {
        when {
            // Checked first, so a principal who is also registered never reaches the removal
            // branch.
            esPrincipal -> {
                mensaje.value = "${usuario.nombre} es el administrador principal: no se puede quitar."
                mensajeEsError.value = false
            }
            // The message state is left as it is here.
            yaRegistrado != null -> adminAQuitar.value = yaRegistrado
            else -> {
                mensaje.value = null
                claveNueva.value = ""
                usuarioParaClave.value = usuario
            }
        }
    }
}
