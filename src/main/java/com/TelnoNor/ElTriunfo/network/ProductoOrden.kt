/*
 * Holds every field as a string; precioUnitario defaults to an empty string when omitted.
 */
package com.TelnoNor.ElTriunfo.network

data class ProductoOrden(
    val codigoInterno: String,
    val descripcion: String,
    val cantidadSolicitada: String,
    val cantidadSurtida: String,
    val estatusProducto: String,
    val precioUnitario: String = ""
)
