/*
 * Turns a typed address into coordinates, asks APIClient.cotizar for a price from the caller's
 * position to that point, and shows the price. cotizar() checks the field and geocodes away from
 * the main thread. cotizar(direccion, encontradas) runs back on the main thread and sends the
 * request. A successful quote stores its id and reveals btnIniciarViaje, which returns that id to
 * the caller. A later failed quote leaves the earlier id and the button as they were.
 */
package bralavio.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bralavio.R;
import bralavio.api.APIClient;
import bralavio.dialogs.GenericDialog;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;
import bralavio.models.Ubicacion;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prices a trip from the driver's position ("latitude", "longitude" extras) to an address. Starting
 * it returns RESULT_OK with the quote's "cotizacion_id".
 */
public class CotizacionActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText txtDestino;
    /**
     * Null until a quote succeeds; each later success overwrites it and nothing clears it.
     */
    private Integer cotizacionId = null;
    /**
     * Created once in onCreate and reused by every lookup.
     */
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cotizacion);
        txtDestino = findViewById(R.id.txtDestino);
        geocoder = new Geocoder(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCotizar:
                cotizar();
                break;
            case R.id.btnIniciarViaje:
                setResult(RESULT_OK, new Intent().putExtra("cotizacion_id", cotizacionId));
                finish();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    private void cotizar() {
        String direccion = txtDestino.getText().toString();
        if (direccion.isEmpty()) {
            txtDestino.setError("Campo obligatorio");
            return;
        }

        // The address is looked up off the main thread; the quote follows with what was found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The listener form of getFromLocationName exists only from API 33. Its listener may
            // run on a worker thread, hence runOnUiThread. maxResults 1 means only the best match
            // is used.
            geocoder.getFromLocationName(direccion, 1, encontradas -> runOnUiThread(() -> cotizar(direccion, encontradas)));
        } else {
            // Older versions only have the blocking call, so a plain thread runs it. An
            // IOException, such as no network or no geocoding backend, shows the connection toast
            // and sends no quote.
            new Thread(() -> {
                try {
                    List<Address> encontradas = geocoder.getFromLocationName(direccion, 1);
                    runOnUiThread(() -> cotizar(direccion, encontradas));
                } catch (IOException e) {
                    runOnUiThread(() -> Toast.makeText(this, R.string.error_connection, Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }

    private void cotizar(String direccion, List<Address> encontradas) {
        // Null and empty both mean no match: the field shows the error and no request goes out.
        if (encontradas == null || encontradas.isEmpty()) {
            txtDestino.setError("No encontramos esa dirección");
            return;
        }

        // Missing extras default to 0.0, so the origin would be latitude 0, longitude 0. The
        // origin has no address text.
        Ubicacion origen = new Ubicacion(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0), null);
        // The destination keeps the text the user typed, not the geocoder's formatted address.
        Ubicacion destino = new Ubicacion(encontradas.get(0).getLatitude(), encontradas.get(0).getLongitude(), direccion);

        APIClient.cotizar(origen, destino, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        JSONObject cotizacion = response.getJSONObject("cotizacion");
                        // The id is saved before the label is written. Locale.US forces a dot as
                        // the decimal separator. Example: "$", total 152.5, "mxn" and distancia
                        // 7.24 show as "$152.50 MXN - 7.2 km".
                        cotizacionId = cotizacion.getInt("id");
                        ((TextView) findViewById(R.id.lblCotizacion)).setText(String.format(Locale.US, "%s%.2f %s - %.1f km",
                                cotizacion.getString("signo_divisa"), cotizacion.getDouble("total"),
                                cotizacion.getString("divisa").toUpperCase(), cotizacion.getDouble("distancia")));
                        findViewById(R.id.btnIniciarViaje).setVisibility(View.VISIBLE);
                    } else {
                        new GenericDialog(CotizacionActivity.this, "Error ", response.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    new GenericDialog(CotizacionActivity.this, "Error ", "Ocurrió un error inesperado. Error T105", 2);
                }
            }

            @Override
            public void onError(HttpRequestException e) {
                // 401 returns to sign-in and clears the screens above it; 0 means no HTTP answer
                // arrived; other codes show T105.
                if (e.getHttpStatusCode() == 401) {
                    Intent intent = new Intent(CotizacionActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (e.getHttpStatusCode() == 0) {
                    Toast.makeText(CotizacionActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(CotizacionActivity.this, "Error ", "Error en T105 - " + e.getHttpStatusCode(), 2);
                }
            }
        });
    }
}
