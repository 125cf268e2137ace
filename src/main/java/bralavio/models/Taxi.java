/*
 * Reads plates and site from JSON, leaving each null when its key is missing or null. Unlike the
 * other models it throws nothing.
 */
package bralavio.models;

import org.json.JSONObject;

/**
 * The driver's taxi.
 */
public class Taxi {
    private String placas, sitio;

    public Taxi(JSONObject json) {
        placas = json.isNull("placas") ? null : json.optString("placas");
        sitio = json.isNull("sitio") ? null : json.optString("sitio");
    }

    public String getPlacas() { return placas; }
    public String getSitio() { return sitio; }
}
