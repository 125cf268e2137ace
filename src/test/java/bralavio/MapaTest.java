package bralavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import bralavio.activities.MapActivity;
import bralavio.service.TaxistaService;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J5 the map's start-up, J6 the map following the driver and the theme.
 */
public class MapaTest extends AppTestBase {

    @Test
    public void alAbrirComprueba() {
        MapActivity map = abrirMapa();
        // With the seeded account the credits panel reads 4, which falls inside the warning range,
        // so both the dialog and the notification below are expected.
        esperar(() -> "4".equals(texto(map, R.id.panelViajesDisponibles)));
        assertTrue(dialogos().stream().anyMatch(d -> d.startsWith("Optimización bateria: ")));
        assertTrue(dialogos().contains("Viajes Restantes: 4: Te quedan pocos viajes, realiza tu recarga"));
        NotificationManager notificaciones = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Viajes restantes: 4", shadowOf(notificaciones).getNotification(0).extras.getString("android.title"));
        esperar(() -> "4.8★".equals(texto(map, R.id.lblCalificacion)));
        assertEquals(View.VISIBLE, map.findViewById(R.id.btnAlertaPanico).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.btnAlertaPanicoC4).getVisibility());
        // The fare kept in preferences is compared with a tolerance of 0.0001, since it is stored
        // as a float.
        assertEquals(0.109f, map.getSharedPreferences("app_prefer", Context.MODE_PRIVATE).getFloat("tarjeta_tarifa", 0), 0.0001);
        // with credits the service is started
        assertEquals(TaxistaService.ACTION_START, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        assertEquals(View.VISIBLE, map.findViewById(R.id.toolbarMensajeWifi).getVisibility());
        // The Wi-Fi bar is hidden by work the map posted with a delay; moving the looper clock
        // 7000 ms runs it.
        avanzar(7000);
        assertEquals(View.GONE, map.findViewById(R.id.toolbarMensajeWifi).getVisibility());
    }

    @Test
    public void versionAntiguaPideActualizarYBotonC4() {
        // The server now demands version 2.0 and enables the C4 button; the test expects the app
        // to judge itself too old, show the update dialog and swap the panic buttons.
        server.set("version_minima", new JsonPrimitive("2.0"));
        server.set("botonC4", new JsonPrimitive(true));
        MapActivity map = abrirMapa();
        esperar(() -> dialogos().stream().anyMatch(d -> d.startsWith("Tu app es una version Antigua")));
        esperar(() -> map.findViewById(R.id.btnAlertaPanicoC4).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, map.findViewById(R.id.btnAlertaPanico).getVisibility());
        // 200 ms later the map asks the service to stop instead of starting it.
        avanzar(200);
        assertEquals(TaxistaService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void avisoDeCreditosSoloDeUnoACinco() {
        // With 6 credits, one above the range, no "Viajes Restantes" warning may appear.
        server.set("creditos", new JsonPrimitive(6));
        MapActivity map = abrirMapa();
        esperar(() -> "6".equals(texto(map, R.id.panelViajesDisponibles)));
        assertTrue(dialogos().stream().noneMatch(d -> d.startsWith("Viajes Restantes")));

        // A second map in the same test signs in again, so the server's new credit count of 0 is
        // read afresh.
        server.set("creditos", new JsonPrimitive(0));
        MapActivity sinCreditos = abrirMapa();
        esperar(() -> "0".equals(texto(sinCreditos, R.id.panelViajesDisponibles)));
        assertTrue(dialogos().stream().anyMatch(d -> d.startsWith("¡No tienes viajes disponibles!")));
        Intent ultimo = null;
        // Every started-service intent is drained and only the last is kept, so earlier ones, such
        // as any from the first map, are skipped; the last must be a stop.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) ultimo = i;
        assertEquals(TaxistaService.ACTION_STOP, ultimo.getAction());
        assertTrue(dialogos().stream().noneMatch(d -> d.startsWith("Viajes Restantes")));
    }

    @Test
    public void elMapaSigueAlTaxista() {
        MapActivity map = abrirMapa();
        GoogleMap googleMap = mapa(map);
        ubicar(19.4300, -99.1300);
        Marker taxi = googleMap.getMarkers().get(0);
        // The first fix creates the taxi marker with its own icon and moves the camera to zoom 15.
        assertEquals(R.drawable.taxi_marker, taxi.getIcon().getResourceId());
        assertEquals(19.43, taxi.getPosition().latitude, 1e-9);
        assertEquals(15, googleMap.getCameraPosition().zoom, 0);

        ubicar(19.4310, -99.1290);
        // The second fix moves the same marker rather than adding one.
        assertEquals(1, googleMap.getMarkers().size());
        assertEquals(19.431, taxi.getPosition().latitude, 1e-9);
        // The step is 0.001 degrees north and 0.001 degrees east, and the camera turns to 45
        // degrees.
        assertEquals(45, googleMap.getCameraPosition().bearing, 0.1);

        // The camera is zoomed out to 3 so the geolocate button's return to zoom 15, centred on
        // the last fix, can be seen.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(taxi.getPosition(), 3));
        map.findViewById(R.id.btnGeolocate).performClick();
        assertEquals(15, googleMap.getCameraPosition().zoom, 0);
        assertEquals(19.431, googleMap.getCameraPosition().target.latitude, 1e-9);

        // straight north
        ubicar(19.4320, -99.1290);
        // Only latitude changes from the previous fix, so the bearing goes to 0.
        assertEquals(0, googleMap.getCameraPosition().bearing, 0.1);
    }

    @Test
    public void unaUbicacionAntesDelMapaSeGuarda() throws Exception {
        Intent intent = shadowOf(iniciarSesion()).getNextStartedActivity();
        // Visible is not called yet, so the map fragment has not handed over its map when the fix
        // arrives.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).create().start().resume();
        // a quick fix reaches the location callback before the map fragment hands over its map
        Field callback = MapActivity.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.4300);
        fix.setLongitude(-99.1300);
        ((LocationCallback) callback.get(controller.get())).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        MapActivity map = controller.visible().get();
        GoogleMap googleMap = mapa(map);
        // Once the map is ready the camera centres on the fix that came before it.
        assertEquals(19.43, googleMap.getCameraPosition().target.latitude, 1e-9);
        ubicar(19.4310, -99.1290);
        assertEquals(19.431, googleMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        // This controller was not opened through abrir, so the test takes it down itself.
        controller.pause().stop().destroy();
    }

    @Test
    public void temaOscuroSeGuardaYUsaElEstiloNocturno() {
        MapActivity map = abrirMapa();
        // The default theme sets no map style.
        assertNull(mapa(map).getMapStyle());
        map.findViewById(R.id.temaColor).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the theme list is picked, and the value 1 is expected to be saved.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's button posted for the current time, before preferences are read.
        avanzar(0);
        assertEquals(1, map.getSharedPreferences("theme_mode", Context.MODE_PRIVATE).getInt("theme_mode", 0));

        // A new map reads the saved theme, shows "Oscuro" and applies a night map style.
        MapActivity oscuro = abrir(MapActivity.class);
        assertEquals("Oscuro", texto(oscuro, R.id.txtTema));
        esperar(() -> mapa(oscuro) != null);
        assertNotNull(mapa(oscuro).getMapStyle());

        // accepted without a tap, the saved theme stays
        oscuro.findViewById(R.id.temaColor).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        avanzar(0);
        // The same preference file is read through the first map's context; it still holds 1.
        assertEquals(1, map.getSharedPreferences("theme_mode", Context.MODE_PRIVATE).getInt("theme_mode", 0));
    }
}
