/*
 * Runs the driver's foreground service. Starting it takes a partial wake lock, requests
 * high-accuracy location updates, shows an ongoing notification and opens a WebSocketApi
 * connection; ACTION_STOP undoes all of that. The connection, last location, ringtone helper and
 * service instance are static, so activities call the static trip methods directly. Those methods
 * do nothing when no connected socket exists. Server events arrive on WSSListener, which turns
 * them into local broadcasts with action taxista_service and an EVENTO code, or into notifications
 * and the ringtone for incoming trip requests.
 */
package bralavio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bralavio.MyApp;
import bralavio.R;
import bralavio.activities.MapActivity;
import bralavio.activities.ViajeSolicitudActivity;
import bralavio.api.APIClient;
import bralavio.api.ApiSession;
import bralavio.api.WebSocketApi;
import bralavio.models.Usuario;
import bralavio.models.Viaje;
import bralavio.receivers.NotificationDismissedReceiver;
import bralavio.util.RingtoneHelper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.ArrayList;

public class TaxistaService extends Service {

    private static final String TAG = "TaxistaService";
    /**
     * Used as the channel id and also as the channel's visible name and description in
     * createNotificationChannel.
     */
    private static final String CHANNEL_ID = "bralavio";

    /**
     * Id of the ongoing foreground notification; trip request notifications are posted under their
     * trip id instead.
     */
    public static final int NOTIFICATION_ID = 1001;

    /**
     * Only ACTION_STOP is told apart in onStartCommand; every other action string starts the
     * service.
     */
    public static final String ACTION_START = "action_start";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_ACEPTAR_VIAJE = "action_aceptar_viaje";
    public static final String ACTION_TAXIMETRO = "action_taxi_libre";
    public static final String ACTION_INICIAR_VIAJE = "action_iniciar_viaje";
    public static final String ACTION_FINALIZAR_VIAJE = "action_finalizar_viaje";
    public static final String ACTION_CANCELAR_VIAJE = "action_cancelar_viaje";
    public static final String ACTION_FINISH = "action_finish";

    /**
     * Ids of trip requests received and not yet expired or cleared; onViajeSolicitado uses it to
     * drop repeats, onViajeSolicitadoExpiro removes entries and aceptarViaje empties it.
     */
    public static ArrayList<Integer> solicitudViajeId = new ArrayList<>();
    /**
     * Set once a request screen or notification has been shown; while true, further foreground
     * requests are broadcast to the open screen instead of opening a new one.
     */
    public static Boolean solicitudActiva = false;


    /**
     * Non-null from initWebSocket until finishService; isServiceActive reports its presence, so it
     * also marks the service as started.
     */
    private static WebSocketApi wss;

    /**
     * Latest fix from the location callback, kept even while disconnected so it can be sent on
     * authentication and attached to trip start, finish and alerts; null before the first fix.
     */
    private static Location lastLocation;

    private IBinder mBinder;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private PowerManager.WakeLock wakeLock;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate and cleared in onDestroy; dismissNotification uses it as the Context and
     * does nothing while it is null.
     */
    private static TaxistaService instance;
    /**
     * Static so the static trip methods can stop the ringtone; it is only assigned in onCreate, so
     * those methods need the service to have been created.
     */
    private static RingtoneHelper ringtoneHelper;

    /**
     * Integer codes placed in the evento extra of taxista_service broadcasts, which receivers use
     * to tell events apart.
     */
    public class EVENTO {
        public static final int ACEPTADO = 1;
        public static final int INICIADO = 4;
        public static final int FINALIZADO = 6;
        public static final int CANCELADO = 7;
        public static final int VIAJE_INFO = 8;
        public static final int NOTIFICACION =9;
        public static final int AUTH = 10;
        public static final int AUTH_INVALIDA = 12;
        public static final int DESCONECTADO = 13;
        public static final int SOLICITUD = 14;
        public static final int SOLICITUD_EXPIRO = 15;
        public static final int AGREGANDO_SOLICITUD = 16;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        ringtoneHelper = new RingtoneHelper(getApplicationContext());
        // onCreate runs before onStartCommand, so ApiSession has a context before startService
        // asks it for the auth token.
        ApiSession.setContext(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system passes a null intent when it restarts a START_STICKY service, and that case
        // falls through to startService so everything is set up again.
        if(intent != null && intent.getAction() != null) {
            switch(intent.getAction()) {
                case ACTION_STOP:
                    finishService();
                    break;
                default:
                    startService();
                    break;
            }
            return START_STICKY;
        }
        startService();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    void startService() {

        // Makes repeated start commands no-ops once the WebSocket exists; finishService clears wss
        // so a later start runs the full setup again.
        if(isServiceActive()) return;

        // Releases a lock left over from an earlier start before the reference is replaced, so a
        // held lock is not lost.
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.bralavio:LOCK");
        // Acquired with no timeout, so the CPU stays awake until finishService releases it.
        wakeLock.acquire();

        startLocationUpdates();

        startForegroundNotification(getString(R.string.servicio_activo));

        // Opened after location updates begin, so lastLocation may already be set when onAuthEvent
        // sends the starting position.
        initWebSocket( ApiSession.getAuthToken() );
    }

    /**
     * Calls ringtoneHelper without a null check, so it relies on onCreate having run, which holds
     * whenever it is reached through onStartCommand.
     */
    public void finishService() {

        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        ringtoneHelper.stopAudio();
        stopLocationUpdates();

        if(wss != null) {
            wss.stopConnection();
            wss = null;
        }

        stopForeground(true);

        stopSelf();
    }


    void startForegroundNotification(String texto) {

        // The builder is made once and kept, so later calls only swap the content text.
        if(notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
                notificationBuilder.setChannelId(CHANNEL_ID);
            }

            Intent notificationIntent = new Intent(this, MapActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            notificationBuilder.setContentIntent(pendingIntent);
        }
        notificationBuilder.setContentText(texto);
        // Reposting under NOTIFICATION_ID updates the existing foreground notification rather than
        // adding a second one.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }


    /**
     * Posts a dismissible notification under the given id that opens i, or MapActivity when i is
     * null.
     */
    private void showNotification(Integer id, String texto, Intent i) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText(texto)
                .setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            builder.setChannelId(CHANNEL_ID);
        }

        if(i == null) {
            Intent notificationIntent = new Intent(this, MapActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            builder.setContentIntent(pendingIntent);
        } else {
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
            builder.setContentIntent(pi);
        }

        NotificationManagerCompat.from(this).notify(id, builder.build());
    }

    private void showSolicitudViaje(Viaje viaje, int distancia, int expiracion, String imagenMapa) {

        Intent intentAceptar = new Intent(this, ViajeSolicitudActivity.class);

        // The trip travels as a Gson JSON string, so the receiving activity must parse it back
        // into Viaje.
        intentAceptar.putExtra("viaje", new Gson().toJson(viaje));
        intentAceptar.putExtra("distancia", distancia);
        intentAceptar.putExtra("expiracion", expiracion);
        intentAceptar.putExtra("imagen", imagenMapa);

        // el request code por viaje mantiene separado el intent de cada notificacion
        PendingIntent pi = PendingIntent.getActivity(this, viaje.getId(), intentAceptar, PendingIntent.FLAG_UPDATE_CURRENT);

        // High priority and the full-screen intent ask the system to surface the request at once;
        // auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(getString(R.string.solicitud_de_viaje))
                .setContentText(viaje.getDireccionOrigen())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true);

        // el request code por viaje mantiene separado cada delete intent
        Intent delete = new Intent(getApplicationContext(), NotificationDismissedReceiver.class);
        // Swiping the notification away sends this broadcast, with action rechazar_solicitud_viaje
        // and the trip id, to NotificationDismissedReceiver.
        delete.setAction("rechazar_solicitud_viaje");
        delete.putExtra("viajeId", viaje.getId());
        PendingIntent p = PendingIntent.getBroadcast(getApplicationContext(), viaje.getId(), delete, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(p);


        Notification n = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            builder.setChannelId(CHANNEL_ID);
        }

        // notification id based on the viaje id to allow multiple requests
        NotificationManagerCompat.from(this).notify(viaje.getId(), n);
    }

    private void createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance allows heads-up display. Recreating a channel with an existing id
            // leaves its importance unchanged, so each notification path can call this every time.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
            channel.setDescription(CHANNEL_ID);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * True as soon as the connection object exists, even if it is not connected yet; see
     * isServiceConnected.
     */
    public static boolean isServiceActive() {
        return wss != null;
    }

    /**
     * Every outgoing trip action checks this first and does nothing when it is false.
     */
    public static boolean isServiceConnected() {
        return wss != null && wss.isConnected();
    }

    void startLocationUpdates() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        LocationRequest locationRequest = LocationRequest.create();
        // Asks for a fix about every 5 s but accepts them as often as every 3 s when available.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                lastLocation = locationResult.getLastLocation();

                Log.d(TAG, "location update: " + lastLocation.getLatitude() + "," + lastLocation.getLongitude());

                // Positions are only streamed while connected; otherwise they are just kept in
                // lastLocation.
                if( isServiceConnected() ){
                    wss.actualizarPosicion(lastLocation);
                }
            }
        };

        // A null Looper delivers results on the calling thread, here the main thread, because
        // startService runs from onStartCommand.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    void stopLocationUpdates() {
        // Covers a stop before any start, when the client was never created.
        if(fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    void initWebSocket(String authToken) {

        // Only one connection exists at a time; a call while wss is set keeps the old connection
        // and its token.
        if(wss == null) {

            String vendor = Build.MANUFACTURER;
            String model = Build.MODEL;
            String os = "android-" + Build.VERSION.RELEASE;
            // Produces a string of the form maker/model/android-11, sent when connecting.
            String dispositivo = vendor + "/" + model + "/" + os;
            String version;
            try {
                version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Falls back to --- if the package info can't be read, so the connection still
                // opens.
                version = "---";
            }

            // The listener is an inner class, so its callbacks reach this service instance for
            // contexts and helpers.
            wss = new WebSocketApi(APIClient.URL_WSS, authToken, dispositivo, version, new WSSListener());
            wss.startConnection();
        }
    }

    /**
     * Cancels a notification by id, which for trip requests is the trip id used in
     * showSolicitudViaje.
     */
    private static void dismissNotification(Integer id) {
        if( getInstance() != null ){
            NotificationManagerCompat.from(getInstance()).cancel(id);
        }
    }

    /**
     * Clears every pending request id, not only the accepted one. It stops the ringtone and this
     * request's notification even when the server cannot be told because the connection is down.
     */
    public static void aceptarViaje( Integer viajeId ) {
        solicitudViajeId.clear();
        ringtoneHelper.stopAudio();
        dismissNotification(viajeId);
        if( isServiceConnected() ) {
            wss.aceptarViaje( viajeId );
        }
    }

    /**
     * The null check lets activities call this before the service has ever been created.
     */
    public static void pararRingtone(){
        if(ringtoneHelper!=null){
            ringtoneHelper.stopAudio();
        }
    }

    /**
     * Leaves the id in solicitudViajeId, so a repeat of the same request is still ignored.
     */
    public static void rechazarSolicitud( Integer viajeId ) {
        dismissNotification(viajeId);
        if( isServiceConnected() ) {
            wss.rechazarSolicitud( viajeId );
        }
    }

    /**
     * Sends lastLocation as the start point, which is null if no fix has arrived yet.
     */
    public static void iniciarViaje(Integer viajeId) {
        if(isServiceConnected()){
            wss.iniciarViaje(lastLocation, viajeId);
        }
    }

    /**
     * No trip id is passed; only the last position goes to the connection.
     */
    public static void finalizarViaje() {
        if(isServiceConnected()){
            wss.finalizarViaje(lastLocation);
        }
    }

    public static void cancelarViaje(String motivo, Boolean libre) {
        if(isServiceConnected()){
            wss.cancelarViaje(motivo, libre);
        }
    }

    public static void llegoTaxi(){
        if(isServiceConnected()){
            wss.llegadaViaje();
        }
    }

    /**
     * Both alert methods send lastLocation, so an alert before the first fix carries null.
     */
    public static void alertaPanico() {
        if(isServiceConnected()){
            wss.alertaPanico(lastLocation);
        }
    }

    public static void alertaWarning() {
        if(isServiceConnected()){
            wss.alertaWarning(lastLocation);
        }
    }


    public static void paradaSiguiente() {
        if(isServiceConnected()){
            wss.seguirParada();
        }
    }
    public static void tarifaLiberar() {
        if(isServiceConnected()){
            wss.liberarTarifa();
        }
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Null when the service is not active; otherwise whatever trip the connection currently holds.
     */
    public static Viaje getViajeActivo() {
        return wss != null ? wss.getViajeActivo() : null;
    }

    /**
     * The cast requires the app to be declared with MyApp as its application class.
     */
    public MyApp getMyApp() {
        return (MyApp) getApplication();
    }

    public static TaxistaService getInstance() {
        return instance;
    }

    /**
     * Most callbacks only forward the event as a taxista_service local broadcast with an EVENTO
     * code. Request, expiry and cancel handling add filtering, ringtone and notification work.
     */
    class WSSListener implements WebSocketApi.Listener {
        public void onAuthEvent(Usuario usuario) {
            //enviamos posicion de inicio
            if( lastLocation != null) {
                wss.actualizarPosicion(lastLocation);
            }

            Intent intent = new Intent("taxista_service");
            intent.putExtra("evento", EVENTO.AUTH);
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }

        public void onAuthInvalidoEvent(String message) {
            Intent intent = new Intent("taxista_service");
            intent.putExtra("evento", EVENTO.AUTH_INVALIDA);
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }

        public void onDisconnect() {
            Intent intent = new Intent("taxista_service");
            intent.putExtra("evento", EVENTO.DESCONECTADO);
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }


        /**
         * In the foreground, the first request opens the request screen and starts the ringtone,
         * and later ones are broadcast as AGREGANDO_SOLICITUD. In the background, every request
         * gets its own notification.
         */
        public void onViajeSolicitado(Viaje viaje, int distancia, int expiracion, String imagenMapa) {

            // ignora solicitudes que ya fueron recibidas
            if (solicitudViajeId.contains(viaje.getId())){
                return;
            }
            // Recorded before branching so requests from both the foreground and background paths
            // can later be matched by onViajeSolicitadoExpiro.
            solicitudViajeId.add(viaje.getId());
            if(getMyApp().isInForeground()) {
                Intent intent = new Intent(getMyApp(), ViajeSolicitudActivity.class);
                // NEW_TASK is needed to start an activity from the Application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("viaje", new Gson().toJson(viaje));
                intent.putExtra("distancia", distancia);
                intent.putExtra("expiracion", expiracion);
                intent.putExtra("imagen", imagenMapa);

                // Example: requests 5 then 8 arrive in the foreground; 5 opens the screen and
                // starts the ringtone, and 8 is only broadcast as AGREGANDO_SOLICITUD to that
                // screen.
                if (solicitudActiva){
                    Intent intentUpdate = new Intent("taxista_service");
                    intentUpdate.putExtra("viaje", new Gson().toJson(viaje));
                    intentUpdate.putExtra("distancia", distancia);
                    intentUpdate.putExtra("expiracion", expiracion);
                    intentUpdate.putExtra("imagen", imagenMapa);
                    intentUpdate.putExtra("evento", EVENTO.AGREGANDO_SOLICITUD);
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentUpdate);
                }
                else {
                    getMyApp().startActivity(intent);
                    ringtoneHelper.playAudio();
                    solicitudActiva= true;

                }
            } else {
                // In the background every request gets its own notification keyed by trip id and
                // calls playAudio again, whatever solicitudActiva is.
                showSolicitudViaje(viaje, distancia, expiracion, imagenMapa);
                ringtoneHelper.playAudio();
                solicitudActiva= true;
            }
        }

        public void onViajeSolicitadoExpiro(Integer viajeId) {
            //elimimamos la notificacion

            Log.d(TAG, "viaje expiro: "+viajeId);
            // Unknown or already cleared ids are ignored, so no broadcast is sent for them.
            if (solicitudViajeId.contains(viajeId)) {
                // viajeId is an Integer, so this calls remove(Object) and removes by value, not by
                // index.
                solicitudViajeId.remove(viajeId);
                // pare ringtone si ya no hay mas viajes
                if (solicitudViajeId.size() == 0) {
                    ringtoneHelper.stopAudio();
                }
                // Cancels the request's notification in case it was shown in the background.
                dismissNotification(viajeId);

                Intent intent = new Intent("taxista_service");
                intent.putExtra("evento", EVENTO.SOLICITUD_EXPIRO);
                intent.putExtra("id", viajeId);
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            }
        }

        public void onViajeAceptado(Viaje viaje) {
            Log.d(TAG, "viaje aceptado: " + viaje.getId());
            Intent intent = new Intent("taxista_service");
            intent.putExtra("evento", EVENTO.ACEPTADO);
            intent.putExtra("viaje", new Gson().toJson(viaje));

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }

        public void onViajeIniciado(Viaje viaje) {

            Intent intent = new Intent("taxista_service");
            intent.putExtra("evento", EVENTO.INICIADO);
            intent.putExtra("viaje", new Gson().toJson(viaje));

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }

        public void onViajeFinalizado(Viaje viaje) {
            Log.d(TAG, "viaje finalizado");

            Intent intent = new Intent("taxista_service");
            intent.putExtra("evento", EVENTO.FINALIZADO);
            intent.putExtra("viaje", new Gson().toJson(viaje));

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }

        public void onViajeCancelado(Viaje viaje) {

            // Only a cancel for the trip the connection currently holds is announced; the ids are
            // compared with equals.
            if( getViajeActivo() != null && getViajeActivo().getId().equals(viaje.getId()) ){

                Intent intent = new Intent("taxista_service");
                intent.putExtra("evento", EVENTO.CANCELADO);
                intent.putExtra("viaje", new Gson().toJson(viaje));
                ringtoneHelper.playAudioCancelado();
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            }
        }

        public void onViajeInfo(Viaje viaje) {
            Intent intent = new Intent("taxista_service");
            intent.putExtra("evento", EVENTO.VIAJE_INFO);
            intent.putExtra("viaje", new Gson().toJson(viaje));

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }

        /**
         * The message text travels in the mensaje extra instead of a serialized trip.
         */
        public void  onNotificacion(String notificacion){
            Intent intent = new Intent("taxista_service");
            intent.putExtra("evento", EVENTO.NOTIFICACION);
            intent.putExtra("mensaje", notificacion);

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }
    }
}
