/*
 * Requires a non-empty reason, passes it with the no-charge checkbox to
 * TaxistaService.cancelarViaje, and returns RESULT_OK to the caller. No answer is awaited here, so
 * RESULT_OK only says the cancellation was handed to the service.
 */
package bralavio.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import bralavio.R;
import bralavio.service.TaxistaService;

/**
 * Cancels the active trip with the driver's reason, and whether the cancellation fee is waived.
 */
public class MotivoCancelacionActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motivo_cancelacion);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnEnviar:
                EditText txtMotivo = findViewById(R.id.txtMotivo);
                String motivo = txtMotivo.getText().toString();
                if (motivo.isEmpty()) {
                    txtMotivo.setError("Campo obligatorio");
                    return;
                }
                TaxistaService.cancelarViaje(motivo, ((CheckBox) findViewById(R.id.chkSinCargo)).isChecked());
                setResult(RESULT_OK);
                finish();
                break;
            // Leaving by back sets no result, so the caller receives RESULT_CANCELED and knows
            // nothing was cancelled.
            case R.id.back:
                finish();
                break;
        }
    }
}
