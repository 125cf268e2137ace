package bralavio.dialogs;

import android.content.Context;

/**
 * Summary of a finished taximeter trip: the fare to charge.
 */
public class FinalizarTaximetroDialog extends GenericDialog {

    public FinalizarTaximetroDialog(Context context, String total) {
        super(context, "Viaje finalizado", "Total a cobrar: " + total, 2);
    }
}
