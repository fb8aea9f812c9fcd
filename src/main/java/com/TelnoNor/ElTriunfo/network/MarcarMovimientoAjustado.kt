package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marca un movimiento como ajustado por un administrador. Solo escribe si la
 * columna `nombreAjusta` está vacía; devuelve true si se actualizó alguna fila.
 */
suspend fun BdTriunfoClient.marcarMovimientoAjustado(
        nombreAdministrador: String,
        id: Long
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // An empty name returns false without querying.
            if (nombreAdministrador.isEmpty()) return@withContext false
            // The IS NULL condition lets only the first adjustment win: a second call for the same
            // id updates nothing and returns false.
            val afectadas = conDb { conn ->
                ejecutar(
                    conn,
                    """UPDATE movimientos_materiales
SET nombreAjusta=?, fechaAjusteMillis=ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000)
WHERE sucursal={S} AND id=? AND nombreAjusta IS NULL""",
                    nombreAdministrador, id
                )
            }
            afectadas > 0
        } catch (e: Exception) { Log.e("BD_TRIUNFO", "Error marcarMovimientoAjustado: ${e.message}"); false }
    }
