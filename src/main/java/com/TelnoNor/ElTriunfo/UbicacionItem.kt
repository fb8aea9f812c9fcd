/*
 * Draws one location row: a checkbox tied to the shared selection list and a label made from the
 * location's key and description. Changes go through SeleccionUbicacionChange, which only edits
 * the list. The row shows whatever checked value it is given, so the caller must derive checked
 * from that list for the checkbox to update.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.TelnoNor.ElTriunfo.network.UbicacionResponse

@Composable
internal fun ColumnScope.UbicacionItem(
    checked: Boolean,
    ub: UbicacionResponse,
    seleccionadasAlta: SnapshotStateList<String>
) {
    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Checkbox(
            checked         = checked,
            onCheckedChange = remember(ub) { SeleccionUbicacionChange(seleccionadasAlta, ub) },
            colors = CheckboxDefaults.colors(
                checkedColor   = AzulAdmin,
                uncheckedColor = AzulAdmin.copy(alpha = 0.5f),
                checkmarkColor = Color.White
            )
        )
        // Mostrar clave + descripción si ésta no está en blanco ni es "0"
        val textoUbicacion = run {
            // For example, key "A1" with description "0" or blank gives just "A1", and with
            // "Norte" it gives "A1 - Norte".
            val desc  = ub.descripcion.takeIf { it.isNotBlank() && it != "0" }
            val clave = ub.claveUbicacion
            if (desc != null) "$clave - $desc" else clave
        }
        Text(
            text       = textoUbicacion,
            modifier   = Modifier.weight(1f),
            color      = if (checked) Color.White else AzulAdmin,
            fontSize   = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
