/*
 * Holds one notification parsed from server JSON. The date stays as the server's text and is
 * turned into a display format only when getFecha is called, through Viaje.formatear.
 */
package bralavio.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message from the dispatch office to the driver.
 */
public class Notificacion {
    private int id;
    private String titulo, descripcion, fecha;
    private boolean visto;

    public Notificacion(JSONObject json) throws JSONException {
        id = json.getInt("id");
        titulo = json.getString("titulo");
        descripcion = json.getString("descripcion");
        // isNull is true both for a JSON null and for a missing key, so either leaves fecha null.
        fecha = json.isNull("fecha") ? null : json.getString("fecha");
        // Read as false when the key is absent.
        visto = json.optBoolean("visto");
    }

    public int getId() { return id; }
    public String getTitulo() { return titulo; }
    public String getDescripcion() { return descripcion; }
    /**
     * Returns null when fecha is null or does not match the server format.
     */
    public String getFecha(String formato) { return Viaje.formatear(fecha, formato); }
    public boolean isVisto() { return visto; }
}
