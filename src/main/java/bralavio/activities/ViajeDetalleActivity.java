/*
 * Shows the details of one finished or cancelled trip, identified by the integer extra "folio".
 * onCreate starts a detail request through APIClient and fills the rest of the screen from the
 * launching Intent's extras. The response handler then replaces the destination, distance and
 * time, and may set the payment method to "Tarjeta". A failed request sends the user to
 * LoginActivity on status 401, shows a connection toast on status 0, or otherwise shows a
 * GenericDialog. The toolbar's up arrow and the back view both close the activity.
 */
package bralavio.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bralavio.R;
import bralavio.api.APIClient;
import bralavio.dialogs.GenericDialog;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;
import bralavio.models.Viaje;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ViajeDetalleActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView imagenMapa, fotoCliente;
    private Toolbar toolbarTop;
    private TextView toolbarTitle;
    /**
     * fechaInicio receives whichever date extra is written last, and txtDistancia and txtTiempo
     * are written both from the extras and from the server response.
     */
    private TextView lblFolio, fechaInicio, total, estado, direccionOrigen, direccionDestino, nombreCliente, txtDistancia, txtTiempo,txtDetalleViajeMetodoPago,txtCalificacionDetalle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viaje_detalle);
        toolbarTop = findViewById(R.id.toolbar_top);
        toolbarTitle = toolbarTop.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(Color.WHITE);
        toolbarTop.setBackgroundColor(Color.BLACK);
        imagenMapa = findViewById(R.id.imagenMapa);
        lblFolio = findViewById(R.id.lblFolio);
        fechaInicio = findViewById(R.id.lblFechaInicio);
        total = findViewById(R.id.lblTotal);
        estado = findViewById(R.id.lblEstado);
        direccionOrigen = findViewById(R.id.lblDireccionOrigen);
        direccionDestino = findViewById(R.id.lblDireccionDestino);
        nombreCliente = findViewById(R.id.lblCliente);
        fotoCliente = findViewById(R.id.imgFotoTaxista);
        txtDistancia = findViewById(R.id.lblDistancia);
        txtTiempo = findViewById(R.id.lblTiempo);
        txtCalificacionDetalle=findViewById(R.id.taxistaCalificacion);
        txtDetalleViajeMetodoPago=findViewById(R.id.txtDetalleViajeMetodoPago);

        toolbarTitle.setText("Detalle del viaje");
        // Drops the toolbar's start and end insets so the custom title view can sit against its
        // edges.
        toolbarTop.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbarTop);
        // The built-in title is turned off, so only the custom toolbar_title view shows text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_32dp);


        // Without extras, nothing is requested or filled and the layout keeps its own defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when "folio" is absent, so a request is still made, for
            // folio 0.
            APIClient.getViajeDetalle(extras.getInt("folio"), new HttpRequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // When the flag is false, the server's "message" is shown instead. Any
                        // missing JSON field raises JSONException and ends in the generic T207
                        // dialog.
                        if (response.getBoolean("success")) {
                            Viaje viaje = new Viaje(response.getJSONObject("viaje"));
                            // With at least one stop, the destination label becomes a one-line
                            // chain of short addresses and the type label reads "Multidestino".
                            if (viaje.getParadas() != null && viaje.getParadas().size() > 0) {

                                String direccionParadasFinal = "";

                                for (int i = 0; i < viaje.getParadas().size(); i++) {
                                    // Keeps only the part of each stop title before its first
                                    // comma (all of it when it has none), followed by " | ". For
                                    // example, "Calle 5, Centro" becomes "Calle 5 | ".
                                    direccionParadasFinal += (viaje.getParadas().get(i).getTitulo().split(",", 2)[0] + " | ");
                                }

                                // The final destination is shortened the same way but gets no
                                // trailing separator. For example, stops "Av 1, Centro" and "Av 2,
                                // Norte" with destination "Plaza, Sur" give "Av 1 | Av 2 | Plaza".
                                direccionParadasFinal += viaje.getDireccionDestino().split(",", 2)[0];

                                ((TextView) findViewById(R.id.txtDestinoTipo)).setText("Multidestino");
                                direccionDestino.setText(direccionParadasFinal);
                            } else {
                                // Without stops, the destination comes from the launching extras,
                                // not from the response.
                                direccionDestino.setText(extras.getString("direccionDestino"));
                            }
                            // Two decimals in the default locale, so 3.456 shows as "3.46". This
                            // overwrites the six-decimal value written from the extras whenever it
                            // runs after it.
                            txtDistancia.setText(String.format("%.2f", viaje.getDistancia()));
                            txtTiempo.setText(viaje.getTiempo());
                            // The label changes only when a card id is present; otherwise the
                            // layout's text stays.
                            if(viaje.getTarjetaId()!=null){
                                txtDetalleViajeMetodoPago.setText("Tarjeta");
                            }
                        } else {
                            new GenericDialog(ViajeDetalleActivity.this, "Error ", response.getString("message") , 2);
                        }
                    } catch (JSONException e) {
                        new GenericDialog(ViajeDetalleActivity.this, "Error ", "Ocurrió un error inesperado. Error T207", 2);
                    }
                }

                @Override
                public void onError(HttpRequestException exception) {
                    if (exception.getHttpStatusCode() == 401) {
                        Intent i = new Intent(ViajeDetalleActivity.this, LoginActivity.class);
                        // CLEAR_TOP removes any activities above an existing LoginActivity in the
                        // task, so the user lands on the login screen.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    else if (exception.getHttpStatusCode() == 0) {
                        Toast.makeText(ViajeDetalleActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        new GenericDialog(ViajeDetalleActivity.this, "Error ", "Error en T207 - " + exception.getHttpStatusCode(), 2);
                    }
                }
            });

            // Loads the map image from the "imagen" extra, cropped to 500 px tall at the view's
            // current width.
            Picasso.get()
                    .load(extras.getString("imagen"))
                    .resize(imagenMapa.getWidth(), 500)
                    .centerCrop()
                    .into(imagenMapa);

            lblFolio.setText("Viaje #" + extras.getInt("folio"));
            // The three date extras all write to the same label, so the last non-null one wins. If
            // both fecha_inicio and fecha_fin are set, fecha_fin is shown.
            if (extras.getString("fecha_solicitud") != null) {
                fechaInicio.setText(extras.getString("fecha_solicitud"));
            }

            if (extras.getString("fecha_inicio") != null) {
                fechaInicio.setText(extras.getString("fecha_inicio"));
            }

            if (extras.getString("fecha_fin") != null) {
                fechaInicio.setText(extras.getString("fecha_fin"));
            }

            if(extras.getString("calificacionCliente")!=null){
                txtCalificacionDetalle.setText(extras.getString("calificacionCliente"));
            }else{
                // A missing rating shows a placeholder star instead of an empty label.
                txtCalificacionDetalle.setText(" . ★");
            }

            // getFloat returns 0 when "descuento" is absent, so only a positive discount turns the
            // total green.
            if(extras.getFloat("descuento")>0){
                total.setTextColor(Color.parseColor("#408D00"));
            }
            total.setText(extras.getString("total"));
            direccionOrigen.setText(extras.getString("direccionOrigen"));
            nombreCliente.setText(extras.getString("nombreCliente"));
            // "%f" prints six decimals, so 2.5 becomes "2.500000".
            txtDistancia.setText(String.format("%f", extras.getFloat("distancia")));
            txtTiempo.setText(extras.getString("tiempo"));
            // Status 6 reads "finalizado". Every other value, including a missing extra read as 0,
            // reads "cancelado".
            if (extras.getInt("estado") == 6) {
                estado.setText("finalizado");
            } else {
                estado.setText("cancelado");
            }

            if (extras.getString("fotoCliente") != null) {
                Picasso.get()
                        .load(extras.getString("fotoCliente"))
                        .resize(100, 100)
                        .centerCrop()
                        .into(fotoCliente);
            } else {
                // Without a client photo, the app icon is shown at 45x45 instead.
                Picasso.get()
                        .load(R.drawable.eiby_appicon_black)
                        .resize(45, 45)
                        .centerCrop()
                        .into(fotoCliente);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so the options menu is allowed to show, but nothing is added to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the up arrow enabled in onCreate, so tapping it closes this
            // screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles taps only from views that have this activity set as their click listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            // Opens ProblemaViajeActivity with no extras, so it learns nothing about which trip
            // this is.
            case R.id.txtProblemaDuranteViaje: {
                Intent problemaViaje = new Intent(this, ProblemaViajeActivity.class);
                startActivity(problemaViaje);
            }
            break;

        }
    }

}
