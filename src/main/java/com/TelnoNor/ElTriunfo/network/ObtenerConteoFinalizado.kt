/*
 * Loads finished count records from conteos_finalizados for one idUsuario, zona and tipoConteo
 * under the {S} sucursal filter, on the IO dispatcher, mapping each row with leerRegistro.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerConteoFinalizado(idUsuario: String, zona: String, tipoConteo: String): List<BdTriunfoClient.RegistroConteoRemoto> =
    withContext(Dispatchers.IO) {
        try {
            // If any key is empty, it returns an empty list before conDb runs, so no query is
            // sent.
            if (idUsuario.isEmpty() || zona.isEmpty() || tipoConteo.isEmpty()) return@withContext emptyList()
            conDb { conn ->
                consultar(
                    conn, "SELECT * FROM conteos_finalizados WHERE sucursal={S} AND idUsuario=? AND zona=? AND tipoConteo=?",
                    idUsuario, zona, tipoConteo
                ) { rs -> leerRegistro(rs) }
            }
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error obtenerConteoFinalizado: ${e.message}")
            // Errors also give an empty list here, so callers cannot tell a failure from having no
            // records.
            emptyList()
        }
    }
