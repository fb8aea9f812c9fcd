/*
 * Gives the app access over JDBC to its tables on a MySQL server: working and finished counts with
 * their history, count-2 assignments, production and movement records, administrators,
 * permissions, user states, finish flags and app errors. Each operation opens its own connection
 * through conDb, or enTransaccion when several statements must commit together. preparar first
 * replaces the {S}/{SC} markers with the active branch taken from SucursalActiva, then
 * ponerParametros binds values by position and the leer* functions map rows. The suspend
 * operations switch to Dispatchers.IO. Most of them turn a failure into a logged default (false,
 * an empty list, 0 or null) instead of throwing; the zonas_conteo2 functions are the exception.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log

import java.sql.DriverManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state of its own. Each call reads the branch from SucursalActiva at the moment
 * its SQL is prepared, so changing the active branch affects the next statement, not one already
 * prepared.
 */
object BdTriunfoClient {

    private const val TAG = "BD_TRIUNFO"

    /**
     * Read once, when the object is first initialized. If the system property eltriunfo.db.url is
     * set before then, it replaces the built-in URL for every later connection; changing the
     * property afterwards has no effect.
     */
    private val DB_URL = System.getProperty("eltriunfo.db.url", "jdbc:mysql://203.0.113.10:3306/capp?useSSL=true&requireSSL=true&verifyServerCertificate=true&enabledTLSProtocols=TLSv1.2&useUnicode=true&characterEncoding=UTF-8&connectTimeout=8000&socketTimeout=15000&rewriteBatchedStatements=true")
    /**
     * Sent together with DB_URL and DB_CLAVE on every DriverManager.getConnection call in conDb,
     * so this account needs rights on every table named in this object.
     */
    private const val DB_USUARIO = "usrapp"
    private const val DB_CLAVE   = "DB_CLAVE_PLACEHOLDER"

    // ── Helpers JDBC: cada consulta abre una conexión nueva ──────────────────
    // Reciben Connection para poder reutilizar la MISMA conexión
    // dentro de una transacción (commit/rollback a mano).

    fun <T> conDb(bloque: (java.sql.Connection) -> T): T {
        // Loads the driver class by name on every call. If the class is absent,
        // ClassNotFoundException escapes before any connection is opened, and most callers' catch
        // blocks turn it into their failure value.
        Class.forName("com.mysql.jdbc.Driver")
        // Opens a fresh connection per call, with no pooling. Two consecutive conDb calls never
        // share a session, so work that must commit or roll back together has to run inside one
        // enTransaccion block.
        val conn = DriverManager.getConnection(DB_URL, DB_USUARIO, DB_CLAVE)
        try {
            // The lambda's value or exception passes straight through. The connection is only
            // borrowed: bloque must not keep it, or anything created from it, after returning.
            return bloque(conn)
        } finally {
            // Close errors are swallowed so they can neither replace an exception thrown by bloque
            // nor turn a successful result into a failure.
            try { conn.close() } catch (_: Exception) {}
        }
    }

    /** Ejecuta `bloque` dentro de una transacción: commit si todo va bien, rollback si lanza excepción. */
    fun <T> enTransaccion(bloque: (java.sql.Connection) -> T): T {
        // Nests inside conDb, so the connection is closed after the commit or rollback. Autocommit
        // is switched off on that same connection first, so every statement bloque runs belongs to
        // one transaction.
        return conDb { conn ->
            conn.autoCommit = false
            try {
                // Statements issued by bloque stay pending until the commit below. bloque must use
                // the conn it is given, because a nested conDb would open a separate connection
                // outside this transaction.
                val resultado = bloque(conn)
                // A failure here is also caught below: a throwing commit triggers a rollback
                // attempt, and the commit's own exception is rethrown.
                conn.commit()
                resultado
            } catch (e: Exception) {
                // Rollback failures are ignored so that the caller sees the original exception,
                // not a secondary one from a broken connection.
                try { conn.rollback() } catch (_: Exception) {}
                // Rethrown unchanged. enTransaccion never converts failures into return values;
                // each caller's catch decides that.
                throw e
            }
        }
    }

    /**
     * Reemplaza los marcadores `{SC}` y `{S}` del texto SQL por la sucursal activa, como literal
     * entre comillas. Una consulta sin ninguno de los dos marcadores no se ejecuta.
     */
    private fun sqlDeSucursal(sql: String): String {
        // Throws IllegalStateException before anything is prepared, and conDb-based callers catch
        // it like any other failure. Every SQL string in this object contains {S}, so each
        // statement is limited to one branch.
        check(sql.contains("{S}") || sql.contains("{SC}")) { "Consulta sin sucursal: no se ejecuta." }
        // String.replace substitutes every occurrence, so a query with {S} in both a subquery and
        // the outer WHERE gets the branch in both places. Example: if
        // SucursalActiva.datos.idSucursal is 07, sucursal={S} becomes sucursal='07'. {SC} reads
        // SucursalActiva.actual instead, and no query here uses it.
        return sql.replace("{SC}", "'${SucursalActiva.actual.idSucursal}'")
            .replace("{S}", "'${SucursalActiva.datos.idSucursal}'")
    }

    /**
     * Public entry point used for batches and hand-read results. The caller owns the returned
     * statement and must close it; every caller here does so with use.
     */
    fun preparar(conn: java.sql.Connection, sql: String): java.sql.PreparedStatement =
        conn.prepareStatement(sqlDeSucursal(sql))

    /** Igual que `preparar`, pero pidiendo las llaves generadas (autoincrement). */
    private fun preparar(conn: java.sql.Connection, sql: String, llavesGeneradas: Int): java.sql.PreparedStatement =
        conn.prepareStatement(sqlDeSucursal(sql), llavesGeneradas)

    /** Ejecuta un INSERT/UPDATE/DELETE con parámetros posicionales. Devuelve las filas afectadas. */
    fun ejecutar(conn: java.sql.Connection, sql: String, vararg params: Any?): Int =
        preparar(conn, sql).use { ps ->
            ponerParametros(ps, *params)
            // Returns the affected-row count, but every caller in this object discards it and
            // reports success whenever no exception was thrown. An update or delete that matches
            // no row therefore still yields true.
            ps.executeUpdate()
        }

    /** Ejecuta un SELECT y aplica `leer` a cada fila, devolviendo la lista resultante. */
    fun <T> consultar(
        conn: java.sql.Connection, sql: String, params: Array<out Any?>, leer: (java.sql.ResultSet) -> T
    ): List<T> = preparar(conn, sql).use { ps ->
        ponerParametros(ps, *params)
        // The ResultSet is closed by use before the list is returned, so leer must copy the values
        // it needs on each call and must never keep rs itself.
        ps.executeQuery().use { rs ->
            val resultado = mutableListOf<T>()
            // Rows are read eagerly in result order. An empty result gives an empty list, never
            // null.
            while (rs.next()) resultado.add(leer(rs))
            resultado
        }
    }

    /** Igual que `consultar`, con los parámetros sueltos en lugar de un arreglo. */
    @JvmName("consultarSueltos")
    fun <T> consultar(
        conn: java.sql.Connection, sql: String, vararg params: Any?, leer: (java.sql.ResultSet) -> T
    ): List<T> = consultar(conn, sql, params, leer)

    /**
     * Binds values by position, with the first vararg going to parameter 1. Inside batch loops it
     * is called again on the same statement, and each call overwrites the previous row's values
     * before addBatch.
     */
    fun ponerParametros(ps: java.sql.PreparedStatement, vararg params: Any?) {
        params.forEachIndexed { i, v ->
            val idx = i + 1
            // Dispatch is by runtime type. Unlisted types such as Boolean or Float go through
            // setObject, which leaves the SQL mapping to the driver; the callers here pass flags
            // as 1 or 0 instead of Boolean.
            when (v) {
                // Every null, whatever the target column, is bound as SQL NULL typed DOUBLE. This
                // covers a null diferencia as well as a null idConteo1 in the history header.
                null -> ps.setNull(idx, java.sql.Types.DOUBLE)
                is String -> ps.setString(idx, v)
                is Long -> ps.setLong(idx, v)
                is Int -> ps.setInt(idx, v)
                is Double -> ps.setDouble(idx, v)
                else -> ps.setObject(idx, v)
            }
        }
    }

    // ── Exclusiones ──────────────────────────────────────────────────────────

    data class ProductoExcluido(
        val idProducto: String,
        val codigoInterno: String
    )

    /**
     * Productos excluidos del conteo de un usuario, consultados en la BD.
     * `idUbicacion` no se usa.
     */
    private suspend fun obtenerExclusiones(idUsuario: String, idUbicacion: String): List<ProductoExcluido> =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    consultar(
                        conn,
                        "SELECT idProducto, codigoInterno FROM productos_excluidos WHERE sucursal={S} AND idUsuario=?",
                        arrayOf(idUsuario)
                    ) { rs -> ProductoExcluido(rs.getString("idProducto"), rs.getString("codigoInterno")) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error obtenerExclusiones: ${e.javaClass}: ${e.message}")
                // Any failure, including a connection error or the branch-marker check, is logged
                // and becomes an empty list. Callers cannot tell a failed read from a user with no
                // exclusions.
                emptyList()
            }
        }

    /**
     * Replaces the user's whole exclusion list for the active branch. The delete and the inserts
     * run in one transaction, so a failure part-way rolls back and the previous list stays intact.
     */
    private suspend fun guardarExclusiones(
        idUsuario: String,
        idUbicacion: String,
        productos: List<ProductoExcluido>
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            enTransaccion { conn ->
                ejecutar(conn, "DELETE FROM productos_excluidos WHERE sucursal={S} AND idUsuario=?", idUsuario)
                // An empty list still runs the delete, which clears all of the user's exclusions.
                // The insert is skipped because there is nothing to batch.
                if (productos.isNotEmpty()) {
                    preparar(conn, "INSERT INTO productos_excluidos (sucursal, idUsuario, idProducto, codigoInterno) VALUES ({S}, ?, ?, ?)")
                        .use { ps ->
                            for (p in productos) {
                                ponerParametros(ps, idUsuario, p.idProducto, p.codigoInterno)
                                // One statement is reused for every product: the parameters are
                                // rebound and the row queued, and executeBatch then sends all
                                // queued rows together.
                                ps.addBatch()
                            }
                            ps.executeBatch()
                        }
                }
            }
            // Reached only after the commit succeeded. Any exception from the transaction is
            // logged and reported as false.
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error guardarExclusiones: ${e.javaClass}: ${e.message}")
            false
        }
    }

    // ── Registros de conteo ─────────────────────────────────────────────────

    data class RegistroConteoRemoto(
        val registroId: String,
        val idUsuario: String,
        val tipoConteo: String,
        val zona: String,
        val codigo: String,
        val nombre: String,
        val exsSistema: String,
        val exsFisica: String,
        val diferencia: Double?,
        val fechaMillis: Long
    )

    /**
     * Maps one row of registros_conteo or registros_conteo_finalizado, both read with SELECT *.
     * NULL text becomes an empty string, and a NULL fechaMillis becomes 0 because getLong reports
     * NULL as 0. getDouble also returns 0.0 for NULL, so wasNull is checked right after it:
     * diferencia can then tell a stored zero from a missing value.
     */
    fun leerRegistro(rs: java.sql.ResultSet): RegistroConteoRemoto =
        RegistroConteoRemoto(
            registroId = rs.getString("registroId") ?: "",
            idUsuario = rs.getString("idUsuario") ?: "",
            tipoConteo = rs.getString("tipoConteo") ?: "",
            zona = rs.getString("zona") ?: "",
            codigo = rs.getString("codigo") ?: "",
            nombre = rs.getString("nombre") ?: "",
            exsSistema = rs.getString("exsSistema") ?: "",
            exsFisica = rs.getString("exsFisica") ?: "",
            diferencia = rs.getDouble("diferencia").let { if (rs.wasNull()) null else it },
            fechaMillis = rs.getLong("fechaMillis")
        )

    /** Registros de una zona; `zona` vacía = todos los conteos de ese usuario/tipo. */
    private suspend fun obtenerRegistrosConteo(
        idUsuario: String,
        tipoConteo: String,
        zona: String = ""
    ): List<RegistroConteoRemoto> = withContext(Dispatchers.IO) {
        try {
            conDb { conn ->
                val sql = StringBuilder("SELECT * FROM registros_conteo WHERE sucursal={S} AND idUsuario=? AND tipoConteo=?")
                val params = mutableListOf<Any?>(idUsuario, tipoConteo)
                // An empty zona adds no filter, so the user's rows of that count type are returned
                // for every zone. Example: zona A3 yields ...AND tipoConteo=? AND zona=? ORDER BY
                // fechaMillis ASC, with parameters (idUsuario, tipoConteo, A3).
                if (zona.isNotEmpty()) { sql.append(" AND zona=?"); params.add(zona) }
                // ORDER BY must come after the optional zona filter. Appending it first would
                // leave the AND clause after ORDER BY, and the statement would fail.
                sql.append(" ORDER BY fechaMillis ASC")
                // The order of params must match the order of the ? marks in sql. The list becomes
                // an array so that the array overload of consultar is used.
                consultar(conn, sql.toString(), params.toTypedArray(), ::leerRegistro)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error obtenerRegistrosConteo: ${e.javaClass}: ${e.message}")
            // Errors collapse into an empty list, the same as a zone with no records. The ONull
            // variant below keeps that difference.
            emptyList()
        }
    }

    /** Como `obtenerRegistrosConteo`, pero devuelve null si la consulta falla. */
    private suspend fun obtenerRegistrosConteoONull(idUsuario: String, tipoConteo: String): List<RegistroConteoRemoto>? =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    consultar(
                        conn,
                        "SELECT * FROM registros_conteo WHERE sucursal={S} AND idUsuario=? AND tipoConteo=? ORDER BY fechaMillis ASC",
                        arrayOf(idUsuario, tipoConteo),
                        ::leerRegistro
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error obtenerRegistrosConteoONull: ${e.javaClass}: ${e.message}")
                // null means the read failed, while an empty list means the query ran and found
                // nothing. This variant never filters by zona.
                null
            }
        }

    /**
     * Upsert: a new key inserts the full row. On a duplicate key only nombre, exsSistema,
     * exsFisica, diferencia and fechaMillis are overwritten, and zona, codigo and the identifying
     * columns keep their stored values.
     */
    private suspend fun guardarRegistroConteo(registro: RegistroConteoRemoto): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(
                        conn,
                        "INSERT INTO registros_conteo (sucursal, registroId, idUsuario, tipoConteo, zona, codigo, nombre, exsSistema, exsFisica, diferencia, fechaMillis)\n" +
                            "VALUES ({S}, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE nombre=VALUES(nombre), exsSistema=VALUES(exsSistema), exsFisica=VALUES(exsFisica), diferencia=VALUES(diferencia), fechaMillis=VALUES(fechaMillis)",
                        registro.registroId, registro.idUsuario, registro.tipoConteo, registro.zona, registro.codigo, registro.nombre,
                        registro.exsSistema, registro.exsFisica, registro.diferencia, registro.fechaMillis
                    )
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error guardarRegistroConteo: ${e.javaClass}: ${e.message}")
                false
            }
        }

    /**
     * Deletes only rows matching the branch, record, user and count type, so a registroId that
     * belongs to another user or type is left alone. True is returned either way.
     */
    private suspend fun eliminarRegistroConteo(registroId: String, idUsuario: String, tipoConteo: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(
                        conn,
                        "DELETE FROM registros_conteo WHERE sucursal={S} AND registroId=? AND idUsuario=? AND tipoConteo=?",
                        registroId, idUsuario, tipoConteo
                    )
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error eliminarRegistroConteo: ${e.javaClass}: ${e.message}")
                false
            }
        }

    /**
     * Removes every working record the user has for one count type in the branch, across all
     * zones. The finished-snapshot and history tables are not touched.
     */
    private suspend fun limpiarRegistrosConteo(idUsuario: String, tipoConteo: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(conn, "DELETE FROM registros_conteo WHERE sucursal={S} AND idUsuario=? AND tipoConteo=?", idUsuario, tipoConteo)
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error limpiarRegistrosConteo: ${e.javaClass}: ${e.message}")
                false
            }
        }

    // ── Foto del conteo finalizado ───────────────────────────────────────────

    private suspend fun obtenerConteoFinalizado(
        idUsuario: String,
        zona: String,
        tipoConteo: String
    ): List<RegistroConteoRemoto> = withContext(Dispatchers.IO) {
        try {
            // Reads the snapshot written by guardarConteoFinalizado for one user, zone and count
            // type, mapped with leerRegistro. A failure returns an empty list.
            conDb { conn ->
                consultar(
                    conn,
                    "SELECT * FROM registros_conteo_finalizado WHERE sucursal={S} AND idUsuario=? AND zona=? AND tipoConteo=? ORDER BY fechaMillis ASC",
                    arrayOf(idUsuario, zona, tipoConteo),
                    ::leerRegistro
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error obtenerConteoFinalizado: ${e.javaClass}: ${e.message}")
            emptyList()
        }
    }

    /**
     * Runs two steps that do not share a transaction. First the snapshot in
     * registros_conteo_finalizado is replaced atomically; then guardarEnHistorial appends a
     * history entry on its own connections. A false result can therefore mean the snapshot
     * committed but history failed, while a failure in the first step skips history entirely.
     */
    private suspend fun guardarConteoFinalizado(
        idUsuario: String,
        zona: String,
        tipoConteo: String,
        registros: List<RegistroConteoRemoto>,
        idUsuarioCaptura: String = "",
        nombreCaptura: String = ""
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // Deleting, then inserting with the same user, zone and type keeps exactly one
            // snapshot per combination. A rollback restores the previous snapshot.
            enTransaccion { conn ->
                ejecutar(conn, "DELETE FROM registros_conteo_finalizado WHERE sucursal={S} AND idUsuario=? AND zona=? AND tipoConteo=?",
                    idUsuario, zona, tipoConteo)
                // With an empty registros the snapshot is left empty after the delete. History is
                // still written afterwards, as a header with no detail rows.
                if (registros.isNotEmpty()) {
                    preparar(conn,
                        "INSERT INTO registros_conteo_finalizado\n" +
                        "(sucursal, registroId, idUsuario, idUsuarioCaptura, nombreCaptura, tipoConteo, zona, codigo, nombre, exsSistema, exsFisica, diferencia, fechaMillis)\n" +
                        "VALUES ({S}, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                    ).use { ps ->
                        for (r in registros) {
                            // Snapshot rows take idUsuario, zona and tipoConteo from the method
                            // arguments, not from each record, and add the capture identity. The
                            // record's own idUsuario, tipoConteo and zona fields are not used.
                            ponerParametros(ps, r.registroId, idUsuario, idUsuarioCaptura, nombreCaptura, tipoConteo, zona, r.codigo, r.nombre,
                                r.exsSistema, r.exsFisica, r.diferencia, r.fechaMillis)
                            ps.addBatch()
                        }
                        ps.executeBatch()
                    }
                }
            }
            // Publicar en historial_conteos / historial_conteos_detalle.
            guardarEnHistorial(idUsuario, zona, tipoConteo, registros, idUsuarioCaptura, nombreCaptura)
        } catch (e: Exception) {
            Log.e(TAG, "Error guardarConteoFinalizado: ${e.javaClass}: ${e.message}")
            false
        }
    }

    /**
     * Guarda la foto del conteo en `historial_conteos` + `historial_conteos_detalle`.
     * Intenta con idUsuarioCaptura/nombreCaptura y, si falla, reintenta sin ellos; devuelve false si ambos intentos fallan.
     */
    fun guardarEnHistorial(
        idUsuario: String, zona: String, tipoConteo: String,
        registros: List<RegistroConteoRemoto>, idUsuarioCaptura: String = "", nombreCaptura: String = ""
    ): Boolean {
        // Blocking, not suspend, so callers must run it off the main thread, as
        // guardarConteoFinalizado does inside its IO context. The first attempt stores
        // idUsuarioCaptura and nombreCaptura in the header.
        val conCaptura = guardarEnHistorialConCaptura(idUsuario, zona, tipoConteo, registros, idUsuarioCaptura, nombreCaptura, true)
        if (!conCaptura) {
            // Any failure of the first attempt, not only a missing column, triggers this retry
            // without the capture columns. Each attempt is its own transaction, so the failed one
            // was rolled back and leaves no half-written header to duplicate.
            return guardarEnHistorialConCaptura(idUsuario, zona, tipoConteo, registros, idUsuarioCaptura, nombreCaptura, false)
        }
        return true
    }

    /**
     * Writes one history header and all of its detail rows in a single transaction. Every
     * exception, including the branch-marker check, is logged and returned as false.
     */
    private fun guardarEnHistorialConCaptura(
        idUsuario: String, zona: String, tipoConteo: String,
        registros: List<RegistroConteoRemoto>, idUsuarioCaptura: String, nombreCaptura: String, conCaptura: Boolean
    ): Boolean = try {
        enTransaccion { conn ->
            val idConteo1 = if (tipoConteo == "2") {
                // For count type 2 the header links to the newest count-1 history entry of the
                // same user and zone. MAX over no rows still returns one row holding NULL; wasNull
                // turns it into null, which is bound as NULL, and every other count type also
                // stores NULL. Example: count-1 headers 14 and 21 for zone A3 give idConteo1 = 21.
                consultar(conn,
                    "SELECT MAX(id) AS id FROM historial_conteos WHERE sucursal={S} AND idUsuario=? AND zona=? AND tipoConteo='1'",
                    arrayOf(idUsuario, zona)) { rs -> rs.getLong("id").let { if (rs.wasNull()) null else it } }
                    .firstOrNull()
            } else null

            // Both variants compute fechaFinalizacion on the database server as epoch
            // milliseconds. NOW(3) keeps millisecond precision, UNIX_TIMESTAMP gives seconds with
            // a fraction, and multiplying by 1000 and rounding yields a whole number of
            // milliseconds.
            val sqlInsert = if (conCaptura)
                "INSERT INTO historial_conteos (sucursal, idUsuario, zona, tipoConteo, fechaFinalizacion, idConteo1, idUsuarioCaptura, nombreCaptura)\n" +
                "VALUES ({S}, ?, ?, ?, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000), ?, ?, ?)"
            else
                "INSERT INTO historial_conteos (sucursal, idUsuario, zona, tipoConteo, fechaFinalizacion, idConteo1)\n" +
                "VALUES ({S}, ?, ?, ?, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000), ?)"

            // Uses the private preparar overload so that the auto-increment id of the new header
            // can be read back and used as idHistorial for every detail row.
            val idHistorial = preparar(conn, sqlInsert, java.sql.Statement.RETURN_GENERATED_KEYS).use { ps ->
                if (conCaptura) ponerParametros(ps, idUsuario, zona, tipoConteo, idConteo1, idUsuarioCaptura, nombreCaptura)
                else ponerParametros(ps, idUsuario, zona, tipoConteo, idConteo1)
                ps.executeUpdate()
                // Expects exactly one generated key: next() moves to it, and column 1 holds the
                // new id. If no key came back, getLong throws and the whole transaction rolls
                // back.
                ps.generatedKeys.use { it.next(); it.getLong(1) }
            }

            if (registros.isNotEmpty()) {
                preparar(conn,
                    "INSERT INTO historial_conteos_detalle\n" +
                    "(sucursal, idHistorial, registroId, codigo, nombre, exsSistema, exsFisica, diferencia, fechaMillis)\n" +
                    "VALUES ({S}, ?, ?, ?, ?, ?, ?, ?, ?)"
                ).use { ps ->
                    for (r in registros) {
                        // Detail rows carry only idHistorial and the per-product values. User,
                        // zone and type live only in the header, which is why
                        // obtenerDetalleHistorial leaves those fields blank.
                        ponerParametros(ps, idHistorial, r.registroId, r.codigo, r.nombre, r.exsSistema,
                            r.exsFisica, r.diferencia, r.fechaMillis)
                        ps.addBatch()
                    }
                    ps.executeBatch()
                }
            }
        }
        true
    } catch (e: Exception) {
        Log.e(TAG, "Error guardarEnHistorial: ${e.message}")
        false
    }

    /**
     * One history header as listed by leerHistorialConteos. idConteo1 is 0 when the column is
     * NULL, since getLong reports NULL as 0, and productos is the number of detail rows counted by
     * a subquery.
     */
    data class ConteoHistorial(
        val id: Long, val zona: String, val tipoConteo: String,
        val fechaFinalizacion: Long, val idConteo1: Long, val productos: Int,
        val nombreCaptura: String = ""
    )

    /** Lista el historial de conteos finalizados de un usuario. */
    private suspend fun obtenerHistorialConteos(idUsuario: String): List<ConteoHistorial> =
        withContext(Dispatchers.IO) {
            // Primero con nombre de capturista; si la columna aún no existe, sin ella.
            leerHistorialConteos(idUsuario, conCaptura = true)
                ?: leerHistorialConteos(idUsuario, conCaptura = false)
                ?: emptyList()
        }

    /**
     * Returns null on any failure so that obtenerHistorialConteos can retry. With conCaptura
     * false, the query selects a literal NULL under the nombreCaptura alias, which the mapper
     * turns into an empty string. An empty list counts as success and does not trigger the
     * fallback.
     */
    fun leerHistorialConteos(idUsuario: String, conCaptura: Boolean): List<ConteoHistorial>? = try {
        // The raw string contains {S} twice, in the counting subquery and in the outer WHERE. Both
        // are replaced, so the header list and the product counts are each limited to the active
        // branch.
        conDb { conn ->
            consultar(conn,
                """
                    SELECT h.id, h.zona, h.tipoConteo, h.fechaFinalizacion, h.idConteo1,
                           ${if (conCaptura) "h.nombreCaptura" else "NULL"} AS nombreCaptura,
                           (SELECT COUNT(*) FROM historial_conteos_detalle d WHERE d.sucursal={S} AND d.idHistorial = h.id) AS productos
                    FROM historial_conteos h
                    WHERE h.sucursal={S} AND h.idUsuario=?
                    ORDER BY h.fechaFinalizacion DESC
                    """.trimIndent(),
                arrayOf<Any?>(idUsuario)
            ) { rs ->
                ConteoHistorial(
                    rs.getLong("id"), rs.getString("zona") ?: "", rs.getString("tipoConteo") ?: "",
                    rs.getLong("fechaFinalizacion"), rs.getLong("idConteo1"), rs.getInt("productos"),
                    nombreCaptura = rs.getString("nombreCaptura") ?: ""
                )
            }
        }
    } catch (e: Exception) {
        Log.e(TAG, "Error obtenerHistorialConteos: ${e.message}")
        null
    }

    private suspend fun obtenerDetalleHistorial(idHistorial: Long): List<RegistroConteoRemoto> =
        withContext(Dispatchers.IO) {
            try {
                // Rows are sorted by codigo, not by time. They map to RegistroConteoRemoto by
                // position, so the arguments must follow the order of the data class constructor.
                conDb { conn ->
                    consultar(conn,
                        "SELECT * FROM historial_conteos_detalle WHERE sucursal={S} AND idHistorial=? ORDER BY codigo ASC",
                        arrayOf<Any?>(idHistorial)
                    ) { rs ->
                        // El detalle no tiene idUsuario, tipoConteo ni zona: quedan vacíos.
                        RegistroConteoRemoto(
                            rs.getString("registroId") ?: "", "", "", "", rs.getString("codigo") ?: "",
                            rs.getString("nombre") ?: "", rs.getString("exsSistema") ?: "", rs.getString("exsFisica") ?: "",
                            rs.getDouble("diferencia").let { if (rs.wasNull()) null else it }, rs.getLong("fechaMillis")
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error obtenerDetalleHistorial: ${e.message}")
                emptyList()
            }
        }

    /** Cuántos registros finalizados tiene la zona en el conteo 1 y en el 2. */
    private suspend fun obtenerEstadoConteosZona(idUsuario: String, zona: String): Pair<Long, Long> =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    var f1 = 0L; var f2 = 0L
                    // Returns one grouped row per count type present. Types other than 1 and 2 are
                    // ignored, and a type with no rows keeps 0. Example: 12 finished rows of type
                    // 1 and none of type 2 give (12, 0).
                    consultar(conn,
                        "SELECT tipoConteo, COUNT(*) AS total FROM registros_conteo_finalizado WHERE sucursal={S} AND idUsuario=? AND zona=? GROUP BY tipoConteo",
                        arrayOf(idUsuario, zona)) { rs -> rs.getString("tipoConteo") to rs.getLong("total") }
                        .forEach { (tipo, total) ->
                            if (tipo == "1") f1 = total
                            if (tipo == "2") f2 = total
                        }
                    // first is count 1 and second is count 2. A failed query also yields (0, 0),
                    // so callers cannot tell it apart from a zone with nothing finished.
                    f1 to f2
                }
            } catch (e: Exception) { 0L to 0L }
        }

    // ── Asignación de conteo 2 (principal → capturista) ─────────────────────

    data class AsignacionConteo2(
        val idUsuarioPrincipal: String,
        val nombrePrincipal: String,
        val zona: String,
        val idUsuarioConteo2: String,
        val nombreConteo2: String
    )

    /**
     * Shared mapper for both zonas_conteo2 reads. NULL text columns become empty strings.
     */
    fun leerAsignacionConteo2(rs: java.sql.ResultSet) = AsignacionConteo2(
        rs.getString("idUsuarioPrincipal") ?: "",
        rs.getString("nombrePrincipal") ?: "",
        rs.getString("zona") ?: "",
        rs.getString("idUsuarioConteo2") ?: "",
        rs.getString("nombreConteo2") ?: ""
    )

    /**
     * Recognizes the case by vendor error code 1146 on a SQLException. Any other exception type
     * returns false, including a SQLException wrapped inside another exception.
     */
    fun esTablaInexistente(e: Exception): Boolean =
        e is java.sql.SQLException && e.errorCode == 1146

    private suspend fun obtenerAsignacionesConteo2DePrincipal(idUsuarioPrincipal: String): List<AsignacionConteo2> =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    consultar(conn,
                        "SELECT * FROM zonas_conteo2 WHERE sucursal={S} AND idUsuarioPrincipal=? ORDER BY zona ASC",
                        arrayOf(idUsuarioPrincipal), ::leerAsignacionConteo2)
                }
            } catch (e: Exception) {
                // Unlike most readers here, failures are not swallowed. The missing-table case
                // becomes an IllegalStateException with a readable message and every other
                // exception is rethrown, so callers must catch.
                if (esTablaInexistente(e)) throw IllegalStateException("Falta crear la tabla zonas_conteo2 en la BD.")
                throw e
            }
        }

    /**
     * Lists every assignment for one zone in the branch, across principals. There is no ORDER BY,
     * so the row order is up to the database.
     */
    private suspend fun obtenerAsignacionesConteo2DeZona(zona: String): List<AsignacionConteo2> =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    consultar(conn,
                        "SELECT * FROM zonas_conteo2 WHERE sucursal={S} AND zona=?",
                        arrayOf(zona), ::leerAsignacionConteo2)
                }
            } catch (e: Exception) {
                if (esTablaInexistente(e)) throw IllegalStateException("Falta crear la tabla zonas_conteo2 en la BD.")
                throw e
            }
        }

    /**
     * On a duplicate key the insert turns into an update of nombrePrincipal, idUsuarioConteo2 and
     * nombreConteo2. idUsuarioPrincipal and zona stay as stored.
     */
    private suspend fun guardarAsignacionConteo2(asignacion: AsignacionConteo2): Boolean = withContext(Dispatchers.IO) {
        try {
            conDb { conn ->
                ejecutar(conn,
                    "INSERT INTO zonas_conteo2 (sucursal, idUsuarioPrincipal, nombrePrincipal, zona, idUsuarioConteo2, nombreConteo2)\n" +
                    "VALUES ({S}, ?, ?, ?, ?, ?)\n" +
                    "ON DUPLICATE KEY UPDATE nombrePrincipal=VALUES(nombrePrincipal), idUsuarioConteo2=VALUES(idUsuarioConteo2), nombreConteo2=VALUES(nombreConteo2)",
                    asignacion.idUsuarioPrincipal, asignacion.nombrePrincipal, asignacion.zona, asignacion.idUsuarioConteo2, asignacion.nombreConteo2)
            }
            true
        } catch (e: Exception) {
            // Only the missing table is escalated as an exception; every other failure is logged
            // and reported as false.
            if (esTablaInexistente(e)) throw IllegalStateException("Falta crear la tabla zonas_conteo2 en la BD.")
            Log.e(TAG, "Error guardarAsignacionConteo2: ${e.message}")
            false
        }
    }

    /**
     * Every failure, a missing table included, returns false here, unlike the other zonas_conteo2
     * functions.
     */
    private suspend fun eliminarAsignacionConteo2(idUsuarioPrincipal: String, zona: String): Boolean = withContext(Dispatchers.IO) {
        try {
            conDb { conn ->
                ejecutar(conn,
                    "DELETE FROM zonas_conteo2 WHERE sucursal={S} AND idUsuarioPrincipal=? AND zona=?",
                    idUsuarioPrincipal, zona)
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error eliminarAsignacionConteo2: ${e.message}")
            false
        }
    }

    // ── Producción ──────────────────────────────────────────────────────────

    data class RegistroProduccion(
        val id: Long,
        val idUsuario: String,
        val nombreUsuario: String,
        val zona: String,
        val idProducto: String,
        val codigo: String,
        val nombre: String,
        val cantidad: Int,
        val produccionKg: Double,
        val fechaMillis: Long,
        val nombreAjusta: String,
        val fechaAjusteMillis: Long
    )

    /**
     * NULL numbers read as 0 and NULL text as an empty string. An unadjusted record therefore
     * shows an empty nombreAjusta and a fechaAjusteMillis of 0.
     */
    fun leerRegistroProduccion(rs: java.sql.ResultSet) = RegistroProduccion(
        id = rs.getLong("id"),
        idUsuario = rs.getString("idUsuario") ?: "",
        nombreUsuario = rs.getString("nombreUsuario") ?: "",
        zona = rs.getString("zona") ?: "",
        idProducto = rs.getString("idProducto") ?: "",
        codigo = rs.getString("codigo") ?: "",
        nombre = rs.getString("nombre") ?: "",
        cantidad = rs.getInt("cantidad"),
        produccionKg = rs.getDouble("produccionKg"),
        fechaMillis = rs.getLong("fechaMillis"),
        nombreAjusta = rs.getString("nombreAjusta") ?: "",
        fechaAjusteMillis = rs.getLong("fechaAjusteMillis")
    )

    /**
     * id, nombreAjusta and fechaAjusteMillis from the record are not sent, so the record's id is
     * ignored and the table supplies those columns.
     */
    private suspend fun guardarRegistroProduccion(registro: RegistroProduccion): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(
                        conn,
                        "INSERT INTO registros_produccion (sucursal, idUsuario, nombreUsuario, zona, idProducto, codigo, nombre, cantidad, produccionKg, fechaMillis)\n" +
                            "VALUES ({S}, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        registro.idUsuario, registro.nombreUsuario, registro.zona, registro.idProducto, registro.codigo, registro.nombre,
                        registro.cantidad, registro.produccionKg, registro.fechaMillis
                    )
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error guardarRegistroProduccion: ${e.javaClass}: ${e.message}")
                false
            }
        }

    /** Solo la cantidad y los KG se pueden modificar. */
    private suspend fun actualizarRegistroProduccion(id: Long, idUsuario: String, cantidad: Int, produccionKg: Double): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // The extra idUsuario condition limits the update to the owner's row. A mismatched
                // id or owner changes nothing and still returns true.
                conDb { conn ->
                    ejecutar(
                        conn,
                        "UPDATE registros_produccion SET cantidad=?, produccionKg=? WHERE sucursal={S} AND id=? AND idUsuario=?",
                        cantidad, produccionKg, id, idUsuario
                    )
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error actualizarRegistroProduccion: ${e.javaClass}: ${e.message}")
                false
            }
        }

    /**
     * Same ownership rule as the update: the delete needs both id and idUsuario to match.
     */
    private suspend fun eliminarRegistroProduccion(id: Long, idUsuario: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(conn, "DELETE FROM registros_produccion WHERE sucursal={S} AND id=? AND idUsuario=?", id, idUsuario)
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error eliminarRegistroProduccion: ${e.javaClass}: ${e.message}")
                false
            }
        }

    /** Producción registrada por un usuario; rango [desdeMillis, hastaMillis]. */
    private suspend fun obtenerRegistrosProduccionDeUsuario(idUsuario: String, desdeMillis: Long = 0L, hastaMillis: Long = Long.MAX_VALUE): List<RegistroProduccion> =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    val out = mutableListOf<RegistroProduccion>()
                    // BETWEEN is inclusive at both ends, and the defaults 0 and Long.MAX_VALUE
                    // take in every non-negative timestamp. Example: desde 1000 and hasta 2000
                    // include rows stamped exactly 1000 and 2000. Errors return an empty list
                    // without logging.
                    consultar(conn, "SELECT * FROM registros_produccion WHERE sucursal={S} AND idUsuario=? AND fechaMillis BETWEEN ? AND ? ORDER BY fechaMillis ASC",
                        arrayOf(idUsuario, desdeMillis, hastaMillis), ::leerRegistroProduccion)
                        .let { out += it }
                    out
                }
            } catch (e: Exception) { emptyList() }
        }

    /** Toda la producción, filtrable por rango de fechas. */
    private suspend fun obtenerRegistrosProduccion(desdeMillis: Long = 0L, hastaMillis: Long = Long.MAX_VALUE): List<RegistroProduccion> =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    val out = mutableListOf<RegistroProduccion>()
                    // Same inclusive range rule, applied to every user of the branch.
                    consultar(conn, "SELECT * FROM registros_produccion WHERE sucursal={S} AND fechaMillis BETWEEN ? AND ? ORDER BY fechaMillis ASC",
                        arrayOf(desdeMillis, hastaMillis), ::leerRegistroProduccion)
                        .let { out += it }
                    out
                }
            } catch (e: Exception) { emptyList() }
        }

    /** Registros de producción pendientes de ajustar FUERA del rango de fechas. */
    private suspend fun contarProduccionPendienteFueraDe(desdeMillis: Long, hastaMillis: Long): Int =
        withContext(Dispatchers.IO) {
            try {
                // Counts pending records, meaning nombreAjusta equal to the empty string, whose
                // date lies outside [desdeMillis, hastaMillis]. In SQL a NULL nombreAjusta does
                // not satisfy = '', so such rows are not counted.
                conDb { conn ->
                    preparar(conn, "SELECT COUNT(*) AS total FROM registros_produccion WHERE sucursal={S} AND nombreAjusta = '' AND fechaMillis NOT BETWEEN ? AND ?").use { ps ->
                        ponerParametros(ps, desdeMillis, hastaMillis)
                        // COUNT(*) always returns exactly one row, so the result of next() is not
                        // checked. Any failure yields 0.
                        ps.executeQuery().use { rs -> rs.next(); rs.getInt("total") }
                    }
                }
            } catch (e: Exception) { 0 }
        }

    // ── Movimientos ──────────────────────────────────────────────────────────

    private suspend fun obtenerUltimoIdMovimientos(): Long = withContext(Dispatchers.IO) {
        try {
            // COALESCE turns the NULL that MAX gives over no rows into 0. A following
            // obtenerMovimientosDesdeId(0) then returns every row of the branch.
            conDb { conn ->
                preparar(conn, "SELECT COALESCE(MAX(id), 0) AS maxId FROM registros_movimiento WHERE sucursal={S}")
                    .use { ps ->
                        ps.executeQuery().use { rs -> if (rs.next()) rs.getLong("maxId") else 0L }
                    }
            }
        } catch (e: Exception) { 0L }
    }

    /**
     * Returns only rows whose id is strictly greater than idAnterior, in id order. Passing back
     * the highest id received fetches the next batch without repeats. Errors give an empty list.
     */
    private suspend fun obtenerMovimientosDesdeId(idAnterior: Long): List<RegistroMovimiento> = withContext(Dispatchers.IO) {
        try {
            conDb { conn ->
                consultar(conn, "SELECT * FROM registros_movimiento WHERE sucursal={S} AND id > ? ORDER BY id ASC",
                    arrayOf(idAnterior), ::leerRegistroMovimiento)
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Stamps the adjustment with the device clock, not the server's. The WHERE matches branch and
     * id only, with no idUsuario condition, and marking a row again overwrites the stored name and
     * time.
     */
    private suspend fun marcarProduccionAjustada(id: Long, nombreAdministrador: String): Boolean = withContext(Dispatchers.IO) {
        try {
            conDb { conn ->
                ejecutar(conn,
                    "UPDATE registros_produccion SET nombreAjusta = ?, fechaAjusteMillis = ? WHERE sucursal={S} AND id = ?",
                    nombreAdministrador, System.currentTimeMillis(), id)
            }
            true
        } catch (e: Exception) { false }
    }

    /**
     * Shape of a registros_movimiento row. Unlike RegistroProduccion, cantidad is a Double, and
     * produccionKg defaults to 0.0 so callers may omit it.
     */
    data class RegistroMovimiento(
        val id: Long,
        val tipo: String,
        val idUsuario: String,
        val nombreUsuario: String,
        val zona: String,
        val idProducto: String,
        val codigo: String,
        val nombre: String,
        val cantidad: Double,
        val persona: String,
        val fechaMillis: Long,
        val nombreAjusta: String,
        val fechaAjusteMillis: Long,
        val produccionKg: Double = 0.0
    )

    /**
     * Expects every listed column, produccionKg included, in the result set. A missing column
     * makes the getter throw, and the calling reader then returns its empty-list failure value.
     */
    fun leerRegistroMovimiento(rs: java.sql.ResultSet): RegistroMovimiento = RegistroMovimiento(
        id = rs.getLong("id"),
        tipo = rs.getString("tipo") ?: "",
        idUsuario = rs.getString("idUsuario") ?: "",
        nombreUsuario = rs.getString("nombreUsuario") ?: "",
        zona = rs.getString("zona") ?: "",
        idProducto = rs.getString("idProducto") ?: "",
        codigo = rs.getString("codigo") ?: "",
        nombre = rs.getString("nombre") ?: "",
        cantidad = rs.getDouble("cantidad"),
        persona = rs.getString("persona") ?: "",
        fechaMillis = rs.getLong("fechaMillis"),
        nombreAjusta = rs.getString("nombreAjusta") ?: "",
        fechaAjusteMillis = rs.getLong("fechaAjusteMillis"),
        produccionKg = rs.getDouble("produccionKg")
    )

    /**
     * Reduces the exclusions to a set of codigoInterno values, so duplicates collapse. A failed
     * read gives an empty set, because obtenerExclusiones turns errors into an empty list.
     */
    private suspend fun obtenerExclusionesDeUsuario(idUsuario: String): Set<String> {
        return obtenerExclusiones(idUsuario, "").map { it.codigoInterno }.toSet()
    }

    /**
     * tipo separates the kinds of movement kept in one table. The record's id, nombreAjusta and
     * fechaAjusteMillis are not sent.
     */
    private suspend fun guardarRegistroMovimiento(registro: RegistroMovimiento): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(
                        conn,
                        "INSERT INTO registros_movimiento\n" +
                            "(sucursal, tipo, idUsuario, nombreUsuario, zona, idProducto, codigo, nombre, cantidad, produccionKg, persona, fechaMillis)\n" +
                            "VALUES ({S}, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        registro.tipo, registro.idUsuario, registro.nombreUsuario, registro.zona, registro.idProducto, registro.codigo, registro.nombre,
                        registro.cantidad, registro.produccionKg, registro.persona, registro.fechaMillis
                    )
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error guardarRegistroMovimiento: ${e.javaClass}: ${e.message}")
                false
            }
        }

    /**
     * Only cantidad and persona change, and only when both id and idUsuario match; otherwise
     * nothing is updated and true is still returned.
     */
    private suspend fun actualizarRegistroMovimiento(id: Long, idUsuario: String, cantidad: Double, persona: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(
                        conn,
                        "UPDATE registros_movimiento SET cantidad=?, persona=? WHERE sucursal={S} AND id=? AND idUsuario=?",
                        cantidad, persona, id, idUsuario
                    )
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error actualizarRegistroMovimiento: ${e.javaClass}: ${e.message}")
                false
            }
        }

    private suspend fun eliminarRegistroMovimiento(id: Long, idUsuario: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(conn, "DELETE FROM registros_movimiento WHERE sucursal={S} AND id=? AND idUsuario=?", id, idUsuario)
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error eliminarRegistroMovimiento: ${e.javaClass}: ${e.message}")
                false
            }
        }

    private suspend fun obtenerRegistrosMovimientoDeUsuario(tipo: String, idUsuario: String, desdeMillis: Long = 0L, hastaMillis: Long = Long.MAX_VALUE): List<RegistroMovimiento> =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    val out = mutableListOf<RegistroMovimiento>()
                    // Filtered by tipo, user and the inclusive date range, oldest first. Errors
                    // give an empty list.
                    consultar(conn,
                        "SELECT * FROM registros_movimiento WHERE sucursal={S} AND tipo=? AND idUsuario=? AND fechaMillis BETWEEN ? AND ? ORDER BY fechaMillis ASC",
                        arrayOf(tipo, idUsuario, desdeMillis, hastaMillis), ::leerRegistroMovimiento)
                        .let { out += it }
                    out
                }
            } catch (e: Exception) { emptyList() }
        }

    private suspend fun obtenerRegistrosMovimiento(tipo: String, desdeMillis: Long = 0L, hastaMillis: Long = Long.MAX_VALUE): List<RegistroMovimiento> =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    val out = mutableListOf<RegistroMovimiento>()
                    // All users' movements of one tipo within the inclusive range, oldest first.
                    consultar(conn,
                        "SELECT * FROM registros_movimiento WHERE sucursal={S} AND tipo=? AND fechaMillis BETWEEN ? AND ? ORDER BY fechaMillis ASC",
                        arrayOf(tipo, desdeMillis, hastaMillis), ::leerRegistroMovimiento)
                        .let { out += it }
                    out
                }
            } catch (e: Exception) { emptyList() }
        }

    private suspend fun contarMovimientosPendientesFueraDe(tipo: String, desdeMillis: Long, hastaMillis: Long): Int =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    preparar(conn, "SELECT COUNT(*) AS total FROM registros_movimiento WHERE sucursal={S} AND tipo=? AND nombreAjusta = '' AND fechaMillis NOT BETWEEN ? AND ?")
                        .use { ps ->
                            ponerParametros(ps, tipo, desdeMillis, hastaMillis)
                            ps.executeQuery().use { rs -> rs.next(); rs.getInt("total") }
                        }
                }
            } catch (e: Exception) { 0 }
        }

    /**
     * Uses a device-clock timestamp and a branch-plus-id match, as marcarProduccionAjustada does.
     * Failures return false without logging.
     */
    private suspend fun marcarMovimientoAjustado(id: Long, nombreAdministrador: String): Boolean = withContext(Dispatchers.IO) {
        try {
            conDb { conn ->
                ejecutar(conn,
                    "UPDATE registros_movimiento SET nombreAjusta = ?, fechaAjusteMillis = ? WHERE sucursal={S} AND id = ?",
                    nombreAdministrador, System.currentTimeMillis(), id)
            }
            true
        } catch (e: Exception) { false }
    }

    // ── Administradores ──────────────────────────────────────────────────────

    data class AdministradorRemoto(
        val idUsuario: String,
        val usuario: String,
        val nombre: String,
        val claveHash: String,
        val claveSal: String,
        val permisos: List<String>, // códigos de permiso
        /** false = la persona NO puede iniciar sesión. */
        val accesoUsuario: Boolean = true,
        /** Clave cifrada, o "" si aún no existe. */
        val claveCifrada: String = ""
    )

    private suspend fun obtenerAdministradores(): List<AdministradorRemoto> = withContext(Dispatchers.IO) {
        try {
            conDb { conn ->
                val out = mutableListOf<AdministradorRemoto>()
                // permisos is stored as one comma-separated string and split back, trimming spaces
                // and dropping blanks. A stored a, b,,c becomes [a, b, c], and an empty or NULL
                // value becomes an empty list. accesoUsuario is true only when the column is
                // exactly 1.
                consultar(conn, "SELECT * FROM administradores WHERE sucursal={S} ORDER BY nombre ASC", emptyArray()) { rs ->
                    AdministradorRemoto(
                        idUsuario = rs.getString("idUsuario") ?: "",
                        usuario = rs.getString("usuario") ?: "",
                        nombre = rs.getString("nombre") ?: "",
                        claveHash = rs.getString("claveHash") ?: "",
                        claveSal = rs.getString("claveSal") ?: "",
                        permisos = (rs.getString("permisos") ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        accesoUsuario = rs.getInt("accesoUsuario") == 1,
                        claveCifrada = rs.getString("claveCifrada") ?: ""
                    )
                }.let { out += it }
                out
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error obtenerAdministradores: ${e.javaClass} - ${e.message}")
            emptyList()
        }
    }

    /**
     * On a duplicate key, every stored field except the key columns is overwritten. Permissions
     * are joined with commas, so a code containing a comma would come back split; [a, b] is stored
     * as a,b.
     */
    private suspend fun guardarAdministrador(administrador: AdministradorRemoto): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(
                        conn,
                        "INSERT INTO administradores (sucursal, idUsuario, usuario, nombre, claveHash, claveSal, permisos, accesoUsuario, claveCifrada)\n" +
                            "VALUES ({S}, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE usuario=VALUES(usuario), nombre=VALUES(nombre), claveHash=VALUES(claveHash), claveSal=VALUES(claveSal), permisos=VALUES(permisos), accesoUsuario=VALUES(accesoUsuario), claveCifrada=VALUES(claveCifrada)",
                        administrador.idUsuario, administrador.usuario, administrador.nombre,
                        administrador.claveHash, administrador.claveSal,
                        administrador.permisos.joinToString(","),
                        if (administrador.accesoUsuario) 1 else 0,
                        administrador.claveCifrada
                    )
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error guardarAdministrador: ${e.javaClass} - ${e.message}")
                false
            }
        }

    /** Cambia SOLO el acceso (sí/no) de un usuario del perfil, sin tocar nada más del administrador. */
    private suspend fun guardarAccesoUsuarioAdministrador(idUsuario: String, accesoUsuario: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Only updates an existing row. If the administrator is not in the branch, nothing
                // is inserted and the result is still true.
                conDb { conn ->
                    ejecutar(conn, "UPDATE administradores SET accesoUsuario=? WHERE sucursal={S} AND idUsuario=?",
                        if (accesoUsuario) 1 else 0, idUsuario)
                }
                true
            } catch (e: Exception) { false }
        }

    /**
     * Failures return false without a log entry.
     */
    private suspend fun eliminarAdministrador(idUsuario: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn -> ejecutar(conn, "DELETE FROM administradores WHERE sucursal={S} AND idUsuario=?", idUsuario) }
                true
            } catch (e: Exception) {
                false
            }
        }

    // ── Permisos de usuario en la BD ─────────────────────────────────────────
    // Cada usuario guarda una lista separada por comas de códigos de permiso.

    private suspend fun obtenerPermisos(idUsuario: String): List<String> = withContext(Dispatchers.IO) {
        try {
            // A user with no row and a failed query both give an empty list. The stored text is
            // parsed the same way as in obtenerAdministradores.
            conDb { conn ->
                consultar(conn, "SELECT permisos FROM permisos_usuario WHERE sucursal={S} AND idUsuario=?", arrayOf(idUsuario)) { rs ->
                    rs.getString("permisos")
                }
                    .firstOrNull()
                    ?.split(",")
                    ?.map { it.trim() }
                    ?.filter { it.isNotEmpty() }
                    ?: emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Devuelve los permisos remotos; si la consulta falla, devuelve null para conservar los locales. */
    private suspend fun obtenerPermisosONull(idUsuario: String): List<String>? = withContext(Dispatchers.IO) {
        try {
            // Parsing matches obtenerPermisos. A user without a row still yields an empty list,
            // which is a real answer and not a failure.
            conDb { conn ->
                consultar(conn, "SELECT permisos FROM permisos_usuario WHERE sucursal={S} AND idUsuario=?", arrayOf(idUsuario)) { rs ->
                    rs.getString("permisos")
                }
                    .firstOrNull()
                    ?.split(",")
                    ?.map { it.trim() }
                    ?.filter { it.isNotEmpty() }
                    ?: emptyList()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Upserts the whole comma-joined list. An empty list stores an empty string, which reads back
     * as no permissions.
     */
    private suspend fun guardarPermisos(idUsuario: String, permisos: List<String>): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(
                        conn,
                        "INSERT INTO permisos_usuario (sucursal, idUsuario, permisos) VALUES ({S}, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE permisos=VALUES(permisos)",
                        idUsuario, permisos.joinToString(",")
                    )
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error guardarPermisos: ${e.javaClass} - ${e.message}")
                false
            }
        }

    // ── Estado activo/inactivo de usuarios ───────────────────────────────────
    // Tabla usuarios_estado: idUsuario + activo (0/1). Un usuario sin fila se
    // considera ACTIVO.

    /** Mapa idUsuario → true(activo)/false(inactivo). Los ausentes son activos. */
    private suspend fun obtenerEstadosUsuarios(): Map<String, Boolean> = withContext(Dispatchers.IO) {
        try {
            // Rows with a NULL or empty idUsuario are dropped before the map is built, and for a
            // repeated id toMap keeps the last row. activo is true only for 1. An error gives an
            // empty map, which reads as every user active.
            conDb { conn ->
                consultar(conn, "SELECT idUsuario, activo FROM usuarios_estado WHERE sucursal={S}", emptyArray()) { rs ->
                    (rs.getString("idUsuario") ?: "") to (rs.getInt("activo") == 1)
                }.filter { it.first.isNotEmpty() }.toMap()
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Inserts the user's first state, then overwrites only activo on later calls.
     */
    private suspend fun guardarEstadoUsuario(idUsuario: String, activo: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    ejecutar(
                        conn,
                        "INSERT INTO usuarios_estado (sucursal, idUsuario, activo) VALUES ({S}, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE activo=VALUES(activo)",
                        idUsuario, if (activo) 1 else 0
                    )
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error guardarEstadoUsuario: ${e.javaClass} - ${e.message}")
                false
            }
        }

    /** true si el usuario puede iniciar sesión (activo o sin registro). null = no se pudo consultar. */
    private suspend fun usuarioEstaActivo(idUsuario: String): Boolean? = withContext(Dispatchers.IO) {
        try {
            conDb { conn ->
                preparar(conn, "SELECT activo FROM usuarios_estado WHERE sucursal={S} AND idUsuario=?").use { ps ->
                    ponerParametros(ps, idUsuario)
                    // Three outcomes: activo 1 gives true, any other stored value gives false, and
                    // no row gives true. Connection or query errors give null instead.
                    ps.executeQuery().use { rs ->
                        if (rs.next()) rs.getInt("activo") == 1 else true  // sin registro → activo
                    }
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    // ── Finalización de conteo por usuario ──────────────────────────────────
    // Controla si un usuario ya "finalizó" su conteo (por tipo).

    private suspend fun obtenerFinalizacion(idUsuario: String, tipoConteo: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                conDb { conn ->
                    preparar(conn, "SELECT 1 FROM conteos_finalizados WHERE sucursal={S} AND idUsuario=? AND tipoConteo=?").use { ps ->
                        ponerParametros(ps, idUsuario, tipoConteo)
                        // The presence of a row is the flag, so next() is true exactly when the
                        // row exists. Errors also give false, the same as not finished.
                        ps.executeQuery().use { rs -> rs.next() }
                    }
                }
            } catch (e: Exception) {
                false
            }
        }

    private suspend fun marcarFinalizacion(idUsuario: String, tipoConteo: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // INSERT IGNORE lets repeated calls succeed when the row already exists, instead
                // of failing on the duplicate.
                conDb { conn -> ejecutar(conn, "INSERT IGNORE INTO conteos_finalizados (sucursal, idUsuario, tipoConteo) VALUES ({S}, ?, ?)", idUsuario, tipoConteo) }
                true
            } catch (e: Exception) {
                false
            }
        }

    private suspend fun limpiarFinalizacion(idUsuario: String, tipoConteo: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Removing the row clears the flag. The result is true even if no row existed.
                conDb { conn -> ejecutar(conn, "DELETE FROM conteos_finalizados WHERE sucursal={S} AND idUsuario=? AND tipoConteo=?", idUsuario, tipoConteo) }
                true
            } catch (e: Exception) {
                false
            }
        }

    // ── Registro de errores de la app ──────────────────────────────────────

    data class ErrorApp(
        val id: Long,
        val fechaMillis: Long,
        val origen: String,
        val mensaje: String,
        val detalle: String,
        val dispositivo: String
    )

    /** Guarda un error inesperado del terminal. */
    private suspend fun guardarError(origen: String, mensaje: String, detalle: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // fechaMillis comes from the device clock, and dispositivo joins
                // Build.MANUFACTURER and Build.MODEL with a space. If storing fails, the failure
                // is logged locally and reported as false.
                conDb { conn ->
                    ejecutar(
                        conn,
                        "INSERT INTO errores (sucursal, fechaMillis, origen, mensaje, detalle, dispositivo) VALUES ({S}, ?, ?, ?, ?, ?)",
                        System.currentTimeMillis(), origen, mensaje, detalle, android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                    )
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error guardarError: ${e.javaClass} - ${e.message}")
                false
            }
        }

    /** Errores registrados, del más reciente al más viejo. */
    private suspend fun obtenerErrores(): List<ErrorApp> = withContext(Dispatchers.IO) {
        try {
            conDb { conn ->
                val out = mutableListOf<ErrorApp>()
                // Newest first by fechaMillis. id is read back from the table, whereas
                // guardarError leaves it to the database.
                consultar(conn, "SELECT id, fechaMillis, origen, mensaje, detalle, dispositivo FROM errores WHERE sucursal={S} ORDER BY fechaMillis DESC", emptyArray()) { rs ->
                    ErrorApp(
                        id = rs.getLong("id"), fechaMillis = rs.getLong("fechaMillis"),
                        origen = rs.getString("origen") ?: "", mensaje = rs.getString("mensaje") ?: "",
                        detalle = rs.getString("detalle") ?: "", dispositivo = rs.getString("dispositivo") ?: ""
                    )
                }.let { out += it }
                out
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error obtenerErrores: ${e.javaClass} - ${e.message}")
            emptyList()
        }
    }

}
