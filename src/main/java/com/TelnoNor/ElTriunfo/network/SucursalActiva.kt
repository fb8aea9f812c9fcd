/*
 * Keeps the active branch and an optional branch whose data is being viewed, both taken from
 * TODAS. cargar restores the active branch from private preferences and falls back to the first
 * entry. seleccionar changes it, clears the viewed branch, saves the key and calls
 * RestSession.cerrarSesionServidor. datos and sufijoDatos follow the viewed branch when one is
 * set, while sufijo follows only the active one.
 */
package com.TelnoNor.ElTriunfo.network

import android.content.Context

object SucursalActiva {
    private const val PREFS = "eltriunfo_sucursal"
    private const val KEY_CLAVE = "clave"

    // La primera es la principal (sin sufijo).
    val TODAS: List<SucursalApp> = listOf(
        SucursalApp("TRIUNFO", "Sucursal Uno", System.getProperty("eltriunfo.url.TRIUNFO", "http://192.168.100.172:9324/api/"), 100030),
        SucursalApp("CEDIS", "Sucursal Dos", System.getProperty("eltriunfo.url.CEDIS", "http://192.168.1.200:9324/api/"), 100040)
    )

    /**
     * Volatile, so other threads read the latest value; only cargar and seleccionar assign it.
     */
    @Volatile
    var actual: SucursalApp = TODAS.first()
        private set

    // Sucursal cuyos datos se consultan sin cambiar la activa.
    @Volatile
    var consulta: SucursalApp? = null
        private set

    /**
     * Empty for the first branch: TRIUNFO gives "" and CEDIS gives "_CEDIS".
     */
    val sufijo: String
        get() = if (actual.clave == TODAS.first().clave) "" else "_${actual.clave}"

    // Los datos que se están viendo: la sucursal elegida para consultar, o la activa si no se eligió otra.
    val datos: SucursalApp
        get() = consulta ?: actual

    val viendoOtra: Boolean
        get() = consulta != null

    val sufijoDatos: String
        get() = if (datos.clave == TODAS.first().clave) "" else "_${datos.clave}"

    /**
     * Unknown keys are ignored, and picking the active branch clears consulta, so viewendoOtra
     * stays false.
     */
    fun verDatosDe(clave: String) {
        val encontrada = TODAS.firstOrNull { it.clave == clave } ?: return
        consulta = if (encontrada.clave == actual.clave) null else encontrada
    }

    fun dejarDeVerOtra() {
        consulta = null
    }

    fun cargar(context: Context) {
        val clave = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CLAVE, null)
        actual = TODAS.firstOrNull { it.clave == clave } ?: TODAS.first()
    }

    fun seleccionar(context: Context, clave: String) {
        val nueva = TODAS.firstOrNull { it.clave == clave } ?: return
        // Reselecting the current branch returns early, so consulta, the preferences and the
        // session are left as they are.
        if (nueva.clave == actual.clave) return
        actual = nueva
        consulta = null
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CLAVE, nueva.clave).apply()
        RestSession.cerrarSesionServidor()
    }
}
