package com.TelnoNor.ElTriunfo.network

import android.util.Log

/**
 * Activa o desactiva el acceso de usuario de un administrador ya existente.
 * Devuelve true si se actualizó alguna fila.
 */
internal suspend fun BdTriunfoClient.guardarAccesoUsuarioAdministrador(accesoUsuario: Boolean, idUsuario: String): Boolean {
    return try {
        BdTriunfoClient.conDb { c ->
            val n = BdTriunfoClient.ejecutar(c, "UPDATE administradores SET accesoUsuario=? WHERE sucursal={S} AND idUsuario=?", if (accesoUsuario) 1 else 0, idUsuario)
            // Zero rows, for example when no administrator has this idUsuario, gives false; this
            // never inserts one.
            n > 0
        }
    } catch (e: Exception) {
        Log.e("BD_TRIUNFO", "Error guardarAccesoUsuarioAdministrador: ${e.message}")
        false
    }
}
