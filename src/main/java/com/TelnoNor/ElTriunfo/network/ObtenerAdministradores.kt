/*
 * Reads the administradores rows that match the {S} sucursal filter, ordered by nombre, on the IO
 * dispatcher, and maps each row to an AdministradorRemoto. NULL text columns become empty strings.
 * Any exception in the query or the mapping is logged and returns null, so callers can tell a
 * failed read from an empty list.
 */
package com.TelnoNor.ElTriunfo.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BdTriunfoClient.obtenerAdministradores(): List<BdTriunfoClient.AdministradorRemoto>? =
    withContext(Dispatchers.IO) {
        try {
            // Each row becomes one AdministradorRemoto. For permisos, "ver,,editar, " splits into
            // ver, "", editar and " ", and the isNotBlank filter keeps only [ver, editar].
            conDb { conn ->
                consultar(
                    conn, "SELECT * FROM administradores WHERE sucursal={S} ORDER BY nombre",
                ) { rs ->
                    BdTriunfoClient.AdministradorRemoto(
                        idUsuario = rs.getString("idUsuario") ?: "",
                        usuario = rs.getString("usuario") ?: "",
                        nombre = rs.getString("nombre") ?: "",
                        claveHash = rs.getString("claveHash") ?: "",
                        claveSal = rs.getString("claveSal") ?: "",
                        permisos = (rs.getString("permisos") ?: "").split(",").filter { it.isNotBlank() },
                        // Si la columna no se puede leer, el acceso queda concedido.
                        accesoUsuario = try { rs.getInt("accesoUsuario") != 0 } catch (_: Exception) { true },
                        // Si la columna no se puede leer o viene NULL, queda vacía.
                        claveCifrada = try { rs.getString("claveCifrada") ?: "" } catch (_: Exception) { "" },
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("BD_TRIUNFO", "Error obtenerAdministradores: ${e.message}")
            null
        }
    }
