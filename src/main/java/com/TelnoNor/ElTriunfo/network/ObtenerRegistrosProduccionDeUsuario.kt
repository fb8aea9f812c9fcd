/*
 * Fetches, on the IO dispatcher, up to 1000 production movement rows for one user whose
 * fechaMillis lies within the inclusive range, newest first, each mapped by
 * leerRegistroProduccion.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BdTriunfoClient.obtenerRegistrosProduccionDeUsuario(
    idUsuario: String,
    desdeMillis: Long,
    hastaMillis: Long
): List<BdTriunfoClient.RegistroProduccion>? {
    return withContext(Dispatchers.IO) {
        try {
            BdTriunfoClient.conDb { conn ->
                BdTriunfoClient.consultar(
                    conn,
                    "SELECT * FROM movimientos_materiales WHERE sucursal={S} AND tipo='PRODUCCION' AND idUsuario=? AND fechaMillis BETWEEN ? AND ? ORDER BY fechaMillis DESC LIMIT 1000",
                    arrayOf(idUsuario, desdeMillis, hastaMillis),
                    BdTriunfoClient::leerRegistroProduccion
                )
            }
        } catch (e: Exception) {
            // Any exception is logged and becomes null, which callers can tell apart from a
            // returned list.
            Log.e("BD_TRIUNFO", "Error obtenerRegistrosProduccionDeUsuario: ${e.message}")
            null
        }
    }
}
