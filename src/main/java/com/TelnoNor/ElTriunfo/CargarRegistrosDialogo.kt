/*
 * Builds the records dialog: four async tasks in one coroutineScope run the sync, excluded-product
 * lookup, zone product fetch and Conteo 1 lookup in parallel. Saved records are then enriched with
 * the filtered products, filtered again and published, and the loading flag is cleared.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Lanza en paralelo sync + fetch de productos/registros para el diálogo.
suspend fun cargarRegistrosDialogo(
    context: Context,
    prefsKey: String,
    idUsuarioLogueado: String,
    conteoActivo: MutableState<String>,
    idUsuarioZona: String,
    zonaSeleccionada: MutableState<String>,
    registrosParaDialogo: MutableState<List<RegistroInventario>>,
    cargandoRegistroDialogo: MutableState<Boolean>
) = coroutineScope {
    // Lanzamos las cuatro peticiones en paralelo
    val deferredSync = async {
        if (idUsuarioLogueado.isNotBlank()) {
            sincronizarConteo(idUsuarioLogueado, conteoActivo.value, context, prefsKey)
        }
    }
    val deferredExcluidos = async {
        // Blank ids give an empty set, so the product filter below keeps every product.
        if (idUsuarioLogueado.isNotBlank() && idUsuarioZona.isNotBlank())
            cargarExcluidos(idUsuarioLogueado, idUsuarioZona, zonaSeleccionada.value)
        else emptySet()
    }
    val deferredProductos = async {
        val nombreZona = zonaSeleccionada.value
        // Pedimos los productos solo de la zona seleccionada.
        cargarProductos(nombreZona.trim())
    }
    val deferredCuadradosC1 = async {
        // Only Conteo 2 with a known zone gets this set; otherwise it is empty and the last record
        // filter removes nothing.
        if (conteoActivo.value == "CONTEO_2" && idUsuarioZona.isNotBlank() && zonaSeleccionada.value.isNotBlank())
            cargarCuadradosC1(idUsuarioLogueado, idUsuarioZona, conteoActivo.value, zonaSeleccionada.value)
        else emptySet<String>()
    }

    // The sync is awaited before the saved records are read below, so they are read only after it
    // finishes.
    deferredSync.await()
    val excluidos = deferredExcluidos.await()
    val productosListRaw = deferredProductos.await()
    // Solo quitamos los excluidos.
    val productosList = productosListRaw.filter { p ->
        excluidos.isEmpty() || !excluidos.contains(p.idProducto)
    }
    val prodsC1 = deferredCuadradosC1.await()

    val registrosRaw = cargarRegistrosGuardados(context, prefsKey)
    val registrosEnriquecidos = completarRegistrosConZona(
        registrosRaw,
        productosList
    )
    // Quitar códigos marcados con '*' y los cuadrados en Conteo 1 que no tienen existencia física
    registrosParaDialogo.value = registrosEnriquecidos
        .filter { !it.codigo.endsWith("*") && !it.codigo.startsWith("*") }
        .filter { r -> !(prodsC1.contains(r.codigo) && r.exsFisica.isBlank()) }
    // If any awaited task throws, the exception leaves coroutineScope before this line and the
    // flag stays unchanged.
    cargandoRegistroDialogo.value = false
}
