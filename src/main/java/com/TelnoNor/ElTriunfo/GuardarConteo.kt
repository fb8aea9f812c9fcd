/*
 * Ends the active count in one of two ways, chosen by usarBd. The BD path hands every argument to
 * conteoFinalizar. The local path reads the records saved under prefsKey and merges each into the
 * inventory store. It then adds zone data from the server inventory, writes an Excel file (a
 * two-count workbook when esConteo2), clears the saved records and publishes the file and its MIME
 * type through the Compose states. The records must be read before limpiarRegistrosConteo erases
 * them.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context

import androidx.compose.runtime.MutableState

import com.TelnoNor.ElTriunfo.network.ProductoResponse
import com.TelnoNor.ElTriunfo.network.RestSession

import java.io.File
import java.text.SimpleDateFormat

import kotlinx.coroutines.coroutineScope

// Cierra el conteo activo. Con BD delega el guardado; sin BD copia los registros
// al inventario, genera el Excel del conteo y limpia los registros locales.
internal suspend fun guardarConteo(
    usarBd: Boolean,
    context: Context,
    prefsKey: String,
    esConteo2: Boolean,
    formatoFechaConteo: SimpleDateFormat,
    nombreUsuarioLogueado: String,
    idUsuarioZona: String,
    nombreUsuarioZona: String,
    idUsuarioLogueado: String,
    zonaSeleccionada: MutableState<String>,
    principalConteo2: Pair<String, String>?,
    conteoActivo: MutableState<String?>,
    archivoGuardadoConteo: MutableState<File?>,
    mimeGuardadoConteo: MutableState<String?>
) {
    if (usarBd) {
        // coroutineScope suspends until every coroutine launched in this block has finished, so
        // guardarConteo returns only after that.
        coroutineScope {
            conteoFinalizar(
                context, prefsKey, esConteo2, idUsuarioZona, formatoFechaConteo, nombreUsuarioZona,
                nombreUsuarioLogueado, idUsuarioLogueado, zonaSeleccionada, principalConteo2,
                conteoActivo, archivoGuardadoConteo, mimeGuardadoConteo
            )
        }
    } else {
        val registros = cargarRegistrosGuardados(context, prefsKey)
        // One save-or-update call per record under the eltriunfo_registros_inventario key; an
        // empty list writes nothing.
        registros.forEach { guardarOActualizarRegistro(context, it, "eltriunfo_registros_inventario") }

        // Enriquecer cada registro con la zona de su producto.
        val productosZona: List<ProductoResponse> = if (zonaSeleccionada.value.isNotBlank()) {
            // Products are kept only when their zona matches the selected zone, then sorted by
            // lowercased descripcion.
            try {
                RestSession.obtenerInventario()
                    .filter { zonasIguales(it.zona, zonaSeleccionada.value) }
                    .sortedBy { it.descripcion.lowercase() }
            } catch (e: Exception) {
                // A failed inventory fetch is swallowed, so the Excel is still built, with an
                // empty product list for enrichment.
                emptyList()
            }
        } else emptyList()

        val registrosMejorados = completarRegistrosConZona(registros, productosZona)

        // Generar Excel (con ambos conteos si es conteo 2)
        val file = if (esConteo2) {
            // Count 1 records come from the fixed eltriunfo_registros_conteo1 key rather than
            // prefsKey, and they are enriched with the same zone products as count 2.
            val registrosC1 = completarRegistrosConZona(
                cargarRegistrosGuardados(context, "eltriunfo_registros_conteo1"), productosZona)
            generarExcelDosConteos(
                context = context,
                registrosConteo1 = registrosC1,
                registrosConteo2 = registrosMejorados,
                formatoFechaConteo = formatoFechaConteo,
                nombreUsuarioLogueado = nombreUsuarioLogueado
            )
        } else {
            generarExcelDeRegistros(
                context = context,
                registros = registrosMejorados,
                formatoFechaConteo = formatoFechaConteo,
                nombreUsuarioLogueado = nombreUsuarioLogueado
            )
        }

        // Runs only after the file is built, so an exception during generation leaves the saved
        // records in place.
        limpiarRegistrosConteo(context, prefsKey)
        conteoActivo.value = null
        archivoGuardadoConteo.value = file
        // This is the standard MIME type for .xlsx workbooks.
        mimeGuardadoConteo.value = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }
}
