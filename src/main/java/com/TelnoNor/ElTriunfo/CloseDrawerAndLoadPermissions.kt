/*
 * Closes the drawer and, only once close() has returned, calls cargarPermisosAdmin with the same
 * context, logout callback and state holders, ignoring its result.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

internal suspend fun closeDrawerAndLoadPermissions(
    drawerState: DrawerState,
    context: Context,
    onCerrarSesion: () -> Unit,
    permisosAdmin: MutableState<Set<String>>,
    selectedItem: MutableState<String>
) {
    drawerState.close()
    cargarPermisosAdmin(context, onCerrarSesion, permisosAdmin, selectedItem)
}
