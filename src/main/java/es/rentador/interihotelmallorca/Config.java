/*
 * Holds the app's settings as static fields and builds two structures from them: the list of
 * entity sync specs handed to DatabaseHelper, and the list of menu entries in opcionesMenu. The
 * feature flags decide both which specs are enabled for syncing in cargaEntidades and which
 * entries cargaOpcionesMenu adds. Web-service endpoints are built from a base URL and a key. The
 * per-user endpoints also read the mutable email, password and rentadorCode fields at the moment
 * they are built. cargaEntidades replaces DatabaseHelper.tableSpecs, and
 * actualizaEntidadesConLogin edits those same spec objects afterwards, so it only has an effect
 * once cargaEntidades has run.
 */
package es.rentador.interihotelmallorca;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import es.rentador.interihotelmallorca.model.Actividad;
import es.rentador.interihotelmallorca.model.Agenda;
import es.rentador.interihotelmallorca.model.App;
import es.rentador.interihotelmallorca.model.AppImage;
import es.rentador.interihotelmallorca.model.AppSponsor;
import es.rentador.interihotelmallorca.model.AppString;
import es.rentador.interihotelmallorca.model.Cita;
import es.rentador.interihotelmallorca.model.Contacto;
import es.rentador.interihotelmallorca.model.ContactoExpositor;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.Doc;
import es.rentador.interihotelmallorca.model.ElementoDibujo;
import es.rentador.interihotelmallorca.model.Evento;
import es.rentador.interihotelmallorca.model.EventosContacto;
import es.rentador.interihotelmallorca.model.Expositor;
import es.rentador.interihotelmallorca.model.ExpositorDestacado;
import es.rentador.interihotelmallorca.model.ExpositorFavorito;
import es.rentador.interihotelmallorca.model.ExpositorVisitado;
import es.rentador.interihotelmallorca.model.Meteo;
import es.rentador.interihotelmallorca.model.MiAgenda;
import es.rentador.interihotelmallorca.model.Modulo;
import es.rentador.interihotelmallorca.model.Noticia;
import es.rentador.interihotelmallorca.model.Notificacion;
import es.rentador.interihotelmallorca.model.Producto;
import es.rentador.interihotelmallorca.model.Sector;
import es.rentador.interihotelmallorca.model.SectorFavorito;
import es.rentador.interihotelmallorca.model.ValoracionEvento;
import es.rentador.interihotelmallorca.model.networking.Conversacion;
import es.rentador.interihotelmallorca.model.networking.ConversacionEliminada;
import es.rentador.interihotelmallorca.model.networking.Participante;
import es.rentador.interihotelmallorca.model.networking.Perfil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Every member is static, so a value assigned at runtime is seen by every caller in the process,
 * and nothing here guards against concurrent access.
 */
public class Config {
    public static final boolean COPIA_BD = true;
    public static final boolean BANNERSPONSOR = true;
    public static final String WHERE_SECTOR = "  ";
    public static String idioma = "es";
    public static boolean primeraEjecucion = true;
    /**
     * Starts as a freshly constructed App because cargaOpcionesMenu reads its URL fields
     * (URLInicio, URLPlano and others) directly, mostly without a null check.
     */
    public static App app = new App();
    //**Catalogo principal***********************************************************
    public static List<Integer> TIPOS_AGENDA = new ArrayList<Integer>(Arrays.asList(2));
    public static boolean TIENE_INICIO = true;
    public static boolean ES_INICIO_WEB = false;
    public static String URL_HOME = "file:android_asset/pages/home/index.html";
    public static boolean TIENE_FICHA = true;
    public static boolean TIENE_COMITE = false;
    public static boolean TIENE_PATROCINADORES = false;
    /**
     * Besides the Expositores menu entry, this flag is the sync flag for the Expositor, Producto,
     * ContactoExpositor and ExpositorDestacado specs in cargaEntidades; TIENE_PRODUCTOS only
     * controls the Productos menu entry, not Producto syncing.
     */
    public static boolean TIENE_EXPOSITORES = true;
    public static boolean TIENE_ESPACIO_NEGOCIO = false;
    public static boolean TIENE_ACTIVIDADES = false;
    public static boolean TIENE_ACTIVIDADES_EXPOSITOR = false;
    public static boolean TIENE_NOTICIAS = false;
    //**Secundario************************************************************************
    public static boolean TIENE_CONFERENCIAS = true;
    /**
     * Gates the Contacto and EventosContacto sync specs as well as the Ponentes menu entry.
     */
    public static boolean TIENE_PONENTES = true;
    public static int ID_PONENTES = 110;
    public static boolean TIENE_AGENDA = true;
    /**
     * Selects the target of the MiAgenda menu entry: AgendaItemFragment when true,
     * MyAgendaActivity when false.
     */
    public static boolean AGENDA_EXPOSITORES = false;
    /**
     * Enables syncing of both ElementoDibujo and Modulo, and adds the Plano menu entry.
     */
    public static boolean TIENE_PLANO = true;
    public static boolean TIENE_MENSAJES = true;
    public static boolean TIENE_PRODUCTOS = false;
    public static boolean TIENE_DOCS = true;
    public static boolean TIENE_REDES = true;
    public static boolean TIENE_TWITTER = true;
    public static boolean TIENE_FACEBOOK = true;
    public static boolean TIENE_LINKEDIN = false;
    public static boolean TIENE_INSTAGRAM = true;
    public static boolean TIENE_CONFIGURACION = true;
    public static boolean TIENE_ACREDITACION = false;
    public static boolean TIENE_DESCONECTAR = false;
    public static boolean TIENE_COMO_LLEGAR_MENU = false;
    //************************           INICIO          *********************************
    public static boolean TIENE_VOTACION_EN_INICIO = false;
    public static boolean TIENE_AHORA_INICIO = false;
    public static boolean TIENE_COMENTARIOS_INICIO = false;
    /**
     * Passed straight through as the sync flag of the Meteo spec, so turning it off stops the
     * weather request entirely.
     */
    public static boolean TIENE_METEO = true;

    //***********************LOGIN Y NETWORKING**********************************************
    public static boolean TIENE_LOGIN_ACCESO = false;
    public static boolean TIENE_NETWORKING = false;
    public static boolean TIENE_PERFIL = false;
    public static boolean TIENE_FILTRO_PARTICIPANTES = false;
    public static int ID_PERFIL_NETWORKING = 0;
    public static boolean TIENE_NETWORKING_MULTIROLE = false;

    //************************PLANO*****************************************************
    public static boolean ACTUALIZA_ON_RESUME = true;
    /**
     * When true, the Plano entry opens FloorPlanImageActivity with an image URL chosen between
     * URL_PLANO_IMAGEN and app.URLPlano; when false, it opens PlanoFragment with app.URLPlano.
     */
    public static boolean PLANO_IMAGEN = false;
    public static String URL_PLANO_IMAGEN = "";
    public static int FACTOR_ESCALA_PLANO = 12;
    public static int FACTOR_FUENTE_PLANO = 20;

    //******************OTRAS POSIBILIDADES**********************************
    public static long GMT_OFFSET = 3600000;
    public static boolean TIENE_FILTRO_CONFERENCIAS = false;
    public static boolean TITULO_CONFERENCIAS_TIPO = false;
    /**
     * When false, each list bundle for Expositores, Noticias and Actividades gets
     * filtro_sector=false; when true, the key is simply left out rather than set to true.
     */
    public static boolean TIENE_FILTRO_SECTOR_EXPOSITORES = false;
    public static boolean TIENE_FILTRO_TIPO_PRODUCTO = false;
    public static boolean TIENE_BOTON_PLANO_EXPO = true;
    public static boolean TIENE_BOTON_COMPARTIR_EXPO = false;
    public static boolean TIENE_BOTON_PLANO_CONFERENCIAS = false;
    public static boolean TIENE_CARRUSEL = true;
    public static boolean TIENE_DIAS_FALTAN = true;
    public static boolean TIENE_FORMULARIO_INSCRIPCION = true;
    public static boolean MOSTRAR_PABELLON = false;
    public static boolean MOSTRAR_STAND = true;
    public static boolean MOSTRAS_DATOS_DIRECCION_EXPOSITOR = true;
    public static boolean MOSTRAS_DATOS_REDES_EXPOSITOR = true;
    public static boolean ACTIVIDADES_OFICIAL = false;
    /**
     * Copied into the Noticias bundle as noticias_oficial; ACTIVIDADES_OFICIAL instead adds a
     * separate Agenda entry.
     */
    public static boolean NOTICIAS_OFICIAL = false;
    public static boolean ABRIR_DRAWER_SIEMPRE = true;
    public static boolean TIENE_LOGIN_VISITANTE = false;
    public static boolean TIENE_GEOFENCING = true;
    public static boolean GEOFENCE_ALCANZADO = false;

    //*************************COMUNES*****************************
    public static int THEME = R.style.Theme_AppCompat_Light;
    public static int ID_ICONO_NO_IMAGE = R.drawable.ic_no_image_custom;
    public static String SIZE_IMAGENES = "300";
    public static final String URL_FACEBOOK = "https://m.facebook.com/expoevent";
    public static final String URL_TWITTER = "http://services.eventapp.example/content/pages/twitter_expoevent.html";
    public static final String URL_LINKEDIN = "";
    public static final String URL_INSTAGRAM = "https://www.instagram.com/expoevent/";
    public static String ANALITYCS_ID = "YOUR_ANALYTICS_ID";
    public static String PACKAGE = "es.rentador.interihotelmallorca";

    //*****DATOS CONEXION ******
    public static final String URL_SOLICITA_BAJA = "https://panel.eventapp.example/bigdata/en/myprofile/requestoptout";
    public static final String URL_OLVIDO_PASSWORD = "https://panel.eventapp.example/bigdata/en/Account/forgotpassword";
    public static final String URL_CHANGE_PASSWORD = "https://panel.eventapp.example/bigdata/en/Account/ChangePassword";

    public static final float AJUSTE_PLANO_X = 0;
    public static final float AJUSTE_PLANO_Y = 0;

    //************************************************WEBSERVICES**************************************
    public static final String WS_CLAVE = "YOUR_WS_KEY";
    public static final String WS_URL = "http://services.eventapp.example/ivent";
    /**
     * These are compile-time constants, so Java inlines them into every class that reads them; a
     * change to WS_URL or WS_CLAVE only takes effect in classes that are recompiled.
     */
    public static final String WS_APP = WS_URL + "/DameAppSettings/" + WS_CLAVE;
    public static final String WS_APPSTRING = WS_URL + "/DameAppStrings/" + WS_CLAVE;
    public static final String WS_APPIMAGE = WS_URL + "/DameAppImages/" + WS_CLAVE;
    public static final String WS_APPSPONSOR = WS_URL + "/DameAppSponsors/" + WS_CLAVE;
    public static final String WS_AGENDA = WS_URL + "/DameDatosAgenda/" + WS_CLAVE;
    public static final String WS_DOC = WS_URL + "/DameDocsApp/" + WS_CLAVE;
    public static final String WS_NOTIFICACION = WS_URL + "/DameNotificaciones/" + WS_CLAVE;
    public static final String WS_ACTIVIDAD = WS_URL + "/DameActividades/" + WS_CLAVE;
    public static final String WS_ELEMENTODIBUJO = WS_URL + "/DameElementosDibujo/" + WS_CLAVE;
    public static final String WS_EVENTO = WS_URL + "/DameEventosApp/" + WS_CLAVE;
    public static final String WS_NOTICIA = WS_URL + "/DameNoticias/" + WS_CLAVE;
    /**
     * Endpoints ending in a slash expect an identifier to be appended by the caller as the final
     * path segment.
     */
    public static final String WS_NOTICIA_LOGO = WS_URL + "/DameLogoNoticia/" + WS_CLAVE + "/";
    public static final String WS_CONTACTO = WS_URL + "/DameContactosApp/" + WS_CLAVE;
    public static final String WS_CONTACTO_FOTO = WS_URL + "/DameFotoContacto/" + WS_CLAVE + "/";
    public static final String WS_MODULO = WS_URL + "/DameModulos/" + WS_CLAVE;
    public static final String WS_VALIDA_XERIACODE = WS_URL + "/ValidaRentadorCode/" + WS_CLAVE + "/";
    public static final String WS_ENVIA_COMENTARIO = WS_URL + "/EnviaComentario/" + WS_CLAVE + "/";
    public static final String WS_ENVIA_VALORACION = WS_URL + "/EnviaValoracion/" + WS_CLAVE + "/";
    /**
     * Already carries a query string, so any further parameter must be appended with an ampersand,
     * not a question mark.
     */
    public static final String WS_SECTOR = WS_URL + "/DameSectores/" + WS_CLAVE + "?l=3";
    public static final String WS_EXPOSITOR = WS_URL + "/DameExpositores/" + WS_CLAVE;
    public static final String WS_EXPOSITORDESTACADO = WS_URL + "/DameExpositoresDestacados/" + WS_CLAVE;
    public static final String WS_CONTACTOEXPOSITOR = WS_URL + "/DameContactosExpositor/" + WS_CLAVE;
    public static final String WS_EXPOSITOR_LOGO = WS_URL + "/DameLogoExpositor/" + WS_CLAVE + "/";
    public static final String WS_ACTIVIDAD_LOGO = WS_URL + "/DameLogoActividad/" + WS_CLAVE + "/";
    /**
     * Must stay free of a query string, because cargaEntidades and actualizaEntidadesConLogin
     * append their own part starting with a question mark.
     */
    public static final String WS_CITA = WS_URL + "/DameCitas/" + WS_CLAVE;
    public static final String WS_PIDE_CITA = WS_URL + "/PideCita/" + WS_CLAVE;
    public static final String WS_EVENTOSCONTACTO = WS_URL + "/DameEventosContactosApp/" + WS_CLAVE;
    public static final String WS_CGM_REGISTRA_ID = WS_URL + "/PushRegistraid/" + WS_CLAVE + "/";
    /**
     * Ends with the ciudad parameter; cargaEntidades appends the encoded city name from the
     * resource string.
     */
    public static final String WS_METEO = WS_URL + "/DameWeather/" + WS_CLAVE + "?ciudad=";
    public static final String WS_PRODUCTO = WS_URL + "/DameProductos/" + WS_CLAVE;
    public static final String WS_PRODUCTO_LOGO = WS_URL + "/DameLogoProducto/" + WS_CLAVE + "/";

    //*****NETWORKING*********************************************************************************************************************
    public static final String WS_NETW_URL = "http://networking.eventapp.example/APIC";
    /**
     * The networking endpoints that pass the key as a clave query parameter need any extra
     * parameters appended with an ampersand; the upload and update endpoints below take it as a
     * path segment instead.
     */
    public static final String WS_NETW_LOGIN = WS_NETW_URL + "/login?clave=" + WS_CLAVE;
    public static final String WS_NETW_PERFIL_LOGO = WS_NETW_URL + "/DameLogoUsuario?clave=" + WS_CLAVE;
    public static final String WS_NETW_PERFIL_FOTO = WS_NETW_URL + "/DameFotoUsuario?clave=" + WS_CLAVE;
    public static final String WS_NETW_PERFIL_SUBE_FOTO = WS_NETW_URL + "/SubeFotoUsuario/" + WS_CLAVE;
    public static final String WS_NETW_PERFIL_SUBE_LOGO = WS_NETW_URL + "/SubeLogoUsuario/" + WS_CLAVE;
    public static final String WS_NETW_ENVIA_MENSAJE = WS_NETW_URL + "/EnviaMensaje/" + WS_CLAVE;
    public static final String WS_NETW_PERFIL_ACTUALIZA_INTERESES = WS_NETW_URL + "/ActualizaInteresesPerfil/" + WS_CLAVE;
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static boolean multiRole = false;
    public static String roles = "";
    /**
     * Never assigned here, so it holds null until some other code sets it.
     */
    public static List<ImageView> NETWORKING_LOCKS;

    //************EVENTO**************************************************************************
    public static Date FECHA_EVENTO = new Date(118, 3, 25, 10, 0, 0);
    /**
     * The deprecated Date constructor takes years counted from 1900 and zero-based months, and it
     * interprets the values in the device's default time zone.
     */
    public static Date FECHA_EVENTO_FIN = new Date(118, 3, 26, 19, 0, 0);
    public static boolean agendaActiva = false;
    /**
     * These credential fields are compared with equals("") in cargaEntidades, so they must never
     * be set to null; empty strings mean "not logged in".
     */
    public static String rentadorCode = "";
    public static String email = "";
    public static String password = "";
    public static String inscripcionURL = "";
    public static int ID_EXPOSITOR_AGENDA = 0;
    public static boolean hayPlayServices = false;

    //*****SECTOR*****
    public static boolean pideSectores = false;
    public static boolean notificacionPorSector = false;

    /**
     * Rebuilt in place by cargaOpcionesMenu; the order of the entries follows the order of the
     * if-blocks there.
     */
    public static List<MenuOption> opcionesMenu = new ArrayList<MenuOption>();


    /**
     * Call this after a login has filled in email, password and rentadorCode. It walks the spec
     * list that cargaEntidades stored, points the Cita, Participante and Conversacion specs at
     * user-specific URLs and turns their syncing on. It edits the existing spec objects rather
     * than building a new list, so it relies on cargaEntidades having always added those three
     * specs.
     */
    public static void actualizaEntidadesConLogin(Context context){

        List<DatabaseHelper.TableSync> table_specs = DatabaseHelper.tableSpecs;
        // Email and password are inserted as path segments just as they are stored, in the same
        // format cargaEntidades uses.
        String ws_networking_participante = WS_NETW_URL + "/DameParticipantes/" + WS_CLAVE + "/" + email + "/" + password;
        String ws_networking_conversacion = WS_NETW_URL + "/DameConversaciones/" + WS_CLAVE + "/" + email + "/" + password;
        String ws_citas = WS_CITA + "?xeriacode=" + rentadorCode + "&email=" + Uri.encode(email);

        for (DatabaseHelper.TableSync table_spec : table_specs) {

            // isAssignableFrom is true when the table instance's class is Cita itself or a
            // supertype of Cita, so a spec holding a Cita matches; the three checks are
            // independent ifs, so one spec could in principle match more than one.
            if (table_spec.table.getClass().isAssignableFrom((Cita.class)))  {
                table_spec.url = ws_citas;
                // Sync is enabled without the empty-field checks that cargaEntidades applies, so
                // calling this before the credentials are set yields URLs with empty segments.
                table_spec.sync = true;
            }

            if (table_spec.table.getClass().isAssignableFrom((Participante.class)))  {
                table_spec.url = ws_networking_participante;
                table_spec.sync = true;
            }

            if (table_spec.table.getClass().isAssignableFrom((Conversacion.class)))  {
                table_spec.url = ws_networking_conversacion;
                table_spec.sync = true;
            }
        }

    }
    //****************SYNCRONIZACION ENTIDADES/TABLAS*************************
    public static void cargaEntidades(Context context) {

        // The helper instance is not kept, so only its constructor's side effects matter here;
        // seedDisabled is set afterwards.
        new DatabaseHelper(context);
        DatabaseHelper.seedDisabled = true;
        String xeriacode_param = "?xeriacode=" + rentadorCode + "&email=" + Uri.encode(email);
        String ws_networking_participante = WS_NETW_URL + "/DameParticipantes/" + WS_CLAVE + "/" + email + "/" + password;
        String ws_networking_conversacion = WS_NETW_URL + "/DameConversaciones/" + WS_CLAVE + "/" + email + "/" + password;
        // A fresh list is built on every call and only published at the end, so readers of
        // DatabaseHelper.tableSpecs never see a half-filled list from this method.
        List<DatabaseHelper.TableSync> table_specs = new ArrayList<>();
        // The third argument is the URL and the fifth the sync flag, matching the url and sync
        // fields that actualizaEntidadesConLogin writes; an empty URL is passed for most entities.
        table_specs.add(new DatabaseHelper.TableSync(new App(), "", "", "", true));

        table_specs.add(new DatabaseHelper.TableSync(new AppString(), "", "", "", true));

        // With both credentials present, the networking specs get their user URLs and sync on.
        // Otherwise they are still added, with an empty URL and sync off, so
        // actualizaEntidadesConLogin can find and enable them after login.
        if (!Config.password.equals("") && !Config.email.equals("")) {
            table_specs.add(new DatabaseHelper.TableSync(new Participante(), "", ws_networking_participante, "", true));
            table_specs.add(new DatabaseHelper.TableSync(new Conversacion(), "", ws_networking_conversacion, "", true));
        } else {
            table_specs.add(new DatabaseHelper.TableSync(new Participante(), "", "", "", false));
            table_specs.add(new DatabaseHelper.TableSync(new Conversacion(), "", "", "", false));
        }
        // Uri.encode escapes the city name so that spaces become %20 and it can be appended safely
        // after ciudad=.
        table_specs.add(new DatabaseHelper.TableSync(new Meteo(), "", WS_METEO + Uri.encode(context.getString(R.string.ciudad)), "", Config.TIENE_METEO));
        table_specs.add(new DatabaseHelper.TableSync(new AppImage(), "", "", "", true));
        table_specs.add(new DatabaseHelper.TableSync(new AppSponsor(), "", "", "", true));
        table_specs.add(new DatabaseHelper.TableSync(new Agenda(), "", "", "", TIENE_AGENDA));
        table_specs.add(new DatabaseHelper.TableSync(new Doc(), "", "", "", TIENE_DOCS));
        // The second argument is a per-entity column name, either FechaModificacion, Modificada or
        // Modificado depending on the entity, and empty for entities that pass none.
        table_specs.add(new DatabaseHelper.TableSync(new Notificacion(), "FechaModificacion", "", "", TIENE_MENSAJES));
        table_specs.add(new DatabaseHelper.TableSync(new Actividad(), "Modificada", "", "", TIENE_ACTIVIDADES));
        table_specs.add(new DatabaseHelper.TableSync(new ElementoDibujo(), "", "", "", TIENE_PLANO));
        table_specs.add(new DatabaseHelper.TableSync(new Expositor(), "FechaModificacion", "", "", TIENE_EXPOSITORES));
        table_specs.add(new DatabaseHelper.TableSync(new Contacto(), "FechaModificacion", "", "", TIENE_PONENTES));
        // Evento is the only spec built with a sixth argument, IdEvent.
        table_specs.add(new DatabaseHelper.TableSync(new Evento(), "Modificado", "", "", TIENE_CONFERENCIAS, "IdEvent"));
        // ValoracionEvento and the favourite, visited, agenda, profile and deleted-conversation
        // specs further down are registered with sync fixed to false, so they are listed but never
        // fetched here.
        table_specs.add(new DatabaseHelper.TableSync(new ValoracionEvento(), "", "", "", false));
        table_specs.add(new DatabaseHelper.TableSync(new EventosContacto(), "", "", "", TIENE_PONENTES));
        table_specs.add(new DatabaseHelper.TableSync(new Modulo(), "", "", "", TIENE_PLANO));
        table_specs.add(new DatabaseHelper.TableSync(new Noticia(), "Modificada", "", "", TIENE_NOTICIAS));
        DatabaseHelper.TableSync tb = new DatabaseHelper.TableSync(new Producto(), "Modificado", "", "", TIENE_EXPOSITORES);
        // Producto is the only spec with useTransaction turned off, and the flag is set before the
        // spec is added to the list.
        tb.useTransaction = false;
        table_specs.add(tb);
        table_specs.add(new DatabaseHelper.TableSync(new ContactoExpositor(), "FechaModificacion", "", "", TIENE_EXPOSITORES));
        table_specs.add(new DatabaseHelper.TableSync(new Sector(), "", "", "", true));
        table_specs.add(new DatabaseHelper.TableSync(new ExpositorFavorito(), "", "", "", false));
        table_specs.add(new DatabaseHelper.TableSync(new ExpositorVisitado(), "", "", "", false));
        table_specs.add(new DatabaseHelper.TableSync(new SectorFavorito(), "", "", "", false));
        table_specs.add(new DatabaseHelper.TableSync(new MiAgenda(), "", "", "", false));
        table_specs.add(new DatabaseHelper.TableSync(new ExpositorDestacado(), "", "", "", TIENE_EXPOSITORES));
        table_specs.add(new DatabaseHelper.TableSync(new Perfil(), "", "", "", false));
        table_specs.add(new DatabaseHelper.TableSync(new ConversacionEliminada(), "", "", "", false));

        // Appointments need both rentadorCode and email; if either is empty, the Cita spec is
        // added with sync off, which keeps it available for actualizaEntidadesConLogin.
        if (!Config.rentadorCode.equals("") && !Config.email.equals("")) {
            table_specs.add(new DatabaseHelper.TableSync(new Cita(), "", WS_CITA + xeriacode_param, "", true));
        }else{
            table_specs.add(new DatabaseHelper.TableSync(new Cita(), "", "", "", false));
        }
        // Replaces the static list in one assignment; spec objects from an earlier call are
        // dropped, including any changes actualizaEntidadesConLogin made to them.
        DatabaseHelper.tableSpecs = table_specs;

    }


    /**
     * Rebuilds opcionesMenu from the flags and the URLs in app. Each MenuOption gets a key, a
     * localized label, an icon, a target class, an int that is 0 or 1, a boolean that is true only
     * for networking entries, and a URL, with an optional SQL fragment and Bundle. Call it after
     * app is loaded so the URLs are current.
     */
    public static void cargaOpcionesMenu(Context context) {

        // Clearing first lets the method be called again without duplicating entries.
        opcionesMenu.clear();

        if (TIENE_INICIO) {
            if (ES_INICIO_WEB) {
                // The web home page comes from the bundled asset URL_HOME, while the native home
                // uses app.URLInicio.
                opcionesMenu.add(new MenuOption("Inicio", context.getString(R.string.opcion_inicio), R.drawable.ic_home, HomeActivity.class, 0, false, URL_HOME)); //Abriendo documento local
            } else {
                opcionesMenu.add(new MenuOption("Inicio", context.getString(R.string.opcion_inicio), R.drawable.ic_home, HomeActivity.class, 0, false, app.URLInicio));
            }
        }
        if (TIENE_FICHA) {
            // The filter fragments begin with "and", so they only form valid SQL when appended
            // after an existing condition; the lower() call makes the grupo match
            // case-insensitive.
            opcionesMenu.add(new MenuOption("Ficha", context.getString(R.string.opcion_ficha), R.drawable.ic_ficha, InfoSheetFragment.class, 0, false, app.URLFicha, " and lower(grupo)='ficha' "));
        }
        if (TIENE_COMITE) {
            opcionesMenu.add(new MenuOption("Comite", context.getString(R.string.opcion_comite), R.drawable.ic_comite, InfoSheetFragment.class, 0, false, app.URLComite, " and lower(grupo)='comite' "));
        }
        if (TIENE_CONFERENCIAS) {
            // Conferencias and Productos use the localized label as their key, so unlike the fixed
            // keys such as "Ponentes", their key changes with the app language.
            opcionesMenu.add(new MenuOption(context.getString(R.string.opcion_conferencias), context.getString(R.string.opcion_conferencias), R.drawable.ic_conferencias, ConferenciasViewPagerFragment.class, 0, false, app.URLConferencias, " and tipo not like '%INFARMAINNOVA%'"));
        }

        if (TIENE_PONENTES) {
            opcionesMenu.add(new MenuOption("Ponentes", context.getString(R.string.opcion_ponentes), R.drawable.ic_ponentes, PonentesFragment.class, 0, false, app.URLPonentes));
        }
        if (TIENE_EXPOSITORES) {

            Bundle args = new Bundle();

            // When the filter flag is off, filtro_sector=false is put in the bundle; when it is
            // on, the bundle stays empty and the receiving screen sees no key at all.
            if (!TIENE_FILTRO_SECTOR_EXPOSITORES) {
                args.putBoolean("filtro_sector", false);
            }

            // Only exhibitors whose tipo is 2 are listed, through the appended SQL fragment.
            opcionesMenu.add(new MenuOption("Expositores", context.getString(R.string.opcion_expositores), R.drawable.ic_expositor, ExpositorListFragment.class, 0, false, app.URLExpositores, " and expositor.tipo=2 ", args));
        }
        if (TIENE_PRODUCTOS) {

            opcionesMenu.add(new MenuOption(context.getString(R.string.opcion_productos), context.getString(R.string.opcion_productos), R.drawable.ic_producto, ProductosFragment2.class, 1, false, app.URLProductos, " "));
        }

        if (TIENE_NOTICIAS) {

            Bundle args = new Bundle();

            if (!TIENE_FILTRO_SECTOR_EXPOSITORES) {
                args.putBoolean("filtro_sector", false);
            }

            args.putBoolean("noticias_oficial", NOTICIAS_OFICIAL);
                // Noticias and Actividades open the same ExpositorListFragment as Expositores and
                // are told apart only by their URL and bundle contents.
                opcionesMenu.add(new MenuOption("Noticias", context.getString(R.string.opcion_noticias), R.drawable.ic_noticias, ExpositorListFragment.class, 1, false, app.URLNoticias, "", args));

        }
        if (TIENE_ACTIVIDADES) {

            Bundle args = new Bundle();

            if (!TIENE_FILTRO_SECTOR_EXPOSITORES) {
                args.putBoolean("filtro_sector", false);
            }

                opcionesMenu.add(new MenuOption("Actividades", context.getString(R.string.opcion_actividades), R.drawable.ic_actividades, ExpositorListFragment.class, 1, false, app.URLActividades, "", args));

        }

        if (ACTIVIDADES_OFICIAL) {

            Bundle args = new Bundle();
            args.putBoolean("filtro_sector", false);
            args.putBoolean("actividades_oficial", ACTIVIDADES_OFICIAL);
            // The key is "Agenda" but the label is the activities string, and filtro_sector is
            // always false here, whatever TIENE_FILTRO_SECTOR_EXPOSITORES says.
            opcionesMenu.add(new MenuOption("Agenda", context.getString(R.string.opcion_actividades), R.drawable.ic_actividades, ExpositorListFragment.class, 0, false, app.URLAgenda, "", args));

        }


        if (TIENE_NETWORKING) {
            opcionesMenu.add(new MenuOption("Networking", context.getString(R.string.opcion_networking), R.drawable.ic_networking, es.rentador.interihotelmallorca.networking.ParticipantListFragment.class, 0, true, ""));
            // The Perfil entry is only reachable inside the networking block, so TIENE_PERFIL has
            // no effect while TIENE_NETWORKING is false.
            if(TIENE_PERFIL)
                opcionesMenu.add(new MenuOption("Perfil", context.getString(R.string.opcion_perfil), R.drawable.ic_perfil, es.rentador.interihotelmallorca.networking.ProfileFragment.class, 1, true, ""));
            opcionesMenu.add(new MenuOption("Participantes", context.getString(R.string.opcion_participantes), R.drawable.ic_participantes, es.rentador.interihotelmallorca.networking.ParticipantListFragment.class, 1, true, ""));
            opcionesMenu.add(new MenuOption("Conversaciones", context.getString(R.string.opcion_conversaciones), R.drawable.ic_conversaciones, es.rentador.interihotelmallorca.networking.ConversationsActivity.class, 1, true, ""));
        }
        if (TIENE_REDES) {
            opcionesMenu.add(new MenuOption("Redes", context.getString(R.string.opcion_redes_sociales), R.drawable.ic_redes_sociales, SocialNetworksActivity.class, 0, false, app.URLRedesSociales));
        }

        if (TIENE_AGENDA) {

              if (AGENDA_EXPOSITORES) {
                opcionesMenu.add(new MenuOption("MiAgenda", context.getString(R.string.opcion_mi_agenda), R.drawable.ic_agenda, AgendaItemFragment.class, 0, false, ""));
              } else {
                opcionesMenu.add(new MenuOption("MiAgenda", context.getString(R.string.opcion_mi_agenda), R.drawable.ic_agenda, MyAgendaActivity.class, 0, false, ""));
            }

        }
        if (TIENE_ACREDITACION) {
            opcionesMenu.add(new MenuOption("Acreditacion", context.getString(R.string.opcion_acreditacion), R.drawable.ic_qr, AccreditationActivity.class, 0, false, ""));
        }
        if (TIENE_PLANO) {
             if (PLANO_IMAGEN) {
                  // The constant URL wins only when it is non-empty and app supplies no usable
                  // URL. For example, constant "c" with app.URLPlano "" gives "c", while constant
                  // "" with app.URLPlano "x" falls through to the else branch and gives "x".
                  if (URL_PLANO_IMAGEN.equals("") == false && (app == null || app.URLPlano == null  || app.URLPlano.equals(""))) {
                      opcionesMenu.add(new MenuOption("Plano", context.getString(R.string.opcion_plano), R.drawable.ic_plano, FloorPlanImageActivity.class, 0, false, URL_PLANO_IMAGEN));
                  } else {
                      String url_plano = URL_PLANO_IMAGEN;
                      // Any non-null app.URLPlano replaces the constant, even an empty one; with
                      // an empty constant and app.URLPlano null, the entry gets an empty URL.
                      if (app != null && app.URLPlano != null) url_plano = app.URLPlano; //Si se ha podido cargar la app se usa su URL del plano
                      opcionesMenu.add(new MenuOption("Plano", context.getString(R.string.opcion_plano), R.drawable.ic_plano, FloorPlanImageActivity.class, 0, false, url_plano));
                 }
               } else {
                  // Unlike the image branch, this path reads app.URLPlano with no null checks.
                  opcionesMenu.add(new MenuOption("Plano", context.getString(R.string.opcion_plano), R.drawable.ic_plano, PlanoFragment.class, 0, false, app.URLPlano));
             }
        }

        if (TIENE_MENSAJES) {
            opcionesMenu.add(new MenuOption("Mensajes", context.getString(R.string.opcion_mensajes), R.drawable.ic_notificaciones, MessagesActivity.class, 0, false, app.URLMensajes));
        }
        if (TIENE_DOCS) {
            opcionesMenu.add(new MenuOption("Docs", context.getString(R.string.opcion_docs), R.drawable.ic_documentos, DocumentsActivity.class, 0, false, app.URLDocumentos));
        }
        if (TIENE_COMO_LLEGAR_MENU) {
            opcionesMenu.add(new MenuOption("ComoLlegar", context.getString(R.string.como_llegar), R.drawable.ic_mapa_small, HowToGetThereActivity.class, 0, false, ""));
        }
        if (TIENE_DESCONECTAR) {
            opcionesMenu.add(new MenuOption("Desconectar", context.getString(R.string.opcion_desconectar), R.drawable.ic_desconectar, LogoutActivity.class, 0, false, ""));
        }
        if (TIENE_CONFIGURACION) {
            // Configuracion is added last, so whenever its flag is set it is the final entry in
            // opcionesMenu.
            opcionesMenu.add(new MenuOption("Configuracion", context.getString(R.string.opcion_configuracion), R.drawable.ic_configuracion, SettingsActivity.class, 0, false, ""));
        }
    }
}
