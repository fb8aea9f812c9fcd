/*
 * Renders the body of a count-progress card for one remote count record. It shows a header row
 * with the code and a scanned/pending badge, then the name clipped to two lines. Only when the
 * record is scanned does it add the physical versus system quantities, the difference and the
 * record's timestamp. The caller decides whether the record counts as scanned and supplies the
 * date formatter, so this composable keeps no state of its own.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient

import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun ColumnScope.ProgresoConteoCardContent(
    reg: BdTriunfoClient.RegistroConteoRemoto,
    escaneado: Boolean,
    formatoFecha: SimpleDateFormat
) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(reg.codigo, color = AzulAdmin, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(
                text = if (escaneado) "ESCANEADO" else "PENDIENTE",
                color = if (escaneado) Color(0xFF388E3C) else NaranjaAdmin,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Text(reg.nombre, color = Color.DarkGray, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
        // Unscanned records show only the code, badge and name; the quantity and date rows are
        // left out entirely, not just hidden.
        if (escaneado) {
            Spacer(Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Físico: ${reg.exsFisica}", color = AzulAdmin, fontSize = 12.sp)
                Text("Sistema: ${reg.exsSistema}", color = Color.Gray, fontSize = 12.sp)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                val dif = reg.diferencia
                // A null difference prints "-"; any other value goes through formatearNum.
                Text(
                    text = "Dif: ${dif?.let { formatearNum(it) } ?: "-"}",
                    color = when {
                        // Positive differences are green, any other non-zero value is red (e.g.
                        // -3.0), and zero or null is gray; so 2.5 gives green and 0.0 gray.
                        dif != null && dif > 0 -> Color(0xFF2E7D32)
                        dif != null && dif != 0.0 -> Color.Red
                        else -> Color.Gray
                    },
                    fontSize = 12.sp
                )
                // fechaMillis is read as epoch milliseconds and printed with the caller's
                // formatter pattern.
                Text(formatoFecha.format(Date(reg.fechaMillis)), color = Color.Gray, fontSize = 11.sp)
            }
        }
    }
}
