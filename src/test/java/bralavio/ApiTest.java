/*
 * Runs APIClient, HttpRequest, WebSocketApi and ApiWebSocket against the DispatchServer stub held
 * in server. Each test starts calls, waits with esperar until a condition on the recorded answers
 * or events holds, then checks them. Respuesta records HTTP answers, and Oyente or an inline
 * listener records socket events as text lines. The order of steps follows the trip life cycle the
 * stub reports: request, accept, start, finish or cancel.
 */
package bralavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import bralavio.api.APIClient;
import bralavio.api.ApiWebSocket;
import bralavio.api.ApiSession;
import bralavio.api.ApiWebSocketListener;
import bralavio.api.WebSocketApi;
import bralavio.httprequest.HttpRequest;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;
import bralavio.models.Usuario;
import bralavio.models.Viaje;
import bralavio.stub.DispatchServer;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

/**
 * APIClient's calls by kind (J27 among them), the socket clients WebSocketApi and ApiWebSocket (J26).
 */
public class ApiTest extends AppTestBase {

    /** Keeps the answer of one call. */
    static class Respuesta implements HttpRequestCallback {
        /**
         * Set from the callback thread and read by the test thread while esperar polls llego.
         */
        JSONObject json;
        HttpRequestException error;

        public void onSuccess(JSONObject response) { json = response; }
        public void onError(HttpRequestException e) { error = e; }
        boolean llego() { return json != null || error != null; }
    }

    private String token() throws Exception {
        Respuesta r = new Respuesta();
        // Any later test line that reads the token relies on this login succeeding with the stub.
        APIClient.login("juan@example.com", "taxi1234", null, 1, r);
        esperar(r::llego);
        return r.json.getString("auth_token");
    }

    @Test
    public void postDeFormularioYGetAutenticado() throws Exception {
        String token = token();
        Respuesta creditos = new Respuesta();
        // The token is set globally in HttpRequest, so the sendGet after it carries this session.
        HttpRequest.setAuthToken(token);
        HttpRequest.sendGet(APIClient.URL + "/api/taxista2/creditos", creditos);
        esperar(creditos::llego);
        // These values are the stub's data for this driver.
        assertEquals(4, creditos.json.getInt("creditos"));
        assertFalse(creditos.json.getBoolean("inhabilitar"));
    }

    @Test
    public void sinSesionValidaEs401YSinConexionEs0() throws Exception {
        Respuesta r = new Respuesta();
        // The stub does not accept this token, so the error's status is 401.
        HttpRequest.setAuthToken("caducado");
        HttpRequest.sendGet(APIClient.URL + "/api/taxista2/creditos", r);
        esperar(r::llego);
        assertEquals(401, r.error.getHttpStatusCode());

        // With the stub down no answer arrives, which HttpRequestException reports as status 0.
        server.shutdown();
        Respuesta sinRed = new Respuesta();
        APIClient.getZonas(sinRed);
        esperar(sinRed::llego);
        assertEquals(0, sinRed.error.getHttpStatusCode());
        // A new stub is started and stored back in server so the rest of the class finds one
        // running.
        server = new DispatchServer();
        server.start();
    }

    @Test
    public void acumuladoDelDiaYReporteDeError() throws Exception {
        // the session of this login, while HttpRequest still holds an earlier one's token
        ApiSession.setSession(token(), new JSONObject(), new JSONObject());
        // HttpRequest now holds a token the stub rejects, so the success below shows that
        // getAcumuladoDia uses the token kept in ApiSession.
        HttpRequest.setAuthToken("caducado");
        Respuesta hoy = new Respuesta();
        APIClient.getAcumuladoDia(hoy);
        esperar(hoy::llego);
        // The stub reports today's date, so this check assumes the test and the stub read the same
        // clock.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), hoy.json.getString("fecha"));
        assertEquals(0, hoy.json.getInt("viajes"));

        Respuesta reporte = new Respuesta();
        // The exception is given a cause so the report has a nested trace.
        APIClient.reportarError(new RuntimeException("falló la pantalla", new IllegalStateException("causa")), reporte);
        esperar(reporte::llego);
        // Reads the report the stub recorded under "error". The trace must contain this test's
        // method name, which shows the stack trace itself was sent.
        JsonObject error = evento("error");
        assertEquals("falló la pantalla", error.get("message").getAsString());
        assertTrue(error.get("trace").getAsString().contains("ApiTest.acumuladoDelDiaYReporteDeError"));
    }

    @Test
    public void webSocketApiSigueElViajeDeSolicitudAFinYCancelado() throws Exception {
        Oyente oyente = new Oyente();
        List<String> eventos = oyente.eventos;
        WebSocketApi wss = new WebSocketApi(APIClient.URL_WSS, token(), "test", "1.0", oyente);
        wss.startConnection();
        // The auth event carries the full name of the stub's driver.
        esperar(() -> eventos.contains("auth Juan Pérez"));

        // requestTrip returns the new trip's id, which the events below are matched against.
        int expira = server.requestTrip(19.43, -99.13, "Zócalo, Centro", 19.44, -99.14, "Reforma 1, Juárez", null, 0, false);
        // 30 is the expiration the stub sends with each request.
        esperar(() -> eventos.contains("solicitud " + expira + " 30"));
        server.expireRequest(expira);
        esperar(() -> eventos.contains("expiro " + expira));

        int id = server.requestTrip(19.43, -99.13, "Zócalo, Centro", 19.44, -99.14, "Reforma 1, Juárez", null, 0, false);
        esperar(() -> eventos.contains("solicitud " + id + " 30"));
        wss.aceptarViaje(id);
        // The stub reports estado 3 after accepting, 5 after starting and 7 after cancelling.
        esperar(() -> eventos.contains("aceptado 3"));
        wss.iniciarViaje(ubicacion(19.43, -99.13), null);
        esperar(() -> eventos.contains("iniciado 5"));
        assertEquals(5, wss.getViajeActivo().getEstado());
        wss.finalizarViaje(ubicacion(19.44, -99.14));
        // Only the prefix is matched because the total depends on the stub's fare.
        esperar(() -> eventos.stream().anyMatch(e -> e.startsWith("finalizado ")));
        // Polled separately, because the active trip is checked here and not through an event
        // line.
        esperar(() -> wss.getViajeActivo() == null);

        int otro = server.requestTrip(19.43, -99.13, "Zócalo, Centro", 19.44, -99.14, "Reforma 1, Juárez", null, 0, false);
        esperar(() -> eventos.contains("solicitud " + otro + " 30"));
        wss.aceptarViaje(otro);
        // The test waits until the acceptance sets the active trip, so the cancel below applies to
        // that trip.
        esperar(() -> wss.getViajeActivo() != null);
        server.cancelTrip(otro);
        esperar(() -> eventos.contains("cancelado 7"));
        server.sendNotification("Hola");
        esperar(() -> eventos.contains("notificacion Hola"));
        wss.stopConnection();
        esperar(() -> eventos.contains("desconectado"));
    }

    @Test
    public void webSocketApiConSesionInvalida() throws Exception {
        Oyente oyente = new Oyente();
        // Timer threads are listed before and after the constructor. The difference must be
        // exactly one, the poll it starts.
        Set<Thread> antes = temporizadores();
        WebSocketApi wss = new WebSocketApi(APIClient.URL_WSS, "caducado", "test", "1.0", oyente);
        Set<Thread> sondeo = temporizadores();
        sondeo.removeAll(antes);
        assertEquals(1, sondeo.size());
        wss.startConnection();
        esperar(() -> oyente.eventos.contains("invalido Sesión inválida"));
        wss.stopConnection();
        esperar(() -> oyente.eventos.contains("desconectado"));
        // the 10 s poll ends with the socket
        Thread hilo = sondeo.iterator().next();
        // Waits up to 2 s for that thread, which must have ended once the socket stopped.
        hilo.join(2000);
        assertFalse(hilo.isAlive());
    }

    private static Set<Thread> temporizadores() {
        Set<Thread> hilos = new HashSet<>();
        // Default java.util.Timer threads are named "Timer-" followed by a number, so this picks
        // them out of all live threads.
        for (Thread hilo : Thread.getAllStackTraces().keySet()) if (hilo.getName().startsWith("Timer-")) hilos.add(hilo);
        return hilos;
    }

    @Test
    public void apiWebSocketAutenticaYPasaLosEventosAlListener() throws Exception {
        List<String> eventos = new CopyOnWriteArrayList<>();
        String token = token();
        ApiWebSocket socket;
        // ApiWebSocket connects in its constructor and needs its listener before the first answer:
        // the server answers nothing while the test holds it
        synchronized (server) {
            // Built while the test holds the lock on server, so the listener is set before any
            // answer can arrive.
            socket = new ApiWebSocket(token, ubicacion(19.42, -99.12));
            socket.setListener(new ApiWebSocketListener() {
                public void onAuth(boolean success, Usuario usuario) { eventos.add("auth " + success); }
                public void onViajeActualizado(Viaje viaje) { eventos.add("viaje " + (viaje == null ? null : viaje.getEstado())); }
                public void onViajeSolicitadoExpiro(Integer viajeId) { eventos.add("expiro " + viajeId); }
                public void onViajeSolicitado(Viaje viaje, int expiracion) { eventos.add("solicitud " + viaje.getId()); }
                public void onNotificacion(String message) { eventos.add("notificacion " + message); }
            });
        }
        esperar(() -> eventos.contains("auth true"));
        assertTrue(socket.isConnected());

        int id = server.requestTrip(19.43, -99.13, "Zócalo, Centro", 19.44, -99.14, "Reforma 1, Juárez", null, 0, false);
        esperar(() -> eventos.contains("solicitud " + id));
        socket.rechazarViaje(id);
        // esperarOperacion returns the operation the stub received, and its viaje_id must be the
        // rejected trip.
        assertEquals(id, esperarOperacion("taxista_rechazar_solicitud").get("viaje_id").getAsInt());
        server.expireRequest(id);
        esperar(() -> eventos.contains("expiro " + id));

        int otro = server.requestTrip(19.43, -99.13, "Zócalo, Centro", 19.44, -99.14, "Reforma 1, Juárez", null, 0, false);
        esperar(() -> eventos.contains("solicitud " + otro));
        socket.aceptarViaje(otro, ubicacion(19.42, -99.12));
        esperar(() -> eventos.contains("viaje 3"));
        // After the cancel the stub reports estado 7. The metered start that follows brings estado
        // 5, and finishing brings 6.
        socket.cancelarViaje("El cliente no llegó");
        esperar(() -> eventos.contains("viaje 7"));
        socket.iniciarViajeTaximetro(ubicacion(19.42, -99.12));
        esperar(() -> eventos.contains("viaje 5"));
        // No event is awaited for a location update; the next event checked is the finish.
        socket.sendUbicacion(ubicacion(19.43, -99.12));
        socket.finalizarViaje(ubicacion(19.44, -99.12));
        esperar(() -> eventos.contains("viaje 6"));
        socket.requestViajeInfo();
        // Asking for trip info with no active trip reaches the listener as a null trip.
        esperar(() -> eventos.contains("viaje null"));
        server.sendNotification("Aviso");
        esperar(() -> eventos.contains("notificacion Aviso"));
        socket.close();
    }

    /** A WebSocketApi.Listener that keeps what it hears as lines. */
    static class Oyente implements WebSocketApi.Listener {
        /**
         * Events are written on the socket's thread and read by the waiting test thread, so the
         * list is copy-on-write.
         */
        final List<String> eventos = new CopyOnWriteArrayList<>();

        public void onAuthEvent(Usuario usuario) { eventos.add("auth " + usuario.getNombreCompleto()); }
        public void onAuthInvalidoEvent(String message) { eventos.add("invalido " + message); }
        public void onViajeInfo(Viaje viaje) {}
        public void onViajeAceptado(Viaje viaje) { eventos.add("aceptado " + viaje.getEstado()); }
        public void onViajeIniciado(Viaje viaje) { eventos.add("iniciado " + viaje.getEstado()); }
        public void onViajeCancelado(Viaje viaje) { eventos.add("cancelado " + viaje.getEstado()); }
        public void onViajeFinalizado(Viaje viaje) { eventos.add("finalizado " + viaje.getTotal()); }
        public void onViajeSolicitado(Viaje viaje, int distancia, int expiracion, String foto) { eventos.add("solicitud " + viaje.getId() + " " + expiracion); }
        public void onViajeSolicitadoExpiro(Integer viajeId) { eventos.add("expiro " + viajeId); }
        public void onDisconnect() { eventos.add("desconectado"); }
        public void onNotificacion(String message) { eventos.add("notificacion " + message); }
    }

    static Location ubicacion(double lat, double lng) {
        // Only latitude and longitude are set; the provider name is just required by the
        // constructor.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }
}
