/*
 * Renders one movement record as a card body. Name, code, zone, quantity and date are always
 * shown. esUsoInterno chooses which people fields appear, and pendiente chooses between the
 * pending action and the adjustment result. The button adjusts nothing itself: through
 * AdminMovimientoRegistrosAjustarAction it only stores the record in the shared registroPorAjustar
 * state, and whatever observes that state does the follow-up. The shared procesando flag disables
 * the button while work is running.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import java.text.SimpleDateFormat

/**
 * Contenido de la tarjeta de un movimiento. Si sigue pendiente muestra un botón que lo marca como
 * registro por ajustar (deshabilitado mientras se procesa); si no, muestra quién lo ajustó y, si se
 * conoce, la fecha del ajuste.
 */
internal class AdminMovimientoRegistrosItem(
    private val registro: BdTriunfoClient.RegistroMovimiento,
    private val esUsoInterno: Boolean,
    private val formatoFechaHora: SimpleDateFormat,
    private val pendiente: Boolean,
    private val etiquetaAjusta: String,
    private val procesando: MutableState<Boolean>,
    private val registroPorAjustar: MutableState<BdTriunfoClient.RegistroMovimiento?>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column or a
     * similar scope; it nests its own padded Column.
     */
    @Composable
    fun ColumnScope.Content() {
    val r = registro
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(r.nombre, color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Text("Código: ${r.codigo}   ·   Zona: ${r.zona}", color = Color.DarkGray, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text("Cantidad: ${formatearNum(r.cantidad)}", color = AzulAdmin, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (esUsoInterno) {
            Text("Persona: ${r.persona}", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("Registró: ${r.nombreUsuario}", color = Color.Black, fontSize = 13.sp)
        } else {
            Text("Reporta: ${r.nombreUsuario}", color = Color.Black, fontSize = 13.sp)
        }
        // DateFormat.format accepts a Long and treats it as epoch milliseconds, so fechaMillis is
        // formatted without building a Date.
        Text("Fecha: ${formatoFechaHora.format(r.fechaMillis)}", color = Color.DarkGray, fontSize = 12.sp)
        if (pendiente) {
            Text("$etiquetaAjusta: Pendiente", color = Color.Gray, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // Reading procesando.value here subscribes this composition to it, so flipping the
            // flag recomposes the card and toggles the button.
            val puedeAjustar = !procesando.value
            // The click handler is remembered with r as its key, so it is recreated only when the
            // record changes, not on every recomposition.
            Button(
                onClick = remember(r) { AdminMovimientoRegistrosAjustarAction(r, registroPorAjustar) },
                modifier = Modifier.fillMaxWidth().height(42.dp),
                enabled = puedeAjustar,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(Color(0xFF2E7D32)),
            ) { Text("Marcar como ajustado", color = Color.White, fontWeight = FontWeight.Bold) }
        } else {
            Text("$etiquetaAjusta: ${r.nombreAjusta}", color = Color(0xFF2E7D32), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // A non-positive timestamp counts as unknown. With fechaAjusteMillis = 0, only the
            // adjuster's name is shown.
            if (r.fechaAjusteMillis > 0L) {
                Text("Ajustado: ${formatoFechaHora.format(r.fechaAjusteMillis)}", color = Color.DarkGray, fontSize = 12.sp)
            }
        }
    }
}
}
