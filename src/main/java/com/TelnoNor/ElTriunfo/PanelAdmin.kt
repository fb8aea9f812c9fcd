/*
 * Builds the Compose admin mode: a navigation drawer whose sections depend on the session's
 * permissions, a screen for managing administrators and a view of the app error log. PanelAdmin
 * holds the permission set, the selected section and a data version counter. Choosing a section or
 * refreshing permissions re-syncs the administrator list, and a session that is no longer an
 * administrator is logged out. Picking another branch changes SucursalActiva and bumps the
 * counter, which is passed to every section; the administrator and error sections key their loads
 * on it. SeccionAdministradores switches between a list, a permission form filled by abrirPermisos
 * and a password screen for new administrators, and saves through BdTriunfoClient.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import com.TelnoNor.ElTriunfo.network.UsuarioResponse
import com.TelnoNor.ElTriunfo.network.eliminarAdministrador
import com.TelnoNor.ElTriunfo.network.guardarAdministrador
import com.TelnoNor.ElTriunfo.network.obtenerErrores

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Colores del modo administrador y de las tarjetas de registros.
internal val AzulAdmin = Color(0xFF062B55)
internal val NaranjaAdmin = Color(0xFFED7D31)
/**
 * Background of the administrator cards, and the colour of each error's origin line.
 */
internal val AzulTriunfo = Color(0xFF0A3D7A)

// Formatea cantidades sin decimales innecesarios: 5.0 -> "5"; 200.5 -> "200.5".
internal fun formatearNum(valor: Double): String =
    if (valor % 1.0 == 0.0) valor.toLong().toString()
    else String.format(Locale.US, "%.2f", valor).trimEnd('0').trimEnd('.')

/**
 * Menu key for the error log; it is not a permission, so seccionesPermitidas adds it to every
 * menu.
 */
private const val SECCION_ERRORES = "ERRORES"

/**
 * Section key to title. The drawer falls back to the raw key when a key is missing, and the top
 * bar falls back to an empty string.
 */
private val ETIQUETAS_SECCION = mapOf(
    AdminManager.PERMISO_ADMINISTRADORES to "Administradores",
    AdminManager.PERMISO_UBICACIONES to "Usuarios y zonas",
    AdminManager.PERMISO_MOVIMIENTOS to "Movimientos de materiales",
    SECCION_ERRORES to "Errores de la app"
)

// Etiquetas de los permisos asignables a un administrador.
private val ETIQUETAS_PERMISO_ADMIN = mapOf(
    AdminManager.PERMISO_UBICACIONES to "Usuarios y zonas",
    AdminManager.PERMISO_MOVIMIENTOS to "Movimientos de materiales"
)

// Secciones del menú para los permisos dados, en su orden; el registro de errores está siempre.
private fun seccionesPermitidas(permisos: Set<String>): List<String> =
    AdminManager.PERMISOS_ADMIN.filter { it in permisos } + SECCION_ERRORES

// Nombre con el que el administrador de la sesión firma los ajustes.
internal fun nombreAdministradorSesion(context: Context): String =
    AdminManager.obtenerNombreSesion(context).ifBlank { AdminManager.obtenerUsuarioSesion(context) }

/**
 * Vuelve a descargar los administradores y aplica los permisos de la sesión. Si el usuario ya no es
 * administrador, cierra la sesión; la sección elegida se conserva solo si sigue permitida.
 * Devuelve false si la descarga falló.
 */
internal suspend fun cargarPermisosAdmin(
    context: Context,
    onCerrarSesion: () -> Unit,
    permisosAdmin: MutableState<Set<String>>,
    selectedItem: MutableState<String>
): Boolean {
    // A failed sync returns before any state is touched, so the current permissions and section
    // stay as they were.
    if (!AdminManager.sincronizar(context)) return false
    if (!AdminManager.sesionEsAdmin(context)) {
        // Returning true here means the download worked, even though the session was closed.
        onCerrarSesion()
        return true
    }
    // Replacing the state recomposes the drawer, so sections that lost their permission drop out
    // of the menu.
    permisosAdmin.value = AdminManager.permisosDeSesion(context)
    val secciones = seccionesPermitidas(permisosAdmin.value)
    // first() cannot fail because the errors section is always in the list. For example, if the
    // selected section was movements and that permission was revoked, the panel moves to the first
    // remaining section.
    if (selectedItem.value !in secciones) selectedItem.value = secciones.first()
    return true
}

/** Panel del modo administrador: menú lateral con las secciones que permiten los permisos de la sesión. */
@Composable
fun PanelAdmin(onSalirModoAdmin: () -> Unit) {
    // The context is passed to AdminManager for the session data and to the sync helpers.
    val context = LocalContext.current
    // The scope is tied to this composition; the drawer, refresh and menu coroutines are launched
    // in it.
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Seeded from the locally stored session without a network call; the drawer actions later
    // replace it after a sync.
    val permisosAdmin = remember { mutableStateOf(AdminManager.permisosDeSesion(context)) }
    // The first allowed section is the initial screen. When the session has no permissions, that
    // is the error log.
    val selectedItem = remember { mutableStateOf(seccionesPermitidas(permisosAdmin.value).first()) }
    // An empty string hides the refresh result line in the drawer.
    val mensajePermisosAdmin = remember { mutableStateOf("") }
    // Busy flag for the refresh action: a tap is ignored while it is true, and it shows the
    // spinner.
    val actualizandoPermisosAdmin = remember { mutableStateOf(false) }
    // Cambia al elegir otra sucursal para ver sus datos: las secciones vuelven a cargar.
    val versionDatos = remember { mutableStateOf(0) }

    // The drawer content and the main content both read the same remembered states, so a change on
    // either side recomposes the other.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = AzulAdmin) {
                // The drawer scrolls because the branch list and the actions can be taller than
                // the screen.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                    Text("Modo administrador", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    // Shows the session's display name, or its user name when that name is blank.
                    Text(nombreAdministradorSesion(context), color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                    HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Color.White.copy(alpha = 0.3f))
                    // The menu is rebuilt from the current permissions on every recomposition, in
                    // PERMISOS_ADMIN order, with the error log last.
                    seccionesPermitidas(permisosAdmin.value).forEach { seccion ->
                        NavigationDrawerItem(
                            label = { Text(ETIQUETAS_SECCION[seccion] ?: seccion) },
                            selected = selectedItem.value == seccion,
                            colors = NavigationDrawerItemDefaults.colors(
                                selectedContainerColor = NaranjaAdmin,
                                selectedTextColor = AzulAdmin,
                                unselectedTextColor = Color.White
                            ),
                            onClick = {
                                selectedItem.value = seccion
                                scope.launch {
                                    // The selection is set before the coroutine starts, so the new
                                    // section shows at once. The drawer state and both permission
                                    // states are then handed to closeDrawerAndLoadPermissions
                                    // along with the exit callback.
                                    closeDrawerAndLoadPermissions(drawerState, context, onSalirModoAdmin, permisosAdmin, selectedItem)
                                }
                            }
                        )
                    }
                    // The branch picker starts here. It changes only which branch's data is
                    // displayed.
                    HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Color.White.copy(alpha = 0.3f))
                    Text("Ver datos de", color = Color.White, fontWeight = FontWeight.Bold)
                    // The lambda ignores the counter, but reading versionDatos.value makes this
                    // drawer recompose after each pick, so the radio buttons follow
                    // SucursalActiva.
                    val verDatosDe = versionDatos.value.let { SucursalActiva.datos.clave }
                    // Choosing your own branch (clave equal to SucursalActiva.actual) calls
                    // dejarDeVerOtra; any other branch calls verDatosDe. Both paths then increment
                    // versionDatos, which makes the sections reload.
                    SucursalActiva.TODAS.forEach { sucursal ->
                        val elegir: () -> Unit = {
                            if (sucursal.clave == SucursalActiva.actual.clave) SucursalActiva.dejarDeVerOtra()
                            else SucursalActiva.verDatosDe(sucursal.clave)
                            versionDatos.value++
                        }
                        // The whole row and its radio button run the same elegir lambda, so
                        // tapping either one has the same effect.
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = elegir),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Selection compares against the branch whose data is being viewed
                            // (datos), not the session's own branch (actual).
                            RadioButton(selected = verDatosDe == sucursal.clave, onClick = elegir)
                            Text(sucursal.nombre, color = Color.White)
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Color.White.copy(alpha = 0.3f))
                    // Manual permission refresh. It reports the result as text in the drawer
                    // instead of changing the screen.
                    NavigationDrawerItem(
                        label = { Text("Actualizar permisos", color = Color.White) },
                        selected = false,
                        onClick = {
                            if (!actualizandoPermisosAdmin.value) {
                                // Set synchronously before the launch, so a second quick tap sees
                                // true and does nothing.
                                actualizandoPermisosAdmin.value = true
                                // Clears the previous result so an old message is not shown while
                                // the new request runs.
                                mensajePermisosAdmin.value = ""
                                scope.launch {
                                    // The message and busy states are passed in so the coroutine
                                    // can report the outcome back into the drawer.
                                    loadPermissionsMessage(
                                        context, onSalirModoAdmin, permisosAdmin, selectedItem,
                                        mensajePermisosAdmin, actualizandoPermisosAdmin
                                    )
                                }
                            }
                        }
                    )
                    // Spinner shown while a refresh is in progress.
                    if (actualizandoPermisosAdmin.value) CircularProgressIndicator(color = NaranjaAdmin)
                    if (mensajePermisosAdmin.value.isNotBlank()) {
                        Text(mensajePermisosAdmin.value, color = Color.White, fontSize = 13.sp)
                    }
                    // Exits through the caller's callback; this panel keeps no exit state of its
                    // own.
                    NavigationDrawerItem(
                        label = { Text("Salir del modo administrador", color = NaranjaAdmin) },
                        selected = false,
                        onClick = onSalirModoAdmin
                    )
                }
            }
        }
    ) {
        // Reading the counter here makes the content recompose when the branch changes, and the
        // value is passed to the section.
        val version = versionDatos.value
        Column(Modifier.fillMaxSize().background(AzulAdmin)) {
            Row(
                Modifier.fillMaxWidth().background(Color(0xFF041E3A)).padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The drawer is opened in the remembered scope because open() is a suspend call.
                TextButton(onClick = { scope.launch { drawerState.open() } }) { Text("☰ Menú", color = Color.White) }
                // The title comes from the selected section key; a key without a label shows an
                // empty title.
                Text(
                    ETIQUETAS_SECCION[selectedItem.value] ?: "",
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Same exit callback as the drawer item, kept visible in the top bar.
                TextButton(onClick = onSalirModoAdmin) { Text("Salir", color = NaranjaAdmin) }
            }
            // An orange banner is shown only while another branch's data is being viewed.
            if (SucursalActiva.viendoOtra) {
                Row(
                    Modifier.fillMaxWidth().background(NaranjaAdmin).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Viendo datos de ${SucursalActiva.datos.nombre}", color = Color.White, modifier = Modifier.weight(1f))
                    // Returns to the session's own branch and bumps the counter, so the banner
                    // disappears and the sections reload.
                    TextButton(onClick = { SucursalActiva.dejarDeVerOtra(); versionDatos.value++ }) {
                        Text("Volver a ${SucursalActiva.actual.nombre}", color = Color.White)
                    }
                }
            }
            // weight(1f) gives the section all the height left under the bars.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Any key other than the three permission keys, including SECCION_ERRORES, falls
                // through to the error log.
                when (selectedItem.value) {
                    AdminManager.PERMISO_ADMINISTRADORES -> SeccionAdministradores(version)
                    AdminManager.PERMISO_UBICACIONES -> SeccionUsuarios(version)
                    AdminManager.PERMISO_MOVIMIENTOS -> SeccionMovimientos(version)
                    else -> SeccionErrores(version)
                }
            }
        }
    }
}

/** Descarga de nuevo los administradores; si falla, deja la lista como estaba y lo avisa. */
internal suspend fun recargarAdministradores(
    context: Context,
    administradores: MutableState<List<AdminRegistrado>>,
    mensaje: MutableState<String?>,
    mensajeEsError: MutableState<Boolean>
) {
    // On success, only the list is replaced. An earlier message is not cleared here, so callers
    // set their own message afterwards.
    if (AdminManager.sincronizar(context)) {
        administradores.value = AdminManager.administradoresRegistrados(context)
    } else {
        // On failure, the previous list stays on screen and the message is flagged as an error for
        // the red text style.
        mensaje.value = "No se pudo cargar la lista de administradores. Revisa la conexión."
        mensajeEsError.value = true
    }
}

/**
 * Abre el formulario de permisos de `usuario`. Con `admin` se cargan sus permisos, su acceso de
 * usuario y su clave guardada; sin él es un administrador nuevo y se pide la clave.
 */
internal fun abrirPermisos(
    permisosMarcados: SnapshotStateList<String>,
    usuarioEnEdicion: MutableState<UsuarioResponse?>,
    esNuevo: MutableState<Boolean>,
    accesoUsuarioMarcado: MutableState<Boolean>,
    claveOriginal: MutableState<String>,
    clave: MutableState<String>,
    verClave: MutableState<Boolean>,
    editandoClave: MutableState<Boolean>,
    mensaje: MutableState<String>,
    vista: MutableState<String>,
    usuario: UsuarioResponse,
    admin: AdminRegistrado?
) {
    // The list is cleared first so that marks from a previously edited administrator do not carry
    // over.
    permisosMarcados.clear()
    // A new administrator starts with every assignable permission checked. An existing one gets
    // only the permissions it holds, in PERMISOS_ASIGNABLES order.
    permisosMarcados.addAll(AdminManager.PERMISOS_ASIGNABLES.filter { admin == null || it in admin.permisos })
    usuarioEnEdicion.value = usuario
    esNuevo.value = admin == null
    // Seller access defaults to true for a new administrator.
    accesoUsuarioMarcado.value = admin?.accesoUsuario ?: true
    // The stored password is decrypted only so that the "Ver" button can show it. A new
    // administrator has none, so the value is empty.
    claveOriginal.value = admin?.let { AdminManager.descifrarClave(it.claveCifrada) } ?: ""
    // The new-password field always starts empty. A save without a password change sends empty
    // hash and salt values.
    clave.value = ""
    verClave.value = false
    // A new administrator opens directly in password entry, and the form has no toggle to leave
    // it.
    editandoClave.value = admin == null
    mensaje.value = ""
    // Switching vista last sends the section into the permission form once all of its state is
    // filled.
    vista.value = "PERMISOS"
}

/**
 * The administrator screen has three views, checked in order: the permission form (vista is
 * "PERMISOS" with a user set), the password screen for a new administrator (usuarioParaClave is
 * not null), and otherwise the list. An open removal dialog is shown over the list.
 */
@Composable
private fun SeccionAdministradores(versionDatos: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val usuarios = remember { mutableStateOf<List<UsuarioResponse>>(emptyList()) }
    // Starts from the locally stored administrators so the list is not empty before the first
    // reload.
    val administradores = remember { mutableStateOf(AdminManager.administradoresRegistrados(context)) }
    // Null means no message. The same text serves as a success notice or an error, depending on
    // mensajeEsError.
    val mensaje = remember { mutableStateOf<String?>(null) }
    val mensajeEsError = remember { mutableStateOf(false) }
    // A non-null value opens the removal confirmation dialog for that administrator.
    val adminAQuitar = remember { mutableStateOf<AdminRegistrado?>(null) }
    val claveNueva = remember { mutableStateOf("") }
    // A non-null value replaces the list with the password screen for that user.
    val usuarioParaClave = remember { mutableStateOf<UsuarioResponse?>(null) }
    // Disables both Guardar buttons while a save is running.
    val guardando = remember { mutableStateOf(false) }
    // Formulario de permisos (AbrirPermisosAction → abrirPermisos).
    val permisosMarcados = remember { mutableStateListOf<String>() }
    val usuarioEnEdicion = remember { mutableStateOf<UsuarioResponse?>(null) }
    val esNuevo = remember { mutableStateOf(false) }
    val accesoUsuarioMarcado = remember { mutableStateOf(true) }
    val claveOriginal = remember { mutableStateOf("") }
    val clave = remember { mutableStateOf("") }
    val verClave = remember { mutableStateOf(false) }
    val editandoClave = remember { mutableStateOf(false) }
    val mensajeFormulario = remember { mutableStateOf("") }
    // Either "LISTA" or "PERMISOS". Other values fall through to the list views.
    val vista = remember { mutableStateOf("LISTA") }

    // Re-runs whenever the viewed branch changes. A failed user fetch keeps the old user list and
    // does not stop the administrator reload.
    LaunchedEffect(versionDatos) {
        try {
            // Users are sorted by display name for the list below.
            usuarios.value = RestSession.obtenerListaUsuarios().sortedBy { it.nombre }
        } catch (e: Exception) {
            mensaje.value = "No se pudo cargar la lista de usuarios. Revisa la conexión."
            mensajeEsError.value = true
        }
        // On success this reload does not clear the error from a failed user fetch, so that notice
        // stays on screen.
        recargarAdministradores(context, administradores, mensaje, mensajeEsError)
    }

    // Copied into a local val so the null check below smart-casts it inside the form and the save
    // coroutine.
    val enEdicion = usuarioEnEdicion.value
    if (vista.value == "PERMISOS" && enEdicion != null) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(
                if (esNuevo.value) "Nuevo administrador" else "Editar administrador",
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold
            )
            // Falls back to the login name when the display name is blank; the other screens in
            // this section do the same.
            Text(enEdicion.nombre.ifBlank { enEdicion.usuario }, color = Color.White.copy(alpha = 0.8f))
            Spacer(Modifier.height(8.dp))
            Text("Permisos", color = Color.White, fontWeight = FontWeight.Bold)
            // The checkboxes follow PERMISOS_ASIGNABLES. A permission with no label shows its raw
            // key.
            AdminManager.PERMISOS_ASIGNABLES.forEach { permiso ->
                FilaCasilla(ETIQUETAS_PERMISO_ADMIN[permiso] ?: permiso, permiso in permisosMarcados) { marcado ->
                    if (marcado) permisosMarcados.add(permiso) else permisosMarcados.remove(permiso)
                }
            }
            // Controls whether this administrator can also sign in as a regular seller.
            FilaCasilla("Acceso como usuario (vendedor)", accesoUsuarioMarcado.value) { accesoUsuarioMarcado.value = it }
            Spacer(Modifier.height(8.dp))
            Text("Contraseña", color = Color.White, fontWeight = FontWeight.Bold)
            // When not editing, the field is replaced by the stored password, masked unless "Ver"
            // is on.
            if (editandoClave.value) {
                OutlinedTextField(
                    value = clave.value,
                    onValueChange = { clave.value = it },
                    label = { Text(if (esNuevo.value) "Contraseña" else "Nueva contraseña") },
                    singleLine = true,
                    colors = coloresCampoClave(),
                    visualTransformation = if (verClave.value) VisualTransformation.None else PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // If the stored password could not be recovered (empty), "Ver" shows "(no
                // disponible)" instead of a blank line.
                Text(
                    if (verClave.value) claveOriginal.value.ifBlank { "(no disponible)" } else "••••••",
                    color = Color.White
                )
            }
            Row {
                // One toggle covers both the masked text field and the read-only stored password.
                TextButton(onClick = { verClave.value = !verClave.value }) {
                    Text(if (verClave.value) "Ocultar" else "Ver", color = NaranjaAdmin)
                }
                if (!esNuevo.value) {
                    // Toggling also clears any typed password, so cancelling a change cannot leave
                    // a half-typed password to be saved.
                    TextButton(onClick = { editandoClave.value = !editandoClave.value; clave.value = "" }) {
                        Text(if (editandoClave.value) "No cambiar contraseña" else "Cambiar contraseña", color = NaranjaAdmin)
                    }
                }
            }
            // Form errors stay on this screen, separate from the list message.
            if (mensajeFormulario.value.isNotBlank()) Text(mensajeFormulario.value, color = Color(0xFFFF8A80))
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancel only switches the view. The form state stays until abrirPermisos fills it
                // again.
                Button(
                    onClick = { vista.value = "LISTA" },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
                ) { Text("Cancelar") }
                Button(
                    enabled = !guardando.value,
                    colors = ButtonDefaults.buttonColors(containerColor = NaranjaAdmin),
                    onClick = {
                        if (editandoClave.value && clave.value.isBlank()) {
                            // Only checked when a password is being entered; permissions can be
                            // saved without one.
                            mensajeFormulario.value = "La contraseña no puede estar vacía."
                        } else {
                            // Sin clave nueva se manda la huella vacía: solo cambian permisos y acceso.
                            val sal = if (editandoClave.value) AdminManager.nuevaSal() else ""
                            // The permission list is rebuilt in PERMISOS_ASIGNABLES order,
                            // whatever order the boxes were ticked in. The hash, salt and
                            // encrypted password are empty unless the password was changed.
                            val remoto = BdTriunfoClient.AdministradorRemoto(
                                idUsuario = enEdicion.idUsuario,
                                usuario = enEdicion.usuario,
                                nombre = enEdicion.nombre,
                                claveHash = if (editandoClave.value) AdminManager.huellaDeClave(clave.value, sal) else "",
                                claveSal = sal,
                                permisos = AdminManager.PERMISOS_ASIGNABLES.filter { it in permisosMarcados },
                                accesoUsuario = accesoUsuarioMarcado.value,
                                claveCifrada = if (editandoClave.value) AdminManager.cifrarClave(clave.value) else ""
                            )
                            // Set before the launch so the button is disabled at once.
                            guardando.value = true
                            scope.launch {
                                // The network save runs on the IO dispatcher, and the result is
                                // handled back in the composition scope.
                                val ok = withContext(Dispatchers.IO) { BdTriunfoClient.guardarAdministrador(remoto) }
                                if (ok) {
                                    // The list is reloaded before the message is written, so the
                                    // success text below overwrites any reload error.
                                    recargarAdministradores(context, administradores, mensaje, mensajeEsError)
                                    mensaje.value = "Cambios guardados de ${enEdicion.nombre.ifBlank { enEdicion.usuario }}."
                                    mensajeEsError.value = false
                                    // The form is left only after a confirmed save.
                                    vista.value = "LISTA"
                                } else {
                                    // On failure the form stays open with everything entered, so
                                    // the user can retry.
                                    mensajeFormulario.value = "No se pudo guardar. Revisa la conexión e inténtalo de nuevo."
                                }
                                // Reset on both paths so the button is enabled again.
                                guardando.value = false
                            }
                        }
                    }
                ) { Text("Guardar") }
            }
        }
        // Returning here skips the list and the removal dialog while the form is shown.
        return
    }

    val paraClave = usuarioParaClave.value
    if (paraClave != null) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("Nuevo administrador", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            // Names the user who is about to be promoted, falling back to the login name.
            Text("Contraseña de administrador para ${paraClave.nombre.ifBlank { paraClave.usuario }}:", color = Color.White)
            OutlinedTextField(
                value = claveNueva.value,
                onValueChange = { claveNueva.value = it },
                label = { Text("Contraseña") },
                singleLine = true,
                colors = coloresCampoClave(),
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            // This screen shows only error messages; a leftover success notice from the list is
            // hidden.
            if (mensajeEsError.value) mensaje.value?.let { Text(it, color = Color(0xFFFF8A80)) }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = { usuarioParaClave.value = null },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
                ) { Text("Cancelar") }
                Button(
                    enabled = !guardando.value,
                    colors = ButtonDefaults.buttonColors(containerColor = NaranjaAdmin),
                    onClick = {
                        if (claveNueva.value.isBlank()) {
                            // An empty password keeps the screen open and shows the error line
                            // above.
                            mensaje.value = "La contraseña no puede estar vacía."
                            mensajeEsError.value = true
                        } else {
                            // Set before the save is handed off; clearing it is left to the
                            // AdminGuardarAction, which receives this state.
                            guardando.value = true
                            // The action captures the user and the typed password now, because the
                            // screen state is cleared on the next line.
                            val guardar = AdminGuardarAction(
                                context, administradores, mensaje, mensajeEsError, guardando, paraClave, claveNueva.value
                            )
                            // Going back to the list right away means the result is shown there
                            // through mensaje.
                            usuarioParaClave.value = null
                            // The save action runs on the IO dispatcher.
                            scope.launch { withContext(Dispatchers.IO) { guardar() } }
                        }
                    }
                ) { Text("Guardar") }
            }
        }
        // Returning keeps the list from drawing under the password screen.
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        // Shows the last result message above the list: red for errors, green for success.
        mensaje.value?.let {
            Text(it, color = if (mensajeEsError.value) Color(0xFFFF8A80) else Color(0xFFB9F6CA), fontSize = 14.sp)
        }
        Text("Administradores registrados", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        if (administradores.value.isEmpty()) Text("No hay administradores registrados.", color = Color.White.copy(alpha = 0.8f))
        administradores.value.forEach { admin ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = AzulTriunfo)
            ) {
                // Each card gets the permission form states and adminAQuitar, so its actions can
                // open the form through abrirPermisos or ask for removal.
                AdminCardContent(
                    admin, ETIQUETAS_PERMISO_ADMIN, permisosMarcados, usuarioEnEdicion, esNuevo,
                    accesoUsuarioMarcado, claveOriginal, clave, verClave, editandoClave,
                    mensajeFormulario, vista, adminAQuitar
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("Usuarios de la sucursal", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Text("Marca un usuario para hacerlo administrador.", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
        // Every user of the branch is listed, whether or not they are already an administrator.
        usuarios.value.forEach { usuario ->
            val yaRegistrado = administradores.value.firstOrNull { it.idUsuario == usuario.idUsuario }
            // Base administrators cannot be toggled: their row is not clickable and is always
            // shown as checked.
            val esPrincipal = AdminManager.esAdminBase(usuario.usuario)
            // Remembered with these keys, so a new action is built only when the user or their
            // administrator status changes.
            val alternar = remember(usuario, yaRegistrado, esPrincipal) {
                AdminAlternarAction(
                    esPrincipal, usuario, yaRegistrado, mensaje, mensajeEsError,
                    adminAQuitar, claveNueva, usuarioParaClave
                )
            }
            // Tocar la fila hace lo mismo que su casilla.
            Column(Modifier.fillMaxWidth().clickable(enabled = !esPrincipal, onClick = alternar)) {
                // The box shows as checked for base administrators and for anyone already
                // registered.
                with(AdminRowContent(usuario, alternar, esPrincipal || yaRegistrado != null, esPrincipal)) { invoke() }
            }
        }
    }

    // The dialog is only open while an administrator is waiting for confirmation. Both buttons
    // clear adminAQuitar first, which closes it.
    adminAQuitar.value?.let { admin ->
        val nombre = admin.nombre.ifBlank { admin.usuario }
        AlertDialog(
            onDismissRequest = { adminAQuitar.value = null },
            title = { Text("Quitar administrador") },
            text = { Text("¿Quitar a $nombre como administrador?") },
            confirmButton = {
                TextButton(onClick = {
                    adminAQuitar.value = null
                    scope.launch {
                        // The confirmation closes the dialog before the call, so the result
                        // appears as a message over the list.
                        val ok = BdTriunfoClient.eliminarAdministrador(admin.idUsuario)
                        // The list is reloaded only after a successful removal; on failure it
                        // stays as it was.
                        if (ok) recargarAdministradores(context, administradores, mensaje, mensajeEsError)
                        mensaje.value = if (ok) "$nombre ya no es administrador."
                        else "No se pudo quitar. Revisa la conexión e inténtalo de nuevo."
                        // The flag follows the outcome so the message uses the red or green style.
                        mensajeEsError.value = !ok
                    }
                }) { Text("Quitar") }
            },
            dismissButton = { TextButton(onClick = { adminAQuitar.value = null }) { Text("Cancelar") } }
        )
    }
}

/** Campo de contraseña legible sobre el fondo azul del panel. */
@Composable
private fun coloresCampoClave() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedLabelColor = NaranjaAdmin,
    unfocusedLabelColor = Color.White
)

// Casilla con su texto en blanco, para las listas sobre el fondo del panel.
@Composable
internal fun FilaCasilla(texto: String, marcado: Boolean, modifier: Modifier = Modifier, onCambio: (Boolean) -> Unit) {
    // Tapping the row passes the negated current value, and the checkbox passes its own new value,
    // so both give the same result. The checked state itself belongs to the caller.
    Row(
        modifier.fillMaxWidth().clickable { onCambio(!marcado) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = marcado,
            onCheckedChange = onCambio,
            colors = CheckboxDefaults.colors(
                checkedColor = NaranjaAdmin,
                uncheckedColor = Color.White.copy(alpha = 0.7f),
                checkmarkColor = Color.White
            )
        )
        // The label is white to stay readable on the dark panel background.
        Text(texto, color = Color.White, fontSize = 14.sp)
    }
}

/** Registro de errores de la app de los datos que se están viendo, del más reciente al más viejo. */
@Composable
private fun SeccionErrores(versionDatos: Int) {
    // Starts empty; the LaunchedEffect below fills it.
    val errores = remember { mutableStateOf<List<BdTriunfoClient.ErrorApp>>(emptyList()) }
    // Holds either the load error or the "no errors" notice; it is blank while entries are shown.
    val mensaje = remember { mutableStateOf("") }
    // Starts true so the spinner shows before the first load finishes.
    val cargando = remember { mutableStateOf(true) }
    // Remembered so one formatter is kept across recompositions. It uses the device locale.
    val formato = remember { SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()) }

    // Re-runs when the viewed branch changes and sets the spinner again for each reload.
    LaunchedEffect(versionDatos) {
        cargando.value = true
        // A null result means the load failed. In that case the previous entries stay listed under
        // the error text.
        val lista = BdTriunfoClient.obtenerErrores()
        if (lista == null) {
            mensaje.value = "No se pudo cargar el registro de errores. Revisa la conexión."
        } else {
            // Newest first, by fechaMillis in descending order.
            errores.value = lista.sortedByDescending { it.fechaMillis }
            // An empty but successful result shows a notice instead of a blank screen.
            mensaje.value = if (lista.isEmpty()) "No hay errores registrados." else ""
        }
        // Cleared on both the success and the failure path.
        cargando.value = false
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        // The spinner and the message sit above the list, so old entries stay visible during a
        // reload.
        if (cargando.value) CircularProgressIndicator(color = NaranjaAdmin)
        if (mensaje.value.isNotBlank()) Text(mensaje.value, color = Color.White)
        errores.value.forEach { error ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(12.dp)) {
                    // The epoch milliseconds are shown in the device's time zone, day first.
                    Text(formato.format(Date(error.fechaMillis)), color = Color.DarkGray, fontSize = 12.sp)
                    Text(error.origen, color = AzulTriunfo, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(error.mensaje, color = Color.Black, fontSize = 13.sp)
                    // The detail line is capped at six lines so a long trace does not fill the
                    // screen; blank details and devices are left out.
                    if (error.detalle.isNotBlank()) Text(error.detalle, color = Color.DarkGray, fontSize = 12.sp, maxLines = 6)
                    if (error.dispositivo.isNotBlank()) Text("Dispositivo: ${error.dispositivo}", color = Color.Gray, fontSize = 11.sp)
                }
            }
        }
    }
}
