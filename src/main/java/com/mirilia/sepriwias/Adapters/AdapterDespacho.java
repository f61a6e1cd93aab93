/*
 * Lists visits in a RecyclerView, one item_despacho row per VisitaModel showing its client and
 * date, and opens DespacharVisita for the visit the user picks. onCreateViewHolder inflates a row
 * and caches its views in ListaViewHold. onBindViewHolder then fills those views from the list
 * entry at that position and wires the clicks. Tapping the row and tapping its button take the
 * same path, because the button only fires the row's own click listener.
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

import com.mirilia.sepriwias.DespacharVisita;
import com.mirilia.sepriwias.Models.VisitaModel;
import com.mirilia.sepriwias.R;

import java.util.ArrayList;

public class AdapterDespacho extends RecyclerView.Adapter<AdapterDespacho.ListaViewHold> {

    /**
     * The caller's list, kept by reference and read directly by getItemCount and onBindViewHolder,
     * so the caller's later edits appear only once the adapter is notified.
     */
    ArrayList<VisitaModel> arrayList;
    /**
     * Used as the Intent context and to start the next screen.
     */
    Activity activity;

    public AdapterDespacho(ArrayList<VisitaModel> arrayList, Activity activity){
        this.arrayList= arrayList;
        this.activity= activity;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ListaViewHold onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_despacho,parent,false);
        return new ListaViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListaViewHold holder, int position) {
        VisitaModel item = arrayList.get(position);
        holder.tvCliente.setText(item.cliente);
        holder.tvfecha.setText(item.fecha);
        // Set again on every bind, so a recycled row always opens the visit it shows now, passing
        // that visit's id under the TaskID extra.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, DespacharVisita.class);
            intent.putExtra("TaskID", item.id);
            activity.startActivity(intent);
        });
        holder.btnDespachar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the row listener, so button and row open the same screen with the
                // same id.
                holder.itemView.callOnClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Looks up the three row views once per inflated layout so that binding a recycled row does no
     * further findViewById calls.
     */
    public static class ListaViewHold extends RecyclerView.ViewHolder{

        TextView tvCliente,tvfecha;
        Button btnDespachar;

        public ListaViewHold(@NonNull View itemView) {
            super(itemView);
            tvCliente = itemView.findViewById(R.id.tv_cliente);
            tvfecha = itemView.findViewById(R.id.tv_fecha);
            btnDespachar = itemView.findViewById(R.id.btn_despachar);
        }
    }
}
