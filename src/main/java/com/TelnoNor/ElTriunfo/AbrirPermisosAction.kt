/*
 * Turns one admin and a set of Compose state holders into a no-argument function, so a UI event
 * can call abrirPermisos for that admin without building a lambda. The state holders are fixed at
 * construction and forwarded on every invocation.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.TelnoNor.ElTriunfo.network.UsuarioResponse

internal class AbrirPermisosAction(
    private val admin: AdminRegistrado,
    private val permisosMarcados: SnapshotStateList<String>,
    private val usuarioEnEdicion: MutableState<UsuarioResponse?>,
    private val esNuevo: MutableState<Boolean>,
    private val accesoUsuarioMarcado: MutableState<Boolean>,
    private val claveOriginal: MutableState<String>,
    private val clave: MutableState<String>,
    private val verClave: MutableState<Boolean>,
    private val editandoClave: MutableState<Boolean>,
    private val mensaje: MutableState<String>,
    private val vista: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The admin goes in twice: once converted to a UsuarioResponse built from its idUsuario,
        // nombre and usuario, and once unchanged as the last argument.
        abrirPermisos(
            permisosMarcados, usuarioEnEdicion,
            esNuevo, accesoUsuarioMarcado, claveOriginal, clave,
            verClave, editandoClave, mensaje, vista,
            UsuarioResponse(admin.idUsuario, admin.nombre, admin.usuario),
            admin
        )
    }
}
