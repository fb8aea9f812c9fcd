/*
 * Builds two Compose screens: one records material movements (merma or internal use, chosen by
 * tipo) and one records production. Each screen has a form tab and a per-month list of the user's
 * own records. Both screens share the same helpers: rememberInventario loads the inventory once,
 * CampoProducto resolves the typed code against it, and SelectorMes with rangoDelMes turns the
 * chosen month into a millisecond range for the BdTriunfoClient queries. Each screen owns its
 * remembered MutableState values and passes them down to the helpers, the record cards and the
 * delete action. The guardando flag is set before each save or delete coroutine and cleared when
 * it ends, which disables the save button in between.
 */
package com.TelnoNor.ElTriunfo

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.ProductoResponse
import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.actualizarRegistroMovimiento
import com.TelnoNor.ElTriunfo.network.actualizarRegistroProduccion
import com.TelnoNor.ElTriunfo.network.eliminarRegistroProduccion
import com.TelnoNor.ElTriunfo.network.guardarRegistroMovimiento
import com.TelnoNor.ElTriunfo.network.guardarRegistroProduccion
import com.TelnoNor.ElTriunfo.network.obtenerRegistrosMovimientoDeUsuario
import com.TelnoNor.ElTriunfo.network.obtenerRegistrosProduccionDeUsuario
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Month names indexed from zero. SelectorMes reads them with the 1-based month minus one, so 1
 * shows "Enero" and 12 shows "Diciembre".
 */
private val MESES = listOf(
    "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
    "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
)

/** Primer y último milisegundo del mes (1-12) del año dado; sin mes, del año entero. */
internal fun rangoDelMes(anio: Int, mes: Int?): Pair<Long, Long> {
    // clear() zeroes every field, including the time, before setting the date, so the start is
    // midnight on day 1 in the device's time zone. A null month starts the range in January.
    val inicio = Calendar.getInstance().apply { clear(); set(anio, (mes ?: 1) - 1, 1) }
    // With a month, this adds one month; with no month, it adds one year. For month 12 this rolls
    // over to January 1 of the next year.
    val fin = (inicio.clone() as Calendar).apply { add(if (mes == null) Calendar.YEAR else Calendar.MONTH, 1) }
    // The end is one millisecond before the next period starts, so the range is inclusive on both
    // ends and runs to the last millisecond of the month or year.
    return inicio.timeInMillis to fin.timeInMillis - 1
}

/** Carga los movimientos del usuario del tipo y mes buscados; un fallo deja la lista vacía y lo marca. */
internal suspend fun recargarRegistros(
    idUsuarioLogueado: String,
    tipo: String,
    anioBuscado: MutableState<Int>,
    mesBuscado: MutableState<Int?>,
    cargandoRegistros: MutableState<Boolean>,
    errorRegistros: MutableState<Boolean>,
    registros: MutableState<List<BdTriunfoClient.RegistroMovimiento>>
) {
    // Turns the spinner on before the query. EstadoRegistros shows it ahead of the error and empty
    // messages.
    cargandoRegistros.value = true
    val (desde, hasta) = rangoDelMes(anioBuscado.value, mesBuscado.value)
    val lista = BdTriunfoClient.obtenerRegistrosMovimientoDeUsuario(tipo, idUsuarioLogueado, desde, hasta)
    // A null result from the client counts as a failure. An empty list is a valid result, and then
    // "Sin registros" is shown instead of the error.
    errorRegistros.value = lista == null
    registros.value = lista ?: emptyList()
    cargandoRegistros.value = false
}

/**
 * Generic in the record type so both screens can reuse it. The production screen passes its kg
 * text in the persona slot, so that field is cleared too.
 */
internal fun <T> limpiarFormulario(
    codigo: MutableState<String>,
    nombreProducto: MutableState<String>,
    productoSeleccionado: MutableState<ProductoResponse?>,
    cantidad: MutableState<String>,
    persona: MutableState<String>,
    registroEnEdicion: MutableState<T?>
) {
    // Clears the code, name, selection, quantity and second text field. Nulling registroEnEdicion
    // last also takes the form out of edit mode.
    codigo.value = ""
    nombreProducto.value = ""
    productoSeleccionado.value = null
    cantidad.value = ""
    persona.value = ""
    registroEnEdicion.value = null
}

/** Inventario de la sucursal activa ordenado por descripción, para buscar el producto por código. */
@Composable
private fun rememberInventario(mensaje: MutableState<String?>, mensajeEsError: MutableState<Boolean>): MutableState<List<ProductoResponse>> {
    val productos = remember { mutableStateOf<List<ProductoResponse>>(emptyList()) }
    // Keyed on Unit, so the inventory loads once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        try {
            // The list is sorted by description for display in the suggestion list. Exact-code
            // lookups use firstOrNull, so they are not affected by the order.
            productos.value = RestSession.obtenerInventario().sortedWith(ProductosPorDescripcionComparator())
        } catch (e: Exception) {
            // On failure the list stays empty. The error goes to the shared screen message, shown
            // in red, so the user sees why no product matches.
            Log.e("MOVIMIENTOS", "Error al cargar inventario: ${e.message}")
            mensaje.value = "No se pudo cargar el inventario: ${e.message}"
            mensajeEsError.value = true
        }
    }
    return productos
}

/** Campo de código: el código exacto elige el producto; si no, se listan los que coinciden. */
@Composable
private fun CampoProducto(
    productos: List<ProductoResponse>,
    codigo: MutableState<String>,
    nombreProducto: MutableState<String>,
    productoSeleccionado: MutableState<ProductoResponse?>,
    editando: Boolean
) {
    // El inventario puede llegar después de escribir el código: entonces se vuelve a buscar.
    LaunchedEffect(productos) {
        // Runs again whenever the inventory list instance changes. It only fills in a product when
        // not editing, nothing is selected yet and a code is already typed. That covers a code
        // typed before the inventory arrived.
        if (!editando && productoSeleccionado.value == null && codigo.value.isNotBlank()) {
            // Matching is on the trimmed code and ignores case, so " ab12" selects a product whose
            // codigoInterno is "AB12".
            productoSeleccionado.value = productos.firstOrNull { it.codigoInterno.equals(codigo.value.trim(), ignoreCase = true) }
            nombreProducto.value = productoSeleccionado.value?.descripcion ?: ""
        }
    }
    // Each keystroke repeats the exact lookup. When nothing matches exactly, the selection and the
    // name are cleared, so a partial code never keeps a stale product.
    OutlinedTextField(
        value = codigo.value,
        onValueChange = { texto ->
            codigo.value = texto
            productoSeleccionado.value = productos.firstOrNull { it.codigoInterno.equals(texto.trim(), ignoreCase = true) }
            nombreProducto.value = productoSeleccionado.value?.descripcion ?: ""
        },
        label = { Text("Código") },
        enabled = !editando,
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    // A resolved name takes priority. The suggestion list only appears while there is no name, the
    // user is not editing and some code is typed.
    if (nombreProducto.value.isNotBlank()) {
        Text(nombreProducto.value, color = AzulTriunfo, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 4.dp))
    } else if (!editando && codigo.value.isNotBlank()) {
        val texto = codigo.value.trim()
        // Matches the text as a substring of the code or the description, ignoring case, and shows
        // at most the first 8 matches in inventory order.
        productos.filter { it.codigoInterno.contains(texto, true) || it.descripcion.contains(texto, true) }.take(8).forEach { p ->
            Text(
                "${p.codigoInterno} · ${p.descripcion}",
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().clickable {
                    // Picking a suggestion sets all three states together. The name then becomes
                    // non-blank, which hides the list on the next recomposition.
                    codigo.value = p.codigoInterno
                    productoSeleccionado.value = p
                    nombreProducto.value = p.descripcion
                }.padding(vertical = 6.dp)
            )
        }
    }
}

/** Título, pestañas Registrar / Mis registros y el último mensaje de la pantalla. */
@Composable
private fun EncabezadoRegistros(
    titulo: String,
    mostrarRegistros: MutableState<Boolean>,
    recargar: () -> Unit,
    mensaje: MutableState<String?>,
    mensajeEsError: MutableState<Boolean>
) {
    Text(titulo, color = AzulTriunfo, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Switching to the form tab does not clear the form, so anything in progress stays as it
        // was.
        TextButton(onClick = { mostrarRegistros.value = false }) { Text("Registrar") }
        // Opening the list always triggers a fresh query for the currently selected month.
        TextButton(onClick = { mostrarRegistros.value = true; recargar() }) { Text("Mis registros") }
    }
    Mensaje(mensaje, mensajeEsError)
}

/** Estado de la lista del mes: cargando, error o vacía. */
@Composable
private fun EstadoRegistros(cargando: Boolean, error: Boolean, vacia: Boolean) {
    // Only the first true case is shown, so loading hides a pending error or empty state. When
    // none is true, nothing is drawn.
    when {
        cargando -> CircularProgressIndicator(color = AzulTriunfo)
        error -> Text("No se pudieron cargar los registros.", color = Color(0xFFC62828))
        vacia -> Text("Sin registros en este mes.", color = Color.Gray)
    }
}

/**
 * Chooses the text from two flags. A successful update reads "actualizado", a successful insert
 * reads "guardado", and each kind of failure gets its own hint.
 */
private fun mensajeDeGuardado(ok: Boolean, editando: Boolean): String = when {
    ok && editando -> "Registro actualizado."
    ok -> "Registro guardado."
    editando -> "No se pudo actualizar. Puede que el administrador ya lo haya ajustado, o no hay conexión."
    else -> "No se pudo guardar. Revisa la conexión."
}

/** Mes buscado con flechas para ir al anterior o al siguiente. */
@Composable
private fun SelectorMes(anioBuscado: MutableState<Int>, mesBuscado: MutableState<Int?>, alCambiar: () -> Unit) {
    fun mover(delta: Int) {
        val mes = (mesBuscado.value ?: 1) + delta
        // floorDiv carries the year both ways. Month 13 gives floorDiv(12, 12) = 1, so the year
        // goes up by one. Month 0 gives floorDiv(-1, 12) = -1, so the year goes down by one.
        anioBuscado.value += Math.floorDiv(mes - 1, 12)
        // floorMod keeps the month between 1 and 12. Month 13 gives 12 mod 12 + 1 = 1, and month 0
        // gives 11 + 1 = 12.
        mesBuscado.value = Math.floorMod(mes - 1, 12) + 1
        alCambiar()
    }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        TextButton(onClick = { mover(-1) }) { Text("<") }
        Text("${mesBuscado.value?.let { MESES[it - 1] } ?: "Todo"} ${anioBuscado.value}", fontWeight = FontWeight.Bold)
        TextButton(onClick = { mover(1) }) { Text(">") }
    }
}

@Composable
private fun Mensaje(mensaje: MutableState<String?>, mensajeEsError: MutableState<Boolean>) {
    // A null or blank message draws nothing. Otherwise the text is red when mensajeEsError is true
    // and green when it is false.
    mensaje.value?.takeIf { it.isNotBlank() }?.let {
        Text(it, color = if (mensajeEsError.value) Color(0xFFC62828) else Color(0xFF2E7D32), fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
    }
}

/**
 * Merma o Uso interno (tipo = código del permiso): formulario y registros del usuario por mes.
 * Los registros ya ajustados por el administrador no se pueden editar ni borrar.
 */
@Composable
fun MovimientoMaterialPantalla(tipo: String, titulo: String, idUsuarioLogueado: String, nombreUsuarioLogueado: String) {
    // Only the internal-use type shows the Persona field. Other types still send persona.value,
    // which stays blank unless something else fills it.
    val esUsoInterno = tipo == PermisosTrabajador.USO_INTERNO
    val scope = rememberCoroutineScope()
    // Remembered once, so the initial year and month come from the moment the screen first
    // appeared.
    val hoy = remember { Calendar.getInstance() }
    val codigo = remember { mutableStateOf("") }
    val nombreProducto = remember { mutableStateOf("") }
    val productoSeleccionado = remember { mutableStateOf<ProductoResponse?>(null) }
    val cantidad = remember { mutableStateOf("") }
    val persona = remember { mutableStateOf("") }
    val mensaje = remember { mutableStateOf<String?>(null) }
    val mensajeEsError = remember { mutableStateOf(false) }
    val guardando = remember { mutableStateOf(false) }
    val registroEnEdicion = remember { mutableStateOf<BdTriunfoClient.RegistroMovimiento?>(null) }
    val registroAEliminar = remember { mutableStateOf<BdTriunfoClient.RegistroMovimiento?>(null) }
    val mostrarRegistros = remember { mutableStateOf(false) }
    val anioBuscado = remember { mutableStateOf(hoy.get(Calendar.YEAR)) }
    // Calendar.MONTH counts from zero, so one is added to match the 1-based months used by
    // rangoDelMes and SelectorMes.
    val mesBuscado = remember { mutableStateOf<Int?>(hoy.get(Calendar.MONTH) + 1) }
    val cargandoRegistros = remember { mutableStateOf(false) }
    val errorRegistros = remember { mutableStateOf(false) }
    val registros = remember { mutableStateOf<List<BdTriunfoClient.RegistroMovimiento>>(emptyList()) }
    // Created once and reused by every record card to format timestamps in the device's locale.
    val formatoFechaHora = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    val productos = rememberInventario(mensaje, mensajeEsError)
    // Each call launches a separate coroutine, and callers do not wait for it to finish.
    val recargar: () -> Unit = {
        scope.launch { recargarRegistros(idUsuarioLogueado, tipo, anioBuscado, mesBuscado, cargandoRegistros, errorRegistros, registros) }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        EncabezadoRegistros(titulo, mostrarRegistros, recargar, mensaje, mensajeEsError)
        // The same Column shows either the form or the monthly list, depending on the tab chosen
        // in EncabezadoRegistros.
        if (!mostrarRegistros.value) {
            val editando = registroEnEdicion.value != null
            CampoProducto(productos.value, codigo, nombreProducto, productoSeleccionado, editando)
            OutlinedTextField(
                value = cantidad.value, onValueChange = { cantidad.value = it }, label = { Text("Cantidad") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
            // The Persona field is only shown for internal use.
            if (esUsoInterno) {
                OutlinedTextField(
                    value = persona.value, onValueChange = { persona.value = it }, label = { Text("Persona") },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
            }
            // mensajeEsError is set to true before the checks, so any validation message shows in
            // red. After a save attempt it is replaced by the actual result.
            Button(
                onClick = {
                    val producto = productoSeleccionado.value
                    val cant = cantidad.value.trim().replace(',', '.').toDoubleOrNull()
                    mensajeEsError.value = true
                    when {
                        codigo.value.isBlank() -> mensaje.value = "Ingresa el código del producto."
                        !editando && producto == null -> mensaje.value = "Producto no encontrado en el inventario."
                        cantidad.value.isBlank() -> mensaje.value = "Ingresa la cantidad."
                        // Commas become dots before parsing, so "1,5" reads as 1.5. Zero, negative
                        // and non-numeric amounts are rejected.
                        cant == null || cant <= 0.0 -> mensaje.value = "Cantidad no válida."
                        else -> {
                            // Set before the coroutine starts, so the button is disabled on the
                            // next recomposition and a second tap cannot start another save.
                            guardando.value = true
                            scope.launch {
                                val enEdicion = registroEnEdicion.value
                                // registroEnEdicion is read inside the coroutine. An edit sends
                                // only the new quantity, the persona and the record id with the
                                // user id; the product is not sent, and its field is disabled
                                // while editing.
                                val ok = if (enEdicion != null) {
                                    BdTriunfoClient.actualizarRegistroMovimiento(cant, persona.value.trim(), enEdicion.id, idUsuarioLogueado)
                                } else {
                                    // A new record copies the selected product's zona, id, code
                                    // and description. The not-editing validation branch has
                                    // already rejected a null product.
                                    BdTriunfoClient.guardarRegistroMovimiento(
                                        BdTriunfoClient.RegistroMovimiento(
                                            0L, tipo, idUsuarioLogueado, nombreUsuarioLogueado, producto!!.zona, producto.idProducto,
                                            producto.codigoInterno, producto.descripcion, cant, persona.value.trim(), 0L, "", 0L
                                        )
                                    )
                                }
                                // The result replaces the earlier red flag, so a successful save
                                // shows green.
                                mensajeEsError.value = !ok
                                mensaje.value = mensajeDeGuardado(ok, enEdicion != null)
                                // The form is cleared, and edit mode ended, only on success. After
                                // a failure the inputs stay so the user can retry.
                                if (ok) limpiarFormulario(codigo, nombreProducto, productoSeleccionado, cantidad, persona, registroEnEdicion)
                                guardando.value = false
                            }
                        }
                    }
                },
                enabled = !guardando.value,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AzulTriunfo)
            ) { Text(if (editando) "GUARDAR CAMBIOS" else "GUARDAR") }
            if (editando) {
                TextButton(onClick = {
                    limpiarFormulario(codigo, nombreProducto, productoSeleccionado, cantidad, persona, registroEnEdicion)
                    mensaje.value = null
                }) { Text("Cancelar edición") }
            }
        } else {
            // Changing the month reloads the list through recargar.
            SelectorMes(anioBuscado, mesBuscado, recargar)
            EstadoRegistros(cargandoRegistros.value, errorRegistros.value, registros.value.isEmpty())
            registros.value.forEach { registro ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // Each card receives the form states and registroEnEdicion, plus a flag that
                    // is true only when the record has no nombreAjusta.
                    MovimientoMaterialContent(
                        registro, esUsoInterno, formatoFechaHora, registro.nombreAjusta.isBlank(), guardando,
                        registroEnEdicion, productoSeleccionado, codigo, nombreProducto, cantidad, persona,
                        mensaje, mostrarRegistros, registroAEliminar
                    )
                }
            }
        }
    }

    // The dialog is shown while registroAEliminar holds a record. Setting it back to null, on
    // dismiss, cancel or confirm, closes the dialog.
    registroAEliminar.value?.let { aEliminar ->
        AlertDialog(
            onDismissRequest = { registroAEliminar.value = null },
            title = { Text("Eliminar registro") },
            text = { Text("¿Eliminar el registro de ${aEliminar.nombre}?") },
            confirmButton = {
                TextButton(onClick = {
                    registroAEliminar.value = null
                    guardando.value = true
                    scope.launch {
                        // The delete and everything after it run in this action, which receives
                        // every state it may need to update.
                        eliminarRegistroMovimientoAccion(
                            aEliminar, idUsuarioLogueado, mensaje, mensajeEsError, registroEnEdicion, codigo,
                            nombreProducto, productoSeleccionado, cantidad, persona, tipo, anioBuscado, mesBuscado,
                            cargandoRegistros, errorRegistros, registros, guardando
                        )
                    }
                }) { Text("Sí, eliminar") }
            },
            dismissButton = { TextButton(onClick = { registroAEliminar.value = null }) { Text("Cancelar") } }
        )
    }
}

/** Producción: piezas y kg de un producto; registros del usuario por mes, editables mientras no se ajusten. */
@Composable
fun RegistroProduccionPantalla(idUsuarioLogueado: String, nombreUsuarioLogueado: String) {
    val scope = rememberCoroutineScope()
    val hoy = remember { Calendar.getInstance() }
    val codigo = remember { mutableStateOf("") }
    val nombreProducto = remember { mutableStateOf("") }
    val productoSeleccionado = remember { mutableStateOf<ProductoResponse?>(null) }
    val cantidad = remember { mutableStateOf("") }
    // Holds the kg text. limpiarFormulario clears it through its persona parameter.
    val produccionTexto = remember { mutableStateOf("") }
    val mensaje = remember { mutableStateOf<String?>(null) }
    val mensajeEsError = remember { mutableStateOf(false) }
    val guardando = remember { mutableStateOf(false) }
    val registroEnEdicion = remember { mutableStateOf<BdTriunfoClient.RegistroProduccion?>(null) }
    val registroAEliminar = remember { mutableStateOf<BdTriunfoClient.RegistroProduccion?>(null) }
    val mostrarRegistros = remember { mutableStateOf(false) }
    val anioBuscado = remember { mutableStateOf(hoy.get(Calendar.YEAR)) }
    val mesBuscado = remember { mutableStateOf<Int?>(hoy.get(Calendar.MONTH) + 1) }
    val cargandoRegistros = remember { mutableStateOf(false) }
    val errorRegistros = remember { mutableStateOf(false) }
    val registros = remember { mutableStateOf<List<BdTriunfoClient.RegistroProduccion>>(emptyList()) }
    val formatoFechaHora = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    val productos = rememberInventario(mensaje, mensajeEsError)
    // The same steps as recargarRegistros, using the production query, which takes no type.
    val recargar: () -> Unit = {
        scope.launch {
            cargandoRegistros.value = true
            val (desde, hasta) = rangoDelMes(anioBuscado.value, mesBuscado.value)
            val lista = BdTriunfoClient.obtenerRegistrosProduccionDeUsuario(idUsuarioLogueado, desde, hasta)
            errorRegistros.value = lista == null
            registros.value = lista ?: emptyList()
            cargandoRegistros.value = false
        }
    }
    // Captures the production states once, so the save, cancel and delete paths all reset the same
    // fields.
    val limpiar = { limpiarFormulario(codigo, nombreProducto, productoSeleccionado, cantidad, produccionTexto, registroEnEdicion) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        EncabezadoRegistros("Producción", mostrarRegistros, recargar, mensaje, mensajeEsError)
        if (!mostrarRegistros.value) {
            val editando = registroEnEdicion.value != null
            CampoProducto(productos.value, codigo, nombreProducto, productoSeleccionado, editando)
            OutlinedTextField(
                value = cantidad.value, onValueChange = { cantidad.value = it }, label = { Text("Piezas") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = produccionTexto.value, onValueChange = { produccionTexto.value = it }, label = { Text("Producción (kg)") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    val producto = productoSeleccionado.value
                    val piezas = cantidad.value.trim().toIntOrNull()
                    val kg = produccionTexto.value.trim().replace(',', '.').toDoubleOrNull()
                    mensajeEsError.value = true
                    when {
                        codigo.value.isBlank() -> mensaje.value = "Ingresa el código del producto."
                        !editando && producto == null -> mensaje.value = "Producto no encontrado en el inventario."
                        // Both inputs are required. A blank one is reported before any number is
                        // parsed.
                        cantidad.value.isBlank() || produccionTexto.value.isBlank() -> mensaje.value = "Ingresa las piezas y los kg."
                        // Piece counts must be whole numbers above zero. Kg may be zero but not
                        // negative, and a comma counts as a decimal point, so "0" kg passes but
                        // "0" pieces is rejected.
                        piezas == null || piezas <= 0 || kg == null || kg < 0.0 -> mensaje.value = "Cantidad no válida."
                        else -> {
                            guardando.value = true
                            scope.launch {
                                val enEdicion = registroEnEdicion.value
                                val ok = if (enEdicion != null) {
                                    // An edit sends only the new piece count and kg for the
                                    // existing id. The product stays as it was.
                                    BdTriunfoClient.actualizarRegistroProduccion(piezas, kg, enEdicion.id, idUsuarioLogueado)
                                } else {
                                    BdTriunfoClient.guardarRegistroProduccion(
                                        BdTriunfoClient.RegistroProduccion(
                                            0L, idUsuarioLogueado, nombreUsuarioLogueado, producto!!.zona, producto.idProducto,
                                            producto.codigoInterno, producto.descripcion, piezas, kg, 0L, "", 0L
                                        )
                                    )
                                }
                                mensajeEsError.value = !ok
                                mensaje.value = mensajeDeGuardado(ok, enEdicion != null)
                                // The form is cleared only after a successful save, as on the
                                // movement screen.
                                if (ok) limpiar()
                                guardando.value = false
                            }
                        }
                    }
                },
                enabled = !guardando.value,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AzulTriunfo)
            ) { Text(if (editando) "GUARDAR CAMBIOS" else "GUARDAR") }
            if (editando) {
                TextButton(onClick = { limpiar(); mensaje.value = null }) { Text("Cancelar edición") }
            }
        } else {
            SelectorMes(anioBuscado, mesBuscado, recargar)
            EstadoRegistros(cargandoRegistros.value, errorRegistros.value, registros.value.isEmpty())
            registros.value.forEach { registro ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    RegistroProduccionCardContent(
                        registro, formatoFechaHora, registro.nombreAjusta.isBlank(), guardando, registroEnEdicion,
                        productoSeleccionado, codigo, nombreProducto, cantidad, produccionTexto, mensaje,
                        mostrarRegistros, registroAEliminar
                    )
                }
            }
        }
    }

    // Confirming closes the dialog first and sets guardando, then deletes in a coroutine.
    registroAEliminar.value?.let { aEliminar ->
        AlertDialog(
            onDismissRequest = { registroAEliminar.value = null },
            title = { Text("Eliminar registro") },
            text = { Text("¿Eliminar el registro de ${aEliminar.nombre}?") },
            confirmButton = {
                TextButton(onClick = {
                    registroAEliminar.value = null
                    guardando.value = true
                    scope.launch {
                        // The delete runs on the IO dispatcher, and the result is applied back in
                        // the screen's coroutine.
                        val ok = withContext(Dispatchers.IO) { BdTriunfoClient.eliminarRegistroProduccion(aEliminar.id, idUsuarioLogueado) }
                        mensajeEsError.value = !ok
                        mensaje.value = if (ok) "Registro eliminado." else "No se pudo eliminar. Puede que el administrador ya lo haya ajustado, o no hay conexión."
                        // If the deleted record is the one loaded in the form, the form is cleared
                        // so the user cannot save changes to a record that no longer exists.
                        if (registroEnEdicion.value?.id == aEliminar.id) limpiar()
                        // The reload always runs, success or not. It is a separate coroutine, so
                        // the next line clears guardando before the list finishes loading.
                        recargar()
                        guardando.value = false
                    }
                }) { Text("Sí, eliminar") }
            },
            dismissButton = { TextButton(onClick = { registroAEliminar.value = null }) { Text("Cancelar") } }
        )
    }
}
