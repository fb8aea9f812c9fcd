/*
 * Runs the same count-record query as obtenerRegistrosConteo without a zone filter, on the IO
 * dispatcher, newest first, but keeps failure apart from an empty result.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerRegistrosConteoONull(
    idUsuario: String,
    tipoConteo: String
): List<BdTriunfoClient.RegistroConteoRemoto>? = withContext(Dispatchers.IO) {
    try {
        // An empty idUsuario or tipoConteo gives null, as does any exception below, so an empty
        // list means the query ran and matched nothing.
        if (idUsuario.isEmpty() || tipoConteo.isEmpty()) return@withContext null
        conDb { conn ->
            consultar(
                conn,
                "SELECT * FROM registros_conteo WHERE sucursal={S} AND idUsuario=? AND tipoConteo=? ORDER BY fechaMillis DESC",
                idUsuario, tipoConteo
            ) { leerRegistro(it) }
        }
    } catch (e: Exception) {
        Log.e("BD_TRIUNFO", "Error obtenerRegistrosConteoONull: ${e.message}")
        null
    }
}
