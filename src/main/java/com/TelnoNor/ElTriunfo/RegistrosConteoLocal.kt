package com.TelnoNor.ElTriunfo

import android.content.Context
import android.util.Log
import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.ProductoResponse
import com.TelnoNor.ElTriunfo.network.obtenerAsignacionesConteo2DeZona
import org.json.JSONArray
import org.json.JSONObject

// Registros del conteo guardados en el teléfono: un archivo de preferencias por conteo
// (eltriunfo_registros_conteo1 / _conteo2 / _inventario) con la lista en JSON y la zona del conteo abierto.
private const val LLAVE_REGISTROS = "registros"
private const val LLAVE_ZONA = "zona"
private const val PREFS_DUENO_CONTEO2 = "eltriunfo_dueno_conteo2"

fun cargarRegistrosGuardados(context: Context, prefsKey: String): List<RegistroInventario> {
    val texto = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).getString(LLAVE_REGISTROS, null)
        ?: return emptyList()
    return try {
        val arreglo = JSONArray(texto)
        (0 until arreglo.length()).map { i ->
            val o = arreglo.getJSONObject(i)
            RegistroInventario(
                id = o.getString("id"),
                codigo = o.getString("codigo"),
                nombre = o.optString("nombre"),
                exsSistema = o.optString("exsSistema"),
                exsFisica = o.optString("exsFisica"),
                diferencia = if (o.isNull("diferencia")) null else o.getDouble("diferencia"),
                fechaMillis = o.optLong("fechaMillis")
            )
        }
    } catch (e: Exception) {
        Log.e("REGISTROS_CONTEO", "Error cargarRegistrosGuardados: ${e.message}")
        emptyList()
    }
}

private fun guardarRegistros(context: Context, registros: List<RegistroInventario>, prefsKey: String) {
    val arreglo = JSONArray()
    registros.forEach { r ->
        arreglo.put(JSONObject()
            .put("id", r.id).put("codigo", r.codigo).put("nombre", r.nombre)
            .put("exsSistema", r.exsSistema).put("exsFisica", r.exsFisica)
            .put("diferencia", r.diferencia ?: JSONObject.NULL).put("fechaMillis", r.fechaMillis))
    }
    context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit()
        .putString(LLAVE_REGISTROS, arreglo.toString()).commit()
}

/** Reemplaza el registro con el mismo id o lo agrega al final. */
fun guardarOActualizarRegistro(context: Context, registro: RegistroInventario, prefsKey: String) {
    val registros = cargarRegistrosGuardados(context, prefsKey).toMutableList()
    val i = registros.indexOfFirst { it.id == registro.id }
    if (i >= 0) registros[i] = registro else registros.add(registro)
    guardarRegistros(context, registros, prefsKey)
}

fun eliminarRegistroGuardado(context: Context, idRegistro: String, prefsKey: String) {
    guardarRegistros(context, cargarRegistrosGuardados(context, prefsKey).filterNot { it.id == idRegistro }, prefsKey)
}

/** Borra los registros locales del conteo y la zona del conteo abierto. */
fun limpiarRegistrosConteo(context: Context, prefsKey: String) {
    context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit().clear().commit()
}

/** Zona del conteo abierto en este teléfono ("" si no hay ninguno). */
fun obtenerZonaConteoAbierto(context: Context, prefsKey: String): String =
    context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).getString(LLAVE_ZONA, null).orEmpty()

fun guardarZonaConteoAbierto(context: Context, prefsKey: String, zona: String) {
    context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit().putString(LLAVE_ZONA, zona).commit()
}

// Dueño (principal) del Conteo 2 abierto cuando se cuenta por otro usuario.
fun guardarDuenoConteo2(context: Context, idUsuarioPrincipal: String, nombrePrincipal: String) {
    context.getSharedPreferences(PREFS_DUENO_CONTEO2, Context.MODE_PRIVATE).edit()
        .putString("id", idUsuarioPrincipal).putString("nombre", nombrePrincipal).commit()
}

fun obtenerDuenoConteo2(context: Context): Pair<String, String>? {
    val prefs = context.getSharedPreferences(PREFS_DUENO_CONTEO2, Context.MODE_PRIVATE)
    val id = prefs.getString("id", null)?.takeIf { it.isNotBlank() } ?: return null
    return id to prefs.getString("nombre", null).orEmpty()
}

fun limpiarDuenoConteo2(context: Context) {
    context.getSharedPreferences(PREFS_DUENO_CONTEO2, Context.MODE_PRIVATE).edit().clear().commit()
}

/** Clave de la zona ("A1" de la ubicación "A1 - Pasillo cementos"), la del inventario y la de la BD. */
fun claveZonaConteo(zona: String?): String = zona.orEmpty().substringBefore(" - ").trim()

fun zonasIguales(zona1: String?, zona2: String?): Boolean =
    claveZonaConteo(zona1).equals(claveZonaConteo(zona2), ignoreCase = true)

/** Asignación del Conteo 2 de la zona para el usuario; null si no se pudo consultar. */
internal suspend fun consultarAsignacionZona(idUsuarioLogueado: String, zona: String?): AsignacionZonaUsuario? {
    val asignaciones = BdTriunfoClient.obtenerAsignacionesConteo2DeZona(claveZonaConteo(zona)) ?: return null
    return AsignacionZonaUsuario(
        conteo2DeOtro = asignaciones.firstOrNull {
            it.idUsuarioConteo2 == idUsuarioLogueado && it.idUsuarioPrincipal != idUsuarioLogueado
        },
        miConteo2LoHace = asignaciones.firstOrNull {
            it.idUsuarioPrincipal == idUsuarioLogueado && it.idUsuarioConteo2 != idUsuarioLogueado
        }
    )
}

fun remotoARegistro(remoto: BdTriunfoClient.RegistroConteoRemoto): RegistroInventario =
    RegistroInventario(remoto.registroId, remoto.codigo, remoto.nombre, remoto.exsSistema,
        remoto.exsFisica, remoto.diferencia, remoto.fechaMillis)

/** Códigos contados con diferencia 0. */
fun codigosCuadrados(registros: List<RegistroInventario>): Set<String> =
    registros.filter { it.exsFisica.isNotBlank() && it.diferencia == 0.0 }.map { it.codigo }.toSet()

/** Agrega como registros en blanco (sin existencia física) los productos de la zona que no se contaron. */
fun completarRegistrosConZona(
    registros: List<RegistroInventario>,
    productosZona: List<ProductoResponse>
): List<RegistroInventario> {
    val contados = registros.map { it.codigo }.toSet()
    return registros + productosZona.filter { it.codigoInterno !in contados }.distinctBy { it.codigoInterno }.map { p ->
        RegistroInventario("", p.codigoInterno, p.descripcion, p.triunfo, "", null, 0L)
    }
}

/** Quién contó: quien capturó la referencia y quien finaliza, sin repetir. */
fun responsablesConteo(nombreUsuarioCapturaReferencia: String, nombreUsuarioLogueado: String): String =
    listOf(nombreUsuarioCapturaReferencia, nombreUsuarioLogueado).map { it.trim() }
        .filter { it.isNotBlank() }.distinctBy { it.lowercase() }.joinToString(" / ")

/** Archivo de preferencias de los registros locales de un conteo ("CONTEO_1" / "CONTEO_2"). */
fun prefsKeyDeConteo(clave: String?): String =
    if (clave == "CONTEO_2") "eltriunfo_registros_conteo2" else "eltriunfo_registros_conteo1"
