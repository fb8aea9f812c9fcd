/*
 * Holds one admin account's identity, salted password hash and permission set; access defaults to
 * true.
 */
package com.TelnoNor.ElTriunfo

data class AdminRegistrado(
    val idUsuario: String,
    val usuario: String,
    val nombre: String,
    val claveHash: String,
    val claveSal: String,
    val permisos: Set<String>,
    val accesoUsuario: Boolean = true,
    val claveCifrada: String = ""
)
