/*
 * Shows a paged list of visits from the verified-visits endpoint. listaVisitas posts the current
 * offset pag and the page size limit. It then rebuilds the adapter and pagination bar from the
 * JSON reply. onStart runs the first load, and the next/previous buttons move pag by limit before
 * reloading. The loading spinner's visibility is the busy flag that every handler checks. The back
 * button opens Login and finishes this screen.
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

import com.mirilia.sepriwias.Adapters.AdapterVerificadas;
import com.mirilia.sepriwias.Helper.API;
import com.mirilia.sepriwias.Models.VisitaFinalizadaModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gerencia extends AppCompatActivity {
    ImageButton btnAtras;
    RecyclerView recycler;
    ProgressBar loading;
    TextView tv_empty;
    ImageButton btn_prev,btn_next;
    LinearLayout layout_pag;

    AdapterVerificadas adapter;

    /**
     * pag is a row offset, not a page number: with limit 15 it takes the values 0, 15, 30 and so
     * on.
     */
    int pag = 0;
    int limit = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gerencia);

        btnAtras = findViewById(R.id.btn_atras);
        recycler = findViewById(R.id.recycler_lista);
        loading = findViewById(R.id.loading);
        tv_empty = findViewById(R.id.tv_empty);

        btn_prev = findViewById(R.id.btn_prev);
        btn_next = findViewById(R.id.btn_next);
        layout_pag = findViewById(R.id.layout_pag);

        btnAtras.setOnClickListener(v -> {
            Intent i = new Intent(Gerencia.this, Login.class);
            startActivity(i);
            finish();
        });

        // The pagination controls start hidden until the first response decides which directions
        // exist.
        btn_next.setAlpha(0f);
        btn_prev.setAlpha(0f);
        layout_pag.setVisibility(View.GONE);

        btn_next.setOnClickListener(v -> {
            // Taps are ignored while a request is in flight, so pag cannot move twice before the
            // reply re-evaluates the buttons.
            if (loading.getVisibility() == View.VISIBLE) return;
            pag = pag + limit;
            listaVisitas();
        });

        btn_prev.setOnClickListener(v -> {
            if (loading.getVisibility() == View.VISIBLE) return;
            pag = pag - limit;
            listaVisitas();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Because the load runs on every onStart, returning to this screen refetches the page at
        // the current pag, which keeps its value.
        listaVisitas();
    }

    private void listaVisitas(){
        // Besides showing progress, this visibility is what the button handlers read to reject
        // taps during a load.
        loading.setVisibility(View.VISIBLE);

        new API("https://api.example/app2/listaVerificadosWS.php", new API.Params(
                new API.Pair("pag", pag),
                new API.Pair("limit", limit)
        ), result -> {
            // The spinner is hidden before parsing, so a JSON failure still unblocks the buttons.
            loading.setVisibility(View.GONE);
            try {
                JSONObject res = new JSONObject(result);
                JSONArray arr = res.getJSONArray("visitas");
                // count is the total number of rows on the server, and the reply sends it as a
                // string.
                int count = Integer.parseInt(res.getString("count"));

                boolean option_next = false, option_prev = false;

                // Example: at pag 15, limit 15 and count 40, 30 < 40 shows next and 0 >= 0 shows
                // previous. At pag 30, 45 < 40 fails and next is hidden.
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
                // Enabled state follows the same flags, so a button made transparent also cannot
                // be tapped.
                btn_next.setEnabled(option_next);
                btn_prev.setEnabled(option_prev);

                // The bar is removed only when neither direction exists, for example count 10 at
                // pag 0.
                if(btn_next.getAlpha() == 0f && btn_prev.getAlpha() == 0f) layout_pag.setVisibility(View.GONE);
                else layout_pag.setVisibility(View.VISIBLE);


                ArrayList<VisitaFinalizadaModel> lista = new ArrayList<>();
                for(int i=0; i<arr.length(); i++){
                    JSONObject item = arr.getJSONObject(i);
                    String i_id = item.getString("id");
                    String i_cliente = item.getString("cliente");
                    String i_tipo = item.getString("tipo");
                    VisitaFinalizadaModel m = new VisitaFinalizadaModel(i_id, i_cliente, i_tipo);
                    lista.add(m);
                }

                // The empty state depends on the total count, not on the length of the returned
                // page.
                if (count == 0) {
                    tv_empty.setVisibility(View.VISIBLE);
                    recycler.setVisibility(View.GONE);
                } else {
                    tv_empty.setVisibility(View.GONE);
                    recycler.setVisibility(View.VISIBLE);
                }


                // A new adapter replaces the previous page's rows instead of appending to them.
                adapter = new AdapterVerificadas(lista, Gerencia.this);
                recycler.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(Gerencia.this);
                recycler.setLayoutManager(layoutManager);
            } catch (JSONException e) {
                // On a malformed body or a missing key, the previously shown list stays in place
                // and only a toast appears.
                e.printStackTrace();
                Toast.makeText(Gerencia.this, "Hubo un error al enlistar las visitas", Toast.LENGTH_SHORT).show();
            }
        }, Gerencia.this);
    }

}
