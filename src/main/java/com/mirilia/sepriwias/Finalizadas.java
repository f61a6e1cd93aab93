/*
 * Lists finished visits one page at a time, using an offset and page size sent to the server.
 * onStart loads the current page, and the next and previous arrows move pag by limit before
 * loading again. Each reply sets which arrows are visible and enabled from the total count, then
 * rebuilds the list. The loading spinner's visibility is shared state: it marks a request in
 * flight, and both arrow handlers use it to ignore clicks during a load.
 */
package com.mirilia.sepriwias;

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

import com.mirilia.sepriwias.Adapters.AdapterFinalizadas;
import com.mirilia.sepriwias.Helper.API;
import com.mirilia.sepriwias.Models.VisitaFinalizadaModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Finalizadas extends AppCompatActivity {

    /**
     * The arrows are hidden with alpha 0 and disabled rather than removed, so they keep their
     * place inside layout_pag.
     */
    ImageButton btnAtras, btn_next, btn_prev;
    RecyclerView recycler;
    ProgressBar loading;
    AdapterFinalizadas adapter;
    TextView tv_empty;
    LinearLayout layout_pag;

    /**
     * Offset of the current page's first row, sent as "pag" and stepped by limit. For example, 0
     * becomes 15 and then 30 as next is pressed.
     */
    int pag = 0;
    int limit = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finalizadas);

        btnAtras = findViewById(R.id.btn_atras);
        recycler = findViewById(R.id.recycler_lista);
        loading = findViewById(R.id.loading);
        tv_empty = findViewById(R.id.tv_empty);
        btn_prev = findViewById(R.id.btn_prev);
        btn_next = findViewById(R.id.btn_next);
        layout_pag = findViewById(R.id.layout_pag);

        btnAtras.setOnClickListener(v -> {
            finish();
        });

        // The arrows start invisible and the bar hidden until the first reply sets them from
        // count.
        btn_next.setAlpha(0);
        btn_prev.setAlpha(0);
        layout_pag.setVisibility(View.GONE);

        btn_next.setOnClickListener(v -> {
            // A click during a load is ignored, so pag cannot move twice before the list
            // refreshes.
            if (loading.getVisibility() == View.VISIBLE) return;
            pag += limit;
            listaVisitas();
        });

        btn_prev.setOnClickListener(v -> {
            if (loading.getVisibility() == View.VISIBLE) return;
            // The reply handler enables this arrow only when pag - limit >= 0; for example, pag 30
            // goes back to 15.
            pag -= limit;
            listaVisitas();
        });

    }

    /**
     * Loading in onStart reloads the same page, keeping pag, each time the screen becomes visible
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        listaVisitas();
    }

    private void listaVisitas() {
        loading.setVisibility(View.VISIBLE);
        new API("https://backend.example/app2/listaVisitasFinalizadasWS.php", new API.Params(
                new API.Pair("pag", pag),
                new API.Pair("limit", limit)
        ), r -> {
            loading.setVisibility(View.GONE);
            try {
                JSONObject res = new JSONObject(r);
                JSONArray arr = res.getJSONArray("visitas");
                // count is compared with pag + limit, so it is used as the total number of
                // finished visits across all pages.
                int count = Integer.parseInt(res.getString("count"));
                // pag es el desplazamiento actual; los botones se ocultan con alpha 0 cuando no hay página
                boolean next = false;
                // With count 40, pages at pag 0 and 15 show next (15 < 40, 30 < 40), while pag 30
                // does not (45 >= 40).
                if (pag + limit < count) {
                    next = true;
                    btn_next.setAlpha(1.0f);
                }
                else btn_next.setAlpha(0.0f);

                boolean prev = false;
                int prev_pag = pag - limit;
                if (prev_pag >= 0) {
                    prev = true;
                    btn_prev.setAlpha(1.0f);
                }
                else btn_prev.setAlpha(0.0f);

                btn_next.setEnabled(next);
                btn_prev.setEnabled(prev);


                // The bar is hidden only when both arrows are hidden, meaning all rows fit on one
                // page.
                if (btn_next.getAlpha() == 0 && btn_prev.getAlpha() == 0) layout_pag.setVisibility(View.GONE);
                else layout_pag.setVisibility(View.VISIBLE);
                ArrayList<VisitaFinalizadaModel> lista = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    String i_id = item.getString("id");
                    String i_tipo = item.getString("tipo");
                    String i_cliente = item.getString("cliente");
                    lista.add(new VisitaFinalizadaModel(i_id, i_cliente, i_tipo));
                }
                // The empty state depends on the total count, not on the number of rows in this
                // page's array.
                if (count == 0) {
                    tv_empty.setVisibility(View.VISIBLE);
                    recycler.setVisibility(View.GONE);
                } else {
                    tv_empty.setVisibility(View.GONE);
                    recycler.setVisibility(View.VISIBLE);
                }
                // A new adapter replaces the previous page's list on every reply.
                adapter = new AdapterFinalizadas(lista, this);
                recycler.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recycler.setLayoutManager(layoutManager);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Hubo un error al enlistar las visitas", Toast.LENGTH_SHORT).show();
            }

        }, this);
    }

}
