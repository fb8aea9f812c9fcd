package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.obtenerRegistrosConteo

// Incluye la validación de zona (no mezclar zonas dentro de un mismo conteo)
// y despacha al abridor correcto.
suspend fun abrirConteoSeleccionado(
    hayAbiertoAqui: Boolean,
    context: Context,
    prefsKey: String,
    idUsuarioLogueado: String,
    tipoConteo: String,
    nombreConteo: String,
    clave: String,
    abrirConteo2: () -> Unit,
    abrirComoSiempre: () -> Unit,
    zonaSeleccionada: MutableState<String>,
    mensajeConteoAbierto: MutableState<String>
) {
    val zonaActiva = if (hayAbiertoAqui)
        obtenerZonaConteoAbierto(context, prefsKey)
    else ""
    // Si lo local no lo sabe, leemos la zona del propio conteo abierto en el servidor.
    val zonaAbierta = zonaActiva.ifBlank {
        // Without a logged-in user there is no server fallback, so the zone check is skipped.
        if (idUsuarioLogueado.isNotBlank())
            BdTriunfoClient.obtenerRegistrosConteo(idUsuarioLogueado, tipoConteo)
                .firstOrNull { it.zona.isNotBlank() }?.zona.orEmpty()
        else ""
    }
    // A blank zone from both sources counts as no conflict, and the count opens.
    if (zonaAbierta.isNotBlank() && !zonasIguales(zonaAbierta, zonaSeleccionada.value)) {
        mensajeConteoAbierto.value = "Tienes abierto el $nombreConteo de la zona $zonaAbierta. Finalízalo antes de iniciar el $nombreConteo de otra zona."
        return
    }
    when {
        // Conteo 2 without a logged-in user falls back to the usual opener.
        clave == "CONTEO_2" && idUsuarioLogueado.isNotBlank() -> abrirConteo2()
        else -> abrirComoSiempre()
    }
}
