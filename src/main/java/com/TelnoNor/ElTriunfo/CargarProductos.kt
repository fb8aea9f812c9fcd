/*
 * Fetches the whole inventory, keeps the products whose zone zonasIguales matches with the
 * selected one, and sorts them by descripcion. A blank zone or any exception gives an empty list.
 */
package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.ProductoResponse
import com.TelnoNor.ElTriunfo.network.RestSession
import androidx.compose.runtime.MutableState

internal suspend fun cargarProductos(zonaSeleccionada: String): List<ProductoResponse> {
    if (zonaSeleccionada.isBlank()) return emptyList()
    return try {
        // Filtering runs on the client, after the full inventory has been downloaded.
        RestSession.obtenerInventario()
            .filter { zonasIguales(it.zona, zonaSeleccionada) }
            .sortedBy { it.descripcion }
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * Carga los productos del inventario correspondientes a la zona seleccionada.
 * Retorna la lista filtrada y ordenada por descripción.
 */
internal suspend fun cargarProductos(
    zonaSeleccionada: MutableState<String>
): List<ProductoResponse> {
    // Same steps as the String overload, but the zone comes from the state's current value.
    if (zonaSeleccionada.value.isBlank()) return emptyList()
    return try {
        RestSession.obtenerInventario()
            .filter { zonasIguales(it.zona, zonaSeleccionada.value) }
            .sortedBy { it.descripcion }
    } catch (_: Exception) { emptyList() }
}
