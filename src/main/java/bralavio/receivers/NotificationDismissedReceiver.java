package bralavio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bralavio.service.TaxistaService;

/**
 * A trip request notification swiped away counts as a rejection, as on the request screen.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("rechazar_solicitud_viaje".equals(intent.getAction())) {
            TaxistaService.rechazarSolicitud(intent.getIntExtra("viajeId", 0));
            TaxistaService.pararRingtone();
            TaxistaService.solicitudActiva = false;
        }
    }
}
