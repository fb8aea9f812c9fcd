/*
 * Inserts one material movement into movimientos_materiales on the IO dispatcher. Each successful
 * call adds a new row, since there is no duplicate-key handling.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.guardarRegistroMovimiento(registro: BdTriunfoClient.RegistroMovimiento): Boolean = withContext(Dispatchers.IO) {
        try {
            // Blank tipo, idUsuario or codigo yields false without touching the database.
            if (registro.tipo.isEmpty() || registro.idUsuario.isEmpty() || registro.codigo.isEmpty()) return@withContext false
            conDb { conn ->
                ejecutar(
                    conn,
                    """INSERT INTO movimientos_materiales
(sucursal, tipo, idUsuario, nombreUsuario, zona, idProducto, codigo, nombre, cantidad, persona, fechaMillis)
VALUES ({S}, ?, ?, ?, ?, ?, ?, ?, ?, ?, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000))""",
                    registro.tipo, registro.idUsuario, registro.nombreUsuario, registro.zona,
                    registro.idProducto, registro.codigo, registro.nombre, registro.cantidad,
                    registro.persona
                )
            }
            // True only means no exception was thrown; the value returned by ejecutar is not
            // checked.
            true
        } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error guardarRegistroMovimiento: ${e.message}"); false }
}
