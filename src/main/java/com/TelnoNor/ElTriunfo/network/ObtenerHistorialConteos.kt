/*
 * Loads a user's count history on the IO dispatcher and returns null for an empty id.
 */
package com.TelnoNor.ElTriunfo.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerHistorialConteos(idUsuario: String): List<BdTriunfoClient.ConteoHistorial>? =
    withContext(Dispatchers.IO) {
        if (idUsuario.isEmpty()) null
        else leerHistorialConteos(idUsuario, true)
            ?: leerHistorialConteos(idUsuario, false)
    }
