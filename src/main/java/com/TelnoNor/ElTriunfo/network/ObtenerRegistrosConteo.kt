/*
 * Fetches count records for one user and count type, newest first by fechaMillis, on the IO
 * dispatcher, adding a zona condition only when zona has non-blank text. An empty key, no matching
 * rows and any exception all end in an empty list, so the caller sees one shape for every outcome.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerRegistrosConteo(
    idUsuario: String,
    tipoConteo: String,
    zona: String = ""
): List<BdTriunfoClient.RegistroConteoRemoto> = withContext(Dispatchers.IO) {
    try {
        // Returns before conDb opens a connection when either key is empty; a blank but non-empty
        // value still runs the query.
        if (idUsuario.isEmpty() || tipoConteo.isEmpty()) return@withContext emptyList()
        conDb { conn ->
            // Filtra por zona solo cuando se indica una
            if (zona.isNotBlank()) {
                consultar(
                    conn,
                    "SELECT * FROM registros_conteo WHERE sucursal={S} AND idUsuario=? AND tipoConteo=? AND zona=? ORDER BY fechaMillis DESC",
                    idUsuario, tipoConteo, zona
                ) { leerRegistro(it) }
            } else {
                consultar(
                    conn,
                    "SELECT * FROM registros_conteo WHERE sucursal={S} AND idUsuario=? AND tipoConteo=? ORDER BY fechaMillis DESC",
                    idUsuario, tipoConteo
                ) { leerRegistro(it) }
            }
        }
    } catch (e: Exception) {
        Log.e("BD_TRIUNFO", "Error obtenerRegistrosConteo: ${e.message}")
        // The error is only logged, and the failure becomes an empty list.
        emptyList()
    }
}
