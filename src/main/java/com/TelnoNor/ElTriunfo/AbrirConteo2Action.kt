package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AbrirConteo2Action(
    private val context: Context,
    private val prefsKey: String,
    private val scope: CoroutineScope,
    private val idUsuarioLogueado: String,
    private val clave: String,
    private val zonaSeleccionada: MutableState<*>,
    private val mensajeBloqueoConteo2: MutableState<*>,
    private val asignacionZona: MutableState<*>,
    private val mensajeAsignacionConteo: MutableState<*>,
    private val conteoActivo: MutableState<*>,
    private val principalConteo2PorIniciar: MutableState<*>,
    private val conteoParaIniciar: MutableState<*>,
    private val mostrarDialogoIniciarConteo: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        // Forwards the captured values in this exact order. The strings share one type and so do
        // the eight states, so a swap would still compile but pass the wrong value.
        lanzarAbrirConteo2(context, prefsKey, scope, idUsuarioLogueado, clave, zonaSeleccionada, mensajeBloqueoConteo2, asignacionZona, mensajeAsignacionConteo, conteoActivo, principalConteo2PorIniciar, conteoParaIniciar, mostrarDialogoIniciarConteo)
    }
}
