/*
 * Read-only list adapter that shows each device's code, type and location in one row.
 * onCreateViewHolder inflates the row layout and looks up its views once, and onBindViewHolder
 * copies the model at the given position into them. The list is kept by reference, so its current
 * size is what getItemCount reports.
 */
package com.mirilia.sepriwias.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mirilia.sepriwias.Models.DispositivoModel;
import com.mirilia.sepriwias.R;

import java.util.ArrayList;

/**
 * Lists a visit's devices by code, type and location. Read-only.
 */
public class DispositivosAdapter extends RecyclerView.Adapter<DispositivosAdapter.DispositivoViewHold> {

    ArrayList<DispositivoModel> arrayList;
    Activity activity;

    public DispositivosAdapter(ArrayList<DispositivoModel> arrayList, Activity activity){
        this.arrayList= arrayList;
        this.activity= activity;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DispositivoViewHold onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's own size parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dispositivo,parent,false);
        return new DispositivoViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DispositivoViewHold holder, int position) {
        // Throws if position is past the end, so the list must only change together with a notify
        // call.
        DispositivoModel item = arrayList.get(position);
        holder.tvCodigo.setText(item.codigo);
        holder.tvTipo.setText(item.tipo);
        // VerVisita passes a null location, which shows as an empty line.
        holder.tvUbicacion.setText(item.ubicacion);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Holds the three label views found once per inflated row.
     */
    public static class DispositivoViewHold extends RecyclerView.ViewHolder{

        TextView tvCodigo,tvTipo,tvUbicacion;

        public DispositivoViewHold(@NonNull View itemView) {
            super(itemView);
            tvCodigo = itemView.findViewById(R.id.tv_codigo);
            tvTipo = itemView.findViewById(R.id.tv_tipo);
            tvUbicacion = itemView.findViewById(R.id.tv_ubicacion);
        }
    }
}
