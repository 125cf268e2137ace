/*
 * Builds and shows a custom payment-confirmation dialog from settings made beforehand: the payment
 * method, the total, whether the receipt button shows and the click listener. show() inflates the
 * layout, fills the labels, creates the AlertDialog and then widens its window to 300 dp. Each of
 * the two buttons hides the dialog and passes it to the listener. The listener must be set before
 * a button is clicked. hide() works only after show() has created the dialog.
 */
package bralavio.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bralavio.R;

import java.text.DecimalFormat;

public class DialogPagoRealizado {

    private AlertDialog alertDialog;
    /**
     * show() checks only for TARJETA, so EFECTIVO, the default 0 and any other value all get the
     * cash label.
     */
    public static final int TARJETA = 110;
    public static final int EFECTIVO = 321;

    public interface OnClickButtonListener {
        void onAceptarClick(AlertDialog alertDialog);
        void onReciboClick(AlertDialog alertDialog);
    }

    private int formaPago;

    private float total;

    /**
     * Defaults to true, so the receipt button stays visible unless this is cleared before show().
     */
    private boolean enviarReciboVisible = true;

    private OnClickButtonListener itemClickListener;

    private Context context;

    public DialogPagoRealizado(Context context) {
        this.context = context;
    }

    public int getFormaPago() {
        return formaPago;
    }

    public void setFormaPago(int formaPago) {
        this.formaPago = formaPago;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public void setEnviarReciboVisible(boolean enviarReciboVisible) {
        this.enviarReciboVisible = enviarReciboVisible;
    }

    public OnClickButtonListener getItemClickListener() {
        return itemClickListener;
    }

    public void setItemClickListener(OnClickButtonListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * alertDialog is null until show() has run once.
     */
    public void hide() {
        alertDialog.hide();
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_pago_realizado, null);
        TextView lblFormaPago = customLayout.findViewById(R.id.lblFormaPago);
        TextView lblTotal = customLayout.findViewById(R.id.lblTotal);
        Button btnAceptar = customLayout.findViewById(R.id.btnAceptar);
        Button btnEnviarRecibo = customLayout.findViewById(R.id.btnEnviarRecibo);

        if(formaPago == TARJETA){
            lblFormaPago.setText(context.getString(R.string.tarjeta_de_credito));
        } else {
            lblFormaPago.setText(context.getString(R.string.efectivo));
        }

        if(!enviarReciboVisible){
            btnEnviarRecibo.setVisibility(View.GONE);
        }

        // The pattern always gives two decimals but may leave the integer part empty: 12.5 gives
        // "$12.50" and 0.5 gives "$.50".
        DecimalFormat decimal = new DecimalFormat("#.00");

        builder.setView(customLayout);
        builder.setCancelable(true);
        lblTotal.setText("$"+decimal.format(total));

        alertDialog = builder.create();
        // The window exists only after create(), so the rounded background is applied here.
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.border_radius_10dp);
        // Both handlers hide the same alertDialog through getDialogo() before calling the
        // listener.
        btnAceptar.setOnClickListener(view -> {
            getDialogo().hide();
            itemClickListener.onAceptarClick(alertDialog);
        });

        btnEnviarRecibo.setOnClickListener( view -> {
            getDialogo().hide();
            itemClickListener.onReciboClick(alertDialog);
        });

        alertDialog.show();

        // Other code to modify dialog
        WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        // 300 dp is converted to pixels by screen density: at density 2.0 this gives 600 px.
        float dpWidth = displayMetrics.density * 300;
        layoutParams.width = (int) dpWidth;
        alertDialog.getWindow().setAttributes(layoutParams);
        // Other code to modify dialog
    }

    /**
     * Returns this object, so the button lambdas call its hide() method.
     */
    private DialogPagoRealizado getDialogo() {
        return this;
    }
}
