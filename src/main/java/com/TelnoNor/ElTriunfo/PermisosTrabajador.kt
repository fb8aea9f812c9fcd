package com.TelnoNor.ElTriunfo

// Códigos de permiso del trabajador: uno por sección del menú. El menú del trabajador
// (InventarioApp) y el editor de permisos del administrador usan estos mismos códigos.
object PermisosTrabajador {
    const val CONTEO_1 = "CONTEO_1"
    const val CONTEO_2 = "CONTEO_2"
    const val MOVIMIENTOS = "MOVIMIENTOS"
    const val MERMA = "MERMA"
    const val USO_INTERNO = "USO_INTERNO"
    const val PRODUCCION = "PRODUCCION"
    const val ORDEN_TRASPASO = "ORDEN_TRASPASO"

    // Subpermisos de movimientos (código, etiqueta): siguen al permiso principal.
    val SUBPERMISOS_MOVIMIENTOS: List<Pair<String, String>> = listOf(
        MERMA to "Merma",
        USO_INTERNO to "Uso interno",
        PRODUCCION to "Producción"
    )

    // Permisos principales (código, etiqueta), en el orden del menú.
    val PRINCIPALES: List<Pair<String, String>> = listOf(
        CONTEO_1 to "Conteo 1",
        CONTEO_2 to "Conteo 2",
        MOVIMIENTOS to "Movimientos de materiales",
        ORDEN_TRASPASO to "Consultar orden"
    )
}
