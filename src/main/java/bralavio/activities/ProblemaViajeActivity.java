/*
 * Sends a trip-problem report typed by the user to the API as a help request under a fixed
 * subject. onClick dispatches by view id: back closes the screen and the send button runs enviar.
 * enviar validates the text, swaps the button for a loading indicator and calls APIClient.ayuda.
 * The callback then shows either a full-screen notice whose dismissal closes the screen, or an
 * error, and restores the button.
 */
package bralavio.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public class ProblemaViajeActivity extends AppCompatActivity implements View.OnClickListener {

   /**
    * Looked up once in onCreate and read by enviar on each send.
    */
   private EditText txtMensaje;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problemas_viaje);
        this.txtMensaje = findViewById(R.id.mensajeProblema);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other id are ignored.
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.btnEnviarProblema:
                enviar();
                break;
        }

    }

    private void enviar(){
        String mensaje = this.txtMensaje.getText().toString();

        boolean hasErrors = false;
        // Only an empty string is rejected; text of just spaces passes and is sent.
        if(mensaje.isEmpty()){
            this.txtMensaje.setError("Campo obligatorio");
            hasErrors = true;
        }

        // Returns before the button is hidden, so a failed check leaves the screen ready for
        // another try.
        if(hasErrors) return;

        // With the button gone it can't be tapped again until a callback path makes it visible.
        findViewById(R.id.btnEnviarProblema).setVisibility(View.GONE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        APIClient.ayuda("Problemas en Viaje", mensaje, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if(response.getBoolean("success")){
                        // Mostrar mensaje de "Recibimos tu mensaje..."
                        final Dialog dialog = new Dialog(ProblemaViajeActivity.this, R.style.Theme_Dialog_Translucent );
                        dialog.setContentView(R.layout.dialog_generic);
                        TextView title = dialog.findViewById(R.id.txtTitleDialog);
                        title.setText("Aviso");
                        TextView txt = dialog.findViewById(R.id.txtTextDialog);
                        txt.setText("Recibimos tu mensaje, nos pondremos en contacto a la brevedad");
                        dialog.findViewById(R.id.btnCancelarGenericDialog).setVisibility(View.GONE);
                        Button btnAceptar = dialog.findViewById(R.id.btnAceptarGenericDialog);
                        btnAceptar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // Any dismissal, whether through Aceptar or the system back key, closes
                        // the screen.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                // Cerrar la pantalla
                                finish();
                            }
                        });
                        dialog.show();
                        // Stretches the notice window to fill the screen.
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    }else{
                        // A false success shows the server's message; if "message" is absent,
                        // getString throws and the catch below runs instead.
                        new GenericDialog(ProblemaViajeActivity.this, "Error ", response.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    // Also reached when the response has no boolean "success" field.
                    new GenericDialog(ProblemaViajeActivity.this, "Error ", "Ocurrió un error inesperado. Error T212", 2);
                }
                // Runs after every branch above, including success, where the screen stays open
                // until the notice is dismissed.
                findViewById(R.id.btnEnviarProblema).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);
            }

            @Override
            public void onError(HttpRequestException exception) {
                findViewById(R.id.btnEnviarProblema).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);
                // A status code of 0 is treated as no connection and gets a short toast; any other
                // code, such as 500, is shown in a dialog as part of the text.
                if(exception.getHttpStatusCode() == 0){
                    Toast.makeText(ProblemaViajeActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                }else {
                    new GenericDialog(ProblemaViajeActivity.this, "Error ", "Error en T212 - " + exception.getHttpStatusCode(), 2);
                }
            }
        });
    }
}
