/*
 * Draws one user row: a checkbox, the user's name and a trailing arrow. The checkbox's tick comes
 * from the caller's activo, while its change handler is chosen by case. With a registered
 * administrator it is an AccionAdministrador built from the context, the scope and the two shared
 * states. For a non-admin user it writes the new state into estadosUsuarios and launches a save
 * through BdTriunfoClient, undoing the change if the save fails. Otherwise the checkbox gets no
 * handler.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.UsuarioResponse
import com.TelnoNor.ElTriunfo.network.guardarEstadoUsuario
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope, so it can only be called inside a Column.
 */
@Composable
fun ColumnScope.UsuarioRowContent(
    activo: Boolean,
    administradorRegistrado: AdminRegistrado?,
    context: Context,
    scope: CoroutineScope,
    usuario: UsuarioResponse,
    esAdmin: Boolean,
    mensajeAccesoAdministrador: MutableState<String>,
    versionAdministradores: MutableState<Int>,
    estadosUsuarios: SnapshotStateMap<String, Boolean>
) {
    // The row fills the width. Its vertical centring keeps the checkbox, name and arrow on one
    // line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 4.dp,
                top = 6.dp,
                end = 16.dp,
                bottom = 6.dp
            ),
        verticalAlignment = Alignment.CenterVertically,              horizontalArrangement = Arrangement.Start
    ) {

        // In the else case, which is an admin user with no registered administrator,
        // onCheckedChange is null. Material3 then draws the checkbox but ignores taps.
        Checkbox(
            checked = activo,

            // Con administrador registrado se gestiona el acceso; otro administrador no se puede cambiar
            onCheckedChange = when {

                // This case is checked first, so it wins even when esAdmin is true. The handler is
                // remembered on context, scope and usuario, and is rebuilt only when one of them
                // changes.
                administradorRegistrado != null -> {

                    remember<(Boolean) -> Unit>(context, scope, usuario) {
                        // Used directly as the (Boolean) -> Unit handler.
                        AccionAdministrador(
                            context = context,
                            scope = scope,
                            usuario = usuario,
                            mensajeAccesoAdministrador = mensajeAccesoAdministrador,
                            versionAdministradores = versionAdministradores
                        )
                    }
                }

                // Reached only when no administrator is registered and this user is not an admin.
                !esAdmin -> {

                    // Remembered on usuario and scope. estadosUsuarios is not a key, so the
                    // handler keeps writing to the map it first captured.
                    remember<(Boolean) -> Unit>(usuario, scope) {
                        { nuevoEstado ->

                            estadosUsuarios[usuario.idUsuario] = nuevoEstado

                            // The map is set before the save is launched, so the checkbox shows
                            // the new state at once; a failed save puts the old state back.
                            scope.launch {
                                // A false result means the save failed, so the entry is set back
                                // to the opposite value. For example, an untick (false) that fails
                                // writes true again.
                                if (!BdTriunfoClient.guardarEstadoUsuario(
                                    usuario.idUsuario,
                                    nuevoEstado
                                )) estadosUsuarios[usuario.idUsuario] = !nuevoEstado
                            }
                        }
                    }
                }

                else -> null
            },

            colors = CheckboxDefaults.colors(
                checkedColor = NaranjaAdmin,
                uncheckedColor = Color.White.copy(alpha = .6f),
                checkmarkColor = Color.White
            )
        )

        // A blank name, including one of only whitespace, shows the placeholder. weight(1f) gives
        // the name the room left after the checkbox and arrow, which pushes the arrow to the end.
        Text(
            text = usuario.nombre.ifBlank {
                "Sin nombre"
            },

            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,

            modifier = Modifier.weight(1f)
        )

        // The arrow is only drawn. This row sets no click handler on it.
        Text(
            text = "▶",
            color = Color.White,
            fontSize = 18.sp
        )
    }
}
