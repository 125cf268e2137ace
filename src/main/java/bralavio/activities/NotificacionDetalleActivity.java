/*
 * Displays one notification from the intent extras that NotificacionActivity sets. When the
 * notification is not yet seen, it also asks the API to mark it as seen. Nothing on screen changes
 * after that request, so the callback only reports failures.
 */
package bralavio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bralavio.R;
import bralavio.api.APIClient;
import bralavio.dialogs.GenericDialog;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificacionDetalleActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notificacion_detalle);

        TextView lblTitle =         findViewById(R.id.lblTitle);
        TextView lblDescripcion =   findViewById(R.id.lblDescripcion);
        TextView lblFecha =         findViewById(R.id.lblFecha);

        // Without extras the labels keep their layout text and no request is sent.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            lblTitle.setText(extras.getString("titulo"));
            lblDescripcion.setText(extras.getString("descripcion"));
            lblFecha.setText(extras.getString("fecha"));

            // A missing "visto" key reads as false, so the request is still sent. A missing "id"
            // reads as 0, which is then sent as the id.
            if (!extras.getBoolean("visto")) {
                APIClient.setNotificacionVista(extras.getInt("id"), new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // A successful response is silent; only a false flag shows the
                            // server's message.
                            if (!result.getBoolean("success")) {
                                new GenericDialog(NotificacionDetalleActivity.this, "Error ", result.getString("message"), 2);
                            }
                        } catch (JSONException ex) {
                            new GenericDialog(NotificacionDetalleActivity.this, "Error ", "Ocurrió un error inesperado. Error T106", 2);
                        }
                    }

                    @Override
                    public void onError(HttpRequestException e) {
                        // 401 returns to LoginActivity with CLEAR_TOP, status 0 shows a connection
                        // toast, and other codes show a dialog.
                        if (e.getHttpStatusCode() == 401) {
                            Intent intent = new Intent(NotificacionDetalleActivity.this, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else if (e.getHttpStatusCode() == 0) {
                            Toast.makeText(NotificacionDetalleActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                        } else {
                            new GenericDialog(NotificacionDetalleActivity.this, "Error ", "Error en T106 - " + e.getHttpStatusCode(), 2);
                        }
                    }
                });
            }

        }

    }

    @Override
    public void onClick(View view){
        switch(view.getId()){
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

}
