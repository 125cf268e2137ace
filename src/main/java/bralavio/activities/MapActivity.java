/*
 * Runs the driver's main screen: a Google map that follows the device, a side menu, and panels
 * that change with the state of the active trip. TaxistaService events arrive through a local
 * broadcast receiver registered in onStart. setViajeActivo turns each trip into a panel through
 * showView, plus map markers and a server-drawn route. onResume re-reads the service's current
 * trip, so changes sent while the screen was stopped still appear. Taps go through onClick, which
 * forwards trip commands to TaxistaService only while it reports a connection and otherwise shows
 * a no-connection dialog. APIClient calls fetch remaining credits, the driver's rating, the card
 * rate, the minimum version and routes, and update views from their callbacks.
 */
package bralavio.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bralavio.R;
import bralavio.api.APIClient;
import bralavio.api.ApiSession;
import bralavio.dialogs.FinalizarTaximetroDialog;
import bralavio.dialogs.GenericDialog;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;
import bralavio.models.Taxi;
import bralavio.models.Usuario;
import bralavio.models.Viaje;
import bralavio.service.TaxistaService;
import bralavio.util.Dialogs;
import bralavio.util.GoogleMapDirections;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Registered as its own OnMapReadyCallback in initMap, so the map arrives later in onMapReady. It
 * is also the View.OnClickListener whose onClick dispatches taps by view id. The marker helpers
 * poll map and lastLocation from background threads and post their map changes back with
 * runOnUiThread.
 */
public class MapActivity extends AppCompatActivity
        implements OnMapReadyCallback, View.OnClickListener {
    private static final String TAG = "MapActivity";

    /**
     * Request codes passed to startActivityForResult by cotizar and cancelarViaje.
     * onActivityResult matches them together with RESULT_OK, either to start a quoted trip or to
     * reset the arrival button.
     */
    private static final int REQUEST_COTIZACION = 154, REQUEST_CANCELAR_MOTIVO = 155;

    /**
     * Symbols with '.' forced as the decimal separator, so formato1 prints the same whatever the
     * device locale. The pattern '#.00' keeps two decimals and drops a leading zero: 89.1 prints
     * as 89.10 and 0.5 as .50. It formats only the card totals; cash totals use the raw fare value
     * or String.format.
     */
    private DecimalFormatSymbols separadoresPersonalizados;
    private DecimalFormat formato1;
    private View mapView;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Latest location fix, package-visible like map and myLocationMarker, and null until a fix has
     * been stored. cotizar, the panic alert, loadMyMapLocation and the marker helpers read it, and
     * the helpers wait for it before drawing.
     */
    Location lastLocation;
    /**
     * Set once in onMapReady and null before that. The methods here that touch it either check for
     * null or, like the marker helpers, wait until it is set.
     */
    GoogleMap map;
    private DrawerLayout drawerLayout;
    private LinearLayout barraViajeActivo, avisoCupon;
    private TextView avisoCuponTxt;
    private ImageView formaPagoViaje;
    private TextView lblEstadoConexion, lblViajeAceptadoCliente, lblViajeOrigen, lblViajeDestino,
            lblViajeIniciadoClienteNombre, lblViajeIniciadoDestino, lblViajeIniciadoOrigen, lblViajesDisponibles, lblViajesDisponibles2,
            lblCalificacionViajes, lblCalificacionViajes2, txtCalificacionNav,
            txtViajesDisponibles, lblFinalizadoDisponibles, lblCalificacion ,lblViajeTotal;
    private CircleImageView imgViajeAceptadoFoto, lblViajeIniciadoClienteFoto;
    private ImageView star1, star2, star3, star4, star5;
    private EditText txtComentarioFinalizado;

    private Button btnLlegue;
    /**
     * Trip last rendered as finished (state 6). calificarViaje sends the rating for its id, so the
     * finished panel's OK button relies on this being set first.
     */
    private Viaje ultimoViajeFinalizado = null;
    /**
     * calificacionFinal holds the star count picked on the finished panel and is reset to 5 for
     * each finished trip; calificarViaje sends 0 as the text null. paradaBandera is 1 only between
     * confirming the next stop in siguienteParada and the next VIAJE_INFO broadcast, which redraws
     * the stop and resets it to 0.
     */
    private int calificacionFinal,paradaBandera;
    Marker myLocationMarker;
    /**
     * Created on first use by the marker helpers and afterwards hidden, shown and moved, so the
     * markers are reused rather than recreated.
     */
    private Marker destinoMarker, origenMarker;
    private ArrayList<Marker> listaParadas = new ArrayList<>();
    /**
     * The single route line on the map. limpiarDestino and limpiarOrigen both remove it and
     * trazarRuta replaces it, so drawing a route to the origin erases one to the destination, and
     * the other way round.
     */
    private Polyline rutaMapa;
    /**
     * Last bottom padding requested, in dp. setMapPadding stores it even while map is null, so
     * onMapReady can apply it once the map exists.
     */
    private float mapPaddingBottom = 0;
    /**
     * Which panel set showView applied last. It starts at 0, which matches none of the three
     * constants, so the first showView call always lays out its panels.
     */
    private int activeView;
    private static final int
            ACTIVE_VIEW_MAP = 953,
            ACTIVE_VIEW_INICIADO = 124,
            ACTIVE_VIEW_ACEPTADO = 864;

    private SharedPreferences appPreferences,sharedPreferences;

    /**
     * Trip state last handled by setViajeActivo, or null when no trip is active. A repeated update
     * in the same state skips the re-render.
     */
    private Integer viajeActivoEstado = null;

    /**
     * interactionsBlock makes onClick ignore taps for a few seconds after a trip start.
     * llegarIniciar is the step of the arrival button: false means the next tap reports arrival,
     * true means it starts the trip.
     */
    private boolean interactionsBlock = false, llegarIniciar=false;

    float rotation = 0;
    /**
     * True when a low-credit alert may be shown. actualizarViajesDisponibles clears it after
     * alerting, and a finished trip sets it again, so the alert fires at most once between
     * finished trips.
     */
    private Boolean mostrarPocosViajes;
    /**
     * Counts taps on the C4 panic button. onClick opens its confirmation on the third tap and
     * resets the count to 0.
     */
    private int contadorBotonPanico;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // usuario no hizo login
        if (ApiSession.getAuthToken() == null) {
            // mostrar activity login y cerramos mapActivity
            Intent loginIntent = new Intent(MapActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            // Stopping here matters because the rest of onCreate reads the session, for example
            // setTaxistaInfo through ApiSession.getUsuario().
            finish();
            return;
        }

        Nammu.init(this);

        // Without fine location permission, the user is sent to AvisoUbicacionSegundoPlano and
        // this activity finishes before the map or views are set up.
        if (!Nammu.checkPermission(ACCESS_FINE_LOCATION)) {
            Intent avisoIntent = new Intent(MapActivity.this, AvisoUbicacionSegundoPlano.class);
            startActivity(avisoIntent);
            finish();
            return;
        }

        // A notification launch carries tipo=notificacion plus id, titulo, descripcion and
        // datetime. These are forwarded to NotificacionDetalleActivity, with id parsed to an int
        // and datetime renamed fecha. Removing tipo afterwards keeps the same check in onResume,
        // which runs right after onCreate, from opening the detail a second time.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("tipo") != null
                && getIntent().getExtras().getString("tipo").equals("notificacion")) {

            Intent intent = new Intent(MapActivity.this, NotificacionDetalleActivity.class);

            intent.putExtra("id", Integer.parseInt(getIntent().getExtras().getString("id")));
            intent.putExtra("titulo", getIntent().getExtras().getString("titulo"));
            intent.putExtra("descripcion", getIntent().getExtras().getString("descripcion"));
            intent.putExtra("fecha", getIntent().getExtras().getString("datetime"));

            startActivity(intent);
            getIntent().removeExtra("tipo");
        }

        // getMapAsync returns at once, so map stays null until onMapReady; nothing below may
        // assume it is set.
        initFirebase();
        initMap();

        drawerLayout = findViewById(R.id.drawer_layout);
        lblEstadoConexion = findViewById(R.id.lblEstadoConexion);

        lblViajeTotal = findViewById(R.id.viajeTotal);

        imgViajeAceptadoFoto = findViewById(R.id.imgViajeAceptadoFoto);
        lblViajeAceptadoCliente = findViewById(R.id.lblViajeAceptadoCliente);
        lblViajeOrigen = findViewById(R.id.lblDireccionOrigen);
        lblViajeDestino = findViewById(R.id.lblDireccionDestino);

        lblViajeIniciadoClienteFoto = findViewById(R.id.viajeIniciadoClienteFoto);
        lblViajeIniciadoClienteNombre = findViewById(R.id.viajeIniciadoClienteNombre);
        lblViajeIniciadoDestino = findViewById(R.id.lblDireccionDestinoIniciado);
        lblViajeIniciadoOrigen = findViewById(R.id.lblDireccionOrigenIniciado);

        txtViajesDisponibles = findViewById(R.id.panelViajesDisponibles);
        lblCalificacionViajes = findViewById(R.id.lblCalificacionViajes);
        lblViajesDisponibles = findViewById(R.id.lblViajesDisponibles);

        lblCalificacionViajes2 = findViewById(R.id.lblCalificacionViajes2);
        lblViajesDisponibles2 = findViewById(R.id.lblViajesDisponibles2);
        lblFinalizadoDisponibles = findViewById(R.id.viajeFinalizadoViajesDisponibles);
        txtCalificacionNav = findViewById(R.id.navMenuCalificacion);
        lblCalificacion = findViewById(R.id.lblCalificacion);

        star1 = findViewById(R.id.viajeFinalizadoStar1);
        star2 = findViewById(R.id.viajeFinalizadoStar2);
        star3 = findViewById(R.id.viajeFinalizadoStar3);
        star4 = findViewById(R.id.viajeFinalizadoStar4);
        star5 = findViewById(R.id.viajeFinalizadoStar5);

        txtComentarioFinalizado = findViewById(R.id.comentarioFinalizado);

        btnLlegue = findViewById(R.id.btnIniciarViaje);

        avisoCupon = findViewById(R.id.cuponAviso);
        avisoCuponTxt = findViewById(R.id.txtDiscountCupon);
        formaPagoViaje = findViewById(R.id.formaPagoViaje);
        barraViajeActivo = findViewById(R.id.barraViajeActivo);

        separadoresPersonalizados = new DecimalFormatSymbols();
        separadoresPersonalizados.setDecimalSeparator('.');
        formato1 = new DecimalFormat("#.00",separadoresPersonalizados);



        // Root view of the map fragment, kept for setLightStatusBar when onMapReady applies the
        // day style.
        mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();

        paradaBandera = 0;
        contadorBotonPanico=0;

        mostrarPocosViajes=true;


        // app_prefer holds tarjeta_tarifa, the comision_tarjeta value saved by
        // actualizarCalificacionMenu and read wherever a card total is shown.
        appPreferences = getSharedPreferences("app_prefer",MODE_PRIVATE);
        // aplicar el tema guardado (modo oscuro / claro)
        sharedPreferences = getSharedPreferences("theme_mode",MODE_PRIVATE);
        // Saved theme: 1 forces dark and 2 forces light. 0, the default, sets nothing here, so
        // night mode stays as it already is. switchNightMode writes the same numbers.
        int mode = sharedPreferences.getInt("theme_mode", 0);
        if(mode == 1){
            // setDefaultNightMode is called only when the value would change, since changing it
            // can recreate running activities.
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            ((TextView) findViewById(R.id.txtTema)).setText("Oscuro");
        }
        if(mode == 2){
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            ((TextView) findViewById(R.id.txtTema)).setText("Claro");
        }


        setTaxistaInfo();

        // verificar si hay una nueva version
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                comprobarVersion();
                actualizarCalificacionMenu();
            }
        }, 1000);




        // poner dialogo para optimizacion de uso de bateria por android
        // para que siga la app trabajando en segundo plano
        checkOptimization();


        //quitana mensaje del wifi despues de un timpo
        quitarMensajeWifi();

        transparentStatusAndNavigation();
    }




    /**
     * Makes the status bar see-through so the map draws behind it. API 19 and 20 use the
     * translucent-status window flag. From API 21 that flag is cleared again, the status bar
     * colour is set to transparent and the navigation bar to black.
     */
    private void transparentStatusAndNavigation() {
        //make fully Android Transparent Status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lays content out under the status bar while
            // keeping the insets steady as bars show and hide.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.BLACK);

        }
    }

    /**
     * Adds the light-status-bar flag to the view's existing flags so status icons turn dark over a
     * light background; below API 23 it does nothing. onMapReady calls it on the map view only for
     * the day style.
     */
    public static void setLightStatusBar(@NonNull View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
        }
    }

    /**
     * Sets or clears the given bits in the window's layout flags. setAttributes then writes the
     * params back so the change takes effect.
     */
    private void setWindowFlag(final int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // iniciar solicitar actualizacion de ubicacion
        checkGPS();
            // iniciar solicitar localizacion en background
            startLocationUpdates();
            // mover mapa a mi posicion
            loadMyMapLocation();
            //refrescar viaje activo
            if (TaxistaService.isServiceConnected()) {
                // The receiver is not registered while the screen is stopped, so events sent
                // meanwhile are lost. Re-reading the service's current trip here brings the panels
                // back in line, but only when the service reports a connection.
                mostrarServicioConectado();
                setViajeActivo(TaxistaService.getViajeActivo());
            }

        // Repeats the notification check from onCreate for intents that arrive through onNewIntent
        // while the activity already exists. tipo is removed once handled, so the same intent is
        // not acted on twice.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("tipo") != null
                && getIntent().getExtras().getString("tipo").equals("notificacion")) {

            Intent intent = new Intent(MapActivity.this, NotificacionDetalleActivity.class);

            intent.putExtra("titulo", getIntent().getExtras().getString("titulo"));
            intent.putExtra("id", Integer.parseInt(getIntent().getExtras().getString("id")));
            intent.putExtra("descripcion", getIntent().getExtras().getString("descripcion"));
            intent.putExtra("fecha", getIntent().getExtras().getString("datetime"));

            startActivity(intent);
            getIntent().removeExtra("tipo");
        }

        // para que no se apague la pantalla
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Replaces the stored intent so that onResume, which runs next, reads the new notification
     * extras instead of the ones that started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }


    @Override
    protected void onPause() {
        // Paired with onResume: location updates and the keep-screen-on flag are active only while
        // the activity is in the foreground.
        super.onPause();
        // detener solicitar actualizacion de ubicacion
        stopLocationUpdates();

        // para que se pueda apagar la pantalla
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }



    /**
     * Fetches this device's Firebase messaging token asynchronously and sends it to the server
     * through APIClient. The listener is tied to this activity, so it is dropped if the activity
     * stops first.
     */
    private void initFirebase() {
        // obtener Token FirebaseCloudMessaging del dispositivo
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
            String mToken = instanceIdResult.getToken();
            // log firebase token for debbuging
            Log.d("firebase_token", mToken);
            // guardar token en servidor
            APIClient.actualizarFirebaseToken(mToken);
        });
    }

    /**
     * Asks the map fragment for its map; the result comes to onMapReady on this activity.
     */
    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Fills the side menu and header with the driver's name, photo, site and plates from
     * ApiSession. A null site or plates value leaves that label with its layout text. Picasso
     * loads the same photo twice, resized to 100 px for the menu and 94 px for the header.
     */
    void setTaxistaInfo() {
        Usuario taxista = ApiSession.getUsuario();
        Taxi taxi = ApiSession.getTaxi();


        // NOMBRE
        ((TextView) findViewById(R.id.navMenuNombre)).setText(taxista.getNombreCompleto());
        ((TextView) findViewById(R.id.lblNombreTaxista)).setText(taxista.getNombreCompleto());

        // SITIO
        if (taxi.getSitio() != null) {
            ((TextView) findViewById(R.id.navMenuSitio)).setText("Sitio: " + taxi.getSitio());
        }

        if (taxi.getPlacas() != null) {
            ((TextView) findViewById(R.id.navMenuPlacas)).setText("Placas: " + taxi.getPlacas());
            ((TextView) findViewById(R.id.lblPlacas)).setText(taxi.getPlacas());
        }

        // FOTO
        ImageView navMenuFoto = findViewById(R.id.navMenuFotoTaxista);
        ImageView imgFotoTaxista = findViewById(R.id.imgFotoTaxista);
        Picasso.get().load(taxista.getFoto()).resize(100, 100).centerCrop().into(navMenuFoto);

        Picasso.get().load(taxista.getFoto()).resize(94, 94).centerCrop().into(imgFotoTaxista);
    }

    /**
     * Runs onGranted at once if fine location is already granted. Otherwise it asks through Nammu
     * and runs onGranted only from permissionGranted; a refusal drops the action without feedback.
     * Nammu's callbacks depend on onRequestPermissionsResult forwarding results to it.
     */
    private void checkLocationPermissions(Runnable onGranted) {
        if (Nammu.checkPermission(ACCESS_FINE_LOCATION) == false) {
            Nammu.askForPermission(this, ACCESS_FINE_LOCATION, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    onGranted.run();
                }

                @Override
                public void permissionRefused() {

                }
            });
        } else {
            onGranted.run();
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        checkLocationPermissions(() -> {
            // Runs only once permission is granted, so fusedLocationClient and locationCallback
            // stay null until then.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            LocationRequest locationRequest = LocationRequest.create();
            // Asks for high-accuracy fixes about every 10 s, but accepts them as often as every 5
            // s when they are available sooner.
            locationRequest.setInterval(10000); // update location every N aprox
            locationRequest.setFastestInterval(5000); // set the maximun update location
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            if (lastLocation == null) {
                                // mover mapa a mi posicion
                                lastLocation = location;
                                loadMyMapLocation();
                            }
                            rotarCamara(rotationTaxi(lastLocation,location),
                                    new LatLng(location.getLatitude(), location.getLongitude()));
                            lastLocation = location;

                        }
                    }
                }
            };
            locationCallback = new TaxiLocationCallback(this);
            // A null looper delivers callbacks on the calling thread's looper, the main thread
            // here. The callback object is kept in locationCallback so that stopLocationUpdates
            // removes the same one.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
        });
    }

    final void rotarCamara(float rotacion, LatLng location){
        // A fix can arrive before onMapReady; the camera follows once the map is there.
        if (map == null) return;

        // Zoom 15 matches loadMyMapLocation. Tilt 0 keeps the view flat while the bearing turns it
        // to the heading.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(location)
                .zoom(15)
                .bearing(rotacion)
                .tilt(0)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Heading in degrees from the previous location to the new one, used as the camera bearing.
     * The sign of the longitude change picks the base (90 or 270), and the arctangent of the
     * latitude/longitude ratio is subtracted from it. Example: moving with equal positive deltas
     * gives atan(1) = 45 and 90 - 45 = 45; equal negative deltas give 270 - 45 = 225. With no
     * longitude change it is 0 (north, also when standing still) or 180 (south).
     */
    final float rotationTaxi(Location lastLocation, Location location){
        double dLat = location.getLatitude() - lastLocation.getLatitude();
        double dLong = location.getLongitude() - lastLocation.getLongitude();

        float azimut;
        if(dLong > 0) azimut = 90.0f;
        else if(dLong < 0) azimut = 270.0f;
        else return dLat < 0 ? 180.0f : 0.0f;

        // With dLong positive, the arctangent lies between -90 and 90, so the result falls between
        // 0 and 180; with dLong negative it falls between 180 and 360. Example: dLat 1 and dLong
        // -1 give atan(-1) = -45, and 270 + 45 = 315.
        return azimut - (float) Math.toDegrees(Math.atan(dLat/dLong));
    }

    void stopLocationUpdates() {
        // Removes the callback registered by startLocationUpdates, which must have created
        // fusedLocationClient first.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    private void loadMyMapLocation() {
        // Called from onMapReady, onResume and the geolocate button, and does nothing until both a
        // map and a fix exist. Because onMapReady calls it, a fix that arrived before the map
        // still gets centred.
        if (map != null && lastLocation != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 15));
        }
    }

    /**
     * Switches the driver service on or off from its current state. Starting waits for location
     * permission; stopping updates the switch at once. The switch shows active before the
     * service's AUTH broadcast marks it connected.
     */
    private void toggleTaxistaService() {

        if (TaxistaService.isServiceActive() == false) {
            // verificar permisos de localizacion y cuando se acepta, iniciar servicio taxista
            checkLocationPermissions(() -> {
                mostrarSwitchTaxistaServicio(true);
                startTaxistaService();
            });
        } else {
            mostrarSwitchTaxistaServicio(false);
            stopTaxistaService();
        }
    }

    private void toggleTaxistaServicePress() {
        // Handles a tap on the service switch. When the service is off, it does not start it
        // directly: it asks the server for remaining trips, and actualizarViajesDisponibles starts
        // it only if the account is not disabled. When the service is on, it stops it.
        if (TaxistaService.isServiceActive() == false) {
            // verificar permisos de localizacion y cuando se acepta, consultar viajes disponibles
            checkLocationPermissions(() -> {
                actualizarViajesDisponibles();
            });
        } else {
            mostrarSwitchTaxistaServicio(false);
            stopTaxistaService();
        }
    }

    private void mostrarSwitchTaxistaServicio(boolean activo) {
        if (activo) {
            // Active shows a yellow line and the active half of the switch; inactive shows a gray
            // line and the inactive half.
            findViewById(R.id.switchServiceLineColor).setBackgroundResource(R.drawable.bg_darkyellow_round);
            findViewById(R.id.switchServiceActive).setVisibility(View.VISIBLE);
            findViewById(R.id.switchServiceInactive).setVisibility(View.GONE);
        } else {
            findViewById(R.id.switchServiceLineColor).setBackgroundResource(R.drawable.bg_gray_round);
            findViewById(R.id.switchServiceActive).setVisibility(View.GONE);
            findViewById(R.id.switchServiceInactive).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection badge: yellow with black text for conectado, red with white text for desconectado
     * below. The AUTH and DESCONECTADO broadcasts drive these two.
     */
    private void mostrarServicioConectado() {
        lblEstadoConexion.setBackgroundResource(R.drawable.bg_yellow_halfround);
        lblEstadoConexion.setTextColor(getColor(R.color.colorTextBlack));
        lblEstadoConexion.setText(getString(R.string.conectado));
    }

    private void mostrarServicioDesconectado() {
        lblEstadoConexion.setBackgroundResource(R.drawable.bg_red_halfround);
        lblEstadoConexion.setTextColor(getColor(R.color.colorTextWhite));
        lblEstadoConexion.setText(getString(R.string.desconectado));
    }

    private void confirmarCerrarSesion() {
        // Built on the shared dialog_generic layout, the same pattern used for finishing a trip,
        // next stop, panic, battery and fare release. Title, text and accept label are set; accept
        // runs the action and cancel only dismisses.
        Dialog ConfirmarCerrarSesion = new Dialog(MapActivity.this, R.style.Theme_Dialog_Translucent);
        ConfirmarCerrarSesion.setContentView(R.layout.dialog_generic);
        ((TextView) ConfirmarCerrarSesion.findViewById(R.id.txtTitleDialog)).setText("Cerrar Sesion");
        ((TextView) ConfirmarCerrarSesion.findViewById(R.id.txtTextDialog)).setText(R.string.confirm_logout);
        ((Button) ConfirmarCerrarSesion.findViewById(R.id.btnAceptarGenericDialog)).setText("Cerrar");
        ConfirmarCerrarSesion.findViewById(R.id.btnAceptarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrarSesion();
                ConfirmarCerrarSesion.dismiss();
            }
        });
        ConfirmarCerrarSesion.findViewById(R.id.btnCancelarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmarCerrarSesion.dismiss();
            }
        });
        ConfirmarCerrarSesion.show();
        // The window size is set after show() so the translucent dialog fills the screen.
        ConfirmarCerrarSesion.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Logout runs in this order: local preferences, server logout with the token while it still
     * exists, service stop, ApiSession.clear, and finally a fresh login screen. The AUTH_INVALIDA
     * broadcast also leads here.
     */
    private void cerrarSesion() {
        // borrar datos de session
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.clear();
        editor.commit();

        // cerrar sesion en servidor
        APIClient.logout(ApiSession.getAuthToken(), null);

        // detener servicio del taxista
        stopTaxistaService();

        // borrar ApiSession
        ApiSession.clear();

        // iniciar login activity
        Intent intent = new Intent(MapActivity.this, LoginActivity.class);
        // CLEAR_TOP brings an existing login activity forward and closes those above it; finish
        // below also removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // finalizar mapActivity
        finish();
    }

    // para hacer una cotizacion
    private void cotizar() {
        // A quote needs a starting point, so without any fix this only shows a toast. Otherwise
        // the current coordinates go to CotizacionActivity, and a RESULT_OK reply with
        // cotizacion_id leads to iniciarViajeCotizacion through onActivityResult.
        if (lastLocation == null) {
            Toast.makeText(this, R.string.dialog_message_nolocation, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent cotizarIntent = new Intent(MapActivity.this, CotizacionActivity.class);
        cotizarIntent.putExtra("latitude", lastLocation.getLatitude());
        cotizarIntent.putExtra("longitude", lastLocation.getLongitude());
        startActivityForResult(cotizarIntent, REQUEST_COTIZACION);
    }

    private void iniciarTaximetro() {
        // prevent spam
        blockInteractionsTimeout(3000);

        // Taps are blocked for 3 s first, so repeated presses do not send several start requests.
        // A null id asks the service for a trip without a quote, the meter trip. When
        // disconnected, the fare panel and the Precio Final label that the btnTaximetro tap hid
        // are restored.
        if (TaxistaService.isServiceConnected()) {
            TaxistaService.iniciarViaje(null);
        } else {
            new GenericDialog(MapActivity.this, "Sin conexión",
                    "Aún no hemos podido conectar al servidor, espere un momento y vuelva a intentarlo, si el problema persiste es probable que se deba a la conexión de internet.", 2);
            findViewById(R.id.panelTarifaLibre).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.labelTarifa)).setText("Precio Final");
        }
    }

    /**
     * Same as iniciarTaximetro, but passes the quote id received from CotizacionActivity; no fare
     * panel is restored on failure here.
     */
    private void iniciarViajeCotizacion(Integer cotizacionId) {
        // prevent spam
        blockInteractionsTimeout(3000);
        if (TaxistaService.isServiceConnected()) {
            TaxistaService.iniciarViaje(cotizacionId);
        } else {
            new GenericDialog(MapActivity.this, "Sin conexión",
                    "Aún no hemos podido conectar al servidor, espere un momento y vuelva a intentarlo, si el problema persiste es probable que se deba a la conexión de internet.", 2);
        }
    }

    public void finalizarViaje() {
        // Asks for confirmation before finishing the trip. The connection is checked only on
        // accept, and the dialog closes either way.
        Dialog ConfirmarFinalizar = new Dialog(MapActivity.this, R.style.Theme_Dialog_Translucent);
        ConfirmarFinalizar.setContentView(R.layout.dialog_generic);
        ((TextView) ConfirmarFinalizar.findViewById(R.id.txtTitleDialog)).setText("Finalización de Viaje");
        ((TextView) ConfirmarFinalizar.findViewById(R.id.txtTextDialog)).setText(R.string.confirm_finalizar_viaje);
        ((Button) ConfirmarFinalizar.findViewById(R.id.btnAceptarGenericDialog)).setText("Finalizar");
        ConfirmarFinalizar.findViewById(R.id.btnAceptarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TaxistaService.isServiceConnected()) {
                    TaxistaService.finalizarViaje();
                } else {
                    new GenericDialog(MapActivity.this, "Sin conexión",
                            "Error en conexión, por favor revise su servicio de internet", 2);
                }
                ConfirmarFinalizar.dismiss();
            }
        });
        ConfirmarFinalizar.findViewById(R.id.btnCancelarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmarFinalizar.dismiss();
            }
        });
        ConfirmarFinalizar.show();
        ConfirmarFinalizar.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static final String CHANNEL_ID = "NOTIFICACION";

    /**
     * Creates the high-importance channel that CreateNotificationPocosCreditos posts to. Channels
     * exist only from API 26, and re-creating an existing one changes nothing, so calling this
     * before each notification has no effect after the first.
     */
    private void CreateNotificationChannel(){
        // programar lo de la notificación
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            CharSequence name = "Notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,name,importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static final int NOTIFICACION_ID = 0;

    /**
     * Posts the low-credit notification, for example Viajes restantes: 3. The fixed id 0 replaces
     * any earlier one instead of stacking. Tapping it opens this activity's current intent and
     * removes the notification. From API 26 the channel decides sound and vibration.
     */
    private void CreateNotificationPocosCreditos(int viajesDisponibles){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(String.format("Viajes restantes: %d", viajesDisponibles))
                .setContentText(getString(R.string.pocosCreditosText))
                .setContentIntent(PendingIntent.getActivity(this,0,getIntent(),0))
                .setVibrate(new long[]{1000,1000,1000,1000,1000})
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        notificationManagerCompat.notify(NOTIFICACION_ID,builder.build());
    }

    /**
     * Same shape as alertaPanico, alertaWarning and tarifaLiberar below: the command goes to
     * TaxistaService only when it is connected; otherwise the no-connection dialog appears and
     * nothing is sent.
     */
    public void taxistaLlego() {
        if (TaxistaService.isServiceConnected()) {
            TaxistaService.llegoTaxi();
        } else {
            new GenericDialog(MapActivity.this, "Sin conexión",
                    "Aún no hemos podido conectar al servidor, espere un momento y vuelva a intentarlo, si el problema persiste es probable que se deba a la conexión de internet.", 2);
        }
    }

    /**
     * Reached from the C4 panic dialog. The regular panic button goes through abrirAlertaPanico
     * and the HTTP API instead.
     */
    public void alertaPanico() {
        if (TaxistaService.isServiceConnected()) {
            TaxistaService.alertaPanico();
        } else {
            new GenericDialog(MapActivity.this, "Sin conexión",
                    "Aún no hemos podido conectar al servidor, espere un momento y vuelva a intentarlo, si el problema persiste es probable que se deba a la conexión de internet.", 2);
        }
    }

    public void alertaWarning() {
        if (TaxistaService.isServiceConnected()) {
            TaxistaService.alertaWarning();
        } else {
            new GenericDialog(MapActivity.this, "Sin conexión",
                    "Aún no hemos podido conectar al servidor, espere un momento y vuelva a intentarlo, si el problema persiste es probable que se deba a la conexión de internet.", 2);
        }
    }

    // para la siguiente parada
    public void siguienteParada() {
        Dialog ConfirmarSiguiente = new Dialog(MapActivity.this, R.style.Theme_Dialog_Translucent);
        ConfirmarSiguiente.setContentView(R.layout.dialog_generic);
        ((TextView) ConfirmarSiguiente.findViewById(R.id.txtTitleDialog)).setText("Siguiente Parada");
        ((TextView) ConfirmarSiguiente.findViewById(R.id.txtTextDialog)).setText("¿Desea continuar con la siguiente parada?");
        ((Button) ConfirmarSiguiente.findViewById(R.id.btnAceptarGenericDialog)).setText("Siguiente");
        ConfirmarSiguiente.findViewById(R.id.btnAceptarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a connected service gets the request, and paradaBandera tells the next
                // VIAJE_INFO broadcast to redraw the stop. When disconnected, the handler returns
                // before dismiss, so the dialog stays open for another try.
                if (TaxistaService.isServiceConnected()){
                    TaxistaService.paradaSiguiente();
                    paradaBandera = 1;
                }else {
                    new GenericDialog(MapActivity.this, "Sin conexión",
                            "Aún no hemos podido conectar al servidor, espere un momento y vuelva a intentarlo, si el problema persiste es probable que se deba a la conexión de internet.", 2);
                    return;
                }
                ConfirmarSiguiente.dismiss();
            }
        });
        ConfirmarSiguiente.findViewById(R.id.btnCancelarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmarSiguiente.dismiss();
            }
        });
        ConfirmarSiguiente.show();
        ConfirmarSiguiente.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void tarifaLiberar() {
        if (TaxistaService.isServiceConnected()) {
            TaxistaService.tarifaLiberar();
        } else {
            new GenericDialog(MapActivity.this, "Sin conexión",
                    "Aún no hemos podido conectar al servidor, espere un momento y vuelva a intentarlo, si el problema persiste es probable que se deba a la conexión de internet.", 2);
        }
    }

    // cancelar viaje
    public void cancelarViaje() {
        if (TaxistaService.isServiceConnected()) {
            Intent cancelarViajeIntent = new Intent(MapActivity.this, MotivoCancelacionActivity.class);
            // The reason is picked in MotivoCancelacionActivity. A RESULT_OK return resets the
            // arrival button in onActivityResult.
            startActivityForResult(cancelarViajeIntent, REQUEST_CANCELAR_MOTIVO);
        } else {
            new GenericDialog(MapActivity.this, "Sin conexión",
                    "Aún no hemos podido conectar al servidor, espere un momento y vuelva a intentarlo, si el problema persiste es probable que se deba a la conexión de internet.", 2);
        }
    }

    /**
     * Email prompt for a receipt that back or an outside tap cannot close. An empty address is
     * ignored without feedback; otherwise enviarRecibo sends it.
     */
    private void mostrarDialogoEnviarRecibo(Viaje viaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(MapActivity.this);
        View view = inflater.inflate(R.layout.dialog_enviar_recibo, null);

        final EditText txtEmail = view.findViewById(R.id.email);

        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = txtEmail.getText().toString();

                if (!email.isEmpty()) {
                    enviarRecibo(viaje.getId(), email);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void enviarRecibo(Integer id, String email) {
        APIClient.enviarRecibo(id, email, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        new GenericDialog(MapActivity.this, "Error ", "El recibo se envio correctamente", 2);
                    } else {
                        new GenericDialog(MapActivity.this, "Error ", response.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    new GenericDialog(MapActivity.this, "Error ", "Ocurrió un error inesperado. Error T103", 2);
                }
            }

            @Override
            public void onError(HttpRequestException e) {
                // Status code 0 is treated as no connection and shown as a toast. Other codes show
                // in a dialog, for example Error en T103 - 500. The other APIClient callbacks here
                // split errors the same way.
                if (e.getHttpStatusCode() == 0) {
                    Toast.makeText(MapActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(MapActivity.this, "Error ", "Error en T103 - " + e.getHttpStatusCode(), 2);
                }
            }
        });
    }

    /**
     * Hands navigation to an external maps app through a geo: URI. For a started trip (state 5)
     * with a destination, it targets the current stop while parada_actual is below the number of
     * stops, and otherwise the final destination. For an accepted trip (state 3) it targets the
     * pickup point. Any other case keeps the bare geo: with no place.
     */
    private void abrirGoogleMaps() {
        String uri = "geo:";
        Viaje viajeActivo = TaxistaService.getViajeActivo();

        if (viajeActivo != null) {
            // estado 5: viaje iniciado
            if (viajeActivo.getEstado() == 5 && viajeActivo.getDestinoLat() != null) {

                if (viajeActivo.getParadas() != null){
                    // Example: with 2 stops and parada_actual 1, the second stop is used; at 2,
                    // the final destination is.
                    if (viajeActivo.getParada_actual() < viajeActivo.getParadas().size()) {
                        uri = "geo:0,0?q=" + viajeActivo.getParadas().get(viajeActivo.getParada_actual()).getCordenadas().latitude + ","
                                + viajeActivo.getParadas().get(viajeActivo.getParada_actual()).getCordenadas().longitude;
                    }else {
                        uri = "geo:0,0?q=" + viajeActivo.getDestinoLat() + "," + viajeActivo.getDestinoLng();
                    }
                }else {
                    uri = "geo:0,0?q=" + viajeActivo.getDestinoLat() + "," + viajeActivo.getDestinoLng();
                }


            // estado 3: viaje aceptado
            } else if (viajeActivo.getEstado() == 3) {
                uri = "geo:0,0?q=" + viajeActivo.getOrigenLat() + "," + viajeActivo.getOrigenLng();
            }
        }

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(mapIntent);
    }

    /**
     * Converts dp to pixels with the display density and always adds a 5 dp left inset. Example:
     * 80 dp at density 2.75 gives a 220 px bottom, and the left inset truncates to 13 px.
     */
    private void setMapPadding(float bottomDP) {
        mapPaddingBottom = bottomDP;

        if (map != null) {
            // convertir valores a pixels
            float scale = getResources().getDisplayMetrics().density;
            int left = (int) (5.0f * scale);
            int top = 0;
            int right = 0;
            int bottom = (int) (bottomDP * scale);

            // aplicar a map
            map.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Confirmation for the regular panic button. On accept it posts straight to the server through
     * APIClient rather than TaxistaService, so the service connection is not checked. Trip id and
     * coordinates are sent as null when unknown.
     */
    private void abrirAlertaPanico() {
        final Dialog ConfirmarPanico = new Dialog(MapActivity.this, R.style.Theme_Dialog_Translucent);
        ConfirmarPanico.setContentView(R.layout.dialog_generic);
        ((TextView) ConfirmarPanico.findViewById(R.id.txtTitleDialog)).setText(R.string.alerta_panico_titulo);
        ((TextView) ConfirmarPanico.findViewById(R.id.txtTextDialog)).setText(R.string.alerta_panico_mensaje);
        ((Button) ConfirmarPanico.findViewById(R.id.btnAceptarGenericDialog)).setText("Enviar");
        ConfirmarPanico.findViewById(R.id.btnAceptarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // crear parametros y enviar servicio panico
                Integer viajeId = null;
                // Boxed types so that missing values reach the API as null.
                Double lat = null, lng = null;

                Viaje viajeActivo = TaxistaService.getViajeActivo();

                // obtener id del viaje activo
                if (viajeActivo != null) {
                    viajeId = TaxistaService.getViajeActivo().getId();
                }

                // obtener lat lng
                if (lastLocation != null) {
                    lat = lastLocation.getLatitude();
                    lng = lastLocation.getLongitude();
                }

                APIClient.enviarAlertaPanico(viajeId, lat, lng, new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            new GenericDialog(MapActivity.this,
                                    getText(R.string.alerta_panico_titulo).toString(),
                                    response.getString("message"), 2);
                        } catch (JSONException e) {
                            new GenericDialog(MapActivity.this, "Error", "Ocurrió un error inesperado. Error T102", 2);
                        }

                    }

                    @Override
                    public void onError(HttpRequestException e) {
                        if (e.getHttpStatusCode() == 0) {
                            Dialogs.showAlertDialog(MapActivity.this,
                                    R.string.error_connection);
                        } else {
                            new GenericDialog(MapActivity.this, "Error", "Error en T102 - " + e.getHttpStatusCode(), 2);
                        }
                    }
                });
                // Dismisses right after sending; the server's message or error arrives later in
                // its own dialog.
                ConfirmarPanico.dismiss();
            }
        });
        ConfirmarPanico.findViewById(R.id.btnCancelarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmarPanico.dismiss();
            }
        });
        ConfirmarPanico.show();
        ConfirmarPanico.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Confirmation for the C4 panic button, reached only on its third tap in onClick. Accept goes
     * through alertaPanico, so it needs the service connection, unlike abrirAlertaPanico.
     */
    private void abrirAlertaPanicoC4() {
        final Dialog ConfirmarPanico = new Dialog(MapActivity.this, R.style.Theme_Dialog_Translucent);
        ConfirmarPanico.setContentView(R.layout.dialog_generic_panico);
        ((TextView) ConfirmarPanico.findViewById(R.id.txtTitleDialog)).setText(R.string.alerta_panico_titulo);
        ((TextView) ConfirmarPanico.findViewById(R.id.txtTextDialog)).setText(R.string.alerta_panico_mensaje);
        ConfirmarPanico.findViewById(R.id.btnAceptarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertaPanico();
                ConfirmarPanico.dismiss();
            }
        });
        ConfirmarPanico.findViewById(R.id.btnCancelarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmarPanico.dismiss();
            }
        });
        ConfirmarPanico.show();
        ConfirmarPanico.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Calls the client of the current trip. CALL_PHONE is requested through Nammu, and the call
     * starts only when it is granted; a refusal does nothing. With no trip nothing happens, and a
     * trip without a client or phone shows the Sin teléfono dialog.
     */
    private void llamarCliente () {
        Viaje viajeActivo = TaxistaService.getViajeActivo();

        if (viajeActivo == null)
            return;

        Usuario cliente = viajeActivo.getCliente();

        if (cliente != null && cliente.getTelefono() != null) {

            Nammu.askForPermission(MapActivity.this, CALL_PHONE, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    // The number is trimmed so that surrounding spaces do not end up in the tel:
                    // URI.
                    String uri = "tel:" + cliente.getTelefono().trim();
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }

                @Override
                public void permissionRefused() {

                }

            });

        } else {
            new GenericDialog(MapActivity.this, "Sin teléfono",
                    "Lo sentimos, el usuario no proporcionó teléfono", 2);
        }
    }

    /**
     * Opens a messaging app addressed to the client. ACTION_VIEW with an sms: URI needs no
     * permission, and fromParts encodes the number as the scheme-specific part.
     */
    private void enviarMensajeCliente () {
        Viaje viajeActivo = TaxistaService.getViajeActivo();

        if (viajeActivo == null)
            return;

        Usuario cliente = viajeActivo.getCliente();

        if (cliente != null && cliente.getTelefono() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", cliente.getTelefono(), null));
            startActivity(intent);
        } else {
            new GenericDialog(MapActivity.this, "Sin teléfono",
                    "Lo sentimos, el usuario no proporcionó teléfono", 2);
        }
    }

    /**
     * Clears the old destination marker and route first, even when the new coordinates are null,
     * so a trip without a destination is left with neither drawn.
     */
    private void marcarDestino(LatLng destinoLatLng,String direccion) {
        // limpiar destino antes de marcar uno nuevo
        limpiarDestino();

        // no marcar si no hay coordenadas
        if (destinoLatLng == null) {
            return;
        }

        // map and lastLocation may still be null, for example just after launch. A worker thread
        // polls every 500 ms for as long as either is null, then posts the marker and route work
        // to the UI thread, where map objects must be touched.
        Thread _setMarkerThread = new Thread(() -> {
            try {
                while (map == null || lastLocation == null) {
                    Thread.sleep(500);
                    Log.d(TAG, "marcarDestino() esperando google maps y ubicación ...");
                }
                runOnUiThread(() -> {
                    // The marker is made once and then reused: limpiarDestino hides it, and this
                    // shows and moves it.
                    if (destinoMarker == null) {
                        destinoMarker = map.addMarker(new MarkerOptions()
                                .position(destinoLatLng)
                                .title(direccion)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_destino2020_170)));
                    } else {
                        destinoMarker.setVisible(true);
                        destinoMarker.setPosition(destinoLatLng);
                        destinoMarker.setTitle(direccion);
                    }

                    // trazar ruta de mi posicion al destino
                    LatLng myLoc = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    trazarRuta(myLoc, destinoLatLng);
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        _setMarkerThread.start();
    }


    /**
     * Same flow as marcarDestino for the pickup point, including a route from the current position
     * to it. Because limpiarOrigen removes any route, a route just drawn to a destination
     * disappears too.
     */
    private void marcarOrigen(LatLng origenLatLng) {
        // limpiar origen antes de marcar uno nuevo
        limpiarOrigen();
        // no marcar si no hay coordenadas
        if (origenLatLng == null) {
            return;
        }
        Thread _setMarkerThread = new Thread(() -> {
            try {
                while (map == null || lastLocation == null) {
                    Thread.sleep(500);
                    Log.d(TAG, "marcarOrigen() esperando google maps y ubicación ...");
                }
                runOnUiThread(() -> {
                    if (origenMarker == null) {
                        origenMarker = map.addMarker(new MarkerOptions().position(origenLatLng).icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.icono_origen2020_180)));
                    } else {
                        origenMarker.setVisible(true);
                        origenMarker.setPosition(origenLatLng);
                    }
                    // trazar ruta de mi posicion al origen
                    LatLng myLoc = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    trazarRuta(myLoc, origenLatLng);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        _setMarkerThread.start();
    }

    /**
     * Places the origin marker without clearing anything and without a route, so an existing route
     * to the destination stays. setViajeActivo uses it for started trips next to marcarDestino,
     * which draws that route.
     */
    private void ponerMarcaOrigen(LatLng origenLatLng){
        // no marcar si no hay coordenadas
        if (origenLatLng == null) {
            return;
        }
        Thread _setMarkerThread = new Thread(() -> {
            try {
                while (map == null|| lastLocation == null) {
                    Thread.sleep(500);
                    Log.d(TAG, "marcarOrigen() esperando google maps y ubicación ...");
                }
                runOnUiThread(() -> {
                    if (origenMarker == null) {
                        origenMarker = map.addMarker(new MarkerOptions().position(origenLatLng).icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.icono_origen2020_180)));
                    } else {
                        origenMarker.setVisible(true);
                        origenMarker.setPosition(origenLatLng);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        _setMarkerThread.start();
    }

    /**
     * Places both destination and origin markers without drawing a route. Nothing is placed when
     * the destination is null, even if the origin is known. For accepted trips, setViajeActivo
     * calls marcarOrigen right after, which adds the route to the pickup.
     */
    private void ponerMarcas(LatLng destinoLatLng,LatLng origenLatLng) {

        // no marcar si no hay coordenadas
        if (destinoLatLng == null) {
            return;
        }

        Thread _setMarkerThread = new Thread(() -> {
            try {
                while (map == null || lastLocation == null) {
                    Thread.sleep(500);
                    Log.d(TAG, "marcarDestino() esperando google maps y ubicación ...");
                }
                runOnUiThread(() -> {
                    if (destinoMarker == null) {
                        destinoMarker = map.addMarker(new MarkerOptions()
                                .position(destinoLatLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_destino2020_170)));
                    } else {
                        destinoMarker.setVisible(true);
                        destinoMarker.setPosition(destinoLatLng);
                    }

                    if (origenMarker == null) {
                        origenMarker = map.addMarker(new MarkerOptions().position(origenLatLng).icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.icono_origen2020_180)));
                    } else {
                        origenMarker.setVisible(true);
                        origenMarker.setPosition(origenLatLng);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        _setMarkerThread.start();
    }

    /**
     * Hides the marker rather than removing it so marcarDestino can reuse it, and removes the
     * shared route line.
     */
    private void limpiarDestino() {
        // ocultar marca
        if (destinoMarker != null) {
            destinoMarker.setVisible(false);
        }

        // borrar ruta
        if (rutaMapa != null) {
            rutaMapa.remove();
            rutaMapa = null;
        }
    }

    /**
     * Same as limpiarDestino for the origin; it removes the route whichever point that route led
     * to.
     */
    private void limpiarOrigen() {
        if (origenMarker != null) {
            origenMarker.setVisible(false);
        }
        if (rutaMapa != null){
            rutaMapa.remove();
            rutaMapa = null;
        }
    }

    /**
     * Removes the old line at once, then asks the server for a route. The reply carries an encoded
     * polyline that GoogleMapDirections.decodePolyline turns into points; a null polyline leaves
     * the map without a route. The new line goes into rutaMapa so the clearing methods can remove
     * it.
     */
    private void trazarRuta(LatLng desde, LatLng hasta) {
        // borrar ruta anterior
        if (rutaMapa != null) {
            rutaMapa.remove();
            rutaMapa = null;
        }
        // generar ruta por servidor
        APIClient.generarRuta(desde, hasta, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {

                    if (response.isNull("polyline")) {
                        return;
                    }
                    List<LatLng> ruta = GoogleMapDirections.decodePolyline(response.getString("polyline"));
                    PolylineOptions rectOptions = new PolylineOptions();
                    for (int z = 0; z < ruta.size(); z++) {
                        rectOptions.add(ruta.get(z));
                    }
                    rutaMapa = map.addPolyline(rectOptions);
                    rutaMapa.setColor(getColor(R.color.colorTexto1));
                    // Width is 4 dp converted to pixels, for example 11 px at density 2.75.
                    rutaMapa.setWidth(getResources().getDisplayMetrics().density * 4.0f);
                } catch (JSONException e) {
                    new GenericDialog(MapActivity.this, "Error", "Ocurrió un error inesperado. Error T205", 2);
                }
            }

            @Override
            public void onError(HttpRequestException e) {
                if (e.getHttpStatusCode() == 0) {
                    Toast.makeText(MapActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(MapActivity.this, "Error", "Error en T205 - " + e.getHttpStatusCode(), 2);
                }
            }
        });
    }

    /**
     * If the system applies battery optimization to this app, offers a dialog whose accept button
     * opens the system prompt to exempt this package; cancel only closes it. It appears on each
     * onCreate while the app is not exempt.
     */
    private void checkOptimization() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        if (pm != null) {
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {

                final Dialog ConfirmarOptimizar = new Dialog(MapActivity.this, R.style.Theme_Dialog_Translucent);
                ConfirmarOptimizar.setContentView(R.layout.dialog_generic);
                ((TextView) ConfirmarOptimizar.findViewById(R.id.txtTitleDialog)).setText("Optimización bateria");
                ((TextView) ConfirmarOptimizar.findViewById(R.id.txtTextDialog)).setText("Para que el servicio de Vialto funcione correctamente en segundo plano es necesario " +
                        "desactivar la optimización de batería");

                ConfirmarOptimizar.findViewById(R.id.btnAceptarGenericDialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);
                        ConfirmarOptimizar.dismiss();
                    }
                });
                ConfirmarOptimizar.findViewById(R.id.btnCancelarGenericDialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConfirmarOptimizar.dismiss();
                    }
                });
                ConfirmarOptimizar.show();
                ConfirmarOptimizar.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Checks that the device location settings allow high-accuracy updates. When they need
     * changing, the system's own dialog is launched with request code 100. Any other failure
     * status, or a failure to launch that dialog, is ignored.
     */
    public void checkGPS(){
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        task.addOnCompleteListener(task1 -> {

            try {
                task1.getResult(ApiException.class);

            } catch (ApiException e) {
                switch (e.getStatusCode()){
                    case LocationSettingsStatusCodes
                            .RESOLUTION_REQUIRED:

                        try {

                            ResolvableApiException resolvableApiException = (ResolvableApiException)e;
                            resolvableApiException.startResolutionForResult(MapActivity.this,100);

                        } catch (IntentSender.SendIntentException sendIntentException) {

                        } catch (ClassCastException ex){

                        }
                        break;
                }
            }

        });

    }


    /**************************************
     * SERVICIO DE TAXISTA
     **************************************/

    // iniciar servicio del taxista
    private void startTaxistaService() {
        // The auth token travels in the intent so the service can authenticate; ACTION_START names
        // the command.
        Intent intent = new Intent(MapActivity.this, TaxistaService.class);
        intent.putExtra("auth_token", ApiSession.getAuthToken());
        intent.setAction(TaxistaService.ACTION_START);
        startService(intent);
    }

    // Detener servicio del taxista
    private void stopTaxistaService() {
        // Stopping also goes through startService; the ACTION_STOP action tells the service to
        // stop.
        Intent intent = new Intent(MapActivity.this, TaxistaService.class);
        intent.setAction(TaxistaService.ACTION_STOP);
        startService(intent);
    }

    // bloqueo de interacciones para evitar errores por spam a servicios TaxistaService
    private void blockInteractionsTimeout(int ms) {
        interactionsBlock = true;

        // A Timer thread clears the flag after ms, and until then onClick returns without acting.
        // Example: 3000 blocks taps for about 3 s after a trip start.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                interactionsBlock = false;
            }
        }, ms);
    }


    /**
     * Renders a trip into panels, markers and labels, and a null trip resets to the map view.
     * Otherwise the switch runs only when no state is recorded or the state differs from the last
     * one, so repeated updates in one state do not redraw. Handled states are 3 accepted, 5
     * started, 6 finished and 7 cancelled; any other state is recorded without drawing.
     */
    private void setViajeActivo(Viaje viaje) {
        if (viaje == null) {
            viajeActivoEstado = null;
            showView(ACTIVE_VIEW_MAP);
            Log.d(TAG, "inactivo");
            return;
        } else if(viajeActivoEstado == null || viajeActivoEstado != viaje.getEstado()){
            switch (viaje.getEstado()){
                case 6: // viaje finalizado
                    Log.d(TAG, "viaje finalizado");
                    findViewById(R.id.panelTarifaLibre).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.labelTarifa)).setText("Precio Final");
                    calificacionFinal = 5; // por default estrella en 5
                    // Re-arms the low-credit alert for the next credit check.
                    mostrarPocosViajes = true;
                    setCalificacionStar(5);
                    ultimoViajeFinalizado = viaje;
                    limpiarDestino();
                    limpiarOrigen();
                    // A trip with a client gets the rating panel. A meter trip has no client, so
                    // FinalizarTaximetroDialog shows the amount as sign, total and upper-case
                    // currency.
                    if (viaje.getCliente() != null){
                        showPanelViajeFinalizado(viaje);
                    }else {
                        new FinalizarTaximetroDialog(MapActivity.this, viaje.getSignoDivisa() + viaje.getTotal() + " " + viaje.getDivisa().toUpperCase());
                    }
                    // Switching to the map view refreshes the trip count, which may restart the
                    // driver service through actualizarViajesDisponibles.
                    showView(ACTIVE_VIEW_MAP);
                    break;
                case 5: // viaje iniciado
                    Log.d(TAG, "viaje taximetro");
                    // Client trips fill the started panel with name, photo and rating. Meter trips
                    // show Taximetro, the app icon and the running amount in panelViajeTaximetro,
                    // and hide the origin and destination labels.
                    if (viaje.getCliente() != null){
                        lblViajeIniciadoClienteNombre.setText(viaje.getClienteNombre());

                        Picasso.get().load(viaje.getCliente().getFoto()).placeholder(R.drawable.avatar_default).resize(120, 120).centerCrop().into(lblViajeIniciadoClienteFoto);

                        lblViajeIniciadoClienteNombre.setVisibility(View.VISIBLE);
                        lblViajeIniciadoClienteFoto.setVisibility(View.VISIBLE);
                        lblViajeIniciadoDestino.setVisibility(View.VISIBLE);
                        lblViajeIniciadoOrigen.setVisibility(View.VISIBLE);

                        lblCalificacionViajes.setText(viaje.getClienteCalificacion());
                        lblCalificacionViajes2.setText(viaje.getClienteCalificacion());

                        findViewById(R.id.panelViajeIniciado).setVisibility(View.VISIBLE);
                    }else {
                        lblViajeIniciadoDestino.setVisibility(View.GONE);
                        lblViajeIniciadoClienteNombre.setVisibility(View.VISIBLE);
                        lblViajeIniciadoClienteNombre.setText("Taximetro");
                        lblCalificacionViajes.setText(" ");
                        lblCalificacionViajes2.setText(" ");
                        lblViajeIniciadoClienteFoto.setVisibility(View.VISIBLE);
                        Picasso.get().load(R.drawable.eiby_appicon_black).resize(100, 100).centerCrop().into(lblViajeIniciadoClienteFoto);
                        lblViajeIniciadoOrigen.setVisibility(View.GONE);
                        findViewById(R.id.panelViajeTaximetro).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.txtCantidadTaximetro)).setText(viaje.getSignoDivisa() + viaje.getTarifaUsuario().toString() + " " + viaje.getDivisa().toUpperCase());

                    }
                    // With a destination, the origin marker goes down without a route, and
                    // marcarDestino draws the route from here to the current target. While stops
                    // remain, that target is the stop at parada_actual, with Siguiente shown
                    // instead of Finalizar; otherwise it is the final destination. Example: 3
                    // stops and parada_actual 3 go to the final destination with Finalizar shown.
                    if (viaje.getDestinoLat() != null) {
                        lblViajeIniciadoOrigen.setText(viaje.getDireccionOrigen());
                        ponerMarcaOrigen(viaje.getOrigenLatLng());
                        if (viaje.getParadas() == null){
                            marcarDestino(viaje.getDestinoLatLng(), viaje.getDireccionDestino());
                            lblViajeIniciadoDestino.setText(viaje.getDireccionDestino());
                        }else {
                            if (viaje.getParada_actual() < viaje.getParadas().size()){
                                marcarDestino(viaje.getParadas().get(viaje.getParada_actual()).getCordenadas(), viaje.getParadas().get(viaje.getParada_actual()).getTitulo());
                                lblViajeIniciadoDestino.setText(viaje.getParadas().get(viaje.getParada_actual()).getTitulo());
                                findViewById(R.id.btnSiguienteViaje).setVisibility(View.VISIBLE);
                                findViewById(R.id.btnFinalizarViaje).setVisibility(View.GONE);
                            }else {
                                marcarDestino(viaje.getDestinoLatLng(), viaje.getDireccionDestino());
                                lblViajeIniciadoDestino.setText(viaje.getDireccionDestino());
                                findViewById(R.id.btnSiguienteViaje).setVisibility(View.GONE);
                                findViewById(R.id.btnFinalizarViaje).setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        lblViajeIniciadoDestino.setText("no se indicó destino");

                        limpiarDestino();
                    }
                    // A positive discount shows the coupon strip and a green bar, and zero hides
                    // both. A card payment below then makes the bar visible and blue whatever the
                    // discount.
                    if (viaje.getDescuento() > 0) {
                        avisoCupon.setVisibility(View.VISIBLE);
                        barraViajeActivo.setVisibility(View.VISIBLE);
                        avisoCuponTxt.setText("Cupón -$"+viaje.getDescuento());
                        barraViajeActivo.setBackgroundResource(R.drawable.button_border_2020_green);
                    }
                    if (viaje.getDescuento() == 0) {
                        avisoCupon.setVisibility(View.INVISIBLE);
                        barraViajeActivo.setVisibility(View.GONE);

                    }
                    // Cash: all three tarifaFija branches show tarifaUsuario as it is, and a
                    // negative tarifaFija leaves the label unchanged.
                    if (viaje.getTarjetaId()==null) {
                        formaPagoViaje.setImageResource(R.drawable.icono_efectivo);
                        if (viaje.getTarifaFija() > 1) {
                            lblViajeTotal.setText(viaje.getSignoDivisa() + viaje.getTarifaUsuario().toString() + " " + viaje.getDivisa().toUpperCase());
                        } else if (viaje.getTarifaFija() == 1) {
                            lblViajeTotal.setText(viaje.getSignoDivisa() + viaje.getTarifaUsuario().toString() + " " + viaje.getDivisa().toUpperCase());
                        } else if (viaje.getTarifaFija() == 0) {
                            lblViajeTotal.setText(viaje.getSignoDivisa() + viaje.getTarifaUsuario().toString() + " " + viaje.getDivisa().toUpperCase());
                        }
                    }
                    // Card: the amount shown is the fare minus the card rate kept in app_prefer.
                    // It is based on the subtotal when there is a discount and on tarifaUsuario
                    // otherwise. Example with a stored rate of 0.2: subtotal 200 gives 200 - 40 =
                    // 160, shown as 160.00. A result of zero or less shows 0.
                    if (viaje.getTarjetaId()!=null){

                        formaPagoViaje.setImageResource(R.drawable.logo_tarjeta);
                        barraViajeActivo.setVisibility(View.VISIBLE);
                        barraViajeActivo.setBackgroundResource(R.drawable.button_border_2021_blue);

                        if (viaje.getDescuento()>0){
                            float total=viaje.getSubtotal()-(viaje.getSubtotal()*appPreferences.getFloat("tarjeta_tarifa",0.109f));

                            if (total > 0){

                                String resultado = formato1.format(total);
                                lblViajeTotal.setText(viaje.getSignoDivisa() + resultado + " " + viaje.getDivisa().toUpperCase());
                            }else {
                                lblViajeTotal.setText(viaje.getSignoDivisa() + "0 " + viaje.getDivisa().toUpperCase());
                            }

                        }
                        else {

                            float total2=(viaje.getTarifaUsuario())-(viaje.getTarifaUsuario() * appPreferences.getFloat("tarjeta_tarifa", 0.109f));
                            if (total2 > 0){

                                String resultado2 = formato1.format(total2);
                                lblViajeTotal.setText(viaje.getSignoDivisa() + resultado2 + " " + viaje.getDivisa().toUpperCase());
                            }else {
                                lblViajeTotal.setText(viaje.getSignoDivisa() + "0 " + viaje.getDivisa().toUpperCase());
                            }
                        }

                    }
                    // A variable fare (tarifaFija 0) hides the release-fare panel and relabels the
                    // fare.
                    if (viaje.getTarifaFija() == 0) {
                        ((TextView) findViewById(R.id.labelTarifa)).setText("Tarifa Variable");
                        findViewById(R.id.panelTarifaLibre).setVisibility(View.INVISIBLE);
                    }
                    showView(ACTIVE_VIEW_INICIADO);
                    break;
                case 7: // viaje cancelado
                    Log.d(TAG, "viaje cancelado");
                    limpiarDestino();
                    limpiarOrigen();
                    findViewById(R.id.panelMapActivity).setVisibility(View.GONE);
                    findViewById(R.id.toolbarCancelarViaje).setVisibility(View.VISIBLE);
                    // The cancel notice replaces the main panel for 5 s, then the panel comes
                    // back.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.toolbarCancelarViaje).setVisibility(View.GONE);
                            findViewById(R.id.panelMapActivity).setVisibility(View.VISIBLE);
                        }
                    },5000);
                    showView(ACTIVE_VIEW_MAP);
                    break;
                case 3: // viaje aceptado
                    Log.d(TAG, "viaje aceptado");

                    Picasso.get().load(viaje.getCliente().getFoto()).placeholder(R.drawable.avatar_default).resize(160, 160).centerCrop().into(imgViajeAceptadoFoto);
                    lblViajeAceptadoCliente.setText(viaje.getClienteNombre());
                    lblViajeOrigen.setText(viaje.getDireccionOrigen());
                    lblViajeDestino.setText(viaje.getDireccionDestino());



                    lblCalificacionViajes.setText(viaje.getClienteCalificacion());
                    lblCalificacionViajes2.setText(viaje.getClienteCalificacion());

                    // In the accepted view, while stops remain, the destination shown is the first
                    // stop rather than the one at parada_actual. With no stops, or none remaining,
                    // it is the final destination.
                    if (viaje.getParadas() == null) {
                        ponerMarcas(viaje.getDestinoLatLng(),viaje.getOrigenLatLng());
                        lblViajeDestino.setText(viaje.getDireccionDestino());
                    } else {
                        if (viaje.getParada_actual() < viaje.getParadas().size()) {
                            ponerMarcas(viaje.getParadas().get(0).getCordenadas(),viaje.getOrigenLatLng());
                            lblViajeDestino.setText(viaje.getParadas().get(0).getTitulo());
                        } else {
                            ponerMarcas(viaje.getDestinoLatLng(),viaje.getOrigenLatLng());
                            lblViajeDestino.setText(viaje.getDireccionDestino());
                        }
                    }
                    // Draws the route to the pickup point after ponerMarcas has set both markers,
                    // since ponerMarcas draws no route itself.
                    marcarOrigen(viaje.getOrigenLatLng());
                    showView(ACTIVE_VIEW_ACEPTADO);
                    break;
                default:
                    break;
            }
        }
        // Recorded even when the state was unchanged or not handled, so the next update compares
        // against it.
        this.viajeActivoEstado = viaje.getEstado();
    }

    // actualiza información de viajes
    private void actualizarViajesDisponibles() {
        // Asks the server for the remaining trip credits and whether the account is disabled. It
        // writes the count into four labels and may raise the low-credit alert. Then it stops the
        // service if disabled, starts it if enabled and off, or just shows it as on.
        APIClient.getViajesDisponibles(new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // Alerts only for 1 to 5 credits, and only while mostrarPocosViajes is
                        // set. Example: 3 credits gives a notification and a dialog titled with 3.
                        // With 0 credits there is no alert here, and the inhabilitar flag decides
                        // what happens.
                        if (response.getInt("creditos")<=5 && response.getInt("creditos")>0 && mostrarPocosViajes){
                            mostrarPocosViajes = false;
                            CreateNotificationChannel();
                            CreateNotificationPocosCreditos(response.getInt("creditos"));
                            new GenericDialog(MapActivity.this, String.format("Viajes Restantes: %d", (response.getInt("creditos"))),getString(R.string.pocosCreditosText), 2);
                        }
                        txtViajesDisponibles.setText(String.format("%d", (response.getInt("creditos"))));
                        lblViajesDisponibles.setText(String.format("%d Viajes", (response.getInt("creditos"))));
                        lblViajesDisponibles2.setText(String.format("%d Viajes", (response.getInt("creditos"))));
                        lblFinalizadoDisponibles.setText(String.format("%d Viajes Disponibles", (response.getInt("creditos"))));

                        if (response.getBoolean("inhabilitar"))
                        {
                            new GenericDialog(MapActivity.this, "¡No tienes viajes disponibles!",
                                    "Por favor realiza tu recarga para utilizar Vialto Conductor", 2);
                            mostrarSwitchTaxistaServicio(false);
                            stopTaxistaService();
                        } else if (TaxistaService.isServiceActive() == false) {
                            toggleTaxistaService();
                            mostrarSwitchTaxistaServicio(true);
                            mostrarServicioConectado();
                        } else {
                            mostrarSwitchTaxistaServicio(true);
                            mostrarServicioConectado();
                        }
                    } else {
                        new GenericDialog(MapActivity.this, "Error ", response.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    new GenericDialog(MapActivity.this, "Error ", "Ocurrió un error inesperado. Error T208", 2);
                }
            }

            @Override
            public void onError(HttpRequestException e) {
                // A 401 opens the login screen. actualizarCalificacionMenu splits 401, 0 and other
                // codes the same way.
                if (e.getHttpStatusCode() == 401) { // session inválida
                    Intent intentLogin = new Intent(MapActivity.this, LoginActivity.class);
                    intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentLogin);
                } else if (e.getHttpStatusCode() == 0) { // sin conexion
                    Toast.makeText(MapActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(MapActivity.this, "Error ", "Error en T208 - " + e.getHttpStatusCode(), 2);
                }
            }
        });
    }

    // actualizar calificación en navView menu
    private void actualizarCalificacionMenu () {

        // Fetches the driver's rating plus two settings. comision_tarjeta is stored as
        // tarjeta_tarifa for card totals, and botonC4 picks which panic button appears. A missing
        // botonC4 shows the regular button, and a missing rating shows 5.0★.
        APIClient.getCalificacionTaxista(new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        SharedPreferences.Editor editor = appPreferences.edit();
                        if(! response.isNull("comision_tarjeta")){
                            // commit writes synchronously, so card totals computed afterwards
                            // already see the new rate.
                            editor.putFloat("tarjeta_tarifa",(float) response.getDouble("comision_tarjeta"));
                            editor.commit();
                        }
                        // verificar si se activa el C4
                        if (!response.isNull("botonC4")) {

                            if (response.getBoolean("botonC4")){
                                findViewById(R.id.btnAlertaPanicoC4).setVisibility(View.VISIBLE);
                            }else {
                                findViewById(R.id.btnAlertaPanico).setVisibility(View.VISIBLE);
                            }
                        }else {
                            findViewById(R.id.btnAlertaPanico).setVisibility(View.VISIBLE);
                        }


                        JSONObject usuario = response.getJSONObject("usuario");
                        if (!usuario.isNull("calificacion")){
                            txtCalificacionNav.setText(usuario.getString("calificacion") + "★");
                            lblCalificacion.setText(usuario.getString("calificacion")+ "★");
                        }else {
                            txtCalificacionNav.setText("5.0" + "★");
                            lblCalificacion.setText("5.0" + "★");
                        }

                    } else {
                        new GenericDialog(MapActivity.this, "Error ", response.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    new GenericDialog(MapActivity.this, "Error ", "Ocurrió un error inesperado. Error T203", 2);
                }
            }

            @Override
            public void onError(HttpRequestException e) {
                if (e.getHttpStatusCode() == 401) { // session inválida
                    Intent intentLogin = new Intent(MapActivity.this, LoginActivity.class);
                    intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentLogin);
                } else if (e.getHttpStatusCode() == 0) { // sin conexion
                    Toast.makeText(MapActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(MapActivity.this, "Error ", "Error en T203 - " + e.getHttpStatusCode(), 2);
                }
            }
        });
    }

    // configurar y mostrar panel de viaje finalizado
    private void showPanelViajeFinalizado(final Viaje viaje) {
        // Fills the rating panel for a finished trip. Card payments show the total minus the
        // stored card rate, as in the started view. Cash shows getTotal with two decimals in the
        // device locale through String.format. The receipt button gets its listener here; it is
        // made visible only in the no-client branch, and the OK handler hides it again.
        CircleImageView imgFoto = findViewById(R.id.viajeFinalizadoFoto);
        TextView lblTotal = findViewById(R.id.viajeFinalizadoTotal);
        TextView lblCliente = findViewById(R.id.viajeFinalizadoCliente);
        ImageView imgMapaEstatico = findViewById(R.id.viajeFinalizadoMapa);
        Button btnEnviarRecibo = findViewById(R.id.btnEnviarRecibo2);
        TextView lblCalificacion= findViewById(R.id.viajeFinalizadoCalificacion);
        TextView metodoPago = findViewById(R.id.metodoPagoFinalizado);

        if(viaje.getTarjetaId()!=null){
            metodoPago.setText("Pagado con Tarjeta");
            float total=viaje.getSubtotal()-(viaje.getSubtotal()*appPreferences.getFloat("tarjeta_tarifa",0.109f));
            if (total > 0){
                String resultado1 = formato1.format(total);
                lblTotal.setText(viaje.getSignoDivisa() + resultado1 + " " + viaje.getDivisa().toUpperCase());
            } else {
                lblTotal.setText(viaje.getSignoDivisa() + "0 " + viaje.getDivisa().toUpperCase());
            }

        }else {

            metodoPago.setText("Efectivo");
            lblTotal.setText(String.format(viaje.getSignoDivisa() + "%.2f " + viaje.getDivisa().toUpperCase(), viaje.getTotal()));
        }



        if (viaje.getCliente() != null){
            lblCliente.setText(viaje.getClienteNombre());
            lblCalificacion.setText(viaje.getClienteCalificacion());
            Picasso.get().load(viaje.getCliente().getFoto()).resize(100,100).placeholder(R.drawable.avatar_default).centerCrop().into(imgFoto);
        }else {
            lblCliente.setText("Taximetro");
            Picasso.get().load(R.drawable.eiby_appicon_black).resize(100, 100).placeholder(R.drawable.avatar_default).centerCrop().into(imgFoto);
            btnEnviarRecibo.setVisibility(View.VISIBLE);
        }



        // Static map image for the trip, loaded from the URL the trip carries.
        Picasso.get().load(viaje.getImagenUrl()).into(imgMapaEstatico);

        // mostrar panel el cual esta oculto por default
        findViewById(R.id.panelViajeFinalizado).setVisibility(View.VISIBLE);
        btnEnviarRecibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarDialogoEnviarRecibo(viaje);
            }
        });
    }

    // enviar calificación
    private void calificarViaje(Integer puntaje, String comentario) {
        // A zero score is sent as the text null rather than 0. The comment box is cleared as soon
        // as the request is queued, not after the server answers. This needs
        // ultimoViajeFinalizado, which is set when the finished state is rendered.
        String estrellas = (puntaje.equals(0)) ? "null" : puntaje.toString();

        APIClient.calificarViaje(ultimoViajeFinalizado.getId(), estrellas, comentario, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (!response.getBoolean("success")) {
                        new GenericDialog(MapActivity.this, "Error ", response.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    new GenericDialog(MapActivity.this, "Error ", "Ocurrió un error inesperado. Error T211", 2);
                }
            }

            @Override
            public void onError(HttpRequestException e) {
                if (e.getHttpStatusCode() == 0) { // sin conexion
                    Toast.makeText(MapActivity.this, R.string.error_connection,
                            Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(MapActivity.this, "Error ", "Error en T211 - " + e.getHttpStatusCode(), 2);
                }
            }
        });
        txtComentarioFinalizado.setText(null);
    }

    /**
     * Resets all five stars, then selects the first valor of them. Example: 3 selects stars 1 to 3
     * and leaves 4 and 5 unselected. The value is kept in calificacionFinal for the OK button.
     */
    private void setCalificacionStar(Integer valor) {
        // restablecer valor de estrellas
        star1.setImageResource(R.drawable.ic_star_unselected);
        star2.setImageResource(R.drawable.ic_star_unselected);
        star3.setImageResource(R.drawable.ic_star_unselected);
        star4.setImageResource(R.drawable.ic_star_unselected);
        star5.setImageResource(R.drawable.ic_star_unselected);

        // por cada valor cambiar la estrella
        if (valor >= 1) star1.setImageResource(R.drawable.ic_star_selected);
        if (valor >= 2) star2.setImageResource(R.drawable.ic_star_selected);
        if (valor >= 3) star3.setImageResource(R.drawable.ic_star_selected);
        if (valor >= 4) star4.setImageResource(R.drawable.ic_star_selected);
        if (valor >= 5) star5.setImageResource(R.drawable.ic_star_selected);

        // recordar ultimo valor
        calificacionFinal = valor;
    }

    // mostrar solamente el layout (activeView) especificado
    private void showView(int activeView) {
        // ignorar si ya es la misma activeView
        if (this.activeView == activeView) return;

        // ajustar valor de activeView
        this.activeView = activeView;

        // mostrar layouts especificados enable
        switch (activeView) {
            // Map view: 80 dp bottom padding, idle panel and switch shown, trip panels hidden,
            // then a credit refresh and clearing of markers and route. The refresh can start the
            // service when it is off.
            case ACTIVE_VIEW_MAP:
                setMapPadding(80);
                findViewById(R.id.panelViajeInactivo).setVisibility(View.VISIBLE);
                findViewById(R.id.panelViajeAceptado).setVisibility(View.GONE);
                findViewById(R.id.panelViajeIniciado).setVisibility(View.GONE);
                findViewById(R.id.panelViajeTaximetro).setVisibility(View.GONE);
                findViewById(R.id.switchTaxistaService).setVisibility(View.VISIBLE);
                findViewById(R.id.btnMenu).setVisibility(View.VISIBLE);
                actualizarViajesDisponibles();
                limpiarOrigen();
                limpiarDestino();
                break;
            // The menu button is hidden with INVISIBLE so its space in the layout is kept.
            case ACTIVE_VIEW_ACEPTADO:
                setMapPadding(80);
                findViewById(R.id.panelViajeInactivo).setVisibility(View.GONE);
                findViewById(R.id.panelViajeAceptado).setVisibility(View.VISIBLE);
                findViewById(R.id.panelViajeIniciado).setVisibility(View.GONE);
                findViewById(R.id.switchTaxistaService).setVisibility(View.GONE);
                findViewById(R.id.btnMenu).setVisibility(View.INVISIBLE);
                break;
            // The started view uses 110 dp padding. It also hides the loading indicator left by
            // LlegueIniciarFunction and shows the arrival button again.
            case ACTIVE_VIEW_INICIADO:
                setMapPadding(110);
                findViewById(R.id.panelViajeInactivo).setVisibility(View.GONE);
                findViewById(R.id.panelViajeAceptado).setVisibility(View.GONE);
                findViewById(R.id.switchTaxistaService).setVisibility(View.GONE);
                findViewById(R.id.btnMenu).setVisibility(View.INVISIBLE);
                findViewById(R.id.iniciarLoading).setVisibility(View.GONE);
                btnLlegue.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Two-step arrival button. The first tap with a connection reports arrival and turns the
     * button into a green Iniciar. The second tap starts the meter trip, hides the button, resets
     * it to a yellow Llegue and shows a loading indicator. Without a connection, either tap only
     * shows the dialog and llegarIniciar keeps its value.
     */
    private void LlegueIniciarFunction(){

        if(!llegarIniciar && TaxistaService.isServiceConnected()){

            new GenericDialog(MapActivity.this,"Aviso", "Se ha avisado al cliente de su llegada", 2);
            llegarIniciar=true;
            btnLlegue.setText("Iniciar");
            btnLlegue.setBackgroundResource(R.drawable.button_border_2020_green);
            taxistaLlego();

        }else if(llegarIniciar && TaxistaService.isServiceConnected()){

            iniciarTaximetro();
            btnLlegue.setVisibility(View.GONE);
            llegarIniciar=false;
            btnLlegue.setText("Llegue");
            btnLlegue.setBackgroundResource(R.drawable.button_border_2020_yellow);
            findViewById(R.id.iniciarLoading).setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 10 s, if the started panel never appeared and the button is still
                    // hidden, the start is treated as failed. The loading indicator goes away and
                    // the button returns in its Llegue state, so the next tap reports arrival
                    // again.
                    if (findViewById(R.id.panelViajeIniciado).getVisibility()!=View.VISIBLE && btnLlegue.getVisibility()==View.GONE){
                        new GenericDialog(MapActivity.this,"Problema al iniciar Viaje","Hubo un error al iniciar Viaje intente de nuevo", 2);
                        findViewById(R.id.iniciarLoading).setVisibility(View.GONE);
                        btnLlegue.setVisibility(View.VISIBLE);
                    }
                }
            },10000);

        }else if (!TaxistaService.isServiceConnected()) {
            new GenericDialog(MapActivity.this, "Sin conexión",
                    "Aún no hemos podido conectar al servidor, espere un momento y vuelva a intentarlo, si el problema persiste es probable que se deba a la conexión de internet.", 2);
        }
    }

    /**
     * Reads the installed versionName; if that fails, the literal string version is sent instead.
     * If the server answers with actualizar true, a blocking dialog appears and the service stops.
     * Otherwise, or when success is false, credits are refreshed through
     * actualizarViajesDisponibles. A JSON or network error refreshes nothing.
     */
    private void comprobarVersion () {
        // obtener versionname de packagemanager
        String version = "version";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
            ((TextView) findViewById(R.id.appVersion)).setText("Versión " + packageInfo.versionName);
        } catch (Exception e) {
            new GenericDialog(MapActivity.this, "Error al examinar version", version, 2);
            ((TextView) findViewById(R.id.appVersion)).setText("");
        }

        // checar version minima con el servidor central
        APIClient.getVersionMinima(version, new HttpRequestCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // actualizar aplicacion
                        if (response.getBoolean("actualizar")) {
                            final Dialog ConfirmarVersion = new Dialog(MapActivity.this, R.style.Theme_Dialog_Translucent);
                            ConfirmarVersion.setContentView(R.layout.dialog_generic);
                            // Not cancelable, and both buttons call finishAffinity, so the app
                            // closes whichever button is pressed.
                            ConfirmarVersion.setCancelable(false);
                            ((TextView) ConfirmarVersion.findViewById(R.id.txtTitleDialog)).setText("Tu app es una version Antigua de Vialto Conductor");
                            ((TextView) ConfirmarVersion.findViewById(R.id.txtTextDialog)).setText("Actualiza tu App 'Vialto Conductor' lo antes posible para poder disfrutar del servicio");
                            ((Button) ConfirmarVersion.findViewById(R.id.btnAceptarGenericDialog)).setText("Ir a Actualizar");
                            ConfirmarVersion.findViewById(R.id.btnAceptarGenericDialog).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // redirecior a Play Store
                                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.vialto");
                                    Intent actualizar = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(actualizar);
                                    // salir de app
                                    finishAffinity();
                                    ConfirmarVersion.dismiss();
                                }
                            });
                            ConfirmarVersion.findViewById(R.id.btnCancelarGenericDialog).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finishAffinity();
                                    ConfirmarVersion.dismiss();
                                }
                            });
                            ConfirmarVersion.show();
                            ConfirmarVersion.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                            // desactivar servicio
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mostrarSwitchTaxistaServicio(false);
                                    stopTaxistaService();
                                }
                            }, 200);
                        }else{
                            // version correcta
                            actualizarViajesDisponibles();
                        }

                    } else {
                        new GenericDialog(MapActivity.this, "Error al checar version", response.getString("message"), 2);
                        actualizarViajesDisponibles();
                    }
                } catch (JSONException e) {

                    new GenericDialog(MapActivity.this, "Error", "Ocurrió un error inesperado. Error T210", 2);

                }
            }

            @Override
            public void onError(HttpRequestException e) {
                if (e.getHttpStatusCode() == 0) {
                    Toast.makeText(MapActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(MapActivity.this, "Error", "Error en T210 - " + e.getHttpStatusCode(), 2);
                }
            }
        });

    }

    /**
     * Hides the wifi notice 7 s after onCreate.
     */
    private void quitarMensajeWifi(){

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.toolbarMensajeWifi).setVisibility(View.GONE);
            }
        }, 7000);
    }

    private void liberarTarifa(){
        final Dialog ConfirmarLiberacion = new Dialog(MapActivity.this, R.style.Theme_Dialog_Translucent);
        ConfirmarLiberacion.setContentView(R.layout.dialog_generic);
        ((TextView) ConfirmarLiberacion.findViewById(R.id.txtTitleDialog)).setText("Liberar Tarifa");
        ((TextView) ConfirmarLiberacion.findViewById(R.id.txtTextDialog)).setText("¿Deseas Cambiar la Tarifa a variable?");
        ((Button) ConfirmarLiberacion.findViewById(R.id.btnAceptarGenericDialog)).setText("Liberar");
        ConfirmarLiberacion.findViewById(R.id.btnAceptarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is hidden and relabeled on accept whether or not tarifaLiberar reached
                // the service.
                tarifaLiberar();
                findViewById(R.id.panelTarifaLibre).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.labelTarifa)).setText("Tarifa Variable");
                ConfirmarLiberacion.dismiss();
            }
        });
        ConfirmarLiberacion.findViewById(R.id.btnCancelarGenericDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmarLiberacion.dismiss();
            }
        });
        ConfirmarLiberacion.show();
        ConfirmarLiberacion.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Theme picker. respuesta is a one-element array so the item listener can change it from
     * inside the anonymous class, and the choice counts only when Aceptar is pressed. 0 follows
     * the system, 1 forces dark and 2 forces light, the same values onCreate reads. Each choice is
     * saved with commit before the mode is applied.
     */
    private void  switchNightMode(){

        final int[] respuesta={0};

        sharedPreferences = getSharedPreferences("theme_mode",MODE_PRIVATE);

        int checkedItem = sharedPreferences.getInt("theme_mode",0);
        respuesta[0] = checkedItem;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escoge un Tema");
        builder.setSingleChoiceItems(R.array.temas, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                respuesta[0]=which;
            }
        });
        builder.setPositiveButton("Aceptar", (dialog, which) -> {
            if(respuesta[0] == 0){
               editor.putInt("theme_mode",0);
               editor.commit();

                ((TextView) findViewById(R.id.txtTema)).setText("Sistema");

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
            if(respuesta[0] == 1){
                editor.putInt("theme_mode",1);
                editor.commit();

                ((TextView) findViewById(R.id.txtTema)).setText("Oscuro");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            if(respuesta[0] == 2){
                editor.putInt("theme_mode",2);
                editor.commit();

                ((TextView) findViewById(R.id.txtTema)).setText("Claro");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        });
        builder.setNegativeButton("Cancelar",null);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Single tap handler for the screen and the side menu. Taps are dropped while
     * interactionsBlock is set. Any exception an action throws ends in a generic error dialog
     * instead of a crash.
     */
    @Override
    public void onClick(View view) {
        // no ejecutar metodo onclick si interactionsBlock esta activo
        if (interactionsBlock) {
            return;
        }
        try {
            switch (view.getId()) {
                case R.id.btnFinalizarViaje:
                case R.id.btnTerminarTaximetro:
                    finalizarViaje();
                    break;
                case R.id.btnTaximetro:
                    findViewById(R.id.panelTarifaLibre).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.labelTarifa)).setText("Tarifa Variable");
                    iniciarTaximetro();
                    break;
                case R.id.btnCancelarViaje:
                    cancelarViaje();
                    break;
                case R.id.switchTaxistaService:
                    toggleTaxistaServicePress();
                    break;
                case R.id.btnAlertaPanico:
                    abrirAlertaPanico();
                    break;
                case R.id.btnAlertaPanicoC4:
                    // Example: the first and second taps only count; the third opens the C4
                    // confirmation and resets the count.
                    contadorBotonPanico++;
                    if (contadorBotonPanico==3){
                        abrirAlertaPanicoC4();
                        contadorBotonPanico=0;
                    }
                    break;
                case R.id.btnIniciarViaje:
                    LlegueIniciarFunction();
                    break;
                case R.id.btnCallClient:
                    llamarCliente();
                    break;
                case R.id.btnMessageClient:
                    enviarMensajeCliente();
                    break;
                case R.id.btnGoogleMaps:
                    abrirGoogleMaps();
                    break;
                case R.id.btnSiguienteViaje:
                    siguienteParada();
                    break;
                case R.id.btnTarifaLibre:
                    liberarTarifa();
                    break;
                case R.id.btnCotizar:
                    cotizar();
                    break;
                case R.id.btnGeolocate:
                    loadMyMapLocation();
                    break;
                case R.id.btnMenu:
                    drawerLayout.openDrawer(Gravity.START);
                    break;
                case R.id.imgViajeAceptadoFoto:
                    LinearLayout panelDirecciones = findViewById(R.id.panelAceptadoDirecciones);
                    // Tapping the client photo toggles the address panel and the trips-and-rating
                    // panel together, using INVISIBLE for the latter so its space is kept.
                    if (panelDirecciones.getVisibility() == View.GONE) {
                        findViewById(R.id.panelAceptadoDirecciones).setVisibility(View.VISIBLE);
                        findViewById(R.id.panelViajesyCalificacionAceptado).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.panelAceptadoDirecciones).setVisibility(View.GONE);
                        findViewById(R.id.panelViajesyCalificacionAceptado).setVisibility(View.INVISIBLE);
                    }
                    break;
                case R.id.viajeIniciadoClienteFoto:
                    LinearLayout panelDireccionesViajeIniciado = findViewById(R.id.panelIniciadoDirecciones);
                    if (panelDireccionesViajeIniciado.getVisibility() == View.GONE) {
                        findViewById(R.id.panelIniciadoDirecciones).setVisibility(View.VISIBLE);
                        findViewById(R.id.panelViajesyCalificacionIniciado).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.panelIniciadoDirecciones).setVisibility(View.GONE);
                        findViewById(R.id.panelViajesyCalificacionIniciado).setVisibility(View.INVISIBLE);
                    }
                    break;
                // Sends the rating and comment for the last finished trip, closes the panel, hides
                // the receipt button and reloads the driver's own rating.
                case R.id.btnViajeFinalizadoOk:
                    calificarViaje(calificacionFinal, txtComentarioFinalizado.getText().toString());
                    findViewById(R.id.panelViajeFinalizado).setVisibility(View.GONE);
                    findViewById(R.id.btnEnviarRecibo2).setVisibility(View.GONE);
                    actualizarCalificacionMenu();
                    break;
                case R.id.viajeFinalizadoStar1:
                    setCalificacionStar(1);
                    break;
                case R.id.viajeFinalizadoStar2:
                    setCalificacionStar(2);
                    break;
                case R.id.viajeFinalizadoStar3:
                    setCalificacionStar(3);
                    break;
                case R.id.viajeFinalizadoStar4:
                    setCalificacionStar(4);
                    break;
                case R.id.viajeFinalizadoStar5:
                    setCalificacionStar(5);
                    break;
                case R.id.navMenuChangePassword:
                    // Menu entries start their screen and close the drawer, so it is shut when the
                    // user comes back.
                    startActivity(new Intent(MapActivity.this, CambiarPasswordActivity.class));
                    drawerLayout.closeDrawer(Gravity.START);
                    break;
                case R.id.navMenuMiBilletera:
                    startActivity(new Intent(MapActivity.this, MiBilleteraActivity.class));
                    drawerLayout.closeDrawer(Gravity.START);
                    break;
                case R.id.navMenuViajes:
                    startActivity(new Intent(MapActivity.this, ViajesActivity.class));
                    drawerLayout.closeDrawer(Gravity.START);
                    break;
                case R.id.navMenuAyuda:
                    startActivity(new Intent(MapActivity.this, AyudaActivity.class));
                    drawerLayout.closeDrawer(Gravity.START);
                    break;
                case R.id.navMenuNotifications:
                    startActivity(new Intent(MapActivity.this, NotificacionActivity.class));
                    drawerLayout.closeDrawer(Gravity.START);
                    break;
                case R.id.navMenuLogout:
                    drawerLayout.closeDrawer(Gravity.START);
                    confirmarCerrarSesion();
                    break;
                case R.id.temaColor:
                    switchNightMode();
                    break;
                default:
                    break;

            }
        }catch (Exception e){
            new GenericDialog(MapActivity.this, "Error ", "Ocurrio un Error Inesperado", 2);
        }
    }


    /**
     * Receives TaxistaService broadcasts on the taxista_service action while registered between
     * onStart and onStop. evento selects the handling. A viaje extra, when present, is JSON that
     * Gson turns into a Viaje; otherwise viaje stays null.
     */
    private BroadcastReceiver taxistaServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // obtener viaje
            Viaje viaje = null;
            if (intent.hasExtra("viaje")) {
                viaje = new Gson().fromJson(intent.getStringExtra("viaje"), Viaje.class);
            }

            // mostrar viaje activo
            switch (intent.getIntExtra("evento", 0)) {
                // eventos de viaje
                case TaxistaService.EVENTO.ACEPTADO:
                case TaxistaService.EVENTO.INICIADO:
                case TaxistaService.EVENTO.FINALIZADO:
                    // Accepted, started and finished only re-render the trip.
                    setViajeActivo(viaje);
                    break;
                // viaje cancelado
                case TaxistaService.EVENTO.CANCELADO:
                    setViajeActivo(viaje);
                    // After a cancelled trip the next one starts at the first step of the arrival
                    // button.
                    llegarIniciar=false;
                    btnLlegue.setText("Llegue");
                    btnLlegue.setBackgroundResource(R.drawable.button_border_2020_yellow);
                    break;
                // viaje actualizado
                case TaxistaService.EVENTO.VIAJE_INFO:
                    // The panels are re-rendered from the service's own current trip, while the
                    // stop and price updates below use the copy carried in the broadcast.
                    setViajeActivo(TaxistaService.getViajeActivo());
                    if (viaje != null){
                        if (viaje.getParadas() != null){
                            // The target is redrawn only after this screen confirmed the next
                            // stop, and the flag is cleared so later updates do not redraw again.
                            if (paradaBandera == 1){
                                if (viaje.getParada_actual() < viaje.getParadas().size()){
                                    marcarDestino(viaje.getParadas().get(viaje.getParada_actual()).getCordenadas(), viaje.getParadas().get(viaje.getParada_actual()).getTitulo());
                                    lblViajeIniciadoDestino.setText(viaje.getParadas().get(viaje.getParada_actual()).getTitulo());
                                    findViewById(R.id.btnSiguienteViaje).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnFinalizarViaje).setVisibility(View.GONE);
                                }else {
                                    marcarDestino(viaje.getDestinoLatLng(), viaje.getDireccionDestino());
                                    lblViajeIniciadoDestino.setText(viaje.getDireccionDestino());
                                    findViewById(R.id.btnSiguienteViaje).setVisibility(View.GONE);
                                    findViewById(R.id.btnFinalizarViaje).setVisibility(View.VISIBLE);
                                }
                                paradaBandera = 0;
                            }
                        }


                        // Same card and cash amounts as the started view in setViajeActivo,
                        // recomputed for updated fares. A cash meter trip updates the meter label
                        // instead of the total.
                        if (viaje.getTarjetaId()!=null){


                            if (viaje.getDescuento()>0){

                                float total=viaje.getSubtotal()-(viaje.getSubtotal()*appPreferences.getFloat("tarjeta_tarifa",0.109f));

                                if (total > 0){

                                    String resultado = formato1.format(total);
                                    lblViajeTotal.setText(viaje.getSignoDivisa() + resultado + " " + viaje.getDivisa().toUpperCase());
                                }else {
                                    lblViajeTotal.setText("$0 MXN");
                                }

                            }
                            else {

                                float total2=(viaje.getTarifaUsuario())-(viaje.getTarifaUsuario() * appPreferences.getFloat("tarjeta_tarifa", 0.109f));

                                if (total2 > 0){

                                    String resultado2 = formato1.format(total2);
                                    lblViajeTotal.setText(viaje.getSignoDivisa() + resultado2 + " " + viaje.getDivisa().toUpperCase());
                                }else {
                                    lblViajeTotal.setText(viaje.getSignoDivisa() + "0 " + viaje.getDivisa().toUpperCase());
                                }

                            }
                        }else {

                            if (viaje.getCliente() == null){
                                ((TextView) findViewById(R.id.txtCantidadTaximetro)).setText(viaje.getSignoDivisa() + viaje.getTarifaUsuario().toString() + " " + viaje.getDivisa().toUpperCase());
                            }else {

                                lblViajeTotal.setText(viaje.getSignoDivisa() + viaje.getTarifaUsuario().toString() + " " + viaje.getDivisa().toUpperCase());
                            }

                        }

                    }
                    break;
                // cerrar sesión en caso que se cerré por wl webservice
                case TaxistaService.EVENTO.AUTH_INVALIDA:
                    // An invalid session logs out, as the menu option does.
                    cerrarSesion();
                    break;
                // mostrar mensaje
                case TaxistaService.EVENTO.NOTIFICACION:
                    String mensaje = intent.getStringExtra("mensaje");
                    new GenericDialog(MapActivity.this, "Notificacion", mensaje, 2);
                    break;
                // mostrar servicio conectado
                case TaxistaService.EVENTO.AUTH:
                    mostrarServicioConectado();
                    mostrarSwitchTaxistaServicio(true);
                    break;
                // mostrar servicio sin conexion
                case TaxistaService.EVENTO.DESCONECTADO:
                    mostrarServicioDesconectado();
                    mostrarSwitchTaxistaServicio(false);
                    break;
            }
        }
    };

    /**
     * Registering in onStart and unregistering in onStop means updates arrive only while the
     * screen is visible. onResume makes up for missed ones by reading the service's current trip.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Registrar BroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
                taxistaServiceBroadcastReceiver, new IntentFilter("taxista_service")
        );
        Log.d(TAG, "TaxistaService.addEventListener");
    }

    @Override
    public void onStop() {
        // Desregistrar BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taxistaServiceBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // iniciar viaje desde cotizacion
        if (requestCode == REQUEST_COTIZACION && resultCode == RESULT_OK) {
            Log.d(TAG, "iniciar viaje cotizacion");
            // A missing cotizacion_id becomes 0 and is still sent to the service.
            Integer cotizacionId = data.getIntExtra("cotizacion_id", 0);
            iniciarViajeCotizacion(cotizacionId);
        }

        if (requestCode == REQUEST_CANCELAR_MOTIVO && resultCode == RESULT_OK) {
            llegarIniciar=false;
            btnLlegue.setText("Llegue");
            btnLlegue.setBackgroundResource(R.drawable.button_border_2020_yellow);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Nammu needs the results forwarded here to call the PermissionCallback passed in
        // checkLocationPermissions and llamarCliente.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on map is non-null, which releases the marker threads waiting on it.
        this.map = googleMap;

        // disable buttons
        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        this.map.getUiSettings().setCompassEnabled(false);

        // mover a default position
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(19.432501, -99.133959), 15));

        // APLICAR OSCURIDAD
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            // if night mode, use night gooogle map style
            MapStyleOptions mapStyleOptions = MapStyleOptions
                    .loadRawResourceStyle(this, R.raw.google_night);
            this.map.setMapStyle(mapStyleOptions);
        } else {
            // if day mode, use default google map style
            this.map.setMapStyle(null);
            setLightStatusBar(mapView);
        }

        // aplicar padding al terminar de cargar map
        setMapPadding(mapPaddingBottom);

        // mover mapa a mi posicion
        loadMyMapLocation();

    }


}
