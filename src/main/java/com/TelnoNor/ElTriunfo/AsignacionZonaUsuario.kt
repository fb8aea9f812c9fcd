/*
 * Pairs two nullable BdTriunfoClient.AsignacionConteo2 values for one user, so either assignment
 * can be absent.
 */
package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient

internal data class AsignacionZonaUsuario(
    val conteo2DeOtro: BdTriunfoClient.AsignacionConteo2?,
    val miConteo2LoHace: BdTriunfoClient.AsignacionConteo2?
)
