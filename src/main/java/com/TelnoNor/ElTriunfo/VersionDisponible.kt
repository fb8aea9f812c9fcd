/*
 * Checks the database for the newest published app release and, if it is newer than the installed
 * versionName, shows an update dialog with a link to download it. leerVersionDisponible runs the
 * query on the IO dispatcher and returns null on any failure. AvisoActualizacion starts that check
 * once, compares the two versions with compararVersiones and stores a newer release in state,
 * which makes the dialog appear. A mandatory release turns off every way of closing the dialog,
 * while an optional one can be hidden through cerrado.
 */
package com.TelnoNor.ElTriunfo

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One row of versiones_app: null text columns become empty strings, and obligatoria is true for
 * any nonzero value.
 */
private data class VersionDisponible(
    val versionName: String,
    val apk: String,
    val notas: String,
    val obligatoria: Boolean
)

/** Lee la versión publicada más reciente (la de id mayor) de la sucursal activa; null si falla o no hay. */
private suspend fun leerVersionDisponible(): VersionDisponible? = withContext(Dispatchers.IO) {
    try {
        BdTriunfoClient.conDb { conn ->
            BdTriunfoClient.consultar(
                conn,
                "SELECT versionName, apk, notas, obligatoria FROM versiones_app WHERE sucursal={SC} ORDER BY id DESC LIMIT 1"
            ) { rs ->
                VersionDisponible(
                    rs.getString("versionName") ?: "", rs.getString("apk") ?: "",
                    rs.getString("notas") ?: "", rs.getInt("obligatoria") != 0
                )
            }.firstOrNull()
        }
    } catch (e: Exception) {
        // Any connection or query exception is logged and becomes null, so the caller shows no
        // dialog.
        Log.e("BD_TRIUNFO", "Error leerVersionDisponible: ${e.message}")
        null
    }
}

/** Compara versiones por partes numéricas: "1.10" es mayor que "1.9"; una parte que no es número vale 0. */
internal fun compararVersiones(a: String, b: String): Int {
    val partesA = a.split('.')
    val partesB = b.split('.')
    // Walks the longer list and treats missing parts as 0, so "1.2" equals "1.2.0"; for "1.10"
    // against "1.9", part 0 ties at 1 and part 1 gives 10 > 9, a positive result.
    for (i in 0 until maxOf(partesA.size, partesB.size)) {
        val x = partesA.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
        val y = partesB.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
        // The first part that differs decides the sign, and any later parts are not compared.
        if (x != y) return x.compareTo(y)
    }
    return 0
}

/**
 * Aviso de actualización: si la versión publicada es más nueva que la instalada, muestra sus notas y
 * "Actualizar", que abre el enlace del apk. Una actualización obligatoria no se puede cerrar.
 */
@Composable
fun AvisoActualizacion() {
    val context = LocalContext.current
    // A null version means there is nothing to show, and once cerrado is true it stays true;
    // remember keeps both values across recompositions.
    val version = remember { mutableStateOf<VersionDisponible?>(null) }
    val cerrado = remember { mutableStateOf(false) }
    // The Unit key runs the check once when this enters composition, not again on recomposition.
    LaunchedEffect(Unit) {
        val ultima = leerVersionDisponible() ?: return@LaunchedEffect
        // If the package lookup fails, the installed version is "", which compares as all zeros,
        // so any published version with a nonzero part counts as newer.
        val instalada = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        if (compararVersiones(ultima.versionName, instalada) > 0) version.value = ultima
    }
    val nueva = version.value ?: return
    if (cerrado.value) return
    AlertDialog(
        onDismissRequest = { if (!nueva.obligatoria) cerrado.value = true },
        properties = DialogProperties(dismissOnBackPress = !nueva.obligatoria, dismissOnClickOutside = !nueva.obligatoria),
        title = { Text("Nueva versión ${nueva.versionName}") },
        text = {
            Column {
                Text(if (nueva.obligatoria) "Esta actualización es obligatoria." else "Hay una versión nueva de la app.")
                if (nueva.notas.isNotBlank()) Text(nueva.notas)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                try {
                    // If no activity can open the apk string as a URI, the error is only logged
                    // and the dialog stays open.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(nueva.apk)))
                } catch (e: Exception) {
                    Log.e("ACTUALIZACION", "No se pudo abrir ${nueva.apk}: ${e.message}")
                }
            }) { Text("Actualizar") }
        },
        dismissButton = if (nueva.obligatoria) null else {
            { TextButton(onClick = { cerrado.value = true }) { Text("Más tarde") } }
        }
    )
}
