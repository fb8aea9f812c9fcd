/*
 * Builds a remote count record from a local inventory record plus the caller's user, count type
 * and zone, and uploads it; the record's id leaves the pending set only when the upload reports
 * success.
 */
package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.guardarRegistroConteo

suspend fun subirRegistroConteo(
    registro: RegistroInventario,
    idUsuarioLogueado: String,
    tipoConteo: String,
    zonaConteo: String,
    idsPendientesDeSubir: MutableSet<String>
) {
    // Every other field is copied one to one from registro.
    val remoto = BdTriunfoClient.RegistroConteoRemoto(
        registroId = registro.id, idUsuario = idUsuarioLogueado, tipoConteo = tipoConteo,
        zona = zonaConteo, codigo = registro.codigo, nombre = registro.nombre,
        exsSistema = registro.exsSistema, exsFisica = registro.exsFisica,
        diferencia = registro.diferencia, fechaMillis = registro.fechaMillis
    )
    val subido = BdTriunfoClient.guardarRegistroConteo(remoto)

    if (subido) idsPendientesDeSubir.remove(registro.id)
    // Los que no se pudieron subir quedan en idsPendientesDeSubir.
}
