package com.TelnoNor.ElTriunfo

/** Un conteo de inventario registrado. */
data class RegistroInventario(
    val id: String,
    val codigo: String,
    val nombre: String,
    val exsSistema: String,
    val exsFisica: String,
    val diferencia: Double?,
    val fechaMillis: Long
)
