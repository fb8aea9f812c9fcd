package com.TelnoNor.ElTriunfo.network

/** Respuesta del servlet BuscaCons.Srv de CEDIS: si tuvo éxito, el mensaje del servidor y el JSON recibido. */
data class OrdenCedisResponse(
    val exito: Boolean,
    val msj: String?,
    val json: String?
)
