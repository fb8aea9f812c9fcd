/*
 * Checks reachability of the active branch's REST server by opening a TCP socket on the IO
 * dispatcher; an unparseable base URL returns false silently, and any exception is logged and also
 * returns false.
 */
package com.TelnoNor.ElTriunfo

import android.util.Log
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.InetSocketAddress
import java.net.Socket

/** true si el servidor REST de la sucursal activa acepta la conexión. */
suspend fun servidorDisponible(): Boolean = withContext(Dispatchers.IO) {
    try {
        val url = SucursalActiva.actual.baseUrl.toHttpUrlOrNull() ?: return@withContext false
        // Only a TCP connect is attempted, with a 5000 ms timeout; no HTTP request is sent, and
        // use closes the socket either way.
        Socket().use { it.connect(InetSocketAddress(url.host, url.port), 5000) }
        true
    } catch (e: Exception) {
        Log.e("SERVIDOR", "Servidor no disponible: ${e.message}")
        false
    }
}
