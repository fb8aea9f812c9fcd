package com.TelnoNor.ElTriunfo;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int btn_configuracion = 2131165268;
        public static int btn_informacion = 2131165269;
        public static int btn_regresar = 2131165274;
        public static int ic_launcher_background = 2131165304;
        public static int ic_launcher_foreground = 2131165305;
        public static int ic_notif_triunfo = 2131165306;
        public static int login_logo = 2131165308;
        public static int logo_triunfo = 2131165309;
        public static int menu_agregar_usuario = 2131165310;
        public static int menu_buscar_codigo_barra = 2131165311;
        public static int menu_caja = 2131165312;
        public static int menu_consultar = 2131165313;
        public static int menu_conteo1 = 2131165314;
        public static int menu_conteo2 = 2131165315;
        public static int menu_crear_codigo_barras = 2131165316;
        public static int menu_escaner_individual = 2131165317;
        public static int menu_inventarios = 2131165318;
        public static int menu_merma = 2131165319;
        public static int menu_movimientos_materiales = 2131165320;
        public static int menu_orden_traspaso = 2131165321;
        public static int menu_produccion = 2131165322;
        public static int menu_reporte_inventario = 2131165323;
        public static int menu_reporte_traspasos = 2131165324;
        public static int menu_reportes = 2131165325;
        public static int menu_roles = 2131165326;
        public static int menu_traspasos = 2131165327;
        public static int menu_uso_interno = 2131165328;
        public static int menu_zona = 2131165329;
        public static int notif_logo_triunfo = 2131165330;

        private drawable() {
        }
    }

    public static final class color {
        public static int azul_triunfo = 2131034141;
        public static int black = 2131034146;
        public static int purple_200 = 2131034200;
        public static int purple_500 = 2131034201;
        public static int purple_700 = 2131034202;
        public static int teal_200 = 2131034215;
        public static int teal_700 = 2131034216;
        public static int white = 2131034221;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131623966;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ELTRIUNFO = 2131689749;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        public static int logo_app = 2131492867;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int imagen_sinconexion = 2131558400;

        private raw() {
        }
    }
}
