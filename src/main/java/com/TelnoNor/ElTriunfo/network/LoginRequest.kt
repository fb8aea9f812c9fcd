package com.TelnoNor.ElTriunfo.network

/** Cuerpo de Seguridad/ValidarUsuario: el usuario de servicio y su clave (RestConfig). */
data class LoginRequest(
    val username: String,
    val password: String
)
