package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.ProductoResponse
import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.UbicacionResponse
import com.TelnoNor.ElTriunfo.network.UsuarioResponse
import com.TelnoNor.ElTriunfo.network.UsuarioUbicacionResponse
import com.TelnoNor.ElTriunfo.network.eliminarAsignacionConteo2
import com.TelnoNor.ElTriunfo.network.guardarAccesoUsuarioAdministrador
import com.TelnoNor.ElTriunfo.network.guardarAsignacionConteo2
import com.TelnoNor.ElTriunfo.network.guardarExclusiones
import com.TelnoNor.ElTriunfo.network.guardarPermisos
import com.TelnoNor.ElTriunfo.network.obtenerAsignacionesConteo2DePrincipal
import com.TelnoNor.ElTriunfo.network.obtenerDetalleHistorial
import com.TelnoNor.ElTriunfo.network.obtenerExclusiones
import com.TelnoNor.ElTriunfo.network.obtenerHistorialConteos
import com.TelnoNor.ElTriunfo.network.obtenerPermisos
import com.TelnoNor.ElTriunfo.network.obtenerRegistrosConteo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Casilla de un administrador registrado en la lista de usuarios: cambia su acceso como usuario. */
internal class AccionAdministrador(
    private val context: Context,
    private val scope: CoroutineScope,
    private val usuario: UsuarioResponse,
    private val mensajeAccesoAdministrador: MutableState<String>,
    private val versionAdministradores: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(accesoUsuario: Boolean) {
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                BdTriunfoClient.guardarAccesoUsuarioAdministrador(accesoUsuario = accesoUsuario, idUsuario = usuario.idUsuario)
            }
            val nombre = usuario.nombre.ifBlank { usuario.usuario }
            mensajeAccesoAdministrador.value = when {
                !ok -> "No se pudo cambiar el acceso de $nombre. Revisa la conexión."
                accesoUsuario -> "$nombre ya puede entrar como usuario."
                else -> "$nombre ya no puede entrar como usuario."
            }
            // La lista vuelve a leer los administradores con el acceso nuevo.
            if (ok) sincronizarVersionAdmin(context, versionAdministradores)
        }
    }
}

// Productos del inventario de la sucursal que pertenecen a la zona, por descripción.
private suspend fun productosDeZona(zona: String): List<ProductoResponse> =
    RestSession.obtenerInventario().filter { zonasIguales(it.zona, zona) }.sortedBy { it.descripcion }

@Composable
private fun TextoMensaje(mensaje: String, esError: Boolean = false) {
    if (mensaje.isNotBlank()) {
        Text(mensaje, color = if (esError) Color(0xFFFF8A80) else Color(0xFFB9F6CA), fontSize = 14.sp)
    }
}

@Composable
private fun Titulo(texto: String, onVolver: () -> Unit) {
    Row {
        TextButton(onClick = onVolver) { Text("◀ Volver", color = NaranjaAdmin) }
    }
    Text(texto, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
}

/** Sección UBICACIONES: usuarios de la sucursal con su estado; cada uno abre su detalle. */
@Composable
internal fun SeccionUsuarios(versionDatos: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val estadosCargados = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val estadosUsuarios = remember { mutableStateMapOf<String, Boolean>() }
    val usuarios = remember { mutableStateOf<List<UsuarioResponse>>(emptyList()) }
    val vista = remember { mutableStateOf("LISTA") }
    val mensaje = remember { mutableStateOf("") }
    val mensajeEsError = remember { mutableStateOf(false) }
    val mensajeAccesoAdministrador = remember { mutableStateOf("") }
    val versionAdministradores = remember { mutableStateOf(0) }
    val usuarioElegido = remember { mutableStateOf<UsuarioResponse?>(null) }

    LaunchedEffect(versionDatos) {
        CargarListaUsuarios(estadosCargados, usuarios, vista, mensaje, mensajeEsError)()
        estadosUsuarios.clear()
        estadosUsuarios.putAll(estadosCargados.value)
        sincronizarVersionAdmin(context, versionAdministradores)
    }

    val elegido = usuarioElegido.value
    if (vista.value != "LISTA" && elegido != null) {
        DetalleUsuario(elegido, usuarios.value, vista)
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        TextoMensaje(mensaje.value, mensajeEsError.value)
        TextoMensaje(mensajeAccesoAdministrador.value)
        Text(
            "La casilla activa o desactiva al usuario (en un administrador, su acceso como usuario). Toca el nombre para ver sus permisos y zonas.",
            color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp
        )
        val version = versionAdministradores.value
        usuarios.value.forEach { usuario ->
            val admin = remember(version, usuario) { AdminManager.administradorRegistrado(context, usuario.idUsuario) }
            Column(Modifier.fillMaxWidth().clickable { usuarioElegido.value = usuario; vista.value = "DETALLE" }) {
                UsuarioRowContent(
                    activo = admin?.accesoUsuario ?: (estadosUsuarios[usuario.idUsuario] ?: false),
                    administradorRegistrado = admin,
                    context = context,
                    scope = scope,
                    usuario = usuario,
                    esAdmin = AdminManager.esAdmin(context, usuario.usuario),
                    mensajeAccesoAdministrador = mensajeAccesoAdministrador,
                    versionAdministradores = versionAdministradores,
                    estadosUsuarios = estadosUsuarios
                )
            }
        }
    }
}

/** Detalle de un usuario: permisos de trabajador, zonas asignadas, exclusiones y Conteo 2. */
@Composable
private fun DetalleUsuario(usuario: UsuarioResponse, todos: List<UsuarioResponse>, vista: MutableState<String>) {
    val scope = rememberCoroutineScope()
    val mensaje = remember(usuario) { mutableStateOf("") }
    val permisosUsuario = remember(usuario) { mutableStateListOf<String>() }
    val ubicaciones = remember(usuario) { mutableStateOf<List<UsuarioUbicacionResponse>>(emptyList()) }
    val asignaciones = remember(usuario) { mutableStateOf<List<BdTriunfoClient.AsignacionConteo2>>(emptyList()) }
    val seleccionadasBaja = remember(usuario) { mutableStateListOf<String>() }
    val procesandoBaja = remember { mutableStateOf(false) }
    val mostrarDialogoAlta = remember { mutableStateOf(false) }
    val procesandoAlta = remember { mutableStateOf(false) }
    val seleccionadasAlta = remember { mutableStateListOf<String>() }
    val zonasDisponibles = remember { mutableStateOf<List<UbicacionResponse>>(emptyList()) }
    val cargandoZonas = remember { mutableStateOf(false) }
    val ubicacionExcluir = remember { mutableStateOf<UsuarioUbicacionResponse?>(null) }
    val mostrarDialogoExcluir = remember { mutableStateOf(false) }
    val zonaAsignar = remember { mutableStateOf<UsuarioUbicacionResponse?>(null) }
    val zonaProgreso = remember { mutableStateOf<UsuarioUbicacionResponse?>(null) }

    suspend fun recargarAsignaciones() {
        val lista = BdTriunfoClient.obtenerAsignacionesConteo2DePrincipal(usuario.idUsuario)
        if (lista == null) mensaje.value = "No se pudieron cargar las asignaciones de Conteo 2."
        else asignaciones.value = lista
    }

    LaunchedEffect(usuario) {
        permisosUsuario.clear()
        permisosUsuario.addAll(BdTriunfoClient.obtenerPermisos(usuario.idUsuario))
        try {
            ubicaciones.value = RestSession.obtenerUsuarioUbicaciones(usuario.idUsuario)
        } catch (e: Exception) {
            mensaje.value = "No se pudieron cargar las zonas: ${e.message}"
        }
        recargarAsignaciones()
    }

    val enProgreso = zonaProgreso.value
    if (vista.value == "PROGRESO" && enProgreso != null) {
        ProgresoConteo(usuario, enProgreso) { vista.value = "DETALLE" }
        return
    }
    if (vista.value == "REPORTES") {
        ReportesConteo(usuario, ubicaciones.value) { vista.value = "DETALLE" }
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Titulo(usuario.nombre.ifBlank { usuario.usuario }) { vista.value = "LISTA" }
        TextoMensaje(mensaje.value)

        Text("Permisos", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        PermisosTrabajador.PRINCIPALES.forEach { (codigo, etiqueta) ->
            val marcado = codigo in permisosUsuario
            FilaCasilla(etiqueta, marcado) {
                alternarPermiso(
                    marcado, permisosUsuario, codigo,
                    PermisosTrabajador.MOVIMIENTOS, PermisosTrabajador.SUBPERMISOS_MOVIMIENTOS
                )()
            }
            if (codigo == PermisosTrabajador.MOVIMIENTOS && marcado) {
                PermisosTrabajador.SUBPERMISOS_MOVIMIENTOS.forEach { (sub, etiquetaSub) ->
                    FilaCasilla(etiquetaSub, sub in permisosUsuario, Modifier.padding(start = 32.dp)) { marcar ->
                        if (marcar) permisosUsuario.add(sub) else permisosUsuario.remove(sub)
                    }
                }
            }
        }
        Button(
            onClick = {
                scope.launch {
                    val ok = BdTriunfoClient.guardarPermisos(usuario.idUsuario, permisosUsuario.toList())
                    mensaje.value = if (ok) "Permisos guardados." else "No se pudieron guardar los permisos. Revisa la conexión."
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = NaranjaAdmin)
        ) { Text("Guardar permisos") }

        Spacer(Modifier.height(12.dp))
        Text("Zonas asignadas", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            if (ubicaciones.value.isEmpty()) Text("Sin zonas asignadas.", color = Color.Gray, modifier = Modifier.padding(12.dp))
            ubicaciones.value.forEach { ub ->
                ZonasAsignadasFila(ub.idUbicacion in seleccionadasBaja, ub, seleccionadasBaja, ubicacionExcluir, mostrarDialogoExcluir)
                val asignacion = asignaciones.value.firstOrNull { it.zona == claveZonaConteo(ub.ubicacion) }
                Row(Modifier.padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { zonaProgreso.value = ub; vista.value = "PROGRESO" }) { Text("Progreso", color = AzulAdmin) }
                    Text(
                        "Conteo 2: ${asignacion?.nombreConteo2 ?: "sin asignar"}",
                        color = Color.DarkGray, fontSize = 12.sp, modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = { zonaAsignar.value = ub }) { Text("Asignar", color = AzulAdmin) }
                    if (asignacion != null) {
                        TextButton(onClick = {
                            scope.launch {
                                val ok = BdTriunfoClient.eliminarAsignacionConteo2(usuario.idUsuario, asignacion.zona)
                                mensaje.value = if (ok) "Asignación de Conteo 2 quitada." else "No se pudo quitar la asignación."
                                recargarAsignaciones()
                            }
                        }) { Text("Quitar", color = Color(0xFFC62828)) }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    seleccionadasAlta.clear()
                    mostrarDialogoAlta.value = true
                    cargandoZonas.value = true
                    scope.launch { cargarZonasDisponibles(zonasDisponibles, cargandoZonas) }
                },
                colors = ButtonDefaults.buttonColors(containerColor = NaranjaAdmin)
            ) { Text("Agregar zonas") }
            Button(
                enabled = seleccionadasBaja.isNotEmpty() && !procesandoBaja.value,
                onClick = {
                    procesandoBaja.value = true
                    scope.launch {
                        darDeBajaZonas(
                            seleccionadasBaja, usuario, { ubicaciones.value = it }, { mensaje.value = it }, procesandoBaja
                        )
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFC62828),
                    disabledContainerColor = Color.Gray,
                    disabledContentColor = Color.White
                )
            ) { Text("Dar de baja (${seleccionadasBaja.size})") }
        }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { vista.value = "REPORTES" },
            colors = ButtonDefaults.buttonColors(containerColor = AzulTriunfo)
        ) { Text("Reportes de conteo") }
    }

    if (mostrarDialogoAlta.value) {
        AlertDialog(
            onDismissRequest = { if (!procesandoAlta.value) mostrarDialogoAlta.value = false },
            title = { Text("Agregar zonas") },
            text = {
                if (cargandoZonas.value) {
                    Text("Cargando zonas…")
                } else {
                    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                        val asignadas = ubicaciones.value.map { it.idUbicacion }.toSet()
                        val libres = zonasDisponibles.value.filter { it.idUbicacion.isNotBlank() && it.idUbicacion !in asignadas }
                        if (libres.isEmpty()) Text("No hay zonas para agregar.")
                        libres.forEach { ub ->
                            val checked = ub.idUbicacion in seleccionadasAlta
                            Column(
                                Modifier.fillMaxWidth()
                                    .background(if (checked) AzulAdmin else Color.Transparent, RoundedCornerShape(8.dp))
                                    .clickable(onClick = ToggleSeleccionUbicacion(checked, seleccionadasAlta, ub))
                            ) { UbicacionItem(checked, ub, seleccionadasAlta) }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = seleccionadasAlta.isNotEmpty() && !procesandoAlta.value,
                    onClick = {
                        procesandoAlta.value = true
                        scope.launch {
                            altaUbicaciones(
                                seleccionadasAlta, usuario, { ubicaciones.value = it }, { mensaje.value = it },
                                procesandoAlta, mostrarDialogoAlta
                            )
                        }
                    }
                ) { Text("Agregar") }
            },
            dismissButton = { TextButton(onClick = { mostrarDialogoAlta.value = false }) { Text("Cancelar") } }
        )
    }

    val excluir = ubicacionExcluir.value
    if (mostrarDialogoExcluir.value && excluir != null) {
        DialogoExclusiones(usuario, excluir, mostrarDialogoExcluir, mensaje)
    }

    zonaAsignar.value?.let { ub ->
        AlertDialog(
            onDismissRequest = { zonaAsignar.value = null },
            title = { Text("Conteo 2 de ${ub.ubicacion}") },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    Text("¿Quién hace el Conteo 2 de esta zona?")
                    todos.filter { it.idUsuario != usuario.idUsuario }.forEach { otro ->
                        TextButton(onClick = {
                            zonaAsignar.value = null
                            scope.launch {
                                val asignacion = BdTriunfoClient.AsignacionConteo2(
                                    idUsuarioPrincipal = usuario.idUsuario,
                                    nombrePrincipal = usuario.nombre,
                                    zona = claveZonaConteo(ub.ubicacion),
                                    idUsuarioConteo2 = otro.idUsuario,
                                    nombreConteo2 = otro.nombre
                                )
                                val ok = withContext(Dispatchers.IO) { BdTriunfoClient.guardarAsignacionConteo2(asignacion) }
                                mensaje.value = if (ok) "Conteo 2 de ${ub.ubicacion} asignado a ${otro.nombre}."
                                else "No se pudo guardar la asignación."
                                recargarAsignaciones()
                            }
                        }) { Text(otro.nombre.ifBlank { otro.usuario }) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { zonaAsignar.value = null }) { Text("Cancelar") } }
        )
    }
}

/** Productos de una zona para marcar los que quedan fuera de los conteos del usuario. */
@Composable
private fun DialogoExclusiones(
    usuario: UsuarioResponse,
    ub: UsuarioUbicacionResponse,
    mostrar: MutableState<Boolean>,
    mensaje: MutableState<String>
) {
    val scope = rememberCoroutineScope()
    val productos = remember(ub) { mutableStateOf<List<ProductoResponse>?>(null) }
    val excluidos = remember(ub) { mutableStateListOf<String>() }
    val guardando = remember { mutableStateOf(false) }

    LaunchedEffect(ub) {
        productos.value = try {
            productosDeZona(ub.ubicacion)
        } catch (e: Exception) {
            mensaje.value = "No se pudo cargar el inventario: ${e.message}"
            emptyList()
        }
        excluidos.addAll(BdTriunfoClient.obtenerExclusiones(usuario.idUsuario, ub.idUbicacion).map { it.idProducto })
    }

    AlertDialog(
        onDismissRequest = { if (!guardando.value) mostrar.value = false },
        title = { Text("Excluir productos de ${ub.ubicacion}") },
        text = {
            val lista = productos.value
            if (lista == null) {
                Text("Cargando productos…")
            } else {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    if (lista.isEmpty()) Text("La zona no tiene productos.")
                    lista.forEach { p ->
                        val marcado = p.idProducto in excluidos
                        val cambiar = { marcar: Boolean -> if (marcar) excluidos.add(p.idProducto) else excluidos.remove(p.idProducto); Unit }
                        Row(
                            Modifier.fillMaxWidth().clickable { cambiar(!marcado) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked = marcado, onCheckedChange = cambiar)
                            Text("${p.codigoInterno} - ${p.descripcion}", fontSize = 13.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = productos.value != null && !guardando.value, onClick = {
                val elegidos = productos.value.orEmpty().filter { it.idProducto in excluidos }
                guardando.value = true
                scope.launch {
                    val ok = BdTriunfoClient.guardarExclusiones(
                        usuario.idUsuario, ub.idUbicacion,
                        elegidos.map { BdTriunfoClient.ProductoExcluido(it.idProducto, it.codigoInterno) }
                    )
                    mensaje.value = if (ok) "Productos excluidos en ${ub.ubicacion}: ${elegidos.size}"
                    else "No se pudieron guardar las exclusiones."
                    guardando.value = false
                    mostrar.value = false
                }
            }) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = { mostrar.value = false }) { Text("Cancelar") } }
    )
}

/** Avance del conteo abierto de un usuario en una zona: productos escaneados y pendientes. */
@Composable
private fun ProgresoConteo(usuario: UsuarioResponse, ub: UsuarioUbicacionResponse, onVolver: () -> Unit) {
    val tipoConteo = remember { mutableStateOf("1") }
    val productos = remember { mutableStateOf<List<ProductoResponse>>(emptyList()) }
    val registros = remember { mutableStateOf<List<BdTriunfoClient.RegistroConteoRemoto>>(emptyList()) }
    val mensaje = remember { mutableStateOf("") }
    val cargando = remember { mutableStateOf(true) }
    val formatoFecha = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }

    LaunchedEffect(ub, tipoConteo.value) {
        cargando.value = true
        mensaje.value = ""
        try {
            // Los productos excluidos para este usuario no se cuentan en la zona.
            val excluidos = BdTriunfoClient.obtenerExclusiones(usuario.idUsuario, ub.idUbicacion).map { it.idProducto }.toSet()
            productos.value = productosDeZona(ub.ubicacion).filter { it.idProducto !in excluidos }
        } catch (e: Exception) {
            mensaje.value = "No se pudo cargar el inventario: ${e.message}"
        }
        registros.value = BdTriunfoClient.obtenerRegistrosConteo(usuario.idUsuario, tipoConteo.value, claveZonaConteo(ub.ubicacion))
        cargando.value = false
    }

    // Último registro de cada código.
    val porCodigo = registros.value.groupBy { it.codigo }.mapValues { (_, lista) -> lista.maxBy { it.fechaMillis } }
    val escaneados = productos.value.count { it.codigoInterno in porCodigo }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Titulo("Progreso de ${usuario.nombre} en ${ub.ubicacion}", onVolver)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("1" to "Conteo 1", "2" to "Conteo 2").forEach { (tipo, etiqueta) ->
                Button(
                    onClick = { tipoConteo.value = tipo },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (tipoConteo.value == tipo) NaranjaAdmin else AzulTriunfo
                    )
                ) { Text(etiqueta) }
            }
        }
        if (cargando.value) CircularProgressIndicator(color = NaranjaAdmin)
        TextoMensaje(mensaje.value, true)
        Text(
            "Escaneados: $escaneados de ${productos.value.size} · Pendientes: ${productos.value.size - escaneados}",
            color = Color.White, fontWeight = FontWeight.Bold
        )
        productos.value.forEach { p ->
            val registro = porCodigo[p.codigoInterno]
            Card(Modifier.fillMaxWidth().padding(vertical = 3.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                ProgresoConteoCardContent(
                    registro ?: BdTriunfoClient.RegistroConteoRemoto(
                        "", usuario.idUsuario, tipoConteo.value, ub.ubicacion,
                        p.codigoInterno, p.descripcion, p.triunfo, "", null, 0L
                    ),
                    registro != null,
                    formatoFecha
                )
            }
        }
    }
}

/** Un reporte por zona con su último Conteo 1 y Conteo 2 del historial, por zona y fecha. */
internal fun reportesPorZona(
    historial: List<BdTriunfoClient.ConteoHistorial>,
    ubicaciones: List<UsuarioUbicacionResponse>
): List<ReporteConteoZona> =
    historial.groupBy { it.zona }.map { (zona, conteos) ->
        val c1 = conteos.filter { it.tipoConteo == "1" }.maxByOrNull { it.fechaFinalizacion }
        val c2 = conteos.filter { it.tipoConteo == "2" }.maxByOrNull { it.fechaFinalizacion }
        ReporteConteoZona(
            zona = zona,
            idUbicacion = ubicaciones.firstOrNull { zonasIguales(it.ubicacion, zona) }?.idUbicacion ?: "",
            idHistorialC1 = c1?.id ?: 0L,
            fechaConteo1 = c1?.fechaFinalizacion ?: 0L,
            productosC1 = c1?.productos ?: 0,
            idHistorialC2 = c2?.id ?: 0L,
            fechaConteo2 = c2?.fechaFinalizacion ?: 0L,
            productosC2 = c2?.productos ?: 0,
            nombreC1 = c1?.nombreCaptura ?: "",
            nombreC2 = c2?.nombreCaptura ?: ""
        )
    }.sortedWith(FechaConteo1Descendente(ZonaAscendente()))

/** Reportes de los conteos finalizados de un usuario, por zona; uno abierto muestra su detalle. */
@Composable
private fun ReportesConteo(usuario: UsuarioResponse, ubicaciones: List<UsuarioUbicacionResponse>, onVolver: () -> Unit) {
    val scope = rememberCoroutineScope()
    val reportes = remember { mutableStateOf<List<ReporteConteoZona>>(emptyList()) }
    val detalle = remember { mutableStateOf<DetalleReporteConteo?>(null) }
    val mensaje = remember { mutableStateOf("") }
    val formato = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }

    LaunchedEffect(usuario) {
        val historial = BdTriunfoClient.obtenerHistorialConteos(usuario.idUsuario)
        if (historial == null) {
            mensaje.value = "No se pudo cargar el historial de conteos."
        } else {
            reportes.value = reportesPorZona(historial, ubicaciones)
            if (historial.isEmpty()) mensaje.value = "Sin conteos finalizados."
        }
    }

    val abierto = detalle.value
    if (abierto != null) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
            Titulo("Zona ${abierto.reporte.zona}") { detalle.value = null }
            val codigos = (abierto.listaC1.map { it.codigo } + abierto.listaC2.orEmpty().map { it.codigo }).distinct()
            codigos.forEach { codigo ->
                Card(Modifier.fillMaxWidth().padding(vertical = 3.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    ReporteInventarioContenido(
                        abierto.listaC1.firstOrNull { it.codigo == codigo },
                        abierto.listaC2?.firstOrNull { it.codigo == codigo },
                        codigo,
                        abierto
                    )
                }
            }
        }
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Titulo("Reportes de ${usuario.nombre}", onVolver)
        TextoMensaje(mensaje.value)
        reportes.value.forEach { r ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
                    scope.launch {
                        val c1 = BdTriunfoClient.obtenerDetalleHistorial(r.idHistorialC1)
                        val c2 = if (r.idHistorialC2 > 0L) BdTriunfoClient.obtenerDetalleHistorial(r.idHistorialC2) else null
                        if (c1 == null || (r.idHistorialC2 > 0L && c2 == null)) {
                            mensaje.value = "No se pudo cargar el detalle de ${r.zona}."
                        } else {
                            detalle.value = DetalleReporteConteo(r, c1.map { remotoARegistro(it) }, c2?.map { remotoARegistro(it) })
                        }
                    }
                },
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(r.zona, color = AzulTriunfo, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        if (r.idHistorialC1 > 0L) "Conteo 1: ${formato.format(Date(r.fechaConteo1))} · ${r.productosC1} productos · ${r.nombreC1}"
                        else "Conteo 1: sin registrar",
                        color = Color.Black, fontSize = 13.sp
                    )
                    Text(
                        if (r.idHistorialC2 > 0L) "Conteo 2: ${formato.format(Date(r.fechaConteo2))} · ${r.productosC2} productos · ${r.nombreC2}"
                        else "Conteo 2: sin registrar",
                        color = Color.Black, fontSize = 13.sp
                    )
                }
            }
        }
    }
}
