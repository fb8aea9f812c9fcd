/*
 * Drives the login screen end to end under Robolectric and checks which screen it opens and what
 * it stores in the session preferences. The extension functions at the top are shared by the other
 * test classes: ingresar types the credentials, taps INGRESAR and returns the captured Intent, and
 * entrarComoTrabajador launches that Intent as MainActivity. Each test starts from
 * PruebasServicios.reiniciar(), which empties the database and resets the stub API, and then seeds
 * only the users it needs. The despachador rule has to run before the Compose rule so that Compose
 * keeps applying state changes across test classes.
 */
package com.TelnoNor.ElTriunfo

import android.Manifest
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import com.TelnoNor.ElTriunfo.network.SucursalApp
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Timeout in milliseconds (30 s) for every waitUntil in these helpers and in the tests that reuse
 * it.
 */
private const val ESPERA = 30_000L

/** Espera a que aparezca un nodo con [texto] (o un campo con esa etiqueta). */
internal fun ComposeTestRule.esperarTexto(texto: String, substring: Boolean = false) =
    waitUntil(ESPERA) { onAllNodes(hasText(texto, substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * The node must accept text input and show etiqueta, which lets a field be found by its label.
 * onNode fails if zero or several nodes match. performTextReplacement replaces the whole content,
 * so a later call with "" clears the field.
 */
internal fun ComposeTestRule.escribir(etiqueta: String, valor: String) =
    onNode(hasSetTextAction() and hasText(etiqueta)).performTextReplacement(valor)

/** Escribe usuario (y contraseña) en LoginActivity, pulsa INGRESAR y devuelve el Intent de la pantalla que se abre. */
internal fun ComposeTestRule.ingresar(usuario: String, clave: String? = null): Intent {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // LoginActivity is started here but the next screen is not. Only its Intent is captured, and
    // the scenario is closed before returning, so the caller decides whether to launch what the
    // login asked for.
    val login = ActivityScenario.launch(LoginActivity::class.java)
    escribir("Usuario", usuario)
    if (clave != null) {
        // The password field is not present until the typed user is recognised as needing one, so
        // the test waits for it before writing.
        esperarTexto("Contraseña")
        escribir("Contraseña", clave)
    }
    onNodeWithText("INGRESAR").performClick()
    var abierta: Intent? = null
    // nextStartedActivity pops the next recorded start, so each poll consumes one Intent. Intents
    // without a component are skipped until one naming an activity appears. If none appears,
    // waitUntil throws after ESPERA, so abierta is non-null whenever the return is reached.
    waitUntil(ESPERA) { shadowOf(app).nextStartedActivity?.takeIf { it.component != null }?.let { abierta = it }; abierta != null }
    login.close()
    return abierta!!
}

/** Entra como trabajador y abre MainActivity con el Intent que dio el login. */
internal fun ComposeTestRule.entrarComoTrabajador(usuario: String): ActivityScenario<MainActivity> {
    val intent = ingresar(usuario)
    // Fails early with a clear message if the login routed the user to any screen other than
    // MainActivity.
    assertEquals(MainActivity::class.java.name, intent.component?.className)
    // MainActivity pregunta por el almacenamiento externo: Robolectric no trae ninguno si no se le da.
    ShadowEnvironment.addExternalDir("almacenamiento")
    // Reuses the exact Intent built by the login, so whatever the login put into it reaches
    // MainActivity.
    return ActivityScenario.launch(intent)
}

/** Abre el menú lateral y elige la sección [etiqueta]. */
internal fun ComposeTestRule.abrirSeccion(etiqueta: String) {
    // Opens the drawer, then waits for the entry, because it may appear only after the menu
    // content is composed.
    onNodeWithText("☰ Menú").performClick()
    esperarTexto(etiqueta)
    onNodeWithText(etiqueta).performClick()
}

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * order = 0 makes this the outer rule, so its before() runs before the Compose rule sets
     * itself up.
     */
    @get:Rule(order = 0)
    val despachador = RearmarDespachadorCompose()

    @get:Rule(order = 1)
    val regla = reglaCompose()

    @Before
    fun preparar() = PruebasServicios.reiniciar()

    @Test
    fun trabajadorEntraYGuardaSuSesion() {
        // Seeds user 101 as active with an empty permission list. The test expects the stored name
        // "Ana Torres", which does not come from this row (the row holds only status and
        // permissions).
        PruebasServicios.usuarioApp("101")
        val intent = regla.ingresar("atorres")
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val sesion = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("eltriunfo_session", Context.MODE_PRIVATE)
        assertEquals("101", sesion.getString("id_usuario", ""))
        assertEquals("Ana Torres", sesion.getString("nombre_usuario", ""))
    }

    @Test
    fun usuarioVacioDesconocidoEInactivoSonRechazados() {
        // Seeds lmena's id (102) as inactive, so the third attempt below gets "Usuario inactivo"
        // rather than "no access".
        PruebasServicios.usuarioApp("102", activo = false)
        ActivityScenario.launch(LoginActivity::class.java)
        // The first tap is made with the user field still empty.
        regla.onNodeWithText("INGRESAR").performClick()
        regla.esperarTexto("Ingresa tu usuario")
        regla.escribir("Usuario", "nadie")
        regla.onNodeWithText("INGRESAR").performClick()
        regla.esperarTexto("No tienes acceso a esta sucursal.")
        regla.escribir("Usuario", "lmena")
        regla.onNodeWithText("INGRESAR").performClick()
        regla.esperarTexto("Usuario inactivo")
        // Sin servidor de la sucursal (su dirección apunta a un puerto cerrado) el ingreso lo dice.
        val campo = SucursalApp::class.java.getDeclaredField("baseUrl").apply { isAccessible = true }
        val sucursal = SucursalActiva.TODAS.first()
        val original = sucursal.baseUrl
        // ServerSocket(0) takes a free ephemeral port and use closes it at once, so the URL points
        // at a port nothing listens on and the connection is refused.
        campo.set(sucursal, "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/api/")
        try {
            regla.escribir("Usuario", "atorres")
            regla.onNodeWithText("INGRESAR").performClick()
            regla.esperarTexto("No hay conexión con el servidor de Sucursal Uno", substring = true)
        } finally {
            // The original URL is restored even if the wait times out, because
            // SucursalActiva.TODAS outlives this test and later tests would otherwise hit the dead
            // port.
            campo.set(sucursal, original)
        }
    }

    @Test
    fun adminConContrasenaIncorrecta() {
        ActivityScenario.launch(LoginActivity::class.java)
        regla.escribir("Usuario", "ADMINPRINCIPAL")
        regla.esperarTexto("Contraseña")
        regla.escribir("Contraseña", "mala")
        regla.onNodeWithText("INGRESAR").performClick()
        regla.esperarTexto("Contraseña incorrecta")
    }

    @Test
    fun adminRegistradoSinAccesoUsuarioAbreElPanel() {
        // The row stores the salt and AdminManager.huellaDeClave("clave1", sal). A login with
        // "clave1" therefore succeeds only if the login check derives the hash the same way from
        // the stored salt.
        val sal = AdminManager.nuevaSal()
        PruebasServicios.sql(
            "INSERT INTO administradores (sucursal, idUsuario, usuario, nombre, claveHash, claveSal, permisos, accesoUsuario) VALUES (?, ?, ?, ?, ?, ?, ?, 0)",
            PruebasServicios.TRIUNFO, "103", "rvidal", "Rosa Vidal", AdminManager.huellaDeClave("clave1", sal), sal, AdminManager.PERMISO_UBICACIONES
        )
        // The notification permission is granted before the login, so the admin panel that opens
        // runs with it already present.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val intent = regla.ingresar("rvidal", "clave1")
        assertEquals(AdminActivity::class.java.name, intent.component?.className)
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("rvidal", AdminManager.obtenerUsuarioSesion(app))
        assertEquals("103", app.getSharedPreferences("eltriunfo_session", Context.MODE_PRIVATE).getString("id_usuario", ""))
    }

    @Test
    fun adminConAccesoUsuarioEligeVendedor() {
        ActivityScenario.launch(LoginActivity::class.java)
        regla.escribir("Usuario", "ADMINPRINCIPAL")
        regla.esperarTexto("Contraseña")
        regla.escribir("Contraseña", "CAMBIAR_CLAVE_ADMIN")
        regla.onNodeWithText("INGRESAR").performClick()
        // With correct main-admin credentials the login offers a VENDEDOR choice instead of
        // opening a screen right away, so the started Intent is polled after that tap and not
        // inside ingresar.
        regla.esperarTexto("VENDEDOR")
        regla.onNodeWithText("VENDEDOR").performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        var abierta: Intent? = null
        regla.waitUntil(ESPERA) { shadowOf(app).nextStartedActivity?.takeIf { it.component != null }?.let { abierta = it }; abierta != null }
        assertEquals(MainActivity::class.java.name, abierta?.component?.className)
        // La clave del administrador principal es la del ajuste eltriunfo.admin.clave, no una fija.
        PruebasServicios.conAjuste("eltriunfo.admin.clave", "otra clave") {
            assertFalse(AdminManager.validarPassword(app, "ADMINPRINCIPAL", "CAMBIAR_CLAVE_ADMIN"))
            assertTrue(AdminManager.validarPassword(app, "ADMINPRINCIPAL", "otra clave"))
        }
    }

    @Test
    fun elMenuSigueLosPermisosTrasActualizar() {
        // Permissions are a comma-separated list in usuarios_app, here "MOVIMIENTOS,MERMA" through
        // the constants' values.
        PruebasServicios.usuarioApp("101", "${PermisosTrabajador.MOVIMIENTOS},${PermisosTrabajador.MERMA}")
        regla.entrarComoTrabajador("atorres")
        regla.onNodeWithText("☰ Menú").performClick()
        regla.esperarTexto("Merma")
        // Counting nodes checks for absence without throwing, unlike
        // onNodeWithText().assertDoesNotExist() on a possibly unmerged tree.
        assertEquals(0, regla.onAllNodes(hasText("Conteo 1")).fetchSemanticsNodes().size)
        // ON DUPLICATE KEY UPDATE replaces the permission list outright, so after this the user
        // has only CONTEO_1 and Merma must disappear once the app refreshes.
        PruebasServicios.usuarioApp("101", PermisosTrabajador.CONTEO_1)
        regla.onNodeWithText("Actualizar permisos").performClick()
        regla.esperarTexto("Permisos actualizados.")
        regla.onNodeWithText("Aceptar").performClick()
        regla.onNodeWithText("☰ Menú").performClick()
        regla.esperarTexto("Conteo 1")
        assertEquals(0, regla.onAllNodes(hasText("Merma")).fetchSemanticsNodes().size)
    }
}
