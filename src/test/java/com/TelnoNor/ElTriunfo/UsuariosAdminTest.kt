/*
 * Covers the admin panel's user management: the active checkbox, permissions, zone assignment,
 * product exclusions, Conteo 2 assignment, count progress and count reports. abrirUsuario opens
 * the panel and a user's detail screen and returns the scenario, so each test wraps its UI steps
 * in use and closes the activity before checking results. Results are verified against the
 * database through sql(), against the API through RestSession, or by logging in again as the
 * affected worker. Count data is seeded with the same client functions the app uses before the
 * panel is opened.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.TelnoNor.ElTriunfo.PruebasServicios.sql
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.RestSession
import com.TelnoNor.ElTriunfo.network.guardarConteoFinalizado
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Usuarios, permisos, zonas, exclusiones, Conteo 2, avance y reportes de conteo.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class UsuariosAdminTest {
    @get:Rule(order = 0)
    val despachador = RearmarDespachadorCompose()

    @get:Rule(order = 1)
    val regla = reglaCompose()

    /**
     * Zone label used both as on-screen text and as input to claveZonaConteo, zonasIguales and
     * consultarAsignacionZona.
     */
    private val zonaA1 = "A1 - Pasillo cementos"

    @Before
    fun antes() = prepararAdmin()

    /**
     * Waits for "Guardar permisos" so the caller starts on a fully loaded user detail screen. The
     * returned scenario must be closed by the caller.
     */
    private fun abrirUsuario(nombre: String): ActivityScenario<AdminActivity> {
        val escenario = abrirPanel()
        regla.irA("Usuarios y zonas")
        regla.esperar(nombre)
        regla.onNodeWithText(nombre).performClick()
        regla.esperar("Guardar permisos")
        return escenario
    }

    @Test
    fun casillaActivoEsLaDelIngresoSinFilaDesmarcadaYDesactivadoNoEntra() {
        // Removing 102's usuarios_app row makes Luis Mena a user with no row, whose checkbox must
        // show as off.
        sql("DELETE FROM usuarios_app WHERE idUsuario='102'")
        abrirPanel().use {
            regla.irA("Usuarios y zonas")
            regla.esperar("Ana Torres")
            regla.onNode(isToggleable() and hasParent(hasText("Luis Mena"))).assertIsOff().performClick()
            // The database is polled for up to 20 s rather than assuming the write is done when
            // the click returns. singleOrNull covers the moment before the click has created the
            // row.
            regla.waitUntil(20_000) { sql("SELECT estatus FROM usuarios_app WHERE idUsuario='102'").singleOrNull()?.get(0) == "1" }
            regla.onNode(isToggleable() and hasParent(hasText("Ana Torres"))).performClick()
            regla.waitUntil(20_000) { sql("SELECT estatus FROM usuarios_app WHERE idUsuario='101'").single()[0] == "0" }
        }
        // lmena can now log in because the row was created active, while atorres was just switched
        // off.
        assertEquals(MainActivity::class.java.name, regla.ingresar("lmena").component?.className)
        ActivityScenario.launch(LoginActivity::class.java).use {
            regla.onNode(hasSetTextAction() and hasText("Usuario")).performTextInput("atorres")
            regla.onNodeWithText("INGRESAR").performClick()
            regla.esperar("Usuario inactivo")
        }
    }

    @Test
    fun permisoConcedidoApareceEnElMenuDelTrabajador() {
        abrirUsuario("Luis Mena").use {
            // Only Movimientos de materiales and Conteo 1 are clicked. The stored list must also
            // contain MERMA, PRODUCCION and USO_INTERNO, so checking the parent also checks its
            // sub-permissions.
            regla.casilla("Movimientos de materiales").performClick()
            regla.casilla("Merma").assertExists()
            regla.casilla("Conteo 1").performClick()
            regla.onNodeWithText("Guardar permisos").performClick()
            regla.esperar("Permisos guardados.")
        }
        // The stored comma-separated list is split and sorted, so the comparison does not depend
        // on the order the app writes it in.
        assertEquals(
            listOf("CONTEO_1", "MERMA", "MOVIMIENTOS", "PRODUCCION", "USO_INTERNO"),
            sql("SELECT permisos FROM usuarios_app WHERE idUsuario='102'").single()[0]!!.split(",").sorted()
        )
        regla.entrarComoTrabajador("lmena").use {
            // hasClickAction selects the menu entry itself rather than any other text that reads
            // "Conteo 1".
            regla.waitUntil(20_000) { regla.onAllNodes(hasText("Conteo 1") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            regla.onNode(hasText("Uso interno") and hasClickAction()).assertExists()
        }
    }

    @Test
    fun agregarYQuitarUnaZona() {
        abrirUsuario("Rosa Vidal").use {
            regla.esperar("Sin zonas asignadas.")
            regla.onNodeWithText("Agregar zonas").performClick()
            regla.esperar("C3 - Patio varilla")
            regla.onNodeWithText("C3 - Patio varilla").performClick()
            regla.onNodeWithText("Agregar").performClick()
            regla.esperar("Zona(s) agregada(s): 1")
            // Zone "C3 - Patio varilla" is expected to have location id 13 in the stub API.
            assertEquals(listOf("13"), runBlocking { RestSession.obtenerUsuarioUbicaciones("103") }.map { it.idUbicacion })

            // The checkbox is found as a sibling of the zone's text. "Dar de baja (1)" shows the
            // count of selected zones.
            regla.onNode(isToggleable() and hasAnySibling(hasText("C3 - Patio varilla"))).performClick()
            regla.onNodeWithText("Dar de baja (1)").performClick()
            regla.esperar("Zona(s) dada(s) de baja")
            assertTrue(runBlocking { RestSession.obtenerUsuarioUbicaciones("103") }.isEmpty())
        }
    }

    @Test
    fun productoExcluidoQuedaFueraDelConteoDeEsaZona() {
        abrirUsuario("Ana Torres").use {
            regla.esperar(zonaA1)
            // Index 0 takes the first zone's button, which must be A1 since the exclusion is
            // expected under location 11.
            regla.onAllNodesWithText("Excluir")[0].performClick()
            regla.esperar("Cemento gris 50 kg")
            regla.onNodeWithText("7501000000011 - Cemento gris 50 kg").performClick()
            regla.onNodeWithText("Guardar").performClick()
            regla.esperar("Productos excluidos en $zonaA1: 1")
        }
        assertEquals(listOf(listOf("11", "5001")), sql("SELECT idUbicacion, idProducto FROM exclusiones WHERE idUsuario='101'"))
        // cargarExcluidos, given the zone name, must read back the same product id 5001 that was
        // stored.
        assertEquals(setOf("5001"), runBlocking { cargarExcluidos("101", mutableStateOf(zonaA1)) })
    }

    @Test
    fun conteo2DeUnaZonaAsignadoAOtroUsuario() {
        abrirUsuario("Ana Torres").use {
            regla.esperar(zonaA1)
            regla.onAllNodesWithText("Asignar")[0].performClick()
            regla.esperar("¿Quién hace el Conteo 2 de esta zona?")
            regla.onNodeWithText("Luis Mena").performClick()
            regla.esperar("Conteo 2: Luis Mena")
            // Queried from Luis Mena's side (102), the assignment must point to Ana Torres (101)
            // as the principal user.
            val asignacion = runBlocking { consultarAsignacionZona("102", zonaA1) }
            assertEquals("101", asignacion?.conteo2DeOtro?.idUsuarioPrincipal)
            regla.onNodeWithText("Quitar").performClick()
            regla.esperar("Asignación de Conteo 2 quitada.")
        }
        assertTrue(sql("SELECT zona FROM asignacion_conteo2").isEmpty())
    }

    @Test
    fun avanceDelConteoTrasContarUnoDeDosProductos() {
        runBlocking {
            subirRegistroConteo(
                RegistroInventario("r1", "7501000000011", "Cemento gris 50 kg", "40", "38", -2.0, System.currentTimeMillis()),
                "101", "1", claveZonaConteo(zonaA1), mutableSetOf()
            )
        }
        // The zone total is taken from the stub inventory instead of hardcoded. For example, with
        // total = 2 the screen must read "Escaneados: 1 de 2 · Pendientes: 1" and show exactly one
        // PENDIENTE.
        val total = runBlocking { RestSession.obtenerInventario() }.count { zonasIguales(it.zona, zonaA1) }
        abrirUsuario("Ana Torres").use {
            regla.esperar(zonaA1)
            regla.onAllNodesWithText("Progreso")[0].performClick()
            regla.esperar("Escaneados: 1 de $total · Pendientes: ${total - 1}")
            regla.onNodeWithText("ESCANEADO").assertExists()
            regla.onAllNodesWithText("PENDIENTE").assertCountEquals(total - 1)
            regla.onNodeWithText("Dif: -2").assertExists()
        }
    }

    @Test
    fun reportePorZonaConDetalleDeConteo1YConteo2() {
        val zona = claveZonaConteo(zonaA1)
        fun registro(codigo: String, nombre: String, fisica: String, dif: Double?) =
            BdTriunfoClient.RegistroConteoRemoto("r$codigo", "101", "", zona, codigo, nombre, "40", fisica, dif, 1L)
        runBlocking {
            BdTriunfoClient.guardarConteoFinalizado("101", zona, "1",
                listOf(registro("7501000000011", "Cemento gris 50 kg", "38", -2.0), registro("7501000000028", "Mortero 25 kg", "", null)),
                "101", "Ana Torres")
        }
        abrirUsuario("Ana Torres").use {
            regla.onNodeWithText("Reportes de conteo").performClick()
            // After Conteo 1 the report lists both products under Ana Torres, with Conteo 2 still
            // missing, and the uncounted product shows as "Sin contar".
            regla.esperar("2 productos · Ana Torres")
            regla.onNodeWithText("Conteo 2: sin registrar").assertExists()
            regla.onNodeWithText(zona).performClick()
            regla.esperar("Diferencia: -2")
            regla.onNodeWithText("Sin contar").assertExists()
            regla.onNodeWithText("CONTEO 2").assertDoesNotExist()

            runBlocking {
                // Conteo 2 is saved while the report is open. The screen is left twice and
                // reopened, so the report is loaded again and now shows Luis Mena's single product
                // with difference 0.
                BdTriunfoClient.guardarConteoFinalizado("101", zona, "2",
                    listOf(registro("7501000000011", "Cemento gris 50 kg", "40", 0.0)), "102", "Luis Mena")
            }
            regla.onNodeWithText("◀ Volver").performClick()
            regla.onNodeWithText("◀ Volver").performClick()
            regla.onNodeWithText("Reportes de conteo").performClick()
            regla.esperar("1 productos · Luis Mena")
            regla.onNodeWithText(zona).performClick()
            regla.esperar("CONTEO 2")
            regla.onNodeWithText("Diferencia: 0").assertExists()
        }
    }
}
