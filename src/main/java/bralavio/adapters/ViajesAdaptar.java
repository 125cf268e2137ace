/*
 * RecyclerView adapter that shows one row per trip: map image, client name and photo, request
 * date, state, rating, trip number and amount. Each ViewHolder formats its trip in bind, using the
 * card fee rate and the click listener passed down from the adapter. Images load asynchronously
 * through Picasso. The amount uses the same net-of-fee rule for card trips as ViajesActivity. Row
 * taps go back to the caller through OnItemClickListener with the tapped trip.
 */
package bralavio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import bralavio.R;
import bralavio.models.Viaje;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class ViajesAdaptar extends RecyclerView.Adapter<ViajesAdaptar.ViewHolder> {
    /**
     * The list the adapter was given is kept as is, not copied, so it shares that list with its
     * caller.
     */
    private ArrayList<Viaje> viajes;
    private int layout;
    private OnItemClickListener itemClickListener;
    /**
     * Rate in the range of a fraction of the subtotal, subtracted from card trips; set once in the
     * constructor.
     */
    private float tarifaTarjeta;

    public ViajesAdaptar(ArrayList<Viaje> viajes, int layout, float tarjetaTarifa, OnItemClickListener itemClickListener) {
        this.viajes = viajes;
        this.layout = layout;
        this.itemClickListener = itemClickListener;
        this.tarifaTarjeta = tarjetaTarifa;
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
        final Viaje viaje = this.viajes.get(position);
        holder.bind(viaje, this.tarifaTarjeta, this.itemClickListener);
    }

    @Override
    public int getItemCount() {
        return this.viajes.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView lblCliente;
        public TextView lblEstado;
        public TextView lblTotal;
        public TextView lblFechaInicio;
        public ImageView imagenMapa;

        public TextView viajeNumero;
        public ImageView imageCliente;
        public TextView lblCalificacionAdapter;

        private DecimalFormatSymbols separadoresPersonalizados;
        private DecimalFormat formato1;

        public ViewHolder(View itemView) {
            super(itemView);

            this.lblCliente = itemView.findViewById(R.id.lblCliente);
            this.lblEstado = itemView.findViewById(R.id.lblEstado);
            this.lblTotal = itemView.findViewById(R.id.lblTotal);
            this.lblFechaInicio = itemView.findViewById(R.id.lblFechaInicio);
            this.imagenMapa = itemView.findViewById(R.id.mapaImagen);

            this.viajeNumero = itemView.findViewById(R.id.viajeNumero);
            this.imageCliente = itemView.findViewById(R.id.taxistaFoto);
            this.lblCalificacionAdapter = itemView.findViewById(R.id.taxistaCalificacionList);

            // Built once per holder; the dot separator keeps card amounts in the same form on any
            // locale.
            this.separadoresPersonalizados = new DecimalFormatSymbols();
            this.separadoresPersonalizados.setDecimalSeparator('.');
            this.formato1 = new DecimalFormat("#.00", this.separadoresPersonalizados);
        }

        public void bind(final Viaje viaje, float tarifaTarjeta, final OnItemClickListener listener) {
            // The Picasso load replaces whatever image a recycled row was showing.
            Picasso.get().load(viaje.getImagenUrl()).into(this.imagenMapa);

            if (viaje.getCliente() != null) {
                this.lblCliente.setText(viaje.getCliente().getNombreCompleto());
            } else {
                this.lblCliente.setText("Taximetro");
            }

            // The unformatted getter is used as a null check before asking for the formatted date,
            // and "Sin fecha" is shown when there is none.
            if (viaje.getHoraSolicitud() != null) {
                this.lblFechaInicio.setText(viaje.getHoraSolicitud("dd/MM/yyyy HH:mm:ss"));
            } else {
                this.lblFechaInicio.setText("Sin fecha");
            }

            // Only state 6 is labelled "finalizado"; every other value is labelled "cancelado".
            if (viaje.getEstado() == 6) {
                this.lblEstado.setText("finalizado");
            } else {
                this.lblEstado.setText("cancelado");
            }

            if (viaje.getClienteCalificacion() != null) {
                this.lblCalificacionAdapter.setText(viaje.getClienteCalificacion());
            } else {
                // Shown when the client has no rating, unlike the detail screen, which gets
                // "5.0★".
                this.lblCalificacionAdapter.setText(" . \u2605");
            }

            // Card trips: subtotal 50 at rate 0.109 gives 50 − 5.45 = 44.55, shown as "44.55"; a
            // result of zero or less shows "0".
            if (viaje.getTarjetaId() != null) {
                float cobrosTotal = viaje.getSubtotal() - (viaje.getSubtotal() * tarifaTarjeta);

                if (cobrosTotal > 0) {
                    String totalFormateado = this.formato1.format(cobrosTotal);
                    this.lblTotal.setText(viaje.getSignoDivisa() + totalFormateado + " " + viaje.getDivisa().toUpperCase());
                } else {
                    this.lblTotal.setText(viaje.getSignoDivisa() + "0 " + viaje.getDivisa().toUpperCase());
                }
            } else {
                // Locale.US always gives a dot here, whatever the device locale.
                this.lblTotal.setText(String.format(Locale.US, viaje.getSignoDivisa() + "%.2f" + " " + viaje.getDivisa().toUpperCase(), viaje.getTotal()));
            }

            this.viajeNumero.setText("#" + viaje.getId().toString());

            // The client photo is loaded when there is a client; otherwise the bundled app icon is
            // used, so a recycled row never keeps an old photo.
            if (viaje.getCliente() != null) {
                Picasso.get().load(viaje.getCliente().getFoto()).into(this.imageCliente);
            } else {
                Picasso.get().load(R.drawable.eiby_appicon_black).into(this.imageCliente);
            }

            // The position is read when the tap happens, not at bind time, so it is the row's
            // current position even if items have moved.
            this.itemView.setOnClickListener(v -> listener.onItemClick(viaje, getAdapterPosition()));
        }
    }

    /**
     * Gets the tapped Viaje and its adapter position; ViajesActivity uses only the trip.
     */
    public interface OnItemClickListener {
        void onItemClick(Viaje viaje, int position);
    }
}
