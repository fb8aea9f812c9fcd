/*
 * Renders the body of one production-record card: the product name and code, a divider, then five
 * label/value rows built from the record. When the record is pending, it adds Edit and Delete
 * buttons that communicate only by writing into the MutableState holders passed in by the caller.
 * Edit copies the record into the shared form fields and hides the record list. Delete only stores
 * the record in registroAEliminar. Both buttons read guardando, so they are disabled while it is
 * true.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.ProductoResponse
import java.text.SimpleDateFormat

/**
 * Declared on ColumnScope, so it can only be called inside a Column. The caller owns every state
 * holder, and this function reads or writes them but never creates any.
 */
@Composable
internal fun ColumnScope.RegistroProduccionCardContent(
    registro: BdTriunfoClient.RegistroProduccion,
    formatoFechaHora: SimpleDateFormat,
    pendiente: Boolean,
    guardando: MutableState<Boolean>,
    registroEnEdicion: MutableState<BdTriunfoClient.RegistroProduccion?>,
    productoSeleccionado: MutableState<ProductoResponse?>,
    codigo: MutableState<String>,
    nombreProducto: MutableState<String>,
    cantidad: MutableState<String>,
    produccionTexto: MutableState<String>,
    mensaje: MutableState<String?>,
    mostrarRegistros: MutableState<Boolean>,
    registroAEliminar: MutableState<BdTriunfoClient.RegistroProduccion?>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(registro.nombre, color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Text("Código: " + registro.codigo, color = Color.DarkGray, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        HorizontalDivider(color = AzulTriunfo.copy(alpha = 0.1f))
        Spacer(Modifier.height(6.dp))
        // Each Triple is destructured into label, value and text color. The Ajusta row shows gray
        // "Pendiente" while pending, and otherwise shows nombreAjusta in green.
        for ((etiqueta, valor, color) in listOf(
            Triple("Cantidad", registro.cantidad.toString(), AzulTriunfo),
            Triple("Producción", formatearNum(registro.produccionKg) + " kg", AzulTriunfo),
            Triple("Nombre", registro.nombreUsuario, Color.Black),
            Triple("Fecha", formatoFechaHora.format(registro.fechaMillis), Color.Black),
            Triple(
                "Ajusta",
                if (pendiente) "Pendiente" else registro.nombreAjusta,
                if (pendiente) Color.Gray else Color(0xFF2E7D32)
            )
        )) {
            // The label has a fixed width of 96dp, so the values line up in one column. Each value
            // takes the rest of the row through weight(1f).
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp)) {
                Text("$etiqueta:", modifier = Modifier.width(96.dp), color = Color.DarkGray, fontSize = 13.sp)
                Text(
                    valor,
                    modifier = Modifier.weight(1f),
                    color = color,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Solo los registros pendientes de ajuste se pueden editar o eliminar
        if (pendiente) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // remember(registro) keeps the same click lambda across recompositions and builds
                // a new one only when a different registro arrives. The lambda captures the state
                // holders passed at that time.
                Button(
                    onClick = remember(registro) {
                        {
                            // Storing the record first tells the form which record is being
                            // edited. The other assignments then fill the form with its current
                            // values.
                            registroEnEdicion.value = registro
                            // The product selection is cleared so the form uses the codigo and
                            // nombreProducto set below rather than an earlier choice.
                            productoSeleccionado.value = null
                            codigo.value = registro.codigo
                            nombreProducto.value = registro.nombre
                            cantidad.value = registro.cantidad.toString()
                            // The same formatearNum used for the Producción row produces the
                            // editable text, so the field starts with the value the card displays.
                            produccionTexto.value = formatearNum(registro.produccionKg)
                            mensaje.value = null
                            // Clearing the message and hiding the list moves the user from the
                            // records view to the filled-in form.
                            mostrarRegistros.value = false
                        }
                    },
                    modifier = Modifier.weight(1f).height(40.dp),
                    enabled = !guardando.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AzulTriunfo, contentColor = Color.White)
                ) {
                    Text("Editar", style = MaterialTheme.typography.labelMedium)
                }
                Button(
                    onClick = remember(registro) {
                        {
                            // This only marks the record. Nothing in this function deletes it.
                            registroAEliminar.value = registro
                        }
                    },
                    modifier = Modifier.weight(1f).height(40.dp),
                    enabled = !guardando.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828), contentColor = Color.White)
                ) {
                    Text("Eliminar", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
