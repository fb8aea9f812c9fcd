package com.TelnoNor.ElTriunfo

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.TelnoNor.ElTriunfo.network.OrdenResponse
import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import kotlinx.coroutines.launch

/** Consulta de una orden por consecutivo y tipo en el servidor de la sucursal activa. */
@Composable
fun ConsultaOrdenPantalla() {
    val scope = rememberCoroutineScope()
    val consecutivo = remember { mutableStateOf("") }
    val tipoOrden = remember { mutableStateOf("") }
    val orden = remember { mutableStateOf<OrdenResponse?>(null) }
    val sucursales = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val mensaje = remember { mutableStateOf<String?>(null) }
    val buscando = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Consultar orden", color = AzulTriunfo, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        OutlinedTextField(consecutivo.value, { consecutivo.value = it }, label = { Text("Consecutivo") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(tipoOrden.value, { tipoOrden.value = it }, label = { Text("Tipo de orden") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(
            onClick = {
                orden.value = null
                if (consecutivo.value.isBlank()) { mensaje.value = "Ingresa el consecutivo."; return@Button }
                buscando.value = true; mensaje.value = null
                scope.launch {
                    try {
                        orden.value = RestSession.buscarOrden(consecutivo.value.trim(), tipoOrden.value.trim(), SucursalActiva.actual.idSucursal.toString())
                        if (orden.value == null) mensaje.value = "Orden no encontrada."
                        else if (sucursales.value.isEmpty()) sucursales.value = try { RestSession.obtenerSucursales() } catch (e: Exception) { emptyMap() }
                    } catch (e: Exception) {
                        Log.e("ORDEN", "Error buscarOrden: ${e.message}")
                        mensaje.value = e.message ?: "Error al buscar la orden."
                        // En CEDIS se consulta además el servlet del sitio y se muestra su respuesta.
                        if (SucursalActiva.actual.clave == "CEDIS") {
                            val cedis = RestSession.buscarOrdenCedis(consecutivo.value.trim(), tipoOrden.value.trim())
                            mensaje.value = listOfNotNull(cedis.msj, cedis.json.takeIf { cedis.exito }).joinToString("\n").ifBlank { mensaje.value }
                        }
                    }
                    buscando.value = false
                }
            },
            enabled = !buscando.value,
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AzulTriunfo)
        ) { Text("BUSCAR") }
        if (buscando.value) CircularProgressIndicator(color = AzulTriunfo)
        mensaje.value?.let { Text(it, color = Color(0xFFC62828)) }
        orden.value?.let { o ->
            val nombreSucursal = { id: String -> sucursales.value[id]?.let { "$it ($id)" } ?: id }
            listOf(
                "Orden" to "${o.tipoOrden} ${o.consecutivo}",
                "Estatus" to o.estatus,
                "Fecha" to o.fechaCreacion,
                "Solicitante" to o.solicitante,
                "Comentarios" to o.comentarios,
                "Sucursal origen" to nombreSucursal(o.idSucursalOrigen),
                "Sucursal destino" to nombreSucursal(o.idSucursalDestino)
            ).forEach { (etiqueta, valor) -> Text("$etiqueta: $valor", fontSize = 14.sp) }
            Text("Productos (${o.productos.size})", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
            o.productos.forEach { p ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text(p.descripcion, fontWeight = FontWeight.Bold)
                        Text("Código: ${p.codigoInterno}", fontSize = 12.sp, color = Color.DarkGray)
                        HorizontalDivider()
                        Text("Solicitada: ${p.cantidadSolicitada}   Surtida: ${p.cantidadSurtida}", fontSize = 13.sp)
                        Text("Estatus: ${p.estatusProducto}", fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
