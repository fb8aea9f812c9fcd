/*
 * Records a production entry in movimientos_materiales, the same table used for movements, on the
 * IO dispatcher. Here tipo is fixed to 'PRODUCCION' and produccionKg is filled in.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.guardarRegistroProduccion(registro: BdTriunfoClient.RegistroProduccion): Boolean = withContext(Dispatchers.IO) {
        try {
            // There is no tipo to check, so only a blank idUsuario or codigo returns false early.
            if (registro.idUsuario.isEmpty() || registro.codigo.isEmpty()) return@withContext false
            conDb { conn ->
                ejecutar(
                    conn,
                    """INSERT INTO movimientos_materiales
(sucursal, tipo, idUsuario, nombreUsuario, zona, idProducto, codigo, nombre, cantidad, produccionKg, fechaMillis)
VALUES ({S}, 'PRODUCCION', ?, ?, ?, ?, ?, ?, ?, ?, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000))""",
                    registro.idUsuario, registro.nombreUsuario, registro.zona, registro.idProducto,
                    registro.codigo, registro.nombre, registro.cantidad, registro.produccionKg
                )
            }
            // Any exception is logged and turned into false.
            true
        } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error guardarRegistroProduccion: ${e.message}"); false }
}
