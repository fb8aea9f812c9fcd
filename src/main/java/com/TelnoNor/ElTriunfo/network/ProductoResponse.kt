/*
 * Holds every field as a string; idUbicacion defaults to empty when omitted.
 */
package com.TelnoNor.ElTriunfo.network

data class ProductoResponse(
    val idProducto: String,
    val codigoInterno: String,
    val descripcion: String,
    val triunfo: String,
    val zona: String,
    val idUbicacion: String = ""
)
