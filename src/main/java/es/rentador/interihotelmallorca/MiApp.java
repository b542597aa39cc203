package es.rentador.interihotelmallorca;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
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
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {
    String logTag = "Geofencing";

    protected GoogleApiClient googleApiClient;

    /**
     * The list of geofences to monitor.
     */
    protected ArrayList<Geofence> geofenceList;

    /**
     * Used when requesting to add or remove geofences.
     */
    private PendingIntent geofencePendingIntent;

    /**
     * Trackers are cached per TrackerId; only APP_TRACKER is ever requested.
     */
    HashMap<TrackerId, Tracker> trackers = new HashMap<>();

    private void logLocationPermissionError(SecurityException securityException) {
        // Location Permission is disabled or missing
        Log.e(logTag, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }
    /**
     * A result of ConnectionResult.SUCCESS sets Config.hayPlayServices. This method never sets
     * that flag back to false.
     */
    private boolean checkPlayServices(){
        boolean playServicesAvailable=true;
        // check if play services is available on the device
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(GooglePlayServicesUtil.isUserRecoverableError(result)) {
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
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // Initial trigger on enter: a notification is sent when the geofence is added and
        // the device is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofenceList);

        // Return a GeofencingRequest.
        return builder.build();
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
    public synchronized Tracker getTracker() {
        TrackerId trackerId=TrackerId.APP_TRACKER;
        if (!trackers.containsKey(trackerId)) {

            Tracker t = GoogleAnalytics.getInstance(this).newTracker(Config.ANALITYCS_ID);
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(logTag, "Connection suspended");

        googleApiClient.connect();
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(logTag, "Connected to GoogleApiClient");

            if (googleApiClient.isConnected()) {
                // GEOFENCE_ALCANZADO is loaded from the "geofence_alcanzado" preference. When it
                // is false, the request built from geofenceList is sent; when it is true, only the
                // pending intent is passed.
                if (!Config.GEOFENCE_ALCANZADO) {
                    try {
                        LocationServices.GeofencingApi.addGeofences(
                               googleApiClient,
                                buildGeofencingRequest(),
                                getGeofencePendingIntent()
                        ).setResultCallback(this);

                    } catch (SecurityException securityException) {
                        // Without location permission this is logged and no geofence is
                        // registered.
                        logLocationPermissionError(securityException);
                    }
                } else {
                    try {
                        LocationServices.GeofencingApi.removeGeofences(
                                googleApiClient,
                                getGeofencePendingIntent()
                        ).setResultCallback(this);
                    } catch (SecurityException securityException) {
                        logLocationPermissionError(securityException);
                    }
                }
            }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(logTag, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    /**
     * Builds a GoogleApiClient with the location API.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    @Override
    public void onResult(Status status) {
    }

    /**
     * Adds a geofence for every known location.
     */
    public void addGeofences() {

        // Appends one 100 m geofence per location, keyed by the map key. Calling this twice adds
        // every location again.
        for (Map.Entry<String, LatLng> entryRequest : GeofenceData.locations.entrySet()) {
            geofenceList.add(new Geofence.Builder()
                    // Request ID that identifies this geofence.
                    .setRequestId(entryRequest.getKey())

                    // Circular region: latitude, longitude and radius in metres.
                    .setCircularRegion(
                            entryRequest.getValue().latitude,
                            entryRequest.getValue().longitude,
                            100
                    )

                    // Expiration duration of the geofence.
                    .setExpirationDuration(GeofenceData.millisUntilEnd)

                    // Transition types: enter and exit.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)

                    // Create the geofence.
                    .build());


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
        geofenceList = new ArrayList<Geofence>();
        // Initially set the PendingIntent used in addGeofences() and removeGeofences() to null.
        geofencePendingIntent = null;
        //geofencing si la aplicación contiene en su base de datos el flag geofencing y la fecha actual es anterior a la indicada en fecha_evento_fin_
        if(Config.TIENE_GEOFENCING && (new Date()).getTime()< Config.FECHA_EVENTO_FIN.getTime()) {
            addGeofences();


            // Kick off the request to build GoogleApiClient.
            buildGoogleApiClient();
            googleApiClient.connect();
        }
        // These lists start empty on every app start.
        Valores.LISTA_VALORES_AREAS_INTERES_IDIOMA = new ArrayList<>();
        Valores.LISTA_VALORES_AREAS_INTERES_ESP = new ArrayList<>();

    }



}
