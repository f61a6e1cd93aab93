/*
 * Shows technical-memory notes in a RecyclerView, one item_memoria_tecnica row each with its
 * comment, date and an optional photo. onBindViewHolder fills the cached views in ListaViewHold
 * and decides per row whether the photo area appears. The row's delete button is wired to the
 * MemoriaTecnicaListener passed in, and it is hidden when that listener is null. This lets one
 * adapter serve both editable lists and read-only lists such as the one in Verificar. Deletion
 * itself is left to the listener; the adapter never changes its own list.
 */
package com.mirilia.sepriwias.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mirilia.sepriwias.Helper.API;
import com.mirilia.sepriwias.Models.MemoriaTecnica;
import com.mirilia.sepriwias.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterMemoriaTecnica extends RecyclerView.Adapter<AdapterMemoriaTecnica.ListaViewHold> {

    ArrayList<MemoriaTecnica> arrayList;
    Activity activity;
    /**
     * Null makes the list read-only; otherwise it gets the tapped note on delete.
     */
    MemoriaTecnicaListener listener;

    /**
     * Callback for a delete tap; the implementer must remove the entry from the list and notify
     * the adapter.
     */
    public interface MemoriaTecnicaListener{
        void onDelete(MemoriaTecnica memoriaTecnica);
    }

    public AdapterMemoriaTecnica(ArrayList<MemoriaTecnica> arrayList, Activity activity, MemoriaTecnicaListener listener){
        this.arrayList= arrayList;
        this.listener= listener;
        this.activity= activity;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ListaViewHold onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_memoria_tecnica,parent,false);
        return new ListaViewHold(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListaViewHold holder, int position) {
        MemoriaTecnica item = arrayList.get(position);
        holder.tvComentario.setText(item.comentario);
        holder.tvFecha.setText(item.fecha);
        // An empty photo string hides both the image and its label; Verificar builds this Uri from
        // the server's fotoUrl, so an empty field ends up here.
        if(item.foto.toString().isEmpty()){
            holder.imagen.setVisibility(View.GONE);
            holder.lblFoto.setVisibility(View.GONE);
        }else {
            // Both views are made visible again because a recycled row may have been hidden by an
            // earlier note that had no photo.
            holder.imagen.setVisibility(View.VISIBLE);
            holder.lblFoto.setVisibility(View.VISIBLE);
            // The server-side file name in foto is appended to the base that API.url returns, and
            // Picasso loads the result into the row's ImageView.
            Picasso.get().load(API.url("https://clientes.servicio.example/ws/imagenes/") + item.foto).into(holder.imagen);
        }
        // The listener is fixed for the adapter's lifetime, so every row is treated the same way:
        // each row's button is either hidden or wired.
        if(listener==null)
            holder.btnEliminar.setVisibility(View.GONE);
        else
            holder.btnEliminar.setOnClickListener(v -> listener.onDelete(item));
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Caches the five row views, found once per inflated layout.
     */
    public static class ListaViewHold extends RecyclerView.ViewHolder{

        TextView tvComentario,tvFecha, lblFoto;
        ImageView imagen;
        ImageButton btnEliminar;
        public ListaViewHold(@NonNull View itemView) {
            super(itemView);
            tvComentario = itemView.findViewById(R.id.tvComentario);
            tvFecha = itemView.findViewById(R.id.tvFecha);
            imagen =  itemView.findViewById(R.id.imagen);
            btnEliminar = itemView.findViewById(R.id.btnEliminar);
            lblFoto = itemView.findViewById(R.id.lblFoto);
        }
    }
}
