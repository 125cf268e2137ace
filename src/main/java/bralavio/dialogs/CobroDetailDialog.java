package bralavio.dialogs;

import android.content.Context;

import java.util.Locale;

/**
 * Breakdown of one charge of the wallet: subtotal, discount and total.
 */
public class CobroDetailDialog extends GenericDialog {

    public CobroDetailDialog(Context context, String folio, double subTotal, float descuento, float total) {
        super(context, "Cobro #" + folio, String.format(Locale.US,
                "Subtotal: $%.2f\nDescuento: $%.2f\nTotal: $%.2f", subTotal, descuento, total), 2);
    }
}
