/*
 * Exercises RestSession against the stub API, which PruebasServicios resets before each test. The
 * tests cover login on the first call, the token kept by RetrofitClient, a single re-login when a
 * call gets 401, and how each response is read into its types. Every test starts on branch TRIUNFO
 * with the server session closed. Resetting the stub mid-test makes the API forget its tokens,
 * which forces the renewal path.
 */
package com.TelnoNor.ElTriunfo.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.TelnoNor.ElTriunfo.PruebasServicios
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RestSession contra la API de stubs/: sesión, token, re-login y lectura de cada respuesta. */
@RunWith(RobolectricTestRunner::class)
class RestSessionTest {
    private val contexto: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun limpiar() {
        PruebasServicios.reiniciar()
        SucursalActiva.seleccionar(contexto, "TRIUNFO")
        // Closing the session gives every test a logged-out start, and the first test relies on
        // that to show that any call logs in by itself.
        RestSession.cerrarSesionServidor()
    }

    @Test
    fun laPrimeraLlamadaIniciaSesionYUsaElTokenDelCuerpo() = runBlocking {
        assertEquals(6, RestSession.obtenerInventario().size)
        assertTrue(RestSession.loggedIn)
        // The test checks only the token's prefix, not its full value.
        assertTrue(RetrofitClient.tokenActual!!.startsWith("eyJ"))
        RestSession.cerrarSesionServidor()
        // Closing the session clears both the token in RetrofitClient and the loggedIn flag.
        assertFalse(RetrofitClient.hayToken)
        assertFalse(RestSession.loggedIn)
    }

    @Test
    fun unaSesionVencidaSeRenuevaUnaVezYSeReintenta() = runBlocking {
        assertTrue(RestSession.login())
        val vencido = RetrofitClient.tokenActual
        PruebasServicios.reiniciar() // la API olvida sus tokens: la siguiente llamada recibe 401
        // The old token is rejected with 401, so RestSession logs in again and retries the same
        // request. The changed token on the next lines proves the renewal happened.
        assertEquals(UsuarioResponse("101", "Ana Torres", "atorres"), RestSession.obtenerListaUsuarios().first())
        val renovado = RetrofitClient.tokenActual
        assertNotEquals(vencido, renovado)
        // This resets the stub again to force a second 401, this time on the socket path.
        PruebasServicios.reiniciar()
        // GET con cuerpo JSON por socket: la misma regla
        val orden = RestSession.buscarOrden("1501", "COMPRA", "100030")!!
        assertEquals(listOf("7501000000059"), orden.productos.map { it.codigoInterno })
        assertNotEquals(renovado, RetrofitClient.tokenActual)
        // An unknown order number gives null, not an exception.
        assertNull(RestSession.buscarOrden("77", "COMPRA", "100030"))
        // assertThrows takes a non-suspending lambda, so the call runs in its own runBlocking. An
        // empty order number is rejected with this message.
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { RestSession.buscarOrden("", "COMPRA", "100030") } }
        assertEquals("Indique el consecutivo de la orden.", e.message)
    }

    @Test
    fun enCedisLaListaDeUsuariosNoPideSesionYLoDemasSi() = runBlocking {
        // The finally block below restores TRIUNFO, so the branch change cannot leak into later
        // tests.
        SucursalActiva.seleccionar(contexto, "CEDIS")
        try {
            assertEquals(listOf("cruiz", "mgil"), RestSession.obtenerListaUsuarios().map { it.usuario })
            // In CEDIS the user list is answered without logging in.
            assertFalse(RestSession.loggedIn)
            // Sin sesión responde 401: pasa a la sesión
            assertEquals(listOf("R1 - Rack 1"), RestSession.obtenerUsuarioUbicaciones("201").map { it.ubicacion })
            assertTrue(RestSession.loggedIn)
        } finally {
            SucursalActiva.seleccionar(contexto, "TRIUNFO")
        }
    }

    @Test
    fun inventarioZonasYEntregasPendientesDeLaSucursal() = runBlocking {
        assertEquals(ProductoResponse("5001", "7501000000011", "Cemento gris 50 kg", "40", "A1", "11"),
            RestSession.obtenerInventario().first())
        // Six inventory rows give only three zone keys.
        assertEquals(listOf("A1", "B2", "C3"), RestSession.obtenerZonasDesdeInventario().map { it.claveUbicacion })
        // estatus de texto "EN RUTA" → 4; fecha "null" → ""
        assertEquals(listOf(EntregaPendiente("E-1001", "V-17", "5", 4, "2024-05-02 09:30"), EntregaPendiente("E-1002", "", "2", 0, "")),
            RestSession.obtenerEntregasPendientes("5001"))
        // A product with no pending deliveries yields an empty list, not null.
        assertEquals(emptyList<EntregaPendiente>(), RestSession.obtenerEntregasPendientes("5002"))
    }

    @Test
    fun altaYBajaCambianLasUbicacionesDelUsuario() = runBlocking {
        // User 101 starts with locations 11 and 12, each paired with its description text.
        assertEquals(listOf("11" to "A1 - Pasillo cementos", "12" to "B2 - Pasillo tornilleria"),
            RestSession.obtenerUsuarioUbicaciones("101").map { it.idUbicacion to it.ubicacion })
        assertTrue(RestSession.accionUsuarioUbicacion("ALTA", "101", "13"))
        // Adding a location that is already assigned raises the API's message as an
        // IllegalStateException, not a false result.
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { RestSession.accionUsuarioUbicacion("ALTA", "101", "13") } }
        assertEquals("La ubicacion ya esta asignada", e.message)
        assertTrue(RestSession.accionUsuarioUbicacion("BAJA", "101", "11"))
        // After adding 13 and removing 11, only 12 and 13 remain, in that order.
        assertEquals(listOf("12", "13"), RestSession.obtenerUsuarioUbicaciones("101").map { it.idUbicacion })
    }
}
