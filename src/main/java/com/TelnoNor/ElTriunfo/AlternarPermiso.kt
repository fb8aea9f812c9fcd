/*
 * Returns a handler that toggles one permission code: a checked permission is removed, an
 * unchecked one is added.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun alternarPermiso(
    checked: Boolean,
    permisosUsuario: SnapshotStateList<String>,
    permiso: String,
    permisoMovimientos: String,
    subPermisosMovimientos: List<Pair<String, String>>
): () -> Unit = {
    if (checked) {
        permisosUsuario.remove(permiso)
    } else {
        permisosUsuario.add(permiso)
    }
    // Los subpermisos de movimientos siguen el estado del permiso principal
    if (permiso == permisoMovimientos) {
        for ((codigo, _) in subPermisosMovimientos) {
            // Removing first means granting does not add a duplicate of a subpermission that was
            // already listed.
            permisosUsuario.remove(codigo)
            if (!checked) {
                permisosUsuario.add(codigo)
            }
        }
    }
}
