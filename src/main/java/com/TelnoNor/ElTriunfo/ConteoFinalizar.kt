/*
 * Closes out an inventory count: it syncs local progress, builds a spreadsheet, saves the finished
 * count remotely, then clears local and remote count state. The sync runs alongside the loading of
 * exclusions and the zone catalog, and it is awaited first. The filtered catalog then fills zone
 * data into the saved records. Count 1 yields a single-count Excel; count 2 merges reconciled
 * count-1 rows into its own rows and yields a two-count Excel. The generated file and its MIME
 * type reach the caller only through the MutableState parameters written at the end.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.guardarConteoFinalizado
import com.TelnoNor.ElTriunfo.network.limpiarRegistrosConteo
import com.TelnoNor.ElTriunfo.network.marcarFinalizacion
import com.TelnoNor.ElTriunfo.network.obtenerConteoFinalizado
import java.io.File
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Finaliza el conteo activo (1 o 2): sincroniza, genera el Excel, guarda la
 * finalización remota y limpia el estado del conteo.
 *
 * Conteo 1: genera su Excel con los registros guardados.
 *
 * Conteo 2: toma como referencia el conteo 1 finalizado de la zona. Si no
 *  existe y no hay principal del conteo 2, usa los registros locales del
 *  conteo 1. Los registros conciliados del conteo 1 se fusionan en un Excel
 *  de dos conteos.
 */
suspend fun CoroutineScope.conteoFinalizar(
    context: Context,
    prefsKey: String,
    esConteo2: Boolean,
    idUsuarioZona: String,
    formatoFechaConteo: SimpleDateFormat,
    nombreUsuarioZona: String,
    nombreUsuarioLogueado: String,
    idUsuarioLogueado: String,
    zonaSeleccionada: MutableState<String>,
    principalConteo2: Pair<String, String>?,
    conteoActivo: MutableState<String?>,
    archivoGuardadoConteo: MutableState<File?>,
    mimeGuardadoConteo: MutableState<String?>
) {
    // Se espera la sincronización del progreso local antes de leer registros
    // anteriores y guardar el conteo final.
    val sincronizacionLocal = async {
        sincronizarConteo(
            idUsuarioLogueado = idUsuarioLogueado,
            conteoActivo = if (esConteo2) "CONTEO_2" else "CONTEO_1",
            context = context,
            prefsKey = prefsKey
        )
    }
    // Both loads start before the sync is awaited, so they overlap with it.
    val excluidosAsync = async { cargarExcluidos(idUsuarioZona, zonaSeleccionada) }
    val catalogoZonaAsync = async { cargarProductos(zonaSeleccionada) }
    sincronizacionLocal.await()
    val excluidosFinal = excluidosAsync.await()
    // Drops every catalog product whose idProducto appears in the exclusion list; an empty list
    // keeps the whole catalog.
    val productosZonaFinal = catalogoZonaAsync.await()
        .filterNot { producto ->
            excluidosFinal.isNotEmpty() && excluidosFinal.contains(producto.idProducto)
        }
    // Read after the sync has finished; each record is also written under the shared inventory
    // key, whichever count is active.
    val registrosActuales = cargarRegistrosGuardados(context, prefsKey)
    registrosActuales.forEach { registro ->
        guardarOActualizarRegistro(context, registro, "eltriunfo_registros_inventario")
    }

    val registrosActualesConZona = completarRegistrosConZona(
        registrosActuales,
        productosZonaFinal
    )
    val zonaActual = zonaSeleccionada.value
    // When this key is blank, the remote count-1 lookup and the remote save are both skipped.
    val claveZonaFinal = claveZonaConteo(zonaActual)

    var archivo: File

    if (!esConteo2) {
        archivo = generarExcelDeRegistros(
            context = context,
            registros = registrosActualesConZona,
            formatoFechaConteo = formatoFechaConteo,
            nombreUsuarioLogueado = nombreUsuarioLogueado
        )
    } else {
        // Fuente de verdad del conteo 1: su última finalización guardada para la zona.
        val registrosConteo1Finalizado = if (claveZonaFinal.isNotBlank()) {
            BdTriunfoClient.obtenerConteoFinalizado(idUsuarioZona, claveZonaFinal, tipoConteo = "1")
                .map(::remotoARegistro)
        } else {
            emptyList()
        }

        // Priority: the remote finalized count 1, then nothing when a count-2 principal exists,
        // then the locally stored count-1 records.
        val referenciaConteo1 = if (registrosConteo1Finalizado.isNotEmpty()) {
            registrosConteo1Finalizado
        } else if (principalConteo2 != null) {
            emptyList()
        } else {
            cargarRegistrosGuardados(context, "eltriunfo_registros_conteo1")
        }

        val registrosConteo1ConZona = completarRegistrosConZona(
            referenciaConteo1,
            productosZonaFinal
        )

        // Only rows with a physical count and a difference of exactly 0.0 count as reconciled; for
        // example, fisica "5" with diferencia 2.0 is dropped.
        val registrosConteo1Conciliados = referenciaConteo1.filter {
            it.exsFisica.isNotBlank() && it.diferencia == 0.0
        }
        // If codes repeat, the last record with that code wins.
        val referenciaConteo1PorCodigo = registrosConteo1Conciliados
            .associateBy { registro -> registro.codigo }
        val codigosConteo2Zona = registrosActualesConZona
            .map { registro -> registro.codigo }
            .toSet()

        // Example: count 2 has A with a blank physical count and B with "3", and the reconciled
        // count 1 has A and C. A takes count 1's values, B stays as it is, and C is appended.
        val registrosConteo2Excel = registrosActualesConZona.map { registroConteo2 ->
            val registroConteo1 = referenciaConteo1PorCodigo[registroConteo2.codigo]
            if (registroConteo1 == null || registroConteo2.exsFisica.isNotBlank()) {
                return@map registroConteo2
            }
            registroConteo2.copy(
                exsSistema = registroConteo1.exsSistema,
                exsFisica = registroConteo1.exsFisica,
                diferencia = registroConteo1.diferencia,
                fechaMillis = registroConteo1.fechaMillis
            )
        } + referenciaConteo1PorCodigo.values
            .filterNot { registro -> registro.codigo in codigosConteo2Zona }

        // Count 1 is passed unfiltered, while the merged count-2 list only pulls in reconciled
        // count-1 rows.
        archivo = generarExcelDosConteos(
            context = context,
            registrosConteo1 = registrosConteo1ConZona,
            registrosConteo2 = registrosConteo2Excel,
            formatoFechaConteo = formatoFechaConteo,
            nombreUsuarioLogueado = responsablesConteo(
                nombreUsuarioCapturaReferencia = nombreUsuarioZona,
                nombreUsuarioLogueado = nombreUsuarioLogueado
            )
        )
    }

    if (claveZonaFinal.isNotBlank()) {
        val conteoRemoto = if (esConteo2) "2" else "1"
        // Stores the raw local records, not the zone-completed or merged rows.
        BdTriunfoClient.guardarConteoFinalizado(
            idUsuario = idUsuarioZona,
            zona = claveZonaFinal,
            tipoConteo = conteoRemoto,
            registros = registrosActuales.map { registro ->
                BdTriunfoClient.RegistroConteoRemoto(
                    registroId = registro.id,
                    idUsuario = idUsuarioZona,
                    tipoConteo = conteoRemoto,
                    zona = claveZonaFinal,
                    codigo = registro.codigo,
                    nombre = registro.nombre,
                    exsSistema = registro.exsSistema,
                    exsFisica = registro.exsFisica,
                    diferencia = registro.diferencia,
                    fechaMillis = registro.fechaMillis
                )
            },
            idUsuarioCaptura = idUsuarioLogueado,
            nombreCaptura = nombreUsuarioLogueado
        )
    }

    limpiarRegistrosConteo(context, prefsKey)
    // Derived from prefsKey rather than esConteo2, so any other key maps to "2".
    val conteoRemotoAFinalizar = if (prefsKey == "eltriunfo_registros_conteo1") "1" else "2"
    BdTriunfoClient.marcarFinalizacion(idUsuarioLogueado, conteoRemotoAFinalizar)
    BdTriunfoClient.limpiarRegistrosConteo(idUsuarioLogueado, conteoRemotoAFinalizar)
    if (esConteo2) {
        limpiarDuenoConteo2(context)
    }
    // Set last, so the file is published only after every save and clear call has returned.
    conteoActivo.value = null
    archivoGuardadoConteo.value = archivo
    mimeGuardadoConteo.value =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
}
