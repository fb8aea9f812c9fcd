/*
 * Makes the chosen user an administrator. It takes a salt from AdminManager and builds an
 * AdministradorRemoto holding the salted hash, that salt, the assignable permissions and an
 * encrypted copy of the password. It then sends this through BdTriunfoClient and reloads the
 * administrator list only when the save reports success. Finally it reports the outcome through
 * the shared message and error flag and clears guardando.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context

import androidx.compose.runtime.MutableState

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.UsuarioResponse
import com.TelnoNor.ElTriunfo.network.guardarAdministrador

/** Calcula la huella de la clave con una sal nueva, la sube a la base y, si se guardó, recarga la lista. */
internal class AdminGuardarAction(
    private val context: Context,
    private val administradores: MutableState<List<AdminRegistrado>>,
    private val mensaje: MutableState<String?>,
    private val mensajeEsError: MutableState<Boolean>,
    private val guardando: MutableState<Boolean>,
    private val paraClave: UsuarioResponse,
    private val claveEscrita: String,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // The same salt is both hashed with the password and stored beside the hash, so a check
        // can later recompute claveHash from claveSal.
        val sal = AdminManager.nuevaSal()
        val remoto = BdTriunfoClient.AdministradorRemoto(
            idUsuario = paraClave.idUsuario,
            usuario = paraClave.usuario,
            nombre = paraClave.nombre,
            claveHash = AdminManager.huellaDeClave(claveEscrita, sal),
            claveSal = sal,
            permisos = AdminManager.PERMISOS_ASIGNABLES,
            accesoUsuario = true,
            claveCifrada = AdminManager.cifrarClave(claveEscrita)
        )
        val ok = BdTriunfoClient.guardarAdministrador(remoto)
        if (ok) {
            // The reload runs before the text is set, so the outcome message written below
            // replaces anything the reload left in mensaje.
            recargarAdministradores(context, administradores, mensaje, mensajeEsError)
        }
        mensaje.value = if (ok) {
            "${paraClave.nombre.ifBlank { paraClave.usuario }} ahora es administrador."
        } else {
            "No se pudo guardar. Revisa la conexión e inténtalo de nuevo."
        }
        mensajeEsError.value = !ok
        // This is cleared only after a normal return; if the save or the reload throws, guardando
        // keeps its value.
        guardando.value = false
    }
}
