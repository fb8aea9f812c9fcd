/*
 * Renders the body of one registered admin's card: a title, the username, the granted permissions
 * and the Editar and Quitar buttons. Only admin and etiquetasPermiso feed the text. The other
 * state holders go unchanged to AbrirPermisosAction when Editar is tapped, and adminAQuitar goes
 * to QuitarAdminAction for Quitar.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.TelnoNor.ElTriunfo.network.UsuarioResponse

/**
 * Contenido (texto + botones) de una tarjeta de administrador registrado.
 */
@Composable
internal fun ColumnScope.AdminCardContent(
    admin: AdminRegistrado,
    etiquetasPermiso: Map<String, String>,
    permisosMarcados: SnapshotStateList<String>,
    usuarioEnEdicion: MutableState<UsuarioResponse?>,
    esNuevo: MutableState<Boolean>,
    accesoUsuarioMarcado: MutableState<Boolean>,
    claveOriginal: MutableState<String>,
    clave: MutableState<String>,
    verClave: MutableState<Boolean>,
    editandoClave: MutableState<Boolean>,
    mensaje: MutableState<String>,
    vista: MutableState<String>,
    adminAQuitar: MutableState<AdminRegistrado?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title falls back to the username when nombre is blank. For example, nombre " " with
        // usuario "ana" shows "ana".
        val visible = admin.nombre.ifBlank { admin.usuario }
        Text(
            text = visible,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // The username line is shown only when it is non-blank, so an admin with both fields blank
        // gets an empty title and no username line.
        if (admin.usuario.isNotBlank()) {
            Text(
                text = "Usuario: ${admin.usuario}",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
        }
        // Iterating PERMISOS_ASIGNABLES rather than admin.permisos keeps that list's order and
        // drops any permission not in it. For example, permisos {B, A} against [A, B, C] lists A
        // then B, each turned into text by EtiquetaPermiso(etiquetasPermiso).
        val permisos = AdminManager.PERMISOS_ASIGNABLES
            .filter { it in admin.permisos }
            .joinToString(", ", transform = EtiquetaPermiso(etiquetasPermiso))
        // When none of the admin's permissions are in the assignable list, the joined text is
        // empty and "ninguno" is shown.
        Text(
            text = "Permisos: ${if (permisos.isBlank()) "ninguno" else permisos}",
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A new AbrirPermisosAction is built and invoked on every tap, so it always gets this
            // card's admin and the current state holders.
            Button(
                onClick = {
                    AbrirPermisosAction(
                        admin,
                        permisosMarcados,
                        usuarioEnEdicion,
                        esNuevo,
                        accesoUsuarioMarcado,
                        claveOriginal,
                        clave,
                        verClave,
                        editandoClave,
                        mensaje,
                        vista
                    )()
                },
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NaranjaAdmin)
            ) { Text("Editar") }
            // Here the action object itself is the click handler. Since both buttons use
            // weight(1f), they split the row's width evenly after the 10 dp gap.
            Button(
                onClick = QuitarAdminAction(admin, adminAQuitar),
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828))
            ) { Text("Quitar") }
        }
    }
}
