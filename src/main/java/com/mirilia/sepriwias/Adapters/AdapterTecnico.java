package com.mirilia.sepriwias.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mirilia.sepriwias.Models.VisitaModel;
import com.mirilia.sepriwias.R;
import com.mirilia.sepriwias.VerVisita;

import java.util.ArrayList;

/**
 * Lists a technician's visits by client and date. Only a row tap opens VerVisita, passing the
 * visit id as "TaskID". There is no per-row button.
 */
public class AdapterTecnico extends RecyclerView.Adapter<AdapterTecnico.ListaViewHold> {

    ArrayList<VisitaModel> arrayList;
    Activity activity;

    /**
     * Keeps the caller's list by reference, so later changes to it need a notify call to show.
     */
    public AdapterTecnico(ArrayList<VisitaModel> arrayList, Activity activity){
        this.arrayList= arrayList;
        this.activity= activity;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ListaViewHold onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_tecnico,parent,false);
        return new ListaViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListaViewHold holder, int position) {
        VisitaModel item = arrayList.get(position);
        holder.tvCliente.setText(item.cliente);
        holder.tvfecha.setText(item.fecha);
        // Set on every bind because holders are recycled. The captured item ties the tap to the
        // row currently shown.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, VerVisita.class);
            intent.putExtra("TaskID", item.id);
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public static class ListaViewHold extends RecyclerView.ViewHolder{

        TextView tvCliente,tvfecha;

        public ListaViewHold(@NonNull View itemView) {
            super(itemView);
            tvCliente = itemView.findViewById(R.id.tv_cliente);
            tvfecha = itemView.findViewById(R.id.tv_fecha);
        }
    }
}
