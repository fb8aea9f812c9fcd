package com.TelnoNor.ElTriunfo

import android.content.Context
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.obtenerRegistrosConteo

// Descarga los registros remotos del conteo activo y los guarda localmente
internal suspend fun sincronizarConteo(
    idUsuarioLogueado: String,
    conteoActivo: String,
    context: Context,
    prefsKey: String
) {
    if (idUsuarioLogueado.isBlank()) return
    // Any value other than "CONTEO_1" is treated as count "2".
    val tipoConteo = if (conteoActivo == "CONTEO_1") "1" else "2"
    // Uses the logged-in user's id and has no try/catch, so fetch errors reach the caller.
    val remotos    = BdTriunfoClient.obtenerRegistrosConteo(idUsuarioLogueado, tipoConteo)
    remotos.forEach { r ->
        val local = RegistroInventario(
            id        = r.registroId,
            codigo    = r.codigo,
            nombre    = r.nombre,
            exsSistema= r.exsSistema,
            exsFisica = r.exsFisica,
            diferencia= r.diferencia,
            fechaMillis = r.fechaMillis
        )
        // Each record is saved one at a time under prefsKey.
        guardarOActualizarRegistro(context, local, prefsKey)
    }
}

/**
 * Sincroniza los registros de conteo remotos al almacenamiento local.
 * Si el registro ya existe localmente, lo actualiza; si no, lo agrega.
 */
internal suspend fun sincronizarConteo(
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
