/*
 * Checks the order lookup screen reached from the worker menu with the ORDEN_TRASPASO permission.
 * preparar logs in and opens the section before each test, so the tests only fill Consecutivo and
 * Tipo de orden, press BUSCAR and wait for the expected text from the stub API.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Consulta de órdenes desde el menú del trabajador, contra la API de prueba.
@RunWith(RobolectricTestRunner::class)
class OrdenTest {
    @get:Rule(order = 0)
    val despachador = RearmarDespachadorCompose()

    @get:Rule(order = 1)
    val regla = reglaCompose()

    @Before
    fun preparar() {
        PruebasServicios.reiniciar()
        PruebasServicios.usuarioApp("101", PermisosTrabajador.ORDEN_TRASPASO)
        regla.entrarComoTrabajador("atorres")
        regla.abrirSeccion("Consultar orden")
        regla.esperarTexto("Consecutivo")
    }

    /**
     * escribir replaces each field's whole content, so consecutive searches do not carry over
     * earlier input.
     */
    private fun buscar(consecutivo: String, tipo: String, aviso: String) {
        regla.escribir("Consecutivo", consecutivo)
        regla.escribir("Tipo de orden", tipo)
        regla.onNodeWithText("BUSCAR").performClick()
        regla.esperarTexto(aviso)
    }

    @Test
    fun ordenEncontradaConSusProductos() {
        // Order 1500 of type TRASPASO is expected in the stub data with status SURTIDA, origin
        // branch 100040 and a line of 20 requested and 18 supplied.
        buscar("1500", "TRASPASO", "Estatus: SURTIDA")
        regla.esperarTexto("Solicitante: Ana Torres")
        regla.esperarTexto("Sucursal origen: Sucursal Dos (100040)")
        regla.esperarTexto("Mortero 25 kg")
        regla.esperarTexto("Solicitada: 20   Surtida: 18")
    }

    @Test
    fun ordenDesconocidaYConsecutivoVacio() {
        buscar("9999", "TRASPASO", "Orden no encontrada.")
        buscar("", "TRASPASO", "Ingresa el consecutivo.")
        // An empty order type is rejected with its own message even when the consecutive is valid.
        buscar("1500", "", "Indique el tipo de orden.")
    }
}
