/*
 * Authenticates administrators and reports their permissions for the active branch. A fixed
 * principal admin is checked against a system property. Registered admins are downloaded by
 * sincronizar and stored as a JSON array in private SharedPreferences under a key that differs per
 * branch. They are also cached in memory together with the branch key they were read for. Lookups
 * by user or name go through administradoresRegistrados, which reuses the cache only while that
 * branch key still matches. The session's user, saved in the same preferences, drives
 * sesionEsAdmin and permisosDeSesion.
 */
package com.TelnoNor.ElTriunfo

import android.content.Context
import android.content.SharedPreferences

import com.TelnoNor.ElTriunfo.network.BdTriunfoClient
import com.TelnoNor.ElTriunfo.network.SucursalActiva
import com.TelnoNor.ElTriunfo.network.obtenerAdministradores

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONObject

private const val PREFS_ADMINS = "eltriunfo_admins"

private const val KEY_ADMINS_REGISTRADOS = "admins_registrados"

private const val KEY_USUARIO_SESION = "usuario_sesion"

/**
 * Autenticación y permisos de administradores.
 */
object AdminManager {

    const val PERMISO_ADMINISTRADORES = "ADMINISTRADORES"
    const val PERMISO_UBICACIONES = "UBICACIONES"
    const val PERMISO_MOVIMIENTOS = "MOVIMIENTOS DE MATERIALES"

    /**
     * Full permission set, which permisosDeSesion returns only for the principal admin.
     */
    val PERMISOS_ADMIN = listOf(
        PERMISO_ADMINISTRADORES,
        PERMISO_UBICACIONES,
        PERMISO_MOVIMIENTOS
    )

    /** Permisos asignables a los administradores registrados (sin ADMINISTRADORES). */
    val PERMISOS_ASIGNABLES = listOf(PERMISO_UBICACIONES, PERMISO_MOVIMIENTOS)

    // Admin principal: su clave viene del ajuste eltriunfo.admin.clave; sin él no entra.
    private val adminsBase get() = listOf(
        AdminCredential("ADMINPRINCIPAL", System.getProperty("eltriunfo.admin.clave", ""))
    )

    /**
     * Together with registradosEnMemoria this forms the cache: the list is reused only when this
     * value equals the current branch key.
     */
    @Volatile
    private var sucursalEnMemoria: String = ""

    @Volatile
    private var registradosEnMemoria: List<AdminRegistrado>? = null

    /**
     * Appending SucursalActiva.sufijoDatos gives each branch its own stored list.
     */
    private fun claveListaAdministradores(): String =
        KEY_ADMINS_REGISTRADOS + SucursalActiva.sufijoDatos

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_ADMINS, Context.MODE_PRIVATE)

    /**
     * Carga (y deja en memoria) los administradores guardados de la sucursal activa.
     * Si los datos guardados no se pueden leer, devuelve una lista vacía.
     */
    fun administradoresRegistrados(context: Context): List<AdminRegistrado> {
        val sucursal = SucursalActiva.datos.clave
        // When the branch is unchanged and a list is cached, the method returns without reading
        // preferences.
        if (sucursalEnMemoria == sucursal) {
            registradosEnMemoria?.let { return it }
        }
        val lista = try {
            // A missing key falls back to "[]", so a branch never synced yields an empty list.
            val arreglo = JSONArray(prefs(context).getString(claveListaAdministradores(), "[]") ?: "[]")
            (0 until arreglo.length()).map { indice ->
                val item = arreglo.getJSONObject(indice)
                // Missing fields become empty strings, and accesoUsuario defaults to true.
                // Permissions are stored comma-joined, so "UBICACIONES,,X" becomes {"UBICACIONES",
                // "X"}.
                AdminRegistrado(
                    idUsuario = item.optString("idUsuario"),
                    usuario = item.optString("usuario"),
                    nombre = item.optString("nombre"),
                    claveHash = item.optString("claveHash"),
                    claveSal = item.optString("claveSal"),
                    permisos = item.optString("permisos").split(",").filter { it.isNotBlank() }.toSet(),
                    accesoUsuario = item.optBoolean("accesoUsuario", true),
                    claveCifrada = item.optString("claveCifrada")
                )
            }
        } catch (e: Exception) {
            // Unreadable JSON gives an empty list, and that empty list is cached too. It is not
            // reread until the branch changes or sincronizar runs.
            emptyList()
        }
        registradosEnMemoria = lista
        sucursalEnMemoria = sucursal
        return lista
    }

    /**
     * Descarga los administradores de la sucursal activa y los guarda localmente.
     * Devuelve false si la descarga falla o la sucursal cambió mientras tanto.
     */
    suspend fun sincronizar(context: Context): Boolean {
        // The branch is captured before the network call and rechecked afterwards. This keeps a
        // list downloaded for one branch from being stored under another branch's key.
        val sucursal = SucursalActiva.datos.clave
        val remotos = BdTriunfoClient.obtenerAdministradores() ?: return false
        if (sucursal != SucursalActiva.datos.clave) return false
        val lista = remotos.map { remoto ->
            AdminRegistrado(
                remoto.idUsuario, remoto.usuario, remoto.nombre,
                remoto.claveHash, remoto.claveSal, remoto.permisos.toSet(),
                remoto.accesoUsuario, remoto.claveCifrada
            )
        }
        // Uses the same field names administradoresRegistrados reads. Because permissions are
        // joined with commas, a permission containing a comma would split into two on reload.
        val arreglo = JSONArray()
        lista.forEach { admin ->
            arreglo.put(
                JSONObject()
                    .put("idUsuario", admin.idUsuario)
                    .put("usuario", admin.usuario)
                    .put("nombre", admin.nombre)
                    .put("claveHash", admin.claveHash)
                    .put("claveSal", admin.claveSal)
                    .put("permisos", admin.permisos.joinToString(","))
                    .put("accesoUsuario", admin.accesoUsuario)
                    .put("claveCifrada", admin.claveCifrada)
            )
        }
        prefs(context).edit().putString(claveListaAdministradores(), arreglo.toString()).apply()
        // apply writes in the background, so the cache is updated here to make later reads see the
        // new list at once.
        registradosEnMemoria = lista
        sucursalEnMemoria = sucursal
        return true
    }

    private fun buscarRegistrado(context: Context, usuario: String): AdminRegistrado? {
        // Matches the trimmed input against usuario or nombre, ignoring case. The first admin in
        // stored order wins.
        val usuarioNormalizado = usuario.trim()
        if (usuarioNormalizado.isEmpty()) return null
        return administradoresRegistrados(context).firstOrNull {
            it.usuario.equals(usuarioNormalizado, ignoreCase = true) ||
                it.nombre.equals(usuarioNormalizado, ignoreCase = true)
        }
    }

    /**
     * Exact, case-sensitive comparison with no trimming.
     */
    fun administradorRegistrado(context: Context, idUsuario: String): AdminRegistrado? =
        administradoresRegistrados(context).firstOrNull { it.idUsuario == idUsuario }

    /** El administrador principal siempre puede acceder a Usuario; los demás, según su cuenta. */
    fun tieneAccesoUsuario(context: Context, usuario: String): Boolean =
        esAdminBase(usuario) || (buscarRegistrado(context, usuario)?.accesoUsuario ?: true)

    fun esAdminBase(usuario: String): Boolean =
        adminsBase.any { it.usuario.equals(usuario.trim(), ignoreCase = true) }

    fun esAdmin(context: Context, usuario: String): Boolean =
        esAdminBase(usuario) || buscarRegistrado(context, usuario) != null

    fun validarPassword(context: Context, usuario: String, password: String): Boolean {
        // The principal admin needs a non-empty property value, so without the property no
        // password, not even an empty one, lets it in.
        val base = adminsBase.any {
            it.usuario.equals(usuario.trim(), ignoreCase = true) && it.password.isNotEmpty() && it.password == password
        }
        if (base) return true
        val registrado = buscarRegistrado(context, usuario) ?: return false
        // Registered admins with a blank hash can never log in.
        if (registrado.claveHash.isBlank()) return false
        // Recomputes the digest of "sal:clave". For example, salt "ab" and password "123" hash the
        // text "ab:123".
        return registrado.claveHash == huellaDeClave(password, registrado.claveSal)
    }

    /**
     * 16 random bytes become 32 lowercase hex characters.
     */
    fun nuevaSal(): String =
        ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }

    fun huellaDeClave(clave: String, sal: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("$sal:$clave".toByteArray(Charsets.UTF_8))
        // Each byte is printed as two hex digits, so a byte of -1 becomes "ff" and the 32-byte
        // digest becomes 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private const val GCM_TAG_BITS = 128
    private const val GCM_IV_BYTES = 12

    /** La llave sale del ajuste eltriunfo.llave.claves; sin él, cifrar y descifrar dan vacío. */
    private fun llaveDeClaves(): SecretKeySpec {
        // A missing setting throws here; cifrarClave and descifrarClave catch it and return "".
        // The SHA-256 of the setting gives a 32-byte AES key.
        val llave = System.getProperty("eltriunfo.llave.claves", "").ifEmpty { error("Falta eltriunfo.llave.claves") }
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(llave.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(hash, "AES")
    }

    /** Cifra una clave con AES-GCM y un IV aleatorio; devuelve IV + cifrado en hexadecimal, o vacío si falla. */
    fun cifrarClave(clave: String): String {
        return try {
            // A fresh 12-byte IV on every call makes the same password encrypt differently each
            // time. A 5-byte password gives 12 + 5 + 16 tag bytes = 33 bytes, or 66 hex
            // characters.
            val iv = ByteArray(GCM_IV_BYTES).also { SecureRandom().nextBytes(it) }
            val cifrado = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, llaveDeClaves(), GCMParameterSpec(GCM_TAG_BITS, iv))
            }.doFinal(clave.toByteArray(Charsets.UTF_8))
            (iv + cifrado).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    fun descifrarClave(claveCifrada: String): String {
        return try {
            // Requires at least 26 hex characters (the IV plus one byte) and an even length.
            // Inputs shorter than IV plus tag pass this check but fail in doFinal and also return
            // "".
            if (claveCifrada.length < (GCM_IV_BYTES + 1) * 2 || claveCifrada.length % 2 != 0) {
                return ""
            }
            // A non-hex pair throws NumberFormatException, which the catch turns into "". "ff"
            // becomes 255, then the byte -1.
            val bytes = claveCifrada.chunked(2)
                .map { it.toInt(16).toByte() }
                .toByteArray()
            val iv = bytes.copyOfRange(0, GCM_IV_BYTES)
            val cifrado = bytes.copyOfRange(GCM_IV_BYTES, bytes.size)
            // GCM checks the tag, so a wrong key or altered data throws and the method returns "".
            val descifrado = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, llaveDeClaves(), GCMParameterSpec(GCM_TAG_BITS, iv))
            }.doFinal(cifrado)
            String(descifrado, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    // --- Sesión iniciada ---

    fun guardarNombreSesion(context: Context, nombre: String) {
        // The display name is stored separately and plays no part in permission checks.
        prefs(context).edit().putString("nombre_sesion", nombre).apply()
    }

    fun obtenerNombreSesion(context: Context): String =
        prefs(context).getString("nombre_sesion", "") ?: ""

    fun guardarUsuarioSesion(context: Context, usuario: String) {
        // Trimmed so later lookups, which also trim, match the stored value.
        prefs(context).edit().putString(KEY_USUARIO_SESION, usuario.trim()).apply()
    }

    fun obtenerUsuarioSesion(context: Context): String =
        prefs(context).getString(KEY_USUARIO_SESION, "") ?: ""

    /**
     * Recomputed on every call, so the result follows the current branch's list.
     */
    fun sesionEsAdmin(context: Context): Boolean =
        esAdmin(context, obtenerUsuarioSesion(context))

    /** Verdadero solo para el administrador principal. */
    fun sesionEsPrincipal(context: Context): Boolean =
        esAdminBase(obtenerUsuarioSesion(context))

    /**
     * Permisos efectivos del usuario con sesión iniciada.
     * El admin principal los tiene todos; el resto, solo los asignables que tenga registrados.
     */
    fun permisosDeSesion(context: Context): Set<String> {
        val usuario = obtenerUsuarioSesion(context)
        // The principal admin receives all three permissions, including ADMINISTRADORES.
        if (esAdminBase(usuario)) return PERMISOS_ADMIN.toSet()
        // For registered admins, permissions outside PERMISOS_ASIGNABLES are dropped, so
        // {ADMINISTRADORES, UBICACIONES} becomes {UBICACIONES}. An unknown user gets an empty set.
        return (buscarRegistrado(context, usuario)?.permisos ?: emptySet())
            .filter { it in PERMISOS_ASIGNABLES }
            .toSet()
    }
}
