/*
 * Runs the same movement query as obtenerRegistrosMovimiento narrowed to one idUsuario, on the IO
 * dispatcher, returning null when anything throws.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Obtiene movimientos de un usuario específico
 */
suspend fun BdTriunfoClient.obtenerRegistrosMovimientoDeUsuario(
    tipo: String,
    idUsuario: String,
    desdeMillis: Long,
    hastaMillis: Long
): List<BdTriunfoClient.RegistroMovimiento>? = withContext(Dispatchers.IO) {
    try {
        // Both window ends are inclusive and the cap is 1000 rows; idUsuario is not checked for
        // emptiness, so an empty value is still sent as the filter.
        conDb { conn ->
            consultar(
                conn,
                "SELECT * FROM movimientos_materiales WHERE sucursal={S} AND tipo=? AND idUsuario=? AND fechaMillis BETWEEN ? AND ? ORDER BY fechaMillis DESC LIMIT 1000",
                tipo, idUsuario, desdeMillis, hastaMillis
            ) { leerRegistroMovimiento(it) }
        }
    } catch (e: Exception) {
        Log.e("BD_TRIUNFO", "Error obtenerRegistrosMovimientoDeUsuario: ${e.message}")
        null
    }
}
