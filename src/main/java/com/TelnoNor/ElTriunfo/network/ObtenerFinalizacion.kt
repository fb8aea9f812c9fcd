/*
 * Returns whether the current branch's finalizaciones table has any row for this user and count
 * type, running on the IO dispatcher and returning false if the query throws.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerFinalizacion(idUsuario: String, tipoConteo: String): Boolean =
    withContext(Dispatchers.IO) {
        try {
            // Either argument being empty returns false before any connection is opened.
            if (idUsuario.isEmpty() || tipoConteo.isEmpty()) false
            else conDb { conn ->
                consultar(
                    conn,
                    "SELECT fechaMillis FROM finalizaciones WHERE sucursal={S} AND idUsuario=? AND tipoConteo=?",
                    idUsuario, tipoConteo
                ) { it.getLong("fechaMillis") }
            }.isNotEmpty()
        } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error obtenerFinalizacion: ${e.message}"); false }
    }
