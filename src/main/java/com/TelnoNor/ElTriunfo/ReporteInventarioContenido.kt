/*
 * Renders one product's inventory count card in Compose: a bold title, the product code, then a
 * row with one column per count. The count 2 column is dropped whenever detalle.listaC2 is null,
 * so only count 1 shows. Each column shows system, physical and difference values once physical
 * stock is filled in, and otherwise shows the system value with a "Sin contar" note.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

@Composable
internal fun ReporteInventarioContenido(
    inventarioC1: RegistroInventario?,
    inventarioC2: RegistroInventario?,
    productoCodigo: String,
    detalle: DetalleReporteConteo,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title falls back from the count 1 name to the count 2 name to the raw code, so with
        // both records null the code appears twice.
        Text(
            text = inventarioC1?.nombre ?: inventarioC2?.nombre ?: productoCodigo,
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Código: $productoCodigo",
            color = Color.DarkGray,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(6.dp))

        // Una columna por conteo, repartidas a partes iguales del ancho.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Si C2 no se ha registrado, omitir esa columna.
            listOf("CONTEO 1" to inventarioC1, "CONTEO 2" to inventarioC2).forEach { (label, inv) ->
                if (label == "CONTEO 2" && detalle.listaC2 == null) return@forEach

                // weight(1f) splits the row width equally among the columns drawn, so when count 2
                // is skipped, count 1 takes the full width.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = label,
                        color = AzulTriunfo,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // A record whose exsFisica is blank is treated as not counted, even though the
                    // record exists.
                    if (inv != null && inv.exsFisica.isNotBlank()) {
                        val diff = inv.diferencia
                        Text("Sistema: ${inv.exsSistema}", color = Color.Black, fontSize = 13.sp)
                        Text("Física: ${inv.exsFisica}", color = Color.Black, fontSize = 13.sp)
                        // The text is red only for a nonzero difference and green otherwise; a
                        // null difference prints "-" yet stays green. For example, 0.0 is green
                        // and -2.0 is red.
                        Text(
                            "Diferencia: ${diff?.let { formatearNum(it) } ?: "-"}",
                            color = if (diff != null && diff != 0.0) Color(0xFFC62828) else Color(0xFF2E7D32),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        // inv can be null here, so the system value falls back to "-".
                        Text("Sistema: ${inv?.exsSistema ?: "-"}", color = Color.Black, fontSize = 13.sp)
                        Text("Sin contar", color = Color.Gray, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
