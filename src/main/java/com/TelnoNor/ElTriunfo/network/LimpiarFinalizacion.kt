/*
 * Deletes the finalization mark for one user and count type in the current sucursal, on the IO
 * dispatcher. It returns false on blank arguments or on any logged error.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.limpiarFinalizacion(idUsuario: String, tipoConteo: String): Boolean = withContext(Dispatchers.IO) {
        try {
            if (idUsuario.isEmpty() || tipoConteo.isEmpty()) return@withContext false
            conDb { conn -> ejecutar(conn, "DELETE FROM finalizaciones WHERE sucursal={S} AND idUsuario=? AND tipoConteo=?", idUsuario, tipoConteo) }
            true
        } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error limpiarFinalizacion: ${e.message}"); false }
}
