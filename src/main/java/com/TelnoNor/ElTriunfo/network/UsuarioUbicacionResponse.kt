/*
 * User-location record with both ids, the user name and the location text.
 */
package com.TelnoNor.ElTriunfo.network

data class UsuarioUbicacionResponse(
    val idUsuario: String,
    val nombre: String,
    val idUbicacion: String,
    val ubicacion: String
)
