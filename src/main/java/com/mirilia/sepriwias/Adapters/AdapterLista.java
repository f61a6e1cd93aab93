/*
 * Lists visits in a RecyclerView, one item_lista row per VisitaModel showing its client and date,
 * and opens AsignarVisita for the selected visit. onCreateViewHolder inflates a row and keeps its
 * views in ListaViewHold. onBindViewHolder fills those views from the list entry at the given
 * position and attaches the click handlers. Tapping the row or its assign button has the same
 * effect, because the button only triggers the row's listener.
 */
package com.mirilia.sepriwias.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mirilia.sepriwias.AsignarVisita;
import com.mirilia.sepriwias.Models.VisitaModel;
import com.mirilia.sepriwias.R;

import java.util.ArrayList;

public class AdapterLista extends RecyclerView.Adapter<AdapterLista.ListaViewHold> {

    /**
     * The caller's list, kept by reference; edits to it show only after the adapter is notified.
     */
    ArrayList<VisitaModel> arrayList;
    /**
     * Serves as the Intent context and starts AsignarVisita.
     */
    Activity activity;

    public AdapterLista(ArrayList<VisitaModel> arrayList, Activity activity){
        this.arrayList= arrayList;
        this.activity= activity;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ListaViewHold onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista,parent,false);
        return new ListaViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListaViewHold holder, int position) {
        VisitaModel item = arrayList.get(position);
        holder.tvCliente.setText(item.cliente);
        holder.tvfecha.setText(item.fecha);
        // Replaced on every bind, so a recycled row always carries the id of the visit it now
        // shows, sent under the TaskID extra.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, AsignarVisita.class);
            intent.putExtra("TaskID", item.id);
            activity.startActivity(intent);
        });
        holder.btnAsignar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the row listener, so the button and the row open the same screen.
                holder.itemView.callOnClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Holds the row's views, found once per inflated layout.
     */
    public static class ListaViewHold extends RecyclerView.ViewHolder{

        TextView tvCliente,tvfecha;
        Button btnAsignar;

        public ListaViewHold(@NonNull View itemView) {
            super(itemView);
            tvCliente = itemView.findViewById(R.id.tv_cliente);
            tvfecha = itemView.findViewById(R.id.tv_fecha);
            btnAsignar = itemView.findViewById(R.id.btn_asignar);
        }
    }
}
