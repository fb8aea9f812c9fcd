/*
 * Runs the count screen for one zone. The user types or scans a code, the code is matched against
 * the zone's products, a physical quantity is captured, and each record is stored on the phone and
 * then uploaded. InventariosContent keeps all form state in remembered MutableStates and passes
 * them to the top-level helpers, which change them in place instead of returning values. Saving
 * stores the record locally first, then a coroutine resends every pending id while holding one
 * Mutex; the lookup for a record that another device saved today can hold that same Mutex.
 * Finalizing runs guardarConteo without cancellation and shares the resulting file through a
 * chooser.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.EntregaPendiente
import com.TelnoNor.ElTriunfo.network.ProductoResponse
import com.TelnoNor.ElTriunfo.network.obtenerRegistrosConteo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Pasos de la pantalla de conteo que usa RevisarYGuardarRegistro.

/** Registro de hoy del mismo código que otro teléfono subió para este usuario y conteo (no está en los locales). */
internal suspend fun buscarRegistroDeHoyConOtrosDispositivos(
    esConteo: Boolean,
    idUsuarioLogueado: String,
    conteoPrefsKey: String,
    candadoSincronizacion: Mutex,
    context: Context,
    idsPendientesDeSubir: Set<String>,
    codigoAGuardar: String
): RegistroInventario? {
    // Only counts with a known user are checked; every other case returns null, meaning "no
    // duplicate".
    if (!esConteo || idUsuarioLogueado.isBlank()) return null
    // Only the exact Conteo 1 key maps to "1"; any other key, including an unexpected one, queries
    // type "2".
    val tipoConteo = if (conteoPrefsKey == "eltriunfo_registros_conteo1") "1" else "2"
    // Midnight at the start of today in the device's default time zone. A record counts as "today"
    // when its fechaMillis is at or after this instant.
    val inicioDeHoy = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    // This holds the same Mutex that the caller passes to its upload loop, so the local list and
    // the remote query are not read while pending records are being sent.
    return candadoSincronizacion.withLock {
        // Ids already saved on this phone. A remote record with one of these ids is this device's
        // own upload, not another phone's.
        val idsLocales = cargarRegistrosGuardados(context, conteoPrefsKey).map { it.id }.toSet()
        // Returns the first remote record in the client's order that has the same code, is dated
        // today, and is neither saved locally nor waiting to upload. It is converted with
        // remotoARegistro; if nothing matches, the result is null.
        BdTriunfoClient.obtenerRegistrosConteo(idUsuarioLogueado, tipoConteo).firstOrNull {
            it.codigo == codigoAGuardar && it.fechaMillis >= inicioDeHoy &&
                it.registroId !in idsLocales && it.registroId !in idsPendientesDeSubir
        }?.let(::remotoARegistro)
    }
}

/** Guarda lo capturado para el aviso "ya escaneado" y limpia el formulario. */
internal fun avisarRegistroYaGuardado(
    barcodesEnProcesoState: MutableState<Set<String>>,
    cantidadFisicaState: MutableState<String>,
    cantidadPendienteParaSumarState: MutableState<Int?>,
    barcodeDuplicadoPendienteState: MutableState<String?>,
    codigoQueryState: MutableState<String>,
    productoQueryState: MutableState<String>,
    productoAutocompletadoState: MutableState<String>,
    existenciaState: MutableState<String>,
    conteoTextoState: MutableState<TextFieldValue>,
    conteoPaquetesState: MutableState<TextFieldValue>,
    conteoPiezasPorPaqueteState: MutableState<TextFieldValue>,
    productoEscaneadoState: MutableState<Producto?>,
    registroDuplicadoPendienteState: MutableState<RegistroInventario?>,
    mostrarDialogoYaEscaneadoState: MutableState<Boolean>,
    yaGuardado: RegistroInventario
) {
    // Reads the captured quantity and code before the form is cleared below; without this order,
    // the dialog would have nothing to add. A non-numeric quantity such as "" becomes null, and
    // the dialog then adds 0.
    cantidadPendienteParaSumarState.value = cantidadFisicaState.value.toIntOrNull()
    barcodeDuplicadoPendienteState.value = codigoQueryState.value
    // Taking the code out of the in-progress set enables the Guardar button for that code again.
    barcodesEnProcesoState.value = barcodesEnProcesoState.value - codigoQueryState.value
    // The record that was found is kept so that the "Sumar" action can rewrite it under its own
    // id.
    registroDuplicadoPendienteState.value = yaGuardado
    limpiarFormularioConteo(codigoQueryState, productoQueryState, productoAutocompletadoState, existenciaState,
        conteoTextoState, conteoPaquetesState, conteoPiezasPorPaqueteState, productoEscaneadoState, cantidadFisicaState)
    // The dialog is shown last, after every value it reads has been set.
    mostrarDialogoYaEscaneadoState.value = true
}

/**
 * Resets the nine capture fields to empty. It does not touch edit mode or pending deliveries; the
 * screen's limpiarFormulario lambda also clears those.
 */
private fun limpiarFormularioConteo(
    codigoQueryState: MutableState<String>,
    productoQueryState: MutableState<String>,
    productoAutocompletadoState: MutableState<String>,
    existenciaState: MutableState<String>,
    conteoTextoState: MutableState<TextFieldValue>,
    conteoPaquetesState: MutableState<TextFieldValue>,
    conteoPiezasPorPaqueteState: MutableState<TextFieldValue>,
    productoEscaneadoState: MutableState<Producto?>,
    cantidadFisicaState: MutableState<String>
) {
    codigoQueryState.value = ""
    productoQueryState.value = ""
    productoAutocompletadoState.value = ""
    existenciaState.value = ""
    conteoTextoState.value = TextFieldValue("")
    conteoPaquetesState.value = TextFieldValue("")
    conteoPiezasPorPaqueteState.value = TextFieldValue("")
    productoEscaneadoState.value = null
    cantidadFisicaState.value = ""
}

/**
 * Drops a zero fraction, so 25.0 gives "25" while 2.5 stays "2.5". Quantities are then shown and
 * stored without a trailing ".0".
 */
private fun textoCantidad(valor: Double): String =
    if (valor % 1.0 == 0.0) valor.toLong().toString() else valor.toString()

/**
 * Physical minus system stock, after trimming both. For "12" and "10" the result is 2.0. If either
 * value is blank or not a number, the result is null instead of a difference.
 */
private fun diferenciaConteo(exsFisica: String, exsSistema: String): Double? {
    val fisica = exsFisica.trim().toDoubleOrNull() ?: return null
    return fisica - (exsSistema.trim().toDoubleOrNull() ?: return null)
}

private fun compartirArchivoConteo(context: Context, archivo: File, mime: String?) {
    try {
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        // That failure, like a missing activity, ends in the catch below.
        val uri = FileProvider.getUriForFile(context, "com.TelnoNor.ElTriunfo.fileprovider", archivo)
        // A null MIME type falls back to the generic binary type. The read grant lets the chosen
        // app open the content URI.
        val envio = Intent(Intent.ACTION_SEND).setType(mime ?: "application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is added because the context is not guaranteed to be an Activity.
        context.startActivity(Intent.createChooser(envio, "Compartir conteo").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // Failures are only logged; the user gets no message from this helper.
        Log.e("CONTEO", "Error al compartir el conteo: ${e.message}")
    }
}

/**
 * Pantalla del conteo abierto (conteoActivo "CONTEO_1" / "CONTEO_2") de la zona seleccionada: código escrito o
 * escaneado, producto de la zona, entregas pendientes, cantidad física (paquetes × piezas), registros y finalizar.
 */
@Composable
internal fun InventariosContent(
    idUsuarioLogueado: String,
    nombreUsuarioLogueado: String,
    zonaSeleccionada: MutableState<String>,
    conteoActivo: MutableState<String?>
) {
    // With no open count, nothing is drawn. This is also how the screen disappears once finalizing
    // clears conteoActivo.
    val clave = conteoActivo.value ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the exact key "CONTEO_2" is treated as Conteo 2; any other key behaves as Conteo 1.
    val esConteo2 = clave == "CONTEO_2"
    val prefsKey = prefsKeyDeConteo(clave)
    val tipoC = if (esConteo2) "2" else "1"
    val zona = zonaSeleccionada.value
    // En el Conteo 2 hecho por otro usuario, el dueño (principal) guardado al abrirlo.
    val dueno = remember(clave) { if (esConteo2) obtenerDuenoConteo2(context) else null }
    // Without a stored owner, the logged-in user owns the zone data. Otherwise the owner's id is
    // used for exclusions, registros and finalizing.
    val idUsuarioZona = dueno?.first ?: idUsuarioLogueado
    // A blank owner name also falls back to the logged-in user's name.
    val nombreUsuarioZona = dueno?.second?.takeIf { it.isNotBlank() } ?: nombreUsuarioLogueado

    // States start empty and survive recomposition. Only dueno and conteoDialogo are rebuilt when
    // clave changes.
    val productosZona = remember { mutableStateOf<List<ProductoResponse>>(emptyList()) }
    val cargandoProductos = remember { mutableStateOf(true) }
    val codigoQuery = remember { mutableStateOf("") }
    val productoQuery = remember { mutableStateOf("") }
    val productoAutocompletado = remember { mutableStateOf("") }
    val existencia = remember { mutableStateOf("") }
    val conteoTexto = remember { mutableStateOf(TextFieldValue("")) }
    val conteoPaquetes = remember { mutableStateOf(TextFieldValue("")) }
    val conteoPiezasPorPaquete = remember { mutableStateOf(TextFieldValue("")) }
    val cantidadFisica = remember { mutableStateOf("") }
    val productoEscaneado = remember { mutableStateOf<Producto?>(null) }
    // Non-null while an existing record is being edited. Its id is then reused so the save
    // overwrites that record instead of creating a new one.
    val idRegistroEnEdicion = remember { mutableStateOf<String?>(null) }
    // Codes whose save is still running. The Guardar button stays disabled for a code while it is
    // in this set.
    val barcodesEnProceso = remember { mutableStateOf<Set<String>>(emptySet()) }
    val revisandoRegistroRemoto = remember { mutableStateOf(false) }
    val cantidadPendienteParaSumar = remember { mutableStateOf<Int?>(null) }
    val barcodeDuplicadoPendiente = remember { mutableStateOf<String?>(null) }
    val registroDuplicadoPendiente = remember { mutableStateOf<RegistroInventario?>(null) }
    val mostrarDialogoYaEscaneado = remember { mutableStateOf(false) }
    // A plain set, not Compose state, so changes to it never trigger recomposition. The upload
    // loop, the delete action and RevisarYGuardarRegistro all read and change it.
    val idsPendientesDeSubir = remember { mutableSetOf<String>() }
    // One Mutex per screen. It keeps upload rounds, and the caller's duplicate lookup, from
    // overlapping.
    val candadoSincronizacion = remember { Mutex() }
    val mensaje = remember { mutableStateOf<String?>(null) }
    val idProductoActualConteo = remember { mutableStateOf("") }
    val entregasPendientesConteo = remember { mutableStateOf<List<EntregaPendiente>>(emptyList()) }
    val cargandoPendientesConteo = remember { mutableStateOf(false) }
    val mostrarRegistros = remember { mutableStateOf(false) }
    val conteoDialogo = remember(clave) { mutableStateOf(clave) }
    val registrosParaDialogo = remember { mutableStateOf<List<RegistroInventario>>(emptyList()) }
    val cargandoRegistroDialogo = remember { mutableStateOf(false) }
    val mostrarEscaner = remember { mutableStateOf(false) }
    // Set by the scanner screen; while it is null, the system back gesture is not intercepted.
    val accionRegresar = remember { mutableStateOf<(() -> Unit)?>(null) }
    val confirmarFinalizar = remember { mutableStateOf(false) }
    val finalizando = remember { mutableStateOf(false) }
    val archivoGuardadoConteo = remember { mutableStateOf<File?>(null) }
    val mimeGuardadoConteo = remember { mutableStateOf<String?>(null) }

    // Productos de la zona: inventario de la zona menos los excluidos (y, en el Conteo 2, menos los cuadrados del Conteo 1).
    LaunchedEffect(clave, zona) {
        // This runs again whenever the count or the zone changes, storing the zone as the one open
        // for this count.
        guardarZonaConteoAbierto(context, prefsKey, zona)
        val excluidos = cargarExcluidos(idUsuarioZona, zonaSeleccionada)
        // Both the logged-in id and the owner id are passed, along with clave, so the Conteo 2
        // filtering can tell the two users apart.
        val cuadradosC1 = cargarCuadradosC1(idUsuarioLogueado, idUsuarioZona, clave, zona)
        // A product is hidden if its id is excluded or its code is in the squared set. For
        // example, a code already squared in Conteo 1 cannot be looked up in Conteo 2.
        productosZona.value = cargarProductos(zonaSeleccionada)
            .filterNot { it.idProducto in excluidos || it.codigoInterno in cuadradosC1 }
        // The loading flag is lowered only after the filtered list is in place, so searches made
        // earlier get the loading message.
        cargandoProductos.value = false
    }

    // Clears the form and also leaves edit mode and drops the pending deliveries shown for the
    // previous product.
    val limpiarFormulario = {
        limpiarFormularioConteo(codigoQuery, productoQuery, productoAutocompletado, existencia, conteoTexto,
            conteoPaquetes, conteoPiezasPorPaquete, productoEscaneado, cantidadFisica)
        idRegistroEnEdicion.value = null
        entregasPendientesConteo.value = emptyList()
    }

    // The old product and deliveries are cleared first, so a failed search never leaves stale data
    // on screen. Matching is trimmed and case-insensitive: " abc12" finds "ABC12", and the field
    // is then rewritten with the catalogue's casing. The checks run in this order: loading, then
    // empty, then not in the zone.
    val buscarProducto = { codigo: String ->
        val buscado = codigo.trim()
        productoEscaneado.value = null
        entregasPendientesConteo.value = emptyList()
        val producto = productosZona.value.firstOrNull { it.codigoInterno.equals(buscado, ignoreCase = true) }
        if (cargandoProductos.value) {
            mensaje.value = "Cargando los productos de la zona…"
        } else if (buscado.isEmpty()) {
            mensaje.value = "Escribe o escanea un código."
        } else if (producto == null) {
            mensaje.value = "El código $buscado no es un producto de la zona $zona."
        } else {
            mensaje.value = null
            codigoQuery.value = producto.codigoInterno
            productoEscaneado.value = Producto(producto.idProducto, producto.codigoInterno, producto.descripcion,
                producto.triunfo, producto.zona)
            productoQuery.value = producto.descripcion
            productoAutocompletado.value = producto.descripcion
            existencia.value = producto.triunfo
            idProductoActualConteo.value = producto.idProducto
            // The flag is raised before launching so that "Cargando entregas pendientes…" appears
            // on this recomposition. The id state is passed so the loader knows which product it
            // is loading for.
            cargandoPendientesConteo.value = true
            scope.launch { cargarEntregasPendientesConteo(idProductoActualConteo, entregasPendientesConteo, cargandoPendientesConteo) }
        }
    }

    // Guarda en el teléfono y sube a la BD; los ids que no se suben quedan pendientes y se reenvían con el siguiente.
    val guardarYSubir = { registro: RegistroInventario ->
        guardarOActualizarRegistro(context, registro, prefsKey)
        idsPendientesDeSubir.add(registro.id)
        scope.launch {
            // The local save above runs synchronously; the upload runs later while holding the
            // lock. Each call retries every pending id, not only the new one.
            candadoSincronizacion.withLock {
                val locales = cargarRegistrosGuardados(context, prefsKey).associateBy { it.id }
                // This iterates over a copy because the loop, and possibly subirRegistroConteo,
                // removes ids from the live set.
                idsPendientesDeSubir.toList().forEach { id ->
                    val pendiente = locales[id]
                    // An id whose record is no longer stored locally, for example one that was
                    // deleted, is dropped instead of uploaded.
                    if (pendiente == null) idsPendientesDeSubir.remove(id)
                    else subirRegistroConteo(pendiente, idUsuarioLogueado, tipoC, claveZonaConteo(zona), idsPendientesDeSubir)
                }
            }
        }
    }

    val guardarRegistroActual = guardar@{
        // Without a selected product, nothing is saved.
        val producto = productoEscaneado.value ?: return@guardar
        // In edit mode the existing id is reused, so the save replaces that record; otherwise a
        // new random id is created. With a quantity of "12" and a system stock of "10", the record
        // gets diferencia 2.0.
        val registro = RegistroInventario(
            id = idRegistroEnEdicion.value ?: UUID.randomUUID().toString(),
            codigo = producto.codigo,
            nombre = producto.nombre,
            exsSistema = producto.triunfo,
            exsFisica = cantidadFisica.value,
            diferencia = diferenciaConteo(cantidadFisica.value, producto.triunfo),
            fechaMillis = System.currentTimeMillis()
        )
        guardarYSubir(registro)
        // The code is released only after the save has been handed off; the form is then cleared
        // and the saved quantity confirmed.
        barcodesEnProceso.value = barcodesEnProceso.value - producto.codigo
        limpiarFormulario()
        mensaje.value = "Guardado: ${registro.codigo} = ${registro.exsFisica}"
    }

    val guardarConteoCapturado = guardar@{
        // If the user typed a code but never searched, the code is looked up here first.
        if (productoEscaneado.value == null) buscarProducto(codigoQuery.value)
        val producto = productoEscaneado.value ?: return@guardar
        // When both package fields are integers, their product wins: 3 packages of 12 give "36".
        // If either field is missing or not an integer, the plain pieces field is used instead.
        val paquetes = conteoPaquetes.value.text.trim().toIntOrNull()
        val piezas = conteoPiezasPorPaquete.value.text.trim().toIntOrNull()
        val cantidad = if (paquetes != null && piezas != null) (paquetes * piezas).toString()
        else conteoTexto.value.text.trim().toIntOrNull()?.toString()
        // No usable quantity means the form stays as it is and only the hint is shown.
        if (cantidad == null) {
            mensaje.value = "Escribe la cantidad: paquetes × piezas por paquete, o las piezas."
            return@guardar
        }
        cantidadFisica.value = cantidad
        // An edit skips the check for other devices and overwrites the record directly.
        if (idRegistroEnEdicion.value != null) {
            guardarRegistroActual()
            return@guardar
        }
        // The code is marked as in progress and the remote check is flagged before the coroutine
        // starts, which disables Guardar at once and blocks double taps.
        barcodesEnProceso.value = barcodesEnProceso.value + producto.codigo
        revisandoRegistroRemoto.value = true
        // guardarRegistroActual is passed as the step that performs the actual save; the remaining
        // states are handed over so the duplicate path can fill the dialog through
        // avisarRegistroYaGuardado.
        val revisarYGuardar = RevisarYGuardarRegistro(
            scope, producto.codigo, guardarRegistroActual, true, idUsuarioLogueado, prefsKey, candadoSincronizacion,
            context, idsPendientesDeSubir, revisandoRegistroRemoto, codigoQuery, idRegistroEnEdicion, barcodesEnProceso,
            cantidadFisica, cantidadPendienteParaSumar, barcodeDuplicadoPendiente, productoQuery, productoAutocompletado,
            existencia, conteoTexto, conteoPaquetes, conteoPiezasPorPaquete, productoEscaneado, registroDuplicadoPendiente,
            mostrarDialogoYaEscaneado
        )
        // The step receives the launched coroutine's own scope.
        scope.launch { revisarYGuardar(this) }
    }

    val abrirRegistros = {
        mostrarRegistros.value = true
        cargandoRegistroDialogo.value = true
        scope.launch {
            // The loader is given the loading flag and the list to fill. On any exception, the
            // dialog falls back to this phone's saved records and stops the spinner.
            try {
                cargarRegistrosDialogo(context, prefsKey, idUsuarioLogueado, conteoDialogo, idUsuarioZona,
                    zonaSeleccionada, registrosParaDialogo, cargandoRegistroDialogo)
            } catch (e: Exception) {
                Log.e("CONTEO", "Error cargarRegistrosDialogo: ${e.message}")
                registrosParaDialogo.value = cargarRegistrosGuardados(context, prefsKey)
                cargandoRegistroDialogo.value = false
            }
        }
    }

    // Back is intercepted only while the scanner has registered an action; that action decides
    // what going back does.
    BackHandler(enabled = accionRegresar.value != null) { accionRegresar.value?.invoke() }

    // The scanner replaces the whole screen, and the early return also skips every dialog below
    // until the scanner closes.
    if (mostrarEscaner.value) {
        BarcodeScannerScreen(
            onCodigoLeido = { codigo ->
                mostrarEscaner.value = false
                codigoQuery.value = codigo
                buscarProducto(codigo)
            },
            onCerrar = { mostrarEscaner.value = false },
            onAccionRegresar = { accion -> accionRegresar.value = accion }
        )
        // A scanned code follows the same path as a typed one, through buscarProducto.
        return
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(if (esConteo2) "Conteo 2" else "Conteo 1", style = MaterialTheme.typography.titleLarge)
        Text("Zona: $zona")
        if (dueno != null) Text("Conteo de: $nombreUsuarioZona")
        if (cargandoProductos.value) CircularProgressIndicator()
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = codigoQuery.value,
                onValueChange = {
                    codigoQuery.value = it
                    productoEscaneado.value = null
                },
                label = { Text("Código") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { buscarProducto(codigoQuery.value) }),
                modifier = Modifier.weight(1f)
            )
            // The button is disabled while products load. The keyboard search action is not
            // disabled, but buscarProducto answers it with the loading message.
            Button(onClick = { buscarProducto(codigoQuery.value) }, enabled = !cargandoProductos.value) { Text("Buscar") }
        }
        OutlinedButton(onClick = { mostrarEscaner.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Escanear") }
        mensaje.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        // The capture panel exists only while a product is selected, so Guardar is never shown
        // without one.
        productoEscaneado.value?.let { producto ->
            Text(productoAutocompletado.value, style = MaterialTheme.typography.titleMedium)
            Text("Código: ${producto.codigo}   Existencia sistema: ${existencia.value}")
            if (cargandoPendientesConteo.value) Text("Cargando entregas pendientes…")
            else if (entregasPendientesConteo.value.isEmpty()) Text("Sin entregas pendientes")
            else {
                Text("Entregas pendientes:")
                entregasPendientesConteo.value.forEach { e ->
                    Text("• ${e.consecutivo}  viaje ${e.numeroViaje}  cantidad ${e.cantidad}  estatus ${e.estatus}")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = conteoPaquetes.value, onValueChange = { conteoPaquetes.value = it },
                    label = { Text("Paquetes") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = conteoPiezasPorPaquete.value, onValueChange = { conteoPiezasPorPaquete.value = it },
                    label = { Text("Piezas por paquete") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f)
                )
            }
            OutlinedTextField(
                value = conteoTexto.value, onValueChange = { conteoTexto.value = it },
                label = { Text("Piezas (sin paquetes)") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth()
            )
            // This preview uses the same parsing as guardarConteoCapturado, so the total shown is
            // the quantity that will be saved when both fields are integers.
            val paquetes = conteoPaquetes.value.text.trim().toIntOrNull()
            val piezas = conteoPiezasPorPaquete.value.text.trim().toIntOrNull()
            if (paquetes != null && piezas != null) Text("Total: ${paquetes * piezas} piezas")
            Button(
                onClick = { guardarConteoCapturado() },
                enabled = !revisandoRegistroRemoto.value && producto.codigo !in barcodesEnProceso.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (idRegistroEnEdicion.value != null) "Guardar cambio" else "Guardar") }
        }

        OutlinedButton(onClick = { abrirRegistros() }, modifier = Modifier.fillMaxWidth()) { Text("Registros guardados") }
        Button(
            onClick = { confirmarFinalizar.value = true },
            enabled = !finalizando.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (finalizando.value) "Finalizando…" else "Finalizar conteo") }
    }

    // With a previous record of "20" pieces and 5 new ones, the total becomes 25.0, which is
    // stored as "25"; with a system stock of "22", the new diferencia is 3.0. A non-numeric
    // previous quantity counts as 0.
    if (mostrarDialogoYaEscaneado.value) {
        val previo = registroDuplicadoPendiente.value
        val sumar = cantidadPendienteParaSumar.value ?: 0
        // Closing clears all four pieces of the pending duplicate. The form was already emptied,
        // so Cancel throws away the captured quantity.
        val cerrar = {
            mostrarDialogoYaEscaneado.value = false
            registroDuplicadoPendiente.value = null
            barcodeDuplicadoPendiente.value = null
            cantidadPendienteParaSumar.value = null
        }
        AlertDialog(
            onDismissRequest = cerrar,
            title = { Text("Código ya escaneado") },
            text = {
                Text("El código ${barcodeDuplicadoPendiente.value} ya fue escaneado hoy en otro dispositivo " +
                    "(${previo?.exsFisica} piezas). ¿Sumar $sumar piezas a ese registro?")
            },
            confirmButton = {
                TextButton(onClick = {
                    if (previo != null) {
                        val total = textoCantidad((previo.exsFisica.toDoubleOrNull() ?: 0.0) + sumar)
                        // The copy keeps the previous record's id, so it overwrites that record
                        // locally and is uploaded again under the same id, with a fresh timestamp.
                        guardarYSubir(previo.copy(exsFisica = total, diferencia = diferenciaConteo(total, previo.exsSistema),
                            fechaMillis = System.currentTimeMillis()))
                        mensaje.value = "Guardado: ${previo.codigo} = $total"
                    }
                    cerrar()
                }) { Text("Sumar") }
            },
            dismissButton = { TextButton(onClick = cerrar) { Text("Cancelar") } }
        )
    }

    if (mostrarRegistros.value) {
        AlertDialog(
            onDismissRequest = { mostrarRegistros.value = false },
            title = { Text("Registros guardados") },
            text = {
                if (cargandoRegistroDialogo.value) CircularProgressIndicator()
                else LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(registrosParaDialogo.value) { r ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${r.codigo}  ${r.nombre}")
                                // A blank physical quantity marks a product that has not been
                                // counted yet; a null diferencia is shown as empty.
                                Text(if (r.exsFisica.isBlank()) "Sin contar (sistema ${r.exsSistema})"
                                else "Física ${r.exsFisica} · Sistema ${r.exsSistema} · Diferencia ${r.diferencia?.let(::textoCantidad) ?: ""}")
                            }
                            // Entries without an id get no Editar or Eliminar actions.
                            if (r.id.isNotBlank()) {
                                // The product is looked up first, then edit mode is set and the
                                // old quantity goes into the pieces field. If the code is no
                                // longer in the zone's list, the capture panel does not open.
                                TextButton(onClick = {
                                    mostrarRegistros.value = false
                                    buscarProducto(r.codigo)
                                    idRegistroEnEdicion.value = r.id
                                    conteoTexto.value = TextFieldValue(r.exsFisica)
                                }) { Text("Editar") }
                                TextButton(onClick = {
                                    scope.launch {
                                        // The record is deleted remotely, then locally. Its id is
                                        // then removed from the pending set so a later upload
                                        // round does not send it again, and it is filtered out of
                                        // the open dialog.
                                        eliminarRegistroConteo(r, idUsuarioLogueado, tipoC)
                                        eliminarRegistroGuardado(context, r.id, prefsKey)
                                        idsPendientesDeSubir.remove(r.id)
                                        registrosParaDialogo.value = registrosParaDialogo.value.filterNot { it.id == r.id }
                                        mensaje.value = "Registro eliminado: ${r.codigo}"
                                    }
                                }) { Text("Eliminar") }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { mostrarRegistros.value = false }) { Text("Cerrar") } }
        )
    }

    if (confirmarFinalizar.value) {
        AlertDialog(
            onDismissRequest = { confirmarFinalizar.value = false },
            title = { Text("Finalizar conteo") },
            text = { Text("Se generará el Excel de la zona $zona y se cerrará el ${if (esConteo2) "Conteo 2" else "Conteo 1"}.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmarFinalizar.value = false
                    finalizando.value = true
                    // Sin cancelarse al salir la pantalla (conteoActivo queda en null al terminar): el libro aún se comparte.
                    scope.launch(NonCancellable) {
                        try {
                            // The first argument is always true here. guardarConteo receives
                            // conteoActivo and the file and MIME states, which it fills before the
                            // share step below.
                            guardarConteo(
                                true, context, prefsKey, esConteo2, SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()),
                                nombreUsuarioLogueado, idUsuarioZona, nombreUsuarioZona, idUsuarioLogueado, zonaSeleccionada,
                                dueno, conteoActivo, archivoGuardadoConteo, mimeGuardadoConteo
                            )
                            // Sharing happens only if a file was produced, using the MIME type
                            // that was stored with it.
                            archivoGuardadoConteo.value?.let { compartirArchivoConteo(context, it, mimeGuardadoConteo.value) }
                        } catch (e: Exception) {
                            Log.e("CONTEO", "Error al finalizar el conteo: ${e.message}")
                            mensaje.value = "No se pudo finalizar el conteo: ${e.message}"
                        } finally {
                            // The flag is reset in every outcome, so a failed finalize leaves the
                            // button usable again.
                            finalizando.value = false
                        }
                    }
                }) { Text("Finalizar") }
            },
            dismissButton = { TextButton(onClick = { confirmarFinalizar.value = false }) { Text("Cancelar") } }
        )
    }
}
