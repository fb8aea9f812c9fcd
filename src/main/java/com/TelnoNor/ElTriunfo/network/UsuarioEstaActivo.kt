package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// An empty id or a failed lookup counts as active; a missing user counts as inactive.
internal suspend fun BdTriunfoClient.usuarioEstaActivo(idUsuario: String): Boolean {
    if (idUsuario.isEmpty()) return true
    return withContext(Dispatchers.IO) {
        try {
            BdTriunfoClient.conDb { conn ->
                BdTriunfoClient.consultar(
                    conn,
                    "SELECT estatus FROM usuarios_app WHERE sucursal={S} AND idUsuario=?",
                    arrayOf(idUsuario)
                ) { rs -> rs.getInt("estatus") != 0 }
            }.firstOrNull() ?: false
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error usuarioEstaActivo: ${e.message}")
            true
        }
    }
}
