package com.TelnoNor.ElTriunfo.network

/** Mapa de estatus de texto a número. */
internal val ESTATUS_ENTREGA_TEXTO = mapOf(
    "NINGUNO" to -1,
    "GUARDADO" to 0,
    "IMPRESO" to 1,
    "PROCESO" to 2,
    "CARGANDO" to 3,
    "EN_RUTA" to 4,
    "ENTREGADO" to 5,
    "CANCELADO" to 6,
    "BLOQUEADO" to 7,
    "CLIENTE" to 8,
    "FRENTE" to 9,
    "POR_COBRAR" to 10,
    "PAGADO" to 11,
    "ELIMINAR" to 12,
    "COTIZADO" to 13,
    "NO_ENTREGADO" to 14
)
