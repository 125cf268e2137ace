/*
 * Shows a message taken from a string resource id, with a single OK button that only dismisses the
 * dialog.
 */
package bralavio.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Plain system-style dialogs.
 */
public class Dialogs {

    public static void showAlertDialog(Context context, int mensaje) {
        new AlertDialog.Builder(context)
                .setMessage(mensaje)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
