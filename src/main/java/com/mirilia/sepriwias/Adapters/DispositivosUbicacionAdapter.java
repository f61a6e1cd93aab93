/*
 * Lists devices with an editable location per row and reports every edit upward. Each holder gets
 * one TextWatcher when it is created, and binding updates holder.position before setting the text,
 * so the watcher always reports against the device the row now shows. The listener is called for
 * programmatic setText during binding as well as for typing, so it receives each bound row's
 * current location too.
 */
package com.mirilia.sepriwias.Adapters;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mirilia.sepriwias.Models.DispositivoModel;
import com.mirilia.sepriwias.R;

import java.util.ArrayList;

/**
 * Lists devices with an edit field for each one's location. Every change to a field is reported
 * to the listener with its text and the row's position.
 */
public class DispositivosUbicacionAdapter extends RecyclerView.Adapter<DispositivosUbicacionAdapter.DispositivoViewHold> {

    ArrayList<DispositivoModel> arrayList;
    Activity activity;
    /**
     * Called unconditionally from every watcher, so it must not be null.
     */
    UbicacionListener listener;

    public interface UbicacionListener{
        void onChange(String text, int position);
    }

    public DispositivosUbicacionAdapter(ArrayList<DispositivoModel> arrayList, Activity activity, UbicacionListener listener){
        this.arrayList= arrayList;
        this.activity= activity;
        this.listener= listener;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DispositivoViewHold onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dispositivo_ubicacion,parent,false);
        DispositivoViewHold holder = new DispositivoViewHold(view);
        // The watcher is added here, once per holder, rather than in onBindViewHolder; adding it
        // on each bind would stack watchers on recycled rows and report one edit several times.
        holder.etUbicacion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also fires for the setText in onBindViewHolder: binding position 3 with location
                // "Pasillo" calls onChange("Pasillo", 3) before the user touches the field.
                listener.onChange(s.toString(), holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DispositivoViewHold holder, int position) {
        DispositivoModel item = arrayList.get(position);
        holder.tvCodigo.setText(item.codigo);
        holder.tvTipo.setText(item.tipo);
        // The position is set before the text, so a recycled row reports its new device.
        holder.position = position;
        // A null location is shown as empty text, and the watcher then reports "" for that
        // position.
        holder.etUbicacion.setText(item.ubicacion);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public static class DispositivoViewHold extends RecyclerView.ViewHolder{

        TextView tvCodigo,tvTipo;
        EditText etUbicacion;
        /**
         * Last adapter position bound to this row, read by the watcher when the text changes.
         */
        int position;

        public DispositivoViewHold(@NonNull View itemView) {
            super(itemView);
            tvCodigo = itemView.findViewById(R.id.tv_codigo);
            tvTipo = itemView.findViewById(R.id.tv_tipo);
            etUbicacion = itemView.findViewById(R.id.et_ubicacion);
        }
    }
}
