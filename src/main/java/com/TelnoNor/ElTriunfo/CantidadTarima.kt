/*
 * Holds one product's code, name, group and piece counts, all as strings, visible only in this
 * file.
 */
package com.TelnoNor.ElTriunfo

private data class CantidadTarima(
    val codigo: String,
    val producto: String,
    val piezasTarima: String,
    val piezasCama: String,
    val grupo: String
)
