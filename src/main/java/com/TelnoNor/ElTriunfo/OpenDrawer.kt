/*
 * Opens the given drawer, suspending the calling coroutine until done.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
