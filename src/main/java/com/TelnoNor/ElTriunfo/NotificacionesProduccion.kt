package com.TelnoNor.ElTriunfo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.TelnoNor.ElTriunfo.network.SucursalActiva

/**
 * Fachada de las notificaciones de movimientos de Producción. Guarda la preferencia
 * ON/OFF y se encarga de iniciar/detener el servicio que hace el sondeo en segundo plano.
 */
object NotificacionesProduccion {
    private const val PREFS = "eltriunfo_notificaciones_produccion"
    private const val KEY_ACTIVO = "activo"
    // Clave (por sucursal) con el último id de movimiento de Producción ya notificado.
    private const val KEY_ULTIMO_ID = "ultimo_id_movimientos"

    /**
     * The suffix comes from the active branch at call time, so each branch keeps its own last
     * notified id. Switching branches changes which key is read or removed.
     */
    internal fun claveUltimoId() = "$KEY_ULTIMO_ID${SucursalActiva.sufijo}"

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun estaActivo(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ACTIVO, false)

    fun activar(context: Context) {
        // The flag is saved first because iniciarSiActivo reads it again and returns early while
        // it is false.
        prefs(context).edit().putBoolean(KEY_ACTIVO, true).apply()
        iniciarSiActivo(context)
    }

    fun desactivar(context: Context) {
        // Al apagar, se borra también el último id notificado de la sucursal activa.
        prefs(context).edit().putBoolean(KEY_ACTIVO, false).remove(claveUltimoId()).apply()
        context.stopService(Intent(context, ServicioNotificacionesProduccion::class.java))
    }

    /** Arranca el servicio foreground solo si el trabajador activó las notificaciones. */
    fun iniciarSiActivo(context: Context) {
        // A flag that was never saved counts as off.
        if (!estaActivo(context)) return
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ServicioNotificacionesProduccion::class.java)
            )
        } catch (e: Exception) {
            // Si el sistema no permite arrancarlo en este instante, se ignora.
        }
    }
}
