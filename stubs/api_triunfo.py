#!/usr/bin/env python3
# Stand-in for the store's REST API (the branch servers that ApiService, RetrofitClient and RestSession call),
# which can't be had here. It serves only the calls the app makes, from stubs/datos.json, with its state in
# memory. One process serves both branches: TRIUNFO on 127.0.0.1:18081 and CEDIS on 127.0.0.1:18082
# (ports: arguments 1 and 2, or STUB_PUERTO_TRIUNFO / STUB_PUERTO_CEDIS). POST /__reset reloads the data file.
# Python 3 standard library only.
import copy
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ARCHIVO = os.environ.get("STUB_DATOS") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "datos.json")
candado = threading.Lock()
estado = {}


def reiniciar():
    global INICIAL
    with candado, open(ARCHIVO, encoding="utf-8") as f:
        INICIAL = json.load(f)
        estado["datos"] = copy.deepcopy(INICIAL["datos"])
        estado["tokens"] = {clave: set() for clave in INICIAL["datos"]}


reiniciar()


def sucursal_por_id(id_sucursal):
    return next((s for s in INICIAL["sucursales"] if str(s["idSucursal"]) == str(id_sucursal).strip()), None)


def ubicacion(datos, id_ubicacion):
    return next((u for u in datos["ubicaciones"]
                 if str(u["idUbicacion"]) == str(id_ubicacion) or u["claveUbicacion"] == str(id_ubicacion)), None)


class Api(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    clave = "TRIUNFO"  # rama que sirve este puerto (se fija por subclase)

    def log_message(self, formato, *args):
        if os.environ.get("STUB_LOG"):
            sys.stderr.write("[%s] %s\n" % (self.clave, formato % args))

    def responder(self, codigo, cuerpo):
        datos = json.dumps(cuerpo, ensure_ascii=False).encode("utf-8")
        self.send_response(codigo)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        self.wfile.write(datos)

    def error(self, codigo, msj):
        self.responder(codigo, {"status": False, "msj": msj})

    def cuerpo_json(self):
        largo = int(self.headers.get("Content-Length") or 0)
        crudo = self.rfile.read(largo) if largo > 0 else b""
        try:
            return json.loads(crudo.decode("utf-8")) if crudo else {}
        except ValueError:
            return None

    def token_valido(self):
        candidatos = [self.headers.get(h) for h in ("Authorization", "token", "X-Token", "x-access-token", "X-Auth-Token")]
        for valor in filter(None, candidatos):
            tk = valor.strip()
            if tk.lower().startswith("bearer "):
                tk = tk[7:].strip()
            if tk in estado["tokens"][self.clave]:
                return True
        return False

    def do_POST(self):
        self.atender("POST")

    def do_GET(self):
        self.atender("GET")

    def atender(self, metodo):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        cuerpo = self.cuerpo_json()
        ruta = url.path
        if ruta == "/__reset" and metodo == "POST":
            reiniciar()
            return self.responder(200, {"status": True})
        if not ruta.startswith("/api/"):
            return self.error(404, "Ruta no encontrada")
        ruta = ruta[len("/api/"):]
        with candado:
            datos = estado["datos"][self.clave]
            if ruta == "BuscaCons.Srv" and metodo == "GET":
                return self.servlet_orden(q)
            if ruta == "Seguridad/ValidarUsuario" and metodo == "POST":
                return self.validar_usuario(cuerpo)
            sin_sesion = ruta == "Usuarios/ListaUsuario" and datos["usuariosSinSesion"]
            if ruta in RUTAS and RUTAS[ruta][0] == metodo:
                if self.headers.get("X-D1") != INICIAL["servicio"]["d1"]:
                    return self.error(403, "Cliente no autorizado")
                if not sin_sesion and not self.token_valido():
                    return self.error(401, "Sesion no valida")
                return RUTAS[ruta][1](self, datos, q, cuerpo)
        return self.error(404, "Ruta no encontrada")

    def validar_usuario(self, cuerpo):
        servicio = INICIAL["servicio"]
        if self.headers.get("X-D1") != servicio["d1"]:
            return self.error(403, "Cliente no autorizado")
        if not isinstance(cuerpo, dict) or cuerpo.get("username") != servicio["username"] \
                or cuerpo.get("password") != servicio["password"]:
            return self.error(401, "Usuario o clave incorrectos")
        token = "eyJ" + secrets.token_hex(12) + "." + secrets.token_hex(16) + "." + secrets.token_hex(16)
        estado["tokens"][self.clave].add(token)
        return self.responder(200, {"status": True, "msj": "Acceso correcto", "token": token})

    def lista_sucursales(self, datos, q, cuerpo):
        valor = [{"idSucursal": s["idSucursal"], "descripcion": s["descripcion"]} for s in INICIAL["sucursales"]]
        return self.responder(200, {"status": True, "value": valor})

    def lista_usuarios(self, datos, q, cuerpo):
        return self.responder(200, {"status": True, "value": datos["usuarios"]})

    def datos_de_sucursal(self, q):
        s = sucursal_por_id(q.get("idSucursal", ""))
        return estado["datos"].get(s["clave"]) if s else None

    def inventario(self, datos, q, cuerpo):
        rama = self.datos_de_sucursal(q)
        if rama is None:
            return self.error(400, "Sucursal no valida")
        valor = []
        for p in rama["productos"]:
            u = ubicacion(rama, p["idUbicacion"])
            valor.append({"idProducto": p["idProducto"], "codigoInterno": p["codigoInterno"], "descripcion": p["descripcion"],
                          "existencia": p["existencia"], "zona": u["claveUbicacion"] if u else "",
                          "idUbicacion": p["idUbicacion"]})
        return self.responder(200, {"status": True, "value": valor})

    def ubicaciones(self, datos, q, cuerpo):
        rama = self.datos_de_sucursal(q)
        if rama is None:
            return self.error(400, "Sucursal no valida")
        return self.responder(200, {"status": True, "value": rama["ubicaciones"]})

    def entregas(self, datos, q, cuerpo):
        rama = self.datos_de_sucursal(q)
        if rama is None or not q.get("idProducto"):
            return self.error(400, "Parametros no validos")
        valor = [{k: v for k, v in e.items() if k != "idProducto"}
                 for e in rama["entregas"] if e["idProducto"] == q["idProducto"]]
        return self.responder(200, {"status": True, "value": valor})

    def usuario_ubicaciones(self, datos, q, cuerpo):
        usuario = next((u for u in datos["usuarios"] if u["idUsuario"] == q.get("idUsuario")), None)
        if usuario is None:
            return self.responder(200, {"status": True, "value": []})
        ubs = [ubicacion(datos, i) for i in datos["usuarioUbicaciones"].get(usuario["idUsuario"], [])]
        return self.responder(200, {"status": True, "value": [
            {"idUsuario": usuario["idUsuario"], "nombre": usuario["nombre"], "ubicaciones": [u for u in ubs if u]}]})

    def usuario_ubicacion(self, datos, q, cuerpo):
        accion = q.get("accion", "").upper()
        if accion not in ("ALTA", "BAJA") or not isinstance(cuerpo, dict):
            return self.error(400, "Accion no valida")
        id_usuario = str(cuerpo.get("idUsuario", ""))
        u = ubicacion(datos, cuerpo.get("idUbicacion", ""))
        if not any(x["idUsuario"] == id_usuario for x in datos["usuarios"]):
            return self.responder(200, {"status": False, "msj": "El usuario no existe"})
        if u is None:
            return self.responder(200, {"status": False, "msj": "La ubicacion no existe"})
        asignadas = datos["usuarioUbicaciones"].setdefault(id_usuario, [])
        if accion == "ALTA":
            if u["idUbicacion"] in asignadas:
                return self.responder(200, {"status": False, "msj": "La ubicacion ya esta asignada"})
            asignadas.append(u["idUbicacion"])
        else:
            if u["idUbicacion"] not in asignadas:
                return self.responder(200, {"status": False, "msj": "La ubicacion no esta asignada"})
            asignadas.remove(u["idUbicacion"])
        return self.responder(200, {"status": True, "msj": "Operacion realizada"})

    def buscar(self, datos, consecutivo, tipo, id_sucursal):
        return next((o for o in datos["ordenes"] if o["consecutivo"] == consecutivo and o["tipoOrden"] == tipo.upper()
                     and (not id_sucursal or str(id_sucursal) in (str(o["sucursal"]["idSucursal"]),
                                                                  str(o["sucursalDestino"]["idSucursal"])))), None)

    def buscar_orden(self, datos, q, cuerpo):
        if not isinstance(cuerpo, dict):
            return self.error(400, "Cuerpo no valido")
        consecutivo = str(cuerpo.get("consecutivo", "")).strip()
        tipo = str(cuerpo.get("tipoOrden", "")).strip()
        if not consecutivo:
            return self.responder(200, {"status": False, "msj": "Indique el consecutivo de la orden."})
        if not tipo:
            return self.responder(200, {"status": False, "msj": "Indique el tipo de orden."})
        orden = self.buscar(datos, consecutivo, tipo, cuerpo.get("idSucursal"))
        return self.responder(200, {"status": True, "msj": "" if orden else "No se encontro la orden.", "value": orden})

    def servlet_orden(self, q):
        if self.clave != "CEDIS":
            return self.error(404, "Servicio no disponible en esta sucursal")
        consecutivo = q.get("codigo_comp", "").strip()
        if not consecutivo:
            return self.error(400, "Indique el consecutivo de la orden.")
        orden = self.buscar(estado["datos"][self.clave], consecutivo, q.get("tipo_orden", ""), q.get("idSucursal"))
        if orden is None:
            return self.error(404, "No se encontro la orden.")
        return self.responder(200, {"status": True, "msj": "Orden encontrada", "value": orden})


RUTAS = {
    "Sucursal/lista": ("GET", Api.lista_sucursales),
    "Usuarios/ListaUsuario": ("GET", Api.lista_usuarios),
    "Productos/entregasPendientes": ("GET", Api.entregas),
    "Productos/inventarioLocal": ("GET", Api.inventario),
    "Productos/ubicaciones": ("GET", Api.ubicaciones),
    "Usuarios/UsuarioUbicaciones": ("GET", Api.usuario_ubicaciones),
    "Usuarios/UsuarioUbicacion": ("POST", Api.usuario_ubicacion),
    "Inventario/buscarOrden": ("GET", Api.buscar_orden),
}


def main():
    servidores = []
    for i, s in enumerate(INICIAL["sucursales"]):
        puerto = int(sys.argv[i + 1] if len(sys.argv) > i + 1 else os.environ.get("STUB_PUERTO_" + s["clave"], s["puerto"]))
        manejador = type("Api" + s["clave"], (Api,), {"clave": s["clave"]})
        servidores.append(ThreadingHTTPServer(("127.0.0.1", puerto), manejador))
        print("%s en http://127.0.0.1:%d/api/" % (s["clave"], puerto), flush=True)
    for srv in servidores[1:]:
        threading.Thread(target=srv.serve_forever, daemon=True).start()
    servidores[0].serve_forever()


if __name__ == "__main__":
    main()
