/*
 * RecyclerView adapter that lists payments, each row showing its id, payment method and an amount.
 * Cash rows show the discount (with a "Res" suffix) or the total. Other rows show the subtotal net
 * of a card fee rate passed in at construction. Tapping a row opens a CobroDetailDialog with the
 * payment's amounts.
 */
package bralavio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import bralavio.R;
import bralavio.dialogs.CobroDetailDialog;
import bralavio.models.Cobros;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class CobrosAdapter extends RecyclerView.Adapter<CobrosAdapter.ViewHolder> {
    /**
     * Starts empty, so the list shows nothing until setCobrosList is called.
     */
    private ArrayList<Cobros> cobrosList = new ArrayList<>();
    private int layout;
    /**
     * Fixed for the adapter's lifetime; a new rate needs a new adapter.
     */
    private float tarjetaTarifa;

    /**
     * Replaces the list reference and redraws every row, since there is no finer change tracking.
     */
    public void setCobrosList(ArrayList<Cobros> cobrosList) {
        this.cobrosList = cobrosList;
        this.notifyDataSetChanged();
    }

    public CobrosAdapter(int layout, float tarjetaTarifa) {
        this.layout = layout;
        this.tarjetaTarifa = tarjetaTarifa;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(this.layout, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final Cobros cobro = this.cobrosList.get(position);
        holder.bind(cobro, this.tarjetaTarifa);
    }

    @Override
    public int getItemCount() {
        return this.cobrosList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View panel_color;
        public TextView id;
        public TextView total;
        public TextView formaPago;

        private DecimalFormatSymbols separadoresPersonalizados;
        private DecimalFormat formato1;

        public ViewHolder(View itemView) {
            super(itemView);
            this.panel_color = itemView.findViewById(R.id.panel_completo_cobro);
            this.id = itemView.findViewById(R.id.txtFolioCobro);
            this.total = itemView.findViewById(R.id.txtTotalCobro);
            this.formaPago = itemView.findViewById(R.id.txtFormaPagoCobro);

            // Each holder builds its own formatter once, when the holder is created, not on every
            // bind.
            this.separadoresPersonalizados = new DecimalFormatSymbols();
            this.separadoresPersonalizados.setDecimalSeparator('.');
            this.formato1 = new DecimalFormat("#.00", this.separadoresPersonalizados);
        }

        public void bind(final Cobros cobro, float tarjetaTarifa) {
            this.id.setText(cobro.getId().toString());

            // String.equals is case-sensitive, so only the exact value "efectivo" counts as cash;
            // any other method, null excepted, takes the card path.
            if (cobro.getFormaPago().equals("efectivo")) {
                if (cobro.getDescuento() > 0) {
                    // Cash amounts are joined as raw numbers and do not go through formato1, so
                    // their decimals are not fixed to two places.
                    this.total.setText(cobro.getSignoDivisa() + cobro.getDescuento() + " " + cobro.getDivisa().toUpperCase() + " Res");
                } else {
                    this.total.setText(cobro.getSignoDivisa() + cobro.getTotal() + " " + cobro.getDivisa().toUpperCase());
                }
            } else {
                // Card net amount, for example subtotal 200 at rate 0.109 gives 200 − 21.8 =
                // 178.2, shown as "178.20".
                double cobrosTotal = cobro.getSubTotal() - (cobro.getSubTotal() * tarjetaTarifa);

                if (cobrosTotal > 0) {
                    String totalFormateado = this.formato1.format(cobrosTotal);
                    this.total.setText(cobro.getSignoDivisa() + totalFormateado + " " + cobro.getDivisa().toUpperCase());
                } else {
                    // A net of zero or less is shown as "0" rather than a negative amount.
                    this.total.setText(cobro.getSignoDivisa() + "0 " + cobro.getDivisa().toUpperCase());
                }
            }

            // Set again on each bind, so a recycled row's tap always refers to the payment bound
            // last.
            this.panel_color.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new CobroDetailDialog(itemView.getContext(), cobro.getId().toString(), cobro.getSubTotal(), cobro.getDescuento(), cobro.getTotal());
                }
            });

            this.formaPago.setText(cobro.getFormaPago());
        }
    }
}
