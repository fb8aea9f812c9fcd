/*
 * Handles an admin login for the chosen branch. After the server check, it looks the user up in
 * the remote list to fill the admin id and name. If no match is found or the lookup fails, the id
 * is left empty and the typed text is used as the name. AdminManager then picks the route: a user
 * it already grants access to gets a dialog. Any other user is saved as the session user and name,
 * production notifications are turned on, and the panel opens at once or waits for a notification
 * permission request.
 */
package com.TelnoNor.ElTriunfo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.SucursalApp

suspend fun validarUsuarioAdmin(
    usr: String,
    context: Context,
    pedirPermisoNotificaciones: ManagedActivityResultLauncher<String, Boolean>,
    onLoginAdmin: () -> Unit,
    cargando: MutableState<Boolean>,
    sucursalElegida: MutableState<SucursalApp>,
    errorLogin: MutableState<String?>,
    idUsuarioAdmin: MutableState<String>,
    nombreUsuarioAdmin: MutableState<String>,
    mostrarDialogoAdmin: MutableState<Boolean>,
    usuario: MutableState<String>,
    contrasena: MutableState<String>,
    entrarAlPanelTrasPermiso: MutableState<Boolean>
) {
    val online = servidorDisponible()
    if (!online) {
        cargando.value = false
        errorLogin.value = "No hay conexión con el servidor de ${sucursalElegida.value.nombre}."
        return
    }

    try {
        val usuarios = RestSession.obtenerListaUsuarios()
        val adminUsr = usuarios.find {
            it.usuario.equals(usr, ignoreCase = true) || it.nombre.equals(usr, ignoreCase = true)
        }
        idUsuarioAdmin.value = adminUsr?.idUsuario ?: ""
        nombreUsuarioAdmin.value = adminUsr?.nombre ?: usr
    } catch (_: Exception) {
        idUsuarioAdmin.value = ""
        nombreUsuarioAdmin.value = usr
    }

    cargando.value = false
    if (AdminManager.tieneAccesoUsuario(context, usr)) {
        mostrarDialogoAdmin.value = true
    } else {
        AdminManager.guardarUsuarioSesion(context, usr)
        usuario.value = ""
        contrasena.value = ""
        errorLogin.value = null

        AdminManager.guardarNombreSesion(context, nombreUsuarioAdmin.value)
        NotificacionesProduccion.activar(context)

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). On older
        // versions, or when it is already granted, the panel opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is set before the launch, so it is already true when the permission result
            // comes back.
            entrarAlPanelTrasPermiso.value = true
            pedirPermisoNotificaciones.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            onLoginAdmin()
        }
    }
}
