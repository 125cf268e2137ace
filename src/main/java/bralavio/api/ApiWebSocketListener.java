/*
 * Callbacks for server events on the socket: the result of authentication, updates to a trip, a
 * trip offer with its expiration, the expiry of that offer, and plain notification messages.
 */
package bralavio.api;

import bralavio.models.Usuario;
import bralavio.models.Viaje;

/**
 * Server events of ApiWebSocket.
 */
public interface ApiWebSocketListener {
    void onAuth(boolean success, Usuario usuario);
    void onViajeActualizado(Viaje viaje);
    void onViajeSolicitadoExpiro(Integer viajeId);
    void onViajeSolicitado(Viaje viaje, int expiracion);
    void onNotificacion(String message);
}
