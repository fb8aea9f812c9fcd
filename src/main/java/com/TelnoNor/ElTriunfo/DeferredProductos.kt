package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.ProductoResponse
import com.TelnoNor.ElTriunfo.network.RestSession

private suspend fun deferredProductos(zonaSeleccionada: String): List<ProductoResponse> {
    if (zonaSeleccionada.isBlank()) return emptyList()
    return try {
        // Fetches the whole inventory, keeps one zone, and sorts by description; any failure
        // yields an empty list.
        RestSession.obtenerInventario()
            .filter { zonasIguales(it.zona, zonaSeleccionada) }
            .sortedBy { it.descripcion }
    } catch (_: Exception) {
        emptyList()
    }
}
