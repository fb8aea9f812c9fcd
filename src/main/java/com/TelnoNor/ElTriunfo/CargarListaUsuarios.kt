/*
 * Fetches the user list and the user states from two remote calls and publishes both into Compose
 * state. On any exception it switches the view to LISTA and raises an error message instead.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.UsuarioResponse
import com.TelnoNor.ElTriunfo.network.obtenerEstadosUsuarios

internal class CargarListaUsuarios(
    private val estadosUsuarios: MutableState<Map<String, Boolean>>,
    private val usuarios: MutableState<List<UsuarioResponse>>,
    private val vista: MutableState<String>,
    private val mensaje: MutableState<String>,
    private val mensajeEsError: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            val lista = RestSession.obtenerListaUsuarios()
            val estados = BdTriunfoClient.obtenerEstadosUsuarios()
            // Both assignments run only after both calls return, so a failure in either leaves
            // estadosUsuarios and usuarios as they were.
            estadosUsuarios.value = estados
            // Uses plain String ordering, which is case-sensitive: "Zoe" sorts before "ana".
            usuarios.value = lista.sortedBy { it.nombre }
        } catch (e: Exception) {
            vista.value = "LISTA"
            mensaje.value = "No se pudo cargar la lista de usuarios. Revisa la conexión."
            mensajeEsError.value = true
        }
    }
}
