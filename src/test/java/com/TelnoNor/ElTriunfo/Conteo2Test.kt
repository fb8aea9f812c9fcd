/*
 * Exercises Conteo 2 without UI. abrirConteo2 calls abrirConteoSeleccionado with both menu actions
 * and the states held in an Estados, then returns those states so tests read the outcome. SQL
 * helpers seed Ana's finished Conteo 1 in zone A1 and the assignment of her Conteo 2 to Luis. The
 * second test continues through guardarConteo and checks the database, prefs and the generated
 * workbook.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.UUID
import java.util.zip.ZipFile
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Conteo 2: apertura por abrirConteoSeleccionado con AbrirConteo2Action/AbrirComoSiempreAction del menú, asignación y libro de dos conteos.
@RunWith(RobolectricTestRunner::class)
class Conteo2Test {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every call in this class uses the CONTEO_2 prefs key.
     */
    private val prefsKey = prefsKeyDeConteo("CONTEO_2")
    private val cemento = "7501000000011"
    private val mortero = "7501000000028"

    /** Los estados que el menú del trabajador pasa al abrir un conteo. */
    private class Estados {
        val zona = mutableStateOf("A1 - Pasillo cementos")
        val conteoActivo = mutableStateOf<String?>(null)
        val mensajeConteoAbierto = mutableStateOf("")
        val bloqueo = mutableStateOf<String?>(null)
        val asignacion = mutableStateOf<AsignacionZonaUsuario?>(null)
        val mensajeAsignacion = mutableStateOf<String?>(null)
        val principal = mutableStateOf<BdTriunfoClient.AsignacionConteo2?>(null)
        val paraIniciar = mutableStateOf<String?>(null)
        val dialogoIniciar = mutableStateOf(false)
    }

    @Before
    fun preparar() {
        // Each test starts from reset services, so rows seeded by one test do not reach the next.
        PruebasServicios.reiniciar()
    }

    private fun abrirConteo2(idUsuario: String) = Estados().also { e ->
        runBlocking {
            coroutineScope {
                abrirConteoSeleccionado(
                    obtenerZonaConteoAbierto(context, prefsKey).isNotBlank(), context, prefsKey, idUsuario, "2", "Conteo 2", "CONTEO_2",
                    AbrirConteo2Action(context, prefsKey, this, idUsuario, "CONTEO_2", e.zona, e.bloqueo,
                        e.asignacion, e.mensajeAsignacion, e.conteoActivo, e.principal, e.paraIniciar, e.dialogoIniciar),
                    AbrirComoSiempreAction(context, prefsKey, idUsuario, "CONTEO_2", this, e.conteoActivo, e.zona,
                        e.bloqueo, e.paraIniciar, e.dialogoIniciar),
                    e.zona, e.mensajeConteoAbierto
                )
            }
        }
    }

    /**
     * Each Triple becomes a finished Conteo 1 row for user 101 in A1 with registroId c1-<codigo>
     * and exsSistema 0; one closure row is always added, so with no arguments Conteo 1 counts as
     * closed with no products.
     */
    private fun cerrarConteo1DeAna(vararg filas: Triple<String, String, Double>) {
        filas.forEach { (codigo, fisica, diferencia) ->
            PruebasServicios.sql("INSERT INTO conteos_finalizados (sucursal, idUsuario, zona, tipoConteo, registroId, codigo, nombre, exsSistema, exsFisica, diferencia, fechaMillis) " +
                "VALUES (?, '101', 'A1', '1', ?, ?, '', '0', ?, ?, 1)", PruebasServicios.TRIUNFO, "c1-$codigo", codigo, fisica, diferencia)
        }
        PruebasServicios.sql("INSERT INTO conteos_cierres (sucursal, idUsuario, zona, tipoConteo, fechaFinalizacion) VALUES (?, '101', 'A1', '1', ?)",
            PruebasServicios.TRIUNFO, System.currentTimeMillis())
    }

    /**
     * Assigns zone A1's Conteo 2 of principal 101 (Ana Torres) to user 102 (Luis Mena).
     */
    private fun asignarConteo2DeAnaALuis() = PruebasServicios.sql(
        "INSERT INTO asignacion_conteo2 (sucursal, idUsuarioPrincipal, nombrePrincipal, zona, idUsuarioConteo2, nombreConteo2) " +
            "VALUES (?, '101', 'Ana Torres', 'A1', '102', 'Luis Mena')", PruebasServicios.TRIUNFO)

    /**
     * Conteo 2 is blocked until Conteo 1 is closed; after that the start dialog opens for
     * CONTEO_2. Once the count is assigned to someone else, the principal gets a message naming
     * the assignee.
     */
    @Test
    fun conteo2ExigeConteo1FinalizadoYRespetaLaAsignacion() {
        val sinConteo1 = abrirConteo2("101")
        assertTrue(sinConteo1.bloqueo.value!!.contains("no se ha realizado el Conteo 1"))
        assertFalse(sinConteo1.dialogoIniciar.value)

        cerrarConteo1DeAna()
        val conConteo1 = abrirConteo2("101")
        assertNull(conConteo1.bloqueo.value)
        assertTrue(conConteo1.dialogoIniciar.value)
        assertEquals("CONTEO_2", conConteo1.paraIniciar.value)

        asignarConteo2DeAnaALuis()
        assertEquals("El Conteo 2 de esta zona le corresponde a Luis Mena.", abrirConteo2("101").mensajeAsignacion.value)
    }

    @Test
    fun conteo2HechoPorOtroSeGuardaBajoElPrincipalConLibroDeDosConteos() {
        // Cement is square in Conteo 1 (40 counted, difference 0) and mortar is 2 short (10, -2).
        cerrarConteo1DeAna(Triple(cemento, "40", 0.0), Triple(mortero, "10", -2.0))
        asignarConteo2DeAnaALuis()
        val e = abrirConteo2("102")
        // Opening as 102 resolves the assignment to principal 101.
        assertEquals("101", e.principal.value!!.idUsuarioPrincipal)
        assertTrue(e.dialogoIniciar.value)
        // "Iniciar" del menú: el dueño del Conteo 2 queda en prefs y el conteo se activa.
        guardarDuenoConteo2(context, "101", "Ana Torres")
        e.conteoActivo.value = "CONTEO_2"

        runBlocking {
            // El cemento quedó cuadrado en el Conteo 1 y no se ofrece; Luis cuenta el mortero como la pantalla de conteo.
            assertEquals(setOf(cemento), cargarCuadradosC1("102", "101", "CONTEO_2", e.zona.value))
            // The mortar record has 12 in system and 12 counted, so its difference is 0.
            val registro = RegistroInventario(UUID.randomUUID().toString(), mortero, "Mortero 25 kg", "12", "12", 0.0, System.currentTimeMillis())
            guardarOActualizarRegistro(context, registro, prefsKey)
            subirRegistroConteo(registro, "102", "2", claveZonaConteo(e.zona.value), mutableSetOf(registro.id))

            val archivo = mutableStateOf<File?>(null)
            // archivo receives the generated workbook; the assertions show the finalized rows and
            // the closure are written under principal 101, Luis's uploaded rows are deleted, and
            // the owner and active count are cleared.
            guardarConteo(true, context, prefsKey, true, SimpleDateFormat("dd/MM/yyyy HH:mm"), "Luis Mena", "101", "Ana Torres",
                "102", e.zona, obtenerDuenoConteo2(context), e.conteoActivo, archivo, mutableStateOf(null))

            assertEquals(listOf(listOf("101", mortero, "12")), PruebasServicios.sql(
                "SELECT idUsuario, codigo, exsFisica FROM conteos_finalizados WHERE tipoConteo='2' AND zona='A1'"))
            assertEquals(1, PruebasServicios.sql("SELECT * FROM conteos_cierres WHERE idUsuario='101' AND tipoConteo='2'").size)
            assertEquals(0, PruebasServicios.sql("SELECT * FROM registros_conteo WHERE idUsuario='102'").size)
            assertNull(obtenerDuenoConteo2(context))
            assertNull(e.conteoActivo.value)

            // Libro de dos conteos: mortero 10 en el Conteo 1 y 12 en el 2; el cemento cuadrado pasa con sus 40.
            val hoja = ZipFile(archivo.value!!).use { it.getInputStream(it.getEntry("xl/worksheets/sheet1.xml")).reader().readText() }
            // Splits the sheet into row fragments and keys each by the product code it contains;
            // fragments with neither code map to null.
            val filas = hoja.split("<row").associateBy { fila -> listOf(cemento, mortero).firstOrNull { fila.contains(it) } }
            assertTrue(hoja.contains("Conteo 1") && hoja.contains("Conteo 2"))
            // The regex requires these values in this order within the mortar row: Conteo 1 count
            // and difference, then Conteo 2 count and difference.
            assertTrue(Regex("<v>10</v>.*<v>-2</v>.*<v>12</v>.*<v>0</v>").containsMatchIn(filas[mortero]!!))
            assertTrue(Regex("<v>40</v>.*<v>0</v>.*<v>40</v>.*<v>0</v>").containsMatchIn(filas[cemento]!!))
        }
    }
}
