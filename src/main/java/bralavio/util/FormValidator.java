package bralavio.util;

import android.widget.EditText;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields of a form under the keys the server uses: their data, and the server's errors shown
 * on them.
 */
public class FormValidator {
    private final HashMap<String, EditText> campos = new HashMap<>();

    public void addEditText(String clave, EditText editText) {
        campos.put(clave, editText);
    }

    /**
     * A new map of each key to its field's text.
     */
    public HashMap<String, String> getData() {
        HashMap<String, String> data = new HashMap<>();
        for (String clave : campos.keySet()) data.put(clave, campos.get(clave).getText().toString());
        return data;
    }

    /**
     * errors maps a key to its messages, e.g. {"email": ["El correo ya está registrado"]}; the
     * first message goes on the field. Keys without a field are skipped.
     */
    public void setErrors(JSONObject errors) throws JSONException {
        Iterator<String> claves = errors.keys();
        while (claves.hasNext()) {
            String clave = claves.next();
            if (campos.containsKey(clave)) campos.get(clave).setError(errors.getJSONArray(clave).getString(0));
        }
    }
}
