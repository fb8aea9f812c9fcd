#!/usr/bin/env python3
"""Android build steps that Maven lacks (called by pom.xml in generate-sources): python3 scripts/recursos.py DIR BASEDIR
DIR is the build directory, holding the AARs copied by maven-dependency-plugin in DIR/aar/main and DIR/aar/test.
1. classes.jar (and libs/*.jar) of each AAR into DIR/classes (main) or DIR/test-classes (test only);
2. aapt (v1, Debian) packs src/main/res and the AARs' res into DIR/resources.ap_;
3. one R.java per library package, with the merged ids, in DIR/generated-sources/r;
4. the ids of the committed R.java must be the ones aapt gave (res/values/public.xml pins them): else it fails;
5. DIR/test-classes/com/android/tools/test_config.properties tells Robolectric where the app is."""
import os, re, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
DIR, BASE = (os.path.abspath(a) for a in sys.argv[1:3])
PAQUETE = 'com.TelnoNor.ElTriunfo'
MANIFIESTO = os.path.join(BASE, 'src/main/AndroidManifest.xml')
RES = os.path.join(BASE, 'src/main/res')


def aars(cual):
    ruta = os.path.join(DIR, 'aar', cual)
    return {n: os.path.join(ruta, n) for n in sorted(os.listdir(ruta)) if n.endswith('.aar')} if os.path.isdir(ruta) else {}


def nuevo(salida, entradas):
    """True when salida is missing or older than any file under entradas."""
    if not os.path.exists(salida):
        return True
    limite = os.path.getmtime(salida)
    for e in entradas:
        for raiz, _, archivos in os.walk(e) if os.path.isdir(e) else [(os.path.dirname(e), [], [os.path.basename(e)])]:
            if any(os.path.getmtime(os.path.join(raiz, a)) > limite for a in archivos):
                return True
    return False


def extraer_clases(aar, destino):
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                with zipfile.ZipFile(z.open(n)) as jar:
                    jar.extractall(destino, [m for m in jar.namelist() if not m.endswith('module-info.class')])


def atributos_framework():
    salida = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r'android:attr/(\w+):', salida))


def limpiar_xml(texto, conocidos):
    """aapt v1 rejects aapt2's <id name=""/> shorthand and framework attributes newer than its API 29."""
    texto = re.sub(r'<id\s+name=', '<item type="id" name=', texto)
    nuevo_attr = lambda m: m.group(0) if m.group(1) in conocidos else ''
    texto = re.sub(r'<item\s+name="android:(\w+)"[^>]*>.*?</item>', nuevo_attr, texto, flags=re.S)
    texto = re.sub(r'<attr\s+name="android:(\w+)"[^>]*/>', nuevo_attr, texto)
    texto = re.sub(r'<attr\s+name="android:(\w+)"[^>]*>.*?</attr>', nuevo_attr, texto, flags=re.S)
    return re.sub(r'\s+android:(\w+)="[^"]*"', nuevo_attr, texto)


def copiar_res(aar, destino, conocidos):
    """The AAR's res/ into destino (cleaned); returns (package, R.txt text) or None when it has no res."""
    with zipfile.ZipFile(aar) as z:
        nombres = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        manifiesto = z.read('AndroidManifest.xml').decode('utf-8')
        rtxt = z.read('R.txt').decode('utf-8') if 'R.txt' in z.namelist() else ''
        for n in nombres:
            datos = z.read(n)
            if n.endswith('.xml'):
                datos = limpiar_xml(datos.decode('utf-8'), conocidos).encode('utf-8')
            ruta = os.path.join(destino, n)
            os.makedirs(os.path.dirname(ruta), exist_ok=True)
            open(ruta, 'wb').write(datos)
    paquete = re.search(r'package="([^"]+)"', manifiesto).group(1)
    return paquete, rtxt, bool(nombres)


def simbolos(texto):
    tabla = {}
    for linea in texto.splitlines():
        partes = linea.split(' ', 3)
        if len(partes) == 4:
            tabla[(partes[1], partes[2])] = (partes[0], partes[3])
    return tabla


def escribir_r(paquete, rtxt, fusion, destino):
    clases = {}
    for (tipo, nombre), (ctipo, valor) in simbolos(rtxt).items():
        ctipo, valor = fusion.get((tipo, nombre), (ctipo, valor))
        valor = valor.replace('{', '{ ').replace('}', ' }') if ctipo == 'int[]' else valor
        clases.setdefault(tipo, []).append(f'    public static final {ctipo} {nombre} = {valor};')
    cuerpo = ''.join(f'  public static final class {t} {{\n' + '\n'.join(c) + '\n  }\n' for t, c in sorted(clases.items()))
    ruta = os.path.join(destino, *paquete.split('.'), 'R.java')
    os.makedirs(os.path.dirname(ruta), exist_ok=True)
    open(ruta, 'w').write(f'package {paquete};\n\npublic final class R {{\n{cuerpo}}}\n')


def comprobar_ids(fusion):
    texto = open(os.path.join(BASE, 'src/main/java', *PAQUETE.split('.'), 'R.java')).read()
    errores = []
    for tipo, cuerpo in re.findall(r'static final class (\w+) \{(.*?)\n        private', texto, re.S):
        for nombre, valor in re.findall(r'int (\w+) = (\d+);', cuerpo):
            dado = fusion.get((tipo, nombre), (None, None))[1]
            if dado is None or int(dado, 16) != int(valor):
                errores.append(f'R.{tipo}.{nombre}: R.java {int(valor):#x}, aapt {dado}')
    if errores:
        sys.exit('Resource ids differ from the committed R.java (fix res/values/public.xml):\n' + '\n'.join(errores))


def main():
    principales, todas = aars('main'), aars('test')
    solo_prueba = {n: r for n, r in todas.items() if n not in principales}
    for destino, grupo in ((os.path.join(DIR, 'classes'), principales), (os.path.join(DIR, 'test-classes'), solo_prueba)):
        marca = os.path.join(destino, '.aar-clases')
        if grupo and nuevo(marca, list(grupo.values())):
            for aar in grupo.values():
                extraer_clases(aar, destino)
            open(marca, 'w').close()

    apk = os.path.join(DIR, 'resources.ap_')
    generados = os.path.join(DIR, 'aapt')
    if nuevo(apk, [RES, MANIFIESTO, os.path.join(DIR, 'aar'), __file__]):
        conocidos = atributos_framework()
        fuentes, librerias = [RES], []
        for nombre, aar in todas.items():
            destino = os.path.join(DIR, 'aar-res', nombre[:-4])
            paquete, rtxt, con_res = copiar_res(aar, destino, conocidos)
            if con_res:
                fuentes.append(os.path.join(destino, 'res'))
            if rtxt.strip() and paquete != PAQUETE:
                librerias.append((paquete, rtxt))
        os.makedirs(generados, exist_ok=True)
        manifiesto = os.path.join(generados, 'manifest', 'AndroidManifest.xml')
        os.makedirs(os.path.dirname(manifiesto), exist_ok=True)
        # API 29's aapt knows no specialUse service type; Robolectric reads the real manifest as text.
        texto = re.sub(r'\s+android:foregroundServiceType="[^"]*"', '', open(MANIFIESTO).read())
        open(manifiesto, 'w').write(limpiar_xml(texto, conocidos))
        orden = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-crunch', '-M', manifiesto, '-I', FRAMEWORK,
                 '-F', apk + '.tmp', '-J', generados, '--output-text-symbols', generados]
        for s in fuentes:
            orden += ['-S', s]
        activos = os.path.join(BASE, 'src/main/assets')
        if os.path.isdir(activos):
            orden += ['-A', activos]
        r = subprocess.run(orden, capture_output=True, text=True)
        if r.returncode:
            sys.exit('aapt failed:\n' + r.stderr[-6000:])
        fusion = simbolos(open(os.path.join(generados, 'R.txt')).read())
        comprobar_ids(fusion)
        hechos = set()
        for paquete, rtxt in librerias:
            if paquete not in hechos:
                hechos.add(paquete)
                escribir_r(paquete, rtxt, fusion, os.path.join(DIR, 'generated-sources', 'r'))
        os.replace(apk + '.tmp', apk)

    config = os.path.join(DIR, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, 'w').write(f'android_merged_manifest={MANIFIESTO}\nandroid_resource_apk={apk}\n'
                            f'android_custom_package={PAQUETE}\n')


main()
