/*
 * Records one app error in errores_app on the IO dispatcher. It returns true once the insert runs,
 * and logs and returns false on any exception.
 */
package com.TelnoNor.ElTriunfo.network

import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Guarda un error de la app en la tabla `errores_app`. */
internal suspend fun BdTriunfoClient.guardarError(origen: String, mensaje: String, detalle: String): Boolean =
    withContext(Dispatchers.IO) {
        try {
            // Each text is cut with take: origen and dispositivo to 100 characters, mensaje to 255
            // and detalle to 4000. Shorter values pass through unchanged.
            conDb { c -> ejecutar(c, "INSERT INTO errores_app (sucursal, fechaMillis, origen, mensaje, detalle, dispositivo) VALUES ({SC}, ?, ?, ?, ?, ?)",
                System.currentTimeMillis(), origen.take(100), mensaje.take(255), detalle.take(4000),
                "${Build.MANUFACTURER} ${Build.MODEL}".take(100)) }
            true
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error guardarError: ${e.message}")
            false
        }
    }
