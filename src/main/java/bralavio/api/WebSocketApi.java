/*
 * Driver realtime session built on WebSocketConnection. When the socket opens it sends an auth
 * operation with the token, push id, device model and app version. A timer started in the
 * constructor sends a viaje_info request every ten seconds. Incoming events become Listener
 * callbacks, and trip snapshots go through processViajeInfo, which compares each one with
 * viajeActivo to report state changes. On close or failure the timer is cancelled and the listener
 * is told, so a closed instance cannot resume polling.
 */
package bralavio.api;

import android.location.Location;
import android.util.Log;

import bralavio.models.Usuario;
import bralavio.models.Viaje;
import bralavio.util.WebSocketConnection;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketApi extends WebSocketConnection {
    private static final String TAG = "WebSocketApi";
    /**
     * Fixed at construction. If it is null, every incoming message is ignored and no disconnect is
     * reported.
     */
    private Listener listener;

    /**
     * Last trip snapshot kept by processViajeInfo, and the baseline for detecting a state change.
     * null means no trip is being tracked.
     */
    private Viaje viajeActivo;
    private String authToken;
    private String infoDevice;
    private String appVersion;
    /**
     * A Timer runs its tasks on one thread and cannot be rescheduled once cancelled.
     */
    private final Timer timer = new Timer();

    public WebSocketApi(String url, String authToken, String infoDevice, String appVersion, Listener listener) {
        super(url);
        this.authToken = authToken;
        this.listener = listener;
        this.infoDevice = infoDevice;
        this.appVersion = appVersion;

        // Solicita el estado del viaje cada 10 segundos, hasta que el socket se cierra
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Exceptions are caught because one escaping a TimerTask would end the Timer's
                // thread and every later poll.
                try { viajeInfo(); }
                catch (Exception ex) { ex.printStackTrace(); }
            }
        }, 0, 10*1000);
    }

    /**
     * Returns null when no trip is active.
     */
    public Viaje getViajeActivo() {
        return viajeActivo;
    }

    public void actualizarPosicion(Location ubicacion) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_actualizar_posicion");
            json.put("posicion", ubicacion.getLatitude() + "," + ubicacion.getLongitude());
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void rechazarSolicitud(Integer viaje_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_rechazar_solicitud");
            json.put("viaje_id", viaje_id);
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void aceptarViaje(Integer viaje_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_aceptar_viaje");
            json.put("viaje_id", viaje_id);
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void iniciarViaje(Location ubicacion, Integer cotizacionId) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_iniciar_viaje");
            json.put("posicion", ubicacion.getLatitude() + "," + ubicacion.getLongitude());
            // cotizacionId is added only when non-null, so this one operation starts trips both
            // with and without a cotizacion_id.
            if(cotizacionId != null) json.put("cotizacion_id", cotizacionId);
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void finalizarViaje(Location ubicacion) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_finalizar_viaje");
            json.put("posicion", ubicacion.getLatitude() + "," + ubicacion.getLongitude());
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cancelarViaje(String motivo, Boolean omitirTarifaCancelacion) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_cancelar_viaje");
            json.put("motivo", motivo);
            // The Boolean is put as an object, so null removes the key instead of sending false.
            json.put("omitir_tarifa_cancelacion", omitirTarifaCancelacion);
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void llegadaViaje() {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "viaje_llegada");
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void alertaPanico(Location ubicacion) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_alerta_panico");
            json.put("posicion", ubicacion.getLatitude() + "," + ubicacion.getLongitude());
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void alertaWarning(Location ubicacion) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_alerta_asistencia");
            json.put("posicion", ubicacion.getLatitude() + "," + ubicacion.getLongitude());
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void seguirParada() {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_siguiente_parada");
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void liberarTarifa() {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_liberar_tarifa_fija");
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void viajeInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "viaje_info");
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * A JSONException propagates to onOpen, which prints it, and no auth is sent in that case.
     */
    private void auth() throws JSONException {
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        final String pushId = "android:"+firebaseInstanceId.getId();

        JSONObject json = new JSONObject();
        json.put("operation", "auth");
        json.put("auth_token", authToken);
        json.put("firebase_id", pushId);
        // Unlike ApiWebSocket.auth, this sends device and app details and no position.
        json.put("dispositivo_so", "android");
        json.put("dispositivo_modelo", infoDevice);
        json.put("app_version", appVersion);

        send(json);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // The base class handles the open first, and auth follows right away in the same callback.
        super.onOpen(webSocket, response);
        try {
            auth();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            // With no listener, the message is dropped before it is parsed.
            if(listener == null) return;

            Log.d(TAG, text);
            JSONObject json = new JSONObject(text);
            int code;
            String event = json.getString("event");
            // These codes are local labels only. Here viaje_solicitud is 2 and
            // viaje_solicitado_expiro is 3, the reverse of ApiWebSocket.
            switch (event) {
                case "auth": code = 0; break;
                case "viaje_info": code = 1; break;
                case "viaje_solicitado_expiro": code = 3; break;
                case "viaje_solicitud": code = 2; break;
                case "notification": code = 4; break;
                default: code = -1;
            }

            switch (code) {
                //autenticacion de usuario
                case 0:
                    if(json.getBoolean("success")) {
                        listener.onAuthEvent(new Usuario(json.getJSONObject("usuario")));

                        // The auth reply may carry the current trip. processViajeInfo is given
                        // that nested viaje object and reads a viaje key inside it.
                        if(!json.isNull("viaje"))
                            processViajeInfo(json.getJSONObject("viaje"));

                    } else {
                        listener.onAuthInvalidoEvent(json.getString("message"));
                    }
                    break;

                case 1:
                    // The whole message is passed, so processViajeInfo reads its top-level viaje
                    // field.
                    processViajeInfo(json);
                    break;

                case 2: //notificacion de solicitud de viaje
                    Viaje viaje = new Viaje(json.getJSONObject("viaje"));
                    // distancia, expiracion and imagen are all required. A missing one throws
                    // before the listener is called, and the request is dropped.
                    int distancia = json.getInt("distancia");
                    int expiracion = json.getInt("expiracion");
                    String imagen = json.getString("imagen");
                    listener.onViajeSolicitado(viaje, distancia, expiracion, imagen);
                    break;

                case 3: //notificacion de expiracion de solicitud de viaje
                    Integer expirado_id = json.getInt("viaje_id");
                    listener.onViajeSolicitadoExpiro(expirado_id);
                    break;

                case 4:
                    String msg = json.getString("message");
                    listener.onNotificacion(msg);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    private void processViajeInfo(JSONObject json) throws JSONException {
        // isNull is true for both a missing key and JSON null. Either case clears the active trip
        // and reports null.
        if (json.isNull("viaje")) {
            viajeActivo = null;
            listener.onViajeInfo(null);
            return;
        }

        Viaje viaje = new Viaje(json.getJSONObject("viaje"));

        // A state callback fires only for a first trip or a changed estado. For example, with an
        // active trip at estado 3, a poll returning 5 fires onViajeIniciado then onViajeInfo. The
        // next poll returning 5 takes the else branch and fires onViajeInfo only.
        if(viajeActivo == null || viajeActivo.getEstado() != viaje.getEstado()) {
            // An estado other than 3, 5, 6 or 7 fires no state callback and leaves viajeActivo as
            // it was. A later poll will therefore enter this switch again.
            switch (viaje.getEstado()) {
                case 3: // viaje asignado
                    listener.onViajeAceptado(viaje);
                    viajeActivo = viaje;
                    break;
                case 5: // viaje iniciado
                    listener.onViajeIniciado(viaje);
                    viajeActivo = viaje;
                    break;
                case 6: // viaje finalizado

                    // Finish is reported only while a trip was being tracked, so a finished trip
                    // first seen with no active trip fires no onViajeFinalizado. Cancel (7) has no
                    // such check.
                    if(viajeActivo != null)
                        listener.onViajeFinalizado(viaje);

                    viajeActivo = null;
                    break;
                case 7: // viaje cancelado
                    listener.onViajeCancelado(viaje);
                    viajeActivo = null;
                    break;
            }
        } else {
            // The estado is unchanged, so the stored snapshot is refreshed without a state
            // callback.
            viajeActivo = viaje;
        }



        // Every non-null snapshot ends with onViajeInfo, after any state callback.
        listener.onViajeInfo(viaje);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        // Stops the polling. A cancelled Timer can't be restarted, so polling again needs a new
        // instance.
        timer.cancel();
        if(listener != null) listener.onDisconnect();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        // A failure takes the same path as a clean close, so the listener sees one onDisconnect
        // for either.
        timer.cancel();
        if(listener != null) listener.onDisconnect();
    }

    /**
     * Receives parsed events. onViajeInfo follows every trip snapshot, while the state callbacks
     * fire only on a change of estado.
     */
    public interface Listener {
        void onAuthEvent(Usuario usuario);
        void onAuthInvalidoEvent(String message);
        void onViajeInfo(Viaje viaje);
        void onViajeAceptado(Viaje viaje);
        void onViajeIniciado(Viaje viaje);
        void onViajeCancelado(Viaje viaje);
        void onViajeFinalizado(Viaje viaje);
        /**
         * foto_usuario receives the message's imagen field.
         */
        void onViajeSolicitado(Viaje viaje, int distancia, int expiracion, String foto_usuario);
        void onViajeSolicitadoExpiro(Integer viaje_id);
        void onDisconnect();
        void onNotificacion(String message);
    }
}
