/*
 * Maps a permission key to its display label, returning the key itself when unmapped.
 */
package com.TelnoNor.ElTriunfo

internal class EtiquetaPermiso(
    private val etiquetasPermiso: Map<String, String>
) : (String) -> CharSequence {
    override fun invoke(permiso: String): CharSequence {
        return etiquetasPermiso[permiso] ?: permiso
    }
}
