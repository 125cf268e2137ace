/*
 * Checks how the taxi service presents trip requests: a full screen with a ringtone while the map
 * is open, a notification per trip when no screen is shown. The request screen holds the open
 * requests, pages through them with arrows, drops one when the server expires it, and reports a
 * rejection or acceptance back as a socket operation. TaxistaService's static solicitudActiva and
 * solicitudViajeId track the request in progress.
 */
package bralavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import bralavio.activities.MapActivity;
import bralavio.activities.ViajeSolicitudActivity;
import bralavio.models.Viaje;
import bralavio.service.TaxistaService;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * J8 trip requests: screen and ringtone in the foreground, notification in the background,
 * repeats ignored, paging, expiry, rejecting three ways, accepting by sliding.
 */
public class SolicitudTest extends AppTestBase {

    @Test
    public void enPrimerPlanoAbreLaPantallaPaginaExpiraYSeRechaza() throws Exception {
        MapActivity map = abrirMapa();
        conectar(map);
        ubicar(19.4300, -99.1300);
        // this fix, not one kept from an earlier run of the service
        esperar(() -> operacion("taxista_actualizar_posicion") != null
                && "19.43,-99.13".equals(operacion("taxista_actualizar_posicion").get("posicion").getAsString()));
        // The returned trip id is what the later operations must carry.
        int primero = pedirViaje("Zócalo 1, Centro");
        ViajeSolicitudActivity solicitud = pantallaDeSolicitud();
        assertEquals("Ana López", texto(solicitud, R.id.txtCliente));
        assertEquals("Zócalo 1, Centro", texto(solicitud, R.id.txtDireccionOrigen));
        assertEquals("385 mts - 2min aprox.", texto(solicitud, R.id.txtDistancia));

        // the same request again is ignored
        server.resendRequest(primero);
        Thread.sleep(300);
        avanzar(0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        int segundo = pedirViaje("Bellas Artes 2, Centro");
        esperar(() -> solicitud.findViewById(R.id.derechaFlujoSolicitud).getVisibility() == View.VISIBLE);
        // The right arrow appears once a second request is queued; tapping it shows that request
        // and brings up the left arrow.
        solicitud.findViewById(R.id.derechaFlujoSolicitud).performClick();
        assertEquals("Bellas Artes 2, Centro", texto(solicitud, R.id.txtDireccionOrigen));
        assertEquals(View.VISIBLE, solicitud.findViewById(R.id.izquierdaFlujoSolicitud).getVisibility());

        // Expiring the shown request returns to the first and hides both arrows, as only one
        // remains.
        server.expireRequest(segundo);
        esperar(() -> solicitud.findViewById(R.id.izquierdaFlujoSolicitud).getVisibility() == View.GONE);
        assertEquals("Zócalo 1, Centro", texto(solicitud, R.id.txtDireccionOrigen));
        assertEquals(View.GONE, solicitud.findViewById(R.id.derechaFlujoSolicitud).getVisibility());

        // Cancel rejects the request on screen, the first one, and stops the ringtone.
        solicitud.findViewById(R.id.btnCancelar).performClick();
        assertEquals(primero, esperarOperacion("taxista_rechazar_solicitud").get("viaje_id").getAsInt());
        assertTrue(solicitud.isFinishing());
        assertFalse(TaxistaService.solicitudActiva);
        assertFalse(sonando());
    }

    @Test
    public void dobleAtrasRechaza() {
        MapActivity map = abrirMapa();
        conectar(map);
        int id = pedirViaje("Zócalo 1, Centro");
        ViajeSolicitudActivity solicitud = pantallaDeSolicitud();
        // The first back press only warns; the second rejects.
        solicitud.onBackPressed();
        assertFalse(solicitud.isFinishing());
        solicitud.onBackPressed();
        assertEquals(id, esperarOperacion("taxista_rechazar_solicitud").get("viaje_id").getAsInt());
        assertTrue(solicitud.isFinishing());
    }

    @Test
    public void deslizarAcepta() {
        MapActivity map = abrirMapa();
        conectar(map);
        int id = pedirViaje("Zócalo 1, Centro");
        ViajeSolicitudActivity solicitud = pantallaDeSolicitud();
        // Sliding accepts the trip, returns to the map and clears the pending request id.
        deslizar(solicitud);
        assertEquals(id, esperarOperacion("taxista_aceptar_viaje").get("viaje_id").getAsInt());
        assertEquals(MapActivity.class.getName(), siguiente(solicitud));
        assertTrue(solicitud.isFinishing());
        assertTrue(TaxistaService.solicitudViajeId.isEmpty());
        esperar(() -> server.currentTrip() != null && server.currentTrip().get("estado").getAsInt() == 3);
    }

    @Test
    public void enSegundoPlanoNotificaYDescartarlaRechaza() throws Exception {
        iniciarSesion();
        // The service is started with no activity on screen, so requests go to notifications.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), TaxistaService.class).setAction(TaxistaService.ACTION_START));
        entregarServicios();
        esperar(() -> TaxistaService.isServiceConnected() && operacion("auth") != null);

        int id = pedirViaje("Zócalo 1, Centro");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is posted under its trip id.
        esperar(() -> shadowOf(manager).getNotification(id) != null);
        Notification notificacion = shadowOf(manager).getNotification(id);
        assertEquals("Solicitud de viaje", notificacion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zócalo 1, Centro", notificacion.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ViajeSolicitudActivity.class.getName(), shadowOf(notificacion.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        esperar(AppTestBase::sonando);

        // a second request: its own notification, one ringtone
        int otro = pedirViaje("Bellas Artes 2, Centro");
        esperar(() -> shadowOf(manager).getNotification(otro) != null);
        // The first notification still carries its own trip as JSON in the viaje extra of its
        // content intent.
        assertEquals(id, new Gson().fromJson(shadowOf(notificacion.contentIntent).getSavedIntent().getStringExtra("viaje"), Viaje.class).getId().intValue());
        esperar(AppTestBase::sonando);
        // The first ringtone's player has reached END once the second plays, so only one sounds.
        assertEquals(ShadowMediaPlayer.State.END, sonidos.get(0).getState());

        // Sending the delete intent stands for a swipe-away; it rejects the trip and silences the
        // ringtone.
        notificacion.deleteIntent.send();
        assertEquals(id, esperarOperacion("taxista_rechazar_solicitud").get("viaje_id").getAsInt());
        assertFalse(sonando());
        assertFalse(TaxistaService.solicitudActiva);
    }
}
