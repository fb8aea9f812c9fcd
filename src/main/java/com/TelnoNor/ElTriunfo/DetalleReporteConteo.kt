/*
 * Bundles one ReporteConteoZona with its listaC1 records and a nullable listaC2, so null differs
 * from empty.
 */
package com.TelnoNor.ElTriunfo

internal data class DetalleReporteConteo(
    val reporte: ReporteConteoZona,
    val listaC1: List<RegistroInventario>,
    val listaC2: List<RegistroInventario>?
)
