/*
 * Deletes one registros_conteo row matched by registroId, idUsuario and tipoConteo. It first
 * checks that none of them is empty, and on an exception it logs the error and returns false.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Borra un registro de conteo del usuario; con cualquier parámetro vacío no
 * borra nada y devuelve false.
 */
suspend fun BdTriunfoClient.eliminarRegistroConteo(registroId: String, idUsuario: String, tipoConteo: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            // This returns from withContext before conDb is ever called, so for example an empty
            // tipoConteo opens no connection.
            if (registroId.isEmpty() || idUsuario.isEmpty() || tipoConteo.isEmpty()) return@withContext false
            BdTriunfoClient.conDb { conn ->
                BdTriunfoClient.ejecutar(
                    conn,
                    "DELETE FROM registros_conteo WHERE sucursal={S} AND registroId=? AND idUsuario=? AND tipoConteo=?",
                    registroId, idUsuario, tipoConteo
                )
            }
            // This is true whenever the delete ran without an exception, even if no row matched.
            true
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error eliminarRegistroConteo: ${e.message}")
            false
        }
    }
}
