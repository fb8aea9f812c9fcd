package com.TelnoNor.ElTriunfo

import android.content.Context

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient

/**
 * Sincroniza los registros de conteo remotos al almacenamiento local.
 * Si el registro ya existe localmente, lo actualiza; si no, lo agrega.
 */
internal suspend fun deferredSync(
    prefsKey: String,
    idUsuarioLogueado: String,
    esConteo2: Boolean,
    context: Context
) {
    // Any key other than the conteo 1 key requests type "2" records.
    val tipoC = if (prefsKey == "eltriunfo_registros_conteo1") "1" else "2"
    // Errors here are not caught and propagate to the caller.
    BdTriunfoClient.obtenerRegistrosConteo(idUsuarioLogueado, tipoC).forEach { remoto ->
        guardarOActualizarRegistro(context,
            RegistroInventario(remoto.registroId, remoto.codigo, remoto.nombre,
                remoto.exsSistema, remoto.exsFisica, remoto.diferencia, remoto.fechaMillis), prefsKey)
    }
    // En el conteo 2 también se sincronizan los registros del conteo 1
    if (esConteo2) {
        // These are always stored under the conteo 1 key, whatever prefsKey is.
        BdTriunfoClient.obtenerRegistrosConteo(idUsuarioLogueado, "1").forEach { remoto ->
            guardarOActualizarRegistro(context,
                RegistroInventario(remoto.registroId, remoto.codigo, remoto.nombre,
                    remoto.exsSistema, remoto.exsFisica, remoto.diferencia, remoto.fechaMillis),
                "eltriunfo_registros_conteo1")
        }
    }
}
