/*
 * Walks the driver sign-up screen through its checks in the order it makes them: empty fields one
 * at a time, then zone, then photos, then password match, then the server's field errors, until an
 * account is created that can log in. The form draft survives a restart of the screen without the
 * passwords, and zones load from the server, so a second test runs with the server down to see a
 * saved zone refused and the delayed reload dropped once the screen is gone. Photos are supplied
 * through the chooser result and Robolectric's content resolver.
 */
package bralavio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import bralavio.activities.RegistroActivity;
import bralavio.api.APIClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J3: zones and sites, the draft kept, the checks in their order, seven photos, the server's
 * field errors and the new account.
 */
public class RegistroTest extends AppTestBase {
    /**
     * The seven image buttons foto fills, in this order.
     */
    private static final int[] FOTOS = {R.id.imgFotoTaxista, R.id.btnLicencia, R.id.btnPoliza, R.id.btnTarjetaCirculacion,
            R.id.btnInteriorTaxi, R.id.btnIne, R.id.btnExteriorTaxi};

    private static void registrar(RegistroActivity registro) {
        registro.findViewById(R.id.btnRegistrarme).performClick();
    }

    /** Picks an option of the list dialog the button opens. */
    private static void elegir(RegistroActivity registro, int boton, int opcion) {
        registro.findViewById(boton).performClick();
        // The latest dialog is the list the button opened; performItemClick with a null view picks
        // the row at position opcion.
        AlertDialog lista = (AlertDialog) ShadowDialog.getLatestDialog();
        lista.getListView().performItemClick(null, opcion, opcion);
        avanzar(0);
    }

    /** The photo button opens the chooser; the user picks an image (a PNG of the device). */
    private static void foto(RegistroActivity registro, int boton, int n) throws IOException {
        registro.findViewById(boton).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(registro).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri uri = Uri.parse("content://galeria/" + n);
        // The PNG is read into memory and registered under a content Uri unique to n, so each
        // button gets its own source.
        try (InputStream png = registro.getResources().openRawResource(R.drawable.taxi_marker)) {
            shadowOf(registro.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.readAllBytes()));
        }
        // Returning the chooser's own intent with RESULT_OK and the Uri is what the screen
        // receives from a real pick.
        shadowOf(registro).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // ConstantState is compared because each getDrawable call returns a new Drawable; the
        // shared state tells the camera and avatar placeholders apart from the loaded picture.
        Drawable.ConstantState camara = registro.getResources().getDrawable(R.drawable.icono_camara).getConstantState();
        Drawable.ConstantState avatar = registro.getResources().getDrawable(R.drawable.icono_avatar_2020).getConstantState();
        ImageView vista = registro.findViewById(boton);
        // Picasso hands its results over in batches, after a delay on the clock
        esperar(() -> avanzar(100) && vista.getDrawable() != null && !vista.getDrawable().getConstantState().equals(camara)
                && !vista.getDrawable().getConstantState().equals(avatar));
    }

    @Test
    public void registroConBorradorRevisionesFotosYErroresDelServidor() throws Exception {
        ActivityController<RegistroActivity> controller = Robolectric.buildActivity(RegistroActivity.class).setup();
        RegistroActivity registro = controller.get();
        registrar(registro);
        // An empty form fails on the first field, Nombre.
        assertEquals("Falló el registro: El Campo  \"Nombre\"  esta vacio", dialogo());

        String[][] campos = {{"Pedro", "txtNombre"}, {"Ruiz", "txtApellidos"}, {"5533334444", "txtTelefono"},
                {"juan@example.com", "txtEmail"}, {"27", "txtNumeroUnidad"}, {"XYZ-987", "txtPlacas"},
                {"Nissan", "txtMarca"}, {"Versa", "txtSubmarca"}, {"2020", "txtAnioVehiculo"}};
        // Field ids are looked up by name so the nine pairs drive one loop.
        for (String[] campo : campos) escribir(registro, registro.getResources().getIdentifier(campo[1], "id", registro.getPackageName()), campo[0]);
        escribir(registro, R.id.txtPassword, "clave123");
        registrar(registro);
        // The password is set but its confirmation is not, so that is now the first empty field.
        assertEquals("Falló el registro: El Campo  \"Confirmar Contraseña\"  esta vacio", dialogo());

        // the draft survives leaving the screen (passwords are not kept)
        controller.pause().stop().destroy();
        // The new screen refills the draft left by the destroyed one, but the passwords must be
        // typed again.
        registro = abrir(RegistroActivity.class);
        assertEquals("Pedro", texto(registro, R.id.txtNombre));
        assertEquals("2020", texto(registro, R.id.txtAnioVehiculo));
        escribir(registro, R.id.txtPassword, "clave123");
        escribir(registro, R.id.txtPasswordConfirm, "clave123");
        registrar(registro);
        assertEquals("Falló el registro: El Campo  \"Zona\"  esta vacio", dialogo());

        RegistroActivity pantalla = registro;
        // Zones arrive from the server after the screen opens, so the pick is repeated until row 0
        // reads CDMX.
        esperar(() -> {
            elegir(pantalla, R.id.btnZona, 0);
            return "CDMX".equals(texto(pantalla, R.id.btnZona));
        });
        elegir(registro, R.id.btnSitio, 1);
        assertEquals("Sitio Reforma", texto(registro, R.id.btnSitio));
        registrar(registro);
        assertEquals("Falló el registro: El Campo  \"Foto Perfl\"  esta vacio", dialogo());

        // Photos are checked before the password match, so the mismatch only shows once all seven
        // are set.
        for (int i = 0; i < FOTOS.length; i++) foto(registro, FOTOS[i], i);
        escribir(registro, R.id.txtPasswordConfirm, "clave124");
        registrar(registro);
        assertEquals("Falló el registro: Las contraseñas no coinciden", dialogo());

        escribir(registro, R.id.txtPasswordConfirm, "clave123");
        registrar(registro);
        // The server refuses the taken email: the dialog points to the marked fields and the error
        // sits on txtEmail.
        esperar(() -> "Falló el registro: Revisa los campos marcados".equals(dialogo()));
        assertEquals("El correo ya está registrado", ((EditText) registro.findViewById(R.id.txtEmail)).getError());

        escribir(registro, R.id.txtEmail, "pedro@example.com");
        registrar(registro);
        esperar(() -> "Registro exitoso: Recibimos tu registro, revisaremos tus documentos".equals(dialogo()));
        ApiTest.Respuesta login = new ApiTest.Respuesta();
        // Logging in with the new account shows the site chosen at sign-up stored on its taxi.
        APIClient.login("pedro@example.com", "clave123", null, 1, login);
        esperar(login::llego);
        assertEquals("Sitio Reforma", login.json.getJSONObject("taxi").getString("sitio"));
    }

    @Test
    public void sinZonasElBorradorNoBastaYNoSeReintentaTrasCerrar() throws Exception {
        // a draft with a zone chosen earlier, and no connection to load the zones
        RuntimeEnvironment.getApplication().getSharedPreferences("register_data", Context.MODE_PRIVATE).edit()
                .putString("nombre", "Pedro").putString("apellidos", "Ruiz").putString("telefono", "5533334444")
                .putString("email", "pedro@example.com").putString("numero_unidad", "27").putString("placas", "XYZ-987")
                .putString("marca", "Nissan").putString("submarca", "Versa").putString("anio_vehiculo", "2020")
                .putString("zona", "CDMX").putString("zona_id", "0").commit();
        // The draft holds a zone name and id, but with the server down the zones never load.
        server.shutdown();
        ActivityController<RegistroActivity> controller = Robolectric.buildActivity(RegistroActivity.class).setup();
        RegistroActivity registro = controller.get();
        // The one toast is the failed zone load.
        esperar(() -> ShadowToast.shownToastCount() == 1);

        registro.findViewById(R.id.btnSitio).performClick();
        // Without loaded zones a site cannot be chosen, even though the draft holds a zone.
        assertEquals(": Por favor selecciona zona", dialogo());
        escribir(registro, R.id.txtPassword, "clave123");
        escribir(registro, R.id.txtPasswordConfirm, "clave123");
        registrar(registro);
        assertEquals("Falló el registro: El Campo  \"Zona\"  esta vacio", dialogo());

        // the retry in 5 s is not made once the screen is gone
        controller.pause().stop().destroy();
        // Real time runs past the 5 s retry and queued work is run; a toast count still at 1 means
        // no retry ran after the screen was destroyed.
        Thread.sleep(5500);
        avanzar(0);
        Thread.sleep(300);
        avanzar(0);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
