package com.TelnoNor.ElTriunfo

// Fila del reporte de conteos por zona: datos de los dos conteos (C1 y C2) de una ubicación.
data class ReporteConteoZona(
    val zona: String,
    val idUbicacion: String,
    val idHistorialC1: Long,
    val fechaConteo1: Long,
    val productosC1: Int,
    val idHistorialC2: Long,
    val fechaConteo2: Long,
    val productosC2: Int,
    val nombreC1: String = "",
    val nombreC2: String = ""
)
