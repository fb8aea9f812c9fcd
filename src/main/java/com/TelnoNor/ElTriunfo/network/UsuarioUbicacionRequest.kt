/*
 * Pairs a user id with a location id, both held as strings.
 */
package com.TelnoNor.ElTriunfo.network

data class UsuarioUbicacionRequest(
    val idUsuario: String,
    val idUbicacion: String
)
