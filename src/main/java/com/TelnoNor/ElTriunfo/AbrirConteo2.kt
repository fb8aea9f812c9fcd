/*
 * Decides whether the logged-in user may open Count 2 for the selected zone, and reports the
 * outcome only through the MutableState parameters. It first resolves the zone assignment to find
 * the principal owner. A Count 2 already open on the device must belong to that same principal.
 * Otherwise the remote records decide the path: with none, the Count 1 state can open the start
 * dialog; with some, they are copied locally, the owner is stored or cleared, and the count
 * becomes active.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.limpiarFinalizacion
import com.TelnoNor.ElTriunfo.network.obtenerEstadoConteosZona
import com.TelnoNor.ElTriunfo.network.obtenerRegistrosConteo

/**
 * Abre el Conteo 2 validando si corresponde a quien entra o si quien debe contar es otro.
 * Si ya hay un Conteo 2 abierto en el dispositivo, no deja abrir otro de otra zona/usuario.
 */
internal suspend fun abrirConteo2(
    idUsuarioLogueado: String,
    hayConteo2Abierto: Boolean,
    context: Context,
    clave: String,
    zonaSeleccionada: MutableState<String?>,
    mensajeBloqueoConteo2: MutableState<String?>,
    asignacionZona: MutableState<AsignacionZonaUsuario?>,
    mensajeAsignacionConteo: MutableState<String?>,
    conteoActivo: MutableState<String?>,
    prefsKey: String,
    principalConteo2PorIniciar: MutableState<BdTriunfoClient.AsignacionConteo2?>,
    conteoParaIniciar: MutableState<String?>,
    mostrarDialogoIniciarConteo: MutableState<Boolean>
) {
    val zonaActual = zonaSeleccionada.value
    // A null assignment is treated as a failed check, so the function sets a blocking message and
    // changes nothing else.
    val asignacion = consultarAsignacionZona(idUsuarioLogueado, zonaActual)

    if (asignacion == null) {
        mensajeBloqueoConteo2.value =
            "No se pudo verificar a quién le corresponde el Conteo 2 de esta zona. Revisa la conexión e inténtalo de nuevo."
        return
    }

    asignacionZona.value = asignacion

    val principalAsignado = asignacion.conteo2DeOtro
    val loHaceOtro = asignacion.miConteo2LoHace

    // With no other principal assigned to this user, but this user's own Count 2 done by someone
    // else, the user is only told who does it.
    if (principalAsignado == null && loHaceOtro != null) {
        mensajeAsignacionConteo.value =
            "El Conteo 2 de esta zona le corresponde a ${loHaceOtro.nombreConteo2}."
        return
    }

    // Without an assignment to someone else's count, the logged-in user is their own principal.
    val idPrincipal = principalAsignado?.idUsuarioPrincipal ?: idUsuarioLogueado

    if (hayConteo2Abierto) {
        val duenoAbierto = obtenerDuenoConteo2(context)
        // A missing stored owner is taken to mean the open count belongs to the logged-in user.
        val idDuenoAbierto = duenoAbierto?.first ?: idUsuarioLogueado

        // An open count for principal "A" blocks opening this zone when its principal is "B".
        if (idDuenoAbierto != idPrincipal) {
            val detalle = duenoAbierto?.second
                ?.takeIf { it.isNotBlank() }
                ?.let { "las zonas de $it" }
                ?: "tus zonas"
            mensajeAsignacionConteo.value =
                "Tienes abierto un Conteo 2 de $detalle. Finalízalo antes de abrir el Conteo 2 de esta zona."
            return
        }

        // Resuming an open count skips the download and only reactivates it and clears the
        // finalization for count "2".
        conteoActivo.value = clave
        BdTriunfoClient.limpiarFinalizacion(idUsuarioLogueado, "2")
        return
    }

    // Records are fetched by the logged-in user's id, not by the principal's.
    val registrosRemotos = BdTriunfoClient.obtenerRegistrosConteo(idUsuarioLogueado, "2")
    if (registrosRemotos.isEmpty()) {
        val estadoConteo1 = BdTriunfoClient.obtenerEstadoConteosZona(
            idPrincipal,
            claveZonaConteo(zonaSeleccionada.value)
        )

        if (estadoConteo1 == null) {
            mensajeBloqueoConteo2.value =
                "No se pudo verificar el Conteo 1 de esta zona. Revisa la conexión e inténtalo de nuevo."
        } else if (estadoConteo1.first != 0L && estadoConteo1.first > estadoConteo1.second) {
            principalConteo2PorIniciar.value = principalAsignado
            conteoParaIniciar.value = clave
            mostrarDialogoIniciarConteo.value = true
        } else {
            mensajeBloqueoConteo2.value =
                principalAsignado?.let {
                    "No puedes iniciar el Conteo 2 porque ${it.nombrePrincipal} no ha finalizado el Conteo 1 de esta zona."
                } ?: "No puedes iniciar el Conteo 2 porque no se ha realizado el Conteo 1 de esta zona. Primero realiza y finaliza el Conteo 1."
        }
        return
    }

    // The zone comes from the first record with a non-blank zone; if there is none, it is empty
    // and the zone check below is skipped.
    val zonaConteoAbierto = registrosRemotos
        .firstNotNullOfOrNull { remoto -> remoto.zona.takeIf { it.isNotBlank() } }
        .orEmpty()

    if (!zonaConteoAbierto.isBlank() && !zonasIguales(zonaConteoAbierto, zonaSeleccionada.value)) {
        val asignacionAbierto = consultarAsignacionZona(idUsuarioLogueado, zonaConteoAbierto)
        val idPrincipalAbierto = asignacionAbierto?.conteo2DeOtro?.idUsuarioPrincipal ?: idUsuarioLogueado
        // A different open zone is allowed only when it resolves to the same principal; a failed
        // lookup blocks.
        if (asignacionAbierto == null || idPrincipalAbierto != idPrincipal) {
            mensajeAsignacionConteo.value =
                "Tienes abierto un Conteo 2 de la zona $zonaConteoAbierto. Finalízalo antes de abrir el Conteo 2 de esta zona."
            return
        }
    }

    // Remote records are written into local storage under prefsKey before the count is activated.
    registrosRemotos.forEach { remoto ->
        guardarOActualizarRegistro(
            context,
            RegistroInventario(
                remoto.registroId,
                remoto.codigo,
                remoto.nombre,
                remoto.exsSistema,
                remoto.exsFisica,
                remoto.diferencia,
                remoto.fechaMillis
            ),
            prefsKey
        )
    }

    // The stored owner is what a later call compares against when a Count 2 is already open.
    if (principalAsignado != null) {
        guardarDuenoConteo2(
            context,
            principalAsignado.idUsuarioPrincipal,
            principalAsignado.nombrePrincipal
        )
    } else {
        limpiarDuenoConteo2(context)
    }

    BdTriunfoClient.limpiarFinalizacion(idUsuarioLogueado, "2")
    conteoActivo.value = clave
}
