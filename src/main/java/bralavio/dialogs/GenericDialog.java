package bralavio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bralavio.R;

/**
 * A message in the app's dialog_generic layout. It shows itself when constructed. Type 2 is a
 * notice: only the accept button, which closes it.
 */
public class GenericDialog {

    public GenericDialog(Context context, String titulo, String mensaje, int tipo) {
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog_Translucent);
        dialog.setContentView(R.layout.dialog_generic);
        ((TextView) dialog.findViewById(R.id.txtTitleDialog)).setText(titulo);
        ((TextView) dialog.findViewById(R.id.txtTextDialog)).setText(mensaje);
        if (tipo == 2) dialog.findViewById(R.id.btnCancelarGenericDialog).setVisibility(View.GONE);
        dialog.findViewById(R.id.btnAceptarGenericDialog).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btnCancelarGenericDialog).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
