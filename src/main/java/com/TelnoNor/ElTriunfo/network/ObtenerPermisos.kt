/*
 * Reads a user's comma-separated permission string from usuarios_app and splits it into a list on
 * the IO dispatcher.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerPermisos(idUsuario: String): List<String> =
    withContext(Dispatchers.IO) {
        try {
            // Only the first matching row is used, and a null column becomes an empty string.
            // Empty pieces are dropped, so "a,,b" gives [a, b].
            if (idUsuario.isEmpty()) emptyList()
            else conDb { conn ->
                consultar(
                    conn,
                    "SELECT permisos FROM usuarios_app WHERE sucursal={S} AND idUsuario=?",
                    idUsuario
                ) { it.getString("permisos") ?: "" }
            }.firstOrNull()?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
        } catch (e: Exception) {
            // A failure returns the same empty list as a user with no permissions.
            Log.e("BD_TRIUNFO", "Error obtenerPermisos: ${e.message}")
            emptyList()
        }
    }
