/*
 * Maps the selected zone to a location ID through the zone user's locations, then fetches that
 * location's exclusions and returns their product IDs as a set. One overload takes plain strings
 * and also requires a logged-in user ID; the other reads the zone from a Compose MutableState when
 * it runs. Both return an empty set when the zone is blank, when no location matches or when any
 * exception is thrown.
 */
package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.obtenerExclusiones
import com.TelnoNor.ElTriunfo.network.RestSession
import androidx.compose.runtime.MutableState

internal suspend fun cargarExcluidos(
    idUsuarioLogueado: String,
    idUsuarioZona: String,
    zonaSeleccionada: String
): Set<String> {
    if (idUsuarioLogueado.isBlank() || zonaSeleccionada.isBlank()) return emptySet()
    return try {
        val ubicaciones = RestSession.obtenerUsuarioUbicaciones(idUsuarioZona)
        // Only the first location that zonasIguales matches is used; any later matches are
        // ignored.
        val ub = ubicaciones.firstOrNull { zonasIguales(it.ubicacion, zonaSeleccionada) }
            ?: return emptySet()
        BdTriunfoClient.obtenerExclusiones(idUsuarioZona, ub.idUbicacion).map { it.idProducto }.toSet()
    } catch (_: Exception) {
        emptySet()
    }
}

/**
 * Carga la lista de IDs de productos excluidos para la zona actual.
 * Retorna un conjunto de idProducto que deben excluirse del inventario.
 */
internal suspend fun cargarExcluidos(
    idUsuarioZona: String,
    zonaSeleccionada: MutableState<String>
): Set<String> {
    // Unlike the String overload, a blank logged-in user does not stop this one.
    if (zonaSeleccionada.value.isBlank()) return emptySet()
    return try {
        val ubicaciones = RestSession.obtenerUsuarioUbicaciones(idUsuarioZona)
        val ubMatch = ubicaciones.firstOrNull {
            zonasIguales(it.ubicacion, zonaSeleccionada.value)
        } ?: return emptySet()
        val exclusiones = BdTriunfoClient.obtenerExclusiones(
            idUsuarioZona,
            ubMatch.idUbicacion
        )
        exclusiones.map { it.idProducto }.toSet()
    } catch (_: Exception) { emptySet() }
}
