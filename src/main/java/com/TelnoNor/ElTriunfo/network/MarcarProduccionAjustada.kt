package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marca una producción como ajustada: guarda el nombre del administrador y la
 * fecha del ajuste, solo si la producción aún no estaba ajustada.
 */
suspend fun BdTriunfoClient.marcarProduccionAjustada(nombreAdministrador: String, id: Long): Boolean =
    withContext(Dispatchers.IO) {
        try {
            if (nombreAdministrador.isEmpty()) return@withContext false
            conDb { conn ->
                ejecutar(
                    conn,
                    "UPDATE movimientos_materiales\n" +
                    "SET nombreAjusta=?, fechaAjusteMillis=ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000)\n" +
                    "WHERE sucursal={S} AND tipo='PRODUCCION' AND id=? AND nombreAjusta IS NULL",
                    nombreAdministrador, id
                )
            } > 0
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error marcarProduccionAjustada: ${e.message}")
            false
        }
    }
