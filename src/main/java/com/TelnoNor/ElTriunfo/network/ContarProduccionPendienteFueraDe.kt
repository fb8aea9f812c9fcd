package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cuenta registros de PRODUCCION NO ajustados cuya fechaMillis cae FUERA del
 * rango [desdeMillis, hastaMillis]. Devuelve null si la consulta falla.
 */
suspend fun BdTriunfoClient.contarProduccionPendienteFueraDe(
    desdeMillis: Long,
    hastaMillis: Long
): Int? {
    return withContext(Dispatchers.IO) {
        try {
            // Rows whose fechaMillis equals either bound are inside the range and not counted; a
            // NULL fechaMillis is never counted either. 0 means none pending, null means failure.
            BdTriunfoClient.conDb { conn ->
                BdTriunfoClient.consultar(
                    conn,
                    "SELECT COUNT(*) AS total FROM movimientos_materiales WHERE sucursal={S} AND tipo='PRODUCCION' AND nombreAjusta IS NULL AND NOT (fechaMillis BETWEEN ? AND ?)",
                    arrayOf<Any?>(desdeMillis, hastaMillis)
                ) { rs -> rs.getInt("total") }.firstOrNull() ?: 0
            }
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error contarProduccionPendienteFueraDe: ${e.message}")
            null
        }
    }
}
