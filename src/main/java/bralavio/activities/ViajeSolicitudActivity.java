/*
 * Presents incoming trip requests to a driver one at a time, and lets the driver accept the shown
 * request by sliding or reject it. The first request comes from the launching Intent. Later ones
 * arrive as "taxista_service" local broadcasts that append to listaSolicitudes, and expiry
 * broadcasts remove them. actualSolicitud indexes the request on screen, and cargarSolicitud keeps
 * the viaje field pointing at that request, so accept and reject act on it. When the list empties,
 * or a request is accepted, TaxistaService.solicitudActiva is cleared and the screen closes;
 * accepting also opens MapActivity.
 */
package bralavio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bralavio.R;
import bralavio.models.SolicitudViaje;
import bralavio.models.Viaje;
import bralavio.service.TaxistaService;
import bralavio.slidetounlock.ISlideChangeListener;
import bralavio.slidetounlock.ISlideListener;
import bralavio.slidetounlock.SlideLayout;
import bralavio.slidetounlock.renderers.ScaleRenderer;
import bralavio.slidetounlock.sliders.HorizontalSlider;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;

public class ViajeSolicitudActivity extends AppCompatActivity implements View.OnClickListener, ISlideListener {
    private static final String TAG = "ViajeSolicitudActivity";
    /**
     * The request currently displayed; its id is what accept and reject send to TaxistaService.
     */
    private Viaje viaje;
    /**
     * Shared queue of pending requests, read and changed by the click handler, the reject path and
     * the broadcast receiver; onCreate replaces this initial list.
     */
    private ArrayList<SolicitudViaje> listaSolicitudes = new ArrayList<>();
    /**
     * Index into listaSolicitudes of the request on screen; the left and right arrow views are
     * shown or hidden to match it.
     */
    private int actualSolicitud;
    SlideLayout slide2;
    TextView txtSlide;
    /**
     * Time of the last back press in milliseconds; starting at 0 means the first press can only
     * warn.
     */
    private long backPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viaje_solicitud);
        // The request arrives as Gson JSON in the "viaje" extra; distance and expiry default to 0
        // when absent.
        viaje = new Gson().fromJson(getIntent().getStringExtra("viaje"), Viaje.class);
        int distancia = getIntent().getIntExtra("distancia", 0);
        int tiempo = getIntent().getIntExtra("expiracion", 0);
        String imagen = getIntent().getStringExtra("imagen");
        listaSolicitudes = new ArrayList<>();
        listaSolicitudes.add(new SolicitudViaje(0, viaje, distancia, tiempo, imagen));//0 solicitud inicial
        actualSolicitud = 0;
        ((TextView) findViewById(R.id.txtCliente)).setText(viaje.getClienteNombre());
        ((TextView) findViewById(R.id.txtDireccionOrigen)).setText(viaje.getDireccionOrigen());

        if (viaje.getParadas() != null && viaje.getParadas().size() > 0) {
            String direccionParadasFinal = "";
            for (int i = 0; i < viaje.getParadas().size(); i++) {
                direccionParadasFinal += "Parada: " + viaje.getParadas().get(i).getTitulo() + "\n";
            }
            direccionParadasFinal += "Final: " + viaje.getDireccionDestino();
            ((TextView) findViewById(R.id.txtDireccionDestino)).setText(direccionParadasFinal);
            ((TextView) findViewById(R.id.txtDestinoSolicitudTipo)).setText("MULTIDESTINO");
        } else {
            ((TextView) findViewById(R.id.txtDireccionDestino)).setText(viaje.getDireccionDestino());
        }
        // The estimate is rounded up, at 250 m per minute: 1100 m gives 4.4, shown as 5 min.
        int tiempoApprox = (int) Math.ceil(distancia / 250.0F);
        // Calificacion promedio

        String calificacion = viaje.getClienteCalificacion();
        // The literal text "null" is replaced with a 5.0★ default.
        if (!calificacion.equals("null")) {
            ((TextView) findViewById(R.id.txtNotificacionCalificacion)).setText(calificacion);
        } else {
            ((TextView) findViewById(R.id.txtNotificacionCalificacion)).setText("5.0★");
        }

        ((TextView) findViewById(R.id.txtDistancia)).setText(distancia + " mts - " + tiempoApprox + "min aprox.");
        Picasso.get()
                .load(viaje.getCliente().getFoto())
                .resize(300, 300)
                .centerCrop()
                .into((ImageView) findViewById(R.id.imgFoto));
        if (getIntent().getStringExtra("imagen") != null) {
            Picasso.get()
                    .load(imagen)
                    .into((ImageView) findViewById(R.id.imageMapaSolicitud));
        }
        ((TextView) findViewById(R.id.txtCliente)).setText(viaje.getClienteNombre());
        // Lets the request show over the lock screen, wakes the display and keeps it on while the
        // screen is open.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts listening for request added and expired events; onDestroy unregisters the same
        // receiver.
        final LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(this);
        IntentFilter inFilter = new IntentFilter("taxista_service");
        lbManager.registerReceiver(this.taxistaServiceBroadcastReceiver, inFilter);


        //Setup del slider
        slide2 = findViewById(R.id.slide2);
        txtSlide = findViewById(R.id.txtSlide);
        // Must run after slide2 and txtSlide are assigned, since the listener uses both.
        setupSlider2();


    }

    private void rechazarViaje() {
        // Rejects the displayed request's id, which cargarSolicitud keeps in step with
        // actualSolicitud.
        TaxistaService.rechazarSolicitud(viaje.getId());
        if (listaSolicitudes.size() > 0) {
            listaSolicitudes.remove(actualSolicitud);
        }
        // After removal the view returns to the first remaining request, whichever one was shown
        // before.
        actualSolicitud = 0;

        if (listaSolicitudes.size() == 0) {
            TaxistaService.pararRingtone();
            TaxistaService.solicitudActiva = false;
            finish();
        } else {
            cargarSolicitud(listaSolicitudes.get(actualSolicitud).getViaje(), listaSolicitudes.get(actualSolicitud).getDistancia(), listaSolicitudes.get(actualSolicitud).getImagen());
        }
        // At index 0 there is nothing to the left. The right arrow appears only when a second
        // request remains.
        findViewById(R.id.izquierdaFlujoSolicitud).setVisibility(View.GONE);
        if (listaSolicitudes.size() > 1) {
            findViewById(R.id.derechaFlujoSolicitud).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.derechaFlujoSolicitud).setVisibility(View.GONE);
        }
    }


    @Override
    public void onSlideDone(SlideLayout slideLayout, boolean complete) {
        if (complete) {
            // The slider is reset before the accept path closes this screen.
            slideLayout.reset();
            viajeAceptado();
        }
    }

    private void setupSlider2() {
        slide2.setRenderer(new ScaleRenderer());
        slide2.setSlider(new HorizontalSlider());
        slide2.setChildId(R.id.slide_child);
        slide2.setThreshold(0.9f);
        slide2.addSlideChangeListener(new ISlideChangeListener() {
            @Override
            public void onSlideChanged(SlideLayout layout, float value) {
                // The hint fades as the slide advances: its alpha is 1 minus the reported value,
                // so 0.25 leaves it at 0.75.
                txtSlide.setAlpha(1 - value);
            }

            @Override
            public void onSlideFinished(SlideLayout layout, boolean completed) {
                onSlideDone(layout, completed);
            }

            @Override
            public void onSlideStart(SlideLayout layout) {

            }
        });
    }

    private void viajeAceptado() {
        // Only the displayed request is accepted; the other queued ones are left without a reject
        // call here.
        TaxistaService.aceptarViaje(viaje.getId());
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
        TaxistaService.solicitudActiva = false;
        finish();
    }



    /**
     * Renders one request and makes it the target of accept and reject; the caller must already
     * have set actualSolicitud to match.
     */
    private void cargarSolicitud(Viaje viaje, int distancia, String imagen) {
        this.viaje = viaje;
        ((TextView) findViewById(R.id.txtCliente)).setText(viaje.getClienteNombre());
        ((TextView) findViewById(R.id.txtDireccionOrigen)).setText(viaje.getDireccionOrigen());
        if (viaje.getParadas() != null && viaje.getParadas().size() > 0) {
            String direccionParadasFinal = "";
            for (int i = 0; i < viaje.getParadas().size(); i++) {
                direccionParadasFinal += "Parada: " + viaje.getParadas().get(i).getTitulo() + "\n";
            }
            direccionParadasFinal += "Final: " + viaje.getDireccionDestino();
            ((TextView) findViewById(R.id.txtDireccionDestino)).setText(direccionParadasFinal);
            ((TextView) findViewById(R.id.txtDestinoSolicitudTipo)).setText("MULTIDESTINO");
        } else {
            ((TextView) findViewById(R.id.txtDireccionDestino)).setText(viaje.getDireccionDestino());
            ((TextView) findViewById(R.id.txtDestinoSolicitudTipo)).setText("DESTINO");
        }
        // Same rounding as onCreate: 600 m is 2.4, shown as 3 min.
        int tiempoApprox = (int) Math.ceil(distancia / 250.0F);
        String calificacion = viaje.getClienteCalificacion();
        if (!calificacion.equals("null")) {
            ((TextView) findViewById(R.id.txtNotificacionCalificacion)).setText(calificacion);
        } else {
            ((TextView) findViewById(R.id.txtNotificacionCalificacion)).setText("5.0★");
        }

        ((TextView) findViewById(R.id.txtDistancia)).setText(distancia + " mts - " + tiempoApprox + "min aprox.");
        Picasso.get()
                .load(viaje.getCliente().getFoto())
                .resize(300, 300)
                .centerCrop()
                .into((ImageView) findViewById(R.id.imgFoto));
        if (imagen != null) {
            Picasso.get()
                    .load(imagen)
                    .into((ImageView) findViewById(R.id.imageMapaSolicitud));
        }
        ((TextView) findViewById(R.id.txtCliente)).setText(viaje.getClienteNombre());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCancelar) {
            rechazarViaje();
        } else if (view.getId() == R.id.izquierdaFlujoSolicitud) {
            // Moving back makes a later request exist, so the right arrow is shown; reaching index
            // 0 hides the left one.
            actualSolicitud--;
            if (actualSolicitud == 0) {
                findViewById(R.id.izquierdaFlujoSolicitud).setVisibility(View.GONE);
            }
            findViewById(R.id.derechaFlujoSolicitud).setVisibility(View.VISIBLE);
            cargarSolicitud(listaSolicitudes.get(actualSolicitud).getViaje(), listaSolicitudes.get(actualSolicitud).getDistancia(), listaSolicitudes.get(actualSolicitud).getImagen());
        } else if (view.getId() == R.id.derechaFlujoSolicitud) {
            actualSolicitud++;
            // Hides the right arrow at the last request. With 3 requests, going from index 1 to 2
            // gives 2 + 1 == 3.
            if (actualSolicitud + 1 == listaSolicitudes.size()) {
                findViewById(R.id.derechaFlujoSolicitud).setVisibility(View.GONE);
            }
            findViewById(R.id.izquierdaFlujoSolicitud).setVisibility(View.VISIBLE);
            cargarSolicitud(listaSolicitudes.get(actualSolicitud).getViaje(), listaSolicitudes.get(actualSolicitud).getDistancia(), listaSolicitudes.get(actualSolicitud).getImagen());
        }
    }

    @Override
    public void onBackPressed() {
        // Rejects only when two presses fall within one second. A press at 5000 ms followed by one
        // at 5600 ms rejects, since 6000 > 5600.
        if (backPressTime + 1000 > Calendar.getInstance().getTimeInMillis()) {
            rechazarViaje();
        } else {
            Toast.makeText(this, "Presiona dos veces para rechazar", Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, so each press starts a new one-second window.
        backPressTime = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ringtone whichever way the screen closes, then unregisters the receiver
        // registered in onCreate.
        TaxistaService.pararRingtone();
        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(this);
        lbManager.unregisterReceiver(this.taxistaServiceBroadcastReceiver);
    }

    private BroadcastReceiver taxistaServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any event other than an expiry or an added request, including a missing one read as
            // 0, is ignored.
            int evento = intent.getIntExtra("evento", 0);
            Viaje viaje;
            String img;
            int distanciaSol;
            int tiempoSol;
            switch (evento) {
                case TaxistaService.EVENTO.SOLICITUD_EXPIRO:// quita de la lista la solicitud con el id recibido
                    int id = intent.getIntExtra("id", 0);
                    SolicitudViaje eliminar = null;
                    if (listaSolicitudes.size() > 0) {
                        // The loop does not stop at the first match, so with duplicate ids the
                        // last matching request is the one removed.
                        for (SolicitudViaje s : listaSolicitudes) {
                            if (s.getViaje().getId() == id) {
                                eliminar = s;
                            }
                        }
                        if (eliminar != null) {
                            listaSolicitudes.remove(listaSolicitudes.indexOf(eliminar));
                        }
                    }
                    // An empty list ends the session just like a final rejection.
                    if (listaSolicitudes.size() == 0) {
                        TaxistaService.pararRingtone();
                        TaxistaService.solicitudActiva = false;
                        finish();
                    } else {
                        // After an expiry, even one whose id was not found, the view returns to
                        // the first request and the arrows are reset.
                        findViewById(R.id.izquierdaFlujoSolicitud).setVisibility(View.GONE);
                        if (listaSolicitudes.size() > 1) {
                            findViewById(R.id.derechaFlujoSolicitud).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.derechaFlujoSolicitud).setVisibility(View.GONE);
                        }
                        actualSolicitud = 0;
                        cargarSolicitud(listaSolicitudes.get(actualSolicitud).getViaje(), listaSolicitudes.get(actualSolicitud).getDistancia(), listaSolicitudes.get(actualSolicitud).getImagen());
                    }
                    break;
                case TaxistaService.EVENTO.AGREGANDO_SOLICITUD:
                    viaje = new Gson().fromJson(intent.getStringExtra("viaje"), Viaje.class);
                    distanciaSol = intent.getIntExtra("distancia", 0);
                    tiempoSol = intent.getIntExtra("expiracion", 0);
                    img = intent.getStringExtra("imagen");

                    // Appended at the end without changing the request on screen; only the right
                    // arrow is revealed so it can be reached.
                    listaSolicitudes.add(new SolicitudViaje(1, viaje, distanciaSol, tiempoSol, img));
                    findViewById(R.id.derechaFlujoSolicitud).setVisibility(View.VISIBLE);
            }
        }
    };


}
