package com.TelnoNor.ElTriunfo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import java.io.File

/**
 * Pantalla principal para el rol de Trabajador.
 *
 * Al arrancar solicita el permiso de acceso total al almacenamiento (necesario desde
 * Android 11) para que la app pueda guardar y compartir archivos libremente.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restaura la sucursal activa guardada antes de cargar la pantalla.
        SucursalActiva.cargar(this)

        // ------------------------------------------------------------------------
        // 1. CREACIÓN AUTOMÁTICA DE CARPETA (EL TRIUNFO)
        // ------------------------------------------------------------------------
        // Crea la carpeta en la raíz del almacenamiento externo; para escribir ahí
        // se necesita el permiso MANAGE_EXTERNAL_STORAGE (o los permisos clásicos).
        val rootFile = File(Environment.getExternalStorageDirectory(), "EL TRIUNFO")
        if (!rootFile.exists()) {
            rootFile.mkdirs()
        }

        // ------------------------------------------------------------------------
        // 2. SOLICITUD AGRESIVA DE PERMISOS (STORAGE)
        // ------------------------------------------------------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // ANDROID 11 O SUPERIOR (ESTO ES CRÍTICO)
            if (!Environment.isExternalStorageManager()) {
                // The per-app settings screen may not exist on some devices, and startActivity
                // then throws. The fallback opens the general all-files list instead.
                try {
                    // Intento 1: Abrir la configuración específica de la app para dar permiso "Todos los archivos"
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    // The "package:" URI scopes the settings screen to this app, so the user lands
                    // directly on its toggle.
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                } catch (e: Exception) {
                    try {
                        // Intento 2: Abrir la configuración general
                        val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                        startActivity(intent)
                    } catch (ex: Exception) {
                        // Si falla todo, no hay mucho que hacer.
                    }
                }
            }
        } else {

            // ANDROID 10 O INFERIOR (Permisos clásicos de lectura/escritura)
            val permisos = mutableListOf<String>()
            // Only permissions not yet granted are collected, so the dialog asks just for the
            // missing ones.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permisos.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permisos.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            // Nothing is requested when both are already granted. 1001 is the request code that
            // would identify this request in a result callback.
            if (permisos.isNotEmpty()) {
                ActivityCompat.requestPermissions(this, permisos.toTypedArray(), 1001)
            }
        }
        // ------------------------------------------------------------------------


        setContent {
            // The UI loads right away in every case. The permission screen and dialog are
            // asynchronous, so the inventory screen is built while they are still showing.
            InventarioApp()
        }
    }
}
