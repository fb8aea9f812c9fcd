/*
 * Carries one pending delivery; fechaCreacion may be omitted when constructing.
 */
package com.TelnoNor.ElTriunfo.network

data class EntregaPendiente(
    val consecutivo: String,
    val numeroViaje: String,
    val cantidad: String,
    val estatus: Int,
    val fechaCreacion: String = ""
)
