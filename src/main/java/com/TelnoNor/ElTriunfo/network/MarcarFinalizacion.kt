/*
 * Marks a user's count type as finished in finalizaciones, returning false on blank arguments or
 * on logged errors.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.marcarFinalizacion(idUsuario: String, tipoConteo: String): Boolean = withContext(Dispatchers.IO) {
        try {
            if (idUsuario.isEmpty() || tipoConteo.isEmpty()) return@withContext false
            // The timestamp here comes from the device clock, unlike movement rows. A repeat call
            // on an existing key only refreshes fechaMillis.
            conDb { conn ->
                ejecutar(
                    conn,
                    """INSERT INTO finalizaciones (sucursal, idUsuario, tipoConteo, fechaMillis)
VALUES ({S}, ?, ?, ?)
ON DUPLICATE KEY UPDATE fechaMillis=VALUES(fechaMillis)""",
                    idUsuario, tipoConteo, System.currentTimeMillis()
                )
            }
            true
        } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error marcarFinalizacion: ${e.message}"); false }
}
