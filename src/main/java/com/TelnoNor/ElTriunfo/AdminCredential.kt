package com.TelnoNor.ElTriunfo

// Credenciales de un administrador (usuario y contraseña).
data class AdminCredential(
    val usuario: String,
    val password: String,
)
