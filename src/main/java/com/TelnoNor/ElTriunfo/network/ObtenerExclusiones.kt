/*
 * Lists the products excluded for one user at one location, as ProductoExcluido values built from
 * idProducto and codigoInterno. NULL columns become empty strings.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerExclusiones(idUsuario: String, idUbicacion: String): List<BdTriunfoClient.ProductoExcluido> = withContext(Dispatchers.IO) {
    try {
        // Empty ids skip the query and return an empty list. This is the same result as a failed
        // query or a query with no matches.
        if (idUsuario.isEmpty()||idUbicacion.isEmpty()) emptyList()
        else conDb { conn ->
            consultar(conn,
                "SELECT idProducto, codigoInterno FROM exclusiones WHERE sucursal={S} AND idUsuario=? AND idUbicacion=?",
                arrayOf(idUsuario, idUbicacion)
            ) { rs -> BdTriunfoClient.ProductoExcluido(rs.getString("idProducto")?:"",rs.getString("codigoInterno")?:"") }
        }
    } catch (e: Exception) { Log.e("BD_TRIUNFO","Error obtenerExclusiones: ${e.message}"); emptyList() }
}
