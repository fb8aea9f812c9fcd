/*
 * Inserts the second-count assignment for a principal user and zona, or replaces its names and its
 * second-count user. Blank keys or any exception return false.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log

/** Guarda (alta o cambio) la asignación del segundo conteo de una zona. */
internal suspend fun BdTriunfoClient.guardarAsignacionConteo2(asignacion: BdTriunfoClient.AsignacionConteo2): Boolean {
    return try {
        // All three ids must be non-empty. This early return happens before any connection is
        // opened.
        if (asignacion.idUsuarioPrincipal.isEmpty() || asignacion.zona.isEmpty() || asignacion.idUsuarioConteo2.isEmpty()) return false
        BdTriunfoClient.conDb { c ->
            BdTriunfoClient.ejecutar(c, """INSERT INTO asignacion_conteo2 (sucursal, idUsuarioPrincipal, nombrePrincipal, zona, idUsuarioConteo2, nombreConteo2)
VALUES ({S}, ?, ?, ?, ?, ?)
ON DUPLICATE KEY UPDATE
    nombrePrincipal=VALUES(nombrePrincipal),
    idUsuarioConteo2=VALUES(idUsuarioConteo2), nombreConteo2=VALUES(nombreConteo2)""",
                asignacion.idUsuarioPrincipal, asignacion.nombrePrincipal, asignacion.zona, asignacion.idUsuarioConteo2, asignacion.nombreConteo2)
        }
        // Success does not depend on the affected-row count, because the result of ejecutar is
        // ignored.
        true
    } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error guardarAsignacionConteo2: ${e.message}"); false }
}
