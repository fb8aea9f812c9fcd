/*
 * Updates the unit count and produccionKg of one PRODUCCION movement owned by the given user, but
 * only while it is still unadjusted. It returns whether a row changed.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.actualizarRegistroProduccion(cantidad: Int, produccionKg: Double, id: Long, idUsuario: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            // The tipo='PRODUCCION' filter keeps this update off rows that
            // actualizarRegistroMovimiento handles.
            val filas = BdTriunfoClient.conDb { conn ->
                BdTriunfoClient.ejecutar(
                    conn,
                    "UPDATE movimientos_materiales SET cantidad=?, produccionKg=? WHERE sucursal={S} AND tipo='PRODUCCION' AND id=? AND idUsuario=? AND nombreAjusta IS NULL",
                    cantidad, produccionKg, id, idUsuario
                )
            }
            // A count of zero, as when the row was already adjusted (nombreAjusta set), gives
            // false.
            filas > 0
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error actualizarRegistroProduccion: ${e.message}")
            false
        }
    }
}
