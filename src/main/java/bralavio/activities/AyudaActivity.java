/*
 * Checks the two fields, posts them through APIClient.ayuda and reacts to the answer on the main
 * thread. While the request is in flight the send button is hidden and a spinner is shown. Every
 * outcome puts them back: success, a refusal from the server, a parse failure or an HTTP error. A
 * 401 leads to LoginActivity, status 0 shows a connection toast, and other failures show a dialog
 * tagged T204.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a help message (subject and text) to the dispatch office.
 */
public class AyudaActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText txtAsunto, txtMensaje;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);
        txtAsunto = findViewById(R.id.txtAsunto);
        txtMensaje = findViewById(R.id.txtMensaje);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnEnviar:
                enviar();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    private void enviar() {
        String asunto = txtAsunto.getText().toString();
        String mensaje = txtMensaje.getText().toString();

        // Both fields are checked before returning, so each empty field gets its own error mark in
        // a single tap.
        boolean hasErrors = false;
        if (asunto.isEmpty()) {
            txtAsunto.setError("Campo obligatorio");
            hasErrors = true;
        }
        if (mensaje.isEmpty()) {
            txtMensaje.setError("Campo obligatorio");
            hasErrors = true;
        }
        if (hasErrors) return;

        findViewById(R.id.btnEnviar).setVisibility(View.GONE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        APIClient.ayuda(asunto, mensaje, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A 2xx answer can still carry success false, and then the server's message is
                    // shown as it is. A missing "success" or "message" key throws JSONException
                    // and falls through to the T204 dialog.
                    if (response.getBoolean("success")) {
                        Toast.makeText(AyudaActivity.this, "Recibimos tu mensaje, nos pondremos en contacto a la brevedad", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        new GenericDialog(AyudaActivity.this, "Error ", response.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    new GenericDialog(AyudaActivity.this, "Error ", "Ocurrió un error inesperado. Error T204", 2);
                }
                // Runs on every path through onSuccess, finish included, so a send the server
                // refused can be tried again at once.
                findViewById(R.id.btnEnviar).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);
            }

            @Override
            public void onError(HttpRequestException e) {
                findViewById(R.id.btnEnviar).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);
                // 401 means the server rejected the token. CLEAR_TOP closes the activities above
                // an existing LoginActivity in the task instead of stacking a new login screen on
                // top of them.
                if (e.getHttpStatusCode() == 401) {
                    Intent intent = new Intent(AyudaActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (e.getHttpStatusCode() == 0) {
                    Toast.makeText(AyudaActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(AyudaActivity.this, "Error ", "Error en T204 - " + e.getHttpStatusCode(), 2);
                }
            }
        });
    }
}
