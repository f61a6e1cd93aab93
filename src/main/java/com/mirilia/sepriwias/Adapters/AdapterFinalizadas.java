/*
 * Lists finished visits in a RecyclerView, one item_finalizada row per VisitaFinalizadaModel
 * showing its client and type, and opens the Verificar screen for the chosen visit.
 * onCreateViewHolder inflates a row and caches its views in VisitaFinalizadaViewHold.
 * onBindViewHolder then fills those views from the list entry at that position and attaches the
 * click handlers. The row and its verify button lead to the same place, since the button only
 * fires the row's listener.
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

import com.mirilia.sepriwias.Models.VisitaFinalizadaModel;
import com.mirilia.sepriwias.R;
import com.mirilia.sepriwias.Verificar;

import java.util.ArrayList;

public class AdapterFinalizadas extends RecyclerView.Adapter<AdapterFinalizadas.VisitaFinalizadaViewHold> {

    /**
     * The caller's list, kept by reference, which the adapter reads directly, so the caller's
     * changes show only after a notify call.
     */
    ArrayList<VisitaFinalizadaModel> arrayList;
    /**
     * Context for the Intent and the Activity that starts Verificar.
     */
    Activity activity;

    public AdapterFinalizadas(ArrayList<VisitaFinalizadaModel> arrayList, Activity activity){
        this.arrayList= arrayList;
        this.activity= activity;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VisitaFinalizadaViewHold onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_finalizada,parent,false);
        return new VisitaFinalizadaViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VisitaFinalizadaViewHold holder, int position) {
        VisitaFinalizadaModel item = arrayList.get(position);
        holder.tvCliente.setText(item.cliente);
        holder.tvTipo.setText(item.tipo);
        // Rebound on every bind, so a recycled row opens the visit it currently displays;
        // Verificar reads this id from the TaskID extra.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, Verificar.class);
            intent.putExtra("TaskID", item.id);
            activity.startActivity(intent);
        });
        holder.btnVerificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the row's listener, so both targets open the same visit.
                holder.itemView.callOnClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Caches the row's two text views and its button, found once when the layout is inflated.
     */
    public static class VisitaFinalizadaViewHold extends RecyclerView.ViewHolder{

        TextView tvCliente,tvTipo;
        Button btnVerificar;

        public VisitaFinalizadaViewHold(@NonNull View itemView) {
            super(itemView);
            tvCliente = itemView.findViewById(R.id.tv_cliente);
            tvTipo = itemView.findViewById(R.id.tv_tipo);
            btnVerificar = itemView.findViewById(R.id.btn_verificar);
        }
    }
}
