/*
 * Exercises the worker's Merma, Uso interno and Producción screens after a real login as atorres
 * (user 101, granted all four permissions in preparar). Each test fills the form through the
 * shared escribir helper, waits for the on-screen message, and then reads movimientos_materiales
 * for user 101 to check what was stored. editarYBorrar reuses one edit-then-delete flow for both
 * screens, taking the delete button's label as a parameter because the two screens label it
 * differently.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.actualizarRegistroMovimiento
import com.TelnoNor.ElTriunfo.network.eliminarRegistroMovimiento
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Merma, Uso interno y Producción del trabajador, desde el login y contra la BD y la API de prueba.
@RunWith(RobolectricTestRunner::class)
class MovimientosTest {
    @get:Rule(order = 0)
    val despachador = RearmarDespachadorCompose()

    @get:Rule(order = 1)
    val regla = reglaCompose()

    private val cemento = "7501000000011"

    @Before
    fun preparar() {
        PruebasServicios.reiniciar()
        // with(PermisosTrabajador) lets the four permission constants be joined into one
        // comma-separated list.
        with(PermisosTrabajador) { PruebasServicios.usuarioApp("101", "$MOVIMIENTOS,$MERMA,$USO_INTERNO,$PRODUCCION") }
    }

    /**
     * Returns one List per row of user 101 and the given type, with every column read as text
     * (e.g. "3", "0"). The tests compare whole rows against these strings.
     */
    private fun filas(tipo: String) = PruebasServicios.sql(
        "SELECT cantidad, produccionKg, nombre, persona FROM movimientos_materiales WHERE idUsuario='101' AND tipo=?", tipo)

    /**
     * Fills each (label, value) pair in order, taps the button and waits for the message. With no
     * pairs it only taps, which is how the empty-quantity case is submitted.
     */
    private fun guardarConCodigo(vararg campos: Pair<String, String>, boton: String = "GUARDAR", aviso: String) {
        campos.forEach { (etiqueta, valor) -> regla.escribir(etiqueta, valor) }
        regla.onNodeWithText(boton).performClick()
        regla.esperarTexto(aviso)
    }

    /**
     * Waiting for "Pendiente" ensures the list shows a record that is still unadjusted, since only
     * those offer Editar. After the delete is confirmed, filasTipo must return no rows.
     */
    private fun editarYBorrar(campo: String, nuevo: String, borrar: String, filasTipo: () -> List<List<String?>>) {
        regla.onNodeWithText("Mis registros").performClick()
        regla.esperarTexto("Pendiente")
        regla.onNodeWithText("Editar").performClick()
        guardarConCodigo(campo to nuevo, boton = "GUARDAR CAMBIOS", aviso = "Registro actualizado.")
        regla.onNodeWithText("Mis registros").performClick()
        regla.esperarTexto("Pendiente")
        regla.onNodeWithText(borrar).performClick()
        regla.onNodeWithText("Sí, eliminar").performClick()
        regla.esperarTexto("Registro eliminado.")
        assertEquals(0, filasTipo().size)
    }

    @Test
    fun mermaSeRegistraListaEditaYBorra() {
        regla.entrarComoTrabajador("atorres")
        regla.abrirSeccion("Merma")
        regla.esperarTexto("Código")
        // The product name appearing confirms the code lookup finished before the quantity is
        // saved.
        regla.escribir("Código", cemento)
        regla.esperarTexto("Cemento gris 50 kg")
        guardarConCodigo("Cantidad" to "3", aviso = "Registro guardado.")
        // A merma stores the quantity with produccionKg 0 and an empty persona.
        assertEquals(listOf(listOf("3", "0", "Cemento gris 50 kg", "")), filas("MERMA"))
        editarYBorrar("Cantidad", "5", "Borrar") { filas("MERMA") }
    }

    @Test
    fun usoInternoGuardaLaPersona() {
        regla.entrarComoTrabajador("atorres")
        regla.abrirSeccion("Uso interno")
        regla.esperarTexto("Persona")
        // Here the code is written without waiting for the product lookup, yet the saved row must
        // still carry the product name.
        guardarConCodigo("Código" to cemento, "Cantidad" to "1.5", "Persona" to "Pedro", aviso = "Registro guardado.")
        assertEquals(listOf(listOf("1.5", "0", "Cemento gris 50 kg", "Pedro")), filas("USO_INTERNO"))
    }

    @Test
    fun produccionSeRegistraListaEditaYBorra() {
        regla.entrarComoTrabajador("atorres")
        regla.abrirSeccion("Producción")
        regla.esperarTexto("Piezas")
        regla.escribir("Código", cemento)
        regla.esperarTexto("Cemento gris 50 kg")
        guardarConCodigo("Piezas" to "4", "Producción (kg)" to "200.5", aviso = "Registro guardado.")
        // Production keeps the pieces in cantidad and the kilograms in produccionKg.
        assertEquals(listOf(listOf("4", "200.5", "Cemento gris 50 kg", "")), filas("PRODUCCION"))
        editarYBorrar("Producción (kg)", "210", "Eliminar") { filas("PRODUCCION") }
    }

    @Test
    fun registroAjustadoNoSeEditaNiSeBorra() {
        val ahora = System.currentTimeMillis()
        // The row is inserted already adjusted by "Supervisor Uno" (nombreAjusta and
        // fechaAjusteMillis set), so the worker must see it without edit or delete actions.
        PruebasServicios.sql(
            "INSERT INTO movimientos_materiales (sucursal, tipo, idUsuario, nombreUsuario, codigo, nombre, cantidad, fechaMillis, nombreAjusta, fechaAjusteMillis) " +
                "VALUES (?, 'MERMA', '101', 'Ana Torres', ?, 'Cemento gris 50 kg', 2, ?, 'Supervisor Uno', ?)",
            PruebasServicios.TRIUNFO, cemento, ahora, ahora
        )
        regla.entrarComoTrabajador("atorres")
        regla.abrirSeccion("Merma")
        regla.onNodeWithText("Mis registros").performClick()
        regla.esperarTexto("Supervisor Uno")
        assertEquals(0, regla.onAllNodes(hasText("Editar")).fetchSemanticsNodes().size)
        assertEquals(0, regla.onAllNodes(hasText("Borrar")).fetchSemanticsNodes().size)
        val id = PruebasServicios.sql("SELECT id FROM movimientos_materiales")[0][0]!!.toLong()
        runBlocking {
            // The client calls are refused as well, not just hidden in the UI, and the stored
            // quantity stays 2.
            assertFalse(BdTriunfoClient.actualizarRegistroMovimiento(9.0, "", id, "101"))
            assertFalse(BdTriunfoClient.eliminarRegistroMovimiento(id, "101"))
        }
        assertEquals("2", PruebasServicios.sql("SELECT cantidad FROM movimientos_materiales")[0][0])
    }

    @Test
    fun codigoOCantidadVaciosSonRechazados() {
        regla.entrarComoTrabajador("atorres")
        regla.abrirSeccion("Merma")
        regla.esperarTexto("Código")
        // The first save has a quantity but no code. The quantity is then cleared and a code
        // entered, so each validation message is triggered on its own.
        guardarConCodigo("Cantidad" to "2", aviso = "Ingresa el código del producto.")
        regla.escribir("Cantidad", "")
        regla.escribir("Código", cemento)
        regla.esperarTexto("Cemento gris 50 kg")
        guardarConCodigo(aviso = "Ingresa la cantidad.")
        assertEquals(0, filas("MERMA").size)
    }
}
