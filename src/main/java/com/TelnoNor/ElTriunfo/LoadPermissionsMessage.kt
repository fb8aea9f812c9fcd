/*
 * Calls cargarPermisosAdmin and reports its outcome through shared state: a success or retry
 * message in mensajePermisosAdmin, then clears actualizandoPermisosAdmin.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun loadPermissionsMessage(
    context: Context,
    onCerrarSesion: () -> Unit,
    permisosAdmin: MutableState<Set<String>>,
    selectedItem: MutableState<String>,
    mensajePermisosAdmin: MutableState<String>,
    actualizandoPermisosAdmin: MutableState<Boolean>
) {
    val ok = cargarPermisosAdmin(context, onCerrarSesion, permisosAdmin, selectedItem)
    mensajePermisosAdmin.value =
        if (ok) "Permisos actualizados." else "No se pudo actualizar. Revisa la conexión e inténtalo de nuevo."
    // Cleared on either outcome, only after the message is written.
    actualizandoPermisosAdmin.value = false
}
