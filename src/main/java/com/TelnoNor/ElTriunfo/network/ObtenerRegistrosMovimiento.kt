/*
 * Reads material movements of one tipo within a time window, newest first, on the IO dispatcher,
 * mapping rows with leerRegistroMovimiento and returning null on any exception.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Obtiene registros de movimiento de un tipo dado.
 */
suspend fun BdTriunfoClient.obtenerRegistrosMovimiento(
    tipo: String,
    desdeMillis: Long,
    hastaMillis: Long
): List<BdTriunfoClient.RegistroMovimiento>? = withContext(Dispatchers.IO) {
    try {
        // BETWEEN includes both desdeMillis and hastaMillis, and LIMIT 2000 keeps only the newest
        // 2000 matches, so older rows in a wide window are left out.
        conDb { conn ->
            consultar(
                conn,
                "SELECT * FROM movimientos_materiales WHERE sucursal={S} AND tipo=? AND fechaMillis BETWEEN ? AND ? ORDER BY fechaMillis DESC LIMIT 2000",
                tipo, desdeMillis, hastaMillis
            ) { leerRegistroMovimiento(it) }
        }
    } catch (e: Exception) {
        Log.e("BD_TRIUNFO", "Error obtenerRegistrosMovimiento: ${e.message}")
        null
    }
}
