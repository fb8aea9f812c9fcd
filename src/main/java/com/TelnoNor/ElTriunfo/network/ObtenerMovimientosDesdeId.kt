/*
 * Fetches the next page of material movements after a known id on the IO dispatcher, mapping each
 * row through leerRegistroMovimiento and returning null on any exception.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerMovimientosDesdeId(idAnterior: Long): List<BdTriunfoClient.RegistroMovimiento>? =
    withContext(Dispatchers.IO) {
        try {
            // Rows come in ascending id order, at most 50 of them, so passing the last id returned
            // fetches the following page.
            conDb { conn ->
                consultar(
                    conn,
                    "SELECT * FROM movimientos_materiales WHERE sucursal={SC} AND id > ? ORDER BY id LIMIT 50",
                    idAnterior
                ) { leerRegistroMovimiento(it) }
            }
        } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error obtenerMovimientosDesdeId: ${e.message}"); null }
    }
