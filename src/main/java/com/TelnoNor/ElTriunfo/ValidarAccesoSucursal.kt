/*
 * Checks whether a typed user may log into the chosen branch: first that the server is reachable,
 * then that the name matches an entry in the remote user list, then that the user is active.
 * Results go back through Compose state. Each failure sets a message in errorLogin. On success it
 * clears the input fields and turns production notifications off, and onLoginExitoso receives the
 * id and name.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.SucursalApp
import com.TelnoNor.ElTriunfo.network.usuarioEstaActivo

suspend fun validarAccesoSucursal(
    context: Context,
    onLoginExitoso: (usuarioId: String, nombreUsuario: String) -> Unit,
    cargando: MutableState<Boolean>,
    sucursalElegida: MutableState<SucursalApp>,
    errorLogin: MutableState<String?>,
    usr: String,
    usuario: MutableState<String>,
    contrasena: MutableState<String>
) {
    val online = servidorDisponible()

    if (!online) {
        cargando.value = false
        errorLogin.value = "No hay conexión con el servidor de ${sucursalElegida.value.nombre}. Conéctate a la red de esa sucursal."
        // This early exit clears cargando itself, because the reset at the end is skipped.
        return
    }

    try {
        val usuarios = RestSession.obtenerListaUsuarios()
        // Either the login name or the display name may match, ignoring case; the first match in
        // list order wins.
        val usuarioEncontrado = usuarios.find {
            it.usuario.equals(usr, ignoreCase = true) || it.nombre.equals(usr, ignoreCase = true)
        }

        if (usuarioEncontrado != null) {
            // Si no se puede consultar el estado, no se permite el acceso.
            val activo = BdTriunfoClient.usuarioEstaActivo(usuarioEncontrado.idUsuario)

            if (!activo) {
                errorLogin.value = "Usuario inactivo"
            } else {
                usuario.value = ""
                contrasena.value = ""
                errorLogin.value = null
                NotificacionesProduccion.desactivar(context)
                onLoginExitoso(usuarioEncontrado.idUsuario, usuarioEncontrado.nombre)
            }
        } else {
            errorLogin.value = "No tienes acceso a esta sucursal."
        }
    } catch (_: Exception) {
        // Any exception from the list or status calls ends here with one generic message; cargando
        // is still reset below.
        errorLogin.value = "Error de conexión"
    }
    cargando.value = false
}
