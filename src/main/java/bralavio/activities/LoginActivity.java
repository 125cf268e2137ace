/*
 * Checks email and password, reads the app's version code, and posts them with the push token
 * through APIClient.login. On success the server's token, driver and taxi objects go to
 * ApiSession, and MapActivity replaces this screen. A refused login shows the server's message;
 * other failures show a T101 dialog or a connection toast. mostrarCargando swaps the button for a
 * progress bar while the request runs.
 */
package bralavio.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bralavio.R;
import bralavio.api.APIClient;
import bralavio.api.ApiSession;
import bralavio.dialogs.GenericDialog;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;
import bralavio.service.MyFirebaseMessagingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with email and password. The session (token, driver and taxi) is kept in ApiSession and
 * the map opens.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText txtEmail, txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogin:
                login();
                break;
            case R.id.btnRegistro:
                startActivity(new Intent(this, RegistroActivity.class));
                break;
        }
    }

    private void login() {
        String email = txtEmail.getText().toString();
        String password = txtPassword.getText().toString();

        // Both fields are checked before returning, so every empty one is marked in one tap.
        boolean hasErrors = false;
        if (email.isEmpty()) {
            txtEmail.setError("Campo obligatorio");
            hasErrors = true;
        }
        if (password.isEmpty()) {
            txtPassword.setError("Campo obligatorio");
            hasErrors = true;
        }
        if (hasErrors) return;

        // versionCode is the integer build number from the manifest. If the package lookup fails,
        // 0 is sent instead and the login still goes out.
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mostrarCargando(true);
        APIClient.login(email, password, MyFirebaseMessagingService.getToken(), version, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Called first on both paths, so the button comes back whatever the answer.
                mostrarCargando(false);
                try {
                    if (response.getBoolean("success")) {
                        // All three keys are read before setSession runs. If any is missing,
                        // JSONException is thrown before anything is written, so no partial
                        // session is stored and the T101 dialog shows instead.
                        ApiSession.setSession(response.getString("auth_token"),
                                response.getJSONObject("usuario"), response.getJSONObject("taxi"));
                        startActivity(new Intent(LoginActivity.this, MapActivity.class));
                        // finish keeps Back on the map from returning to the sign-in form.
                        finish();
                    } else {
                        new GenericDialog(LoginActivity.this, "Error ", response.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    new GenericDialog(LoginActivity.this, "Error ", "Ocurrió un error inesperado. Error T101", 2);
                }
            }

            @Override
            public void onError(HttpRequestException e) {
                mostrarCargando(false);
                // There is no 401 branch here: any non-zero status, 401 included, shows the T101
                // dialog with its code.
                if (e.getHttpStatusCode() == 0) {
                    Toast.makeText(LoginActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(LoginActivity.this, "Error ", "Error en T101 - " + e.getHttpStatusCode(), 2);
                }
            }
        });
    }

    /**
     * Passing true shows the progress bar and hides the button; false does the reverse, so a
     * second tap cannot send twice.
     */
    private void mostrarCargando(boolean cargando) {
        findViewById(R.id.progressBar).setVisibility(cargando ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnLogin).setVisibility(cargando ? View.GONE : View.VISIBLE);
    }
}
