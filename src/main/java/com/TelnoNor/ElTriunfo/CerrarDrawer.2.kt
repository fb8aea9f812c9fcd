package com.TelnoNor.ElTriunfo

import androidx.compose.material3.DrawerState

// --- UTILITARIO PARA CERRAR DRAWER ---
private suspend fun cerrarDrawer(drawerState: DrawerState) {
    // Suspends until the drawer finishes closing, so it needs a coroutine.
    drawerState.close()
}
