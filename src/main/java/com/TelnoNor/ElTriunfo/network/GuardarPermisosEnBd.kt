/*
 * Stores a user's permissions in usuarios_app on the IO dispatcher as one comma-joined string. It
 * creates the row if it is absent and otherwise replaces only permisos.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Guarda los permisos del usuario. Insert-or-update sobre `usuarios_app`. */
internal suspend fun BdTriunfoClient.guardarPermisos(idUsuario: String, permisos: List<String>): Boolean =
    withContext(Dispatchers.IO) {
        try {
            if (idUsuario.isEmpty()) return@withContext false
            // Empty entries and repeats are dropped, keeping first-seen order. For example,
            // ["a","","b","a"] becomes "a,b", and an empty list stores an empty string.
            val permisosConcat = permisos.filter { it.isNotEmpty() }.distinct().joinToString(",")
            conDb { c ->
                ejecutar(c, """INSERT INTO usuarios_app (sucursal, idUsuario, permisos) VALUES ({S}, ?, ?)
ON DUPLICATE KEY UPDATE permisos=VALUES(permisos)""", idUsuario, permisosConcat)
            }
            true
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error guardarPermisos: ${e.message}")
            false
        }
    }
