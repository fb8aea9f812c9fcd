/*
 * Replaces the excluded products of one user and location on the IO dispatcher. The old rows are
 * deleted and the new list is batch-inserted. It returns false for an empty id or any exception.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient.ProductoExcluido
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Guarda el lote de exclusiones de una ubicación (reemplazo completo para esa
 * idUsuario+idUbicacion específica) con un INSERT IGNORE.
 */
internal suspend fun BdTriunfoClient.guardarExclusiones(idUsuario: String, idUbicacion: String,
                                                        productos: List<ProductoExcluido>): Boolean =
    withContext(Dispatchers.IO) {
        try {
            if (idUsuario.isEmpty() || idUbicacion.isEmpty()) return@withContext false
            // The delete and the inserts run inside one enTransaccion call, so the old and new
            // lists are written as a single replacement.
            enTransaccion { c ->
                ejecutar(c, "DELETE FROM exclusiones WHERE sucursal={S} AND idUsuario=? AND idUbicacion=?", idUsuario, idUbicacion)
                // An empty list only clears the location: the delete still runs and no insert
                // statement is prepared.
                if (productos.isNotEmpty()) {
                    // INSERT IGNORE skips rows that clash on a unique key instead of failing the
                    // whole batch.
                    preparar(c, "INSERT IGNORE INTO exclusiones (sucursal, idUsuario, idUbicacion, idProducto, codigoInterno) VALUES ({S}, ?,?,?,?)").use { ps ->
                        productos.forEach { p ->
                            ponerParametros(ps, idUsuario, idUbicacion, p.idProducto, p.codigoInterno)
                            ps.addBatch()
                        }
                        ps.executeBatch()
                    }
                }
            }
            true
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error guardarExclusiones: ${e.message}")
            false
        }
    }
