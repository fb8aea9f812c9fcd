package com.TelnoNor.ElTriunfo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.TelnoNor.ElTriunfo.ui.theme.ELTRIUNFOTheme

/**
 * Pantalla de inicio de sesión.
 * Muestra la interfaz de login y, según el rol del usuario autenticado,
 * redirige al panel de administración o al panel de trabajador.
 */
class LoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ELTRIUNFOTheme {
                // The callback receives the authenticated user's role. Either branch opens exactly
                // one panel before the login screen is finished.
                PantallaLogin { esAdmin ->
                    if (esAdmin) {
                        // Rol admin: llevar al panel de administración
                        startActivity(Intent(this, AdminActivity::class.java))
                    } else {
                        // Rol trabajador: llevar al panel de trabajador
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                    // Cerrar el Login para que no se pueda volver a él con el botón Atrás
                    finish()
                }
            }
        }
    }
}
