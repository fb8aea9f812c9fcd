/*
 * Starts the menu's two count-opening actions on the caller's coroutine scope, and returns without
 * waiting for them to finish. Each launcher receives its Compose states as MutableState<*> and
 * casts them to the typed states that abrirConteo2 and abrirComoSiempreConteo2 expect. The
 * file-level suppression covers those unchecked casts. The type argument is not checked at
 * runtime, so a state of the wrong type only fails when the callee reads or writes it.
 */
@file:Suppress("UNCHECKED_CAST")

package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Destinos de AbrirConteo2Action y AbrirComoSiempreAction: los abridores de conteo del menú, lanzados en el scope.

/** Abre el Conteo 2 (abrirConteo2), sabiendo si ya hay un Conteo 2 abierto en este teléfono. */
fun lanzarAbrirConteo2(
    context: Context,
    prefsKey: String,
    scope: CoroutineScope,
    idUsuarioLogueado: String,
    clave: String,
    zonaSeleccionada: MutableState<*>,
    mensajeBloqueoConteo2: MutableState<*>,
    asignacionZona: MutableState<*>,
    mensajeAsignacionConteo: MutableState<*>,
    conteoActivo: MutableState<*>,
    principalConteo2PorIniciar: MutableState<*>,
    conteoParaIniciar: MutableState<*>,
    mostrarDialogoIniciarConteo: MutableState<*>
) {
    // The coroutine runs on the given scope, so cancelling that scope also cancels the open
    // operation.
    scope.launch {
        // The arguments are positional and must match abrirConteo2's order. The second one is true
        // only when obtenerZonaConteoAbierto returns a non-blank value for prefsKey.
        abrirConteo2(
            idUsuarioLogueado,
            obtenerZonaConteoAbierto(context, prefsKey).isNotBlank(),
            context,
            clave,
            zonaSeleccionada as MutableState<String?>,
            mensajeBloqueoConteo2 as MutableState<String?>,
            asignacionZona as MutableState<AsignacionZonaUsuario?>,
            mensajeAsignacionConteo as MutableState<String?>,
            conteoActivo as MutableState<String?>,
            prefsKey,
            principalConteo2PorIniciar as MutableState<BdTriunfoClient.AsignacionConteo2?>,
            conteoParaIniciar as MutableState<String?>,
            mostrarDialogoIniciarConteo as MutableState<Boolean>
        )
    }
}

/** Abre el conteo como siempre (abrirComoSiempreConteo2); el tipo de conteo sale de la clave. */
fun lanzarAbrirComoSiempre(
    context: Context,
    prefsKey: String,
    idUsuarioLogueado: String,
    clave: String,
    scope: CoroutineScope,
    conteoActivo: MutableState<*>,
    zonaSeleccionada: MutableState<*>,
    mensajeBloqueoConteo2: MutableState<*>,
    conteoParaIniciar: MutableState<*>,
    mostrarDialogoIniciarConteo: MutableState<*>
) {
    // Same launch pattern as lanzarAbrirConteo2, with the same dependence on the caller's scope.
    scope.launch {
        // The count type is "2" only when clave is exactly "CONTEO_2". Any other clave, including
        // a blank one, gives "1".
        abrirComoSiempreConteo2(
            idUsuarioLogueado,
            if (clave == "CONTEO_2") "2" else "1",
            clave,
            context,
            prefsKey,
            conteoActivo as MutableState<String?>,
            zonaSeleccionada as MutableState<String?>,
            mensajeBloqueoConteo2 as MutableState<String?>,
            conteoParaIniciar as MutableState<String?>,
            mostrarDialogoIniciarConteo as MutableState<Boolean>
        )
    }
}
