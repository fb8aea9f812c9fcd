package com.TelnoNor.ElTriunfo.network

import android.util.Log

/** Borra un movimiento que no sea de producción y que aún no haya sido ajustado. */
internal suspend fun BdTriunfoClient.eliminarRegistroMovimiento(id: Long, idUsuario: String): Boolean {
    return try {
        BdTriunfoClient.conDb { c ->
            val n = BdTriunfoClient.ejecutar(c, "DELETE FROM movimientos_materiales WHERE sucursal={S} AND tipo<>'PRODUCCION' AND id=? AND idUsuario=? AND nombreAjusta IS NULL", id, idUsuario)
            // Zero rows means no match: another user's row, a production row or one already
            // adjusted, and all return false.
            n > 0
        }
    } catch (e: Exception) {
        Log.e("BD_TRIUNFO", "Error eliminarRegistroMovimiento: ${e.message}")
        false
    }
}
