/*
 * Returns a Pair of fechaFinalizacion values for one user and zone: the first is for tipoConteo
 * "1" and the second is for "2". A value is 0 where no closing row exists, and an exception is
 * logged and gives null.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerEstadoConteosZona(idUsuario: String, zona: String): Pair<Long,Long>? = withContext(Dispatchers.IO) {
    try {
        // Empty ids skip the query and give (0, 0), the same as having no closing rows.
        if (idUsuario.isEmpty()||zona.isEmpty()) Pair(0L,0L)
        else {
            val cierres = conDb { conn ->
                consultar(conn,
                    "SELECT tipoConteo, fechaFinalizacion FROM conteos_cierres WHERE sucursal={S} AND idUsuario=? AND zona=?",
                    arrayOf(idUsuario, zona)
                ) { rs ->
                    (rs.getString("tipoConteo")?:"") to rs.getLong("fechaFinalizacion")
                }
            }.toMap()
            // toMap keeps the last row for a repeated tipoConteo, and other tipoConteo values are
            // ignored.
            Pair(cierres["1"]?:0L, cierres["2"]?:0L)
        }
    } catch (e: Exception) { Log.e("BD_TRIUNFO","Error obtenerEstadoConteosZona: ${e.message}"); null }
}
