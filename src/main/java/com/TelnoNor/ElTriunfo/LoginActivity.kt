/*
 * The login screen. The activity hosts `PantallaLogin` and, on success, opens the admin panel or
 * the worker panel based on the reported flag, then finishes itself. `PantallaLogin` activates the
 * chosen branch, syncs that branch's admins and, from the typed user, decides whether a password
 * field is shown. On submit, admins are first checked locally by password and then passed to
 * `validarUsuarioAdmin` in a coroutine; everyone else goes to `validarAccesoSucursal`. Both calls
 * receive the screen's `MutableState` holders rather than values, so they read and write the same
 * state the UI renders. Before `onLoginExitoso` runs, the session id and name are written to the
 * "eltriunfo_session" preferences.
 */
package com.TelnoNor.ElTriunfo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.LocalContext
import com.TelnoNor.ElTriunfo.ui.theme.ELTRIUNFOTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.launch

/**
 * Pantalla de inicio de sesión.
 * Muestra la interfaz de login y, según el rol del usuario autenticado,
 * redirige al panel de administración o al panel de trabajador.
 */
class LoginActivity : ComponentActivity() {
    /**
     * The callback gets `esAdmin` from `PantallaLogin`; inside these composable lambdas `this` is
     * still the activity, so the intents start from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ELTRIUNFOTheme {
                // `finish()` runs after either `startActivity`, so whichever panel opens replaces
                // this screen on the back stack.
                PantallaLogin { esAdmin ->
                    if (esAdmin) {
                        // Rol admin: llevar al panel de administración
                        startActivity(Intent(this, AdminActivity::class.java))
                    } else {
                        // Rol trabajador: llevar al panel de trabajador
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                    // Cerrar el Login para que no se pueda volver a él con el botón Atrás
                    finish()
                }
            }
        }
    }
}


/**
 * Brand navy and orange, shared by the gradient, the card, the text fields, the buttons and the
 * dialog.
 */
private val AzulLogin    = Color(0xFF062B55)
private val NaranjaLogin = Color(0xFFED7D31)

/**
 * Takes a single callback with `true` for an admin entry and `false` for a worker or seller entry;
 * the default no-op lets the preview render the screen without an activity.
 */
@Composable
fun PantallaLogin(onLoginExitoso: (esAdmin: Boolean) -> Unit = {}) {
    // Estados propios de la pantalla que también reciben validarAccesoSucursal y validarUsuarioAdmin.
    val usuarioEstado  = remember { mutableStateOf("") }
    // The password is kept even when its field is hidden; typing in the user field resets it to
    // empty, so a newly shown password field always starts blank.
    val contrasena     = remember { mutableStateOf("") }
    // Nullable, but null and "" are treated alike at the error box: both mean no message is shown.
    val errorLogin     = remember { mutableStateOf<String?>("") }
    val cargandoEstado = remember { mutableStateOf(false) }
    val dialogoAdmin   = remember { mutableStateOf(false) }
    // These two start empty and are filled only through the holders given to
    // `validarUsuarioAdmin`; `entrarComoAdmin` and the VENDEDOR button read them later.
    val idUsuarioAdmin = remember { mutableStateOf("") }
    val nombreUsuarioAdmin = remember { mutableStateOf("") }
    // Set elsewhere before the notification permission is requested; the permission callback reads
    // it to decide whether to continue into the admin panel.
    val entrarAlPanelTrasPermiso = remember { mutableStateOf(false) }
    // These delegates wrap the same holders passed to the validation functions, so writes made
    // there through `.value` recompose this screen.
    var usuario        by usuarioEstado
    var password       by contrasena
    var errorMsg       by errorLogin
    var verPassword    by remember { mutableStateOf(false) }
    var cargando       by cargandoEstado
    var mostrarDialogoAdmin by dialogoAdmin
    // Bumped only after a sync that returns true; it exists solely as a key that forces `esAdmin`
    // to be recomputed against the refreshed admin list.
    var versionAdmins  by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    // `cargar` runs once, inside `remember`, before `actual` is read, so the initial branch is
    // whatever `SucursalActiva` holds right after loading.
    val sucursalElegida = remember { SucursalActiva.cargar(context); mutableStateOf(SucursalActiva.actual) }
    // Sesión del dispositivo: el servicio de avisos y el panel del trabajador leen este id y nombre.
    val guardarSesion = { id: String, nombre: String ->
        context.getSharedPreferences("eltriunfo_session", Context.MODE_PRIVATE).edit()
            .putString("id_usuario", id).putString("nombre_usuario", nombre).apply()
    }
    // Stores the admin's id and name as the device session, then reports an admin entry.
    val entrarComoAdmin = { guardarSesion(idUsuarioAdmin.value, nombreUsuarioAdmin.value); onLoginExitoso(true) }
    // The grant result is ignored, so the admin panel opens whether or not permission was given.
    // The flag is cleared before entering so that a later result cannot enter a second time.
    val pedirPermisoNotificaciones = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (entrarAlPanelTrasPermiso.value) { entrarAlPanelTrasPermiso.value = false; entrarComoAdmin() }
    }
    // Al elegir sucursal se activa y se descargan sus administradores registrados.
    LaunchedEffect(sucursalElegida.value) {
        // This effect is keyed on the chosen branch, so each tap on a different branch cancels any
        // running sync and starts a new one after activating that branch by its key.
        SucursalActiva.seleccionar(context, sucursalElegida.value.clave)
        if (AdminManager.sincronizar(context)) versionAdmins++
    }
    // Recomputed only when the typed user or `versionAdmins` changes, using the trimmed name; "
    // ana " and "ana" give the same answer.
    val esAdmin = remember(usuario, versionAdmins) { AdminManager.esAdmin(context, usuario.trim()) }

    // Fondo degradado marino
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF041E3A), AzulLogin, Color(0xFF0A3D7A)))
            ),
        contentAlignment = Alignment.Center
    ) {
        // Círculos decorativos
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 70.dp, y = (-70).dp)
                .size(240.dp).clip(CircleShape)
                .background(NaranjaLogin.copy(alpha = 0.12f))
        )
        // Both decorative circles are offset partly off-screen so that only an arc shows in
        // opposite corners.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = (-90).dp, y = 90.dp)
                .size(300.dp).clip(CircleShape)
                .background(NaranjaLogin.copy(alpha = 0.08f))
        )
        // Puntos decorativos top-left
        Box(modifier = Modifier.align(Alignment.TopStart).offset(20.dp, 40.dp).size(8.dp).clip(CircleShape).background(NaranjaLogin))
        Box(modifier = Modifier.align(Alignment.TopStart).offset(36.dp, 52.dp).size(5.dp).clip(CircleShape).background(NaranjaLogin.copy(alpha = 0.6f)))

        // The card takes 90% of the width and wraps its content, so its height grows when the
        // password field appears.
        Card(
            modifier = Modifier.fillMaxWidth(0.90f).wrapContentHeight(),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 20.dp)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 30.dp, vertical = 36.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Logo
                Image(
                    painter = painterResource(id = R.drawable.login_logo),
                    contentDescription = "Logo El Triunfo",
                    modifier = Modifier.size(120.dp),
                    contentScale = ContentScale.Fit
                )

                // Fixed spacers set the vertical rhythm of the header; they carry no logic.
                Spacer(modifier = Modifier.height(14.dp))

                Text("FERRETERÍA Y MATERIALES", color = AzulLogin, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp, textAlign = TextAlign.Center)
                Text("EL TRIUNFO", color = NaranjaLogin, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 4.sp, textAlign = TextAlign.Center)

                Spacer(modifier = Modifier.height(8.dp))
                HorizontalDivider(modifier = Modifier.fillMaxWidth(0.45f), thickness = 2.5.dp, color = NaranjaLogin.copy(alpha = 0.55f))
                Spacer(modifier = Modifier.height(6.dp))
                Text("Sistema de Inventarios", color = Color(0xFF888888), fontSize = 12.sp, textAlign = TextAlign.Center)

                Spacer(modifier = Modifier.height(28.dp))

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One equal-width button per branch in `TODAS`. A branch counts as selected by
                    // key equality, and tapping one clears any error. Buttons are disabled while
                    // loading, so the branch cannot change during a request.
                    SucursalActiva.TODAS.forEach { sucursal ->
                        val elegida = sucursal.clave == sucursalElegida.value.clave
                        Button(
                            onClick = { sucursalElegida.value = sucursal; errorMsg = "" },
                            modifier = Modifier.weight(1f),
                            enabled = !cargando,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (elegida) AzulLogin else Color(0xFFE8ECF2),
                                contentColor = if (elegida) Color.White else AzulLogin
                            )
                        ) { Text(sucursal.nombre, fontSize = 12.sp, maxLines = 1) }
                    }
                }

                // Spacing between the branch row and the user field.
                Spacer(modifier = Modifier.height(14.dp))

                // Cambiar de usuario borra la contraseña escrita
                OutlinedTextField(
                    value = usuario,
                    onValueChange = { usuario = it; errorMsg = ""; password = "" },
                    label = { Text("Usuario") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = NaranjaLogin,
                        focusedBorderColor = NaranjaLogin, unfocusedBorderColor = AzulLogin.copy(alpha = 0.35f),
                        focusedLabelColor = NaranjaLogin, unfocusedLabelColor = AzulLogin.copy(alpha = 0.55f)
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
                )

                // The password field exists only while the typed user matches a known admin;
                // workers log in with their user name alone.
                if (esAdmin) {
                    Spacer(modifier = Modifier.height(14.dp))
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; errorMsg = "" },
                        label = { Text("Contraseña") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            cursorColor = NaranjaLogin,
                            focusedBorderColor = NaranjaLogin, unfocusedBorderColor = AzulLogin.copy(alpha = 0.35f),
                            focusedLabelColor = NaranjaLogin, unfocusedLabelColor = AzulLogin.copy(alpha = 0.55f)
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        visualTransformation = if (verPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            TextButton(onClick = { verPassword = !verPassword }) {
                                // Toggles between plain and masked display of the password; the
                                // label shows the action that a tap will perform.
                                Text(if (verPassword) "Ocultar" else "Ver", color = NaranjaLogin, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    )
                }

                // Mensaje de error / cargando
                Box(modifier = Modifier.height(34.dp), contentAlignment = Alignment.Center) {
                    // The box has a fixed 34 dp height, so showing or clearing a message does not
                    // shift the button below it.
                    if (!errorMsg.isNullOrEmpty()) {
                        Text(errorMsg.orEmpty(), modifier = Modifier.fillMaxWidth(), color = Color(0xFFD32F2F), fontSize = 13.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                    }
                    // The spinner shares that box with the error text; both submit paths clear the
                    // error when loading starts, so the two rarely show together.
                    if (cargando) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = NaranjaLogin)
                    }
                }

                // A blank or whitespace-only user is rejected before any check; for example, "   "
                // trims to "" and shows "Ingresa tu usuario".
                Button(
                    onClick = {
                        val usr = usuario.trim()
                        if (usr.isBlank()) { errorMsg = "Ingresa tu usuario"; return@Button }
                        if (esAdmin) {
                            // The admin password is checked synchronously through `AdminManager`
                            // before any loading starts. A mismatch only sets the error message
                            // and leaves `cargando` false.
                            if (AdminManager.validarPassword(context, usuario.trim(), password)) {
                                cargando = true; errorMsg = ""
                                // The coroutine runs in the composition's scope, so it is
                                // cancelled if this screen leaves composition before validation
                                // ends.
                                scope.launch {
                                    // Receives the permission launcher, the admin-entry action and
                                    // the state holders. Any navigation, error or dialog after
                                    // this point happens through what it writes back.
                                    validarUsuarioAdmin(
                                        usr, context, pedirPermisoNotificaciones, entrarComoAdmin, cargandoEstado,
                                        sucursalElegida, errorLogin, idUsuarioAdmin, nombreUsuarioAdmin,
                                        dialogoAdmin, usuarioEstado, contrasena, entrarAlPanelTrasPermiso
                                    )
                                }
                            } else { errorMsg = "Contraseña incorrecta" }
                        } else {
                            // Worker path: no password. The success callback saves the session
                            // first and then reports a non-admin entry.
                            cargando = true; errorMsg = ""
                            scope.launch {
                                validarAccesoSucursal(
                                    context, { id, nombre -> guardarSesion(id, nombre); onLoginExitoso(false) },
                                    cargandoEstado, sucursalElegida, errorLogin, usr, usuarioEstado, contrasena
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !cargando,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = NaranjaLogin),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp)
                ) {
                    Text("INGRESAR", fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                }

                Spacer(modifier = Modifier.height(20.dp))
                Text("v1.0  ·  Ferretería El Triunfo", color = Color(0xFFBBBBBB), fontSize = 10.sp, textAlign = TextAlign.Center)
            }
        }
    }

    // This file only ever sets this flag to false; it becomes true through the `dialogoAdmin`
    // holder passed to `validarUsuarioAdmin`. Dismissing the dialog just closes it, and the user
    // stays on the login screen.
    if (mostrarDialogoAdmin) {
        AlertDialog(
            onDismissRequest = { mostrarDialogoAdmin = false },
            confirmButton = {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Entering as admin stores the trimmed user and name through `AdminManager`
                    // and turns production notifications on. That saves the ON preference and
                    // tries to start the foreground service, ignoring a refusal. Then
                    // `entrarComoAdmin` writes the session and reports `true`.
                    Button(
                        onClick = {
                            mostrarDialogoAdmin = false
                            AdminManager.guardarUsuarioSesion(context, usuario.trim())
                            AdminManager.guardarNombreSesion(context, nombreUsuarioAdmin.value)
                            NotificacionesProduccion.activar(context)
                            entrarComoAdmin()
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AzulLogin)
                    ) { Text("ADMIN", fontWeight = FontWeight.Bold) }
                    // Entering as seller turns notifications off, which also removes the active
                    // branch's last notified id and stops the service. It still saves the admin's
                    // id and name as the session but reports `false`, so the worker panel opens.
                    Button(
                        onClick = {
                            mostrarDialogoAdmin = false
                            NotificacionesProduccion.desactivar(context)
                            guardarSesion(idUsuarioAdmin.value, nombreUsuarioAdmin.value)
                            onLoginExitoso(false)
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = NaranjaLogin)
                    ) { Text("VENDEDOR", fontWeight = FontWeight.Bold) }
                }
            },
            title = { Text("Acceso de administrador", fontWeight = FontWeight.Bold) },
            text = { Text("¿Cómo deseas ingresar?") },
            containerColor = Color.White
        )
    }
}

/**
 * Preview with a fixed light theme and no dynamic color, using the default no-op callback.
 */
@Preview(showBackground = true)
@Composable
private fun VistaPreviaLogin() {
    ELTRIUNFOTheme(darkTheme = false, dynamicColor = false) {
        PantallaLogin()
    }
}
