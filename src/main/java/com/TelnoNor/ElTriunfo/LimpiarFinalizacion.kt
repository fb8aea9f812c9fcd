/*
 * Forwards a request to clear the user's finalization for the given count type.
 */
package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.limpiarFinalizacion

suspend fun limpiarFinalizacion(idUsuarioLogueado: String, tipoC: String) {
    BdTriunfoClient.limpiarFinalizacion(idUsuarioLogueado, tipoC)
}
