/*
 * Reads the 200 newest rows of errores_app, newest first, into ErrorApp objects on the IO
 * dispatcher. NULL text columns become empty strings. A failure is logged and gives null, so
 * callers can tell a failed query from an empty list.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerErrores(): List<BdTriunfoClient.ErrorApp>? = withContext(Dispatchers.IO) {
    try {
        conDb { conn ->
            consultar(conn,
                "SELECT * FROM errores_app WHERE sucursal={S} ORDER BY fechaMillis DESC LIMIT 200",
                emptyArray()
            ) { rs ->
                BdTriunfoClient.ErrorApp(rs.getLong("id"), rs.getLong("fechaMillis"),
                    rs.getString("origen")?:"", rs.getString("mensaje")?:"",
                    rs.getString("detalle")?:"", rs.getString("dispositivo")?:"")
            }
        }
    } catch (e: Exception) { Log.e("BD_TRIUNFO","Error obtenerErrores: ${e.message}"); null }
}
