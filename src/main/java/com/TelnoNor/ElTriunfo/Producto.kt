package com.TelnoNor.ElTriunfo

/** Producto: id, código, nombre, Triunfo y zona. */
internal data class Producto(val idProducto: String = "", val codigo: String, val nombre: String, val triunfo: String, val zona: String = "")
