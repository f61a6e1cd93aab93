/*
 * Binds finished-visit models to rows that show client and type, and turns each row into a way to
 * open Facturar for that visit. onCreateViewHolder inflates a row and finds its views once, and
 * onBindViewHolder fills them and sets the click handling for the row's current visit. The list is
 * held by reference, so getItemCount and binding read whatever it holds at the time of the call.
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

import com.mirilia.sepriwias.Facturar;
import com.mirilia.sepriwias.Models.VisitaFinalizadaModel;
import com.mirilia.sepriwias.R;

import java.util.ArrayList;

/**
 * Lists verified visits by client and type. Tapping a row or its button opens Facturar, which
 * reads the visit id from "TaskID".
 */
public class AdapterVerificadas extends RecyclerView.Adapter<AdapterVerificadas.VisitaVerificadaViewHold> {

    ArrayList<VisitaFinalizadaModel> arrayList;
    Activity activity;

    public AdapterVerificadas(ArrayList<VisitaFinalizadaModel> arrayList, Activity activity){
        this.arrayList= arrayList;
        this.activity= activity;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VisitaVerificadaViewHold onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_verificada,parent,false);
        return new VisitaVerificadaViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VisitaVerificadaViewHold holder, int position) {
        // position indexes arrayList directly, so the list must not shrink without the adapter
        // being told, or get throws.
        VisitaFinalizadaModel item = arrayList.get(position);
        holder.tvCliente.setText(item.cliente);
        holder.tvTipo.setText(item.tipo);
        // The lambda captures this bind's item, so each rebind replaces the listener and a
        // recycled row opens its current visit, never the one it showed before.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, Facturar.class);
            intent.putExtra("TaskID", item.id);
            activity.startActivity(intent);
        });
        // The button does not build its own Intent; it forwards to the row's listener so the visit
        // id is taken in one place.
        holder.btnFacturar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.itemView.callOnClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Caches the row's three views so binding does no view lookups.
     */
    public static class VisitaVerificadaViewHold extends RecyclerView.ViewHolder{

        TextView tvCliente,tvTipo;
        Button btnFacturar;

        public VisitaVerificadaViewHold(@NonNull View itemView) {
            super(itemView);
            tvCliente = itemView.findViewById(R.id.tv_cliente);
            tvTipo = itemView.findViewById(R.id.tv_tipo);
            btnFacturar = itemView.findViewById(R.id.btn_facturar);
        }
    }
}
