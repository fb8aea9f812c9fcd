package com.TelnoNor.ElTriunfo

import androidx.compose.material3.DrawerState

// --- UTILITARIO PARA CERRAR DRAWER ---
suspend fun cerrarDrawer(drawerState: DrawerState) {
    // Suspends until the drawer's close animation ends; needs a coroutine scope.
    drawerState.close()
}
