package com.TelnoNor.ElTriunfo.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

// Reancla cada request al host de la sucursal activa y agrega las cabeceras
// fijas y, si hay sesion, las del token.
internal class RestAuthInterceptor(private val conSesion: Boolean = true) : Interceptor {

    @Volatile
    var token: String? = null

    /** Estilo de cabecera del token. 0 = Authorization "Bearer <token>";
     *  1 = igual que 0 mas token/X-Token/x-access-token/X-Auth-Token;
     *  2 = Authorization con el token solo (sin "Bearer ") mas esas cabeceras. */
    @Volatile
    var modoToken: Int = 0

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // Si la URL base de la sucursal activa es valida, se toma su esquema, host y puerto.
        val base = SucursalActiva.actual.baseUrl.toHttpUrlOrNull()
        val hostUrl = if (base != null)
            original.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        else original.url

        val builder = original.newBuilder().url(hostUrl)
            .header("X-D1", RestConfig.D1_HEADER)
            .header("Accept", "application/json")

        val tk = token
        if (conSesion) {
            if (!tk.isNullOrBlank()) {
                builder.header("Authorization", if (modoToken == 2) tk else "Bearer $tk")
                if (modoToken != 0) {
                    builder.header("token", tk)
                    builder.header("X-Token", tk)
                    builder.header("x-access-token", tk)
                    builder.header("X-Auth-Token", tk)
                }
            }
        }

        return chain.proceed(builder.build())
    }
}
