/*
 * Describes one branch: its key, display name, API base URL and numeric id.
 */
package com.TelnoNor.ElTriunfo.network

data class SucursalApp(
    val clave: String,
    val nombre: String,
    val baseUrl: String,
    val idSucursal: Int
)
