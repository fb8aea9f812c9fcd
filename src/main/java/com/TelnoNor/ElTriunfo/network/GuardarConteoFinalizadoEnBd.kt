package com.TelnoNor.ElTriunfo.network

import android.util.Log
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient.RegistroConteoRemoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Guarda en `conteos_finalizados` los registros recibidos (reemplazando los anteriores de
 * ese usuario, zona y tipo de conteo), registra el cierre en `conteos_cierres` y archiva
 * la sesión en Historial delegando a guardarEnHistorial con esos mismos registros.
 *
 * Devuelve false si falta idUsuario, zona o tipoConteo, si algo lanza una excepción o si no
 * se pudo archivar en Historial.
 */
internal suspend fun BdTriunfoClient.guardarConteoFinalizado(idUsuario: String, zona: String, tipoConteo: String,
                                                             registros: List<RegistroConteoRemoto>,
                                                             idUsuarioCaptura: String, nombreCaptura: String): Boolean =
    withContext(Dispatchers.IO) {
        try {
            // Checked before touching the database, so blank keys never reach the DELETE.
            if (idUsuario.isEmpty() || zona.isEmpty() || tipoConteo.isEmpty()) return@withContext false
            // This phone-clock time is stamped on every row, while conteos_cierres takes the
            // server's time, so the two values can differ.
            val fechaFinalizacion = System.currentTimeMillis()
            enTransaccion { c ->
                // Reemplazo completo: lo que queda es la última fotografía, no una mezcla.
                ejecutar(c, "DELETE FROM conteos_finalizados WHERE sucursal={S} AND idUsuario=? AND zona=? AND tipoConteo=?", idUsuario, zona, tipoConteo)
                // An empty list still deletes the previous rows and records the cierre, which
                // leaves a closed count with no rows.
                if (registros.isNotEmpty()) {
                    preparar(c, """INSERT INTO conteos_finalizados
(sucursal, idUsuario, zona, tipoConteo, registroId, codigo, nombre, exsSistema, exsFisica, diferencia, fechaMillis, fechaFinalizacion)
VALUES ({S}, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
ON DUPLICATE KEY UPDATE
    codigo=VALUES(codigo), nombre=VALUES(nombre),
    exsSistema=VALUES(exsSistema), exsFisica=VALUES(exsFisica),
    diferencia=VALUES(diferencia), fechaMillis=VALUES(fechaMillis),
    fechaFinalizacion=VALUES(fechaFinalizacion)""").use { ps ->
                        registros.forEach { r ->
                            ponerParametros(ps, idUsuario, zona, tipoConteo, r.registroId, r.codigo, r.nombre, r.exsSistema, r.exsFisica, r.diferencia, r.fechaMillis, fechaFinalizacion)
                            // If the list repeats a unique key, ON DUPLICATE KEY makes the later
                            // record overwrite the earlier one instead of failing the batch.
                            ps.addBatch()
                        }
                        ps.executeBatch()
                    }
                }
                // Upsert del cierre; la fecha la evalúa el servidor, no el reloj local del celular.
                ejecutar(c, """INSERT INTO conteos_cierres (sucursal, idUsuario, zona, tipoConteo, fechaFinalizacion)
VALUES ({S}, ?, ?, ?, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000))
ON DUPLICATE KEY UPDATE fechaFinalizacion=VALUES(fechaFinalizacion)""", idUsuario, zona, tipoConteo)
            }
            // Archiva en Historial los mismos registros enviados.
            // guardarEnHistorial runs after enTransaccion has finished, so if it fails, this
            // returns false even though the conteo rows and the cierre are already saved.
            guardarEnHistorial(idUsuario, zona, tipoConteo, registros, idUsuarioCaptura, nombreCaptura)
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error guardarConteoFinalizado: ${e.message}")
            false
        }
    }
