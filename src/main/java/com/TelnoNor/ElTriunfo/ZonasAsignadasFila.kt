/*
 * Draws one row for an assigned zone. The row has a checkbox that adds or removes the zone's id in
 * the shared removal selection, the zone's name, and a button that opens the exclusion dialog for
 * that zone. The row keeps no state of its own. Whether the box is checked comes from the caller,
 * and clicks only write to the selection list and the two dialog states the caller supplies.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.TelnoNor.ElTriunfo.network.UsuarioUbicacionResponse

@Composable
internal fun ColumnScope.ZonasAsignadasFila(
    checked: Boolean,
    ub: UsuarioUbicacionResponse,
    seleccionadasBaja: SnapshotStateList<String>,
    ubicacionExcluir: MutableState<UsuarioUbicacionResponse?>,
    mostrarDialogoExcluir: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The lambda is keyed on ub, so it is rebuilt when this row is recomposed for another
        // zone. A stale lambda would add or remove the previous zone's id.
        val onCheckedBaja: (Boolean) -> Unit = remember(ub) {
            { marcado: Boolean ->
                if (marcado) {
                    seleccionadasBaja.add(ub.idUbicacion)
                } else {
                    seleccionadasBaja.remove(ub.idUbicacion)
                }
            }
        }
        // The checkbox does not change itself. It only reports the click, and it shows the new
        // state once the caller passes a new checked value.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedBaja,
            colors = CheckboxDefaults.colors(
                checkedColor = Color(0xFFC62828),
                uncheckedColor = AzulAdmin.copy(alpha = 0.5f)
            )
        )
        // Sin nombre de ubicación se muestra su id
        val nombre = ub.ubicacion.ifBlank { ub.idUbicacion }
        // weight(1f) gives the name all the width left over, which pushes the button to the row's
        // end.
        Text(
            text = nombre,
            modifier = Modifier.weight(1f),
            color = AzulAdmin,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        val onExcluir: () -> Unit = remember(ub) {
            {
                // This records which zone was chosen and raises the dialog flag. No exclusion
                // request is sent from this row.
                ubicacionExcluir.value = ub
                mostrarDialogoExcluir.value = true
            }
        }
        Button(
            onClick = onExcluir,
            modifier = Modifier.height(32.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = NaranjaAdmin
            ),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
        ) {
            // maxLines = 1 keeps the label on a single line inside the fixed 32 dp button height.
            Text("Excluir", color = Color.White, fontSize = 12.sp, maxLines = 1)
        }
    }
}
