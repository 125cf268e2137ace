/*
 * Prices a trip on the quote screen, opened for a result from the map, and hands that result back
 * to the map by hand so that the map starts the quoted trip. The screen's geocoder is fed one
 * address so that a typed destination resolves to a fixed point, which gives a fixed price and
 * distance. The test then compares the server's trip with the map's taximeter panel.
 */
package bralavio.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.EditText;

import bralavio.AppTestBase;
import bralavio.R;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;

/**
 * J12: the quote screen prices a trip from the driver's position to an address; starting it sends
 * the quote's id and the map shows the started trip.
 */
public class CotizacionTest extends AppTestBase {

    @Test
    public void cotizacionIniciaElViajeCotizado() {
        // The driver's fix at (19.43, -99.13) is the quote's starting point.
        MapActivity map = abrirMapa();
        conectar(map);
        ubicar(19.4300, -99.1300);
        map.findViewById(R.id.btnCotizar).performClick();
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        CotizacionActivity cotizacion = abrir(CotizacionActivity.class, intent);
        cotizacion.findViewById(R.id.btnCotizar).performClick();
        // An empty destination is refused with an error on the field before any lookup is made.
        assertEquals("Campo obligatorio", ((EditText) cotizacion.findViewById(R.id.txtDestino)).getError());

        // the device's geocoder finds the address
        Address destino = new Address(Locale.getDefault());
        destino.setLatitude(19.44);
        destino.setLongitude(-99.14);
        // The activity's own geocoder field is shadowed, so any address typed resolves to (19.44,
        // -99.14).
        shadowOf(cotizacion.geocoder).setFromLocation(Collections.singletonList(destino));
        escribir(cotizacion, R.id.txtDestino, "Reforma 1, Juárez");
        cotizacion.findViewById(R.id.btnCotizar).performClick();
        esperar(() -> cotizacion.findViewById(R.id.btnIniciarViaje).getVisibility() == View.VISIBLE);
        // The quote shows the price with two decimals together with the distance.
        assertEquals("$54.10 MXN - 1.5 km", texto(cotizacion, R.id.lblCotizacion));

        cotizacion.findViewById(R.id.btnIniciarViaje).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cotizacion).getResultCode());
        // The quote screen's result intent carries the quote to the map, which starts a taximeter
        // trip with it.
        shadowOf(map).receiveResult(intent, Activity.RESULT_OK, shadowOf(cotizacion).getResultIntent());
        esperar(() -> map.findViewById(R.id.panelViajeTaximetro).getVisibility() == View.VISIBLE);
        assertEquals("Reforma 1, Juárez", server.currentTrip().get("direccion_destino").getAsString());
        // The map labels the same price as a float's default string, "$54.1" instead of "$54.10".
        assertEquals("$54.1 MXN", texto(map, R.id.txtCantidadTaximetro));
    }
}
