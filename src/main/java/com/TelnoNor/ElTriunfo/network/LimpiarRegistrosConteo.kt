/*
 * Deletes every count record of one user and count type from registros_conteo, on the IO
 * dispatcher. Deleting no rows still returns true, while errors are logged and return false.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.limpiarRegistrosConteo(idUsuario: String, tipoConteo: String): Boolean = withContext(Dispatchers.IO) {
        try {
            if (idUsuario.isEmpty() || tipoConteo.isEmpty()) return@withContext false
            conDb { conn -> ejecutar(conn, "DELETE FROM registros_conteo WHERE sucursal={S} AND idUsuario=? AND tipoConteo=?", idUsuario, tipoConteo) }
            true
        } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error limpiarRegistrosConteo: ${e.message}"); false }
}
