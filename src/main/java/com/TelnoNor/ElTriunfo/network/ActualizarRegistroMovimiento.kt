/*
 * Updates the cantidad and persona of one non-production movement that belongs to the given user
 * and has not been adjusted yet. It reports whether any row changed.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.actualizarRegistroMovimiento(cantidad: Double, persona: String, id: Long, idUsuario: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            // The row must have a null nombreAjusta to match, so an already adjusted movement or
            // another user's id changes nothing.
            val filas = BdTriunfoClient.conDb { conn ->
                BdTriunfoClient.ejecutar(
                    conn,
                    "UPDATE movimientos_materiales SET cantidad=?, persona=? WHERE sucursal={S} AND tipo<>'PRODUCCION' AND id=? AND idUsuario=? AND nombreAjusta IS NULL",
                    cantidad, persona, id, idUsuario
                )
            }
            // Zero affected rows, such as for an unknown id, gives false, the same result as a
            // caught exception.
            filas > 0
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error actualizarRegistroMovimiento: ${e.message}")
            false
        }
    }
}
