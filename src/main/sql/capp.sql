-- Base de datos de la app (capp): las tablas, columnas y llaves unicas que usa el SQL de network/.
-- Cada tabla lleva la columna `sucursal` (idSucursal de la sucursal, como texto).
-- Para MySQL / MariaDB. Carga: mysql -u root < src/main/sql/capp.sql

CREATE DATABASE IF NOT EXISTS capp CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS 'usrapp'@'localhost' IDENTIFIED BY 'DB_CLAVE_PLACEHOLDER';
CREATE USER IF NOT EXISTS 'usrapp'@'127.0.0.1' IDENTIFIED BY 'DB_CLAVE_PLACEHOLDER';
GRANT ALL PRIVILEGES ON capp.* TO 'usrapp'@'localhost';
GRANT ALL PRIVILEGES ON capp.* TO 'usrapp'@'127.0.0.1';
USE capp;

-- Usuarios de la app: estado (activo = estatus distinto de 0) y permisos separados por comas.
CREATE TABLE IF NOT EXISTS usuarios_app (
    sucursal VARCHAR(20) NOT NULL,
    idUsuario VARCHAR(50) NOT NULL,
    estatus TINYINT NOT NULL DEFAULT 1,
    permisos VARCHAR(1000) NOT NULL DEFAULT '',
    UNIQUE KEY uk_usuarios_app (sucursal, idUsuario)
);

CREATE TABLE IF NOT EXISTS administradores (
    sucursal VARCHAR(20) NOT NULL,
    idUsuario VARCHAR(50) NOT NULL,
    usuario VARCHAR(100) NOT NULL DEFAULT '',
    nombre VARCHAR(200) NOT NULL DEFAULT '',
    claveHash VARCHAR(200) NOT NULL DEFAULT '',
    claveSal VARCHAR(200) NOT NULL DEFAULT '',
    claveCifrada VARCHAR(500) NOT NULL DEFAULT '',
    permisos VARCHAR(1000) NOT NULL DEFAULT '',
    accesoUsuario TINYINT NOT NULL DEFAULT 1,
    fechaMillis BIGINT NULL,
    UNIQUE KEY uk_administradores (sucursal, idUsuario)
);

-- Productos excluidos del conteo, por usuario y zona (idUbicacion).
CREATE TABLE IF NOT EXISTS exclusiones (
    sucursal VARCHAR(20) NOT NULL,
    idUsuario VARCHAR(50) NOT NULL,
    idUbicacion VARCHAR(50) NOT NULL,
    idProducto VARCHAR(50) NOT NULL,
    codigoInterno VARCHAR(100) NOT NULL DEFAULT '',
    UNIQUE KEY uk_exclusiones (sucursal, idUsuario, idUbicacion, idProducto)
);

-- Registros de conteo subidos (tipoConteo '1' o '2').
CREATE TABLE IF NOT EXISTS registros_conteo (
    sucursal VARCHAR(20) NOT NULL,
    registroId VARCHAR(100) NOT NULL,
    idUsuario VARCHAR(50) NOT NULL,
    tipoConteo VARCHAR(10) NOT NULL,
    zona VARCHAR(200) NOT NULL DEFAULT '',
    codigo VARCHAR(100) NOT NULL DEFAULT '',
    nombre VARCHAR(300) NOT NULL DEFAULT '',
    exsSistema VARCHAR(50) NOT NULL DEFAULT '',
    exsFisica VARCHAR(50) NOT NULL DEFAULT '',
    diferencia DOUBLE NULL,
    fechaMillis BIGINT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_registros_conteo (sucursal, idUsuario, tipoConteo, registroId)
);

-- Foto del conteo finalizado de una zona.
CREATE TABLE IF NOT EXISTS conteos_finalizados (
    sucursal VARCHAR(20) NOT NULL,
    idUsuario VARCHAR(50) NOT NULL,
    zona VARCHAR(200) NOT NULL,
    tipoConteo VARCHAR(10) NOT NULL,
    registroId VARCHAR(100) NOT NULL,
    codigo VARCHAR(100) NOT NULL DEFAULT '',
    nombre VARCHAR(300) NOT NULL DEFAULT '',
    exsSistema VARCHAR(50) NOT NULL DEFAULT '',
    exsFisica VARCHAR(50) NOT NULL DEFAULT '',
    diferencia DOUBLE NULL,
    fechaMillis BIGINT NOT NULL DEFAULT 0,
    fechaFinalizacion BIGINT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_conteos_finalizados (sucursal, idUsuario, zona, tipoConteo, registroId)
);

-- Cierre de cada conteo de una zona.
CREATE TABLE IF NOT EXISTS conteos_cierres (
    sucursal VARCHAR(20) NOT NULL,
    idUsuario VARCHAR(50) NOT NULL,
    zona VARCHAR(200) NOT NULL,
    tipoConteo VARCHAR(10) NOT NULL,
    fechaFinalizacion BIGINT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_conteos_cierres (sucursal, idUsuario, zona, tipoConteo)
);

-- Marca de conteo finalizado por usuario y tipo.
CREATE TABLE IF NOT EXISTS finalizaciones (
    sucursal VARCHAR(20) NOT NULL,
    idUsuario VARCHAR(50) NOT NULL,
    tipoConteo VARCHAR(10) NOT NULL,
    fechaMillis BIGINT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_finalizaciones (sucursal, idUsuario, tipoConteo)
);

CREATE TABLE IF NOT EXISTS historial_conteos (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sucursal VARCHAR(20) NOT NULL,
    idUsuario VARCHAR(50) NOT NULL,
    zona VARCHAR(200) NOT NULL DEFAULT '',
    tipoConteo VARCHAR(10) NOT NULL,
    fechaFinalizacion BIGINT NOT NULL DEFAULT 0,
    idConteo1 BIGINT NULL,
    idUsuarioCaptura VARCHAR(50) NOT NULL DEFAULT '',
    nombreCaptura VARCHAR(200) NOT NULL DEFAULT '',
    KEY ix_historial_conteos (sucursal, idUsuario, zona)
);

CREATE TABLE IF NOT EXISTS historial_conteos_detalle (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sucursal VARCHAR(20) NOT NULL,
    idHistorial BIGINT NOT NULL,
    registroId VARCHAR(100) NOT NULL DEFAULT '',
    codigo VARCHAR(100) NOT NULL DEFAULT '',
    nombre VARCHAR(300) NOT NULL DEFAULT '',
    exsSistema VARCHAR(50) NOT NULL DEFAULT '',
    exsFisica VARCHAR(50) NOT NULL DEFAULT '',
    diferencia DOUBLE NULL,
    fechaMillis BIGINT NOT NULL DEFAULT 0,
    KEY ix_historial_detalle (sucursal, idHistorial)
);

-- Quien hace el conteo 2 de una zona del usuario principal.
CREATE TABLE IF NOT EXISTS asignacion_conteo2 (
    sucursal VARCHAR(20) NOT NULL,
    idUsuarioPrincipal VARCHAR(50) NOT NULL,
    nombrePrincipal VARCHAR(200) NOT NULL DEFAULT '',
    zona VARCHAR(200) NOT NULL,
    idUsuarioConteo2 VARCHAR(50) NOT NULL,
    nombreConteo2 VARCHAR(200) NOT NULL DEFAULT '',
    UNIQUE KEY uk_asignacion_conteo2 (sucursal, idUsuarioPrincipal, zona)
);

-- Merma, uso interno y produccion (tipo 'PRODUCCION'); pendiente de ajuste = nombreAjusta IS NULL.
CREATE TABLE IF NOT EXISTS movimientos_materiales (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sucursal VARCHAR(20) NOT NULL,
    tipo VARCHAR(30) NOT NULL,
    idUsuario VARCHAR(50) NOT NULL,
    nombreUsuario VARCHAR(200) NOT NULL DEFAULT '',
    zona VARCHAR(200) NOT NULL DEFAULT '',
    idProducto VARCHAR(50) NOT NULL DEFAULT '',
    codigo VARCHAR(100) NOT NULL DEFAULT '',
    nombre VARCHAR(300) NOT NULL DEFAULT '',
    cantidad DOUBLE NOT NULL DEFAULT 0,
    produccionKg DOUBLE NOT NULL DEFAULT 0,
    persona VARCHAR(200) NOT NULL DEFAULT '',
    fechaMillis BIGINT NOT NULL DEFAULT 0,
    nombreAjusta VARCHAR(200) NULL DEFAULT NULL,
    fechaAjusteMillis BIGINT NULL DEFAULT NULL,
    KEY ix_movimientos (sucursal, tipo, fechaMillis)
);

CREATE TABLE IF NOT EXISTS errores_app (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sucursal VARCHAR(20) NOT NULL,
    fechaMillis BIGINT NOT NULL DEFAULT 0,
    origen VARCHAR(100) NOT NULL DEFAULT '',
    mensaje VARCHAR(255) NOT NULL DEFAULT '',
    detalle TEXT NULL,
    dispositivo VARCHAR(100) NOT NULL DEFAULT ''
);

-- Versiones publicadas de la app (VersionDisponible): la de id mayor es la mas nueva.
CREATE TABLE IF NOT EXISTS versiones_app (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sucursal VARCHAR(20) NOT NULL,
    versionName VARCHAR(50) NOT NULL,
    apk VARCHAR(500) NOT NULL DEFAULT '',
    notas TEXT NULL,
    obligatoria TINYINT NOT NULL DEFAULT 0,
    fechaMillis BIGINT NOT NULL DEFAULT 0
);
