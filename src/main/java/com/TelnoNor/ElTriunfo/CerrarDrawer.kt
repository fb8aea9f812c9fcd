package com.TelnoNor.ElTriunfo

import androidx.compose.material3.DrawerState

suspend fun cerrarDrawer(drawerState: DrawerState) {
    // Suspends until the drawer's close animation ends; needs a coroutine scope.
    drawerState.close()
}
