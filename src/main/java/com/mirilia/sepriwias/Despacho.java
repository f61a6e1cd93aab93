/*
 * Paged list of visits awaiting dispatch. Each call to listaVisitas posts the current offset and
 * page size, then from the reply's total count decides which arrows to show and rebuilds the list
 * with a new adapter. onStart reloads the current page every time the screen becomes visible, and
 * the arrows move the offset by one page and reload. loading doubles as a busy flag that keeps a
 * second request from starting while one is pending.
 */
package com.mirilia.sepriwias;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirilia.sepriwias.Adapters.AdapterDespacho;
import com.mirilia.sepriwias.Helper.API;
import com.mirilia.sepriwias.Models.VisitaModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of assigned visits, waiting to be dispatched. pag is the row offset sent to the
 * server and limit is the page size, as in Gerencia.
 */
public class Despacho extends AppCompatActivity {
    ImageButton btnAtras;
    RecyclerView recycler;
    ProgressBar loading;
    TextView tv_empty;
    ImageButton btn_prev,btn_next;
    LinearLayout layout_pag;

    AdapterDespacho adapter;

    /**
     * Row offset of the first visit shown; it only moves in steps of limit, so it is always a
     * multiple of 15.
     */
    int pag = 0;
    int limit = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_despacho);

        btnAtras = findViewById(R.id.btn_atras);
        recycler = findViewById(R.id.recycler_lista);
        loading = findViewById(R.id.loading);
        tv_empty = findViewById(R.id.tv_empty);

        btn_prev = findViewById(R.id.btn_prev);
        btn_next = findViewById(R.id.btn_next);
        layout_pag = findViewById(R.id.layout_pag);

        // Back opens Login and finishes this screen, so it is not kept underneath.
        btnAtras.setOnClickListener(v -> {
            Intent i = new Intent(Despacho.this, Login.class);
            startActivity(i);
            finish();
        });

        // Both arrows stay hidden until the first response tells whether other pages exist.
        btn_next.setAlpha(0f);
        btn_prev.setAlpha(0f);
        layout_pag.setVisibility(View.GONE);

        btn_next.setOnClickListener(v -> {
            // Taps are ignored while a request is pending, so pag cannot advance twice before the
            // first reply arrives.
            if (loading.getVisibility() == View.VISIBLE) return;
            pag = pag + limit;
            listaVisitas();
        });

        btn_prev.setOnClickListener(v -> {
            if (loading.getVisibility() == View.VISIBLE) return;
            // pag cannot go negative: this button is enabled only when pag - limit >= 0.
            pag = pag - limit;
            listaVisitas();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on each return to the screen too, keeping the current pag rather than going back to
        // page one.
        listaVisitas();
    }

    private void listaVisitas(){
        loading.setVisibility(View.VISIBLE);

        new API("https://api.example/app2/listaDespachoWS.php", new API.Params(
                new API.Pair("pag", pag),
                new API.Pair("limit", limit)
        ), result -> {
            loading.setVisibility(View.GONE);
            try {
                JSONObject res = new JSONObject(result);
                JSONArray arr = res.getJSONArray("visitas");
                // count is the total number of visits on the server, sent as a string, not the
                // size of this page.
                int count = Integer.parseInt(res.getString("count"));

                boolean option_next = false, option_prev = false;

                // Example with count 40: pag 0 shows next only (15 < 40); pag 15 shows both; pag
                // 30 shows previous only (45 is not < 40).
                if(pag + limit < count){
                    option_next = true;
                    btn_next.setAlpha(1f);
                } else {
                    btn_next.setAlpha(0f);
                }

                if(pag - limit >= 0){
                    option_prev = true;
                    btn_prev.setAlpha(1f);
                } else {
                    btn_prev.setAlpha(0f);
                }
                // A hidden arrow is also disabled, so a tap on its transparent area does nothing.
                btn_next.setEnabled(option_next);
                btn_prev.setEnabled(option_prev);

                // Both arrows hidden means everything fits on one page, so the whole bar is
                // removed.
                if(btn_next.getAlpha() == 0f && btn_prev.getAlpha() == 0f) layout_pag.setVisibility(View.GONE);
                else layout_pag.setVisibility(View.VISIBLE);


                ArrayList<VisitaModel> lista = new ArrayList<>();
                for(int i=0; i<arr.length(); i++){
                    JSONObject item = arr.getJSONObject(i);
                    String i_id = item.getString("id");
                    String i_cliente = item.getString("cliente");
                    String i_fecha = item.getString("fecha");
                    VisitaModel m = new VisitaModel(i_id, i_cliente, i_fecha);
                    lista.add(m);
                }

                // The empty message depends on the total count, not on the rows of this page.
                if (count == 0) {
                    tv_empty.setVisibility(View.VISIBLE);
                    recycler.setVisibility(View.GONE);
                } else {
                    tv_empty.setVisibility(View.GONE);
                    recycler.setVisibility(View.VISIBLE);
                }


                // A new adapter replaces the old one, which also resets the list's scroll to the
                // top.
                adapter = new AdapterDespacho(lista, Despacho.this);
                recycler.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(Despacho.this);
                recycler.setLayoutManager(layoutManager);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(Despacho.this, "Hubo un error al enlistar las visitas", Toast.LENGTH_SHORT).show();
            }
        }, Despacho.this);
    }

}
