/*
 * Retrofit interface that declares the backend HTTP calls for login, branches, users, pending
 * product deliveries, local inventory, locations and user-location assignments. Every method is a
 * suspend function that returns Response<JsonElement>, so callers check the status code and parse
 * the raw JSON themselves. Paths are resolved against the Retrofit base URL.
 */
package com.TelnoNor.ElTriunfo.network

import com.google.gson.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @POST("Seguridad/ValidarUsuario")
    suspend fun validarUsuario(@Body body: LoginRequest): Response<JsonElement>

    @GET("Sucursal/lista")
    suspend fun listaSucursales(): Response<JsonElement>

    @GET("Usuarios/ListaUsuario")
    suspend fun listaUsuarios(): Response<JsonElement>

    /**
     * idProducto is sent as text and idSucursal as an integer, both as query parameters.
     */
    @GET("Productos/entregasPendientes")
    suspend fun obtenerEntregasPendientes(
        @Query("idProducto") idProducto: String,
        @Query("idSucursal") idSucursal: Int
    ): Response<JsonElement>

    @GET("Productos/inventarioLocal")
    suspend fun obtenerInventario(
        @Query("idSucursal") idSucursal: Int
    ): Response<JsonElement>

    @GET("Productos/ubicaciones")
    suspend fun obtenerUbicaciones(
        @Query("idSucursal") idSucursal: Int
    ): Response<JsonElement>

    @GET("Usuarios/UsuarioUbicaciones")
    suspend fun usuarioUbicaciones(
        @Query("idUsuario") idUsuario: String
    ): Response<JsonElement>

    /**
     * accion travels in the query string, while the request object is sent as the body.
     */
    @POST("Usuarios/UsuarioUbicacion")
    suspend fun usuarioUbicacionAccion(
        @Query("accion") accion: String,
        @Body body: UsuarioUbicacionRequest
    ): Response<JsonElement>
}
