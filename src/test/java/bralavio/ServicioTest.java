/*
 * Checks the service switch on the map and both ways a session ends: from the menu, and when the
 * socket refuses a token the server already dropped. The tests open the map, let entregarServicios
 * start the taxi service, and read its static state, its foreground notification and the wake
 * lock.
 */
package bralavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;

import bralavio.activities.LoginActivity;
import bralavio.activities.MapActivity;
import bralavio.api.APIClient;
import bralavio.api.ApiSession;
import bralavio.service.TaxistaService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * J7 the service switch, J23 logout from the menu and forced by the socket.
 */
public class ServicioTest extends AppTestBase {

    @Test
    public void elInterruptorEnciendeYApagaElServicio() {
        MapActivity map = abrirMapa();
        conectar(map);
        TaxistaService servicio = TaxistaService.getInstance();
        Notification notificacion = shadowOf(servicio).getLastForegroundNotification();
        assertEquals("Servicio activo", notificacion.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.VISIBLE, map.findViewById(R.id.switchServiceActive).getVisibility());

        ubicar(19.44, -99.12);
        // The service forwards the location fix to the server as lat,lng, here 19.44,-99.12.
        esperar(() -> operacion("taxista_actualizar_posicion") != null
                && "19.44,-99.12".equals(operacion("taxista_actualizar_posicion").get("posicion").getAsString()));

        map.findViewById(R.id.switchTaxistaService).performClick();
        // the stop may reach the instance twice before Android destroys it
        TaxistaService.getInstance().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService(), 0, 2);
        entregarServicios();
        assertFalse(TaxistaService.isServiceActive());
        // Stopping releases the wake lock and shows the inactive switch.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        esperar(() -> "Desconectado".equals(texto(map, R.id.lblEstadoConexion)));
        assertEquals(View.VISIBLE, map.findViewById(R.id.switchServiceInactive).getVisibility());

        map.findViewById(R.id.switchTaxistaService).performClick();
        // Switching back on queues a new start, delivered below, after which the socket
        // reconnects.
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        entregarServicios();
        esperar(() -> TaxistaService.isServiceConnected() && "Conectado".equals(texto(map, R.id.lblEstadoConexion)));
    }

    @Test
    public void cerrarSesionDesdeElMenu() {
        MapActivity map = abrirMapa();
        conectar(map);
        map.findViewById(R.id.navMenuLogout).performClick();
        // Confirming the dialog clears the token, stops the service and sends the map to login.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptarGenericDialog).performClick();
        entregarServicios();
        assertNull(ApiSession.getAuthToken());
        assertFalse(TaxistaService.isServiceActive());
        assertEquals(LoginActivity.class.getName(), siguiente(map));
        assertTrue(map.isFinishing());
    }

    @Test
    public void sesionRechazadaPorElSocketCierraSesion() {
        MapActivity map = abrirMapa();
        // Waiting for the queued service start shows the map asked for it before the logout below.
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // the session ends elsewhere
        ApiTest.Respuesta salida = new ApiTest.Respuesta();
        APIClient.logout(ApiSession.getAuthToken(), salida);
        esperar(salida::llego);

        // The service starts with a token the server has revoked, and the socket's refusal logs
        // the app out.
        entregarServicios();
        esperar(() -> ApiSession.getAuthToken() == null);
        assertEquals(LoginActivity.class.getName(), siguiente(map));
        assertTrue(map.isFinishing());
    }
}
