package com.TelnoNor.ElTriunfo

import java.net.HttpURLConnection
import java.net.URL
import java.sql.DriverManager

/** Estado limpio de los servicios de prueba (BD capp y API de stubs/) y SQL directo para las pruebas. */
object PruebasServicios {
    const val TRIUNFO = "100030"
    const val CEDIS = "100040"

    private val urlBd = System.getProperty("eltriunfo.db.url") ?: "jdbc:mysql://127.0.0.1:3306/capp?useSSL=false"

    /** Vacía todas las tablas de capp y devuelve la API de ambas sucursales a stubs/datos.json (sus tokens dejan de valer). */
    fun reiniciar() {
        sql("SHOW TABLES").forEach { sql("DELETE FROM ${it[0]}") }
        for (sucursal in listOf("TRIUNFO", "CEDIS")) {
            val base = System.getProperty("eltriunfo.url.$sucursal") ?: continue
            val conexion = URL(URL(base), "/__reset").openConnection() as HttpURLConnection
            conexion.requestMethod = "POST"
            check(conexion.responseCode == 200) { "No se reinició la API de $sucursal" }
            conexion.disconnect()
        }
    }

    /** Corre [bloque] con el ajuste (propiedad del sistema) [nombre] = [valor] y luego lo devuelve a como estaba. */
    fun <T> conAjuste(nombre: String, valor: String, bloque: () -> T): T {
        val antes = System.getProperty(nombre)
        System.setProperty(nombre, valor)
        try { return bloque() } finally { if (antes == null) System.clearProperty(nombre) else System.setProperty(nombre, antes) }
    }

    /** Ejecuta [consulta] con parámetros; un SELECT devuelve sus filas como texto, lo demás una lista vacía. */
    fun sql(consulta: String, vararg parametros: Any?): List<List<String?>> {
        Class.forName("com.mysql.jdbc.Driver")
        DriverManager.getConnection(urlBd, "usrapp", "DB_CLAVE_PLACEHOLDER").use { conexion ->
            conexion.prepareStatement(consulta).use { ps ->
                parametros.forEachIndexed { i, valor -> ps.setObject(i + 1, valor) }
                if (!ps.execute()) return emptyList()
                ps.resultSet.use { rs ->
                    val columnas = rs.metaData.columnCount
                    return generateSequence { if (rs.next()) (1..columnas).map { rs.getString(it) } else null }.toList()
                }
            }
        }
    }

    /** Da de alta (o actualiza) un usuario de la app: activo o no y sus permisos separados por comas. */
    fun usuarioApp(idUsuario: String, permisos: String = "", activo: Boolean = true, sucursal: String = TRIUNFO) {
        sql("INSERT INTO usuarios_app (sucursal, idUsuario, estatus, permisos) VALUES (?, ?, ?, ?) " +
            "ON DUPLICATE KEY UPDATE estatus=VALUES(estatus), permisos=VALUES(permisos)",
            sucursal, idUsuario, if (activo) 1 else 0, permisos)
    }
}

/**
 * Regla de Compose de las pruebas. Con la de omisión los efectos (LaunchedEffect) corren en un despachador de prueba
 * "unconfined": al volver de una llamada de OkHttp siguen en el hilo de OkHttp y escriben el estado mientras el hilo
 * principal compone, y a veces Compose no vuelve a componer (un diálogo se queda en "Cargando…"). En la app corren en
 * el hilo principal; con StandardTestDispatcher también en las pruebas.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun reglaCompose() = androidx.compose.ui.test.junit4.createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())

/**
 * Regla exterior (order = 0) de las pruebas con Compose. Entre una prueba y otra Robolectric vacía la cola del hilo
 * principal; si en ella iba el aviso de AndroidUiDispatcher.Main (uno por JVM), sus marcas de "ya programado" quedan
 * puestas, nada vuelve a avisarle y Compose ya no aplica cambios de estado (AppNotIdle en las clases siguientes).
 * Antes de cada prueba se quitan esas marcas y se le despacha una tarea vacía, que vuelve a programar el aviso.
 */
class RearmarDespachadorCompose : org.junit.rules.ExternalResource() {
    override fun before() {
        val despachador = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]
            as androidx.compose.ui.platform.AndroidUiDispatcher
        for (marca in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            despachador.javaClass.getDeclaredField(marca).apply { isAccessible = true }.setBoolean(despachador, false)
        }
        despachador.dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable {})
    }
}
