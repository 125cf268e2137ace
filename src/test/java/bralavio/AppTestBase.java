package bralavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bralavio.activities.LoginActivity;
import bralavio.activities.MapActivity;
import bralavio.activities.ViajeSolicitudActivity;
import bralavio.api.APIClient;
import bralavio.api.ApiSession;
import bralavio.service.TaxistaService;
import bralavio.slidetounlock.SlideLayout;
import bralavio.stub.DispatchServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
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

    private final List<ActivityController<? extends Activity>> pantallas = new ArrayList<>();

    /** Opens a screen as Android does (created, started, resumed, shown); it is taken down after the test. */
    protected <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(clase, intent).setup();
        pantallas.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T abrir(Class<T> clase) {
        return abrir(clase, null);
    }

    @After
    public void detenerHost() throws Exception {
        for (ActivityController<? extends Activity> controller : pantallas) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        if (TaxistaService.getInstance() != null) {
            // waits for the socket's close to reach the app, so that no event of this test reaches the next one
            boolean[] cerrado = {!TaxistaService.isServiceConnected()};
            BroadcastReceiver receptor = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getIntExtra("evento", 0) == TaxistaService.EVENTO.DESCONECTADO) cerrado[0] = true;
                }
            };
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receptor, new IntentFilter("taxista_service"));
            TaxistaService.getInstance().finishService();
            servicio.destroy();
            esperar(() -> cerrado[0]);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receptor);
        }
        server.shutdown();
        // the answers still on their way reach this test's screens, not the next test's
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        TaxistaService.solicitudViajeId.clear();
        TaxistaService.solicitudActiva = false;
    }

    /** Runs the main looper until the condition holds (answers arrive from other threads). */
    protected static void esperar(BooleanSupplier condicion) {
        for (int i = 0; i < 500; i++) {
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
    protected static boolean avanzar(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        return true;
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

    /** "title: text" of each dialog shown in the app's dialog_generic layouts, in order. */
    protected static List<String> dialogos() {
        List<String> textos = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView titulo = dialog.findViewById(R.id.txtTitleDialog);
            if (titulo != null) textos.add(titulo.getText() + ": " + ((TextView) dialog.findViewById(R.id.txtTextDialog)).getText());
        }
        return textos;
    }

    /** The latest of dialogos(), or null. */
    protected static String dialogo() {
        List<String> textos = dialogos();
        return textos.isEmpty() ? null : textos.get(textos.size() - 1);
    }

    /** Signs in and opens the map as the launcher does, with the map ready and its start-up checks run. */
    protected MapActivity abrirMapa() {
        Intent intent = shadowOf(iniciarSesion()).getNextStartedActivity();
        MapActivity map = abrir(MapActivity.class, intent);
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

    private static ServiceController<TaxistaService> servicio;

    /** Android's part: hands each startService intent to TaxistaService, creating it first and destroying it once stopped. */
    protected static void entregarServicios() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (TaxistaService.getInstance() == null) servicio = Robolectric.buildService(TaxistaService.class, intent).create();
            TaxistaService.getInstance().onStartCommand(intent, 0, 1);
            if (shadowOf(TaxistaService.getInstance()).isStoppedBySelf()) servicio.destroy();
        }
    }

    /** Starts the service from the map (its start-up or its switch) and waits until the socket is signed in. */
    protected void conectar(MapActivity map) {
        entregarServicios();
        if (!TaxistaService.isServiceActive()) {
            map.findViewById(R.id.switchTaxistaService).performClick();
            esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            entregarServicios();
        }
        // signed in: the server has taken the socket's session
        esperar(() -> TaxistaService.isServiceConnected() && operacion("auth") != null && "Conectado".equals(texto(map, R.id.lblEstadoConexion)));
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

    /** A request from the seeded passenger near the driver. */
    protected int pedirViaje(String origen) {
        return server.requestTrip(19.4320, -99.1330, origen, 19.4400, -99.1400, "Reforma 1, Juárez", null, 0, false);
    }

    /** The request screen that the service opened in the foreground. */
    protected ViajeSolicitudActivity pantallaDeSolicitud() {
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViajeSolicitudActivity.class.getName(), intent.getComponent().getClassName());
        // the driver answers once the screen is up and the ringtone plays
        esperar(AppTestBase::sonando);
        return abrir(ViajeSolicitudActivity.class, intent);
    }

    /** The driver drags the request screen's slider to its end. */
    protected static void deslizar(ViajeSolicitudActivity solicitud) {
        shadowOf(Looper.getMainLooper()).idle();
        SlideLayout slide = solicitud.findViewById(R.id.slide2);
        View handle = solicitud.findViewById(R.id.slide_child);
        assertTrue(handle.getWidth() > 0);
        float y = handle.getTop() + handle.getHeight() / 2f;
        tocar(slide, MotionEvent.ACTION_DOWN, handle.getLeft() + handle.getWidth() / 2f, y);
        tocar(slide, MotionEvent.ACTION_MOVE, slide.getWidth() - 1, y);
        tocar(slide, MotionEvent.ACTION_UP, slide.getWidth() - 1, y);
    }

    private static void tocar(View view, int accion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, accion, x, y, 0));
    }

    /** The last event of that type that the server recorded, or null. */
    protected JsonObject evento(String tipo) {
        JsonObject ultimo = null;
        for (JsonObject e : server.events()) if (tipo.equals(e.get("type").getAsString())) ultimo = e;
        return ultimo;
    }

    /** The last operation of that name that the server received on the socket, or null. */
    protected JsonObject operacion(String nombre) {
        JsonObject ultima = null;
        for (JsonObject e : server.events()) {
            if ("socket".equals(e.get("type").getAsString()) && nombre.equals(e.get("operation").getAsString())) ultima = e;
        }
        return ultima;
    }

    protected JsonObject esperarOperacion(String nombre) {
        esperar(() -> operacion(nombre) != null);
        return operacion(nombre);
    }

    /** Whether the last sound the app made is playing. */
    protected static boolean sonando() {
        return !sonidos.isEmpty() && sonidos.get(sonidos.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** The class name of the activity started last by the given one, or null. */
    protected static String siguiente(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
