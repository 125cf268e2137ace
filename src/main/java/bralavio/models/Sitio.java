/*
 * Parses a site's id and name from JSON, both required. Zona builds one of these for each entry of
 * its sitios array.
 */
package bralavio.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A taxi site of a zone.
 */
public class Sitio {
    private Integer id;
    private String nombre;

    public Sitio(JSONObject json) throws JSONException {
        id = json.getInt("id");
        nombre = json.getString("nombre");
    }

    public Integer getId() { return id; }
    public String getNombre() { return nombre; }
}
