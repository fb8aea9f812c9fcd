package com.TelnoNor.ElTriunfo.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RestSession {
    @Volatile var loggedIn = false
        private set

    suspend fun buscarOrden(
        consecutivo: String,
        tipoOrden: String,
        idSucursal: String
    ): OrdenResponse? = withContext(Dispatchers.IO) {
        // Login is attempted only when no session is flagged. If it fails, the message comes from
        // lastError, or a generic one when that is null.
        if (!loggedIn && !login()) {
            throw IllegalStateException(lastError ?: "No fue posible iniciar sesion en el servidor.")
        }

        val cuerpoJson = JsonObject().apply {
            addProperty("idOrden", "0")
            addProperty("consecutivo", consecutivo)
            addProperty("tipoOrden", tipoOrden)
            addProperty("idSucursal", idSucursal)
        }.toString()

        var respuesta = RetrofitClient.getConCuerpoJson("Inventario/buscarOrden", cuerpoJson)
        // A 401 means the session expired: log in again and retry once
        if (respuesta.first == 401) {
            // Cleared before re-login so that a failed attempt leaves the session marked as logged
            // out for later calls.
            loggedIn = false
            if (!login()) {
                throw IllegalStateException(lastError ?: "La sesion del servidor no es valida.")
            }
            respuesta = RetrofitClient.getConCuerpoJson("Inventario/buscarOrden", cuerpoJson)
        }

        // A second 401 after the single retry also ends up here and throws.
        if (respuesta.first !in 200..299) {
            throw IllegalStateException("Buscar orden REST: HTTP ${respuesta.first}")
        }

        val raiz = JsonParser.parseString(respuesta.second)
        if (!raiz.isJsonObject) {
            throw IllegalStateException("Buscar orden REST: respuesta invalida.")
        }

        val obj = raiz.asJsonObject
        val codigo = obj.get("status")
        // Only a status primitive that reads as false aborts. A missing or non-primitive status is
        // not treated as failure.
        if (codigo?.isJsonPrimitive == true && !codigo.asBoolean) {
            val mensaje = buscarPropiedad(obj, "msj") ?: "El servidor no pudo buscar la orden."
            throw IllegalStateException(mensaje)
        }

        val value = obj.get("value")
        if (value?.isJsonObject != true) {
            // A null return means the order was not found. Callers must tell this apart from the
            // exceptions above.
            return@withContext null
        }

        val orden = value.asJsonObject
        val productos = mutableListOf<ProductoOrden>()
        val productosNodo = orden.get("productosOrden")
        if (productosNodo?.isJsonArray == true) {
            // Non-object entries are skipped, and any missing product field becomes an empty
            // string.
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

        val destino = orden.get("sucursalDestino")
        val origen = orden.get("sucursal")
        OrdenResponse(
            idOrden = buscarPropiedad(orden, "idOrden").orEmpty(),
            consecutivo = buscarPropiedad(orden, "consecutivo") ?: consecutivo,
            tipoOrden = buscarPropiedad(orden, "tipoOrden") ?: tipoOrden,
            estatus = buscarPropiedad(orden, "estatus").orEmpty(),
            fechaCreacion = buscarPropiedad(orden, "fechaCreacion").orEmpty(),
            solicitante = buscarPropiedad(orden, "solicitante").orEmpty(),
            comentarios = buscarPropiedad(orden, "comentarios").orEmpty(),
            idSucursalDestino = if (destino?.isJsonObject == true) {
                // Branch ids are empty when the branch node is absent or not an object.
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
