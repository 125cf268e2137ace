/*
 * Shows the charges for one day and the credit count that the API returns. onCreate sets the three
 * date fields to today, requests the credit count, builds the list adapter and fetches that day's
 * charges. Choosing a date in the picker stores it in the same fields and reruns refrescarFecha,
 * initList and obtenerCobros in that order. obtenerCobros groups the charges by currency into
 * parallel lists. It sums cash and card separately, with card amounts net of the "tarjeta_tarifa"
 * rate from preferences. It then writes three summary texts and passes the parsed list to the
 * adapter.
 */
package bralavio.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bralavio.R;
import bralavio.adapters.CobrosAdapter;
import bralavio.api.APIClient;
import bralavio.dialogs.GenericDialog;
import bralavio.httprequest.HttpRequestCallback;
import bralavio.httprequest.HttpRequestException;
import bralavio.models.Cobros;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiBilleteraActivity extends AppCompatActivity implements View.OnClickListener {

    private SharedPreferences appPreferences;
    /**
     * The selected date, shared by the label, the request and the picker; the month is zero-based
     * as Calendar and DatePicker give it, so every formatter adds 1.
     */
    private int ultimoDiaDelMes, ultimoMes, ultimoAnio;
    private RecyclerView recyclerCobros;
    private CobrosAdapter recyclerAdapter;
    private TextView btnCalendario, txtViajesDisponiblesBilletera, txtIngresoDia, txtIngresoEfectivo, txtIngresoTarjeta;
    /**
     * Replaced by a new list on each successful response rather than cleared.
     */
    private ArrayList<Cobros> cobrosList = new ArrayList<>();

    private DecimalFormatSymbols separadoresPersonalizados;
    /**
     * Pattern "#.00" with a '.' separator always prints two decimals and no grouping: 1234.5
     * becomes "1234.50", and an amount under 1 such as 0.5 becomes ".50".
     */
    private DecimalFormat formato1;

    /**
     * The picker reports the month zero-based, matching the stored fields. A new adapter is built
     * before the fetch so the previous day's rows are dropped while the new request runs.
     */
    private DatePickerDialog.OnDateSetListener listenerDeDatePicker = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int date) {

            ultimoAnio = year;
            ultimoMes = month;
            ultimoDiaDelMes = date;

            refrescarFecha();
            initList();
            obtenerCobros();

        }
    };

    /**
     * Uses the same format as obtenerCobros, so the label matches the date sent to the API: day 5
     * with month index 2 shows as "...-03-05".
     */
    public void refrescarFecha(){

        String fecha = String.format(Locale.getDefault(), "%02d-%02d-%02d", ultimoAnio, (ultimoMes+1), ultimoDiaDelMes);
        btnCalendario.setText("Fecha: "+fecha);

    }

    /**
     * Order matters: the date fields must be set before refrescarFecha and obtenerCobros,
     * recyclerCobros before initList, and formato1 before obtenerCobros, whose callback formats
     * with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panel_mibilletera);

        // Read by initList and obtenerCobros for the card fee rate, which defaults to .109 when
        // not stored.
        appPreferences = getSharedPreferences("app_prefer", Context.MODE_PRIVATE);

        txtIngresoDia = findViewById(R.id.txtIngresoDia);
        txtIngresoEfectivo = findViewById(R.id.txtIngresoEfectivo);
        txtIngresoTarjeta = findViewById(R.id.txtIngresoTarjeta);
        txtViajesDisponiblesBilletera = findViewById(R.id.txtViajesDisponibles);

        btnCalendario = findViewById(R.id.editCalendario);
        Calendar calendar = Calendar.getInstance();
        ultimoAnio = calendar.get(Calendar.YEAR);
        ultimoMes = calendar.get(Calendar.MONTH);
        ultimoDiaDelMes = calendar.get(Calendar.DAY_OF_MONTH);
        actualizarViajesDisponibles();
        refrescarFecha();

        recyclerCobros = findViewById(R.id.recycle_cobros);

        separadoresPersonalizados = new DecimalFormatSymbols();
        separadoresPersonalizados.setDecimalSeparator('.');
        formato1 = new DecimalFormat("#.00", separadoresPersonalizados);

        initList();
        obtenerCobros();

        btnCalendario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the currently stored date, not on today.
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        MiBilleteraActivity.this,
                        listenerDeDatePicker, ultimoAnio, ultimoMes,
                        ultimoDiaDelMes);
                datePickerDialog.show();

            }
        });

    }

    /**
     * Each call creates a fresh adapter holding the current card fee rate, so a rate changed in
     * preferences takes effect on the next date change.
     */
    private void initList() {

        recyclerAdapter = new CobrosAdapter(R.layout.template_cobro, appPreferences.getFloat("tarjeta_tarifa", .109f));

        recyclerCobros.setItemAnimator(new DefaultItemAnimator());
        recyclerCobros.setLayoutManager(new LinearLayoutManager(this));
        recyclerCobros.setHasFixedSize(true);
        recyclerCobros.setAdapter(recyclerAdapter);

    }

    /**
     * Sends the date in the same year-month-day form as the label. The request is asynchronous, so
     * the totals and list are filled only in the callback, which also hides the loading view on
     * every outcome.
     */
    void obtenerCobros() {
        String fecha = String.format(Locale.getDefault(), "%02d-%02d-%02d", ultimoAnio, (ultimoMes+1), ultimoDiaDelMes);
        APIClient.getCobrosDia(fecha, new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // When success is false, the server's message is shown and the list and totals
                    // keep their previous content.
                    if (result.getBoolean("success")) {

                        JSONArray viajes = result.getJSONArray("viajes");

                        cobrosList = new ArrayList<>();
                        // Each currency takes two slots: cash at index i, card at index i + 1
                        ArrayList<String> divisas = new ArrayList<String>();
                        ArrayList<String> signos = new ArrayList<String>();

                        // Parallel to divisas: montos[i] is cash for the currency at even index i,
                        // montos[i+1] its net card total.
                        ArrayList<Double> montos = new ArrayList<>();

                        for (int i = 0; i < viajes.length(); i++) {
                            // Each element is parsed twice: one object goes to the adapter list,
                            // the other feeds the totals.
                            cobrosList.add(new Cobros(viajes.getJSONObject(i)));

                            Cobros cobro = new Cobros(viajes.getJSONObject(i));

                            // OBTENER LISTA DE DIVISAS
                            if (divisas.contains(cobro.getDivisa()) == false) {
                                // The first charge in a currency appends its pair at the end, so
                                // the cash slot always sits at an even index. The "Tarjeta" entry
                                // only reserves the second slot.
                                divisas.add(cobro.getDivisa());
                                divisas.add(cobro.getDivisa() + "Tarjeta");
                                signos.add(cobro.getSignoDivisa());
                                signos.add(cobro.getSignoDivisa());

                                // A cash first charge fills the cash slot and zeroes the card
                                // slot, keeping montos the same length as divisas.
                                if (cobro.getFormaPago().equals( "efectivo")) {
                                    montos.add(cobro.getSubTotal());
                                    montos.add(0.0d);
                                }
                                if (cobro.getFormaPago().equals( "tarjeta")) {
                                    // calcular importe neto
                                    double montoNeto = cobro.getSubTotal() - (cobro.getSubTotal() * appPreferences.getFloat("tarjeta_tarifa", .109f));
                                    // A net amount of zero or less adds nothing here, and the
                                    // padding below creates both slots instead.
                                    if (montoNeto > 0) {
                                        montos.add(0.0d);
                                        montos.add(montoNeto);
                                    }
                                }
                                // Both slots exist whatever the first charge added.
                                if (montos.size() < divisas.size()) {
                                    montos.add(0.0d);
                                    montos.add(0.0d);
                                }
                            } else {
                                // indexOf finds the base name, which is the cash slot; the card
                                // slot is always the next index.
                                int index = divisas.indexOf(cobro.getDivisa());
                                if (cobro.getFormaPago().equals("efectivo")) {
                                    montos.set(index, montos.get(index) + cobro.getSubTotal());
                                }
                                if (cobro.getFormaPago().equals("tarjeta")) {
                                    // calcular importe neto
                                    double montoNeto = cobro.getSubTotal() - (cobro.getSubTotal() * appPreferences.getFloat("tarjeta_tarifa", .109f));
                                    if (montoNeto > 0) {
                                        // As for a first charge, a non-positive net card amount is
                                        // dropped, not subtracted.
                                        montos.set(index + 1, montos.get(index + 1) + montoNeto);
                                    }
                                }
                            }

                        }

                        String txtCobrosDia = "";
                        String txtIngresoEfectivoImprimir = "";
                        String txtIngresoTarjetaImprimir = "";

                        // Steps by two, so each pass handles one currency, with i as cash and i +
                        // 1 as card.
                        for(int i = 0; i< divisas.size(); i+=2){

                            if(txtCobrosDia.equals("")){
                                // The day total adds cash and net card: sign "$", 50 cash and 89.1
                                // card, currency "usd" gives "$139.10 USD". A currency with both
                                // slots at zero still appears here.
                                txtCobrosDia+=signos.get(i)+""+formato1.format(montos.get(i) + montos.get(i+1))+" "+divisas.get(i).toUpperCase();
                            } else {
                                txtCobrosDia+=" - "+signos.get(i)+""+formato1.format(montos.get(i) + montos.get(i+1))+" "+divisas.get(i).toUpperCase();
                            }

                            // The separator depends on whether anything has been printed yet, so a
                            // skipped zero currency leaves no stray " - ".
                            if(txtIngresoEfectivoImprimir.equals("")){
                                // Only currencies with cash above zero appear in the cash text;
                                // the card text below follows the same rule.
                                if (montos.get(i) > 0) {
                                    txtIngresoEfectivoImprimir += signos.get(i) + "" + formato1.format(montos.get(i)) + " " + divisas.get(i).toUpperCase();
                                }
                            } else {
                                if (montos.get(i) > 0){
                                    txtIngresoEfectivoImprimir+=" - "+signos.get(i)+""+formato1.format(montos.get(i))+" "+divisas.get(i).toUpperCase();
                                }
                            }

                            if(txtIngresoTarjetaImprimir.equals("")){
                                if (montos.get(i+1) > 0){
                                    txtIngresoTarjetaImprimir+=signos.get(i)+""+formato1.format(montos.get(i+1))+" "+divisas.get(i).toUpperCase();
                                }
                            } else {
                                if (montos.get(i+1) > 0){
                                    txtIngresoTarjetaImprimir+=" - "+signos.get(i)+""+formato1.format(montos.get(i+1))+" "+divisas.get(i).toUpperCase();
                                }
                            }

                        }

                        // With no charges all three texts become empty strings.
                        txtIngresoDia.setText(txtCobrosDia);

                        txtIngresoEfectivo.setText(txtIngresoEfectivoImprimir);
                        txtIngresoTarjeta.setText(txtIngresoTarjetaImprimir);

                        // Handing over the list last means the rows update only after the totals
                        // are built and no JSON error occurred.
                        recyclerAdapter.setCobrosList(cobrosList);

                    } else {
                        new GenericDialog(MiBilleteraActivity.this,"Error ", result.getString("message"), 2);
                    }

                } catch (JSONException ex) {
                    // Also catches a missing or mistyped key in any charge, which abandons the
                    // whole update.
                    new GenericDialog(MiBilleteraActivity.this,"Error ", "Ocurrió un error inesperado. Error T209", 2);
                }
                findViewById(R.id.loadingProgress).setVisibility(View.GONE);
            }

            @Override
            public void onError(HttpRequestException e) {
                // 401 returns to LoginActivity with CLEAR_TOP; status 0 is reported as a
                // connection error; any other code shows a dialog with the code.
                if(e.getHttpStatusCode() == 401) {
                    Intent intent = new Intent(MiBilleteraActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if(e.getHttpStatusCode() == 0){
                    Toast.makeText(MiBilleteraActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(MiBilleteraActivity.this,"Error ", "Error en T209 - "+e.getHttpStatusCode(), 2);
                }
                findViewById(R.id.loadingProgress).setVisibility(View.GONE);
            }
        });

    }

    /**
     * Fills the credit count once in onCreate; picking a new date does not refresh it. Unlike
     * obtenerCobros, it does not touch the loading view.
     */
    private void actualizarViajesDisponibles(){

        APIClient.getViajesDisponibles(new HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (result.getBoolean("success")) {
                        // Shows the integer "creditos" value as plain digits.
                        txtViajesDisponiblesBilletera.setText(String.format("%d", result.getInt("creditos")));
                    } else {
                        new GenericDialog(MiBilleteraActivity.this,"Error ", result.getString("message"), 2);
                    }
                } catch (JSONException ex) {
                    new GenericDialog(MiBilleteraActivity.this,"Error ", "Ocurrió un error inesperado. Error T208", 2);
                }
            }

            @Override
            public void onError(HttpRequestException e) {
                if(e.getHttpStatusCode() == 401) {
                    Intent intent = new Intent(MiBilleteraActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if(e.getHttpStatusCode() == 0){
                    Toast.makeText(MiBilleteraActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                } else {
                    new GenericDialog(MiBilleteraActivity.this,"Error ", "Error en T208 - "+e.getHttpStatusCode(), 2);
                }
            }
        });

    }

    /**
     * Handles taps routed to this listener: the back view finishes the activity, and every other
     * id is ignored.
     */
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
