/*
 * Holds all fields as strings except productos, which is a list of ProductoOrden entries.
 */
package com.TelnoNor.ElTriunfo.network

/**
 * idSucursalOrigen and usuarioSurtido default to empty strings when not passed.
 */
data class OrdenResponse(
    val idOrden: String,
    val consecutivo: String,
    val tipoOrden: String,
    val estatus: String,
    val fechaCreacion: String,
    val solicitante: String,
    val comentarios: String,
    val idSucursalDestino: String,
    val productos: List<ProductoOrden>,
    val idSucursalOrigen: String = "",
    val usuarioSurtido: String = ""
)
