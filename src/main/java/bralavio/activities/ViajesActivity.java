/*
 * Shows the driver's recent trips in a list and opens a detail screen for the one tapped. onCreate
 * sets up the toolbar, the number formatter, the preferences and the layout manager, then calls
 * getViajes, which fetches trips through APIClient. On success the JSON is parsed into Viaje
 * objects and loadViajes builds a ViajesAdaptar over them. Its click callback copies the trip's
 * fields into a Bundle for ViajeDetalleActivity. The card fee rate is read from preferences both
 * by the adapter and by that callback, so the list and the detail screen show the same net amount.
 */
package bralavio.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bralavio.R;
import bralavio.adapters.ViajesAdaptar;
import bralavio.api.APIClient;
import bralavio.dialogs.GenericDialog;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;
import bralavio.models.Viaje;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViajesActivity extends AppCompatActivity {
    /**
     * Replaced with a fresh list on each successful fetch, before the adapter is built over it.
     */
    private ArrayList<Viaje> viajes = new ArrayList<>();
    private TextView toolbarTitle;
    private SharedPreferences appPreferences;

    private ViajesAdaptar recyclerAdapter;
    private RecyclerView recyclerViajes;
    private RecyclerView.LayoutManager layoutManager;

    private DecimalFormatSymbols separadoresPersonalizados;
    private DecimalFormat formato1;

    private Toolbar toolbarTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viajes);

        //TOOLBAR
        toolbarTop = findViewById(R.id.toolbar_top);
        // The title is a TextView in the toolbar layout; the built-in action bar title is turned
        // off further down so the two do not both show.
        toolbarTitle = toolbarTop.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Últimos Viajes");
        toolbarTitle.setTextColor(Color.WHITE);

        toolbarTop.setBackgroundColor(Color.BLACK);

        this.recyclerViajes = findViewById(R.id.recycle_viajes);

        separadoresPersonalizados = new DecimalFormatSymbols();
        separadoresPersonalizados.setDecimalSeparator('.');
        // "#.00" always gives two decimals but no leading zero below one, so 89.1 becomes "89.10"
        // and 0.5 becomes ".50"; setting the separator forces a dot whatever the device locale.
        formato1 = new DecimalFormat("#.00", separadoresPersonalizados);

        this.appPreferences = getSharedPreferences("app_prefer", Context.MODE_PRIVATE);

        toolbarTop.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbarTop);
        // getSupportActionBar is only non-null after setSupportActionBar, so this order is
        // required.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_32dp);

        // Created once here and attached in loadViajes, which runs only after the request
        // succeeds.
        layoutManager = new LinearLayoutManager(this);

        // The request is asynchronous, so the list stays empty and the loading view stays visible
        // until one of the callbacks runs.
        this.getViajes();
    }

    private void loadViajes() {
        // If no "tarjeta_tarifa" has been saved, 0.109 is used as the fee rate, the same fallback
        // used in the click handler below.
        this.recyclerAdapter = new ViajesAdaptar(this.viajes, R.layout.viajes_list, this.appPreferences.getFloat("tarjeta_tarifa", 0.109f), (viaje, position) -> {
            Intent viajeDetalle = new Intent(ViajesActivity.this, ViajeDetalleActivity.class);
            Bundle datos = new Bundle();

            datos.putString("imagen", viaje.getImagenUrl());
            datos.putInt("folio", viaje.getId());
            datos.putString("fecha_solicitud", viaje.getHoraSolicitud("dd/MM/yyyy HH:mm:ss"));
            datos.putString("fecha_inicio", viaje.getHoraInicio("dd/MM/yyyy HH:mm:ss"));
            datos.putString("fecha_fin", viaje.getHoraFin("dd/MM/yyyy HH:mm:ss"));
            datos.putString("direccionOrigen", viaje.getDireccionOrigen());
            datos.putString("direccionDestino", viaje.getDireccionDestino());

            // Missing ratings fall back to fixed values (0 for the driver, "5.0★" for the client),
            // so the detail screen always receives both keys.
            if (viaje.getCalificacionTaxista() != null) {
                datos.putInt("calificacionTaxista", viaje.getCalificacionTaxista());
            } else {
                datos.putInt("calificacionTaxista", 0);
            }

            if (viaje.getClienteCalificacion() != null) {
                datos.putString("calificacionCliente", viaje.getClienteCalificacion());
            } else {
                datos.putString("calificacionCliente", "5.0\u2605");
            }

            // A trip with no client gets the label "Taximetro" and a null photo, matching what the
            // list row shows.
            if (viaje.getCliente() != null) {
                datos.putString("nombreCliente", viaje.getCliente().getNombreCompleto());
                datos.putString("fotoCliente", viaje.getCliente().getFoto());
            } else {
                datos.putString("nombreCliente", "Taximetro");
                datos.putString("fotoCliente", null);
            }

            // Card trips show the subtotal minus the card fee, not getTotal: subtotal 100 at rate
            // 0.109 gives 100 − 10.9 = 89.1, shown as "89.10". A result of zero or less is shown
            // as a plain "0".
            if (viaje.getTarjetaId() != null) {
                float cobrosTotal = viaje.getSubtotal() - (viaje.getSubtotal() * this.appPreferences.getFloat("tarjeta_tarifa", 0.109f));

                if (cobrosTotal > 0) {
                    String totalFormateado = this.formato1.format(cobrosTotal);
                    datos.putString("total", viaje.getSignoDivisa() + totalFormateado + " " + viaje.getDivisa().toUpperCase());
                } else {
                    datos.putString("total", viaje.getSignoDivisa() + "0" + " " + viaje.getDivisa().toUpperCase());
                }
            } else {
                // "descuento" is only put for non-card trips, so the detail screen finds no value
                // for that key on card trips.
                datos.putFloat("descuento", viaje.getDescuento());
                // The sign and currency code are joined into the format pattern. This
                // String.format uses the default locale, so the decimal mark can differ from the
                // dot used on the card path.
                datos.putString("total", String.format(viaje.getSignoDivisa() + "%.2f" + " " + viaje.getDivisa().toUpperCase(), viaje.getTotal()));
            }

            datos.putInt("estado", viaje.getEstado());
            datos.putString("tiempo", viaje.getTiempo());
            datos.putFloat("distancia", viaje.getDistancia());

            viajeDetalle.putExtras(datos);
            ViajesActivity.this.startActivity(viajeDetalle);
        });

        this.recyclerViajes.setHasFixedSize(true);
        this.recyclerViajes.setItemAnimator(new DefaultItemAnimator());
        this.recyclerViajes.setLayoutManager(this.layoutManager);
        this.recyclerViajes.setAdapter(this.recyclerAdapter);
    }

    /**
     * Obtener viajes del taxista
     */
    void getViajes() {
        APIClient.getViajes(new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // A reply with success false carries its own "message", which is shown as is.
                    if (result.getBoolean("success")) {
                        JSONArray viajesObject = result.getJSONArray("viajes");
                        ViajesActivity.this.viajes = new ArrayList<>();

                        for (int i = 0; i < viajesObject.length(); i++) {
                            Viaje viaje = new Viaje(viajesObject.getJSONObject(i));
                            ViajesActivity.this.viajes.add(viaje);
                        }

                        // The adapter is rebuilt only after every trip has parsed; if any element
                        // fails to parse, the JSONException below is taken and no list is shown.
                        ViajesActivity.this.loadViajes();
                    } else {
                        new GenericDialog(ViajesActivity.this, "Error ", result.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    new GenericDialog(ViajesActivity.this, "Error ", "Ocurrió un error inesperado. Error T206", 2);
                }

                // Runs on every outcome of onSuccess, including parse failures, so the spinner
                // never stays up.
                ViajesActivity.this.findViewById(R.id.loading).setVisibility(View.GONE);
            }

            @Override
            public void onError(HttpRequestException error) {
                // A 401 sends the user back to LoginActivity; FLAG_ACTIVITY_CLEAR_TOP clears the
                // activities above it if it is already in the task.
                if (error.getHttpStatusCode() == 401) {
                    Intent login = new Intent(ViajesActivity.this, LoginActivity.class);
                    login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ViajesActivity.this.startActivity(login);
                } else if (error.getHttpStatusCode() == 0) {
                    Toast.makeText(ViajesActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(ViajesActivity.this, "Error ", "Error en T206 - " + error.getHttpStatusCode(), 2);
                }

                // Hidden on every error path, as in onSuccess.
                ViajesActivity.this.findViewById(R.id.loading).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so no menu items are shown; the toolbar keeps only the back arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The back arrow set as the home indicator arrives as android.R.id.home and simply
            // closes this screen.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
