/*
 * Drives the driver app's secondary screens against the in-process dispatch server held in server:
 * the notification list and detail, push messages and the device token, trip history with its
 * detail and problem report, the daily wallet, the password change and the help form.
 * viajeTerminado plays the driver's side of a trip over the socket, so the screens that list trips
 * or payments read what the server recorded from those runs. Checks on the server side go through
 * server.driver(), server.events() or the notification API. Waits use esperar because each
 * response arrives off the main thread.
 */
package bralavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import bralavio.activities.AyudaActivity;
import bralavio.activities.CambiarPasswordActivity;
import bralavio.activities.LoginActivity;
import bralavio.activities.MapActivity;
import bralavio.activities.MiBilleteraActivity;
import bralavio.activities.NotificacionActivity;
import bralavio.activities.NotificacionDetalleActivity;
import bralavio.activities.ProblemaViajeActivity;
import bralavio.activities.ViajeDetalleActivity;
import bralavio.activities.ViajesActivity;
import bralavio.api.APIClient;
import bralavio.api.ApiSession;
import bralavio.api.WebSocketApi;
import bralavio.service.MyFirebaseMessagingService;
import bralavio.stub.DispatchServer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J17 notifications, J18 push, J19 trip history, J20 wallet, J21 password, J22 help.
 */
public class PantallasTest extends AppTestBase {

    /** A trip driven to its end on the driver's socket: accepted, started, finished. */
    private void viajeTerminado(JsonArray paradas, double cupon, boolean tarjeta) {
        // Oyente records each socket event as a string, and each step below waits for its echo
        // before sending the next, so the server never gets a start before the accept or a finish
        // before the start.
        ApiTest.Oyente oyente = new ApiTest.Oyente();
        WebSocketApi wss = new WebSocketApi(APIClient.URL_WSS, ApiSession.getAuthToken(), "test", "1.0", oyente);
        wss.startConnection();
        esperar(() -> oyente.eventos.contains("auth Juan Pérez"));
        // The trip is requested on the server side, as a passenger would; the returned id is what
        // the socket's request event must name.
        int id = server.requestTrip(19.4320, -99.1330, "Zócalo 1, Centro", 19.4400, -99.1400, "Reforma 1", paradas, cupon, tarjeta);
        esperar(() -> oyente.eventos.contains("solicitud " + id + " 30"));
        wss.aceptarViaje(id);
        esperar(() -> oyente.eventos.contains("aceptado 3"));
        wss.iniciarViaje(ApiTest.ubicacion(19.4320, -99.1330), null);
        esperar(() -> oyente.eventos.contains("iniciado 5"));
        wss.finalizarViaje(ApiTest.ubicacion(19.4400, -99.1400));
        esperar(() -> oyente.eventos.stream().anyMatch(e -> e.startsWith("finalizado")));
        wss.stopConnection();
        esperar(() -> oyente.eventos.contains("desconectado"));
    }

    private static View fila(RecyclerView lista, int posicion) {
        // The list is measured and laid out at a fixed 480 by 4000 so its view holders bind;
        // without a layout pass findViewHolderForAdapterPosition returns null and reading itemView
        // would throw.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 4000);
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    @Test
    public void notificacionesListaYDetalleQueLaMarcaVista() {
        iniciarSesion();
        NotificacionActivity lista = abrir(NotificacionActivity.class);
        esperar(() -> lista.findViewById(R.id.loading).getVisibility() == View.GONE);
        View primera = fila(lista.findViewById(R.id.recycle_notificaciones), 0);
        assertEquals("Bienvenido", texto(primera, R.id.lblTitulo));
        assertEquals("1/12/2026 09:07", texto(primera, R.id.lblFecha));

        // The click only records the started intent; the detail screen is then built from that
        // intent, so it reads the extras the row sent.
        primera.performClick();
        Intent intent = shadowOf(lista).getNextStartedActivity();
        NotificacionDetalleActivity detalle = abrir(NotificacionDetalleActivity.class, intent);
        assertEquals("Ya puedes recibir viajes.", texto(detalle, R.id.lblDescripcion));
        // Opening the detail marks notification 1 as seen on the server, which vista reads back.
        esperar(() -> vista(1));
    }

    /**
     * Fetches the notification list and returns the visto flag at index id - 1, so it relies on
     * the list being ordered by id from 1; vista(2) reads index 1. The JSONException is rethrown
     * unchecked so the method fits inside an esperar lambda.
     */
    private boolean vista(int id) {
        ApiTest.Respuesta r = new ApiTest.Respuesta();
        APIClient.getNotificaciones(r);
        esperar(r::llego);
        try {
            return r.json.getJSONArray("notificaciones").getJSONObject(id - 1).getBoolean("visto");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void notificacionesSinSesionVanAlLoginYSinRedAvisan() throws Exception {
        iniciarSesion();
        ApiTest.Respuesta salida = new ApiTest.Respuesta();
        // Logging out through the API ends the session on the server while the app keeps its
        // token, so the list's request is rejected and the screen goes to LoginActivity.
        APIClient.logout(ApiSession.getAuthToken(), salida);
        esperar(salida::llego);
        NotificacionActivity lista = abrir(NotificacionActivity.class);
        esperar(() -> lista.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(LoginActivity.class.getName(), siguiente(lista));

        // With the server down the request cannot connect, and the screen shows the
        // connection-error toast.
        server.shutdown();
        NotificacionActivity sinRed = abrir(NotificacionActivity.class);
        esperar(() -> sinRed.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        // A fresh server is started and stored back in server, the field every test of the class
        // reaches it through.
        server = new DispatchServer();
        server.start();
    }

    @Test
    public void pushAbreLaNotificacionYElTokenLlegaAlServidor() {
        MyFirebaseMessagingService servicio = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // onNewToken stores the token that getToken returns, and the login that follows sends it,
        // so it ends up on the driver record.
        servicio.onNewToken("token-del-dispositivo");
        assertEquals("token-del-dispositivo", MyFirebaseMessagingService.getToken());
        iniciarSesion();
        assertEquals("token-del-dispositivo", server.driver().get("firebase_token").getAsString());

        Map<String, String> data = new HashMap<>();
        data.put("tipo", "notificacion");
        data.put("id", "2");
        data.put("titulo", "Nueva tarifa");
        data.put("descripcion", "El banderazo sube a $35.");
        data.put("datetime", "5/12/2026 18:30");
        // a data message of no tipo is ignored
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        servicio.onMessageReceived(new RemoteMessage(Collections.singletonMap("id", "2"), null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // A message with tipo notificacion opens the detail screen with the message's own fields,
        // and opening it marks notification 2 seen.
        servicio.onMessageReceived(new RemoteMessage(data, null));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NotificacionDetalleActivity detalle = abrir(NotificacionDetalleActivity.class, intent);
        assertEquals("Nueva tarifa", texto(detalle, R.id.lblTitle));
        esperar(() -> vista(2));

        // the app opened by a tap on a notification, and the device's token sent by the map
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        tap.putExtra("tipo", "notificacion");
        // The id travels as a string, as push data does, and the map passes it on as the int extra
        // 3 checked below.
        tap.putExtra("id", "3");
        tap.putExtra("titulo", "Mantenimiento");
        MapActivity map = abrir(MapActivity.class, tap);
        Intent abierta = shadowOf(map).getNextStartedActivity();
        assertEquals(NotificacionDetalleActivity.class.getName(), abierta.getComponent().getClassName());
        assertEquals(3, abierta.getIntExtra("id", 0));
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        esperar(() -> token.equals(server.driver().get("firebase_token").getAsString()));
    }

    @Test
    public void historialConTotalesDetalleMultidestinoYProblema() {
        iniciarSesion();
        // The first trip is paid by card with no stops, the second in cash with two stops; the
        // cash trip is the one the detail shows as #2.
        viajeTerminado(null, 0, true);
        viajeTerminado(JsonParser.parseString("[{\"titulo\":\"Alameda 3, Centro\",\"lat\":19.436,\"lng\":-99.144},"
                + "{\"titulo\":\"Bellas Artes\",\"lat\":19.435,\"lng\":-99.141}]").getAsJsonArray(), 0, false);
        ViajesActivity viajes = abrir(ViajesActivity.class);
        esperar(() -> viajes.findViewById(R.id.loading).getVisibility() == View.GONE);
        RecyclerView lista = viajes.findViewById(R.id.recycle_viajes);
        View efectivo = fila(lista, 0);
        View tarjeta = fila(lista, 1);
        // newest first: the cash trip with a stop, then the card trip less the 10.9 % commission
        assertEquals(String.format("$%.2f MXN", cobro(2)), texto(efectivo, R.id.lblTotal));
        // 49.42 less 10.9 %: 49.42 × 0.891 = 44.03.
        assertEquals("$44.03 MXN", texto(tarjeta, R.id.lblTotal));
        assertEquals("finalizado", texto(tarjeta, R.id.lblEstado));
        assertEquals("Ana López", texto(tarjeta, R.id.lblCliente));

        efectivo.performClick();
        Intent intent = shadowOf(viajes).getNextStartedActivity();
        ViajeDetalleActivity detalle = abrir(ViajeDetalleActivity.class, intent);
        assertEquals("Viaje #2", texto(detalle, R.id.lblFolio));
        esperar(() -> "Multidestino".equals(texto(detalle, R.id.txtDestinoTipo)));
        // titles cut at their first comma, whole without one
        assertEquals("Alameda 3 | Bellas Artes | Reforma 1", texto(detalle, R.id.lblDireccionDestino));
        assertEquals("Efectivo", texto(detalle, R.id.txtDetalleViajeMetodoPago));

        detalle.findViewById(R.id.txtProblemaDuranteViaje).performClick();
        ProblemaViajeActivity problema = abrir(ProblemaViajeActivity.class, shadowOf(detalle).getNextStartedActivity());
        // Sending with an empty message stops at the field error.
        problema.findViewById(R.id.btnEnviarProblema).performClick();
        assertEquals("Campo obligatorio", ((EditText) problema.findViewById(R.id.mensajeProblema)).getError());
        escribir(problema, R.id.mensajeProblema, "Olvidé cobrar la caseta");
        problema.findViewById(R.id.btnEnviarProblema).performClick();
        // The confirmation appears once the server has answered; the report is logged as an ayuda
        // event with a subject the screen sets.
        esperar(() -> dialogos().contains("Aviso: Recibimos tu mensaje, nos pondremos en contacto a la brevedad"));
        assertEquals("Problemas en Viaje", evento("ayuda").get("asunto").getAsString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptarGenericDialog).performClick();
        avanzar(0);
        assertTrue(problema.isFinishing());
    }

    /**
     * Returns the total of the first cobro event logged for the trip id; get() throws
     * NoSuchElementException when that trip was never charged.
     */
    private double cobro(int id) {
        return server.events().stream().filter(e -> "cobro".equals(e.get("type").getAsString()) && e.get("id").getAsInt() == id)
                .findFirst().get().get("total").getAsDouble();
    }

    @Test
    public void billeteraSumaPorFormaDePagoConComisionYCambiaDeDia() {
        iniciarSesion();
        viajeTerminado(null, 0, false);
        viajeTerminado(null, 0, true);
        MiBilleteraActivity billetera = abrir(MiBilleteraActivity.class);
        esperar(() -> billetera.findViewById(R.id.loadingProgress).getVisibility() == View.GONE);
        // cash 49.42, card 49.42 less 10.9 % = 44.03
        assertEquals("$49.42 MXN", texto(billetera, R.id.txtIngresoEfectivo));
        assertEquals("$44.03 MXN", texto(billetera, R.id.txtIngresoTarjeta));
        // Day total 49.42 + 44.03 = 93.45; the count 2 is the day's trips.
        assertEquals("$93.45 MXN", texto(billetera, R.id.txtIngresoDia));
        assertEquals("2", texto(billetera, R.id.txtViajesDisponibles));

        View primero = fila(billetera.findViewById(R.id.recycle_cobros), 0);
        assertEquals("$49.42 MXN", texto(primero, R.id.txtTotalCobro));
        // With no coupon the breakdown shows a 0.00 discount and a subtotal equal to the total.
        primero.findViewById(R.id.panel_completo_cobro).performClick();
        assertEquals("Cobro #1: Subtotal: $49.42\nDescuento: $0.00\nTotal: $49.42", dialogo());

        billetera.findViewById(R.id.editCalendario).performClick();
        DatePickerDialog calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 is January and the label reads 2026-01-05.
        calendario.updateDate(2026, 0, 5);
        calendario.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        avanzar(0);
        assertEquals("Fecha: 2026-01-05", texto(billetera, R.id.editCalendario));
        // The chosen day has no trips, so the amounts become empty text rather than zeros; the
        // wait covers the new request.
        esperar(() -> "".equals(texto(billetera, R.id.txtIngresoDia)));
        assertEquals("", texto(billetera, R.id.txtIngresoTarjeta));
    }

    @Test
    public void billeteraConUnViajeGratisConTarjetaPrimero() {
        iniciarSesion();
        // With base fare and per-km price at 0 the card trip is free; prices are set again before
        // the cash trip, which charges 49.42.
        server.set("banderazo", new JsonPrimitive(0));
        server.set("precio_km", new JsonPrimitive(0));
        viajeTerminado(null, 0, true);
        server.set("banderazo", new JsonPrimitive(35));
        server.set("precio_km", new JsonPrimitive(12.5));
        viajeTerminado(null, 0, false);
        MiBilleteraActivity billetera = abrir(MiBilleteraActivity.class);
        esperar(() -> billetera.findViewById(R.id.loadingProgress).getVisibility() == View.GONE);
        assertEquals("$49.42 MXN", texto(billetera, R.id.txtIngresoEfectivo));
        // A zero card income shows as empty, and the day total is the cash alone.
        assertEquals("", texto(billetera, R.id.txtIngresoTarjeta));
        assertEquals("$49.42 MXN", texto(billetera, R.id.txtIngresoDia));
    }

    @Test
    public void cambiarPassword() {
        iniciarSesion();
        CambiarPasswordActivity pantalla = abrir(CambiarPasswordActivity.class);
        // Only the current password is filled, so the check stops at the empty new password.
        escribir(pantalla, R.id.txtPasswordActual, "taxi1234");
        pantalla.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Campo obligatorio", ((EditText) pantalla.findViewById(R.id.txtPassword)).getError());

        escribir(pantalla, R.id.txtPassword, "nueva123");
        escribir(pantalla, R.id.txtPasswordConfirm, "otra123");
        // The mismatch is caught on the device, so the dialog is up with no wait.
        pantalla.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Error : Las contraseñas no coinciden", dialogo());

        escribir(pantalla, R.id.txtPasswordActual, "equivocada");
        escribir(pantalla, R.id.txtPasswordConfirm, "nueva123");
        pantalla.findViewById(R.id.btnGuardar).performClick();
        // A wrong current password passes the device checks and is refused by the server, hence
        // the wait.
        esperar(() -> "Error : La contraseña actual es incorrecta".equals(dialogo()));

        escribir(pantalla, R.id.txtPasswordActual, "taxi1234");
        pantalla.findViewById(R.id.btnGuardar).performClick();
        esperar(pantalla::isFinishing);
        assertEquals("nueva123", server.driver().get("password").getAsString());
    }

    @Test
    public void mensajeDeAyuda() {
        iniciarSesion();
        AyudaActivity ayuda = abrir(AyudaActivity.class);
        escribir(ayuda, R.id.txtAsunto, "Cobro");
        // With the message empty the field error shows and the screen stays open.
        ayuda.findViewById(R.id.btnEnviar).performClick();
        assertEquals("Campo obligatorio", ((EditText) ayuda.findViewById(R.id.txtMensaje)).getError());
        escribir(ayuda, R.id.txtMensaje, "No me llegó un pago");
        ayuda.findViewById(R.id.btnEnviar).performClick();
        esperar(ayuda::isFinishing);
        assertEquals("No me llegó un pago", evento("ayuda").get("mensaje").getAsString());
    }
}
