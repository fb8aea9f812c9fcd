/*
 * Deletes a production row of the given user only while nombreAjusta is still null, and reports
 * whether any row was removed.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log

/** Borra un registro de producción que aún no haya sido ajustado. */
internal suspend fun BdTriunfoClient.eliminarRegistroProduccion(id: Long, idUsuario: String): Boolean {
    return try {
        BdTriunfoClient.conDb { c ->
            val n = BdTriunfoClient.ejecutar(c, "DELETE FROM movimientos_materiales WHERE sucursal={S} AND tipo='PRODUCCION' AND id=? AND idUsuario=? AND nombreAjusta IS NULL", id, idUsuario)
            // A count of zero, from a wrong id, another user or an already adjusted row, gives
            // false.
            n > 0
        }
    } catch (e: Exception) {
        Log.e("BD_TRIUNFO", "Error eliminarRegistroProduccion: ${e.message}")
        false
    }
}
