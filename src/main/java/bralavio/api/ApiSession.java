/*
 * Stores the session as three strings in the "api_session" preferences: the token as it is, and
 * the driver and taxi objects as JSON text. Each getter rebuilds its object from that text on
 * every call and returns null when nothing is stored or the text cannot be parsed. clear wipes the
 * whole preferences file.
 */
package bralavio.api;

import android.content.Context;
import android.content.SharedPreferences;

import bralavio.models.Taxi;
import bralavio.models.Usuario;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in driver's session (token, driver and taxi as the login answer gave them), kept in
 * SharedPreferences so it survives restarts. setContext must run first; MyApp does it.
 */
public class ApiSession {
    private static SharedPreferences preferences;

    public static void setContext(Context context) {
        preferences = context.getSharedPreferences("api_session", Context.MODE_PRIVATE);
    }

    public static void setSession(String authToken, JSONObject usuario, JSONObject taxi) {
        // commit writes synchronously, so the session is on disk before the caller moves on to the
        // map.
        preferences.edit()
                .putString("auth_token", authToken)
                .putString("usuario", usuario.toString())
                .putString("taxi", taxi.toString())
                .commit();
    }

    public static String getAuthToken() {
        return preferences.getString("auth_token", null);
    }

    public static Usuario getUsuario() {
        try {
            JSONObject usuario = leer("usuario");
            // The Usuario constructor can throw JSONException, which becomes null just like a
            // missing entry.
            return usuario == null ? null : new Usuario(usuario);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Taxi getTaxi() {
        JSONObject taxi = leer("taxi");
        return taxi == null ? null : new Taxi(taxi);
    }

    private static JSONObject leer(String clave) {
        try {
            String json = preferences.getString(clave, null);
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void clear() {
        preferences.edit().clear().commit();
    }
}
