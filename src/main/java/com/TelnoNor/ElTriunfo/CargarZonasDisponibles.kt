/*
 * Fetches zones from inventory into shared state, using an empty list if the fetch throws, then
 * clears the loading flag whether or not the fetch succeeded.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState

import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.UbicacionResponse

internal suspend fun cargarZonasDisponibles(
    zonasDisponibles: MutableState<List<UbicacionResponse>>,
    cargandoZonas: MutableState<Boolean>
) {
    try {
        val zonas = RestSession.obtenerZonasDesdeInventario()
        zonasDisponibles.value = zonas
    } catch (_: Exception) {
        zonasDisponibles.value = emptyList()
    }
    cargandoZonas.value = false
}
