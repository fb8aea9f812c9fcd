/*
 * Sets a user's active flag in usuarios_app on the IO dispatcher, creating the row if it is
 * missing. An empty idUsuario returns false before any connection is opened.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Activa/Desactiva un usuario. Insert-or-update sobre `usuarios_app`. */
internal suspend fun BdTriunfoClient.guardarEstadoUsuario(idUsuario: String, activo: Boolean): Boolean =
    withContext(Dispatchers.IO) {
        try {
            if (idUsuario.isEmpty()) return@withContext false
            // activo is stored as 1 or 0. On an existing key only estatus is overwritten, so other
            // columns such as permisos keep their values.
            conDb { c ->
                ejecutar(c, """INSERT INTO usuarios_app (sucursal, idUsuario, estatus) VALUES ({S}, ?, ?)
ON DUPLICATE KEY UPDATE estatus=VALUES(estatus)""", idUsuario, if (activo) 1 else 0)
            }
            true
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error guardarEstadoUsuario: ${e.message}")
            false
        }
    }
