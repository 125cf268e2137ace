/*
 * Turns one charge object from the server into fixed fields that the getters return as they are.
 * The constructor is the only place values are set, and a missing required key throws
 * JSONException before the object exists.
 */
package bralavio.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A charge of a finished trip, as listed in the wallet.
 */
public class Cobros {
    private Integer id;
    private String divisa, signoDivisa, formaPago;
    private double subTotal;
    private float descuento, total;

    public Cobros(JSONObject json) throws JSONException {
        id = json.getInt("id");
        divisa = json.getString("divisa");
        signoDivisa = json.getString("signo_divisa");
        formaPago = json.getString("forma_pago");
        subTotal = json.getDouble("subtotal");
        // Discount is the only optional key here and becomes 0 when absent. Every other key must
        // be present.
        descuento = (float) json.optDouble("descuento", 0);
        // The total is read as a double and narrowed to float, while the subtotal is kept as a
        // double.
        total = (float) json.getDouble("total");
    }

    public Integer getId() { return id; }
    public String getDivisa() { return divisa; }
    public String getSignoDivisa() { return signoDivisa; }
    public String getFormaPago() { return formaPago; }
    public double getSubTotal() { return subTotal; }
    public float getDescuento() { return descuento; }
    public float getTotal() { return total; }
}
