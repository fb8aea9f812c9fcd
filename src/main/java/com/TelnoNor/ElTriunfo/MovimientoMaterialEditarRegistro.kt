/*
 * When invoked, loads one movement record into the edit form. The record's fields fill the form
 * states, and the product selection and message are cleared. The records list is hidden so the
 * form is shown.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.ProductoResponse

internal class MovimientoMaterialEditarRegistro(
    private val registro: BdTriunfoClient.RegistroMovimiento,
    private val registroEnEdicion: MutableState<BdTriunfoClient.RegistroMovimiento?>,
    private val productoSeleccionado: MutableState<ProductoResponse?>,
    private val codigo: MutableState<String>,
    private val nombreProducto: MutableState<String>,
    private val cantidad: MutableState<String>,
    private val persona: MutableState<String>,
    private val mensaje: MutableState<String?>,
    private val mostrarRegistros: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        registroEnEdicion.value = registro
        // The picked product is reset; codigo and nombreProducto come from the record instead.
        productoSeleccionado.value = null
        codigo.value = registro.codigo
        nombreProducto.value = registro.nombre
        // The numeric quantity becomes form text through formatearNum.
        cantidad.value = formatearNum(registro.cantidad)
        persona.value = registro.persona
        mensaje.value = null
        mostrarRegistros.value = false
    }
}
