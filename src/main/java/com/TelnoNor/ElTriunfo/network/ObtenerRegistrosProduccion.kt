/*
 * Reads rows whose tipo is PRODUCCION from the movements table within an inclusive time window,
 * newest first and capped at 2000, mapping each with leerRegistroProduccion.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Obtiene registros de producción (tipo = "PRODUCCION").
 */
suspend fun BdTriunfoClient.obtenerRegistrosProduccion(
    desdeMillis: Long,
    hastaMillis: Long
): List<BdTriunfoClient.RegistroProduccion>? = withContext(Dispatchers.IO) {
    try {
        conDb { conn ->
            consultar(
                conn,
                "SELECT * FROM movimientos_materiales WHERE sucursal={S} AND tipo='PRODUCCION' AND fechaMillis BETWEEN ? AND ? ORDER BY fechaMillis DESC LIMIT 2000",
                desdeMillis, hastaMillis
            ) { leerRegistroProduccion(it) }
        }
    } catch (e: Exception) {
        // Any exception is logged and becomes null, so null means failure while an empty list
        // means no rows in range.
        Log.e("BD_TRIUNFO", "Error obtenerRegistrosProduccion: ${e.message}")
        null
    }
}
