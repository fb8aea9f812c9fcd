package com.TelnoNor.ElTriunfo

suspend fun sincronizarVersionAdmin(
    context: android.content.Context,
    versionAdministradores: androidx.compose.runtime.MutableState<Int>
) {
    AdminManager.sincronizar(context)
    versionAdministradores.value++
}
