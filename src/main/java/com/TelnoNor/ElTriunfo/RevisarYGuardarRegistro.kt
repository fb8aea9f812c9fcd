/*
 * Checks whether a record for a scanned code already exists for today, then either warns about the
 * duplicate or saves the current record. The class works as a suspend function. invoke starts the
 * lookup in bdScope and waits for it for a limited time. It then reads and writes the shared
 * Compose states given to the constructor. The lookup result decides what happens only if the
 * screen still shows the same code when the wait ends.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

internal class RevisarYGuardarRegistro(
    private val bdScope: CoroutineScope,
    private val codigoAGuardar: String,
    private val guardarRegistroActual: () -> Unit,
    private val esConteo: Boolean,
    private val idUsuarioLogueado: String,
    private val conteoPrefsKey: String,
    private val candadoSincronizacion: Mutex,
    private val context: Context,
    private val idsPendientesDeSubir: Set<String>,
    private val revisandoRegistroRemotoState: MutableState<Boolean>,
    private val codigoQueryState: MutableState<String>,
    private val idRegistroEnEdicionState: MutableState<String?>,
    private val barcodesEnProcesoState: MutableState<Set<String>>,
    private val cantidadFisicaState: MutableState<String>,
    private val cantidadPendienteParaSumarState: MutableState<Int?>,
    private val barcodeDuplicadoPendienteState: MutableState<String?>,
    private val productoQueryState: MutableState<String>,
    private val productoAutocompletadoState: MutableState<String>,
    private val existenciaState: MutableState<String>,
    private val conteoTextoState: MutableState<TextFieldValue>,
    private val conteoPaquetesState: MutableState<TextFieldValue>,
    private val conteoPiezasPorPaqueteState: MutableState<TextFieldValue>,
    private val productoEscaneadoState: MutableState<Producto?>,
    private val registroDuplicadoPendienteState: MutableState<RegistroInventario?>,
    private val mostrarDialogoYaEscaneadoState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any failure while looking up the remote record counts as "not found"
        val consulta = bdScope.async {
            try {
                // The lookup is started in bdScope, not in the scope passed to invoke, so its job
                // belongs to bdScope.
                buscarRegistroDeHoyConOtrosDispositivos(esConteo, idUsuarioLogueado, conteoPrefsKey, candadoSincronizacion, context, idsPendientesDeSubir, codigoAGuardar)
            } catch (e: Exception) {
                null
            }
        }
        // Wait at most 2 s; without an answer the current record is saved
        val yaGuardado = withTimeoutOrNull(2000L) {
            consulta.await()
        }
        // This flag is cleared before the screen check. So it is reset whether a record was found,
        // the wait timed out or the lookup threw.
        revisandoRegistroRemotoState.value = false
        // Only act if the user is still on the same code and not editing a record
        if (codigoQueryState.value == codigoAGuardar && idRegistroEnEdicionState.value == null) {
            // A non-null result is a record already saved for this code. It is handed to
            // avisarRegistroYaGuardado along with the form states, and nothing is saved on this
            // path.
            if (yaGuardado != null) {
                avisarRegistroYaGuardado(barcodesEnProcesoState, cantidadFisicaState, cantidadPendienteParaSumarState, barcodeDuplicadoPendienteState, codigoQueryState, productoQueryState, productoAutocompletadoState, existenciaState, conteoTextoState, conteoPaquetesState, conteoPiezasPorPaqueteState, productoEscaneadoState, registroDuplicadoPendienteState, mostrarDialogoYaEscaneadoState, yaGuardado)
            } else {
                // This runs on a timeout, on a lookup exception, or when no record exists, because
                // all three give null.
                guardarRegistroActual()
            }
        }
    }
}
