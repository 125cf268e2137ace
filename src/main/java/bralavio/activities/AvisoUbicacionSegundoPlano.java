/*
 * Asks for fine location through the Nammu library and moves on to MapActivity once it is granted.
 * Nammu is initialised in onCreate, and a tap on the button starts the request. The system's
 * answer must be passed back to Nammu in onRequestPermissionsResult, or neither callback ever
 * runs.
 */
package bralavio.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import bralavio.R;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Shown instead of the map while location is not allowed: it says why the app needs it and asks
 * for it. Once granted the map opens.
 */
public class AvisoUbicacionSegundoPlano extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aviso_ubicacion);
        Nammu.init(this);
    }

    @Override
    public void onClick(View view) {
        // Only btnPermitir is acted on; any other view reaching this handler is ignored.
        if (view.getId() == R.id.btnPermitir) {
            Nammu.askForPermission(this, ACCESS_FINE_LOCATION, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    // finish removes this notice from the back stack, so Back from the map does
                    // not return to it.
                    startActivity(new Intent(AvisoUbicacionSegundoPlano.this, MapActivity.class));
                    finish();
                }

                // On refusal nothing happens: the user stays on this screen and can tap again to
                // repeat the request.
                @Override
                public void permissionRefused() {

                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
