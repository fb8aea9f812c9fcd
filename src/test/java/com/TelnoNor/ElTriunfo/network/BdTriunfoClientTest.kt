/*
 * Runs BdTriunfoClient against a test database that PruebasServicios resets before each test, with
 * TRIUNFO as the selected branch and viewing of another branch switched off. One test saves a
 * count record, saves a corrected copy, and checks the effect on the stored rows and on reads from
 * another branch. The other test renames tables to check how failed and missing-table queries are
 * reported.
 */
package com.TelnoNor.ElTriunfo.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.TelnoNor.ElTriunfo.PruebasServicios
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BdTriunfoClient (las funciones nuevas de network/) contra la BD capp de src/main/sql/capp.sql. */
@RunWith(RobolectricTestRunner::class)
class BdTriunfoClientTest {
    /**
     * The Robolectric application context, which SucursalActiva.seleccionar needs.
     */
    private val contexto: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun limpiar() {
        PruebasServicios.reiniciar()
        SucursalActiva.seleccionar(contexto, "TRIUNFO")
        // This clears any CEDIS view left by verDatosDe so it cannot leak into the next test.
        SucursalActiva.dejarDeVerOtra()
    }

    @Test
    fun unRegistroDeConteoSeGuardaSeActualizaPorSuLlaveYEsDeSuSucursal() = runBlocking {
        val registro = BdTriunfoClient.RegistroConteoRemoto("r1", "101", "1", "A1", "7501000000011", "Cemento gris 50 kg", "40", "38", -2.0, 1000L)
        assertTrue(BdTriunfoClient.guardarRegistroConteo(registro))
        // Only the count, difference and time change, while the identifying fields stay the same.
        // The single-element list on the next line proves the second save replaced the row instead
        // of adding one.
        val corregido = registro.copy(exsFisica = "40", diferencia = 0.0, fechaMillis = 2000L)
        assertTrue(BdTriunfoClient.guardarRegistroConteo(corregido))
        assertEquals(listOf(corregido), BdTriunfoClient.obtenerRegistrosConteo("101", "1", "A1"))
        // The stored branch is the code 100030, not the selected name TRIUNFO.
        assertEquals(listOf(listOf("100030")), PruebasServicios.sql("SELECT sucursal FROM registros_conteo"))
        SucursalActiva.verDatosDe("CEDIS")
        assertEquals(emptyList<Any>(), BdTriunfoClient.obtenerRegistrosConteo("101", "1", "A1"))
    }

    @Test
    fun unaConsultaFallidaDaNullYSinTablaDeAsignacionesListaVacia() = runBlocking {
        // With the table present but empty, the result is an empty list, which is distinct from
        // the null on failure.
        assertEquals(emptyList<Any>(), BdTriunfoClient.obtenerRegistrosMovimiento("MERMA", 0L, Long.MAX_VALUE))
        PruebasServicios.sql("RENAME TABLE movimientos_materiales TO movimientos_x, asignacion_conteo2 TO asignacion_x")
        try {
            assertNull(BdTriunfoClient.obtenerRegistrosMovimiento("MERMA", 0L, Long.MAX_VALUE))
            assertEquals(emptyList<Any>(), BdTriunfoClient.obtenerAsignacionesConteo2DeZona("A1"))
        } finally {
            // Restoring the tables in finally keeps the shared database intact for other tests
            // even when an assertion fails.
            PruebasServicios.sql("RENAME TABLE movimientos_x TO movimientos_materiales, asignacion_x TO asignacion_conteo2")
        }
    }
}
