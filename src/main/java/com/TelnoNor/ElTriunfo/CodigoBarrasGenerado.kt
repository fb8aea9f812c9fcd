/*
 * Records one generated barcode with its product, type, pieces per unit and a millisecond
 * timestamp; visible only in this file.
 */
package com.TelnoNor.ElTriunfo

private data class CodigoBarrasGenerado(
    val id: String,
    val codigoBarras: String,
    val codigoProducto: String,
    val nombreProducto: String,
    val tipo: String,
    val piezasPorUnidad: Int,
    val fechaMillis: Long
)
