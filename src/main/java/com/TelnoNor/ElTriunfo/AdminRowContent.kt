/*
 * Draws one row of the administrator candidate list inside a Column: a checkbox, the display name
 * with an optional login line, and a role label at the end. The checkbox state always comes from
 * esAdministrador. A tap only calls alternar, so the row changes only when the caller passes a new
 * esAdministrador. For the principal, the checkbox gets no callback and stays fixed.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.TelnoNor.ElTriunfo.network.UsuarioResponse

/** Fila de la lista de candidatos: casilla + nombre y etiqueta de rol. */
internal class AdminRowContent(
    private val usuario: UsuarioResponse,
    private val alternar: () -> Unit,
    private val esAdministrador: Boolean,
    private val esPrincipal: Boolean,
) {
    /**
     * This is an operator extension on ColumnScope, so code inside a Column can draw the row by
     * calling the instance like a function.
     */
    @Composable
    operator fun ColumnScope.invoke() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onCheckedChange makes the Material3 checkbox non-clickable and drops its minimum
        // touch size. That is why the principal's row is narrower and gets the spacer below.
        Checkbox(
            checked = esAdministrador,
            onCheckedChange = if (esPrincipal) null else remember(alternar) { { _: Boolean -> alternar() } },
            colors = CheckboxDefaults.colors(
                checkedColor = NaranjaAdmin,
                uncheckedColor = Color.White.copy(0.7f),
                checkmarkColor = Color.White
            )
        )
        // La casilla del principal no responde; tras ella se deja un espacio extra.
        if (esPrincipal) Spacer(Modifier.width(12.dp))
        // The weight makes this column take all leftover width, which pushes the role label to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = usuario.nombre.ifBlank { usuario.usuario },
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // The login line is skipped when usuario is blank, so the row then has a single text
            // line.
            if (usuario.usuario.isNotBlank()) {
                Text(
                    text = "Usuario: ${usuario.usuario}",
                    color = Color.White.copy(0.8f),
                    fontSize = 12.sp
                )
            }
        }
        // No label is drawn for non-administrators. A principal is labelled PRINCIPAL only when
        // esAdministrador is also true.
        if (esAdministrador) {
            Text(
                text = if (esPrincipal) "PRINCIPAL" else "ADMINISTRADOR",
                color = NaranjaAdmin,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
    }
}
