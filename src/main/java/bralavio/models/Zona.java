/*
 * Parses a zone and all of its sites from one JSON object. Sites are built through Sitio, and the
 * list is filled once by the constructor.
 */
package bralavio.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service zone with its taxi sites.
 */
public class Zona {
    private Integer id;
    private String nombre;
    /**
     * Created with the field, so the constructor only appends and the getter never returns null.
     */
    private ArrayList<Sitio> sitios = new ArrayList<>();

    public Zona(JSONObject json) throws JSONException {
        id = json.getInt("id");
        nombre = json.getString("nombre");
        // Unlike a trip's paradas, the sitios key is required here. A missing array throws
        // JSONException.
        JSONArray lista = json.getJSONArray("sitios");
        for (int i = 0; i < lista.length(); i++) sitios.add(new Sitio(lista.getJSONObject(i)));
    }

    public Integer getId() { return id; }
    public String getNombre() { return nombre; }
    public ArrayList<Sitio> getSitios() { return sitios; }
}
