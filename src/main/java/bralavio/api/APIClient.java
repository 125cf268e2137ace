/*
 * Static wrappers for the driver-side REST backend. Each method packs its arguments into a form
 * map or a query string, prefixes URL, and hands the request to HttpRequest together with the
 * caller's callback. Authentication is done in one of three ways. Eleven methods set the
 * ApiSession token on HttpRequest just before sending. Six methods put that token in the form as
 * auth_token, and logout sends the token it is given. login, registro, getZonas and reportarError
 * send no token at all.
 */
package bralavio.api;

import android.content.Context;

import bralavio.httprequest.HttpRequest;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.models.Ubicacion;

import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.HashMap;

public class APIClient {
    /**
     * Base of every REST endpoint built here. It is a non-final static, so a new value applies to
     * each request built after the change.
     */
    public static String URL = "https://admin2.backend.example";
    /**
     * Endpoint that ApiWebSocket connects to when it is constructed.
     */
    public static String URL_WSS = "wss://wsstaxista.backend.example";

    private Context context;
    private static String authToken;

    public static void setAuthToken(String authToken) {
        APIClient.authToken = authToken;
    }

    public APIClient(Context context) {
        this.context = context;
    }

    /**
     * Posts the credentials with a fixed os value and the push token. appVersion must be non-null
     * because toString is called on it.
     */
    public static void login(String email, String password, String firebaseToken, Integer appVersion, HttpRequestCallback httpRequestCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("os", "android");
        params.put("app_version", appVersion.toString());
        params.put("firebase_token", firebaseToken);
        HttpRequest.sendPost(URL + "/api/taxista/login", params, httpRequestCallback);
    }

    /**
     * Sends the token passed in, not the ApiSession one. When httpRequestCallback is null, nothing
     * is sent at all.
     */
    public static void logout(String token, HttpRequestCallback httpRequestCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", token);
        if(httpRequestCallback != null) HttpRequest.sendPost(URL + "/api/taxista/logout", params, httpRequestCallback);
    }

    /**
     * The caller's map is posted as is, so it must already hold every registration field.
     */
    public static void registro(HashMap<String, String> params, HttpRequestCallback httpRequestCallback) {
        HttpRequest.sendPost(URL + "/api/taxista2/registro", params, httpRequestCallback);
    }

    public static void getViajesDisponibles(HttpRequestCallback httpRequestCallback) {
        // The current session token is handed to HttpRequest before each such call, so a token
        // changed in ApiSession takes effect on the next request.
        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        HttpRequest.sendGet(URL + "/api/taxista2/creditos", httpRequestCallback);
    }

    public static void getCalificacionTaxista(HttpRequestCallback httpRequestCallback) {
        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        HttpRequest.sendGet(URL + "/api/taxista2/usuario-info", httpRequestCallback);
    }

    public static void getCobrosDia(String fecha, HttpRequestCallback httpRequestCallback) {
        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        // fecha is appended to the query without encoding, so it must already be query-safe.
        HttpRequest.sendGet(URL + "/api/taxista2/ingresos-diarios?fecha="+fecha, httpRequestCallback);
    }

    public static void getAcumuladoDia(HttpRequestCallback httpRequestCallback) {
        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        HttpRequest.sendGet(URL + "/api/taxista2/ingresos-hoy", httpRequestCallback);
    }

    /**
     * viajeId is turned into text with toString, so it must be non-null.
     */
    public static void calificarViaje(Integer viajeId, String calificacion, String comentarios, HttpRequestCallback submitResumenViajeCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("viaje_id", viajeId.toString());
        params.put("calificacion", calificacion);
        params.put("comentarios", comentarios);
        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        HttpRequest.sendPost(URL + "/api/taxista2/calificar-viaje", params, submitResumenViajeCallback);
    }

    public static void getVersionMinima(String version, HttpRequestCallback httpRequestCallback) {
        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        // version is appended unencoded after the fixed so=android.
        HttpRequest.sendGet(URL + "/api/taxista2/comprobar-actualizaciones?so=android&version=" + version, httpRequestCallback);
    }

    public static void cotizar(Ubicacion origen, Ubicacion destino, HttpRequestCallback submitCotizacionCallback) {
        // Coordinates are joined as lat,lng pairs. For example, origin (-12.05, -77.04) and
        // destination (-12.1, -77.03) give origen=-12.05,-77.04&destino=-12.1,-77.03.
        String params = "origen=" + origen.getLatitude() + "," + origen.getLongitude() + "&destino=" + destino.getLatitude() + "," + destino.getLongitude();
        try {
            // Only the free-text addresses are URL-encoded as UTF-8, and a null address leaves its
            // key out. If encoding throws, the trace is printed and the request still goes out
            // with the parameters built so far.
            if(origen.getDireccion() != null) params += "&origen_direccion=" + URLEncoder.encode(origen.getDireccion(), "UTF-8");
            if(destino.getDireccion() != null)  params += "&destino_direccion=" + URLEncoder.encode(destino.getDireccion(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        HttpRequest.sendGet(URL + "/api/taxista/cotizar?" + params, submitCotizacionCallback);
    }

    public static void generarRuta(LatLng origen, LatLng destino, HttpRequestCallback httpRequestCallback) {
        // Uses the same lat,lng pair format as cotizar, but without addresses.
        String params = "origen=" + origen.latitude + "," + origen.longitude + "&destino=" + destino.latitude + "," + destino.longitude;
        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        HttpRequest.sendGet(URL + "/api/taxista2/generar-ruta?" + params, httpRequestCallback);
    }

    public static void enviarRecibo(Integer viajeId, String email, HttpRequestCallback httpRequestCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("viaje_id", viajeId.toString());
        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        HttpRequest.sendPost(URL + "/api/taxista/enviar-recibo", params, httpRequestCallback);
    }

    public static void actualizarFirebaseToken(String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("firebase_token", token);
        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        // Posted with a null callback, so this method gives its caller no result.
        HttpRequest.sendPost(URL + "/api/taxista/actualizar-firebase-token", params, null);
    }

    public static void setNotificacionVista(Integer id, HttpRequestCallback httpRequestCallback) {
        HashMap<String, String> params = new HashMap<>();
        // The token travels in the form body as auth_token rather than through
        // HttpRequest.setAuthToken.
        params.put("auth_token", ApiSession.getAuthToken());
        params.put("notificacion_id", id.toString());
        HttpRequest.sendPost(URL + "/api/taxista/notificacion-vista", params, httpRequestCallback);
    }

    public static void getNotificaciones(HttpRequestCallback httpRequestCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", ApiSession.getAuthToken());
        HttpRequest.sendPost(URL + "/api/taxista/notificaciones", params, httpRequestCallback);
    }

    public static void getViajes(HttpRequestCallback httpRequestCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", ApiSession.getAuthToken());
        HttpRequest.sendPost(URL + "/api/taxista2/viajes", params, httpRequestCallback);
    }

    public static void getViajeDetalle(Integer viajeId, HttpRequestCallback httpRequestCallback) {
        HttpRequest.setAuthToken(ApiSession.getAuthToken());
        HttpRequest.sendGet(URL + "/api/taxista2/viaje/detalle?viaje_id="+viajeId, httpRequestCallback);
    }

    public static void getZonas(HttpRequestCallback httpRequestCallback) {
        // Sent without setting or adding any token.
        HttpRequest.sendGet(URL + "/api/taxista/zonas", httpRequestCallback);
    }

    public static void enviarAlertaPanico(Integer viajeId, Double lat, Double lng, HttpRequestCallback httpRequestCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", ApiSession.getAuthToken());
        // Each optional value is added only when non-null, so a panic alert can go out carrying
        // just the token.
        if(viajeId != null) params.put("viaje_id", viajeId.toString());
        if(lat != null) params.put("posicion_lat", lat.toString());
        if(lng != null) params.put("posicion_lng", lng.toString());
        HttpRequest.sendPost(URL + "/api/taxista/alerta-panico", params, httpRequestCallback);
    }

    public static void ayuda(String asunto, String mensaje, HttpRequestCallback httpRequestCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", ApiSession.getAuthToken());
        params.put("asunto", asunto);
        params.put("mensaje", mensaje);
        HttpRequest.sendPost(URL + "/api/taxista2/ayuda", params, httpRequestCallback);
    }

    public static void cambiarPassword(HashMap<String, String> params, HttpRequestCallback httpRequestCallback) {
        // Adds auth_token to the caller's own map, so that map is changed by this call.
        params.put("auth_token", ApiSession.getAuthToken());
        HttpRequest.sendPost(URL + "/api/taxista2/cambiar-password", params, httpRequestCallback);
    }

    public static void reportarError(Throwable error, HttpRequestCallback callback) {
        final StringBuffer sb = new StringBuffer();
        // The trace sent is that of the error's cause, not the error itself, so the error must
        // carry a non-null cause. Each stack frame becomes one line of the trace text.
        StackTraceElement[] traceElements = error.getCause().getStackTrace();
        for (StackTraceElement traceElement : traceElements) sb.append(traceElement + "\n");

        HashMap<String, String> params = new HashMap<>();
        // The message comes from the outer error, while the trace above comes from its cause.
        params.put("message", error.getMessage());
        params.put("trace", sb.toString());
        HttpRequest.sendPost(URL + "/api/taxista2/registrar-error", params, callback);
    }
}
