/*
 * Parses a stop's title and coordinates from JSON; all three keys are required. getCordenadas
 * builds a new map LatLng on each call.
 */
package bralavio.models;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An intermediate stop of a trip.
 */
public class Parada {
    private String titulo;
    private double lat, lng;

    public Parada(JSONObject json) throws JSONException {
        titulo = json.getString("titulo");
        lat = json.getDouble("lat");
        lng = json.getDouble("lng");
    }

    public String getTitulo() { return titulo; }

    public LatLng getCordenadas() {
        return new LatLng(lat, lng);
    }
}
