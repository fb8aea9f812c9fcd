/*
 * User record in which usuario defaults to an empty string when it is not supplied.
 */
package com.TelnoNor.ElTriunfo.network

data class UsuarioResponse(
    val idUsuario: String,
    val nombre: String,
    val usuario: String = ""
)
