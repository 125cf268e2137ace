// Stand-in for the dispatch server: the app's REST API and WebSocket on one port of 127.0.0.1, with
// in-memory state seeded from seed.json. The passenger side, which no app here plays, is driven by
// plain Java methods (requestTrip, expireRequest, cancelTrip, sendNotification).
package bralavio.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A dispatcher sends WebSocket upgrades to escucha and other requests to http, which merges query
 * and form parameters, answers login, registration, zones and error reports without a session, and
 * otherwise finds the account by auth_token or a Bearer header before api picks the route. Each
 * parsed socket message is logged to eventos; auth ties the socket to its account and makes that
 * account the driver that enviar pushes to. Trips go from estado 1 through 3 (accepted) and 5
 * (started) to 6 (finished, with a charge and a credit spent) or 7 (cancelled). Request handling,
 * socket handling and the passenger methods synchronize on this object, so they never interleave.
 */
public class DispatchServer {
    private static final Gson GSON = new Gson();
    private static final String SESION_INVALIDA = "Sesión inválida";
    private static final String[] REGISTRO = {"nombre", "apellidos", "telefono", "email", "password", "password_confirmation",
            "numero_unidad", "placas", "marca", "submarca", "anio_vehiculo", "zona_id", "sitio_id"};
    private static final String[] FOTOS = {"foto", "licencia_conducir", "poliza_seguro", "tarjeta_circulacion",
            "foto_taxi_interior", "ine", "foto_taxi_exterior"};

    private final MockWebServer server = new MockWebServer();
    private final JsonObject cliente, ajustes, tarifa;
    private final JsonArray zonas, notificaciones;
    private final List<JsonObject> cuentas = new ArrayList<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<WebSocket, JsonObject> sockets = new HashMap<>();
    // Trips, quotes and charges: the id of each is its position + 1
    private final List<JsonObject> viajes = new ArrayList<>(), cotizaciones = new ArrayList<>(), cobros = new ArrayList<>();
    private final List<JsonObject> eventos = new ArrayList<>();
    // The driver: the account of the latest authenticated socket (the seeded one until then)
    private JsonObject taxista;
    private WebSocket socket;

    // Keys starting with "_" are the server's own and never sent.
    public DispatchServer() {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        taxista = seed.getAsJsonObject("taxista");
        cuentas.add(taxista);
        cliente = seed.getAsJsonObject("cliente");
        ajustes = seed.getAsJsonObject("ajustes");
        tarifa = seed.getAsJsonObject("tarifa");
        zonas = seed.getAsJsonArray("zonas");
        notificaciones = seed.getAsJsonArray("notificaciones");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) return new MockResponse().withWebSocketUpgrade(escucha);
                return http(request);
            }
        });
    }

    public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** For APIClient.URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** For APIClient.URL_WSS. */
    public String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/ws";
    }

    /** The passenger asks the driver for a trip (paradas: null or [{"titulo","lat","lng"}]): sends "viaje_solicitud", returns the trip id. */
    public synchronized int requestTrip(double origenLat, double origenLng, String origen, double destinoLat, double destinoLng,
            String destino, JsonArray paradas, double descuento, boolean tarjeta) {
        JsonObject desde = obj("titulo", origen, "lat", origenLat, "lng", origenLng);
        JsonObject v = viaje(cliente, desde, obj("titulo", destino, "lat", destinoLat, "lng", destinoLng), paradas == null ? null : paradas.deepCopy(), descuento, tarjeta);
        resendRequest(id(v));
        return id(v);
    }

    /** Sends the request of a trip (again): "viaje_solicitud" with the distance from the driver's last position. */
    public synchronized void resendRequest(int viajeId) {
        JsonObject v = viaje(viajeId), pos = taxista.getAsJsonObject("_posicion");
        JsonObject desde = obj("lat", v.get("origen_lat"), "lng", v.get("origen_lng"));
        enviar(obj("event", "viaje_solicitud", "viaje", publico(v), "distancia", pos == null ? 0 : Math.round(km(pos, desde) * 1000),
                "expiracion", ajustes.get("expiracion_solicitud"), "imagen", usuario(cliente).get("foto")));
    }

    /** The request runs out: it can no longer be accepted. */
    public synchronized void expireRequest(int viajeId) {
        JsonObject v = viaje(viajeId);
        if (v != null && estado(v) == 1) v.addProperty("_retirada", true);
        enviar(obj("event", "viaje_solicitado_expiro", "viaje_id", viajeId));
    }

    /** The passenger cancels: estado 7, pushed as viaje_info if the driver took the trip, else the request expires. */
    public synchronized void cancelTrip(int viajeId) {
        JsonObject v = viaje(viajeId);
        if (v == null || estado(v) >= 6) return;
        if (estado(v) == 1) expireRequest(viajeId);
        put(v, "estado", 7, "hora_fin", ahora());
        if (de(v, taxista)) enviar(obj("event", "viaje_info", "viaje", publico(v)));
    }

    public synchronized void sendNotification(String message) {
        enviar(obj("event", "notification", "message", message));
    }

    /**
     * What happened, in order: each socket message ("type":"socket" and its fields), each Cobro ("type":"cobro")
     * and the REST calls kept ("type": alerta_panico, ayuda, calificacion, recibo or error, and their parameters).
     */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(eventos);
    }

    /** The driver's trip in progress (estado 3 or 5), or null. */
    public synchronized JsonObject currentTrip() {
        JsonObject v = actual(taxista);
        return v == null ? null : publico(v).deepCopy();
    }

    /** A copy of the driver's account: creditos, firebase_token, password, taxi. */
    public synchronized JsonObject driver() {
        return taxista.deepCopy();
    }

    /** Changes a seeded value: a key of the driver's account (creditos), of the tariff (banderazo, precio_km) or a setting (botonC4, version_minima, ...). */
    public synchronized void set(String key, JsonElement value) {
        (taxista.has(key) ? taxista : tarifa.has(key) ? tarifa : ajustes).add(key, value);
    }

    // REST

    private synchronized MockResponse http(RecordedRequest r) {
        try {
            HttpUrl url = r.getRequestUrl();
            Map<String, String> p = new HashMap<>();
            for (String n : url.queryParameterNames()) p.put(n, url.queryParameter(n));
            for (String par : r.getBody().readUtf8().split("&")) {
                int i = par.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            }
            String ruta = r.getMethod() + " " + url.encodedPath(), token = p.get("auth_token"), header = r.getHeader("Authorization");
            switch (ruta) {
                case "POST /api/taxista/login": return json(200, login(p));
                case "POST /api/taxista2/registro": return json(200, registro(p));
                case "GET /api/taxista/zonas": return json(200, obj("success", true, "zonas", zonas.deepCopy()));
                case "POST /api/taxista2/registrar-error": return json(200, evento("error", p));
            }
            if (!tokens.containsKey(token) && header != null && header.startsWith("Bearer ")) token = header.substring(7);
            JsonObject cuenta = tokens.get(token), res = cuenta == null ? null : api(ruta, p, cuenta, token);
            if (cuenta == null && url.encodedPath().startsWith("/api/")) return json(401, fallo(SESION_INVALIDA));
            return res == null ? json(404, fallo("No encontrado")) : json(200, res);
        } catch (Exception e) {
            e.printStackTrace();
            return json(500, fallo(String.valueOf(e)));
        }
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject cuenta = cuenta(p.get("email"));
        if (cuenta == null || !cuenta.get("password").getAsString().equals(p.get("password"))) return fallo("Correo o contraseña incorrectos");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, cuenta);
        if (!vacio(p.get("firebase_token"))) cuenta.addProperty("firebase_token", p.get("firebase_token"));
        return obj("success", true, "auth_token", token, "usuario", usuario(cuenta), "taxi", cuenta.get("taxi").deepCopy());
    }

    private JsonObject registro(Map<String, String> p) {
        JsonObject errores = new JsonObject(), zona = porId(zonas, p.get("zona_id"));
        JsonObject sitio = zona == null ? null : porId(zona.getAsJsonArray("sitios"), p.get("sitio_id"));
        for (String campo : REGISTRO) if (vacio(p.get(campo))) error(errores, campo, "Este campo es obligatorio");
        for (String campo : FOTOS) {
            if (vacio(p.get(campo))) error(errores, campo, "Este campo es obligatorio");
            else if (!base64(p.get(campo))) error(errores, campo, "La imagen no es válida");
        }
        if (!vacio(p.get("email")) && cuenta(p.get("email")) != null) error(errores, "email", "El correo ya está registrado");
        if (!vacio(p.get("password")) && !p.get("password").equals(p.get("password_confirmation"))) error(errores, "password", "Las contraseñas no coinciden");
        if (!vacio(p.get("zona_id")) && zona == null) error(errores, "zona_id", "La zona no existe");
        if (!vacio(p.get("sitio_id")) && sitio == null) error(errores, "sitio_id", "El sitio no pertenece a la zona");
        if (errores.size() > 0) return put(fallo("Revisa los campos marcados"), "errors", errores);

        // the new account keeps the form's fields (no photos), with no rating and no credits yet
        int id = id(cuentas.get(cuentas.size() - 1)) + 1;
        JsonObject c = obj("id", id, "foto", "taxista" + id, "calificacion", null, "creditos", 0, "firebase_token", null,
                "taxi", obj("id", id, "placas", p.get("placas"), "numero_unidad", p.get("numero_unidad"), "sitio", sitio.get("nombre")));
        for (String campo : REGISTRO) if (!c.has(campo)) c.addProperty(campo, p.get(campo));
        cuentas.add(c);
        return obj("success", true);
    }

    /** The paths that need a session; null for an unknown one. */
    private JsonObject api(String ruta, Map<String, String> p, JsonObject cuenta, String token) {
        JsonObject res = obj("success", true), v = viajeDe(cuenta, p.get("viaje_id")), origen = punto(p.get("origen")), destino = punto(p.get("destino"));
        switch (ruta) {
            case "POST /api/taxista/logout":
                tokens.remove(token);
                return res;
            case "GET /api/taxista2/creditos":
                int creditos = cuenta.get("creditos").getAsInt();
                return put(res, "creditos", creditos, "inhabilitar", creditos <= 0);
            case "GET /api/taxista2/usuario-info":
                return put(res, "comision_tarjeta", ajustes.get("comision_tarjeta"), "botonC4", ajustes.get("botonC4"), "usuario", usuario(cuenta));
            case "GET /api/taxista2/comprobar-actualizaciones":
                return put(res, "actualizar", anterior(p.get("version"), ajustes.get("version_minima").getAsString()));
            case "GET /api/taxista2/ingresos-diarios":
                return put(res, "viajes", cobrosDel(cuenta, p.get("fecha")));
            case "GET /api/taxista2/ingresos-hoy":
                String hoy = ahora().substring(0, 10);
                JsonArray dia = cobrosDel(cuenta, hoy);
                double total = 0;
                for (JsonElement c : dia) total += c.getAsJsonObject().get("total").getAsDouble();
                return put(res, "fecha", hoy, "viajes", dia.size(), "total", redondear(total));
            case "POST /api/taxista2/calificar-viaje":
                if (v == null) return fallo("Viaje no encontrado");
                put(v, "calificacion_taxista", "null".equals(p.get("calificacion")) ? null : Integer.valueOf(p.get("calificacion")));
                return evento("calificacion", p);
            case "GET /api/taxista/cotizar":
                if (origen == null || destino == null) return fallo("Origen o destino no válido");
                put(origen, "titulo", p.get("origen_direccion"));
                put(destino, "titulo", p.get("destino_direccion"));
                double km = km(origen, destino);
                JsonObject q = obj("id", cotizaciones.size() + 1, "distancia", redondear(km), "total", redondear(tarifa(km)),
                        "divisa", tarifa.get("divisa"), "signo_divisa", tarifa.get("signo"), "_origen", origen, "_destino", destino);
                cotizaciones.add(q);
                return put(res, "cotizacion", publico(q));
            case "GET /api/taxista2/generar-ruta":
                if (origen == null || destino == null) return fallo("Origen o destino no válido");
                return put(res, "polyline", polyline(origen, destino));
            case "POST /api/taxista/enviar-recibo":
                if (v == null) return fallo("Viaje no encontrado");
                if (p.get("email") == null || !p.get("email").contains("@")) return fallo("Correo no válido");
                return evento("recibo", p);
            case "POST /api/taxista/actualizar-firebase-token":
                cuenta.addProperty("firebase_token", p.get("firebase_token"));
                return res;
            case "POST /api/taxista/notificaciones":
                return put(res, "notificaciones", notificaciones.deepCopy());
            case "POST /api/taxista/notificacion-vista":
                JsonObject n = porId(notificaciones, p.get("notificacion_id"));
                if (n == null) return fallo("Notificación no encontrada");
                n.addProperty("visto", true);
                return res;
            case "POST /api/taxista2/viajes":
                JsonArray lista = new JsonArray();
                for (int i = viajes.size() - 1; i >= 0; i--) if (estado(viajes.get(i)) >= 6 && de(viajes.get(i), cuenta)) lista.add(publico(viajes.get(i)));
                return put(res, "viajes", lista);
            case "GET /api/taxista2/viaje/detalle":
                return v == null ? fallo("Viaje no encontrado") : put(res, "viaje", publico(v));
            case "POST /api/taxista/alerta-panico":
                return put(evento("alerta_panico", p), "message", "Alerta enviada, la ayuda va en camino");
            case "POST /api/taxista2/ayuda":
                return evento("ayuda", p);
            case "POST /api/taxista2/cambiar-password":
                String nueva = p.get("password");
                if (!cuenta.get("password").getAsString().equals(p.get("password_actual"))) return fallo("La contraseña actual es incorrecta");
                if (vacio(nueva) || !nueva.equals(p.get("password_confirmation"))) return fallo("Las contraseñas no coinciden");
                cuenta.addProperty("password", nueva);
                return res;
        }
        return null;
    }

    // WebSocket

    private final WebSocketListener escucha = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                operacion(ws, JsonParser.parseString(text).getAsJsonObject());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            cerrado(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            cerrado(ws);
        }
    };

    private synchronized void cerrado(WebSocket ws) {
        sockets.remove(ws);
        if (ws == socket) socket = null;
    }

    private synchronized void operacion(WebSocket ws, JsonObject m) {
        eventos.add(put(m.deepCopy(), "type", "socket"));
        String op = String.valueOf(str(m, "operation"));
        JsonObject cuenta = op.equals("auth") ? tokens.get(str(m, "auth_token")) : sockets.get(ws);
        if (cuenta == null) {
            sockets.remove(ws);
            ws.send(obj("event", "auth", "success", false, "message", SESION_INVALIDA).toString());
            return;
        }
        JsonObject pos = punto(str(m, "posicion")), v = actual(cuenta), s = m.has("viaje_id") ? viaje(m.get("viaje_id").getAsInt()) : null;
        if (pos != null) cuenta.add("_posicion", pos);
        switch (op) {
            case "auth":
                sockets.put(ws, cuenta);
                socket = ws;
                taxista = cuenta;
                ws.send(obj("event", "auth", "success", true, "usuario", usuario(cuenta), "viaje", v == null ? null : obj("viaje", publico(v))).toString());
                return;
            case "viaje_info":
                break;
            case "taxista_actualizar_posicion":
                if (v == null || estado(v) != 5 || pos == null) return;
                v.getAsJsonArray("_ruta").add(pos);
                if (v.get("tarifa_fija").getAsInt() != 0) return;
                precio(v);
                break;
            case "taxista_aceptar_viaje":
                if (v != null || s == null || estado(s) != 1 || s.has("_retirada")) return;
                v = put(s, "estado", 3, "_taxista", id(cuenta));
                break;
            case "taxista_rechazar_solicitud":
                if (s != null && estado(s) == 1) s.addProperty("_retirada", true);
                return;
            case "viaje_llegada":
                if (v == null || estado(v) != 3) return;
                v.addProperty("_llegada", ahora());
                break;
            case "taxista_iniciar_viaje":
                JsonObject q = m.has("cotizacion_id") ? porId(cotizaciones, str(m, "cotizacion_id")) : null;
                if ((v != null && estado(v) != 3) || (v == null && m.has("cotizacion_id") && q == null)) return;
                if (v == null && q != null) v = viaje(null, q.getAsJsonObject("_origen"), q.getAsJsonObject("_destino"), null, 0, false);
                if (v != null) {
                    iniciar(v, cuenta, pos);
                    break;
                }
                // no accepted trip and no quote: a taximeter trip
            case "taxista_iniciar_viaje_taximetro":
                if (v != null || pos == null) return;
                iniciar(v = viaje(null, pos, null, null, 0, false), cuenta, pos);
                break;
            case "taxista_siguiente_parada":
                if (v == null || !v.get("paradas").isJsonArray() || v.get("parada_actual").getAsInt() >= v.getAsJsonArray("paradas").size()) return;
                v.addProperty("parada_actual", v.get("parada_actual").getAsInt() + 1);
                break;
            case "taxista_liberar_tarifa_fija":
                if (v == null || estado(v) != 5) return;
                v.addProperty("tarifa_fija", 0);
                precio(v);
                break;
            case "taxista_finalizar_viaje":
                if (v == null || estado(v) != 5) return;
                if (pos != null) v.getAsJsonArray("_ruta").add(pos);
                precio(v);
                put(v, "estado", 6, "hora_fin", ahora());
                // the charge, and one credit spent
                JsonObject cobro = obj("id", cobros.size() + 1, "viaje_id", v.get("id"), "divisa", v.get("divisa"), "signo_divisa", v.get("signo_divisa"),
                        "forma_pago", v.get("tarjeta_id").isJsonNull() ? "efectivo" : "tarjeta", "subtotal", v.get("subtotal"),
                        "descuento", v.get("descuento"), "total", v.get("total"), "fecha", v.get("hora_fin"), "_taxista", id(cuenta));
                cobros.add(cobro);
                eventos.add(put(publico(cobro), "type", "cobro"));
                cuenta.addProperty("creditos", Math.max(0, cuenta.get("creditos").getAsInt() - 1));
                break;
            case "taxista_cancelar_viaje":
                if (v == null) return;
                put(v, "estado", 7, "hora_fin", ahora(), "_motivo", m.get("motivo"));
                break;
            default:
                return; // alerts and anything else: recorded above
        }
        ws.send(obj("event", "viaje_info", "viaje", v == null ? null : publico(v)).toString());
    }

    // Trips

    private JsonObject viaje(JsonObject c, JsonObject origen, JsonObject destino, JsonArray paradas, double cupon, boolean tarjeta) {
        int id = viajes.size() + 1;
        JsonObject v = obj("id", id, "estado", 1, "cliente", c == null ? null : usuario(c),
                "cliente_nombre", c == null ? null : str(c, "nombre") + " " + str(c, "apellidos"), "cliente_calificacion", c == null ? null : c.get("calificacion"),
                "direccion_origen", direccion(origen), "direccion_destino", destino == null ? null : direccion(destino),
                "origen_lat", origen.get("lat"), "origen_lng", origen.get("lng"),
                "destino_lat", destino == null ? null : destino.get("lat"), "destino_lng", destino == null ? null : destino.get("lng"),
                "paradas", paradas, "parada_actual", 0, "divisa", tarifa.get("divisa"), "signo_divisa", tarifa.get("signo"),
                "tarifa_fija", destino == null ? 0 : 1, "tarjeta_id", tarjeta && c != null ? c.get("tarjeta_id") : null,
                "imagen_url", url() + "/img/viaje" + id + ".png", "hora_solicitud", ahora(), "hora_inicio", null, "hora_fin", null,
                "calificacion_taxista", null, "_cupon", cupon, "_ruta", new JsonArray());
        precio(v);
        viajes.add(v);
        return v;
    }

    private JsonObject viaje(int id) {
        return id >= 1 && id <= viajes.size() ? viajes.get(id - 1) : null;
    }

    private void iniciar(JsonObject v, JsonObject cuenta, JsonObject pos) {
        put(v, "estado", 5, "_taxista", id(cuenta), "hora_inicio", ahora());
        if (pos != null) v.getAsJsonArray("_ruta").add(pos);
        precio(v);
    }

    /** Totals: a fixed fare over the planned route (origin, stops, destination), a variable one over the path driven so far. */
    private void precio(JsonObject v) {
        JsonArray puntos = v.getAsJsonArray("_ruta");
        if (v.get("tarifa_fija").getAsInt() != 0) {
            puntos = new JsonArray();
            puntos.add(obj("lat", v.get("origen_lat"), "lng", v.get("origen_lng")));
            if (v.get("paradas").isJsonArray()) puntos.addAll(v.getAsJsonArray("paradas"));
            puntos.add(obj("lat", v.get("destino_lat"), "lng", v.get("destino_lng")));
        }
        double km = 0;
        for (int i = 1; i < puntos.size(); i++) km += km(puntos.get(i - 1).getAsJsonObject(), puntos.get(i).getAsJsonObject());
        double subtotal = redondear(tarifa(km)), descuento = redondear(Math.min(v.get("_cupon").getAsDouble(), subtotal));
        double total = redondear(subtotal - descuento);
        put(v, "subtotal", subtotal, "descuento", descuento, "total", total, "tarifa_usuario", total,
                "distancia", redondear(km), "tiempo", Math.round(km * 2) + " min"); // at 30 km/h
    }

    private double tarifa(double km) {
        return tarifa.get("banderazo").getAsDouble() + km * tarifa.get("precio_km").getAsDouble();
    }

    private JsonObject actual(JsonObject cuenta) {
        for (JsonObject v : viajes) if ((estado(v) == 3 || estado(v) == 5) && de(v, cuenta)) return v;
        return null;
    }

    /** A trip this driver took, by its id as text. */
    private JsonObject viajeDe(JsonObject cuenta, String id) {
        JsonObject v = porId(viajes, id);
        return v != null && de(v, cuenta) ? v : null;
    }

    /** Whether the driver took the trip (or the charge is his). */
    private static boolean de(JsonObject v, JsonObject cuenta) {
        return v.has("_taxista") && v.get("_taxista").getAsInt() == id(cuenta);
    }

    private JsonArray cobrosDel(JsonObject cuenta, String fecha) {
        JsonArray lista = new JsonArray();
        for (JsonObject c : cobros) if (de(c, cuenta) && fecha != null && c.get("fecha").getAsString().startsWith(fecha)) lista.add(publico(c));
        return lista;
    }

    // Helpers

    private void enviar(JsonObject mensaje) {
        if (socket != null) socket.send(mensaje.toString());
    }

    /** Records a REST call with its parameters and answers it. */
    private JsonObject evento(String tipo, Map<String, String> p) {
        JsonObject e = obj("type", tipo);
        for (Map.Entry<String, String> campo : p.entrySet()) e.addProperty(campo.getKey(), campo.getValue());
        eventos.add(e);
        return obj("success", true);
    }

    private JsonObject usuario(JsonObject u) {
        return obj("id", u.get("id"), "nombre", u.get("nombre"), "apellidos", u.get("apellidos"), "email", u.get("email"),
                "telefono", u.get("telefono"), "foto", url() + "/img/" + str(u, "foto") + ".png", "calificacion", u.get("calificacion"));
    }

    private JsonObject cuenta(String email) {
        for (JsonObject c : cuentas) if (c.get("email").getAsString().equalsIgnoreCase(email)) return c;
        return null;
    }

    private static JsonObject porId(Iterable<? extends JsonElement> lista, String id) {
        for (JsonElement e : lista) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** A new object of the given keys and values. */
    private static JsonObject obj(Object... claves) {
        return put(new JsonObject(), claves);
    }

    /** Sets keys and values on destino (a null value is JSON null) and returns it. */
    private static JsonObject put(JsonObject destino, Object... claves) {
        for (int i = 0; i < claves.length; i += 2)
            destino.add((String) claves[i], claves[i + 1] instanceof JsonElement ? (JsonElement) claves[i + 1] : GSON.toJsonTree(claves[i + 1]));
        return destino;
    }

    /** Copy without the server's own "_" keys. */
    private static JsonObject publico(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (!e.getKey().startsWith("_")) c.add(e.getKey(), e.getValue());
        return c;
    }

    private static JsonObject fallo(String message) {
        return obj("success", false, "message", message);
    }

    private static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static void error(JsonObject errores, String campo, String mensaje) {
        errores.add(campo, GSON.toJsonTree(new String[] {mensaje})); // one problem a field
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    private static int estado(JsonObject v) {
        return v.get("estado").getAsInt();
    }

    private static boolean vacio(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean base64(String s) {
        try {
            return Base64.getDecoder().decode(s.replaceAll("\\s", "")).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static double redondear(double x) {
        return Math.round(x * 100) / 100.0;
    }

    /** True when version is lower than minima, compared part by part. */
    private static boolean anterior(String version, String minima) {
        String[] a = String.valueOf(version).split("\\."), b = minima.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && a[i].matches("\\d{1,9}") ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && b[i].matches("\\d{1,9}") ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    /** "lat,lng" as a point, or null. */
    private static JsonObject punto(String s) {
        try {
            String[] partes = s.split(",");
            return partes.length == 2 ? obj("lat", Double.parseDouble(partes[0].trim()), "lng", Double.parseDouble(partes[1].trim())) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String direccion(JsonObject p) {
        String titulo = str(p, "titulo");
        return vacio(titulo) ? p.get("lat") + ", " + p.get("lng") : titulo;
    }

    /** Haversine distance in km. */
    private static double km(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("lat").getAsDouble()), lat2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.get("lng").getAsDouble() - a.get("lng").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The points in Google's encoded polyline format: each coordinate in 1e-5 degrees, as a delta from the previous point. */
    private static String polyline(JsonObject... puntos) {
        StringBuilder sb = new StringBuilder();
        long lat0 = 0, lng0 = 0;
        for (JsonObject p : puntos) {
            long lat = Math.round(p.get("lat").getAsDouble() * 1e5), lng = Math.round(p.get("lng").getAsDouble() * 1e5);
            codificar(sb, lat - lat0);
            codificar(sb, lng - lng0);
            lat0 = lat;
            lng0 = lng;
        }
        return sb.toString();
    }

    private static void codificar(StringBuilder sb, long valor) {
        long v = valor < 0 ? ~(valor << 1) : valor << 1;
        for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
        sb.append((char) (v + 63));
    }
}
