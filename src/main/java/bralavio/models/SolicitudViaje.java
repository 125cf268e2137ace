package bralavio.models;

/**
 * A trip request kept by the request screen. tipo is 0 for the request that opened the screen
 * and 1 for one added later.
 */
public class SolicitudViaje {
    private int tipo;
    private Viaje viaje;
    private int distancia, expiracion;
    private String imagen;

    public SolicitudViaje(int tipo, Viaje viaje, int distancia, int expiracion, String imagen) {
        this.tipo = tipo;
        this.viaje = viaje;
        this.distancia = distancia;
        this.expiracion = expiracion;
        this.imagen = imagen;
    }

    public Viaje getViaje() { return viaje; }
    public int getDistancia() { return distancia; }
    public String getImagen() { return imagen; }
}
