/*
 * Fetches the asignacion_conteo2 rows for one idUsuarioPrincipal under the {S} sucursal filter on
 * the IO dispatcher, building each with leerAsignacionConteo2. It gives one of three results: the
 * matching list, an empty list, or null after a logged failure.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerAsignacionesConteo2DePrincipal(idUsuarioPrincipal: String): List<BdTriunfoClient.AsignacionConteo2>? =
    withContext(Dispatchers.IO) {
        try {
            conDb { conn ->
                consultar(
                    conn, "SELECT * FROM asignacion_conteo2 WHERE sucursal={S} AND idUsuarioPrincipal=?",
                    idUsuarioPrincipal,
                ) { rs -> leerAsignacionConteo2(rs) }
            }
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error obtenerAsignacionesConteo2DePrincipal: ${e.message}")
            // Si la tabla aún no existe no hay asignaciones: lista vacía en lugar de error.
            if (esTablaInexistente(e)) emptyList() else null
        }
    }
