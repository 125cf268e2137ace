/*
 * Binds a list of Notificacion to rows inflated from the layout id given at construction.
 * setNotificaciones swaps in the whole list and redraws every row. Each bind sets the three texts
 * and a click handler that passes the item and its current adapter position to the listener.
 */
package bralavio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import bralavio.R;
import bralavio.models.Notificacion;

import java.util.ArrayList;

/**
 * Notification rows: title, text and date. A tap hands the notification to the listener.
 */
public class NotificacionesAdaptar extends RecyclerView.Adapter<NotificacionesAdaptar.ViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 before the first setNotificaciones. The list passed in is
     * kept by reference, so changing it later without calling setNotificaciones again leaves the
     * rows stale.
     */
    private ArrayList<Notificacion> notificaciones = new ArrayList<>();
    private int layout;
    private OnItemClickListener itemClickListener;

    public NotificacionesAdaptar(int layout, OnItemClickListener itemClickListener) {
        this.layout = layout;
        this.itemClickListener = itemClickListener;
    }

    public void setNotificaciones(ArrayList<Notificacion> notificaciones) {
        this.notificaciones = notificaciones;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params resolve against it.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.bind(this.notificaciones.get(position), this.itemClickListener);
    }

    @Override
    public int getItemCount() {
        return this.notificaciones.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView lblTitulo, lblDescripcion, lblFecha;

        public ViewHolder(View itemView) {
            super(itemView);
            this.lblTitulo = itemView.findViewById(R.id.lblTitulo);
            this.lblDescripcion = itemView.findViewById(R.id.lblDescripcion);
            this.lblFecha = itemView.findViewById(R.id.lblFecha);
        }

        public void bind(final Notificacion notificacion, final OnItemClickListener listener) {
            this.lblTitulo.setText(notificacion.getTitulo());
            this.lblDescripcion.setText(notificacion.getDescripcion());
            // Day and month print without leading zeros and the time on a 24-hour clock.
            this.lblFecha.setText(notificacion.getFecha("d/M/yyyy HH:mm"));
            // The position is read at tap time, so it follows moves made after binding; it is -1
            // (NO_POSITION) while the row is being removed.
            this.itemView.setOnClickListener(v -> listener.onItemClick(notificacion, getAdapterPosition()));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Notificacion notificacion, int position);
    }
}
