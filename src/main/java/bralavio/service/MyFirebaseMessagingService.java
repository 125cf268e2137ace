/*
 * Receives Firebase Cloud Messaging callbacks. It keeps each new registration token in a static
 * field, which getToken returns. A data message whose tipo is "notificacion" immediately opens
 * NotificacionDetalleActivity with the payload copied into extras.
 */
package bralavio.service;

import android.content.Intent;
import android.util.Log;

import bralavio.activities.NotificacionDetalleActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingServ";
    /**
     * Null until onNewToken has run in this process, so callers of getToken must handle null.
     */
    private static String token;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        token = s;

        Log.d(TAG, "new token: " + token);
    }

    public static String getToken() {
        return token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {



        Map<String, String> data = remoteMessage.getData();
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            String tipo = data.get("tipo");

            if("notificacion".equals(tipo)) {
                // Throws NumberFormatException if the payload has no id or a non-numeric one, so
                // such a message opens nothing.
                Integer id = Integer.parseInt(data.get("id"));
                Intent i = new Intent(this, NotificacionDetalleActivity.class);
                // Needed because the activity is started from a service context, not from an
                // activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("id", id);
                i.putExtra("titulo", data.get("titulo"));
                i.putExtra("descripcion", data.get("descripcion"));
                // The payload key datetime is passed on under the extra name fecha.
                i.putExtra("fecha", data.get("datetime"));
                i.putExtra("visto", false);
                startActivity(i);
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

}
