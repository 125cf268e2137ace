/*
 * Lists the notifications returned by the API and opens NotificacionDetalleActivity when a row is
 * tapped. onCreate builds the adapter first, then requests the data. The asynchronous callback can
 * therefore hand the parsed list straight to the adapter. Each row's fields are copied into intent
 * extras, so the detail screen needs no request to display it. The loading view is hidden after
 * success, server failure, parse error or network error alike.
 */
package bralavio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bralavio.R;
import bralavio.adapters.NotificacionesAdaptar;
import bralavio.api.APIClient;
import bralavio.dialogs.GenericDialog;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;
import bralavio.models.Notificacion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificacionActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recyclerNotificaciones;
    private NotificacionesAdaptar recyclerAdapter;
    private ArrayList<Notificacion> notificaciones = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notificacion);

        recyclerNotificaciones = findViewById(R.id.recycle_notificaciones);

        initList();

        getNotificaciones();

    }

    private void initList() {

        // The extra keys must match those NotificacionDetalleActivity reads. The date goes as text
        // already formatted with "d/M/yyyy HH:mm", and "visto" lets the detail screen decide
        // whether to mark the notification seen.
        recyclerAdapter = new NotificacionesAdaptar(R.layout.notificacion_list, (notificacion, position) -> {
            Intent intent = new Intent(NotificacionActivity.this, NotificacionDetalleActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("id", notificacion.getId());
            bundle.putString("titulo", notificacion.getTitulo());
            bundle.putString("descripcion", notificacion.getDescripcion());
            bundle.putString("fecha", notificacion.getFecha("d/M/yyyy HH:mm"));
            bundle.putBoolean("visto", notificacion.isVisto());
            intent.putExtras(bundle);
            startActivity(intent);
        });

        recyclerNotificaciones.setItemAnimator(new DefaultItemAnimator());
        recyclerNotificaciones.setLayoutManager(new LinearLayoutManager(this));
        recyclerNotificaciones.setHasFixedSize(true);
        recyclerNotificaciones.setAdapter(recyclerAdapter);

    }

    /**
     * Runs once in onCreate, so a notification marked seen in the detail screen shows its new
     * state only if this screen is recreated.
     */
    void getNotificaciones(){
        APIClient.getNotificaciones(new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (result.getBoolean("success")) {
                        JSONArray notis = result.getJSONArray("notificaciones");
                        // Each successful response builds a new list that replaces the adapter's
                        // contents rather than appending.
                        notificaciones = new ArrayList<>();

                        for (int i = 0; i < notis.length(); i++) {
                            notificaciones.add(new Notificacion(notis.getJSONObject(i)));
                        }
                        recyclerAdapter.setNotificaciones(notificaciones);
                    } else {
                        // A false success flag shows the server's message and leaves the list as
                        // it was.
                        new GenericDialog(NotificacionActivity.this,"Error ", result.getString("message"), 2);
                    }
                } catch (JSONException ex) {
                    new GenericDialog(NotificacionActivity.this,"Error ", "Ocurrió un error inesperado. Error T104", 2);
                }
                // Runs after either branch of the try, including a JSON error, so the spinner
                // never stays visible after a response.
                findViewById(R.id.loading).setVisibility(View.GONE);
            }

            @Override
            public void onError(HttpRequestException e) {
                // 401 sends the user back to LoginActivity with CLEAR_TOP, status 0 is reported as
                // a connection error, and other codes show a dialog.
                if(e.getHttpStatusCode() == 401){
                    Intent intent = new Intent(NotificacionActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if(e.getHttpStatusCode() == 0){
                    Toast.makeText(NotificacionActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(NotificacionActivity.this,"Error ", "Error en T104 - "+e.getHttpStatusCode(), 2);
                }
                findViewById(R.id.loading).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view){
        switch(view.getId()){
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

}
