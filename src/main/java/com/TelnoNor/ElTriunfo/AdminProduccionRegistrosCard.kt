/*
 * Renders one production record as a card inside the caller's column. The card shows the name,
 * code and zone, then quantity and kilograms side by side, then the user name, the timestamp and
 * an adjustment section. When pendiente is true, the only action is a button that writes this
 * record into registroPorAjustar, and the caller reacts to that state. The shared procesando flag
 * disables that button but is never changed here. Otherwise the card shows who adjusted the record
 * and, when stored, when.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient

import java.text.SimpleDateFormat

/**
 * The ColumnScope receiver means callers invoke this inside their own Column. pendiente comes from
 * the caller rather than being read from registro here.
 */
@Composable
internal fun ColumnScope.AdminProduccionRegistrosCard(
    registro: BdTriunfoClient.RegistroProduccion,
    formatoFechaHora: SimpleDateFormat,
    pendiente: Boolean,
    procesando: MutableState<Boolean>,
    registroPorAjustar: MutableState<BdTriunfoClient.RegistroProduccion?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            registro.nombre,
            color = Color.Black,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Text(
            "Código: ${registro.codigo}   ·   Zona: ${registro.zona}",
            color = Color.DarkGray,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(4.dp))
        // SpaceBetween across the full width puts quantity at the left edge and production at the
        // right, whatever their text lengths.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "Cantidad: ${registro.cantidad}",
                color = AzulAdmin,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Producción: ${formatearNum(registro.produccionKg)} kg",
                color = AzulAdmin,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            "Nombre: ${registro.nombreUsuario}",
            color = Color.Black,
            fontSize = 13.sp
        )
        // DateFormat.format accepts a Long and treats it as epoch milliseconds. One formatter
        // instance is shared by every card the caller draws.
        Text(
            "Fecha: ${formatoFechaHora.format(registro.fechaMillis)}",
            color = Color.DarkGray,
            fontSize = 12.sp
        )
        // pendiente alone picks between the action button and the read-only adjuster details.
        if (pendiente) {
            Text("Ajusta: Pendiente", color = Color.Gray, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // Selects this record so the confirmation for marking it as adjusted can be shown
            Button(
                onClick = { registroPorAjustar.value = registro },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp),
                enabled = !procesando.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2E7D32)
                )
            ) { Text("Marcar como ajustado", color = Color.White, fontWeight = FontWeight.Bold) }
        } else {
            Text(
                "Ajusta: ${registro.nombreAjusta}",
                color = Color(0xFF2E7D32),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // Zero or below is treated as no stored adjustment time, so the line is hidden rather
            // than formatted. For example, fechaAjusteMillis = 0 shows nothing instead of the 1970
            // epoch start.
            if (registro.fechaAjusteMillis > 0L) {
                Text(
                    "Ajustado: ${formatoFechaHora.format(registro.fechaAjusteMillis)}",
                    color = Color.DarkGray,
                    fontSize = 12.sp
                )
            }
        }
    }
}
