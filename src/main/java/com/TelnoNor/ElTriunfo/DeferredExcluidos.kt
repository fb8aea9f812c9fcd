package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.RestSession

private suspend fun deferredExcluidos(
    idUsuarioLogueado: String,
    idUsuarioZona: String,
    zonaSeleccionada: String
): Set<String> {
    if (idUsuarioLogueado.isBlank() || zonaSeleccionada.isBlank()) return emptySet()
    return try {
        val ubicaciones = RestSession.obtenerUsuarioUbicaciones(idUsuarioZona)
        // Only the first location matching the zone is used; with no match, nothing is excluded.
        val ub = ubicaciones.firstOrNull { zonasIguales(it.ubicacion, zonaSeleccionada) }
            ?: return emptySet()
        BdTriunfoClient.obtenerExclusiones(idUsuarioZona, ub.idUbicacion).map { it.idProducto }.toSet()
    } catch (_: Exception) {
        emptySet()
    }
}
