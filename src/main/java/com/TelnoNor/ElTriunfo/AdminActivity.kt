package com.TelnoNor.ElTriunfo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import com.TelnoNor.ElTriunfo.ui.theme.ELTRIUNFOTheme

// Activity del Modo Administrador.
class AdminActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the admin panel's first composition already sees what cargar
        // loaded.
        SucursalActiva.cargar(this)
        setContent {
            ELTRIUNFOTheme(dynamicColor = false) {
                PanelAdmin(
                    onSalirModoAdmin = {
                        // Al salir del modo admin se desactivan los avisos de
                        // producción, se deja de ver otra sucursal y se cierra.
                        NotificacionesProduccion.desactivar(this)
                        SucursalActiva.dejarDeVerOtra()
                        finish()
                    }
                )
                BloqueoSinConexion()
                AvisoActualizacion()
            }
        }
    }

    /**
     * Exiting through onSalirModoAdmin also calls dejarDeVerOtra, so on that path it runs twice;
     * this check covers finishing by other routes, such as the back button.
     */
    override fun onDestroy() {
        // Solo durante una salida real — una rotación también destruye la
        // Activity pero el admin sigue ahí.
        if (isFinishing) SucursalActiva.dejarDeVerOtra()
        super.onDestroy()
    }
}
