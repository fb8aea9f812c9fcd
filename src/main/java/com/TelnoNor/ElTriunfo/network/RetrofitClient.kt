package com.TelnoNor.ElTriunfo.network

import com.google.gson.JsonElement
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private val authInterceptor = RestAuthInterceptor()

    // SSL con los certificados de confianza del sistema
    private val confianzaSistema: Array<TrustManager> = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers

    private val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        init(null, confianzaSistema, SecureRandom())
    }

    // Cookie jar en memoria para compartir la sesión entre peticiones.
    private val cookieJar = MemoryCookieJar()

    // Cliente con sesión (cookies y token)
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .cookieJar(cookieJar)
        .addInterceptor(authInterceptor)
        .sslSocketFactory(sslContext.socketFactory, confianzaSistema[0] as X509TrustManager)
        .build()

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(RestConfig.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    // Petición GET en crudo por socket, para poder enviar un cuerpo JSON en un GET.
    fun getConCuerpoJson(ruta: String, json: String): Pair<Int, String> {
        val destino = (SucursalActiva.actual.baseUrl + ruta).toHttpUrlOrNull()
            ?: throw IllegalArgumentException("URL invalida: $ruta")

        val cuerpo = json.toByteArray(Charsets.UTF_8)
        val fin = "\r\n"

        val peticion = StringBuilder()
            .append("GET ${destino.encodedPath} HTTP/1.1").append(fin)
            .append("Host: ${destino.host}:${destino.port}").append(fin)
            .append("X-D1: ${RestConfig.D1_HEADER}").append(fin)
            .append("Accept: application/json").append(fin)
            .append("Content-Type: application/json; charset=utf-8").append(fin)
            .append("Content-Length: ${cuerpo.size}").append(fin)
            .append("Connection: close").append(fin)

        val token = authInterceptor.token
        if (!token.isNullOrBlank()) peticion.append("Authorization: Bearer $token").append(fin)

        val cookies = cookieJar.loadForRequest(destino)
        if (cookies.isNotEmpty()) {
            peticion.append("Cookie: " + cookies.joinToString("; ") { "${it.name}=${it.value}" }).append(fin)
        }
        peticion.append(fin)

        // Por HTTPS se comprueba que el certificado sea del host pedido.
        val socket = if (destino.isHttps) (sslContext.socketFactory.createSocket() as SSLSocket).apply {
            sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        } else Socket()
        val respuesta = socket.use { s ->
            s.connect(InetSocketAddress(destino.host, destino.port), 5000)
            s.soTimeout = 8000
            s.getOutputStream().apply {
                write(peticion.toString().toByteArray(Charsets.ISO_8859_1))
                write(cuerpo)
                flush()
            }
            s.getInputStream().readBytes()
        }

        // Separar cabeceras del cuerpo
        val fincab = (fin + fin).toByteArray(Charsets.UTF_8)
        val corte = indiceDe(respuesta, fincab, 0)
        if (corte < 0) error("Respuesta HTTP invalida del servidor.")

        val lineasCab = String(respuesta, 0, corte, Charsets.ISO_8859_1).split(fin)
        val codigo = lineasCab.first().split(" ").getOrNull(1)?.toIntOrNull()
            ?: error("Respuesta HTTP invalida del servidor.")
        val fragmentado = lineasCab.any { it.startsWith("Transfer-Encoding:", true) && it.contains("chunked", true) }

        var datos = respuesta.copyOfRange(corte + 4, respuesta.size)
        if (fragmentado) datos = unirTrozos(datos)

        return codigo to String(datos, Charsets.UTF_8)
    }

    private fun indiceDe(datos: ByteArray, buscado: ByteArray, desde: Int): Int {
        for (i in desde..datos.size - buscado.size) {
            var igual = true
            for (j in buscado.indices) if (datos[i + j] != buscado[j]) { igual = false; break }
            if (igual) return i
        }
        return -1
    }

    private fun unirTrozos(datos: ByteArray): ByteArray {
        val salida = ByteArrayOutputStream()
        val fin = "\r\n".toByteArray(Charsets.UTF_8)
        var pos = 0
        while (pos < datos.size) {
            val fintam = indiceDe(datos, fin, pos)
            if (fintam < 0) break
            val tam = String(datos, pos, fintam - pos, Charsets.ISO_8859_1).substringBefore(';').trim().toIntOrNull(16) ?: break
            if (tam == 0) break
            val inicio = fintam + 2
            if (inicio + tam > datos.size) error("Respuesta incompleta del servidor.")
            salida.write(datos, inicio, tam)
            pos = inicio + tam + 2
        }
        return salida.toByteArray()
    }

    /** Borra el token guardado. */
    fun limpiarToken() { authInterceptor.token = null }

    /** true si hay un token de autenticación de la sesión actual. */
    val hayToken: Boolean
        get() = !authInterceptor.token.isNullOrBlank()

    /** El token de autenticación que se está usando ahora. */
    val tokenActual: String?
        get() = authInterceptor.token

    /** Modo en que el interceptor envía el token. */
    var modoToken: Int
        get() = authInterceptor.modoToken
        set(v) { authInterceptor.modoToken = v }

    /**
     * Busca un token en las CABECERAS de la respuesta de login (Authorization, Token,
     * X-Token, X-Auth-Token…).
     */
    fun guardarTokenDesdeCabeceras(cabeceras: Headers) {
        val candidatos = listOf(
            "Authorization", "Token", "X-Token", "X-Auth-Token", "x-access-token",
            "access_token", "access-token"
        )
        for (nombre in candidatos) {
            val valor = cabeceras.get(nombre)?.trim()
                ?.removePrefix("Bearer ")?.removePrefix("bearer ")?.trim()
            if (!valor.isNullOrBlank()) { authInterceptor.token = valor; return }
        }
    }

    /** Cuántas cookies guardadas hay para la URL base actual. */
    fun cuantasCookies(): Int {
        val url = SucursalActiva.actual.baseUrl.toHttpUrlOrNull() ?: return 0
        return cookieJar.loadForRequest(url).size
    }

    /**
     * Revisa la respuesta del login y, si trae un token (como texto suelto o en
     * campos tipo token/access_token), lo guarda para enviarlo en las siguientes
     * peticiones.
     */
    fun guardarTokenDesdeRespuesta(element: JsonElement?) {
        // Caso 1: la respuesta es SOLO el token como texto (más de 20 caracteres y
        // sin espacios). Se usa directo como token.
        val crudo = if (element != null && element.isJsonPrimitive)
            element.asString.trim() else ""
        if (crudo.length > 20 && !crudo.contains(' ')) {
            authInterceptor.token = crudo
            return
        }
        // Caso 2: el token viene dentro del JSON (token, access_token…)
        buscarToken(element)?.let { authInterceptor.token = it }
    }

    private fun buscarToken(e: JsonElement?): String? {
        if (e == null || e.isJsonNull) return null
        // Solo acepta un string si LUCE como token JWT (varios puntos o empieza con eyJ).
        fun siPareceToken(s: String): String? =
            if (s.count { it == '.' } >= 2 || s.startsWith("eyJ")) s else null
        if (e.isJsonPrimitive) return if (e.asString.length > 20) siPareceToken(e.asString) else null
        if (e.isJsonArray) { for (el in e.asJsonArray) buscarToken(el)?.let { return it }; return null }
        val obj = e.asJsonObject
        for (k in listOf("token", "accessToken", "access_token", "jwt", "idToken", "id_token")) {
            val v = obj.entrySet().find { it.key.equals(k, true) }?.value
            if (v != null && v.isJsonPrimitive && v.asString.isNotBlank()) return v.asString
        }
        for ((_, v) in obj.entrySet()) buscarToken(v)?.let { return it }
        return null
    }

    // Cliente SIN sesión (sin cookie jar)
    private val clientSinSesion: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(RestAuthInterceptor(false))
        .sslSocketFactory(sslContext.socketFactory, confianzaSistema[0] as X509TrustManager)
        .build()

    val apiSinSesion: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(RestConfig.BASE_URL)
            .client(clientSinSesion)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
