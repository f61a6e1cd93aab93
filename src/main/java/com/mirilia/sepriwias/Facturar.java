/*
 * Shows a checked visit's full details, including technician notes, panel data and devices, and
 * lets the user bill it with an amount. onCreate binds the views, reads taskId from the intent,
 * and calls getDetails. That call loads the reply into info, and setupView fills the fields and
 * the device list from it. The bill button needs a non-empty amount and a confirmation before it
 * posts TaskID and Valor. An "error" of "0" in the reply closes the screen; any other reply keeps
 * it open with an error toast.
 */
package com.mirilia.sepriwias;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

public class Facturar extends AppCompatActivity {

    /**
     * Eighteen views, each filled from one string key of info in setupView; tvTecnico is bound to
     * the tv_tecnico2 id.
     */
    TextView tvID, tvTipo, tvCliente, tvDireccion, tvNumDocumento, tvFecha, tvDescripcion, tvTecnico, tvObservacion, tvTipoCentral, tvUbicacionPanel, tvUbicacionTeclado, tvCodigoPlus, tvCodigoEmboscada, tvUsuario1, tvUsuario2, tvUsuario3, tvObservacionesJefeTecnico;
    ProgressBar loading;
    /**
     * Detail reply, assigned in the getDetails callback just before setupView reads it.
     */
    JSONObject info;
    Button btn_facturar;
    ImageButton btn_atras;
    String taskId;
    RecyclerView recycler;
    DispositivosAdapter adapterDispositivos;
    TextView tv_empty;
    /**
     * Amount to bill. Its text is sent unchanged as Valor, checked only for emptiness.
     */
    EditText etValor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facturar);

        etValor = findViewById(R.id.et_valor);
        tvID = findViewById(R.id.tv_id);
        tvTipo = findViewById(R.id.tv_tipo);
        tvCliente = findViewById(R.id.tv_cliente);
        tvDireccion = findViewById(R.id.tv_direccion);
        tvNumDocumento = findViewById(R.id.tv_num_documento);
        tvFecha = findViewById(R.id.tv_fecha);
        tvDescripcion = findViewById(R.id.tv_descripcion);
        tvTecnico = findViewById(R.id.tv_tecnico2);
        tvObservacion = findViewById(R.id.tv_observacion);
        tvTipoCentral = findViewById(R.id.tv_tipo_central);
        tvUbicacionPanel = findViewById(R.id.tv_ubicacion_panel);
        tvUbicacionTeclado = findViewById(R.id.tv_ubicacion_teclado);
        tvCodigoPlus = findViewById(R.id.tv_codigo_plus);
        tvCodigoEmboscada = findViewById(R.id.tv_codigo_emboscada);
        tvUsuario1 = findViewById(R.id.tv_usuario_1);
        tvUsuario2 = findViewById(R.id.tv_usuario_2);
        tvUsuario3 = findViewById(R.id.tv_usuario_3);
        tvObservacionesJefeTecnico = findViewById(R.id.tv_observacion_jefe_tecnico);
        loading = findViewById(R.id.loading);
        btn_facturar = findViewById(R.id.btn_facturar);
        btn_atras = findViewById(R.id.btn_atras);
        recycler = findViewById(R.id.recycler_dispositivos);
        tv_empty = findViewById(R.id.tv_empty);

        btn_atras.setOnClickListener(v -> {
            finish();
        });

        btn_facturar.setOnClickListener(v -> {
            // The amount is captured at click time, and the dialog's Enviar lambda sends this
            // captured string.
            String valor = etValor.getText().toString();
            // Only an empty string is rejected here; any other text, including spaces, goes on to
            // the dialog.
            if (valor.isEmpty()) Toast.makeText(this, "Por favor, escriba el valor a facturar.", Toast.LENGTH_SHORT).show();
            else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(Facturar.this);
                dialog.setTitle("Facturar Visita");
                dialog.setMessage("¿Está seguro de enviar la información?");
                dialog.setPositiveButton("Enviar", (dialog1, which) -> {
                    loading.setVisibility(View.VISIBLE);
                    // One request carries both TaskID and Valor. The spinner stays up until the
                    // reply callback hides it.
                    new API("https://backend.example/app2/facturarWS.php", new API.Params(
                            new API.Pair("TaskID", taskId),
                            new API.Pair("Valor", valor)
                    ), (r) -> {
                        loading.setVisibility(View.GONE);
                        try {
                            JSONObject res = new JSONObject(r);
                            // Success is "error" equal to "0". Any other value, or a missing key
                            // through the catch, gives the same error toast and keeps the screen
                            // open, so the user can try again.
                            if (res.getString("error").equals("0")) {
                                Toast.makeText(Facturar.this, "¡Listo! La información se guardó correctamente", Toast.LENGTH_SHORT).show();
                                finish();
                            } else Toast.makeText(Facturar.this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Facturar.this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
                        }
                    }, this);
                });
                // A null listener makes Cancelar just dismiss the dialog without sending.
                dialog.setNegativeButton("Cancelar", null);
                dialog.create().show();
            }
        });

        // taskId must be set before getDetails, which sends it in the detail request.
        taskId = getIntent().getStringExtra("TaskID");
        getDetails();
    }

    /**
     * Reads eighteen string keys plus the "dispositivos" array; any missing key throws, and
     * getDetails then closes the screen.
     */
    private void setupView() throws JSONException {
        tvID.setText(info.getString("id"));
        tvTipo.setText(info.getString("tipo"));
        tvCliente.setText(info.getString("cliente"));
        tvDireccion.setText(info.getString("direccion"));
        tvNumDocumento.setText(info.getString("num_documento"));
        tvFecha.setText(info.getString("fecha"));
        tvDescripcion.setText(info.getString("descripcion"));
        tvTecnico.setText(info.getString("tecnico"));
        // The technician's note comes from "observacion_tecnico"; the head technician's note is
        // read separately further down.
        tvObservacion.setText(info.getString("observacion_tecnico"));
        tvTipoCentral.setText(info.getString("tipo_central"));
        // The "panel" and "teclado" keys fill the two location fields.
        tvUbicacionPanel.setText(info.getString("panel"));
        tvUbicacionTeclado.setText(info.getString("teclado"));
        tvCodigoPlus.setText(info.getString("codigo_plus"));
        tvCodigoEmboscada.setText(info.getString("codigo_emboscada"));
        tvUsuario1.setText(info.getString("usuario1"));
        tvUsuario2.setText(info.getString("usuario2"));
        tvUsuario3.setText(info.getString("usuario3"));
        tvObservacionesJefeTecnico.setText(info.getString("observacion_jefe_tecnico"));
        ArrayList<DispositivoModel> lista = new ArrayList<>();

        JSONArray dispositivos = info.getJSONArray("dispositivos");
        for (int i = 0; i < dispositivos.length(); i++) {
            JSONObject item = dispositivos.getJSONObject(i);
            String i_codigo = item.getString("codigo");
            String i_tipo = item.getString("tipo");
            String i_ubicacion = item.getString("ubicacion");
            // Each device keeps code, type and location; the fourth model argument is always empty
            // here.
            lista.add(new DispositivoModel(i_codigo, i_tipo, i_ubicacion, ""));
        }

        // An empty device array shows the empty-state label. INVISIBLE keeps the list's space
        // reserved in the layout.
        if (dispositivos.length() == 0) {
            tv_empty.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.INVISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
            recycler.setVisibility(View.VISIBLE);
        }

        // Each call builds a fresh adapter and layout manager for the list.
        adapterDispositivos = new DispositivosAdapter(lista, this);
        recycler.setAdapter(adapterDispositivos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
    }

    /**
     * Asks the verified-visit detail endpoint for taskId. A reply that cannot be parsed, or that
     * lacks a key, shows a toast and finishes the activity.
     */
    private void getDetails() {
        loading.setVisibility(View.VISIBLE);
        new API("https://backend.example/app2/detalleVisitaVerificadaWS.php", new API.Params(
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
