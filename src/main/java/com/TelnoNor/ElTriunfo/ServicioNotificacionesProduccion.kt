package com.TelnoNor.ElTriunfo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import com.TelnoNor.ElTriunfo.network.obtenerMovimientosDesdeId
import com.TelnoNor.ElTriunfo.network.obtenerUltimoIdMovimientos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Servicio en primer plano con notificación fija que revisa periódicamente los movimientos
// nuevos en la BD y avisa de ellos.
class ServicioNotificacionesProduccion : Service() {

    /**
     * SupervisorJob means a failed child does not cancel the scope. IO suits the blocking network
     * calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var revision: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Carga la sucursal activa guardada antes de consultar.
        SucursalActiva.cargar(this)

        // On Android 8 and later, channels must exist before startForeground posts the fixed
        // notification.
        crearCanales()

        // Foreground service: la notificación fija permite seguir revisando cambios mientras
        // la app está minimizada.
        //
        // En Android 14 y posteriores hay que indicar el tipo del servicio en primer plano;
        // aquí se usa specialUse.
        val fija = notificacionFija()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                ID_NOTIFICACION_FIJA,
                fija,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(ID_NOTIFICACION_FIJA, fija)
        }

        // Un solo loop mientras el servicio siga activo. Consulta solo IDs nuevos.
        if (revision == null) {
            // onStartCommand runs again on each start request and after a sticky restart; the null
            // check keeps it to a single loop.
            revision = scope.launch {
                while (isActive) {
                    // The switch is checked every cycle, so turning it off stops the service
                    // within about 30 s. stopSelf leads to onDestroy, which cancels the scope.
                    if (!NotificacionesProduccion.estaActivo(this@ServicioNotificacionesProduccion)) {
                        stopSelf()
                        break
                    }
                    try {
                        // A cancellation thrown inside this call is swallowed too, but isActive
                        // and delay still end the loop once the scope is cancelled.
                        revisarRegistrosNuevos()
                    } catch (_: Exception) {
                        // Si la consulta falla, se intenta de nuevo en el siguiente ciclo.
                    }
                    delay(INTERVALO_MS)
                }
            }
        }

        // After the system kills the service, it recreates it with a null intent; the intent is
        // never read, so this is harmless.
        return START_STICKY
    }

    override fun onDestroy() {
        // Ends the loop, because delay is cancellable.
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun revisarRegistrosNuevos() {
        val prefs = NotificacionesProduccion.prefs(this)
        val ultimoId = prefs.getLong(NotificacionesProduccion.claveUltimoId(), -1L)

        // -1 means no marker has been saved yet.
        if (ultimoId < 0L) {
            // Primera activación: solo fija la marca. Los registros pasados NO generan avisos.
            val marca = BdTriunfoClient.obtenerUltimoIdMovimientos() ?: return
            prefs.edit().putLong(NotificacionesProduccion.claveUltimoId(), marca).apply()
            return
        }

        // A null result means the query failed; the marker stays as it is and the same range is
        // fetched again next cycle.
        val nuevos = BdTriunfoClient.obtenerMovimientosDesdeId(ultimoId) ?: return
        if (nuevos.isEmpty()) return

        // ID del usuario con sesión en este dispositivo; sus propios registros no se avisan.
        val idPropio = getSharedPreferences("eltriunfo_session", MODE_PRIVATE)
            .getString("id_usuario", "") ?: ""

        nuevos.forEach { registro ->
            // Si el registro trae nombre_ajusta, fue un AJUSTE; no se avisa.
            val esAjuste = registro.nombreAjusta.isNotBlank()
            if (esAjuste) return@forEach

            // El registro es propio si coincide el id_usuario con el de la sesión.
            val esMioPorId = idPropio.isNotBlank() && registro.idUsuario == idPropio
            // Ownership is decided by ID only. With no session ID saved, every non-adjustment
            // record is notified.
            if (!esMioPorId) notificar(registro)
        }

        // The marker moves to the highest fetched ID even when records were skipped (adjustments,
        // own records), so they are not fetched again. notificar catches its own errors, so a
        // failed notification never blocks this update.
        prefs.edit().putLong(
            NotificacionesProduccion.claveUltimoId(),
            nuevos.maxOf { it.id }
        ).apply()
    }

    // Formatea cantidades sin decimales innecesarios: 5.0 -> "5"; 200.5 -> "200.5".
    private fun numero(valor: Double): String =
        if (valor % 1.0 == 0.0) valor.toLong().toString() else "%.2f".format(valor).trimEnd('0').trimEnd('.')

    private fun notificar(registro: BdTriunfoClient.RegistroMovimiento) {
        // Título y textos según el tipo de movimiento para que la notificación sea autoexplicativa.
        val titulo: String
        val textoCorto: String
        val textoExpandido: String
        when (registro.tipo) {
            "MERMA" -> {
                titulo = "Nuevo registro de merma"
                textoCorto = "${registro.nombre} · ${numero(registro.cantidad)} · ${registro.nombreUsuario}"
                textoExpandido =
                    "${registro.nombre}\nCantidad: ${numero(registro.cantidad)}\nReporta: ${registro.nombreUsuario}"
            }
            "USO_INTERNO" -> {
                titulo = "Nuevo registro de uso interno"
                textoCorto = "${registro.nombre} · ${numero(registro.cantidad)} · ${registro.persona}"
                textoExpandido =
                    "${registro.nombre}\nCantidad: ${numero(registro.cantidad)}\nPersona: ${registro.persona}" +
                        "\nRegistró: ${registro.nombreUsuario}"
            }
            else -> {
                titulo = "Nuevo registro de producción"
                // The short text shows kg produced, not the quantity; the quantity appears only in
                // the expanded text.
                textoCorto = "${registro.nombre} · ${numero(registro.produccionKg)} kg · ${registro.nombreUsuario}"
                textoExpandido =
                    "${registro.nombre}\nCantidad: ${numero(registro.cantidad)}" +
                        "  ·  Producción: ${numero(registro.produccionKg)} kg" +
                        "\nReporta: ${registro.nombreUsuario}"
            }
        }

        // Usa un ID distinto por registro, para que no se pise con la notificación fija
        // del foreground service.
        val notificacion = NotificationCompat.Builder(this, CANAL_AVISOS)
            .setSmallIcon(R.drawable.ic_notif_triunfo)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notif_logo_triunfo))
            .setColor(0xFFED7D31.toInt())
            .setContentTitle(titulo)
            .setContentText(textoCorto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(textoExpandido))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(abrirApp())
            .build()

        try {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Maps each record to an ID from 100000 to 199999 (for non-negative ids), so it never
            // matches 9001. IDs repeat every 100000 records: record 5 and record 100005 share a
            // slot, and the newer one replaces the older.
            manager.notify(ID_BASE_AVISO + (registro.id % 100_000).toInt(), notificacion)
        } catch (_: SecurityException) {
            // El usuario no dio permiso o lo revocó. La app sigue funcionando sin avisos.
        } catch (_: Exception) {
            // La notificación es secundaria; no debe afectar el servicio.
        }
    }

    private fun notificacionFija(): Notification =
        NotificationCompat.Builder(this, CANAL_SERVICIO)
            .setSmallIcon(R.drawable.ic_notif_triunfo)
            .setColor(0xFFED7D31.toInt())
            .setContentTitle("El Triunfo")
            .setContentText("Revisando movimientos de materiales")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(abrirApp())
            .build()

    private fun abrirApp(): PendingIntent {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        // Both notifications use request code 0, so they share one PendingIntent. FLAG_IMMUTABLE
        // is required from Android 12 on.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(this, 0, intent, flags)
    }

    private fun crearCanales() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CANAL_AVISOS,
                "Movimientos de materiales",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Aviso cuando un usuario guarda un registro de producción, merma o uso interno"
            }
        )

        manager.createNotificationChannel(
            NotificationChannel(
                CANAL_SERVICIO,
                "Revisión en segundo plano",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Notificación fija mientras la app revisa registros nuevos"
            }
        )
    }

    private companion object {
        const val CANAL_AVISOS = "produccion_avisos"
        const val CANAL_SERVICIO = "produccion_servicio"
        const val ID_NOTIFICACION_FIJA = 9001
        const val ID_BASE_AVISO = 100_000
        // 30 s entre revisiones.
        const val INTERVALO_MS = 30_000L
    }
}
