/*
 * Suspends in a coroutine until the given drawer finishes closing.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
