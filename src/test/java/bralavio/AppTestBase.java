package bralavio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bralavio.activities.LoginActivity;
import bralavio.activities.MapActivity;
import bralavio.api.APIClient;
import bralavio.api.ApiSession;
import bralavio.service.TaxistaService;
import bralavio.stub.DispatchServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.squareup.picasso.PicassoProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for every test: the stand-in server on 127.0.0.1 with APIClient pointed at it,
 * the permissions a user grants, Picasso's provider, and waiting for answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected DispatchServer server;

    @Before
    public void iniciarHost() throws Exception {
        server = new DispatchServer();
        server.start();
        APIClient.URL = server.url();
        APIClient.URL_WSS = server.wsUrl();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PicassoProvider.class);
        sonidos.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sonidos.add(shadow));
        for (int sonido : new int[] {R.raw.ringtone, R.raw.cancelar}) {
            Uri uri = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + sonido);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    /** The media players the app made, in order. */
    protected static final List<ShadowMediaPlayer> sonidos = new CopyOnWriteArrayList<>();

    @After
    public void detenerHost() throws Exception {
        if (TaxistaService.getInstance() != null) {
            TaxistaService.getInstance().finishService();
            servicio.destroy();
        }
        TaxistaService.solicitudViajeId.clear();
        TaxistaService.solicitudActiva = false;
        server.shutdown();
    }

    /** Runs the main looper until the condition holds (answers arrive from other threads). */
    protected static void esperar(BooleanSupplier condicion) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("no llegó a tiempo", condicion.getAsBoolean());
    }

    /** Moves the main looper's clock, running what was posted for that time. */
    protected static void avanzar(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Signs in with the seeded account through the login screen. */
    protected LoginActivity iniciarSesion() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        escribir(login, R.id.txtEmail, "juan@example.com");
        escribir(login, R.id.txtPassword, "taxi1234");
        login.findViewById(R.id.btnLogin).performClick();
        esperar(() -> ApiSession.getAuthToken() != null);
        // finished: Android takes it down
        controller.pause().stop().destroy();
        return login;
    }

    protected static void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    protected static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    protected static String texto(Activity activity, int id) {
        return texto(activity.getWindow().getDecorView(), id);
    }

    /** The text of the latest dialog in the app's dialog_generic layout. */
    protected static String dialogo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.txtTitleDialog)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.txtTextDialog)).getText();
    }

    /** Signs in and opens the map as the launcher does, with the map ready and its start-up checks run. */
    protected MapActivity abrirMapa() {
        iniciarSesion();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        avanzar(1000);
        esperar(() -> mapa(map) != null);
        return map;
    }

    /** The map that the map fragment hands out. */
    protected static GoogleMap mapa(MapActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Android's part: hands each startService intent to TaxistaService, creating it first. */
    protected static void entregarServicios() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (TaxistaService.getInstance() == null) servicio = Robolectric.buildService(TaxistaService.class, intent).create();
            TaxistaService.getInstance().onStartCommand(intent, 0, 1);
            if (shadowOf(TaxistaService.getInstance()).isStoppedBySelf()) servicio.destroy();
        }
    }

    private static ServiceController<TaxistaService> servicio;

    /** Starts the service from the map's switch and waits until the socket is signed in. */
    protected void conectar(MapActivity map) {
        entregarServicios();
        if (!TaxistaService.isServiceActive()) {
            map.findViewById(R.id.switchTaxistaService).performClick();
            esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            entregarServicios();
        }
        esperar(() -> TaxistaService.isServiceConnected() && "Conectado".equals(texto(map, R.id.lblEstadoConexion)));
    }

    private static long fixes = 0;

    /** A GPS fix from the device, later than the previous one by more than any update interval. */
    protected static void ubicar(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(++fixes * 60_000_000_000L);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class name of the activity started last by the given one, or null. */
    protected static String siguiente(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
