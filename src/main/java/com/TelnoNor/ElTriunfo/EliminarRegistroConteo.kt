/*
 * Deletes a counting record by id on the server, passing the user and count type.
 */
package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.eliminarRegistroConteo

suspend fun eliminarRegistroConteo(regElim: RegistroInventario, idUsuarioLogueado: String, tipoC: String) {
    BdTriunfoClient.eliminarRegistroConteo(regElim.id, idUsuarioLogueado, tipoC)
}
