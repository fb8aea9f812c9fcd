/*
 * Wraps the branch server's REST endpoints behind suspend functions that log in on demand, retry
 * once after a 401, and turn loosely shaped JSON into flat lists and maps of response objects.
 * Every session-backed fetch follows the same sequence: check loggedIn, call login() if needed,
 * send the request, and on a 401 clear the flag, log in again and resend once. Any remaining
 * failure is thrown with an HTTP code or the lastError text. Login state lives in RetrofitClient's
 * token and cookies plus the shared loggedIn, lastError and login diagnostic fields here. The
 * parsers walk arrays and nested objects recursively and read fields through the case-insensitive
 * buscarPropiedad.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Response
import java.net.URLEncoder

/**
 * Colecciones siempre retornadas (nunca null). Los errores se propagan como excepción
 * para que las capas superiores puedan mostrarlas al usuario.
 */
object RestSession {
    /**
     * Set to true only by a successful login() and cleared by logout, by a failed login and by any
     * 401. Each fetch checks it to decide whether to log in before sending its request.
     */
    @Volatile var loggedIn = false
        private set

    /**
     * Holds the message from the last failed login. Callers use it as the text of the
     * IllegalStateException they throw, and a successful login or logout resets it to null.
     */
    @Volatile var lastError: String? = null
        private set

    /** Deduplicación de errores: clave → última vez registrado (ms). */
    @Volatile private var ultimoErrorGuardado: Pair<String, Long>? = null

    /** Diagnóstico detallado del último login (token, cookies, cuerpo). */
    @Volatile private var diagnosticoLogin: String = "Login: no se ha hecho"

    /** Cierra la sesión y limpia el token. */
    fun cerrarSesionServidor() {
        // Clearing the flag makes the next session-backed call run login() again before it sends
        // its request.
        loggedIn = false
        lastError = null
        RetrofitClient.limpiarToken()
    }

    /** Devuelve true si la sucursal activa es CEDIS. */
    private val esSucursalCedis: Boolean
        get() = SucursalActiva.actual.clave == "CEDIS"

    /** Login con el usuario de servicio. */
    suspend fun login(): Boolean {
        // Only a successful HTTP status counts as logged in. A token is looked for in the body and
        // then in the headers, but having none does not fail the login. Network or other
        // exceptions are caught and turned into a false result plus lastError, so this method
        // never throws.
        return try {
            // Limpiar token y cookies previas
            RetrofitClient.limpiarToken()

            // Always logs in with the fixed service credentials from RestConfig, never with the
            // credentials of the person using the app.
            val response = RetrofitClient.api.validarUsuario(LoginRequest(RestConfig.USERNAME, RestConfig.PASSWORD))
            if (response.isSuccessful) {
                // Guardar token desde el cuerpo de la respuesta
                RetrofitClient.guardarTokenDesdeRespuesta(response.body())

                // Si no se obtuvo token del body, intentar leer las cabeceras HTTP
                if (!RetrofitClient.hayToken) {
                    // Headers are read only when the body gave no token, so a token found in the
                    // body is never replaced by one from a header.
                    RetrofitClient.guardarTokenDesdeCabeceras(response.headers())
                }

                // This text is attached to the error reports made in obtenerListaUsuarios. It
                // records the status, whether a token was kept, the cookie count and a masked,
                // shortened copy of the body.
                diagnosticoLogin = buildString {
                    append("Login: HTTP ${response.code()}")
                    append(", token: ${if (RetrofitClient.hayToken) "sí" else "no"}")
                    append(", cookies: ${RetrofitClient.cuantasCookies()}")
                    append("\nRespuesta login: ${resumir(response.body()?.toString())}")
                }
                // Login exitoso = sesión del servidor válida, aunque no haya token
                loggedIn = true
                lastError = null
                true
            } else {
                loggedIn = false
                lastError = "Login REST: HTTP ${response.code()}"
                // The error body goes through resumir, so the stored diagnostic is at most 300
                // characters on one line, with the token masked.
                diagnosticoLogin = "Login: HTTP ${response.code()} ${resumir(response.errorBody()?.string())}"
                false
            }
        } catch (e: Exception) {
            loggedIn = false
            // A null exception message falls back to a fixed text, so lastError is never null
            // after a failed attempt.
            lastError = e.message ?: "No se pudo conectar al servidor REST."
            false
        }
    }

    /**
     * Trae el inventario desde el servidor. Lanza excepción descriptiva en cualquier error.
     */
    suspend fun obtenerInventario(): List<ProductoResponse> {
        // Session pattern repeated in later fetches: log in only when no session is active and
        // throw lastError if that fails. A 401 then triggers one new login and one resend. A
        // second 401 is not retried and ends in the isSuccessful check below.
        if (!loggedIn && !login())
            throw IllegalStateException(lastError ?: "No fue posible iniciar sesion en el servidor.")

        // The active branch id is read again for the retry, so the resent request uses whichever
        // branch is active at that moment.
        var response = RetrofitClient.api.obtenerInventario(SucursalActiva.actual.idSucursal)
        if (response.code() == 401) {
            loggedIn = false
            if (!login()) throw IllegalStateException(lastError ?: "La sesion del servidor no es valida.")
            response = RetrofitClient.api.obtenerInventario(SucursalActiva.actual.idSucursal)
        }
        if (!response.isSuccessful)
            throw IllegalStateException("Inventario REST: HTTP ${response.code()}")

        // An empty or JSON-null body gives an empty list rather than an exception.
        return parsearInventario(response.body())
    }

    /**
     * Obtiene las zonas; si el endpoint de ubicaciones no devuelve nada, las deriva
     * de los productos del inventario. Los errores se ignoran y dan lista vacía.
     */
    suspend fun obtenerZonasDesdeInventario(): List<UbicacionResponse> {
        // Intentar endpoint dedicado primero
        val ubicaciones = try { obtenerUbicaciones() } catch (e: Exception) { emptyList() }
        // A non-empty result from the dedicated endpoint is used as is. The inventory is only
        // downloaded when that endpoint fails or returns nothing.
        if (ubicaciones.isNotEmpty()) return ubicaciones

        // Fallback: derivar zonas de los productos del inventario
        val productos = try { obtenerInventario() } catch (e: Exception) { emptyList() }
        // Zones come from the zona text of each product, with blanks dropped, duplicates removed
        // and the rest sorted. For example, zones B, A, "", A give two entries, A then B. Each
        // entry has an empty id and uses the zone text as both key and description.
        return productos
            .map { it.zona }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .map { UbicacionResponse(idUbicacion = "", claveUbicacion = it, descripcion = it) }
    }

    /** Trae las ubicaciones/zonas disponibles de la sucursal activa. */
    suspend fun obtenerUbicaciones(idSucursal: Int = SucursalActiva.actual.idSucursal): List<UbicacionResponse> {
        // The default branch id is evaluated on each call, so it follows the branch that is active
        // at call time.
        if (!loggedIn && !login())
            throw IllegalStateException(lastError ?: "No fue posible iniciar sesion en el servidor.")

        var response = RetrofitClient.api.obtenerUbicaciones(idSucursal)
        if (response.code() == 401) {
            loggedIn = false
            if (!login()) throw IllegalStateException(lastError ?: "La sesion del servidor no es valida.")
            response = RetrofitClient.api.obtenerUbicaciones(idSucursal)
        }
        if (!response.isSuccessful)
            throw IllegalStateException("Ubicaciones REST: HTTP ${response.code()}")

        // Logs the whole raw body under a debug tag before parsing.
        Log.d("UBICACIONES_DEBUG", "obtenerUbicaciones raw: ${response.body()}")
        return parsearUbicaciones(response.body())
    }

    private fun parsearUbicaciones(element: JsonElement?): List<UbicacionResponse> {
        // Results are collected in the order the recursive walk meets them.
        if (element == null || element.isJsonNull) return emptyList()
        val resultados = mutableListOf<UbicacionResponse>()
        recorrerUbicaciones(resultados, element)
        return resultados
    }

    /**
     * Depth-first walk: arrays visit each element, and primitives are ignored. An object with a
     * non-blank key becomes a row and is not searched further. Any other object has its nested
     * arrays and objects visited in entry order, so location lists wrapped in envelopes are still
     * found.
     */
    private fun recorrerUbicaciones(resultados: MutableList<UbicacionResponse>, item: JsonElement) {
        if (item.isJsonArray) { item.asJsonArray.forEach { recorrerUbicaciones(resultados, it) }; return }
        if (!item.isJsonObject) return
        val obj = item.asJsonObject
        val id = buscarPropiedad(obj, "idUbicacion") ?: ""
        // The id is used only when claveUbicacion is absent or not a primitive. A claveUbicacion
        // that is present but empty stays empty, and that object is then treated as a wrapper.
        val clave = buscarPropiedad(obj, "claveUbicacion") ?: id
        // Buscar descripcion en las variantes de campo conocidas
        val camposId = setOf("idubicacion", "claveubicacion", "id", "status", "msj")
        // The chain stops at the first field that exists. A descripcion that exists but is blank
        // ends it with "", and the generic fallback below then takes over.
        var desc = buscarPropiedad(obj, "descripcion")
            ?: buscarPropiedad(obj, "descripción")
            ?: buscarPropiedad(obj, "nombre")
            ?: buscarPropiedad(obj, "zona")
            ?: buscarPropiedad(obj, "nombreUbicacion")
            ?: ""
        // Takes the first non-blank string field that is not an id or status field. For example,
        // {"idUbicacion":"7","claveUbicacion":"A1","etiqueta":"Pasillo"} gets the description
        // Pasillo.
        if (desc.isBlank()) {
            // Usar el primer texto no vacío que no sea un campo de identificación
            desc = obj.entrySet().firstOrNull { (k, v) ->
                k.lowercase() !in camposId &&
                v.isJsonPrimitive && v.asJsonPrimitive.isString && v.asString.isNotBlank()
            }?.value?.asString
                ?: ""
        }
        // A row is added even when its description is still empty. Only the key decides whether
        // this object counts as a location.
        if (clave.isNotBlank()) {
            resultados.add(UbicacionResponse(idUbicacion = id, claveUbicacion = clave, descripcion = desc))
            return  // Este objeto es una ubicación, no hay que ir más profundo
        }
        // Only nested containers are searched. Primitive values on a wrapper object are ignored.
        obj.entrySet().forEach { (_, value) ->
            if (value.isJsonArray || value.isJsonObject) recorrerUbicaciones(resultados, value)
        }
    }

    /**
     * Trae las entregas pendientes de un producto en la sucursal indicada.
     * Lanza excepción descriptiva si la sesión o la consulta fallan.
     */
    suspend fun obtenerEntregasPendientes(
        idProducto: String,
        idSucursal: Int = SucursalActiva.actual.idSucursal
    ): List<EntregaPendiente> {
        // Uses the same login-then-retry-once-on-401 sequence as obtenerInventario.
        if (!loggedIn && !login())
            throw IllegalStateException(lastError ?: "No fue posible iniciar sesion en el servidor.")

        var response = RetrofitClient.api.obtenerEntregasPendientes(idProducto, idSucursal)
        if (response.code() == 401) {
            loggedIn = false
            if (!login()) throw IllegalStateException(lastError ?: "La sesion del servidor no es valida.")
            response = RetrofitClient.api.obtenerEntregasPendientes(idProducto, idSucursal)
        }
        if (!response.isSuccessful)
            throw IllegalStateException("Entregas REST: HTTP ${response.code()}")

        // The body may be a bare array or an object that wraps it at any depth. The recursive walk
        // handles both.
        return parsearEntregas(response.body())
    }

    private fun parsearEntregas(element: JsonElement?): List<EntregaPendiente> {
        if (element == null || element.isJsonNull) return emptyList()
        val resultados = mutableListOf<EntregaPendiente>()
        recorrerEntregas(resultados, element)
        return resultados
    }

    /**
     * An object counts as a delivery when it has a non-blank consecutivo. Its other fields are
     * optional and get defaults.
     */
    private fun recorrerEntregas(resultados: MutableList<EntregaPendiente>, item: JsonElement) {
        if (item.isJsonArray) { item.asJsonArray.forEach { recorrerEntregas(resultados, it) }; return }
        if (!item.isJsonObject) return
        val obj = item.asJsonObject
        val consecutivo = buscarPropiedad(obj, "consecutivo")
        val numeroViaje  = buscarPropiedad(obj, "numeroViaje")
        val cantidad     = buscarPropiedad(obj, "cantidad")
        val estatus      = buscarPropiedad(obj, "estatus")
        val fechaCreacion = buscarPropiedad(obj, "fechaCreacion")
        if (!consecutivo.isNullOrBlank()) {
            // Numeric text is parsed directly, so " 3 " gives 3. Other text is upper-cased with
            // spaces turned into underscores (en ruta becomes the key EN_RUTA) and looked up in
            // ESTATUS_ENTREGA_TEXTO. Missing or unknown values become 0.
            val estatusInt = estatus?.trim()?.toIntOrNull()
                ?: ESTATUS_ENTREGA_TEXTO[estatus?.trim()?.uppercase()?.replace(" ", "_")]
                ?: 0
            // A missing trip number defaults to empty and a missing quantity to the text "0". Both
            // stay strings.
            resultados.add(EntregaPendiente(
                consecutivo = consecutivo,
                numeroViaje = numeroViaje ?: "",
                cantidad    = cantidad ?: "0",
                estatus     = estatusInt,
                // El servidor puede mandar la fecha como el texto "null"
                fechaCreacion = fechaCreacion?.takeUnless { it.equals("null", ignoreCase = true) } ?: ""
            ))
            return
        }
        obj.entrySet().forEach { (_, value) ->
            if (value.isJsonArray || value.isJsonObject) recorrerEntregas(resultados, value)
        }
    }

    // ── Helpers de logging (no exponen tokens completos en logs) ─────────────

    /** Recorta la respuesta del servidor a 300 chars sin el token completo. */
    private fun resumir(texto: String?): String {
        // Null or blank input gives the marker "(vacía)", so log lines always show something.
        if (texto.isNullOrBlank()) return "(vacía)"
        var limpio = texto.replace("\n", " ").replace("\r", " ")
        val token = RetrofitClient.tokenActual
        // Only a token of at least six characters is replaced, and every occurrence of it in the
        // text is masked.
        if (token != null && token.length >= 6) limpio = limpio.replace(token, "***")
        // For example, a 450-character body becomes its first 300 characters followed by "...",
        // 303 in total.
        return if (limpio.length > 300) limpio.take(300) + "..." else limpio
    }

    /** Guarda un error en BD.Triunfo con deduplicación de 60 s. */
    private suspend fun reportarError(origen: String, mensaje: String, detalle: String) {
        // The dedup key is the origin and message joined together. The same key within 60,000 ms
        // of its last save is skipped. Only one key is remembered, so A at 0 s, B at 40 s and A at
        // 50 s are all saved, while a second A at 30 s would be skipped.
        val ahora = System.currentTimeMillis()
        val previo = ultimoErrorGuardado
        if (previo != null && previo.first == origen + mensaje && ahora - previo.second < 60_000L)
            return
        // The timestamp is updated before the save is tried, so a failed save still holds back
        // repeats for 60 seconds.
        ultimoErrorGuardado = (origen + mensaje) to ahora
        // Failures while reporting are swallowed, so a reporting problem never replaces the
        // exception the caller is about to throw.
        try { BdTriunfoClient.guardarError(origen, mensaje, detalle) } catch (e: Exception) { }
    }

    /** Extrae código HTTP y un resumen del cuerpo del error para logs compactos. */
    private fun codigoYMensaje(respuesta: Response<*>): String {
        val codigo = respuesta.code()
        // Failing to read the error body gives null, which resumir shows as "(vacía)".
        val cuerpoErr = try { respuesta.errorBody()?.string() } catch (e: Exception) { null }
        return "HTTP $codigo ${resumir(cuerpoErr)}"
    }

    /**
     * Obtiene la lista de usuarios.
     * Estrategia: sin sesión (solo CEDIS) → con sesión, probando todos los modos de token.
     */
    suspend fun obtenerListaUsuarios(): List<UsuarioResponse> {
        // Collects one line per failed attempt. The lines are sent with the error report only when
        // the whole sequence ends in a login failure or a final 401.
        val detalles = mutableListOf<String>() // diagnóstico acumulado para reportar si falla

        // ── Capa 1: sin sesión ────────────────────────────────────────────────
        if (esSucursalCedis) {
            // Only the CEDIS branch tries the endpoint without a session. A success returns at
            // once, any failure other than 401 throws, and a 401 moves on to the session-based
            // attempt.
            val r = RetrofitClient.apiSinSesion.listaUsuarios()
            if (r.isSuccessful) return parsearUsuarios(r.body())
            detalles.add("Sin sesión: ${codigoYMensaje(r)}")
            if (r.code() != 401) throw IllegalStateException("Usuarios REST: HTTP ${r.code()}")
        }

        // ── Capa 2: con sesión (todos los modos de token) ─────────────────────
        if (!loggedIn) {
            // A failed login is reported together with the login diagnostic and the earlier
            // attempts before the exception is thrown.
            if (!login()) {
                val msg = lastError ?: "No fue posible iniciar sesion en el servidor."
                reportarError("Usuarios/ListaUsuario", msg,
                    "$diagnosticoLogin\n${detalles.joinToString("\n")}")
                throw IllegalStateException(msg)
            }
        }

        // Any non-401 error here skips both the token-mode loop and the report, and is thrown at
        // the end of the method.
        var response = RetrofitClient.api.listaUsuarios()
        if (response.code() == 401) {
            loggedIn = false
            if (!login()) {
                val msg = lastError ?: "La sesion del servidor no es valida."
                reportarError("Usuarios/ListaUsuario", msg,
                    "$diagnosticoLogin\n${detalles.joinToString("\n")}")
                throw IllegalStateException(msg)
            }
            response = RetrofitClient.api.listaUsuarios()
        }

        if (response.isSuccessful) return parsearUsuarios(response.body())

        // Reaching this point means the request got a 401 even after a fresh login.
        if (response.code() == 401) {
            // Probar todos los modos de token con la sesión activa
            val modoOriginal = RetrofitClient.modoToken
            detalles.add("Con sesión (modo $modoOriginal): ${codigoYMensaje(response)}")

            // Only tried when a token was kept. With modoOriginal 1 it tries mode 0 and then mode
            // 2. The first mode that works is returned and stays set in RetrofitClient. The
            // original mode is restored only when every mode fails.
            if (RetrofitClient.hayToken) {
                for (modo in listOf(0, 1, 2).filter { it != modoOriginal }) {
                    RetrofitClient.modoToken = modo
                    val rAlt = RetrofitClient.api.listaUsuarios()
                    if (rAlt.isSuccessful) return parsearUsuarios(rAlt.body())
                    detalles.add("Con sesión (modo $modo): ${codigoYMensaje(rAlt)}")
                }
                RetrofitClient.modoToken = modoOriginal
            }

            // The report names the active branch and its base URL alongside the login diagnostic
            // and each attempt's HTTP code and body summary.
            val detalleServidor =
                "Servidor: ${SucursalActiva.actual.nombre} · ${SucursalActiva.actual.baseUrl}\n" +
                "$diagnosticoLogin\n" +
                detalles.joinToString("\n")
            reportarError("Usuarios/ListaUsuario", "Usuarios REST: HTTP 401", detalleServidor)
            throw IllegalStateException("Usuarios REST: HTTP 401")
        }

        // Failures other than 401 are thrown without being reported.
        throw IllegalStateException("Usuarios REST: HTTP ${response.code()}")
    }

    /**
     * Obtiene las ubicaciones/zonas asignadas a un usuario.
     */
    suspend fun obtenerUsuarioUbicaciones(idUsuario: String): List<UsuarioUbicacionResponse> {
        // Same order as obtenerListaUsuarios (CEDIS without a session first, then the session),
        // but with no token-mode loop and no error report.
        if (esSucursalCedis) {
            val r = RetrofitClient.apiSinSesion.usuarioUbicaciones(idUsuario)
            if (r.isSuccessful) return parsearUsuarioUbicaciones(r.body())
            if (r.code() != 401) throw IllegalStateException("UsuarioUbicaciones REST: HTTP ${r.code()}")
        }

        if (!loggedIn && !login())
            throw IllegalStateException(lastError ?: "No fue posible iniciar sesion en el servidor.")

        var response = RetrofitClient.api.usuarioUbicaciones(idUsuario)
        if (response.code() == 401) {
            loggedIn = false
            if (!login()) throw IllegalStateException(lastError ?: "La sesion del servidor no es valida.")
            response = RetrofitClient.api.usuarioUbicaciones(idUsuario)
        }
        if (!response.isSuccessful)
            throw IllegalStateException("UsuarioUbicaciones REST: HTTP ${response.code()}")

        return parsearUsuarioUbicaciones(response.body())
    }

    /**
     * Ejecuta la acción [accion] sobre la asignación de una ubicación a un usuario.
     * Devuelve false si la respuesta HTTP no es exitosa y lanza excepción si el
     * servidor responde con status=false.
     */
    suspend fun accionUsuarioUbicacion(accion: String, idUsuario: String, idUbicacion: String): Boolean {
        // The same request body is reused for every attempt below. accion is passed as given to
        // the API call.
        val body = UsuarioUbicacionRequest(idUsuario = idUsuario, idUbicacion = idUbicacion)
        Log.d("UBICACIONES_DEBUG", "POST $accion -> idUsuario=$idUsuario, idUbicacion=$idUbicacion")

        // Usar sesión según la sucursal activa (mismo patrón que el resto del app)
        val r = if (esSucursalCedis) {
            // CEDIS first tries without a session and falls back to the session only on a 401.
            // Other branches go straight to the session. Both paths log in again and resend once
            // when the session request gets a 401.
            val resultado = RetrofitClient.apiSinSesion.usuarioUbicacionAccion(accion, body)
            // si sin sesión da 401, intentar con sesión
            if (resultado.code() == 401) {
                if (!loggedIn && !login()) throw IllegalStateException(lastError ?: "No fue posible iniciar sesion en el servidor.")
                var resConSesion = RetrofitClient.api.usuarioUbicacionAccion(accion, body)
                if (resConSesion.code() == 401) {
                    loggedIn = false
                    if (!login()) throw IllegalStateException(lastError ?: "La sesion del servidor no es valida.")
                    resConSesion = RetrofitClient.api.usuarioUbicacionAccion(accion, body)
                }
                resConSesion
            } else resultado
        } else {
            if (!loggedIn && !login()) throw IllegalStateException(lastError ?: "No fue posible iniciar sesion en el servidor.")
            var resultado = RetrofitClient.api.usuarioUbicacionAccion(accion, body)
            if (resultado.code() == 401) {
                loggedIn = false
                if (!login()) throw IllegalStateException(lastError ?: "La sesion del servidor no es valida.")
                resultado = RetrofitClient.api.usuarioUbicacionAccion(accion, body)
            }
            resultado
        }

        // Logs the status, the parsed body and the error body text of the final response under the
        // debug tag.
        Log.d("UBICACIONES_DEBUG", "POST respuesta code=${r.code()}, body=${r.body()}, error=${r.errorBody()?.string()}")

        // Any final non-2xx status, including a 401 after retries, gives false instead of an
        // exception.
        if (!r.isSuccessful) return false

        val bodyResponse = r.body()
        if (bodyResponse != null && bodyResponse.isJsonObject) {
            val status = bodyResponse.asJsonObject["status"]
            // Only a primitive status that reads as false is treated as a refusal. A body that is
            // not an object, or has no status field, counts as success.
            if (status != null && status.isJsonPrimitive && !status.asBoolean) {
                val msj = bodyResponse.asJsonObject["msj"]?.asString ?: "Error desconocido"
                throw IllegalStateException(msj)
            }
        }
        return true
    }

    /**
     * A null or JSON-null body gives an empty list.
     */
    private fun parsearUsuarios(element: JsonElement?): List<UsuarioResponse> {
        if (element == null || element.isJsonNull) return emptyList()
        val resultados = mutableListOf<UsuarioResponse>()
        recorrerUsuarios(resultados, element)
        return resultados
    }

    /**
     * An object with a non-blank idUsuario is a user. The display name falls back from nombre to
     * nombreUsuario, and the login from usuario to username to login, with "" when none exists.
     * Other objects are searched for nested containers.
     */
    private fun recorrerUsuarios(resultados: MutableList<UsuarioResponse>, item: JsonElement) {
        if (item.isJsonArray) { item.asJsonArray.forEach { recorrerUsuarios(resultados, it) }; return }
        if (!item.isJsonObject) return
        val obj = item.asJsonObject
        val id      = buscarPropiedad(obj, "idUsuario")
        val nombre  = buscarPropiedad(obj, "nombre") ?: buscarPropiedad(obj, "nombreUsuario") ?: ""
        val usuario = buscarPropiedad(obj, "usuario") ?: buscarPropiedad(obj, "username") ?: buscarPropiedad(obj, "login") ?: ""
        if (!id.isNullOrBlank()) {
            resultados.add(UsuarioResponse(idUsuario = id, nombre = nombre, usuario = usuario))
            return
        }
        obj.entrySet().forEach { (_, value) ->
            if (value.isJsonArray || value.isJsonObject) recorrerUsuarios(resultados, value)
        }
    }

    private fun parsearUsuarioUbicaciones(element: JsonElement?): List<UsuarioUbicacionResponse> {
        if (element == null || element.isJsonNull) return emptyList()
        val resultados = mutableListOf<UsuarioUbicacionResponse>()
        recorrerUsuarioUbicaciones(resultados, element)
        return resultados
    }

    /**
     * Supports two shapes. In the first, a user object holds a nested ubicaciones array and each
     * element becomes its own row. In the second, each object is a single flat assignment. Objects
     * without idUsuario are only searched for nested containers.
     */
    private fun recorrerUsuarioUbicaciones(resultados: MutableList<UsuarioUbicacionResponse>, item: JsonElement) {
        if (item.isJsonArray) { item.asJsonArray.forEach { recorrerUsuarioUbicaciones(resultados, it) }; return }
        if (!item.isJsonObject) return
        val obj = item.asJsonObject
        val idUsuario = buscarPropiedad(obj, "idUsuario")
        if (idUsuario.isNullOrBlank()) {
            // Sin idUsuario: seguir recorriendo niveles anidados
            obj.entrySet().forEach { (_, value) ->
                if (value.isJsonArray || value.isJsonObject) recorrerUsuarioUbicaciones(resultados, value)
            }
            return
        }

        // nombre here is the user's name, and it is copied into every assignment row built from
        // this object.
        val nombre = buscarPropiedad(obj, "nombre")
            ?: buscarPropiedad(obj, "nombreUsuario")
            ?: buscarPropiedad(obj, "usuario")
            ?: ""

        // Formato anidado: { idUsuario, nombre, ubicaciones: [{ idUbicacion, claveUbicacion, descripcion }] }
        val ubicacionesArr = obj["ubicaciones"] ?: obj["Ubicaciones"]
        // The array key is matched exactly, as either ubicaciones or Ubicaciones, unlike the
        // case-insensitive buscarPropiedad. Any other spelling falls through to the flat format.
        if (ubicacionesArr != null && ubicacionesArr.isJsonArray) {
            for (ubEl in ubicacionesArr.asJsonArray) {
                if (!ubEl.isJsonObject) continue
                val ubObj = ubEl.asJsonObject
                Log.d("UBICACIONES_DEBUG", "Zona asignada campos: ${ubObj.keySet()}, obj: $ubObj")

                // Extraer IDs
                var idUb = buscarPropiedad(ubObj, "idUbicacion")
                    ?: buscarPropiedad(ubObj, "claveUbicacion")
                    ?: buscarPropiedad(ubObj, "idZona")
                    ?: buscarPropiedad(ubObj, "id")
                    ?: ""

                // Read separately from idUb so it can build a display name even when idUbicacion
                // exists.
                val ubClave = buscarPropiedad(ubObj, "claveUbicacion") ?: ""
                val ubDesc  = buscarPropiedad(ubObj, "descripcion") ?: buscarPropiedad(ubObj, "descripción") ?: ""

                // Extraer Nombre con respaldo limpio
                var ubNombre = buscarPropiedad(ubObj, "ubicacion")
                    ?: buscarPropiedad(ubObj, "nombre")
                    ?: buscarPropiedad(ubObj, "zona")
                    ?: buscarPropiedad(ubObj, "nombreUbicacion")
                    ?: buscarPropiedad(ubObj, "nombreZona")
                    ?: ""

                // Fallback: si ubNombre está vacío o es "0", construir "CLAVE - Descripción"
                if (ubNombre.isBlank() || ubNombre == "0") {
                    // For example, key A1 with description Pasillo gives "A1 - Pasillo". Key A1
                    // with description "0" gives "A1". A blank key gives the description alone,
                    // which may itself be blank.
                    ubNombre = when {
                        ubClave.isNotBlank() && ubDesc.isNotBlank() && ubDesc != "0" -> "$ubClave - $ubDesc"
                        ubClave.isNotBlank() -> ubClave
                        else -> ubDesc
                    }
                }
                
                // Si a pesar de todo sigue sin nombre, usar el ID como último recurso
                if (ubNombre.isBlank() && idUb.isNotBlank()) ubNombre = idUb

                // Si idUb está vacío pero ubNombre tiene algo, usar ubNombre como ID
                if (idUb.isBlank() && ubNombre.isNotBlank()) idUb = ubNombre

                // Entries with neither an id nor a name are skipped. Every other entry becomes one
                // row.
                if (idUb.isBlank() && ubNombre.isBlank()) continue

                // Each assignment becomes its own row that repeats the owning user's id and name.
                resultados.add(UsuarioUbicacionResponse(
                    idUsuario    = idUsuario,
                    nombre       = nombre,
                    idUbicacion  = idUb,
                    ubicacion    = ubNombre
                ))
            }
            // Returning here also skips the flat-format reading below for this object.
            return // ya procesamos este nodo; no recorrer más profundo
        }

        // Formato plano (array directo): cada objeto ES la asignación
        var ubicacion   = buscarPropiedad(obj, "ubicacion") ?: buscarPropiedad(obj, "zona") ?: ""
        // In the flat format the display name comes from ubicacion or zona, and the id from
        // idUbicacion or else claveUbicacion.
        var idUbicacion = buscarPropiedad(obj, "idUbicacion") ?: buscarPropiedad(obj, "claveUbicacion") ?: ""

        val objClave = buscarPropiedad(obj, "claveUbicacion") ?: ""
        val objDesc  = buscarPropiedad(obj, "descripcion") ?: ""

        // Uses the same naming fallback as the nested format, except that only the unaccented
        // descripcion is checked.
        if (ubicacion.isBlank() || ubicacion == "0") {
            ubicacion = when {
                objClave.isNotBlank() && objDesc.isNotBlank() && objDesc != "0" -> "$objClave - $objDesc"
                objClave.isNotBlank() -> objClave
                else -> objDesc
            }
        }

        // The id and the name fill each other in, so one non-blank value is enough for both. For
        // example, only idUbicacion 12 gives id 12 and name 12.
        if (ubicacion.isBlank() && idUbicacion.isNotBlank()) ubicacion = idUbicacion
        if (idUbicacion.isBlank() && ubicacion.isNotBlank()) idUbicacion = ubicacion

        // En el formato plano guardamos si hay al menos UN campo de ubicación
        if (idUbicacion.isNotBlank() || ubicacion.isNotBlank()) {
            resultados.add(UsuarioUbicacionResponse(
                idUsuario    = idUsuario,
                nombre       = nombre,
                idUbicacion  = idUbicacion,
                ubicacion    = ubicacion
            ))
        }
    }

    /** Convierte la respuesta cruda del servidor en lista de ProductoResponse.
     *  Deduplica por codigoInterno. */
    private fun parsearInventario(element: JsonElement?): List<ProductoResponse> {
        // Duplicates are removed by codigoInterno and the first occurrence is kept. Two products
        // coded X1 from different zones leave only the one met first in the walk.
        if (element == null || element.isJsonNull) return emptyList()
        val resultados = mutableListOf<ProductoResponse>()
        recorrerInventario(resultados, element)
        return resultados.distinctBy { it.codigoInterno }
    }

    /**
     * An object is a product only when both codigoInterno and a description are non-blank. The
     * accented descripción key is checked before the plain one.
     */
    private fun recorrerInventario(resultados: MutableList<ProductoResponse>, item: JsonElement) {
        if (item.isJsonArray) { item.asJsonArray.forEach { recorrerInventario(resultados, it) }; return }
        if (!item.isJsonObject) return
        val obj = item.asJsonObject
        val idProducto = buscarPropiedad(obj, "idProducto")
        val codigo      = buscarPropiedad(obj, "codigoInterno")
        val descripcion = buscarPropiedad(obj, "descripción") ?: buscarPropiedad(obj, "descripcion")
        // The stock figure comes from existencia, or from triunfo when existencia is absent, and
        // stays a string.
        val triunfo     = buscarPropiedad(obj, "existencia") ?: buscarPropiedad(obj, "triunfo")
        val zona        = buscarPropiedad(obj, "zona")
        val idUbicacion = buscarPropiedad(obj, "idUbicacion") ?: buscarPropiedad(obj, "claveUbicacion") ?: ""

        // Logs the keys of every object visited until the first product is added, wrapper objects
        // included.
        if (resultados.isEmpty()) {
            Log.d("UBICACIONES_DEBUG", "Inventario campos: ${obj.keySet()}")
        }

        if (!codigo.isNullOrBlank() && !descripcion.isNullOrBlank()) {
            resultados.add(ProductoResponse(
                idProducto      = idProducto ?: "",
                codigoInterno   = codigo,
                descripcion     = descripcion,
                triunfo         = triunfo ?: "",
                zona            = zona ?: "",
                idUbicacion     = idUbicacion
            ))
            return // este objeto ya es un producto; no recorrer sus hijos
        }
        obj.entrySet().forEach { (_, value) ->
            if (value.isJsonArray || value.isJsonObject) recorrerInventario(resultados, value)
        }
    }

    /** Descarga la lista de sucursales (id → descripción). */
    suspend fun obtenerSucursales(): Map<String, String> {
        // Uses the same login-then-retry-once-on-401 sequence as the other fetches.
        if (!loggedIn && !login())
            throw IllegalStateException(lastError ?: "No fue posible iniciar sesion en el servidor.")

        var response = RetrofitClient.api.listaSucursales()
        if (response.code() == 401) {
            loggedIn = false
            if (!login()) throw IllegalStateException(lastError ?: "La sesion del servidor no es valida.")
            response = RetrofitClient.api.listaSucursales()
        }
        if (!response.isSuccessful)
            throw IllegalStateException("Sucursales REST: HTTP ${response.code()}")

        val raw = response.body()
        // El servidor puede responder con {"value":[...]} o directamente con [...]
        val arr = when {
            // An object body is unwrapped through its value field. A missing field gives null and
            // therefore an empty map.
            raw != null && raw.isJsonObject -> raw.asJsonObject["value"]
            else -> raw
        }
        // The linked map keeps the server's order. A repeated id keeps its first position but
        // takes the later description.
        val resultado = linkedMapOf<String, String>()
        if (arr != null && arr.isJsonArray) {
            arr.asJsonArray.forEach { el ->
                if (el.isJsonObject) {
                    val o = el.asJsonObject
                    val id   = buscarPropiedad(o, "idSucursal") ?: ""
                    val desc = buscarPropiedad(o, "descripcion") ?: ""
                    if (id.isNotBlank() && desc.isNotBlank()) resultado[id] = desc
                }
            }
        }
        return resultado
    }

    /** Llama al servlet BuscaCons.Srv del sitio CEDIS. Solo funciona desde CEDIS. */
    suspend fun buscarOrdenCedis(consecutivo: String, tipoOrden: String, idSucursal: String = SucursalActiva.actual.idSucursal.toString()): OrdenCedisResponse = withContext(Dispatchers.IO) {
        // The request goes to the base URL of the CEDIS entry in the branch list, and runs on the
        // IO dispatcher because the call below blocks.
        val sitio = SucursalActiva.TODAS.firstOrNull { it.clave == "CEDIS" }
        // This returns a failed OrdenCedisResponse instead of throwing. It does so when no CEDIS source
        // is configured or when the active branch is not CEDIS.
        if (sitio == null || !esSucursalCedis)
            return@withContext OrdenCedisResponse(false, "Las órdenes solo están disponibles desde el sitio CEDIS.", null)
        // Any exception from the request or from parsing, JSON errors included, becomes a failed
        // response whose message starts with "Error de red:".
        runCatching {
            // Each parameter is form-encoded, so a consecutivo of "A 1" is sent as A+1.
            val url = "${sitio.baseUrl}BuscaCons.Srv?" +
                "codigo_comp=${URLEncoder.encode(consecutivo, "UTF-8")}" +
                "&idSucursal=${URLEncoder.encode(idSucursal, "UTF-8")}" +
                "&tipo_orden=${URLEncoder.encode(tipoOrden, "UTF-8")}"
            // A new OkHttpClient with default settings is built for each call, so this request
            // does not go through RetrofitClient. use closes the response after reading.
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val body = resp.body?.string()
                    ?: return@use OrdenCedisResponse(false, "El servidor no respondió.", null)
                // Extraer solo el JSON de la respuesta (descarta cualquier basura antes/después)
                val inicio = body.indexOfFirst { it == '{' || it == '[' }
                // Keeps the text from the first opening brace or bracket to the last closing one.
                // For example, ok {"msj":"x"} end becomes {"msj":"x"}.
                val fin    = body.indexOfLast  { it == '}' || it == ']' }
                // Also rejects bodies whose last closing character comes before the first opening
                // one.
                if (inicio == -1 || fin <= inicio)
                    return@use OrdenCedisResponse(false, "El servidor no respondió con datos.", null)
                val json = body.substring(inicio, fin + 1)
                // The trimmed JSON is read as a map. A top-level array fails here and ends in the
                // runCatching fallback.
                val mapa = Gson().fromJson<Map<String, Any>>(
                    json, object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type)
                // A string msj from the server wins. Otherwise a non-2xx status gets a generic
                // message and a success gets null. The success flag comes from the HTTP status,
                // and the trimmed JSON text is returned as is.
                val msj  = mapa["msj"] as? String
                    ?: if (!resp.isSuccessful) "Error del servidor." else null
                OrdenCedisResponse(resp.isSuccessful, msj, json)
            }
        }.getOrElse { OrdenCedisResponse(false, "Error de red: ${it.message}", null) }
    }

    /** Busca una propiedad JSON de forma case-insensitive. */
    internal fun buscarPropiedad(obj: JsonObject, nombre: String): String? {
        // Returns the first key that matches ignoring case, in entry order. If that key holds an
        // object, an array or JSON null, the result is null even when another spelling of the key
        // appears later.
        val entry = obj.entrySet().firstOrNull { (key, _) ->
            key.equals(nombre, ignoreCase = true)
        } ?: return null
        val valor = entry.value
        // Primitive values are returned as text, so the number 12 comes back as "12" and true as
        // "true".
        return if (valor.isJsonNull || !valor.isJsonPrimitive) null else valor.asString
    }

    suspend fun buscarOrden(
        consecutivo: String,
        tipoOrden: String,
        idSucursal: String
    ): OrdenResponse? = withContext(Dispatchers.IO) {
        // This method can throw on session failure, on a non-2xx status, on an invalid body or on
        // a refusal from the server. It returns null only when no order object comes back.
        if (!loggedIn && !login()) {
            throw IllegalStateException(lastError ?: "No fue posible iniciar sesion en el servidor.")
        }

        // idOrden is always sent as "0". The search is driven by consecutivo, tipoOrden and
        // idSucursal.
        val cuerpoJson = JsonObject().apply {
            addProperty("idOrden", "0")
            addProperty("consecutivo", consecutivo)
            addProperty("tipoOrden", tipoOrden)
            addProperty("idSucursal", idSucursal)
        }.toString()

        // The result's first value is the HTTP status and its second is the body text, which is
        // parsed below.
        var respuesta = RetrofitClient.getConCuerpoJson("Inventario/buscarOrden", cuerpoJson)
        // A 401 means the session expired: log in again and retry once
        if (respuesta.first == 401) {
            loggedIn = false
            if (!login()) {
                throw IllegalStateException(lastError ?: "La sesion del servidor no es valida.")
            }
            respuesta = RetrofitClient.getConCuerpoJson("Inventario/buscarOrden", cuerpoJson)
        }

        // Any status outside 200..299, including a second 401, ends here.
        if (respuesta.first !in 200..299) {
            throw IllegalStateException("Buscar orden REST: HTTP ${respuesta.first}")
        }

        // A malformed body makes JsonParser throw, and that exception reaches the caller.
        val raiz = JsonParser.parseString(respuesta.second)
        if (!raiz.isJsonObject) {
            throw IllegalStateException("Buscar orden REST: respuesta invalida.")
        }

        val obj = raiz.asJsonObject
        val status = obj.get("status")
        // A primitive status that reads as false is turned into an exception carrying the server's
        // msj, or a fixed text when msj is missing.
        if (status?.isJsonPrimitive == true && !status.asBoolean) {
            val mensaje = buscarPropiedad(obj, "msj") ?: "El servidor no pudo buscar la orden."
            throw IllegalStateException(mensaje)
        }

        val value = obj.get("value")
        // A value that is missing or not an object gives null instead of an exception.
        if (value?.isJsonObject != true) {
            return@withContext null
        }

        val orden = value.asJsonObject
        val productos = mutableListOf<ProductoOrden>()
        // Without a productosOrden array the order has no products. Each missing field on a
        // product becomes "".
        val productosNodo = orden.get("productosOrden")
        if (productosNodo?.isJsonArray == true) {
            productosNodo.asJsonArray.forEach { nodo ->
                if (nodo.isJsonObject) {
                    val item = nodo.asJsonObject
                    productos.add(
                        ProductoOrden(
                            buscarPropiedad(item, "codigoInterno").orEmpty(),
                            buscarPropiedad(item, "descripcion").orEmpty(),
                            buscarPropiedad(item, "cantidadSolicitada").orEmpty(),
                            buscarPropiedad(item, "cantidadSurtida").orEmpty(),
                            buscarPropiedad(item, "estatusProducto").orEmpty(),
                            buscarPropiedad(item, "precioCompraOrden").orEmpty()
                        )
                    )
                }
            }
        }

        // Branch ids are read from the nested sucursalDestino and sucursal objects. Either one is
        // "" when its object is absent.
        val destino = orden.get("sucursalDestino")
        val origen = orden.get("sucursal")
        // consecutivo and tipoOrden fall back to the searched values. The last two positional
        // arguments pass the origin branch id and usuarioSurtido.
        OrdenResponse(
            idOrden = buscarPropiedad(orden, "idOrden").orEmpty(),
            consecutivo = buscarPropiedad(orden, "consecutivo") ?: consecutivo,
            tipoOrden = buscarPropiedad(orden, "tipoOrden") ?: tipoOrden,
            estatus = buscarPropiedad(orden, "estatus").orEmpty(),
            fechaCreacion = buscarPropiedad(orden, "fechaCreacion").orEmpty(),
            solicitante = buscarPropiedad(orden, "solicitante").orEmpty(),
            comentarios = buscarPropiedad(orden, "comentarios").orEmpty(),
            idSucursalDestino = if (destino?.isJsonObject == true) {
                buscarPropiedad(destino.asJsonObject, "idSucursal").orEmpty()
            } else {
                ""
            },
            productos = productos,
            if (origen?.isJsonObject == true) {
                buscarPropiedad(origen.asJsonObject, "idSucursal").orEmpty()
            } else {
                ""
            },
            buscarPropiedad(orden, "usuarioSurtido").orEmpty()
        )
    }
}
