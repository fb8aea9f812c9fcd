/*
 * Marks the given admin as the one pending removal by storing it in the shared adminAQuitar state.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState

internal class QuitarAdminAction(
    private val admin: AdminRegistrado,
    private val adminAQuitar: MutableState<AdminRegistrado?>
) : () -> Unit {
    override fun invoke() {
        adminAQuitar.value = admin
    }
}
