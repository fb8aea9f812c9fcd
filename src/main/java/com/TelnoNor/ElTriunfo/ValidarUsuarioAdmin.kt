package com.TelnoNor.ElTriunfo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import com.TelnoNor.ElTriunfo.network.RestSession

suspend fun validarUsuarioAdmin(
    usr: String,
    context: Context,
    pedirPermisoNotificaciones: ManagedActivityResultLauncher<String, Boolean>,
    onLoginAdmin: () -> Unit,
    cargando: androidx.compose.runtime.MutableState<Boolean>,
    sucursalElegida: androidx.compose.runtime.MutableState<com.TelnoNor.ElTriunfo.network.SucursalApp>,
    errorLogin: androidx.compose.runtime.MutableState<String?>,
    idUsuarioAdmin: androidx.compose.runtime.MutableState<String>,
    nombreUsuarioAdmin: androidx.compose.runtime.MutableState<String>,
    mostrarDialogoAdmin: androidx.compose.runtime.MutableState<Boolean>,
    usuario: androidx.compose.runtime.MutableState<String>,
    contrasena: androidx.compose.runtime.MutableState<String>,
    entrarAlPanelTrasPermiso: androidx.compose.runtime.MutableState<Boolean>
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            entrarAlPanelTrasPermiso.value = true
            pedirPermisoNotificaciones.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            onLoginAdmin()
        }
    }
}
