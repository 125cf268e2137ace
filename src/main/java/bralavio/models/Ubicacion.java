package bralavio.models;

/**
 * A point of a quote, with its address when known.
 */
public class Ubicacion {
    private double latitude, longitude;
    private String direccion;

    public Ubicacion(double latitude, double longitude, String direccion) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.direccion = direccion;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getDireccion() { return direccion; }
}
