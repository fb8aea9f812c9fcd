/*
 * Collects the distinct idProducto values excluded for a user across every location, and NULL ids
 * collapse into one empty string. An empty id gives an empty set, while an exception is logged and
 * gives null.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerExclusionesDeUsuario(idUsuario: String): Set<String>? = withContext(Dispatchers.IO) {
    try {
        if (idUsuario.isEmpty()) emptySet()
        else conDb { conn ->
            consultar(conn,
                "SELECT idProducto FROM exclusiones WHERE sucursal={S} AND idUsuario=?",
                arrayOf(idUsuario)
            ) { rs -> rs.getString("idProducto")?:"" }
        }.toSet()
    } catch (e: Exception) { Log.e("BD_TRIUNFO","Error obtenerExclusionesDeUsuario: ${e.message}"); null }
}
