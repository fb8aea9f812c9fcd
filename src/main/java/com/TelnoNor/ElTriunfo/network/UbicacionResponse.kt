/*
 * Location record with id, key and description, all held as strings.
 */
package com.TelnoNor.ElTriunfo.network

data class UbicacionResponse(
    val idUbicacion: String,
    val claveUbicacion: String,
    val descripcion: String
)
