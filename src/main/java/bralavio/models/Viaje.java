/*
 * Builds a trip from one server JSON object and exposes it through getters. Only the constructor
 * writes fields. Dates are kept as the server's text and parsed on each read by parse and
 * formatear, which Notificacion also calls. Optional numbers fall back to 0, optional objects and
 * texts to null, and the coordinate pairs are turned into map LatLng values on demand.
 */
package bralavio.models;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trip as the server sends it. Only plain fields, so it survives the Gson round trip between
 * the service and the screens.
 */
public class Viaje {
    /**
     * The layout of every date text the server sends; parse accepts only this layout.
     */
    private static final String FORMATO_SERVIDOR = "yyyy-MM-dd HH:mm:ss";

    private Integer id;
    private int estado;
    private Usuario cliente;
    private String clienteNombre;
    private String clienteCalificacion;
    private String direccionOrigen, direccionDestino;
    private Double origenLat, origenLng, destinoLat, destinoLng;
    private ArrayList<Parada> paradas;
    private int paradaActual;
    private String divisa, signoDivisa;
    private int tarifaFija;
    private float subtotal, descuento, total;
    private Float tarifaUsuario;
    private Integer tarjetaId;
    private float distancia;
    private String tiempo;
    private String imagenUrl;
    private String horaSolicitud, horaInicio, horaFin;
    private Integer calificacionTaxista;

    /**
     * Throws JSONException when id, estado, divisa or signo_divisa is missing, or when a present
     * cliente or parada is malformed.
     */
    public Viaje(JSONObject json) throws JSONException {
        id = json.getInt("id");
        estado = json.getInt("estado");
        if (!json.isNull("cliente")) cliente = new Usuario(json.getJSONObject("cliente"));
        clienteNombre = json.isNull("cliente_nombre") ? null : json.getString("cliente_nombre");
        // A null rating is kept as the text "null", which the request screen checks for.
        clienteCalificacion = json.optString("cliente_calificacion", null);
        direccionOrigen = json.optString("direccion_origen", null);
        direccionDestino = json.isNull("direccion_destino") ? null : json.getString("direccion_destino");
        // Coordinates use boxed Double so that a missing point stays null instead of reading as
        // 0,0.
        origenLat = decimal(json, "origen_lat");
        origenLng = decimal(json, "origen_lng");
        destinoLat = decimal(json, "destino_lat");
        destinoLng = decimal(json, "destino_lng");
        // When the key is absent or null, paradas stays null rather than becoming an empty list,
        // so readers must check for null.
        if (!json.isNull("paradas")) {
            JSONArray lista = json.getJSONArray("paradas");
            paradas = new ArrayList<>();
            // Each element must be an object with a stop's three keys. One bad stop makes the
            // whole trip fail.
            for (int i = 0; i < lista.length(); i++) paradas.add(new Parada(lista.getJSONObject(i)));
        }
        // A missing current stop reads as 0, as do tarifa_fija and the amounts below.
        paradaActual = json.optInt("parada_actual");
        divisa = json.getString("divisa");
        signoDivisa = json.getString("signo_divisa");
        tarifaFija = json.optInt("tarifa_fija");
        subtotal = (float) json.optDouble("subtotal", 0);
        descuento = (float) json.optDouble("descuento", 0);
        total = (float) json.optDouble("total", 0);
        // Although the field is a Float, optDouble always supplies a value, so it holds 0 rather
        // than null when the key is absent.
        tarifaUsuario = (float) json.optDouble("tarifa_usuario", 0);
        tarjetaId = json.isNull("tarjeta_id") ? null : json.getInt("tarjeta_id");
        distancia = (float) json.optDouble("distancia", 0);
        tiempo = json.isNull("tiempo") ? null : json.getString("tiempo");
        imagenUrl = json.optString("imagen_url", null);
        horaSolicitud = json.isNull("hora_solicitud") ? null : json.getString("hora_solicitud");
        horaInicio = json.isNull("hora_inicio") ? null : json.getString("hora_inicio");
        horaFin = json.isNull("hora_fin") ? null : json.getString("hora_fin");
        calificacionTaxista = json.isNull("calificacion_taxista") ? null : json.getInt("calificacion_taxista");
    }

    /**
     * Maps both a missing key and a JSON null to null. Any other value goes through getDouble,
     * which throws if the text is not numeric.
     */
    private static Double decimal(JSONObject json, String campo) throws JSONException {
        return json.isNull(campo) ? null : json.getDouble(campo);
    }

    /**
     * Rewrites a server date in the given format; null stays null.
     */
    static String formatear(String fecha, String formato) {
        // The output uses the device's default locale, so month and day names follow the phone's
        // language. For example, format "HH:mm" keeps only the hour and minute of the server time.
        Date date = parse(fecha);
        return date == null ? null : new SimpleDateFormat(formato, Locale.getDefault()).format(date);
    }

    /**
     * Shared by the date getters here and by Notificacion. A null input returns null without
     * building a parser.
     */
    private static Date parse(String fecha) {
        if (fecha == null) return null;
        try {
            // A new parser on each call means no SimpleDateFormat is shared between threads.
            // Locale.US keeps the parsing of digits independent of the device's language.
            return new SimpleDateFormat(FORMATO_SERVIDOR, Locale.US).parse(fecha);
        } catch (ParseException e) {
            // Text that does not match is treated like a missing date, so callers get null in both
            // cases.
            return null;
        }
    }

    public Integer getId() { return id; }
    public int getEstado() { return estado; }
    public Usuario getCliente() { return cliente; }
    public String getClienteNombre() { return clienteNombre; }
    public String getClienteCalificacion() { return clienteCalificacion; }
    public String getDireccionOrigen() { return direccionOrigen; }
    public String getDireccionDestino() { return direccionDestino; }
    public Double getOrigenLat() { return origenLat; }
    public Double getOrigenLng() { return origenLng; }
    public Double getDestinoLat() { return destinoLat; }
    public Double getDestinoLng() { return destinoLng; }

    /**
     * Null when the origin latitude is missing; otherwise a new LatLng is built on each call.
     */
    public LatLng getOrigenLatLng() {
        return origenLat == null ? null : new LatLng(origenLat, origenLng);
    }

    /**
     * Same rule as the origin, using the destination latitude.
     */
    public LatLng getDestinoLatLng() {
        return destinoLat == null ? null : new LatLng(destinoLat, destinoLng);
    }

    public ArrayList<Parada> getParadas() { return paradas; }
    public int getParada_actual() { return paradaActual; }
    public String getDivisa() { return divisa; }
    public String getSignoDivisa() { return signoDivisa; }
    public int getTarifaFija() { return tarifaFija; }
    public float getSubtotal() { return subtotal; }
    public float getDescuento() { return descuento; }
    public float getTotal() { return total; }
    public Float getTarifaUsuario() { return tarifaUsuario; }
    public Integer getTarjetaId() { return tarjetaId; }
    public float getDistancia() { return distancia; }
    public String getTiempo() { return tiempo; }
    public String getImagenUrl() { return imagenUrl; }
    /**
     * Parsed again on each call, so each caller gets its own Date object.
     */
    public Date getHoraSolicitud() { return parse(horaSolicitud); }
    public String getHoraSolicitud(String formato) { return formatear(horaSolicitud, formato); }
    public String getHoraInicio(String formato) { return formatear(horaInicio, formato); }
    public String getHoraFin(String formato) { return formatear(horaFin, formato); }
    public Integer getCalificacionTaxista() { return calificacionTaxista; }
}
