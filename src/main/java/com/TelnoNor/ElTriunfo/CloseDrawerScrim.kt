/*
 * Closes the given drawer, suspending the calling coroutine until done.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
