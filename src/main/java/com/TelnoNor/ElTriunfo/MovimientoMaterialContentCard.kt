/*
 * Renders the body of one material-movement record card: name and code, a divider, a four-row
 * label/value table and, only when pendiente is true, Edit and Delete buttons. Display data comes
 * from the record and the flags esUsoInterno and pendiente. The buttons only write to MutableState
 * holders owned by the caller. Editing passes the record and the form state holders to
 * MovimientoMaterialEditarRegistro. Deleting just stores the record in registroAEliminar. Both
 * buttons are disabled while guardando is true.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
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
import com.TelnoNor.ElTriunfo.network.ProductoResponse

import java.text.SimpleDateFormat

/**
 * Declared on ColumnScope, so it must be called from inside a column. esUsoInterno picks the row
 * labels, and pendiente picks between showing a signer/adjuster name and showing the action
 * buttons.
 */
@Composable
internal fun ColumnScope.MovimientoMaterialContent(

    registro: BdTriunfoClient.RegistroMovimiento,

    esUsoInterno: Boolean,

    formatoFechaHora: SimpleDateFormat,

    pendiente: Boolean,

    guardando: MutableState<Boolean>,

    registroEnEdicion: MutableState<BdTriunfoClient.RegistroMovimiento?>,

    productoSeleccionado: MutableState<ProductoResponse?>,

    codigo: MutableState<String>,

    nombreProducto: MutableState<String>,

    cantidad: MutableState<String>,

    persona: MutableState<String>,

    mensaje: MutableState<String?>,

    mostrarRegistros: MutableState<Boolean>,

    registroAEliminar: MutableState<BdTriunfoClient.RegistroMovimiento?>

) {

    Column(modifier = Modifier.padding(12.dp)) {

        Text(

            registro.nombre,

            color = Color.Black,

            fontSize = 15.sp,

            fontWeight = FontWeight.ExtraBold

        )

        Text(

            "Código: ${registro.codigo}",

            color = Color.DarkGray,

            fontSize = 12.sp

        )



        Spacer(Modifier.height(6.dp))

        // The divider uses the brand blue at 10% alpha, so it stays a faint separator.
        HorizontalDivider(color = AzulTriunfo.copy(alpha = 0.10f))

        Spacer(Modifier.height(6.dp))



        // Each row is a Triple of label, value text and value colour. For example, with
        // esUsoInterno and pendiente both true, the rows are Cantidad, Persona, Fecha and then
        // "Firma: Pendiente" in gray. With both false, the second row is Reporta and the last is
        // "Ajusta" showing nombreAjusta in green.
        val filas = listOf(

            Triple("Cantidad", formatearNum(registro.cantidad), AzulTriunfo),

            if (esUsoInterno) {

                Triple("Persona", registro.persona, Color.Black)

            } else {

                Triple("Reporta", registro.nombreUsuario, Color.Black)

            },

            Triple("Fecha", formatoFechaHora.format(registro.fechaMillis), Color.Black),

            Triple(

                if (esUsoInterno) "Firma" else "Ajusta",

                if (pendiente) "Pendiente" else registro.nombreAjusta,

                if (pendiente) Color.Gray else Color(0xFF2E7D32)

            )

        )



        // The Triple is destructured per row, so adding a row only needs another entry in filas.
        filas.forEach { (etiqueta, valor, color) ->

            Row(

                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 1.dp),

                horizontalArrangement = Arrangement.Start,

                verticalAlignment = Alignment.Top

            ) {

                // The fixed 96dp label width keeps every value starting at the same horizontal
                // position across rows.
                Text(

                    "$etiqueta:",

                    modifier = Modifier.width(96.dp),

                    color = Color.DarkGray,

                    fontSize = 13.sp

                )

                // weight(1f) gives the value the rest of the row width, so long names wrap there
                // instead of pushing past the card edge.
                Text(

                    valor,

                    modifier = Modifier.weight(1f),

                    color = color,

                    fontSize = 13.sp,

                    fontWeight = FontWeight.Bold

                )

            }

        }



        // ── Botones de acción para registros pendientes ──────────────────

        if (pendiente) {

            Spacer(Modifier.height(8.dp))

            // The two buttons share the width equally through their weight(1f), with 10dp between
            // them.
            Row(

                modifier = Modifier.fillMaxWidth(),

                horizontalArrangement = Arrangement.spacedBy(10.dp),

                verticalAlignment = Alignment.Top

            ) {

                // The value returned by MovimientoMaterialEditarRegistro is invoked right away.
                // The status message is assigned after that call, so it replaces anything the call
                // may have put into mensaje.
                Button(
                    onClick = {

                        MovimientoMaterialEditarRegistro(registro, registroEnEdicion, productoSeleccionado, codigo, nombreProducto, cantidad, persona, mensaje, mostrarRegistros)()

                        mensaje.value = "Editando pre-registro."

                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp),
                    enabled = !guardando.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AzulTriunfo,
                        contentColor = Color.White
                    )
                ) {

                    // Single-line text without soft wrap keeps the label from breaking inside the
                    // 40dp-high button.
                    Text("Editar", fontSize = 14.sp, maxLines = 1, softWrap = false)

                }



                // Nothing is removed here. The record is only placed in registroAEliminar, and
                // acting on it is left to whoever observes that state.
                Button(
                    onClick = { registroAEliminar.value = registro },
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp),
                    enabled = !guardando.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFC62828),
                        contentColor = Color.White
                    )
                ) {

                    // Same single-line setting as the Edit label, so both buttons keep matching
                    // heights.
                    Text("Borrar", fontSize = 14.sp, maxLines = 1, softWrap = false)

                }

            }

        }

    }

}
