#!/usr/bin/env python3
"""Placeholder art for src/main/res (plain solid shapes, a word on the buttons). Run: python3 scripts/arte.py"""
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res')
LETRAS = {'A': '010101111101101', 'C': '011100100100011', 'D': '110101101101110', 'E': '111100110100111',
          'F': '111100110100100', 'G': '011100101101011', 'I': '111010010010111', 'N': '101111111101101',
          'O': '010101101101010', 'R': '110101110101101', 'S': '011100010001110', ' ': '000000000000000'}

def png(ruta, ancho, alto, pixel):
    filas = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(ancho)) for y in range(alto))
    trozo = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    datos = (b'\x89PNG\r\n\x1a\n' + trozo(b'IHDR', struct.pack('>IIBBBBB', ancho, alto, 8, 6, 0, 0, 0))
             + trozo(b'IDAT', zlib.compress(filas, 9)) + trozo(b'IEND', b''))
    os.makedirs(os.path.dirname(ruta), exist_ok=True)
    open(ruta, 'wb').write(datos)

def color(hexa):
    return tuple(int(hexa[i:i + 2], 16) for i in (0, 2, 4)) + (255,)

def circulo(ruta, hexa, lado=32):
    c, r = (lado - 1) / 2, lado / 2
    png(ruta, lado, lado, lambda x, y: color(hexa) if (x - c) ** 2 + (y - c) ** 2 <= r * r else (0, 0, 0, 0))

def cuadro(ruta, hexa, lado=32):
    png(ruta, lado, lado, lambda x, y: color(hexa))

def boton(ruta, hexa, palabra, escala=2):
    ancho, alto = (len(palabra) * 4 + 3) * escala, 9 * escala
    def pixel(x, y):
        x, y = x // escala - 2, y // escala - 2
        if 0 <= y < 5 and 0 <= x and x % 4 < 3 and x // 4 < len(palabra):
            if LETRAS[palabra[x // 4]][y * 3 + x % 4] == '1':
                return (255, 255, 255, 255)
        return color(hexa)
    png(ruta, ancho, alto, pixel)

d = lambda n: os.path.join(RES, 'drawable', n + '.png')
m = lambda n: os.path.join(RES, 'mipmap', n + '.png')
AZUL = '0D47A1'
circulo(d('login_logo'), AZUL, 64)
cuadro(d('logo_triunfo'), AZUL)
circulo(d('ic_notif_triunfo'), 'FFFFFF', 24)
circulo(d('notif_logo_triunfo'), AZUL)
cuadro(d('ic_launcher_background'), AZUL)
circulo(d('ic_launcher_foreground'), 'FFFFFF')
boton(d('btn_configuracion'), '455A64', 'CONFIG')
boton(d('btn_informacion'), '00838F', 'INFO')
boton(d('btn_regresar'), 'C62828', 'REGRESAR')
menus = {'agregar_usuario': '2E7D32', 'buscar_codigo_barra': '6A1B9A', 'caja': '8D6E63', 'consultar': '1565C0',
         'conteo1': 'EF6C00', 'conteo2': 'D84315', 'crear_codigo_barras': '4527A0', 'escaner_individual': 'AD1457',
         'inventarios': '00695C', 'merma': 'C62828', 'movimientos_materiales': '558B2F', 'orden_traspaso': '283593',
         'produccion': 'F9A825', 'reporte_inventario': '37474F', 'reporte_traspasos': '5D4037', 'reportes': '0277BD',
         'roles': '7B1FA2', 'traspasos': '00838F', 'uso_interno': 'FF8F00', 'zona': '2E7D32'}
for nombre, hexa in menus.items():
    circulo(d('menu_' + nombre), hexa, 24)
cuadro(m('ic_launcher'), AZUL, 48)
circulo(m('ic_launcher_round'), AZUL, 48)
circulo(m('ic_launcher_foreground'), 'FFFFFF', 48)
circulo(m('logo_app'), AZUL, 48)
boton(os.path.join(RES, 'raw', 'imagen_sinconexion.png'), '757575', 'SIN RED', 4)
