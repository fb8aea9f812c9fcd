/*
 * Reads, on the IO dispatcher, the highest movement id for the branch; COALESCE and the 0L
 * fallback both give 0 when nothing is found.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BdTriunfoClient.obtenerUltimoIdMovimientos(): Long? {
    return withContext(Dispatchers.IO) {
        try {
            BdTriunfoClient.conDb { conn ->
                BdTriunfoClient.consultar(
                    conn,
                    "SELECT COALESCE(MAX(id), 0) AS ultimo FROM movimientos_materiales WHERE sucursal={SC}",
                    arrayOf<Any?>()
                ) { rs -> rs.getLong("ultimo") }.firstOrNull() ?: 0L
            }
        } catch (e: Exception) {
            // A failure returns null, so it is never confused with 0.
            Log.e("BD_TRIUNFO", "Error obtenerUltimoIdMovimientos: ${e.message}")
            null
        }
    }
}
