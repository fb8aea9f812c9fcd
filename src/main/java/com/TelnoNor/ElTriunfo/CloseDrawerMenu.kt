/*
 * Suspends the caller until the given drawer has finished closing.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
