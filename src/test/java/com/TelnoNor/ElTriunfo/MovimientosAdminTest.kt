/*
 * Checks the admin panel's review of worker movements: listing merma and production records of the
 * current month, marking them adjusted, and the background service that raises notifications for
 * new records. Records are created through the BdTriunfoClient calls the app itself uses, or
 * inserted by raw SQL when a past date is needed, and the resulting rows are then read back with
 * sql(). The UI steps run inside abrirPanel().use so the admin activity is closed before the
 * database is inspected. The notification test also primes the service's stored last-seen id and
 * the session user before starting the service, which decides which rows count as new and as
 * another user's.
 */
package com.TelnoNor.ElTriunfo

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.TelnoNor.ElTriunfo.PruebasServicios.TRIUNFO
import com.TelnoNor.ElTriunfo.PruebasServicios.sql
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.guardarRegistroMovimiento
import com.TelnoNor.ElTriunfo.network.guardarRegistroProduccion
import com.TelnoNor.ElTriunfo.network.marcarMovimientoAjustado
import com.TelnoNor.ElTriunfo.network.obtenerUltimoIdMovimientos
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

// Revisión y ajuste de Merma y Producción, y avisos de movimientos nuevos.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class MovimientosAdminTest {
    @get:Rule(order = 0)
    val despachador = RearmarDespachadorCompose()

    @get:Rule(order = 1)
    val regla = reglaCompose()

    @Before
    fun antes() = prepararAdmin()

    /**
     * Builds a MERMA record for the given user with fixed product data: code 7501000000011,
     * "Cemento gris 50 kg", quantity 3.0. The assertions later look for these exact values, for
     * example "Cantidad: 3" and "Cemento gris 50 kg · 3 · Luis Mena".
     */
    private fun merma(idUsuario: String, nombreUsuario: String) = BdTriunfoClient.RegistroMovimiento(
        0, "MERMA", idUsuario, nombreUsuario, "A1", "5001", "7501000000011", "Cemento gris 50 kg",
        3.0, "", 0, "", 0
    )

    @Test
    fun mermaDelMesSeMarcaAjustadaUnaSolaVez() {
        runBlocking { BdTriunfoClient.guardarRegistroMovimiento(merma("101", "Ana Torres")) }
        // fechaMillis is set 90 days back. 90L * 24 * 3600 * 1000 = 7,776,000,000 ms, which
        // exceeds Int range, so the L literal is required. That date falls in an earlier month, so
        // the row is expected only in the "Pendientes en otros meses: 1" count and not in the
        // list.
        sql("INSERT INTO movimientos_materiales (sucursal, tipo, idUsuario, nombreUsuario, codigo, nombre, cantidad, fechaMillis) " +
            "VALUES (?, 'MERMA', '102', 'Luis Mena', '7501000000028', 'Mortero 25 kg', 1, ?)",
            TRIUNFO, System.currentTimeMillis() - 90L * 24 * 3600 * 1000)
        abrirPanel().use {
            regla.irA("Movimientos de materiales")
            regla.esperar("Cemento gris 50 kg")
            regla.esperar("Pendientes en otros meses: 1")
            regla.onNodeWithText("Cantidad: 3").assertExists()
            regla.onNodeWithText("Marcar como ajustado").performClick()
            // The confirm button is looked up only among descendants of the dialog, so a "Marcar"
            // node elsewhere on screen cannot be clicked by mistake.
            regla.onNode(hasAnyAncestor(isDialog()) and androidx.compose.ui.test.hasText("Marcar")).performClick()
            regla.esperar("Registro de Ana Torres marcado como ajustado.")
            regla.esperar("Ajusta: Admin Principal")
            regla.onNodeWithText("Marcar como ajustado").assertDoesNotExist()
        }
        // single() fails unless user 101 has exactly one row, confirming the mark updated the
        // existing record rather than adding one.
        val id = sql("SELECT id, nombreAjusta FROM movimientos_materiales WHERE idUsuario='101'").single()
        assertEquals("Admin Principal", id[1])
        // A second attempt on an already adjusted record returns false, and the first adjuster's
        // name stays in place.
        assertFalse(runBlocking { BdTriunfoClient.marcarMovimientoAjustado("Otro", id[0]!!.toLong()) })
    }

    @Test
    fun produccionDelMesSeMarcaAjustada() {
        runBlocking {
            // A production record with 4 pieces and 12.5 kg, shown by the panel as "Producción:
            // 12.5 kg".
            BdTriunfoClient.guardarRegistroProduccion(BdTriunfoClient.RegistroProduccion(
                0, "102", "Luis Mena", "A1", "5002", "7501000000028", "Mortero 25 kg", 4, 12.5, 0, "", 0
            ))
        }
        abrirPanel().use {
            regla.irA("Movimientos de materiales")
            regla.onNodeWithText("Producción").performClick()
            regla.esperar("Producción: 12.5 kg")
            regla.onNodeWithText("Marcar como ajustado").performClick()
            regla.onNode(hasAnyAncestor(isDialog()) and androidx.compose.ui.test.hasText("Marcar")).performClick()
            regla.esperar("Registro de Luis Mena marcado como listo.")
            regla.esperar("Ajusta: Admin Principal")
        }
        // Production rows share the movimientos_materiales table with merma, so this single row is
        // the production record just adjusted.
        assertEquals("Admin Principal", sql("SELECT nombreAjusta FROM movimientos_materiales").single()[0])
    }

    @Test
    fun avisosSoloDeRegistrosNuevosDeOtrosUsuarios() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        abrirPanel().use {
            regla.irA("Movimientos de materiales")
            // The only toggleable node on the screen is taken as the notifications switch, and
            // switching it on is expected to start ServicioNotificacionesProduccion.
            regla.onNode(isToggleable()).performClick()
            regla.waitForIdle()
        }
        assertTrue(NotificacionesProduccion.estaActivo(app))
        // nextStartedService pops the first service start recorded by Robolectric, which must be
        // this service.
        assertEquals(ServicioNotificacionesProduccion::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // Marca del último registro ya visto; lo que se guarde después es nuevo.
        val marca = runBlocking { BdTriunfoClient.obtenerUltimoIdMovimientos() }!!
        // Storing the current last id as already seen makes only the three rows saved below count
        // as new.
        NotificacionesProduccion.prefs(app).edit().putLong(NotificacionesProduccion.claveUltimoId(), marca).commit()
        // The session user is set to 101, so Ana Torres's own record must not produce a
        // notification.
        app.getSharedPreferences("eltriunfo_session", Context.MODE_PRIVATE).edit().putString("id_usuario", "101").commit()
        runBlocking {
            BdTriunfoClient.guardarRegistroMovimiento(merma("101", "Ana Torres"))
            BdTriunfoClient.guardarRegistroMovimiento(merma("102", "Luis Mena"))
            BdTriunfoClient.guardarRegistroMovimiento(merma("103", "Rosa Vidal"))
        }
        // Rosa Vidal's record is marked adjusted, which leaves Luis Mena's as the single expected
        // notification.
        sql("UPDATE movimientos_materiales SET nombreAjusta='Admin' WHERE idUsuario='103'")

        // The service is built and started directly, because the start recorded above is not run
        // by Robolectric.
        val servicio = Robolectric.buildService(ServicioNotificacionesProduccion::class.java).create().startCommand(0, 1)
        try {
            val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
            val avisos = { manager.allNotifications.filter { it.extras.getString(NotificationCompat.EXTRA_TITLE) == "Nuevo registro de merma" } }
            // Polls for up to 20 s every 200 ms, then waits another 500 ms so that an extra,
            // unwanted notification would also be caught by the exact-list assertion.
            val limite = System.currentTimeMillis() + 20_000
            while (avisos().isEmpty() && System.currentTimeMillis() < limite) Thread.sleep(200)
            Thread.sleep(500)
            assertEquals(listOf("Cemento gris 50 kg · 3 · Luis Mena"),
                avisos().map { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString() })
        } finally {
            // The service is destroyed even when the assertion fails, so it does not keep running
            // into the next test.
            servicio.destroy()
        }
    }
}
