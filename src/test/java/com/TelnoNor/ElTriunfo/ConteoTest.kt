/*
 * UI tests of a worker's Conteo 1 in MainActivity against the stubbed API and test database. User
 * 101 gets both count permissions before each test, and abrirConteo1 logs in as atorres, opens
 * zone A1 and starts the count. capturar enters a code, quantity in packages and pieces per
 * package, and saves. Assertions poll the database because records are uploaded asynchronously.
 * The scenario is kept in escenario so tests can reach the activity and @After can close it.
 */
package com.TelnoNor.ElTriunfo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Conteo 1 de una zona desde el menú del trabajador, con la API de stubs/ y la BD capp.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class ConteoTest {
    @get:Rule(order = 0)
    val despachador = RearmarDespachadorCompose()

    @get:Rule(order = 1)
    val regla = reglaCompose()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private var escenario: ActivityScenario<MainActivity>? = null
    private val cemento = "7501000000011"
    private val mortero = "7501000000028"

    @Before
    fun preparar() {
        PruebasServicios.reiniciar()
        PruebasServicios.usuarioApp("101", permisos = "CONTEO_1,CONTEO_2")
    }

    @After
    fun cerrar() {
        escenario?.close()
    }

    /**
     * Reads the first column of the first row as an Int; it throws if the query returns no row or
     * a null.
     */
    private fun contar(sql: String, vararg parametros: Any?): Int =
        PruebasServicios.sql(sql, *parametros)[0][0]!!.toInt()

    /**
     * All waits allow up to 60,000 ms.
     */
    private fun esperar(condicion: () -> Boolean) = regla.waitUntil(60_000, condicion)

    private fun esperarTexto(texto: String) = regla.esperarTexto(texto, substring = true)

    private fun clic(texto: String) = regla.onNodeWithText(texto).performClick()

    /** Ana (atorres) entra desde el login, abre Conteo 1 en el menú, elige la zona A1 e inicia su conteo. */
    private fun abrirConteo1() {
        escenario = regla.entrarComoTrabajador("atorres")
        clic("☰ Menú")
        esperar { regla.onAllNodes(hasText("Conteo 1")).fetchSemanticsNodes().isNotEmpty() }
        clic("Conteo 1")
        esperarTexto("A1 - Pasillo cementos")
        clic("A1 - Pasillo cementos")
        clic("Abrir Conteo 1")
        esperarTexto("Iniciar")
        clic("Iniciar")
        // The count is taken as started once an enabled Buscar node exists.
        esperar { regla.onAllNodes(hasText("Buscar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Counted stock is packages × pieces per package, so 3 and 10 give 30. textoEsperado is what
     * must appear after the search: the quantity field by default, or another text such as E-1001
     * for cement.
     */
    private fun capturar(codigo: String, paquetes: String, piezas: String, textoEsperado: String = "Paquetes") {
        regla.escribir("Código", codigo)
        clic("Buscar")
        esperarTexto(textoEsperado)
        regla.escribir("Paquetes", paquetes)
        regla.escribir("Piezas por paquete", piezas)
        clic("Guardar")
    }

    /**
     * Counts the rows Ana has uploaded for Conteo 1 in zone A1.
     */
    private fun registrosSubidos() =
        contar("SELECT COUNT(*) FROM registros_conteo WHERE idUsuario='101' AND tipoConteo='1' AND zona='A1'")

    /**
     * Counts two products, finalizes, and checks the finalized rows, closure, history,
     * finalization record, cleared pending rows and local prefs, plus the shared workbook.
     */
    @Test
    fun contarDosProductosYFinalizarDejaLibroYCierreEnLaBd() {
        abrirConteo1()
        capturar(cemento, "3", "10", textoEsperado = "E-1001")
        esperar { registrosSubidos() == 1 }
        capturar(mortero, "2", "6")
        esperar { registrosSubidos() == 2 }
        assertEquals("30", PruebasServicios.sql("SELECT exsFisica FROM registros_conteo WHERE codigo=?", cemento)[0][0])

        clic("Finalizar conteo")
        clic("Finalizar")
        esperar { regla.onAllNodes(hasText("Abrir Conteo 1")).fetchSemanticsNodes().isNotEmpty() }
        val finalizados = PruebasServicios.sql(
            "SELECT codigo, exsFisica, diferencia FROM conteos_finalizados WHERE idUsuario='101' AND zona='A1' AND tipoConteo='1' ORDER BY codigo")
        // Mortar is 2 × 6 = 12 with difference 0; cement is 30 with difference -10, which matches
        // a system stock of 40 if the difference is counted minus system.
        assertEquals(listOf(listOf(cemento, "30", "-10"), listOf(mortero, "12", "0")), finalizados)
        assertEquals(1, contar("SELECT COUNT(*) FROM conteos_cierres WHERE idUsuario='101' AND zona='A1' AND tipoConteo='1'"))
        assertEquals(2, contar("SELECT COUNT(*) FROM historial_conteos_detalle d JOIN historial_conteos h ON h.id=d.idHistorial WHERE h.idUsuario='101' AND h.tipoConteo='1'"))
        assertEquals(1, contar("SELECT COUNT(*) FROM finalizaciones WHERE idUsuario='101' AND tipoConteo='1'"))
        assertEquals(0, registrosSubidos())
        assertTrue(cargarRegistrosGuardados(context, "eltriunfo_registros_conteo1").isEmpty())

        // El libro se ofrece para compartir por el FileProvider y trae los productos contados y los no contados de la zona.
        var compartir: Intent? = null
        escenario!!.onActivity { actividad ->
            compartir = generateSequence { shadowOf(actividad).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        }
        // The shared file's URI sits in the EXTRA_STREAM of the intent wrapped by the chooser.
        @Suppress("DEPRECATION")
        val uri = compartir!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.TelnoNor.ElTriunfo.fileprovider", uri.authority)
        // single fails unless exactly one .xlsx file is in the conteos cache folder.
        val libro = File(context.cacheDir, "conteos").listFiles()!!.single { it.name.endsWith(".xlsx") }
        val hoja = ZipFile(libro).use { zip -> zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).reader().readText() }
        // The sheet also lists a zone product that was not counted, by code and by name.
        listOf(cemento, mortero, "7501000000066", "Cal hidratada").forEach { assertTrue(it, hoja.contains(it)) }
    }

    /**
     * A row uploaded today from another phone holds 10 counted; capturing 3 × 5 = 15 triggers the
     * warning, and Sumar adds into that row (10 + 15 = 25) without creating a new one.
     */
    @Test
    fun registroDeHoyDeOtroTelefonoAvisaYaEscaneadoYSumaAlGuardar() {
        abrirConteo1()
        PruebasServicios.sql(
            "INSERT INTO registros_conteo (sucursal, registroId, idUsuario, tipoConteo, zona, codigo, nombre, exsSistema, exsFisica, diferencia, fechaMillis) " +
                "VALUES (?, 'otro-telefono', '101', '1', 'A1', ?, 'Cemento gris 50 kg', '40', '10', -30, ?)",
            PruebasServicios.TRIUNFO, cemento, System.currentTimeMillis())
        capturar(cemento, "3", "5")
        esperarTexto("ya fue escaneado hoy en otro dispositivo")
        clic("Sumar")
        esperar { PruebasServicios.sql("SELECT exsFisica FROM registros_conteo WHERE registroId='otro-telefono'")[0][0] == "25" }
        assertEquals(1, registrosSubidos())
    }

    /**
     * An exclusion makes mortar invalid for user 101 in this zone; an empty code and the excluded
     * code are both rejected, and deleting a saved record removes it remotely and locally.
     */
    @Test
    fun codigoVacioOExcluidoSeRechazaYUnRegistroSeElimina() {
        PruebasServicios.sql("INSERT INTO exclusiones (sucursal, idUsuario, idUbicacion, idProducto, codigoInterno) VALUES (?, '101', '11', '5002', ?)",
            PruebasServicios.TRIUNFO, mortero)
        abrirConteo1()
        clic("Buscar")
        esperarTexto("Escribe o escanea un código.")
        regla.escribir("Código", mortero)
        clic("Buscar")
        esperarTexto("El código $mortero no es un producto de la zona")

        capturar(cemento, "1", "4")
        esperar { registrosSubidos() == 1 }
        clic("Registros guardados")
        esperarTexto("Eliminar")
        clic("Eliminar")
        esperar { registrosSubidos() == 0 }
        esperar { cargarRegistrosGuardados(context, "eltriunfo_registros_conteo1").isEmpty() }
    }

    @Test
    fun escanerAbreYCierraConRegresarYConCancelar() {
        // Camera permission is granted up front so the scanner opens without a permission prompt.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        abrirConteo1()
        clic("Escanear")
        esperarTexto("Cancelar")
        // The back press must close the scanner just as Cancelar does, returning to the Escanear
        // button.
        escenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        esperarTexto("Escanear")
        clic("Escanear")
        esperarTexto("Cancelar")
        clic("Cancelar")
        esperarTexto("Escanear")
    }
}
