/*
 * Robolectric Compose tests of the admin panel. prepararAdmin resets the test services, seeds app
 * users 101–103 and syncs AdminManager; abrirPanel then stores a session and launches
 * AdminActivity. Each test finds nodes by visible text, acts on them, and checks results through
 * sql against the shared test database. Some tests also read AdminManager password checks or
 * SucursalActiva state. The top-level helpers are internal, so other test classes in the package
 * can reuse them.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.TelnoNor.ElTriunfo.PruebasServicios.CEDIS
import com.TelnoNor.ElTriunfo.PruebasServicios.TRIUNFO
import com.TelnoNor.ElTriunfo.PruebasServicios.sql
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import com.TelnoNor.ElTriunfo.network.SucursalApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

/**
 * A getter, so each read asks ApplicationProvider for the current application context instead of
 * caching one.
 */
internal val contexto: Context get() = ApplicationProvider.getApplicationContext()

/** Servicios limpios y la lista de administradores en memoria al día con la BD vacía. */
internal fun prepararAdmin() {
    PruebasServicios.reiniciar()
    // These three ids are the users the panel lists; the assertions show that 102 is Luis Mena
    // with login lmena.
    listOf("101", "102", "103").forEach { PruebasServicios.usuarioApp(it) }
    // runBlocking makes the sync finish before the test body opens any screen.
    runBlocking { AdminManager.sincronizar(contexto) }
}

/** Abre el panel de administración con la sesión del administrador dado. */
internal fun abrirPanel(usuario: String = "ADMINPRINCIPAL", nombre: String = "Admin Principal"): ActivityScenario<AdminActivity> {
    // Both the session user and name are saved before the launch, so the activity finds them when
    // it starts.
    AdminManager.guardarUsuarioSesion(contexto, usuario)
    AdminManager.guardarNombreSesion(contexto, nombre)
    return ActivityScenario.launch(AdminActivity::class.java)
}

/**
 * Polls for up to segundos × 1000 ms (20 s → 20,000 ms) until some node contains the text as a
 * substring; waitUntil throws if time runs out.
 */
internal fun ComposeTestRule.esperar(texto: String, segundos: Long = 20) =
    waitUntil(segundos * 1000) { onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Elemento del menú lateral (o botón con ese texto). */
internal fun ComposeTestRule.menu(texto: String) = onNode(hasText(texto) and hasClickAction())

/**
 * Opens the side menu, waits for idle so the menu items exist, clicks the section, then waits
 * again so the new section is composed before the caller continues.
 */
internal fun ComposeTestRule.irA(seccion: String) {
    onNodeWithText("☰ Menú").performClick()
    waitForIdle()
    menu(seccion).performClick()
    waitForIdle()
}

/** Fila con casilla (permisos) por su texto. */
internal fun ComposeTestRule.casilla(texto: String) = onNode(hasText(texto) and hasAnyChild(isToggleable()))

/**
 * Matches only nodes inside a dialog, which separates a confirm button from a row button with the
 * same label.
 */
internal fun ComposeTestRule.enDialogo(texto: String) = onNode(hasText(texto) and hasAnyAncestor(isDialog()))

/**
 * Writes the admin row directly with a fresh salt and AdminManager's own hash, so validarPassword
 * later accepts the same clave; the branch is always TRIUNFO and accesoUsuario always 1.
 */
internal fun insertarAdmin(id: String, usuario: String, nombre: String, clave: String, permisos: String) {
    val sal = AdminManager.nuevaSal()
    sql("INSERT INTO administradores (sucursal, idUsuario, usuario, nombre, claveHash, claveSal, permisos, accesoUsuario) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, 1)", TRIUNFO, id, usuario, nombre, AdminManager.huellaDeClave(clave, sal), sal, permisos)
}

// Administradores, sesión de administrador, bloqueo sin conexión y aviso de versión.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class AdminTest {
    /**
     * Order 0 makes this the outer rule, so it wraps the compose rule declared next.
     */
    @get:Rule(order = 0)
    val despachador = RearmarDespachadorCompose()

    @get:Rule(order = 1)
    val regla = reglaCompose()

    @Before
    fun antes() = prepararAdmin()

    /**
     * Covers promoting a listed user to admin: an empty password is rejected, then a valid one is
     * saved, and the new admin can log in with it.
     */
    @Test
    fun usuarioSeHaceAdministradorYEntraConSuClave() {
        abrirPanel().use {
            regla.esperar("Luis Mena")
            regla.onNodeWithText("Luis Mena").performClick()
            regla.esperar("Nuevo administrador")
            regla.onNodeWithText("Guardar").performClick()
            regla.esperar("La contraseña no puede estar vacía.")
            // Proves the empty-password rejection wrote no row.
            assertTrue(sql("SELECT idUsuario FROM administradores").isEmpty())
            regla.onNode(hasSetTextAction()).performTextInput("clave9")
            regla.onNodeWithText("Guardar").performClick()
            regla.esperar("Luis Mena ahora es administrador.")
        }
        // A new admin gets both permissions and user access by default, as stored in the row.
        assertEquals(
            listOf("lmena", "UBICACIONES,MOVIMIENTOS DE MATERIALES", "1"),
            sql("SELECT usuario, permisos, accesoUsuario FROM administradores WHERE sucursal=? AND idUsuario='102'", TRIUNFO).single()
        )
        ActivityScenario.launch(LoginActivity::class.java).use {
            regla.onNode(hasSetTextAction() and hasText("Usuario")).performTextInput("lmena")
            // Waits for the password field to be present before typing into it.
            regla.esperar("Contraseña")
            regla.onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput("otra")
            regla.onNodeWithText("INGRESAR").performClick()
            // A wrong password must show the error; the same field is then replaced, not appended
            // to.
            regla.esperar("Contraseña incorrecta")
            regla.onNode(hasSetTextAction() and hasText("Contraseña")).performTextReplacement("clave9")
            regla.onNodeWithText("INGRESAR").performClick()
            // The mode prompt shows only after a login that the stored hash accepts.
            regla.esperar("¿Cómo deseas ingresar?")
        }
    }

    /**
     * Editing unticks one of two permissions and user access, which leaves permisos = UBICACIONES
     * and accesoUsuario = 0; the password change again rejects an empty value before accepting
     * nueva7.
     */
    @Test
    fun editarPermisosAccesoYClaveYQuitarAdministrador() {
        insertarAdmin("102", "lmena", "Luis Mena", "clave9", "UBICACIONES,MOVIMIENTOS DE MATERIALES")
        abrirPanel().use {
            regla.esperar("Permisos: Usuarios y zonas, Movimientos de materiales")
            regla.onNodeWithText("Editar").performClick()
            regla.esperar("Editar administrador")
            regla.casilla("Movimientos de materiales").performClick()
            regla.casilla("Acceso como usuario (vendedor)").performClick()
            regla.onNodeWithText("Cambiar contraseña").performClick()
            regla.onNodeWithText("Guardar").performClick()
            regla.esperar("La contraseña no puede estar vacía.")
            regla.onNode(hasSetTextAction()).performTextInput("nueva7")
            regla.onNodeWithText("Guardar").performClick()
            regla.esperar("Cambios guardados de Luis Mena.")
            assertEquals(listOf("UBICACIONES", "0"), sql("SELECT permisos, accesoUsuario FROM administradores WHERE idUsuario='102'").single())
            assertTrue(AdminManager.validarPassword(contexto, "lmena", "nueva7"))
            // The old password must stop working once the new one is saved.
            assertTrue(!AdminManager.validarPassword(contexto, "lmena", "clave9"))
            // La clave guardada cifrada solo se lee con la llave del ajuste eltriunfo.llave.claves.
            val cifrada = sql("SELECT claveCifrada FROM administradores WHERE idUsuario='102'").single().single()!!
            assertEquals("nueva7", AdminManager.descifrarClave(cifrada))
            // conAjuste runs the block with a different key; decryption then gives an empty string
            // rather than throwing.
            assertEquals("", PruebasServicios.conAjuste("eltriunfo.llave.claves", "otra llave") { AdminManager.descifrarClave(cifrada) })

            regla.onNodeWithText("Quitar").performClick()
            regla.esperar("¿Quitar a Luis Mena como administrador?")
            // The row and the confirmation dialog both have a Quitar button, so the click is
            // limited to the dialog.
            regla.enDialogo("Quitar").performClick()
            regla.esperar("Luis Mena ya no es administrador.")
        }
        // Checked after the scenario closes: removal deletes the only admin row.
        assertTrue(sql("SELECT idUsuario FROM administradores").isEmpty())
    }

    /**
     * An admin with limited permissions sees only those sections, picks up database changes only
     * after Actualizar permisos, and the activity finishes once the admin row is gone.
     */
    @Test
    fun actualizarPermisosAplicaLaBdYCierraSiYaNoEsAdministrador() {
        insertarAdmin("102", "lmena", "Luis Mena", "clave9", "UBICACIONES,MOVIMIENTOS DE MATERIALES")
        // prepararAdmin synced with an empty table, so this second sync is what puts lmena into
        // the in-memory admin list.
        runBlocking { AdminManager.sincronizar(contexto) }
        abrirPanel("lmena", "Luis Mena").use { escenario ->
            regla.esperar("Rosa Vidal")
            // Without the matching permission the Administradores menu entry must not exist.
            regla.onNode(hasText("Administradores") and hasClickAction()).assertDoesNotExist()
            regla.irA("Movimientos de materiales")
            regla.esperar("Avisos de movimientos nuevos")

            // The database changes behind the open screen; the UI must keep the old permissions
            // until the refresh.
            sql("UPDATE administradores SET permisos='UBICACIONES' WHERE idUsuario='102'")
            regla.onNodeWithText("☰ Menú").performClick()
            regla.menu("Actualizar permisos").performClick()
            regla.esperar("Permisos actualizados.")
            regla.menu("Movimientos de materiales").assertDoesNotExist()
            regla.onNodeWithText("Avisos de movimientos nuevos").assertDoesNotExist()

            sql("DELETE FROM administradores")
            // The menu is not reopened here; the test relies on it still being open after the
            // previous refresh.
            regla.menu("Actualizar permisos").performClick()
            var actividad: AdminActivity? = null
            // onActivity hands over the live activity so isFinishing can be polled for up to
            // 20,000 ms.
            escenario.onActivity { actividad = it }
            regla.waitUntil(20_000) { actividad?.isFinishing == true }
        }
    }

    /**
     * Errors of the active branch are listed newest first by fechaMillis (2,000 before 1,000), and
     * the other branch's row appears only after switching branches.
     */
    @Test
    fun registroDeErroresDelMasRecienteYDatosDeOtraSucursal() {
        val insertar = "INSERT INTO errores_app (sucursal, fechaMillis, origen, mensaje) VALUES (?, ?, ?, ?)"
        sql(insertar, TRIUNFO, 1_000L, "Login", "Fallo viejo")
        sql(insertar, TRIUNFO, 2_000L, "Conteo", "Fallo nuevo")
        sql(insertar, CEDIS, 3_000L, "Merma", "Fallo de cedis")
        abrirPanel().use {
            regla.irA("Errores de la app")
            regla.esperar("Fallo viejo")
            // Texts are collected in semantics tree order, so the assertion checks both which
            // errors are shown and their order.
            val textos = regla.onAllNodes(hasText("Fallo", substring = true)).fetchSemanticsNodes()
                .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
            assertEquals(listOf("Fallo nuevo", "Fallo viejo"), textos)

            regla.onNodeWithText("☰ Menú").performClick()
            // Choosing the other branch in the menu must show its error, a banner, and hide the
            // first branch's errors.
            regla.menu("Sucursal Dos").performClick()
            regla.esperar("Fallo de cedis")
            regla.esperar("Viendo datos de Sucursal Dos")
            regla.onNodeWithText("Fallo nuevo").assertDoesNotExist()
        }
        // Checked after the scenario closes: viewing the other branch must not remain active.
        assertTrue(!SucursalActiva.viendoOtra)
    }

    /**
     * With the first branch pointed at a closed local port the panel shows a no-connection
     * message, and it clears once something listens on that port.
     */
    @Test
    fun bloqueoSinConexionHastaQueElServidorResponde() {
        // Opening and closing a ServerSocket on port 0 yields a free port with nothing listening
        // on it.
        val puerto = ServerSocket(0).use { it.localPort }
        // baseUrl is written through reflection on the first SucursalApp of SucursalActiva.TODAS;
        // the original value is kept for restoring.
        val campo = SucursalApp::class.java.getDeclaredField("baseUrl").apply { isAccessible = true }
        val sucursal = SucursalActiva.TODAS.first()
        val original = sucursal.baseUrl
        campo.set(sucursal, "http://127.0.0.1:$puerto/api/")
        try {
            abrirPanel().use {
                regla.esperar("Sin conexión con el servidor de Sucursal Uno")
                // Starts listening on the same loopback port, backlog 50, for as long as the inner
                // block runs.
                ServerSocket(puerto, 50, InetAddress.getByName("127.0.0.1")).use {
                    // Advances the compose clock by 11,000 ms so time-based work runs without a
                    // real wait; the test then allows up to 30 s for every Sin conexión text to
                    // disappear.
                    regla.mainClock.advanceTimeBy(11_000)
                    regla.waitUntil(30_000) {
                        regla.onAllNodes(hasText("Sin conexión", substring = true)).fetchSemanticsNodes().isEmpty()
                    }
                }
            }
        } finally {
            // Restored in finally so later tests see the real base URL even when an assertion
            // fails.
            campo.set(sucursal, original)
        }
    }

    /**
     * A row with the installed versionName shows no notice; a mandatory 99.0 row shows the notice
     * with its notes, no postpone button, and opens the APK URL.
     */
    @Test
    fun avisoDeVersionNuevaObligatoriaYNingunoConLaMisma() {
        // versionName may be null, in which case the empty string is used.
        val instalada = contexto.packageManager.getPackageInfo(contexto.packageName, 0).versionName ?: ""
        val insertar = "INSERT INTO versiones_app (sucursal, versionName, apk, notas, obligatoria) VALUES (?, ?, ?, ?, ?)"
        sql(insertar, TRIUNFO, instalada, "http://127.0.0.1:1/igual.apk", "Igual", 0)
        abrirPanel().use {
            regla.esperar("Rosa Vidal")
            regla.onNodeWithText("Nueva versión", substring = true).assertDoesNotExist()
        }
        sql(insertar, TRIUNFO, "99.0", "http://127.0.0.1:1/nueva.apk", "Cambios importantes", 1)
        abrirPanel().use { escenario ->
            regla.esperar("Nueva versión 99.0")
            regla.esperar("Cambios importantes")
            // The mandatory flag is 1 here, and the test requires that the dialog then offers no
            // Más tarde.
            regla.onNodeWithText("Más tarde").assertDoesNotExist()
            regla.onNodeWithText("Actualizar").performClick()
            escenario.onActivity {
                // Robolectric records started activities instead of running them, so the intent
                // can be read without any download from port 1.
                val abierto = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, abierto.action)
                assertEquals("http://127.0.0.1:1/nueva.apk", abierto.dataString)
            }
        }
    }
}
