/*
 * Loads the detail rows of one saved count history entry on the IO dispatcher and turns each row
 * into a RegistroConteoRemoto, ordered by nombre. Any exception is logged and gives null.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerDetalleHistorial(idHistorial: Long): List<BdTriunfoClient.RegistroConteoRemoto>? = withContext(Dispatchers.IO) {
    try {
        conDb { conn ->
            consultar(conn,
                "SELECT * FROM historial_conteos_detalle WHERE sucursal={S} AND idHistorial=? ORDER BY nombre",
                arrayOf(idHistorial)
            ) { rs ->
                val dif = rs.getDouble("diferencia")
                // wasNull() refers to the last column read, so it is checked right after "diferencia"
                val diferencia = if(rs.wasNull())null else dif
                // Three constructor arguments are always empty strings, and NULL text columns
                // become empty strings. diferencia stays nullable, so a missing difference is not
                // read as 0.0.
                BdTriunfoClient.RegistroConteoRemoto(rs.getString("registroId")?:"","","","",
                    rs.getString("codigo")?:"",rs.getString("nombre")?:"",
                    rs.getString("exsSistema")?:"",rs.getString("exsFisica")?:"",
                    diferencia,rs.getLong("fechaMillis"))
            }
        }
    } catch (e: Exception) { Log.e("BD_TRIUNFO","Error obtenerDetalleHistorial: ${e.message}"); null }
}
