package es.rentador.interihotelmallorca;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.maps.model.LatLng;

import es.rentador.interihotelmallorca.geofence.GeofenceData;
import es.rentador.interihotelmallorca.geofence.GeofenceTransitionsIntentService;
import es.rentador.interihotelmallorca.model.Agenda;
import es.rentador.interihotelmallorca.model.App;
import es.rentador.interihotelmallorca.model.AppString;
import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.SectorFavorito;
import es.rentador.interihotelmallorca.model.networking.Perfil;
import es.rentador.interihotelmallorca.model.networking.Valores;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application object. Before any activity starts, it loads saved credentials, configuration and
 * menu options, and registers geofences around the venue.
 */
public class MiApp extends Application
        implements com.google.android.gms.common.api.c.b, com.google.android.gms.common.api.c.c_2,
        com.google.android.gms.common.api.g<Status> {
    String logTag = "Geofencing";

    protected com.google.android.gms.common.api.c googleApiClient;

    /**
     * The list of geofences to monitor.
     */
    protected ArrayList<com.google.android.gms.location.d> geofenceList;

    /**
     * Used when requesting to add or remove geofences.
     */
    private PendingIntent geofencePendingIntent;

    /**
     * Trackers are cached per TrackerId; only APP_TRACKER is ever requested.
     */
    HashMap<TrackerId, com.google.android.gms.analytics.Tracker> trackers = new HashMap<>();

    private void logLocationPermissionError(SecurityException securityException) {
        // Location Permission is disabled or missing
        Log.e(logTag, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }
    /**
     * A result of 0 sets Config.hayPlayServices. This method never sets that flag back to false.
     */
    private boolean checkPlayServices(){
        boolean playServicesAvailable=true;
        // check if play services is available on the device (0 means success)
        int result = com.google.android.gms.common.e.a(this);
        if (result != 0) {
            if(com.google.android.gms.common.e.a(result)) {
            }
            playServicesAvailable=false;
        }else{
            Config.hayPlayServices=true;
        }
        return playServicesAvailable;
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.a_2 builder = new GeofencingRequest.a_2();

        // Initial trigger on enter: a notification is sent when the geofence is added and
        // the device is already inside that geofence.
        builder.a(1);

        // Add the geofences to be monitored by geofencing service.
        builder.a(geofenceList);

        // Return a GeofencingRequest.
        return builder.a();
    }
    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // Using the same request code and intent makes Android hand back the same PendingIntent
        // token, so registrations made with it can be matched later.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public enum TrackerId {
        
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }
    /**
     * Synchronized so concurrent callers still get a single tracker per id.
     */
    public synchronized com.google.android.gms.analytics.Tracker getTracker() {
        TrackerId trackerId=TrackerId.APP_TRACKER;
        if (!trackers.containsKey(trackerId)) {

            com.google.android.gms.analytics.Tracker t = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).newTracker(Config.ANALITYCS_ID);
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }
    @Override
    public void a(int cause) {
        Log.i(logTag, "Connection suspended");

        googleApiClient.b();
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void a(Bundle connectionHint) {
        Log.i(logTag, "Connected to GoogleApiClient");

            if (googleApiClient.d()) {
                // GEOFENCE_ALCANZADO is loaded from the "geofence_alcanzado" preference. When it
                // is false, the request built from geofenceList is sent; when it is true, only the
                // pending intent is passed.
                if (!Config.GEOFENCE_ALCANZADO) {
                    try {
                        com.google.android.gms.location.i.c.a(
                               googleApiClient,
                                buildGeofencingRequest(),
                                getGeofencePendingIntent()
                        ).a(this /* ResultCallback */);

                    } catch (SecurityException securityException) {
                        // Without location permission this is logged and no geofence is
                        // registered.
                        logLocationPermissionError(securityException);
                    }
                } else {
                    try {
                        com.google.android.gms.location.i.c.a(
                                googleApiClient,
                                getGeofencePendingIntent()
                        ).a(this /* ResultCallback */);
                    } catch (SecurityException securityException) {
                        logLocationPermissionError(securityException);
                    }
                }
            }

    }

    @Override
    public void a(ConnectionResult connectionResult) {
        Log.i(logTag, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.c());
    }

    /**
     * Builds a GoogleApiClient with the location API.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new com.google.android.gms.common.api.c.a_2(this)
                .a((com.google.android.gms.common.api.c.b) this)
                .a((com.google.android.gms.common.api.c.c_2) this)
                .a(com.google.android.gms.location.i.a)
                .b();
    }
    @Override
    public void a(Status status) {
    }

    /**
     * Adds a geofence for every known location.
     */
    public void addGeofences() {

        // Appends one 100 m geofence per location, keyed by the map key. Calling this twice adds
        // every location again.
        for (Map.Entry<String, LatLng> entryRequest : GeofenceData.locations.entrySet()) {
            geofenceList.add(new com.google.android.gms.location.d.a_2()
                    // Request ID that identifies this geofence.
                    .a(entryRequest.getKey())

                    // Circular region: latitude, longitude and radius in metres.
                    .a(
                            entryRequest.getValue().a,
                            entryRequest.getValue().b,
                            100
                    )

                    // Expiration duration of the geofence.
                    .a(GeofenceData.millisUntilEnd)

                    // Transition types: enter and exit.
                    .a(3)

                    // Create the geofence.
                    .a());


        }
    }
    @Override
    public void onCreate() {

        super.onCreate();



        SharedPreferences sharedPref = getSharedPreferences(Config.PACKAGE, MODE_PRIVATE);
        Config.rentadorCode = sharedPref.getString("RentadorCode", "");
        Config.email = sharedPref.getString("Email", "");
        Config.password = sharedPref.getString("Password", "");

        Config.GEOFENCE_ALCANZADO=sharedPref.getBoolean("geofence_alcanzado",false);

        Config.cargaEntidades(this);
        checkPlayServices();

        DatabaseHelper db;
        db = new DatabaseHelper(this);

        // Must be set before the database is copied and opened below.
        DatabaseHelper.seedDisabled = true;
        if (Config.primeraEjecucion)
        {
            try {
                db.ensureDatabaseCopied();
            } catch (IOException e) {
                // There is no fallback: a failed copy on first run stops the app at startup.
                throw new Error("No se puede crear la base de datos");
            }
        }
        db.getDatabase();
        List<App> appList;
        appList = db.queryList(App.class, "", "");
        if (appList.size() > 0) {
            Config.app = appList.get(0);
            if (appList.get(0).NotificacionPorSector) {
                Config.notificacionPorSector = true;
                List<SectorFavorito> sectores = db.queryList(SectorFavorito.class, "", "");
                if (sectores.size() == 0)
                    Config.pideSectores = true;
            }
            // The venue coordinates become the geofence with request id "Recinto".
            GeofenceData.locations.put("Recinto", new LatLng(appList.get(0).Latitud, appList.get(0).Longitud));
        }
        else{
            // Without an App row there are no venue coordinates, so geofencing is switched off.
            Config.TIENE_GEOFENCING=false;
        }


        // Loaded after Config.app is set from the database.
        Config.cargaOpcionesMenu(this);
        List<Agenda> agendas = db.queryList(Agenda.class,
                "", "");
        if (agendas.size() > 0) {
            Agenda agenda = agendas.get(0);
            long now_ms = new Date().getTime();
            // The agenda is active only when now falls inside [AgendaActivacion,
            // AgendaDesactivacion], both ends inclusive. This is checked once per app start.
            if (now_ms >= agenda.AgendaActivacion.getTime() && now_ms <= agenda.AgendaDesactivacion.getTime()) {
                Config.agendaActiva = true;
            }
        }
        String idioma;
        Config.idioma = idioma = AppUtils.getLanguage(this);
        List<AppString> lstr = db.queryList(AppString.class
                , " where idioma='" + idioma + "' and lower(codigo)='url_acreditacion' "
                , " order by orden ");
        if (lstr.size()>0)
            Config.inscripcionURL = lstr.get(0).Descripcion;


        if(Config.TIENE_NETWORKING){
            Config.multiRole=false;
            List<Perfil> perfilList = db.queryList(Perfil.class, " ", "");
            if (perfilList.size()>0)
            {
                Config.roles=perfilList.get(0).Roles;
                Config.ID_PERFIL_NETWORKING=perfilList.get(0).IdPerfil;
                // Roles are pipe-separated; the pipe is escaped because split takes a regex. For
                // example, "1|2" gives 2 parts and sets multiRole, while "1" does not.
                if (Config.roles.split("\\|").length >1)
                    Config.multiRole=true;
            }
        }


        // Must exist before addGeofences, which appends to it.
        geofenceList = new ArrayList<com.google.android.gms.location.d>();
        // Initially set the PendingIntent used in addGeofences() and removeGeofences() to null.
        geofencePendingIntent = null;
        //geofencing si la aplicación contiene en su base de datos el flag geofencing y la fecha actual es anterior a la indicada en fecha_evento_fin_
        if(Config.TIENE_GEOFENCING && (new Date()).getTime()< Config.FECHA_EVENTO_FIN.getTime()) {
            addGeofences();


            // Kick off the request to build GoogleApiClient.
            buildGoogleApiClient();
            googleApiClient.b();
        }
        // These lists start empty on every app start.
        Valores.LISTA_VALORES_AREAS_INTERES_IDIOMA = new ArrayList<>();
        Valores.LISTA_VALORES_AREAS_INTERES_ESP = new ArrayList<>();

    }



}
