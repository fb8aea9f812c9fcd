/*
 * Maps each idUsuario to whether its estatus is nonzero, and toMap keeps the last row for a
 * repeated id. On any exception it logs and returns an empty map, so a failure looks like having
 * no users.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerEstadosUsuarios(): Map<String, Boolean> = withContext(Dispatchers.IO) {
    try {
        conDb { conn ->
            consultar(conn, "SELECT idUsuario, estatus FROM usuarios_app WHERE sucursal={S}",
                emptyArray()) { rs -> (rs.getString("idUsuario")?:"") to (rs.getInt("estatus")!=0) }
        }.toMap()
    } catch (e: Exception) { Log.e("BD_TRIUNFO","Error obtenerEstadosUsuarios: ${e.message}"); emptyMap() }
}
