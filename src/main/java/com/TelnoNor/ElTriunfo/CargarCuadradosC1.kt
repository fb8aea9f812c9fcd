/*
 * Builds, only while the active count is CONTEO_2, the set of codes that codigosCuadrados picks
 * from the finalized count "1" records of the selected zone; every other case returns an empty
 * set.
 */
package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.obtenerConteoFinalizado

// Durante el conteo 2, códigos que ya quedaron cuadrados en el conteo 1 finalizado
internal suspend fun cargarCuadradosC1(
    idUsuarioLogueado   : String,
    idUsuarioZona       : String,
    conteoActivo        : String,
    zonaSeleccionada    : String
): Set<String> {
    if (conteoActivo != "CONTEO_2" || idUsuarioLogueado.isBlank() || zonaSeleccionada.isBlank()) {
        return emptySet()
    }
    val zonaConteo = claveZonaConteo(zonaSeleccionada)
    // The query uses idUsuarioZona, not the logged-in ID. There is no try/catch, so a failing
    // remote call reaches the caller.
    val remotos = BdTriunfoClient.obtenerConteoFinalizado(idUsuarioZona, zonaConteo, "1")
    return codigosCuadrados(remotos.map { remotoARegistro(it) })
}
