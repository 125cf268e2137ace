package bralavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import bralavio.activities.AvisoUbicacionSegundoPlano;
import bralavio.activities.LoginActivity;
import bralavio.activities.MapActivity;
import bralavio.activities.RegistroActivity;
import bralavio.api.ApiSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * J1 start, J2 login, J4 location gate.
 */
public class InicioTest extends AppTestBase {

    @Test
    public void sinSesionElMapaAbreElLogin() {
        // Only create is run, and no sign-in happens in this test; the map finishes during
        // creation and hands over to the login screen.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).create().get();
        assertTrue(map.isFinishing());
        assertEquals(LoginActivity.class.getName(), siguiente(map));
    }

    @Test
    public void loginGuardaLaSesionYElMapaMuestraAlTaxista() {
        LoginActivity login = iniciarSesion();
        // The seeded account is the one behind "ABC-123" and "Juan Pérez" below; after sign-in the
        // login screen has started the map.
        assertEquals(MapActivity.class.getName(), siguiente(login));
        assertEquals("ABC-123", ApiSession.getTaxi().getPlacas());

        // Opened with no intent, yet the labels must show the signed-in driver, so the map draws
        // them from the session stored above.
        MapActivity map = abrir(MapActivity.class);
        assertEquals("Juan Pérez", texto(map, R.id.lblNombreTaxista));
        assertEquals("ABC-123", texto(map, R.id.lblPlacas));
        assertEquals("Sitio: Sitio Centro", texto(map, R.id.navMenuSitio));
    }

    @Test
    public void loginRechazadoMuestraElMensajeDelServidor() {
        LoginActivity login = abrir(LoginActivity.class);
        escribir(login, R.id.txtEmail, "juan@example.com");
        escribir(login, R.id.txtPassword, "otra");
        login.findViewById(R.id.btnLogin).performClick();
        // The server answers on another thread, so esperar runs the main looper until a generic
        // dialog shows; dialogo gives its title and text joined by ": ".
        esperar(() -> dialogo() != null);
        assertEquals("Error : Correo o contraseña incorrectos", dialogo());
        assertNull(ApiSession.getAuthToken());
        // After the rejection the button is shown again, so the driver can retry.
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void loginConCampoVacioLoMarca() {
        LoginActivity login = abrir(LoginActivity.class);
        escribir(login, R.id.txtEmail, "juan@example.com");
        // The password is left empty; the check runs within the click, so no waiting is needed
        // before reading the error.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Campo obligatorio", ((EditText) login.findViewById(R.id.txtPassword)).getError());
        assertNull(((EditText) login.findViewById(R.id.txtEmail)).getError());
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
        login.findViewById(R.id.btnRegistro).performClick();
        assertEquals(RegistroActivity.class.getName(), siguiente(login));
    }

    @Test
    public void sinUbicacionSePideYAlConcederseAbreElMapa() {
        iniciarSesion();
        // The base setup grants fine location, so it is revoked here, after sign-in, to reach the
        // location gate.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity map = Robolectric.buildActivity(MapActivity.class).create().get();
        assertTrue(map.isFinishing());
        assertEquals(AvisoUbicacionSegundoPlano.class.getName(), siguiente(map));

        AvisoUbicacionSegundoPlano aviso = abrir(AvisoUbicacionSegundoPlano.class);
        aviso.findViewById(R.id.btnPermitir).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(aviso).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer permission requests, so the grant is given to the app and
        // then reported to the screen with the request code it used itself.
        aviso.onRequestPermissionsResult(shadowOf(aviso).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MapActivity.class.getName(), siguiente(aviso));
        assertTrue(aviso.isFinishing());
    }
}
