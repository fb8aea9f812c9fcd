package com.TelnoNor.ElTriunfo

import android.content.Context
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient

// Descarga los registros remotos del conteo activo y los guarda localmente
private suspend fun deferredSync(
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
            timestamp = r.fechaMillis
        )
        // Each record is saved one at a time under prefsKey.
        guardarOActualizarRegistro(context, local, prefsKey)
    }
}
