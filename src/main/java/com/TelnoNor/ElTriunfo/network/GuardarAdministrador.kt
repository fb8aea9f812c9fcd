/*
 * Saves an administrator in up to two attempts: first with every column, then, after any
 * exception, the same statement without claveCifrada and accesoUsuario. With a claveHash it
 * inserts or overwrites the row. Without one it only updates an existing row and leaves the
 * password columns alone. Permissions are stored as one comma-joined string. A failure of the
 * second attempt is logged and returns false.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log

/**
 * Crea/actualiza un administrador. Si la primera escritura falla, reintenta sin las
 * columnas claveCifrada y accesoUsuario. Sin claveHash solo actualiza los datos existentes.
 */
internal suspend fun BdTriunfoClient.guardarAdministrador(administrador: BdTriunfoClient.AdministradorRemoto): Boolean {
    // An empty idUsuario returns false before any database access.
    if (administrador.idUsuario.isEmpty()) return false
    val perms = administrador.permisos.joinToString(",")
    val acceso = if (administrador.accesoUsuario) 1 else 0
    return try {
        BdTriunfoClient.conDb { c ->
            if (administrador.claveHash.isNotEmpty()) {
                // On a duplicate key every column except fechaMillis is overwritten, so
                // fechaMillis keeps the time of the first insert.
                BdTriunfoClient.ejecutar(c, """INSERT INTO administradores
(sucursal, idUsuario, usuario, nombre, claveHash, claveSal, claveCifrada, permisos, accesoUsuario, fechaMillis)
VALUES ({S}, ?, ?, ?, ?, ?, ?, ?, ?, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000))
ON DUPLICATE KEY UPDATE
    usuario=VALUES(usuario), nombre=VALUES(nombre),
    claveHash=VALUES(claveHash), claveSal=VALUES(claveSal), claveCifrada=VALUES(claveCifrada),
    permisos=VALUES(permisos), accesoUsuario=VALUES(accesoUsuario)""",
                    administrador.idUsuario, administrador.usuario, administrador.nombre, administrador.claveHash, administrador.claveSal, administrador.claveCifrada, perms, acceso) > 0
            } else {
                // The check uses >= 0, so a count of 0, such as an unknown idUsuario, still
                // returns true.
                BdTriunfoClient.ejecutar(c, "UPDATE administradores SET usuario=?, nombre=?, permisos=?, accesoUsuario=? WHERE sucursal={S} AND idUsuario=?",
                    administrador.usuario, administrador.nombre, perms, acceso, administrador.idUsuario) >= 0
            }
        }
    } catch (e: Exception) {
        Log.e("BD_TRIUNFO", "Error guardarAdministrador: ${e.message}")
        // Any exception from the first attempt leads here, whatever its cause.
        try {
            BdTriunfoClient.conDb { c ->
                if (administrador.claveHash.isNotEmpty()) {
                    BdTriunfoClient.ejecutar(c, """INSERT INTO administradores (sucursal, idUsuario, usuario, nombre, claveHash, claveSal, permisos, fechaMillis)
VALUES ({S}, ?, ?, ?, ?, ?, ?, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000))
ON DUPLICATE KEY UPDATE
    usuario=VALUES(usuario), nombre=VALUES(nombre),
    claveHash=VALUES(claveHash), claveSal=VALUES(claveSal), permisos=VALUES(permisos)""",
                        administrador.idUsuario, administrador.usuario, administrador.nombre, administrador.claveHash, administrador.claveSal, perms) > 0
                } else {
                    BdTriunfoClient.ejecutar(c, "UPDATE administradores SET usuario=?, nombre=?, permisos=? WHERE sucursal={S} AND idUsuario=?",
                        administrador.usuario, administrador.nombre, perms, administrador.idUsuario) >= 0
                }
            }
        } catch (e2: Exception) { Log.e("BD_TRIUNFO", "Error guardarAdministrador: ${e2.message}"); false }
    }
}
