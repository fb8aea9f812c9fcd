/*
 * Removes an asignacion_conteo2 entry matched by principal user and zona on the IO dispatcher. It
 * returns false only when an exception is logged.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Borra la asignación identificada por (idUsuarioPrincipal, zona).
 */
suspend fun BdTriunfoClient.eliminarAsignacionConteo2(idUsuarioPrincipal: String, zona: String): Boolean {
    // The database call runs off the caller's thread.
    return withContext(Dispatchers.IO) {
        try {
            BdTriunfoClient.conDb { conn ->
                BdTriunfoClient.ejecutar(
                    conn,
                    "DELETE FROM asignacion_conteo2 WHERE sucursal={S} AND idUsuarioPrincipal=? AND zona=?",
                    idUsuarioPrincipal, zona
                )
            }
            // The number of deleted rows is not checked, so deleting an assignment that does not
            // exist still reports true.
            true
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error eliminarAsignacionConteo2: ${e.message}")
            false
        }
    }
}
