package com.TelnoNor.ElTriunfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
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
import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import kotlinx.coroutines.launch

/**
 * Panel del trabajador: menú lateral con las secciones que permiten sus permisos (guardados por
 * usuario y sucursal en prefs, como los escribe actualizarPermisos) y la sección elegida.
 */
@Composable
fun InventarioApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sesion = remember { context.getSharedPreferences("eltriunfo_session", Context.MODE_PRIVATE) }
    val idUsuarioLogueado = remember { sesion.getString("id_usuario", "") ?: "" }
    val nombreUsuarioLogueado = remember { sesion.getString("nombre_usuario", "") ?: "" }
    val prefsPerm = remember { context.getSharedPreferences("eltriunfo_permisos", Context.MODE_PRIVATE) }
    val clavePermisos = "permisos_$idUsuarioLogueado${SucursalActiva.sufijo}"
    val permisosMenu = remember { mutableStateOf(prefsPerm.getStringSet(clavePermisos, null)?.toList() ?: emptyList()) }
    val versionZonasAsignadas = remember { mutableStateOf(0) }
    val mensajeActualizarPermisos = remember { mutableStateOf("") }
    val actualizandoPermisos = remember { mutableStateOf(false) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val seccion = remember { mutableStateOf("") }

    // Sin permisos guardados para este usuario y sucursal, se leen de la BD al entrar.
    LaunchedEffect(Unit) {
        if (!prefsPerm.contains(clavePermisos)) {
            actualizandoPermisos.value = true
            actualizarPermisos(idUsuarioLogueado, prefsPerm, permisosMenu, versionZonasAsignadas, mutableStateOf(""), actualizandoPermisos)
        }
    }

    // Secciones permitidas, en el orden del menú; los subpermisos de movimientos siguen al principal.
    val permisos = permisosMenu.value
    val secciones = PermisosTrabajador.PRINCIPALES.filter { it.first in permisos }.flatMap { (codigo, etiqueta) ->
        if (codigo == PermisosTrabajador.MOVIMIENTOS) PermisosTrabajador.SUBPERMISOS_MOVIMIENTOS.filter { it.first in permisos }
        else listOf(codigo to etiqueta)
    }
    // Una sección que dejó de estar permitida vuelve al inicio.
    val actual = seccion.value.takeIf { c -> secciones.any { it.first == c } } ?: ""

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Text(nombreUsuarioLogueado.ifBlank { "Trabajador" }, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(16.dp))
                Text(SucursalActiva.actual.nombre, color = Color.Gray, modifier = Modifier.padding(horizontal = 16.dp))
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                secciones.forEach { (codigo, etiqueta) ->
                    NavigationDrawerItem(
                        label = { Text(etiqueta) },
                        selected = actual == codigo,
                        onClick = { seccion.value = codigo; scope.launch { cerrarDrawer(drawerState) } }
                    )
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                NavigationDrawerItem(
                    label = { Text(if (actualizandoPermisos.value) "Actualizando..." else "Actualizar permisos") },
                    selected = false,
                    onClick = {
                        if (!actualizandoPermisos.value) {
                            actualizandoPermisos.value = true
                            scope.launch {
                                cerrarDrawer(drawerState)
                                actualizarPermisos(idUsuarioLogueado, prefsPerm, permisosMenu, versionZonasAsignadas, mensajeActualizarPermisos, actualizandoPermisos)
                            }
                        }
                    }
                )
                NavigationDrawerItem(
                    label = { Text("Cerrar sesión") },
                    selected = false,
                    onClick = {
                        sesion.edit().clear().apply()
                        context.startActivity(Intent(context, LoginActivity::class.java))
                        (context as? Activity)?.finish()
                    }
                )
            }
        }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { scope.launch { abrirDrawer(drawerState) } }) { Text("☰ Menú", color = AzulTriunfo) }
                Text(secciones.firstOrNull { it.first == actual }?.second ?: "El Triunfo", fontWeight = FontWeight.Bold, color = AzulTriunfo)
            }
            key(actual) {
                when (actual) {
                    PermisosTrabajador.CONTEO_1, PermisosTrabajador.CONTEO_2 ->
                        ConteoSeccion(actual, idUsuarioLogueado, nombreUsuarioLogueado, versionZonasAsignadas.value)
                    PermisosTrabajador.MERMA, PermisosTrabajador.USO_INTERNO ->
                        MovimientoMaterialPantalla(actual, secciones.first { it.first == actual }.second, idUsuarioLogueado, nombreUsuarioLogueado)
                    PermisosTrabajador.PRODUCCION -> RegistroProduccionPantalla(idUsuarioLogueado, nombreUsuarioLogueado)
                    PermisosTrabajador.ORDEN_TRASPASO -> ConsultaOrdenPantalla()
                    else -> Column(modifier = Modifier.padding(16.dp)) {
                        Text("Hola, ${nombreUsuarioLogueado.ifBlank { "trabajador" }}", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AzulTriunfo)
                        Text(
                            if (secciones.isEmpty()) "No tienes secciones asignadas. Usa \"Actualizar permisos\" en el menú."
                            else "Abre el menú para elegir una sección.",
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                }
            }
        }
    }

    if (mensajeActualizarPermisos.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { mensajeActualizarPermisos.value = "" },
            confirmButton = { TextButton(onClick = { mensajeActualizarPermisos.value = "" }) { Text("Aceptar") } },
            text = { Text(mensajeActualizarPermisos.value) }
        )
    }
}

/**
 * Conteo 1 o Conteo 2: el trabajador elige una de sus zonas asignadas y abre su conteo con
 * abrirConteoSeleccionado; con el conteo activo se muestra la pantalla de conteo.
 */
@Composable
private fun ConteoSeccion(clave: String, idUsuarioLogueado: String, nombreUsuarioLogueado: String, versionZonasAsignadas: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nombreConteo = if (clave == PermisosTrabajador.CONTEO_2) "Conteo 2" else "Conteo 1"
    val zonas = remember { mutableStateOf<List<String>>(emptyList()) }
    val errorZonas = remember { mutableStateOf<String?>(null) }
    val zonaSeleccionada = remember { mutableStateOf("") }
    val conteoActivo = remember { mutableStateOf<String?>(null) }
    val mensajeConteoAbierto = remember { mutableStateOf("") }
    val mensajeBloqueoConteo2 = remember { mutableStateOf<String?>(null) }
    val mensajeAsignacionConteo = remember { mutableStateOf<String?>(null) }
    val asignacionZona = remember { mutableStateOf<AsignacionZonaUsuario?>(null) }
    val principalConteo2PorIniciar = remember { mutableStateOf<BdTriunfoClient.AsignacionConteo2?>(null) }
    val conteoParaIniciar = remember { mutableStateOf<String?>(null) }
    val mostrarDialogoIniciarConteo = remember { mutableStateOf(false) }

    LaunchedEffect(versionZonasAsignadas) {
        try {
            zonas.value = RestSession.obtenerUsuarioUbicaciones(idUsuarioLogueado).map { it.ubicacion }.filter { it.isNotBlank() }.distinct()
            errorZonas.value = null
        } catch (e: Exception) {
            Log.e("CONTEO", "Error al cargar zonas: ${e.message}")
            errorZonas.value = "No se pudieron cargar tus zonas: ${e.message}"
        }
    }

    if (conteoActivo.value != null) {
        InventariosContent(idUsuarioLogueado, nombreUsuarioLogueado, zonaSeleccionada, conteoActivo)
    } else {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
            Text(nombreConteo, color = AzulTriunfo, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text("Elige la zona a contar:", modifier = Modifier.padding(vertical = 8.dp))
            errorZonas.value?.let { Text(it, color = Color(0xFFC62828)) }
            if (errorZonas.value == null && zonas.value.isEmpty()) Text("No tienes zonas asignadas.", color = Color.Gray)
            zonas.value.forEach { zona ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { zonaSeleccionada.value = zona },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = zonaSeleccionada.value == zona, onClick = { zonaSeleccionada.value = zona })
                    Text(zona)
                }
            }
            Button(
                onClick = {
                    val prefsKey = prefsKeyDeConteo(clave)
                    scope.launch {
                        abrirConteoSeleccionado(
                            obtenerZonaConteoAbierto(context, prefsKey).isNotBlank(), context, prefsKey, idUsuarioLogueado,
                            if (clave == PermisosTrabajador.CONTEO_2) "2" else "1", nombreConteo, clave,
                            AbrirConteo2Action(
                                context, prefsKey, scope, idUsuarioLogueado, clave, zonaSeleccionada, mensajeBloqueoConteo2,
                                asignacionZona, mensajeAsignacionConteo, conteoActivo, principalConteo2PorIniciar,
                                conteoParaIniciar, mostrarDialogoIniciarConteo
                            ),
                            AbrirComoSiempreAction(
                                context, prefsKey, idUsuarioLogueado, clave, scope, conteoActivo, zonaSeleccionada,
                                mensajeBloqueoConteo2, conteoParaIniciar, mostrarDialogoIniciarConteo
                            ),
                            zonaSeleccionada, mensajeConteoAbierto
                        )
                    }
                },
                enabled = zonaSeleccionada.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AzulTriunfo)
            ) { Text("Abrir $nombreConteo") }
        }
    }

    val aviso = mensajeConteoAbierto.value.ifBlank { null } ?: mensajeBloqueoConteo2.value ?: mensajeAsignacionConteo.value
    if (aviso != null) {
        val cerrar = { mensajeConteoAbierto.value = ""; mensajeBloqueoConteo2.value = null; mensajeAsignacionConteo.value = null }
        AlertDialog(
            onDismissRequest = cerrar,
            confirmButton = { TextButton(onClick = cerrar) { Text("Aceptar") } },
            text = { Text(aviso) }
        )
    }

    if (mostrarDialogoIniciarConteo.value) {
        val cancelar = { mostrarDialogoIniciarConteo.value = false; conteoParaIniciar.value = null; principalConteo2PorIniciar.value = null }
        AlertDialog(
            onDismissRequest = cancelar,
            title = { Text("Iniciar conteo") },
            text = { Text("¿Iniciar el ${if (conteoParaIniciar.value == PermisosTrabajador.CONTEO_2) "Conteo 2" else "Conteo 1"} de la zona ${zonaSeleccionada.value}?") },
            confirmButton = {
                TextButton(onClick = {
                    val claveIniciar = conteoParaIniciar.value
                    val principal = principalConteo2PorIniciar.value
                    if (claveIniciar != null) scope.launch {
                        if (principal != null) guardarDuenoConteo2(context, principal.idUsuarioPrincipal, principal.nombrePrincipal)
                        else if (claveIniciar == PermisosTrabajador.CONTEO_2) limpiarDuenoConteo2(context)
                        limpiarFinalizacionAbrirComoSiempre(idUsuarioLogueado, if (claveIniciar == PermisosTrabajador.CONTEO_2) "2" else "1")
                        conteoActivo.value = claveIniciar
                    }
                    cancelar()
                }) { Text("Iniciar") }
            },
            dismissButton = { TextButton(onClick = cancelar) { Text("Cancelar") } }
        )
    }
}
