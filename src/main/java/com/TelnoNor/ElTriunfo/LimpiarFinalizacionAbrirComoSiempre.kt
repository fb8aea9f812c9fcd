package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.limpiarFinalizacion

// Al abrir como siempre, limpiamos la marca "finalizado" del conteo en el servidor.
suspend fun limpiarFinalizacionAbrirComoSiempre(idUsuarioLogueado: String, tipoC: String) {
    // Passes idUsuarioLogueado unchecked; callers decide whether it may be blank.
    BdTriunfoClient.limpiarFinalizacion(idUsuarioLogueado, tipoC)
}
