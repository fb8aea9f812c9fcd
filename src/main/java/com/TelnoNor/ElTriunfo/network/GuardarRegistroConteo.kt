/*
 * Saves one count record to registros_conteo on the IO dispatcher. It returns true once the
 * statement runs without an exception, and false on missing identifiers or any error, which is
 * only logged. A repeated save that hits an existing unique key overwrites the measured fields
 * instead of adding a row.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.guardarRegistroConteo(registro: BdTriunfoClient.RegistroConteoRemoto): Boolean = withContext(Dispatchers.IO) {
        try {
            // Blank registroId, idUsuario or tipoConteo are rejected before any connection is
            // opened.
            if (registro.registroId.isEmpty() || registro.idUsuario.isEmpty() || registro.tipoConteo.isEmpty()) return@withContext false
            conDb { conn ->
                ejecutar(
                    conn,
                    """INSERT INTO registros_conteo (sucursal, registroId, idUsuario, tipoConteo, zona, codigo, nombre, exsSistema, exsFisica, diferencia, fechaMillis)
VALUES ({S}, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
ON DUPLICATE KEY UPDATE
    zona=VALUES(zona), codigo=VALUES(codigo), nombre=VALUES(nombre),
    exsSistema=VALUES(exsSistema), exsFisica=VALUES(exsFisica),
    diferencia=VALUES(diferencia), fechaMillis=VALUES(fechaMillis)""",
                    registro.registroId, registro.idUsuario, registro.tipoConteo, registro.zona,
                    registro.codigo, registro.nombre, registro.exsSistema, registro.exsFisica,
                    registro.diferencia, registro.fechaMillis
                )
            }
            true
        } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error guardarRegistroConteo: ${e.message}"); false }
}
