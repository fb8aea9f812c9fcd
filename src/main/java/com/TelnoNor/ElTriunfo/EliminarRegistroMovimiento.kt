/*
 * Deletes a movement record through BdTriunfoClient on the IO dispatcher and reports the outcome
 * in mensaje and mensajeEsError. If the deleted record is the one loaded in the edit form, the
 * form states go to limpiarFormulario. recargarRegistros then refreshes the list for tipo, year
 * and month whatever the result, and guardando is set back to false last.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.MutableState

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.ProductoResponse
import com.TelnoNor.ElTriunfo.network.eliminarRegistroMovimiento
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun eliminarRegistroMovimientoAccion(
    aEliminar: BdTriunfoClient.RegistroMovimiento,
    idUsuarioLogueado: String,
    mensaje: MutableState<String?>,
    mensajeEsError: MutableState<Boolean>,
    registroEnEdicion: MutableState<BdTriunfoClient.RegistroMovimiento?>,
    codigo: MutableState<String>,
    nombreProducto: MutableState<String>,
    productoSeleccionado: MutableState<ProductoResponse?>,
    cantidad: MutableState<String>,
    persona: MutableState<String>,
    tipo: String,
    anioBuscado: MutableState<Int>,
    mesBuscado: MutableState<Int?>,
    cargandoRegistros: MutableState<Boolean>,
    errorRegistros: MutableState<Boolean>,
    registros: MutableState<List<BdTriunfoClient.RegistroMovimiento>>,
    guardando: MutableState<Boolean>
) {
    // The Boolean result drives both the message text and the error flag. A false result still
    // goes on to the reload below.
    val ok = withContext(Dispatchers.IO) { BdTriunfoClient.eliminarRegistroMovimiento(aEliminar.id, idUsuarioLogueado) }
    mensaje.value = if (ok) {
        "Registro eliminado."
    } else {
        "No se pudo eliminar. Puede que el administrador ya lo haya ajustado, o no hay conexión."
    }
    mensajeEsError.value = !ok
    // Only the id is compared, so the form is cleared even when deletion failed.
    if (registroEnEdicion.value?.id == aEliminar.id) {
        limpiarFormulario(
            codigo, nombreProducto, productoSeleccionado, cantidad, persona, registroEnEdicion
        )
    }
    recargarRegistros(
        idUsuarioLogueado, tipo, anioBuscado, mesBuscado,
        cargandoRegistros, errorRegistros, registros
    )
    guardando.value = false
}
