/*
 * Does the same permission lookup as obtenerPermisos but returns null for an empty id or a thrown
 * exception, so callers can tell a failure from no permissions.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerPermisosONull(idUsuario: String): List<String>? =
    withContext(Dispatchers.IO) {
        try {
            // With no row, the value falls back to an empty string, which splits to a single empty
            // piece that the filter removes, giving an empty list.
            if (idUsuario.isEmpty()) null
            else (conDb { conn ->
                consultar(
                    conn,
                    "SELECT permisos FROM usuarios_app WHERE sucursal={S} AND idUsuario=?",
                    idUsuario
                ) { it.getString("permisos") ?: "" }
            }.firstOrNull() ?: "").split(",").filter { it.isNotEmpty() }
        } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error obtenerPermisosONull: ${e.message}"); null }
    }
