/*
 * Runs AdminManager.sincronizar, then increments a Compose counter so anything reading it
 * recomposes.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun sincronizarVersionAdmin(
    context: Context,
    versionAdministradores: MutableState<Int>
) {
    AdminManager.sincronizar(context)
    versionAdministradores.value++
}
