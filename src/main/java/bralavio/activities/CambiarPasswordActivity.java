/*
 * Collects the current password, the new one and its confirmation into a map keyed with the
 * server's field names, checks them locally, then posts the map through APIClient.cambiarPassword.
 * campo both fills the map and flags empty fields. The match check runs only after all three
 * fields are filled. The button and spinner swap while the request runs and swap back on every
 * outcome: a 401 returns to LoginActivity, other failures show T202.
 */
package bralavio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bralavio.R;
import bralavio.api.APIClient;
import bralavio.dialogs.GenericDialog;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the driver's password: the current one, the new one and its confirmation.
 */
public class CambiarPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_password);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnGuardar:
                guardar();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    private void guardar() {
        HashMap<String, String> params = new HashMap<>();
        // |= still calls campo for every field after an error, unlike ||, so all empty fields are
        // flagged in one pass.
        boolean hasErrors = campo(R.id.txtPasswordActual, "password_actual", params);
        hasErrors |= campo(R.id.txtPassword, "password", params);
        hasErrors |= campo(R.id.txtPasswordConfirm, "password_confirmation", params);
        if (hasErrors) return;

        // get never returns null here, because campo puts every key, even for an empty field.
        // Example: "abc" and "abd" stop here and no request is sent.
        if (!params.get("password").equals(params.get("password_confirmation"))) {
            new GenericDialog(this, "Error ", "Las contraseñas no coinciden", 2);
            return;
        }

        findViewById(R.id.btnGuardar).setVisibility(View.GONE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        APIClient.cambiarPassword(params, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // success false carries the server's reason in "message"; a missing key lands
                    // in the T202 dialog.
                    if (response.getBoolean("success")) {
                        Toast.makeText(CambiarPasswordActivity.this, "Contraseña actualizada", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        new GenericDialog(CambiarPasswordActivity.this, "Error ", response.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    new GenericDialog(CambiarPasswordActivity.this, "Error ", "Ocurrió un error inesperado. Error T202", 2);
                }
                findViewById(R.id.btnGuardar).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);
            }

            @Override
            public void onError(HttpRequestException e) {
                findViewById(R.id.btnGuardar).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);
                // A 401 sends the user back to sign in; CLEAR_TOP closes any screens above an
                // existing LoginActivity.
                if (e.getHttpStatusCode() == 401) {
                    Intent intent = new Intent(CambiarPasswordActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (e.getHttpStatusCode() == 0) {
                    Toast.makeText(CambiarPasswordActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(CambiarPasswordActivity.this, "Error ", "Error en T202 - " + e.getHttpStatusCode(), 2);
                }
            }
        });
    }

    /**
     * Puts the field's text in params under clave; an empty field is flagged and gives true.
     */
    private boolean campo(int id, String clave, HashMap<String, String> params) {
        EditText editText = findViewById(id);
        params.put(clave, editText.getText().toString());
        // The text was stored before this test, so the map holds all three keys even when a field
        // is empty. Only the empty string counts as empty: "  " passes.
        if (!editText.getText().toString().isEmpty()) return false;
        editText.setError("Campo obligatorio");
        return true;
    }
}
