/*
 * Collects a sign-up form made of text fields, a phone country code, a zone and a site picked from
 * lists loaded from the server, and seven photos, then sends it to APIClient.registro. As the user
 * types or picks a zone or site, values are copied into the private "register_data" preferences,
 * and cargarDatos restores them when the screen is created. Each photo goes from a permission
 * request, through the EasyImage chooser, into onActivityResult, where it is optimized,
 * Base64-encoded into a pickedPhotos slot and shown in its view. Registering checks for empty
 * fields, placeholder images and matching passwords, then blocks repeat taps until the server
 * answers.
 */
package bralavio.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import bralavio.R;
import bralavio.api.APIClient;
import bralavio.dialogs.GenericDialog;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;
import bralavio.models.Zona;
import bralavio.util.FormValidator;
import bralavio.util.ImageB64Encoder;
import bralavio.util.ImageOptimize;

import com.hbb20.CountryCodePicker;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class RegistroActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "RegistroActivity";
    /**
     * These request codes are also indexes into pickedPhotos, so they must stay distinct and run
     * from 0 to 6, below its length of 7; onClick passes them to tomarFoto and onActivityResult
     * reads them back through easyImageRequestCode.
     */
    private static final int REQUEST_FOTO = 0;
    private static final int REQUEST_LICENCIA = 1;
    private static final int REQUEST_POLIZA = 2;
    private static final int REQUEST_TARJETA_CIRCULACION = 3;
    private static final int REQUEST_INTERIOR_TAXI = 4;
    private static final int REQUEST_INE = 5;
    private static final int REQUEST_EXTERIOR_TAXI = 6;

    private ImageView imgFotoTaxista;
    private ImageView btnLicencia, btnPoliza, btnTarjetaCirculacion, btnInteriorTaxi, btnIne, btnExteriorTaxi;
    private CountryCodePicker txtTelefonoLada;
    private Button btnZona, btnSitio;
    /**
     * Assigned in onCreate before cargarDatos runs, which is the first point where any text
     * watcher can fire and write to it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Empty until the first successful zone response; loadZonasSitios replaces the whole list
     * rather than adding to it.
     */
    private ArrayList<Zona> zonas = new ArrayList<>();
    /**
     * A position in zonas, not a server id; a value restored from preferences can point past the
     * end of the list while zones are still loading, hence the size checks in seleccionarSitio and
     * comprobarNullCampos.
     */
    private Integer zonaSelected = null;
    /**
     * A position within the sitios of the selected zone; it is cleared whenever a different zone
     * is picked, because positions mean nothing across zones.
     */
    private Integer sitioSelected = null;

    private EasyImage easyImage;
    /**
     * Remembers which slot the chooser was opened for, since onActivityResult only gets
     * EasyImage's result; opening the chooser again overwrites it.
     */
    private Integer easyImageRequestCode = null;
    /**
     * Holds Base64 text per request code; slots stay null until a photo for them is processed.
     */
    private String[] pickedPhotos = new String[7];

    /**
     * True between startLoading and stopLoading; registrarme returns at once while it is set.
     */
    private boolean blockBtnRegistrar = false;
    /**
     * Maps form keys to their edit texts; getData feeds both the preference mirroring in
     * changerListener and the request parameters in registrarme.
     */
    FormValidator formValidator = new FormValidator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        // Must run before tomarFoto calls Nammu.askForPermission.
        Nammu.init(getBaseContext());

        imgFotoTaxista = findViewById(R.id.imgFotoTaxista);
        txtTelefonoLada = findViewById(R.id.txtTelefonoLada);
        btnZona = findViewById(R.id.btnZona);
        btnSitio = findViewById(R.id.btnSitio);

        btnLicencia = findViewById(R.id.btnLicencia);
        btnPoliza = findViewById(R.id.btnPoliza);
        btnTarjetaCirculacion = findViewById(R.id.btnTarjetaCirculacion);
        btnInteriorTaxi = findViewById(R.id.btnInteriorTaxi);
        btnIne = findViewById(R.id.btnIne);
        btnExteriorTaxi = findViewById(R.id.btnExteriorTaxi);

        // Built once and kept in a field, so the same instance that opens the chooser also handles
        // its result in onActivityResult; picked images are not copied to the public gallery.
        easyImage = new EasyImage.Builder(this)
                .setCopyImagesToPublicGalleryFolder(false)
                .build();

        // Starts an asynchronous request, so zonas may still be empty when cargarDatos restores
        // zonaSelected below.
        loadZonasSitios();

        // Text watchers registered next write here, so this must be assigned before any field text
        // changes.
        sharedPreferences = getSharedPreferences("register_data", Context.MODE_PRIVATE);

        //Set listeners of editText fields to save their data in sharedPreferences
        ((TextView) findViewById(R.id.txtNombre)).addTextChangedListener(changerListener("nombre"));
        ((TextView) findViewById(R.id.txtApellidos)).addTextChangedListener(changerListener("apellidos"));
        ((TextView) findViewById(R.id.txtTelefono)).addTextChangedListener(changerListener("telefono"));
        ((TextView) findViewById(R.id.txtEmail)).addTextChangedListener(changerListener("email"));
        ((TextView) findViewById(R.id.txtNumeroUnidad)).addTextChangedListener(changerListener("numero_unidad"));
        ((TextView) findViewById(R.id.txtPlacas)).addTextChangedListener(changerListener("placas"));
        ((TextView) findViewById(R.id.txtMarca)).addTextChangedListener(changerListener("marca"));
        ((TextView) findViewById(R.id.txtSubmarca)).addTextChangedListener(changerListener("submarca"));
        ((TextView) findViewById(R.id.txtAnioVehiculo)).addTextChangedListener(changerListener("anio_vehiculo"));

        //Put editText fields to formValidator
        formValidator.addEditText("nombre", findViewById(R.id.txtNombre));
        // The two password fields are registered with the validator but get no text watcher above,
        // so passwords are never written to preferences.
        formValidator.addEditText("apellidos", findViewById(R.id.txtApellidos));
        formValidator.addEditText("telefono", findViewById(R.id.txtTelefono));
        formValidator.addEditText("email", findViewById(R.id.txtEmail));
        formValidator.addEditText("password", findViewById(R.id.txtPassword));
        formValidator.addEditText("password_confirmation", findViewById(R.id.txtPasswordConfirm));
        formValidator.addEditText("numero_unidad", findViewById(R.id.txtNumeroUnidad));
        formValidator.addEditText("placas", findViewById(R.id.txtPlacas));
        formValidator.addEditText("marca", findViewById(R.id.txtMarca));
        formValidator.addEditText("submarca", findViewById(R.id.txtSubmarca));
        formValidator.addEditText("anio_vehiculo", findViewById(R.id.txtAnioVehiculo));

        // Runs after the watchers are attached, so each restored setText fires its watcher and
        // writes the same value straight back to preferences.
        cargarDatos();

    }

    /**
     * Missing keys give empty fields, the labels "CIUDAD" and "SITIO", and leave both selections
     * null. "zona_id" holds a list position: a stored "2" becomes zonaSelected 2, which is only
     * usable once zonas has at least three entries.
     */
    private void cargarDatos() {
        //Load data from sharedPreferences
        ((TextView) findViewById(R.id.txtNombre)).setText(sharedPreferences.getString("nombre", ""));
        ((TextView) findViewById(R.id.txtApellidos)).setText(sharedPreferences.getString("apellidos", ""));
        ((TextView) findViewById(R.id.txtTelefono)).setText(sharedPreferences.getString("telefono", ""));
        ((TextView) findViewById(R.id.txtEmail)).setText(sharedPreferences.getString("email", ""));
        ((TextView) findViewById(R.id.txtNumeroUnidad)).setText(sharedPreferences.getString("numero_unidad", ""));
        ((TextView) findViewById(R.id.txtPlacas)).setText(sharedPreferences.getString("placas", ""));
        ((TextView) findViewById(R.id.txtMarca)).setText(sharedPreferences.getString("marca", ""));
        ((TextView) findViewById(R.id.txtSubmarca)).setText(sharedPreferences.getString("submarca", ""));
        ((TextView) findViewById(R.id.txtAnioVehiculo)).setText(sharedPreferences.getString("anio_vehiculo", ""));
        btnZona.setText(sharedPreferences.getString("zona", "CIUDAD"));
        if(sharedPreferences.getString("zona_id", null) != null) zonaSelected = Integer.parseInt(sharedPreferences.getString("zona_id", null));
        btnSitio.setText(sharedPreferences.getString("sitio", "SITIO"));
        if(sharedPreferences.getString("sitio_id", null) != null) sitioSelected = Integer.parseInt(sharedPreferences.getString("sitio_id", null));
    }

    /**
     * The returned watcher commits synchronously on every keystroke. It reads the value through
     * formValidator.getData rather than from the changed text, so textCampo must match the key
     * given to formValidator.addEditText.
     */
    private TextWatcher changerListener(final String textCampo) {
        return new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(textCampo, formValidator.getData().get(textCampo));
                editor.commit();
            }
        };
    }

    /**
     * Names are listed in zonas order, so the dialog's which argument is directly an index into
     * zonas; with no zones loaded yet the list has no items.
     */
    public void seleccionarZona(){
        final String[] strings = new String[zonas.size()];
        for (int i=0; i<zonas.size();i++) strings[i] = zonas.get(i).getNombre();

        AlertDialog.Builder listdialog = new AlertDialog.Builder(this);
        listdialog.setItems(strings, (dialog, which) -> {
            //Solo actualizar y reiniciar el sitio si se selecciona una zona diferente
            if (zonaSelected== null || zonaSelected != which) {
                zonaSelected = which;
                btnZona.setText(zonas.get(zonaSelected).getNombre());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("zona", zonas.get(zonaSelected).getNombre());
                // The position is stored as text, for example "1", and parsed back in cargarDatos.
                editor.putString("zona_id", zonaSelected.toString());

                //Reset selected Sitios
                editor.remove("sitio");
                editor.remove("sitio_id");
                editor.commit();
                sitioSelected = null;
                // Differs from the "SITIO" default that cargarDatos shows when no site is stored.
                btnSitio.setText("Seleccionar Sitio");
            }
        });
        listdialog.show();
    }

    /**
     * Lists the sites of the chosen zone in order, so which is a position in that zone's sitios;
     * the position and the site name are stored, not the server id.
     */
    public void seleccionarSitio() {
        // A restored position means nothing until the zones have loaded.
        if(zonaSelected==null || zonaSelected >= zonas.size()){
            new GenericDialog(this, "", "Por favor selecciona zona",  2);
            return;
        }
        final String[] strings = new String[zonas.get(zonaSelected).getSitios().size()];
        for (int i=0; i<zonas.get(zonaSelected).getSitios().size();i++) strings[i] = zonas.get(zonaSelected).getSitios().get(i).getNombre();
        AlertDialog.Builder listdialog = new AlertDialog.Builder(this);
        listdialog.setItems(strings, (dialog, which) -> {
            sitioSelected = which;
            btnSitio.setText(zonas.get(zonaSelected).getSitios().get(sitioSelected).getNombre());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("sitio", zonas.get(zonaSelected).getSitios().get(sitioSelected).getNombre());
            editor.putString("sitio_id", sitioSelected.toString());
            editor.commit();
        });
        listdialog.show();
    }

    /**
     * Asks for storage and camera permission together. Only a grant records the slot and opens the
     * chooser, and a refusal only logs, so the slot and its view stay unchanged. The permission
     * answer reaches this callback through onRequestPermissionsResult.
     */
    public void tomarFoto(final int requestCode){
        Nammu.askForPermission(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                // Set before the chooser opens, because onActivityResult reads it to decide which
                // slot and view receive the photo.
                easyImageRequestCode = requestCode;

                easyImage.openChooser(RegistroActivity.this);
            }

            @Override
            public void permissionRefused() {
                Log.d("RegistroActivity", "permiso rechazado");
            }
        });

    }

    /**
     * Returns the label of the first missing item in the order checked, or "OK" when nothing is
     * missing; for example, a filled name and an empty surname give "Apellidos". An image counts
     * as missing while its view's drawable has the same constant state as the placeholder it
     * started with, so any loaded photo passes.
     */
    private String comprobarNullCampos() {
        if(((TextView) findViewById(R.id.txtNombre)).getText().toString().isEmpty()) return "Nombre";
        else if (((TextView) findViewById(R.id.txtApellidos)).getText().toString().isEmpty()) return "Apellidos";
        else if(((TextView) findViewById(R.id.txtTelefono)).getText().toString().isEmpty()) return "Telefono";
        else if(((TextView) findViewById(R.id.txtEmail)).getText().toString().isEmpty()) return "Correo Electronico";
        else if(((TextView) findViewById(R.id.txtPassword)).getText().toString().isEmpty()) return "Contraseña";
        else if(((TextView) findViewById(R.id.txtPasswordConfirm)).getText().toString().isEmpty()) return "Confirmar Contraseña";
        else if(((TextView) findViewById(R.id.txtNumeroUnidad)).getText().toString().isEmpty()) return "Numero de Unidad";
        else if(((TextView) findViewById(R.id.txtPlacas)).getText().toString().isEmpty()) return "Placas";
        else if(((TextView) findViewById(R.id.txtMarca)).getText().toString().isEmpty()) return "Marca";
        else if(((TextView) findViewById(R.id.txtSubmarca)).getText().toString().isEmpty()) return "SubMarca";
        else if(((TextView) findViewById(R.id.txtAnioVehiculo)).getText().toString().isEmpty()) return "Año del Vehiculo";
        else if(zonaSelected == null || zonaSelected >= zonas.size()) return "Zona";
        else if(sitioSelected == null) return "Sitio";
        else if(imgFotoTaxista.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.icono_avatar_2020).getConstantState())) return "Foto Perfl";
        else if(btnLicencia.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.icono_camara).getConstantState())) return "Licencia de Conducir";
        else if (btnPoliza.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.icono_camara).getConstantState())) return "Poliza de Seguro";
        else if (btnTarjetaCirculacion.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.icono_camara).getConstantState())) return "Tarjeta de Circulación";
        else if (btnInteriorTaxi.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.icono_camara).getConstantState())) return "Foto Interior Taxi";
        else if (btnIne.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.icono_camara).getConstantState())) return "INE/DNI";
        else if (btnExteriorTaxi.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.icono_camara).getConstantState())) return "Foto Exterior Taxi";
        else return "OK";
    }

    /**
     * Runs the checks, then builds the request from the validator data, the selections and the
     * photo slots. Both server callbacks end with stopLoading.
     */
    private void registrarme() {
        if (blockBtnRegistrar) return; //Antes validar si ya se mando la solicitud al servidor para bloquear multiples peticiones

        String mensaje = comprobarNullCampos();
        if(!mensaje.equals("OK")) {
            new GenericDialog(this, "Falló el registro", "El Campo  \"" + mensaje + "\"  esta vacio", 2);
            return;
        }

        // Exact, case-sensitive comparison of the two password fields.
        if(!((TextView) findViewById(R.id.txtPassword)).getText().toString().equals(((TextView) findViewById(R.id.txtPasswordConfirm)).getText().toString())){
            new GenericDialog(this, "Falló el registro", "Las contraseñas no coinciden", 2);
            return;
        }

        // Sets blockBtnRegistrar and hides the button before the request, so taps during the
        // request return at the first check.
        startLoading();

        // Holds every field registered with formValidator, password confirmation included, as the
        // server expects its keys.
        final HashMap<String, String> params = formValidator.getData();

        // Prefixes the dialing code, so "+52" and "5512345678" become "+525512345678".
        params.put("telefono", txtTelefonoLada.getSelectedCountryCodeWithPlus() + params.get("telefono"));

        // Converts the list positions into server ids; zonaSelected 2 sends the id of the third
        // loaded zone.
        if(zonaSelected != null) params.put("zona_id", zonas.get(zonaSelected).getId().toString());
        if(sitioSelected != null) params.put("sitio_id", zonas.get(zonaSelected).getSitios().get(sitioSelected).getId().toString());

        // Each key reads the slot of its request code; comprobarNullCampos has already ensured
        // that every view no longer shows its placeholder.
        params.put("foto", pickedPhotos[REQUEST_FOTO]);
        params.put("licencia_conducir", pickedPhotos[REQUEST_LICENCIA]);
        params.put("poliza_seguro", pickedPhotos[REQUEST_POLIZA]);
        params.put("tarjeta_circulacion", pickedPhotos[REQUEST_TARJETA_CIRCULACION]);
        params.put("foto_taxi_interior", pickedPhotos[REQUEST_INTERIOR_TAXI]);
        params.put("ine", pickedPhotos[REQUEST_INE]);
        params.put("foto_taxi_exterior", pickedPhotos[REQUEST_EXTERIOR_TAXI]);

        APIClient.registro(params, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A missing "success", "message" or "errors" key throws JSONException and ends
                    // in the T201 dialog.
                    if(response.getBoolean("success")){
                        final Dialog dialog = new Dialog(RegistroActivity.this, R.style.Theme_Dialog_Translucent);
                        dialog.setContentView(R.layout.dialog_generic);

                        ((TextView) dialog.findViewById(R.id.txtTitleDialog)).setText(R.string.registro_exitoso);
                        ((TextView) dialog.findViewById(R.id.txtTextDialog)).setText(R.string.registro_exitoso_msj);
                        // Only the accept button is shown, so accepting or otherwise dismissing is
                        // the only way out.
                        dialog.findViewById(R.id.btnCancelarGenericDialog).setVisibility(View.GONE);
                        dialog.findViewById(R.id.btnAceptarGenericDialog).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // Any dismissal, not just the accept button, finishes the activity.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                RegistroActivity.this.finish();
                            }
                        });

                        dialog.show();

                        // Applied after show so the dialog window fills the screen.
                        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                    } else {
                        // Shows the server's message and hands its per-field errors to
                        // formValidator to mark on the form.
                        new GenericDialog(RegistroActivity.this, "Falló el registro", response.getString("message"),  2);
                        //SET ERRORS ON FORM
                        formValidator.setErrors(response.getJSONObject("errors"));
                    }
                } catch (JSONException e) {
                    new GenericDialog(RegistroActivity.this, "Error", "Ocurrió un error inesperado. Error T201", 2);
                }

                // Placed after the try/catch, so the button is restored on success, on server
                // rejection and on a malformed response.
                stopLoading();
            }

            @Override
            public void onError(HttpRequestException error) {
                if (error.getHttpStatusCode() == 0) // 0 - ERROR DE CONEXION
                    Toast.makeText(RegistroActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                else
                    new GenericDialog(RegistroActivity.this, "Error", "Error en T201 - " + error.getHttpStatusCode(), 2);

                stopLoading();
            }
        });

    }

    /**
     * Fetches the zones with their sites. On a server-side failure the previous list stays; on a
     * transport or HTTP error it reports and schedules another attempt.
     */
    private void loadZonasSitios () {

        APIClient.getZonas(new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if(response.getBoolean("success")){

                        JSONArray jsonZonas = response.getJSONArray("zonas");
                        // A new list is assigned only when success is true, and it is filled
                        // before the callback returns.
                        zonas = new ArrayList<>();

                        // Each Zona is built from its JSON object, sites included, since
                        // seleccionarSitio reads them through getSitios.
                        for (int i=0; i<jsonZonas.length(); i++)
                            zonas.add(new Zona(jsonZonas.getJSONObject(i)));

                    } else {
                        new GenericDialog(RegistroActivity.this, "Error", response.getString("message"), 2);
                    }
                } catch (JSONException e) {
                    new GenericDialog(RegistroActivity.this, "Error", "Ocurrió un error inesperado. Error T107", 2);
                }

            }

            @Override
            public void onError(HttpRequestException error) {
                // Logged before the user-facing message, which differs for connection failures and
                // HTTP status codes.
                error.printStackTrace();

                if (error.getHttpStatusCode() == 0) // 0 - ERROR DE CONEXION
                    Toast.makeText(RegistroActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                else
                    new GenericDialog(RegistroActivity.this, "Error", "Error en T107 - " + error.getHttpStatusCode(), 2);

                // Reintentar la carga de zonas en 5 segundos, mientras la pantalla siga abierta
                Timer timer = new Timer();
                // The task cancels its own timer so the timer's thread ends after this single run,
                // and it skips the reload once the screen is finishing or destroyed. The request
                // is then started from the timer's thread.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if (!isFinishing() && !isDestroyed()) loadZonasSitios();
                    }
                };

                // 5000 ms; each failed attempt schedules the next, so errors repeat every five
                // seconds while the screen is open.
                timer.schedule(task, 5000);
            }
        });
    }

    /**
     * Swaps the register button for the progress bar; stopLoading reverses both changes and clears
     * the flag.
     */
    void startLoading(){
        blockBtnRegistrar = true;
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.btnRegistrarme).setVisibility(View.GONE);
    }

    void stopLoading(){

        blockBtnRegistrar = false;
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.btnRegistrarme).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Each photo view maps to its own request code, which later picks the pickedPhotos slot
        // and the view that shows the result.
        switch (view.getId()) {
            case R.id.btnRegistrarme:
                registrarme();
                break;
            case R.id.btnZona:
                seleccionarZona();
                break;
            case R.id.btnSitio:
                seleccionarSitio();
                break;
            case R.id.imgFotoTaxista:
                tomarFoto(REQUEST_FOTO);
                break;
            case R.id.btnLicencia:
                tomarFoto(REQUEST_LICENCIA);
                break;
            case R.id.btnPoliza:
                tomarFoto(REQUEST_POLIZA);
                break;
            case R.id.btnTarjetaCirculacion:
                tomarFoto(REQUEST_TARJETA_CIRCULACION);
                break;
            case R.id.btnInteriorTaxi:
                tomarFoto(REQUEST_INTERIOR_TAXI);
                break;
            case R.id.btnIne:
                tomarFoto(REQUEST_INE);
                break;
            case R.id.btnExteriorTaxi:
                tomarFoto(REQUEST_EXTERIOR_TAXI);
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Hands every activity result to EasyImage, which calls exactly one of the callbacks below for
     * results it recognizes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        easyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source) {
                Log.d(TAG, "image picked");

                Thread t = new Thread( () -> {
                    try {
                        // Only the first picked file is used. It is rotated from its EXIF
                        // orientation and saved before encoding, so the encoder and Picasso read
                        // the corrected file.
                        ImageOptimize imageOptimize = new ImageOptimize(imageFiles[0].getFile());
                        imageOptimize.rotateExif();
                        imageOptimize.save();
                        imageOptimize.recycle();

                        ImageB64Encoder i64Encoder = new ImageB64Encoder();
                        // Writes into the slot recorded in tomarFoto; a second photo for the same
                        // slot replaces the first.
                        pickedPhotos[easyImageRequestCode] = i64Encoder.encode(imageOptimize.getFileImage());

                        // View updates are posted with runOnUiThread, and the switch loads the
                        // image into the view matching the recorded slot, which also makes
                        // comprobarNullCampos treat it as filled.
                        runOnUiThread(() -> {
                            switch (easyImageRequestCode){
                                case REQUEST_FOTO:
                                    Picasso.get()
                                            .load(imageOptimize.getFileImage())
                                            .into(imgFotoTaxista);

                                    // Only the profile photo has a caption, which is hidden once
                                    // an image is shown.
                                    findViewById(R.id.lblFotoTaxista).setVisibility(View.INVISIBLE);
                                    break;
                                case REQUEST_LICENCIA:
                                    Picasso.get()
                                            .load(imageOptimize.getFileImage())
                                            .into(btnLicencia);

                                    break;
                                case REQUEST_POLIZA:
                                    Picasso.get()
                                            .load(imageOptimize.getFileImage())
                                            .into(btnPoliza);

                                    break;
                                case REQUEST_TARJETA_CIRCULACION:
                                    Picasso.get()
                                            .load(imageOptimize.getFileImage())
                                            .into(btnTarjetaCirculacion);
                                    break;
                                case REQUEST_INTERIOR_TAXI:
                                    Picasso.get()
                                            .load(imageOptimize.getFileImage())
                                            .into(btnInteriorTaxi);
                                    break;
                                case REQUEST_INE:
                                    Picasso.get()
                                            .load(imageOptimize.getFileImage())
                                            .into(btnIne);
                                    break;
                                case REQUEST_EXTERIOR_TAXI:
                                    Picasso.get()
                                            .load(imageOptimize.getFileImage())
                                            .into(btnExteriorTaxi);
                                    break;
                            }
                        });
                    } catch (IOException e) {
                        // On an I/O failure the slot and its view keep their previous contents.
                        Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } );

                t.run();
            }

            @Override
            public void onImagePickerError(Throwable error, MediaSource source) {
                // A picker error leaves easyImageRequestCode and the slot unchanged.
                Toast.makeText(RegistroActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                error.printStackTrace();
            }

            // Cancelling the chooser changes nothing.
            @Override
            public void onCanceled(MediaSource source) {}
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the answer to Nammu, which calls the PermissionCallback passed in tomarFoto.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
