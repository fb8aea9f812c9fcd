/*
 * Opens the given Compose navigation drawer, suspending until the opening finishes.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.material3.DrawerState

suspend fun abrirDrawer(drawerState: DrawerState) {
    drawerState.open()
}
