/*
 * Loads one created visit and lets the user assign it to a technician. onCreate wires the views
 * and buttons, reads the TaskID extra, then starts two independent requests: getDetails fills the
 * labels and the device list through setupView, and getTecnicos fills the spinner with names while
 * keeping the matching user ids in tecnicos. The assign button needs a selected technician, asks
 * for confirmation, then posts TaskID and that user; a reply whose "error" is "0" closes the
 * screen. Both replies arrive on the main thread in any order, so the spinner may still be empty
 * when the details are shown.
 */
package com.mirilia.sepriwias;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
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

/**
 * Shows a created visit's details and devices for the task in the "TaskID" extra, and lets the
 * user assign it to a technician chosen from the server's list.
 */
public class AsignarVisita extends AppCompatActivity {

    TextView tvID, tvCliente, tvFecha, tvDescripcion, tvDireccion, tvTipo, tvNumDocumento;
    ProgressBar loading;
    JSONObject info;
    Button btn_asignar;
    Spinner spTecnico;
    /**
     * Parallel to the spinner's names: spinner row i sends tecnicos.get(i), so both lists must be
     * filled in the same loop and order.
     */
    ArrayList<String> tecnicos = new ArrayList<>();
    ImageButton btn_atras;
    String taskId;
    RecyclerView recycler;
    DispositivosAdapter adapterDispositivos;
    TextView tv_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asignar_visita);

        tvID = findViewById(R.id.tv_id);
        tvCliente = findViewById(R.id.tv_cliente);
        tvFecha = findViewById(R.id.tv_fecha);
        tvDescripcion = findViewById(R.id.tv_descripcion);
        tvDireccion = findViewById(R.id.tv_direccion);
        tvTipo = findViewById(R.id.tv_tipo);
        tvNumDocumento = findViewById(R.id.tv_num_documento);
        loading = findViewById(R.id.loading);
        btn_asignar = findViewById(R.id.btn_asignar);
        spTecnico = findViewById(R.id.sp_tecnico);
        btn_atras = findViewById(R.id.btn_atras);
        recycler = findViewById(R.id.recycler_dispositivos);
        tv_empty = findViewById(R.id.tv_empty);

        btn_atras.setOnClickListener(v -> {
            finish();
        });

        btn_asignar.setOnClickListener(v -> {
            // Until the technician list arrives, or if it is empty, the spinner has no selection
            // and reports -1, which would make tecnicos.get throw.
            if (spTecnico.getSelectedItemPosition() < 0) {
                Toast.makeText(AsignarVisita.this, "Seleccione un técnico", Toast.LENGTH_SHORT).show();
                return;
            }
            // The user is read before the dialog opens, so the confirmed value is the one selected
            // at the tap.
            String tecnico = tecnicos.get(spTecnico.getSelectedItemPosition());
            AlertDialog.Builder dialog = new AlertDialog.Builder(AsignarVisita.this);
            dialog.setTitle("Asignar Visita");
            dialog.setMessage("¿Está seguro de enviar la información?");
            dialog.setPositiveButton("Enviar", (dialog1, which) -> {
                loading.setVisibility(View.VISIBLE);
                // loading stays visible until the reply; the callback hides it on every path,
                // success or not.
                new API("https://backend.example/app2/asignarVisitaWS.php", new API.Params(
                        new API.Pair("TaskID", taskId),
                        new API.Pair("Tecnico", tecnico)
                ), (r) -> {
                    loading.setVisibility(View.GONE);
                    try {
                        JSONObject res = new JSONObject(r);
                        // Only the exact string "0" counts as success; a reply without "error", or
                        // an empty reply from a failed request, throws and shows the same error
                        // toast.
                        if (res.getString("error").equals("0")) {
                            Toast.makeText(AsignarVisita.this, "¡Listo! La información se guardó correctamente", Toast.LENGTH_SHORT).show();
                            finish();
                        } else Toast.makeText(AsignarVisita.this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(AsignarVisita.this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
                    }
                }, this);
            });
            dialog.setNegativeButton("Cancelar", null);
            dialog.create().show();
        });

        // taskId is read before either request starts; a missing extra is sent as an empty field
        // because API.Pair turns null into "".
        taskId = getIntent().getStringExtra("TaskID");
        getDetails();
        getTecnicos();
    }

    /**
     * Fills the choice of technician: the spinner shows the names, tecnicos keeps the users sent.
     */
    private void getTecnicos() {
        // No loading indicator is shown for this request, so the spinner fills in silently
        // whenever the reply lands.
        new API("https://backend.example/app2/listaTecnicosWS.php", new API.Params(), r -> {
            try {
                JSONArray arr = new JSONObject(r).getJSONArray("tecnicos");
                ArrayList<String> nombres = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    // The loop appends to the field; getTecnicos runs only from onCreate, so the
                    // list is built once per screen.
                    tecnicos.add(arr.getJSONObject(i).getString("usuario"));
                    nombres.add(arr.getJSONObject(i).getString("nombre"));
                }
                // The names list is built locally and handed to a new adapter, so spinner
                // positions line up with tecnicos indices.
                spTecnico.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, nombres));
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Hubo un error al enlistar los técnicos", Toast.LENGTH_SHORT).show();
            }
        }, this);
    }

    /**
     * Every getString/getJSONArray throws on a missing key; the exception goes to getDetails,
     * which shows an error and closes the screen.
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
            lista.add(new DispositivoModel(i_codigo, i_tipo, i_ubicacion, ""));
        }

        // INVISIBLE keeps the recycler's space in the layout while the empty message shows.
        if (dispositivos.length() == 0) {
            tv_empty.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.INVISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
            recycler.setVisibility(View.VISIBLE);
        }

        // A new adapter is created on each call rather than updating an existing one.
        adapterDispositivos = new DispositivosAdapter(lista, this);
        recycler.setAdapter(adapterDispositivos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
    }

    private void getDetails() {
        loading.setVisibility(View.VISIBLE);
        new API("https://backend.example/app2/detalleVisitaDespachoWS.php", new API.Params(
                new API.Pair("TaskID", taskId)
        ), r -> {
           loading.setVisibility(View.GONE);
           try {
               // Any parse failure, including the empty text handed back by a failed request, ends
               // the screen instead of showing partial data.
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
