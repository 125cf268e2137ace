/*
 * Parses a person's name, phone and photo from JSON; only nombre is required.
 */
package bralavio.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A driver or a client.
 */
public class Usuario {
    private String nombre, apellidos, telefono, foto;

    public Usuario(JSONObject json) throws JSONException {
        nombre = json.getString("nombre");
        // An absent apellidos becomes empty, so the full name below never contains the text
        // "null".
        apellidos = json.optString("apellidos", "");
        telefono = json.isNull("telefono") ? null : json.getString("telefono");
        foto = json.isNull("foto") ? null : json.getString("foto");
    }

    public String getNombreCompleto() {
        // trim drops the space left by an empty apellidos: nombre "X" gives "X" rather than "X ".
        return (nombre + " " + apellidos).trim();
    }

    public String getTelefono() { return telefono; }
    public String getFoto() { return foto; }
}
