package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cuenta movimientos de un tipo dado que NO han sido ajustados (nombreAjusta
 * IS NULL) y cuya fechaMillis cae fuera del rango [desdeMillis, hastaMillis].
 * Devuelve null si la consulta falla.
 */
suspend fun BdTriunfoClient.contarMovimientosPendientesFueraDe(
    tipo: String,
    desdeMillis: Long,
    hastaMillis: Long
): Int? {
    return withContext(Dispatchers.IO) {
        try {
            // BETWEEN includes both bounds, so rows exactly at desdeMillis or hastaMillis are not
            // counted. An empty result becomes 0, leaving null only for a failed query.
            BdTriunfoClient.conDb { conn ->
                BdTriunfoClient.consultar(
                    conn,
                    "SELECT COUNT(*) AS total FROM movimientos_materiales WHERE sucursal={S} AND tipo=? AND nombreAjusta IS NULL AND NOT (fechaMillis BETWEEN ? AND ?)",
                    arrayOf<Any?>(tipo, desdeMillis, hastaMillis)
                ) { rs -> rs.getInt("total") }.firstOrNull() ?: 0
            }
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error contarMovimientosPendientesFueraDe: ${e.message}")
            null
        }
    }
}
