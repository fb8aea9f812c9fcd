/*
 * Refreshes the logged-in user's menu permissions and assigned zones from the server, then reports
 * the outcome through Compose state.
 */
package com.TelnoNor.ElTriunfo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.obtenerPermisosONull
import com.TelnoNor.ElTriunfo.network.SucursalActiva

suspend fun actualizarPermisos(
    idUsuarioLogueado: String,
    prefsPerm: SharedPreferences,
    permisosMenu: MutableState<List<String>>,
    versionZonasAsignadas: MutableState<Int>,
    mensajeActualizarPermisos: MutableState<String>,
    actualizandoPermisos: MutableState<Boolean>
    ) {
        // A blank user id skips the fetch and yields an empty list, which clears the menu. A null
        // result leaves the cached and shown permissions untouched.
        val permisosNuevos = if (idUsuarioLogueado.isNotBlank()) BdTriunfoClient.obtenerPermisosONull(idUsuarioLogueado) else emptyList()
        // Zones count as available unless fetching the user's locations fails
        val zonasDisponibles = try {
            if (idUsuarioLogueado.isNotBlank()) RestSession.obtenerUsuarioUbicaciones(idUsuarioLogueado)
            true
        } catch (_: Exception) {
            false
        }
        if (permisosNuevos != null) {
            if (idUsuarioLogueado.isNotBlank()) {
                // The key joins the user id with the active branch suffix, so each branch keeps
                // its own cached set.
                prefsPerm.edit().putStringSet("permisos_$idUsuarioLogueado${SucursalActiva.sufijo}", permisosNuevos.toSet()).apply()
            }
            permisosMenu.value = permisosNuevos
        }
        // Bumping the counter signals observers to reload zones. With a blank id it still
        // increments, since no call was made and nothing failed.
        if (zonasDisponibles) versionZonasAsignadas.value = versionZonasAsignadas.value + 1
        mensajeActualizarPermisos.value = if (permisosNuevos != null && zonasDisponibles) {
            "Permisos actualizados."
        } else {
            "No se pudo actualizar todo. Revisa la conexión e inténtalo de nuevo."
        }
        actualizandoPermisos.value = false
}
