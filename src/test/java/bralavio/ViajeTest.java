/*
 * Drives a driver's trip end to end against the stub server, checking the map's panels, markers
 * and dialogs alongside the trip record and the events the server receives. Each test builds its
 * state by chaining the helpers in order: conectado opens the map, connects it and places the
 * driver; aceptado then asks the server for a trip and accepts it by sliding; iniciado then taps
 * the start button twice and waits out the tap lock. The map field is set by conectado, so the
 * other helpers read it only after that call. Helpers that poll with esperar let socket answers
 * arrive before the assertions run.
 */
package bralavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import bralavio.activities.MapActivity;
import bralavio.activities.MotivoCancelacionActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * J9 accepted, J10 started, J11 taximeter, J13 finished, J14 cancelled by the server,
 * J15 alerts, J16 a server notification: through the map, the service and the socket.
 */
public class ViajeTest extends AppTestBase {
    /**
     * Assigned in conectado and read by every other helper, so conectado must run first in each
     * test.
     */
    private MapActivity map;

    /** The map with the service connected and the driver at (19.43, -99.13). */
    private void conectado() {
        // The position update that conectado waits for is the proof that the connection is live
        // before any trip is requested.
        map = abrirMapa();
        conectar(map);
        ubicar(19.4300, -99.1300);
        esperarOperacion("taxista_actualizar_posicion");
    }

    /** A request accepted by sliding; the map shows the accepted trip. */
    private int aceptado(JsonArray paradas, double cupon, boolean tarjeta) {
        // The origin (19.432, -99.133) differs from the driver's position (19.43, -99.13), so the
        // route drawn later has distinct ends: the first test checks that it runs from the driver
        // to the origin. A null paradas means no extra stops, a 0 coupon means none, and false
        // means a cash trip.
        int id = server.requestTrip(19.4320, -99.1330, "Zócalo 1, Centro", 19.4400, -99.1400, "Reforma 1, Juárez", paradas, cupon, tarjeta);
        // The server's request screen is accepted by sliding its handle, and the wait on the
        // accept operation confirms that the slide reached the server before the accepted panel is
        // checked.
        deslizar(pantallaDeSolicitud());
        esperarOperacion("taxista_aceptar_viaje");
        esperar(() -> visible(R.id.panelViajeAceptado));
        return id;
    }

    /** "Llegue" then "Iniciar". */
    private void iniciado() throws InterruptedException {
        // The same button serves both steps: the first tap reports arrival and relabels it
        // "Iniciar", and the second tap starts the trip.
        map.findViewById(R.id.btnIniciarViaje).performClick();
        map.findViewById(R.id.btnIniciarViaje).performClick();
        esperar(() -> visible(R.id.panelViajeIniciado));
        // Without this wait, the next tap in a test would fall inside the 3 s lock and be dropped.
        desbloquear();
    }

    /** The map ignores taps for 3 s after starting a trip. */
    private static void desbloquear() throws InterruptedException {
        // 3100 ms is 100 ms past the lock, so a tap made right after this lands outside it.
        Thread.sleep(3100);
    }

    private boolean visible(int id) {
        return map.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void aceptarDialogo() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptarGenericDialog).performClick();
    }

    private Marker marca(int icono) {
        // Markers are matched by their icon's resource id and only while visible, so a hidden
        // marker with the same icon does not count; the result is null when none matches.
        for (Marker m : mapa(map).getMarkers()) if (m.getIcon().getResourceId() == icono && m.isVisible()) return m;
        return null;
    }

    @Test
    public void aceptadoMuestraElPanelLaRutaYLlegueIniciar() throws Exception {
        conectado();
        aceptado(null, 0, false);
        assertEquals("Ana López", texto(map, R.id.lblViajeAceptadoCliente));
        assertEquals("Zócalo 1, Centro", texto(map, R.id.lblDireccionOrigen));
        assertEquals("Reforma 1, Juárez", texto(map, R.id.lblDireccionDestino));

        GoogleMap googleMap = mapa(map);
        // The polyline and the origin marker arrive with the route, so the assertions on them wait
        // until both are drawn.
        esperar(() -> googleMap.getPolylines().size() == 1 && marca(R.drawable.icono_origen2020_180) != null);
        assertEquals(19.44, marca(R.drawable.icono_destino2020_170).getPosition().latitude, 1e-9);
        List<LatLng> ruta = googleMap.getPolylines().get(0).getPoints();
        assertEquals(new LatLng(19.43, -99.13), ruta.get(0));
        assertEquals(new LatLng(19.432, -99.133), ruta.get(ruta.size() - 1));

        map.findViewById(R.id.btnCallClient).performClick();
        Intent llamada = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        // The client's number goes into the call intent as is; in the sms intent below, its plus
        // sign is percent-encoded as %2B.
        assertEquals("tel:+525522222222", llamada.getDataString());
        map.findViewById(R.id.btnMessageClient).performClick();
        assertEquals("sms:%2B525522222222", shadowOf(map).getNextStartedActivity().getDataString());
        map.findViewById(R.id.btnGoogleMaps).performClick();
        assertEquals("geo:0,0?q=19.432,-99.133", shadowOf(map).getNextStartedActivity().getDataString());

        map.findViewById(R.id.btnIniciarViaje).performClick();
        assertEquals("Aviso: Se ha avisado al cliente de su llegada", dialogo());
        assertEquals("Iniciar", texto(map, R.id.btnIniciarViaje));
        esperarOperacion("viaje_llegada");
        map.findViewById(R.id.btnIniciarViaje).performClick();
        esperar(() -> visible(R.id.panelViajeIniciado));
        // The server's trip state after the start is expected to be 5.
        assertEquals(5, server.currentTrip().get("estado").getAsInt());
    }

    @Test
    public void cancelarConMotivo() {
        conectado();
        aceptado(null, 0, false);
        map.findViewById(R.id.btnCancelarViaje).performClick();
        // The cancel screen is opened for a result, so the test builds it from the recorded intent
        // rather than letting it start on its own.
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        MotivoCancelacionActivity motivo = abrir(MotivoCancelacionActivity.class, intent);
        motivo.findViewById(R.id.btnEnviar).performClick();
        // An empty reason is refused with an error on the field and sends nothing to the server.
        assertEquals("Campo obligatorio", ((EditText) motivo.findViewById(R.id.txtMotivo)).getError());

        escribir(motivo, R.id.txtMotivo, "El cliente no llegó");
        // Ticking this box is what makes the cancel carry omitir_tarifa_cancelacion as true.
        motivo.findViewById(R.id.chkSinCargo).performClick();
        motivo.findViewById(R.id.btnEnviar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(motivo).getResultCode());
        JsonObject cancelacion = esperarOperacion("taxista_cancelar_viaje");
        assertEquals("El cliente no llegó", cancelacion.get("motivo").getAsString());
        assertTrue(cancelacion.get("omitir_tarifa_cancelacion").getAsBoolean());
        esperar(() -> visible(R.id.toolbarCancelarViaje));
        // The result is handed back to the map by hand; only after it does the start button show
        // "Llegue" again.
        shadowOf(map).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Llegue", texto(map, R.id.btnIniciarViaje));
    }

    @Test
    public void conTarjetaYCuponLaComisionSaleDelSubtotal() throws Exception {
        conectado();
        aceptado(null, 20, true);
        iniciado();
        JsonObject viaje = server.currentTrip();
        // 49.42 is the trip's subtotal before the 20 coupon is applied, and the card commission is
        // taken from that amount, not from the 29.42 left after the coupon.
        assertEquals(49.42, viaje.get("subtotal").getAsDouble(), 0.001);
        // subtotal 49.42 - 10.9 % = 44.03 (the fare after the coupon is 29.42)
        assertEquals("$44.03 MXN", texto(map, R.id.viajeTotal));
        assertTrue(visible(R.id.cuponAviso));
        assertEquals("Cupón -$20.0", texto(map, R.id.txtDiscountCupon));
    }

    @Test
    public void conTarjetaSinCuponLaComisionSaleDeLaTarifa() throws Exception {
        conectado();
        aceptado(null, 0, true);
        iniciado();
        // fare 49.42 - 10.9 % = 44.03
        assertEquals("$44.03 MXN", texto(map, R.id.viajeTotal));
        // INVISIBLE rather than GONE: the coupon notice keeps its space even without a coupon.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.cuponAviso).getVisibility());
    }

    @Test
    public void paradaSiguienteLiberarTarifaFinalizarCalificarYRecibo() throws Exception {
        conectado();
        JsonArray paradas = JsonParser.parseString("[{\"titulo\":\"Alameda 3, Centro\",\"lat\":19.436,\"lng\":-99.144}]").getAsJsonArray();
        int id = aceptado(paradas, 0, false);
        iniciado();
        assertEquals("Alameda 3, Centro", texto(map, R.id.lblDireccionDestinoIniciado));
        assertTrue(visible(R.id.btnSiguienteViaje));
        // The expected label is built from the server's fare as a float's default string, so it
        // follows whatever fare the server computed rather than a fixed number.
        String total = "$" + server.currentTrip().get("tarifa_usuario").getAsFloat() + " MXN";
        assertEquals(total, texto(map, R.id.viajeTotal));

        map.findViewById(R.id.btnSiguienteViaje).performClick();
        // The next-stop button asks for confirmation first, and the stop advances only once the
        // dialog's accept button is clicked.
        aceptarDialogo();
        esperar(() -> "Reforma 1, Juárez".equals(texto(map, R.id.lblDireccionDestinoIniciado)));
        // parada_actual moves from the extra stop to 1, and with no stops left the finish button
        // replaces the next-stop one.
        assertEquals(1, server.currentTrip().get("parada_actual").getAsInt());
        assertTrue(visible(R.id.btnFinalizarViaje));
        assertEquals(View.GONE, map.findViewById(R.id.btnSiguienteViaje).getVisibility());

        map.findViewById(R.id.btnTarifaLibre).performClick();
        aceptarDialogo();
        assertEquals("Tarifa Variable", texto(map, R.id.labelTarifa));
        // Switching to a variable fare is confirmed locally at once, but the server's tarifa_fija
        // turns 0 only later, hence the wait.
        esperar(() -> server.currentTrip().get("tarifa_fija").getAsInt() == 0);

        map.findViewById(R.id.btnFinalizarViaje).performClick();
        assertEquals("Finalización de Viaje: ¿Deseas finalizar el viaje?", dialogo());
        aceptarDialogo();
        esperar(() -> visible(R.id.panelViajeFinalizado));
        assertEquals("Efectivo", texto(map, R.id.metodoPagoFinalizado));
        JsonObject cobro = evento("cobro");
        // The finished total uses two decimals from the server's cobro event, unlike the started
        // trip's label, which shows the fare's float string.
        assertEquals(String.format("$%.2f MXN", cobro.get("total").getAsFloat()), texto(map, R.id.viajeFinalizadoTotal));
        assertEquals(3, server.driver().get("creditos").getAsInt());

        map.findViewById(R.id.viajeFinalizadoStar3).performClick();
        escribir(map, R.id.comentarioFinalizado, "Muy amable");
        map.findViewById(R.id.btnViajeFinalizadoOk).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.panelViajeFinalizado).getVisibility());
        // The rating reaches the server after the panel closes, so the test waits for the event
        // before reading its fields.
        esperar(() -> evento("calificacion") != null);
        JsonObject calificacion = evento("calificacion");
        // Tapping the third star sends the rating as the string "3".
        assertEquals("3", calificacion.get("calificacion").getAsString());
        assertEquals("Muy amable", calificacion.get("comentarios").getAsString());

        map.findViewById(R.id.btnEnviarRecibo2).performClick();
        AlertDialog recibo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) recibo.findViewById(R.id.email)).setText("ana@example.com");
        recibo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> "Error : El recibo se envio correctamente".equals(dialogo()));
        JsonObject enviado = evento("recibo");
        // The receipt event carries the trip id that aceptado returned, compared as a string.
        assertEquals(String.valueOf(id), enviado.get("viaje_id").getAsString());
    }

    @Test
    public void taximetroCobraLoRecorrido() throws Exception {
        conectado();
        map.findViewById(R.id.btnTaximetro).performClick();
        esperar(() -> visible(R.id.panelViajeTaximetro));
        // A taximeter trip with no distance yet shows $35.0.
        assertEquals("$35.0 MXN", texto(map, R.id.txtCantidadTaximetro));
        desbloquear();

        // Moving the driver 0.009 degrees north adds distance, and the polled label changes once
        // the server prices it.
        ubicar(19.4390, -99.1300);
        esperar(() -> !"$35.0 MXN".equals(texto(map, R.id.txtCantidadTaximetro)));
        String tarifa = "$" + server.currentTrip().get("tarifa_usuario").getAsFloat() + " MXN";
        assertEquals(tarifa, texto(map, R.id.txtCantidadTaximetro));

        // no client, so no phone to call
        map.findViewById(R.id.btnCallClient).performClick();
        // A taximeter trip has no client, so the call button shows this dialog instead of starting
        // a call.
        assertEquals("Sin teléfono: Lo sentimos, el usuario no proporcionó teléfono", dialogo());

        map.findViewById(R.id.btnTerminarTaximetro).performClick();
        aceptarDialogo();
        // dialogos is searched rather than only the latest dialog, since other dialogs may be
        // shown after the total.
        esperar(() -> dialogos().contains("Viaje finalizado: Total a cobrar: " + tarifa));
        assertTrue(visible(R.id.panelViajeInactivo));
    }

    @Test
    public void canceladoPorElServidor() {
        conectado();
        int id = aceptado(null, 0, false);
        server.cancelTrip(id);
        // A server-side cancel hides the map panel behind the cancel toolbar and starts a sound.
        esperar(() -> visible(R.id.toolbarCancelarViaje));
        assertEquals(View.GONE, map.findViewById(R.id.panelMapActivity).getVisibility());
        assertTrue(sonando());
        // After 5 s the toolbar goes away, the map returns to its idle panel and the server holds
        // no current trip.
        avanzar(5000);
        assertEquals(View.GONE, map.findViewById(R.id.toolbarCancelarViaje).getVisibility());
        assertTrue(visible(R.id.panelMapActivity));
        assertTrue(visible(R.id.panelViajeInactivo));
        assertNull(server.currentTrip());
    }

    @Test
    public void alertasDePanicoC4YAsistencia() {
        // The setting is made before the map connects, so the C4 alert button is offered on the
        // trip that follows.
        server.set("botonC4", new JsonPrimitive(true));
        conectado();
        int id = aceptado(null, 0, false);
        map.findViewById(R.id.btnAlertaPanico).performClick();
        aceptarDialogo();
        esperar(() -> dialogo().endsWith("Alerta enviada, la ayuda va en camino"));
        JsonObject alerta = evento("alerta_panico");
        assertEquals(String.valueOf(id), alerta.get("viaje_id").getAsString());
        // The panic alert sends the driver's latitude from ubicar, here as "19.43".
        assertEquals("19.43", alerta.get("posicion_lat").getAsString());

        esperar(() -> visible(R.id.btnAlertaPanicoC4));
        int dialogos = ShadowDialog.getShownDialogs().size();
        map.findViewById(R.id.btnAlertaPanicoC4).performClick();
        map.findViewById(R.id.btnAlertaPanicoC4).performClick();
        // The first two taps on the C4 button add no dialog; only the third opens the confirmation
        // that is accepted next.
        assertEquals(dialogos, ShadowDialog.getShownDialogs().size());
        map.findViewById(R.id.btnAlertaPanicoC4).performClick();
        aceptarDialogo();
        esperarOperacion("taxista_alerta_panico");

        // alertaWarning is called on the activity directly, and its position is sent as "lat,lng"
        // from the last fix.
        map.alertaWarning();
        assertEquals("19.43,-99.13", esperarOperacion("taxista_alerta_asistencia").get("posicion").getAsString());
    }

    @Test
    public void notificacionDelServidorEnUnDialogo() {
        conectado();
        server.sendNotification("Revisa tu correo");
        // A notification pushed by the server appears as a dialog titled "Notificacion".
        esperar(() -> "Notificacion: Revisa tu correo".equals(dialogo()));
    }
}
