/*
 * OkHttp WebSocket client for the driver's realtime channel. The constructor opens a connection to
 * APIClient.URL_WSS with this object as the listener, and onOpen authenticates at once using the
 * stored token and optional position. Incoming JSON is dispatched by its event field to an
 * ApiWebSocketListener, which must be set through setListener before the server sends anything.
 * Each remaining public method builds one operation object and sends it on the same socket,
 * writing positions as "lat,lng". The connected flag tracks the socket's life for isConnected.
 */
package bralavio.api;

import android.location.Location;
import android.util.Log;

import bralavio.models.Usuario;
import bralavio.models.Viaje;

import com.google.firebase.iid.FirebaseInstanceId;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiWebSocket extends WebSocketListener {
    private static final String TAG = "ApiWebSocket";
    /**
     * The WebSocket normal-closure code, used by close().
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;
    private ApiWebSocketListener listener;
    private String authToken;
    private Location authLocation;
    private WebSocket webSocket;
    private boolean connected;

    public ApiWebSocket(String authToken, Location authLocation) {
        connected = false;
        this.authToken = authToken;
        this.authLocation = authLocation;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(APIClient.URL_WSS).build();
        webSocket = client.newWebSocket(request, this);
        // Shutting down the dispatcher's executor only stops it taking new tasks. The connection
        // already started keeps running, and the client is used for nothing else.
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // connected is true only between onOpen and onClosing or onFailure.
        // The open may arrive before the constructor has stored the socket.
        this.webSocket = webSocket;
        connected = true;
        // Authentication is sent automatically on open, so callers don't need to call auth after
        // construction.
        auth();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject parser = new JSONObject(text);

            final Viaje viaje;

            // Event names are first mapped to local codes. Unknown events get -1, which no case
            // below handles, so they are ignored.
            int code;
            String event = parser.getString("event");
            switch (event) {
                case "auth": code = 0; break;
                case "viaje_info": code = 1; break;
                case "viaje_solicitado_expiro": code = 2; break;
                case "viaje_solicitud": code = 3; break;
                case "notification": code = 4; break;
                default: code = -1;
            }

            switch (code) {
                case 0: //autenticacion de usuario
                    // A failed auth reports null in place of a user.
                    if(parser.getBoolean("success")) {
                        listener.onAuth(true, new Usuario(parser.getJSONObject("usuario")));
                    } else {
                        listener.onAuth(false, null);
                    }
                    break;
                case 1: //notificacion de viaje actualizado
                    // isNull is true for both a missing and a JSON-null viaje field. Either one is
                    // reported as a null trip.
                    if (!parser.isNull("viaje")) {
                        Viaje viajeActualizado = new Viaje(parser.getJSONObject("viaje"));
                        listener.onViajeActualizado(viajeActualizado);
                    } else {
                        listener.onViajeActualizado(null);
                    }
                    break;
                case 2: //notificacion de expiracion de solicitud de viaje
                    // If viaje_id is absent, getInt throws and control jumps to the catch below
                    // without any callback.
                    Integer expirado_id = parser.getInt("viaje_id");
                    listener.onViajeSolicitadoExpiro(expirado_id);
                    break;
                case 3: //notificacion de solicitud de viaje
                    // The listener is called only after both the trip and its expiracion parse. If
                    // either fails, the request is dropped.
                    viaje = new Viaje(parser.getJSONObject("viaje"));
                    int expiracion = parser.getInt("expiracion");
                    listener.onViajeSolicitado(viaje, expiracion);
                    break;

                case 4:
                    String msg = parser.getString("message");
                    listener.onNotificacion(msg);
                    break;
            }

        } catch (JSONException e) {
            // Malformed or incomplete JSON is printed and dropped, and the socket stays open.
            e.printStackTrace();
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Cleared as soon as the peer starts closing, before the close completes.
        connected = false;
        Log.d(TAG, "Closing : " + code + " / " + reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // A failure also clears the flag. No reconnect is attempted here.
        connected = false;
        Log.d(TAG, "Error : " + t.getMessage());
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        // Closes with code 1000 and no reason text.
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    public void setListener(ApiWebSocketListener listener) {
        this.listener = listener;
    }

    public void auth() {
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        // The push id is the Firebase instance id with an "android:" prefix.
        final String pushId = "android:"+firebaseInstanceId.getId();

        try {
            JSONObject json = new JSONObject();
            json.put("operation", "auth");
            json.put("auth_token", authToken);
            json.put("firebase_id", pushId);
            // Position is optional. Without a location, auth goes out with only the token and push
            // id.
            if(authLocation != null)
                json.put("posicion", authLocation.getLatitude() + "," + authLocation.getLongitude());
            // The boolean result of send is ignored. OkHttp returns false and drops the message
            // when the socket is closing or closed.
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendUbicacion(Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_actualizar_posicion");
            // location must be non-null. Its latitude and longitude are joined as lat,lng.
            json.put("posicion", location.getLatitude() + "," + location.getLongitude());
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestViajeInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "viaje_info");
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void aceptarViaje(Integer viaje_id, Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_aceptar_viaje");
            // Only viaje_id is sent. A null viaje_id leaves the key out, because JSONObject.put
            // removes a key that is given null.
            json.put("viaje_id", viaje_id);
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void rechazarViaje(Integer viaje_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_rechazar_solicitud");
            json.put("viaje_id", viaje_id);
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void iniciarViajeSolicitado(Location location) {
        try {
            JSONObject json = new JSONObject();
            // Shares its operation name with iniciarViajeCotizado. The two messages differ only by
            // cotizacion_id.
            json.put("operation", "taxista_iniciar_viaje");
            json.put("posicion", location.getLatitude() + "," + location.getLongitude());
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void iniciarViajeCotizado(Integer cotizacion_id, Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_iniciar_viaje");
            json.put("posicion", location.getLatitude() + "," + location.getLongitude());
            json.put("cotizacion_id", cotizacion_id);
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void iniciarViajeTaximetro(Location location) {
        try {
            JSONObject json = new JSONObject();
            // Uses a separate operation name from the other start methods, carrying only the start
            // position.
            json.put("operation", "taxista_iniciar_viaje_taximetro");
            json.put("posicion", location.getLatitude() + "," + location.getLongitude());
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void finalizarViaje(Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_finalizar_viaje");
            json.put("posicion", location.getLatitude() + "," + location.getLongitude());
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cancelarViaje(String motivo) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", "taxista_cancelar_viaje");
            // A null motivo drops the key, for the same JSONObject.put reason as viaje_id.
            json.put("motivo", motivo);
            webSocket.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
