/*
 * Loads pending deliveries for the product being counted into state. Any error shows an empty list
 * instead.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState
import com.TelnoNor.ElTriunfo.network.EntregaPendiente
import com.TelnoNor.ElTriunfo.network.RestSession

suspend fun cargarEntregasPendientesConteo(
    idProductoActualConteo: MutableState<String>,
    entregasPendientesConteo: MutableState<List<EntregaPendiente>>,
    cargandoPendientesConteo: MutableState<Boolean>
) {
    try {
        entregasPendientesConteo.value = RestSession.obtenerEntregasPendientes(idProductoActualConteo.value)
    } catch (_: Exception) {
        entregasPendientesConteo.value = emptyList()
    } finally {
        // Runs on success and on failure, so the loading flag is cleared either way.
        cargandoPendientesConteo.value = false
    }
}
