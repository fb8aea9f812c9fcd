/*
 * Deletes the administrators rows for idUsuario under the sucursal filter on the IO dispatcher. It
 * returns true unless the delete throws.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.eliminarAdministrador(idUsuario: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            BdTriunfoClient.conDb { conn ->
                BdTriunfoClient.ejecutar(
                    conn,
                    "DELETE FROM administradores WHERE sucursal={S} AND idUsuario=?",
                    idUsuario
                )
            }
            // The count from ejecutar is dropped, so an idUsuario with no matching row still gives
            // true.
            true
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error eliminarAdministrador: ${e.message}")
            false
        }
    }
}
