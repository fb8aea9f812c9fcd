package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AbrirComoSiempreAction(
    private val context: Context,
    private val prefsKey: String,
    private val idUsuarioLogueado: String,
    private val clave: String,
    private val scope: CoroutineScope,
    private val conteoActivo: MutableState<*>,
    private val zonaSeleccionada: MutableState<*>,
    private val mensajeBloqueoConteo2: MutableState<*>,
    private val conteoParaIniciar: MutableState<*>,
    private val mostrarDialogoIniciarConteo: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        // The scope comes after the three strings here. The five states share one type, so
        // reordering them would silently feed the wrong state to the target.
        lanzarAbrirComoSiempre(context, prefsKey, idUsuarioLogueado, clave, scope, conteoActivo, zonaSeleccionada, mensajeBloqueoConteo2, conteoParaIniciar, mostrarDialogoIniciarConteo)
    }
}
