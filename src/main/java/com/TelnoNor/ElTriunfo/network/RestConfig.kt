package com.TelnoNor.ElTriunfo.network

// ============================================================
//  CONFIGURACION REST
// ============================================================
object RestConfig {

    /** URL base por defecto del servicio REST. */
    val BASE_URL = System.getProperty("eltriunfo.url.TRIUNFO", "http://192.168.100.172:9324/api/")

    const val USERNAME  = "<USERNAME>"
    const val PASSWORD  = "<PASSWORD>"
    const val D1_HEADER = "INVp"
}
