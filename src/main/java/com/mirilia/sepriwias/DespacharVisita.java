/*
 * Shows one visit's details and lets the user mark it dispatched after confirming in a dialog.
 * onCreate binds the views and buttons, reads taskId from the intent, and calls getDetails. The
 * getDetails callback parses the reply into info and passes it to setupView, which fills the text
 * fields and the device list. The dispatch request sends only that same taskId. When the reply's
 * "error" is "0" the screen closes with a success toast; any other value, or a reply that cannot
 * be parsed, shows an error toast and leaves the screen open.
 */
package com.mirilia.sepriwias;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirilia.sepriwias.Adapters.DispositivosAdapter;
import com.mirilia.sepriwias.Helper.API;
import com.mirilia.sepriwias.Models.DispositivoModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DespacharVisita extends AppCompatActivity {

    /**
     * Filled once by setupView; each view shows one string key of info.
     */
    TextView tvID, tvCliente, tvFecha, tvDescripcion, tvDireccion, tvTipo, tvNumDocumento;
    ProgressBar loading;
    /**
     * Parsed detail reply. It is assigned in the getDetails callback just before setupView reads
     * it, so it stays null until that reply arrives.
     */
    JSONObject info;
    Button btn_despachar;
    ImageButton btn_atras;
    /**
     * Value of the "TaskID" intent extra, or null if the extra is absent. It is sent with both the
     * detail request and the dispatch request.
     */
    String taskId;
    RecyclerView recycler;
    DispositivosAdapter adapterDispositivos;
    TextView tv_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_despachar_visita);

        tvID = findViewById(R.id.tv_id);
        tvCliente = findViewById(R.id.tv_cliente);
        tvFecha = findViewById(R.id.tv_fecha);
        tvDescripcion = findViewById(R.id.tv_descripcion);
        tvDireccion = findViewById(R.id.tv_direccion);
        tvTipo = findViewById(R.id.tv_tipo);
        tvNumDocumento = findViewById(R.id.tv_num_documento);
        loading = findViewById(R.id.loading);
        btn_despachar = findViewById(R.id.btn_despachar);
        btn_atras = findViewById(R.id.btn_atras);
        recycler = findViewById(R.id.recycler_dispositivos);
        tv_empty = findViewById(R.id.tv_empty);

        btn_atras.setOnClickListener(v -> {
            finish();
        });

        // Nothing is sent until the user presses Enviar. Cancelar has a null listener, so it only
        // dismisses the dialog.
        btn_despachar.setOnClickListener(v -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(DespacharVisita.this);
            dialog.setTitle("Despachar Visita");
            dialog.setMessage("¿Está seguro de enviar la información?");
            dialog.setPositiveButton("Enviar", (dialog1, which) -> {
                // The spinner stays visible until the reply callback below hides it.
                loading.setVisibility(View.VISIBLE);
                new API("https://backend.example/app2/despacharVisitaWS.php", new API.Params(
                        new API.Pair("TaskID", taskId)
                ), (r) -> {
                    loading.setVisibility(View.GONE);
                    try {
                        JSONObject res = new JSONObject(r);
                        // Success is the text "0" under "error"; getString also turns a numeric 0
                        // into "0". If the key is missing, getString throws and the catch shows
                        // the same error toast.
                        if (res.getString("error").equals("0")) {
                            Toast.makeText(DespacharVisita.this, "¡Listo! La información se guardó correctamente", Toast.LENGTH_SHORT).show();
                            finish();
                        } else Toast.makeText(DespacharVisita.this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(DespacharVisita.this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
                    }
                }, this);
            });
            dialog.setNegativeButton("Cancelar", null);
            dialog.create().show();
        });

        // taskId is set before getDetails runs so the detail request carries it. The dispatch
        // handler reads the field later, at click time.
        taskId = getIntent().getStringExtra("TaskID");
        getDetails();
    }

    /**
     * Every key is read with getString or getJSONArray, so one missing key throws. getDetails then
     * treats the whole reply as a failure and closes the screen.
     */
    private void setupView() throws JSONException {
        tvID.setText(info.getString("id"));
        tvCliente.setText(info.getString("cliente"));
        tvFecha.setText(info.getString("fecha"));
        tvDescripcion.setText(info.getString("descripcion"));
        tvDireccion.setText(info.getString("direccion"));
        tvTipo.setText(info.getString("tipo"));
        tvNumDocumento.setText(info.getString("num_documento"));
        ArrayList<DispositivoModel> lista = new ArrayList<>();

        JSONArray dispositivos = info.getJSONArray("dispositivos");
        for (int i = 0; i < dispositivos.length(); i++) {
            JSONObject item = dispositivos.getJSONObject(i);
            String i_codigo = item.getString("codigo");
            String i_tipo = item.getString("tipo");
            String i_ubicacion = item.getString("ubicacion");
            // Each device becomes a model of code, type and location; the fourth argument is
            // always an empty string here.
            lista.add(new DispositivoModel(i_codigo, i_tipo, i_ubicacion, ""));
        }

        // With no devices the empty-state label takes the list's place. INVISIBLE keeps the list's
        // space in the layout, unlike GONE.
        if (dispositivos.length() == 0) {
            tv_empty.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.INVISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
            recycler.setVisibility(View.VISIBLE);
        }

        // A new adapter and layout manager are attached on every call to setupView.
        adapterDispositivos = new DispositivosAdapter(lista, this);
        recycler.setAdapter(adapterDispositivos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
    }

    /**
     * Requests the details for taskId. On success info is replaced and setupView runs. On a parse
     * or missing-key error the screen shows a toast and finishes, so it is never left half-filled.
     */
    private void getDetails() {
        loading.setVisibility(View.VISIBLE);
        new API("https://backend.example/app2/detalleVisitaDespachoWS.php", new API.Params(
                new API.Pair("TaskID", taskId)
        ), r -> {
           loading.setVisibility(View.GONE);
           try {
               info = new JSONObject(r);
               setupView();
           } catch (JSONException e) {
               e.printStackTrace();
               Toast.makeText(this, "Hubo un error al obtener la información de la visita", Toast.LENGTH_SHORT).show();
               finish();
           }
        }, this);
    }

}
