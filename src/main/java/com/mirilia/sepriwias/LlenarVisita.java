/*
 * Lets a technician complete a visit sheet and submit it. setupView reads two extras, Info (visit
 * details as JSON) and TaskID, fills the read-only fields, and builds one device entry per item.
 * Each entry's location starts null and is written by the adapter callback as the user types. The
 * send button asks for confirmation, then enviarInfo posts the form fields and each device's id
 * and location. On success it clears the stored current-visit keys, sends a stop action to
 * LocationService, and offers to open FormularioCotizar with the same taskId. lista and taskId are
 * set by setupView and later read by enviarInfo.
 */
package com.mirilia.sepriwias;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirilia.sepriwias.Adapters.DispositivosUbicacionAdapter;
import com.mirilia.sepriwias.Helper.API;
import com.mirilia.sepriwias.Models.DispositivoModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LlenarVisita extends AppCompatActivity {
    ImageButton btn_atras;
    Button btn_enviar;
    ProgressBar loading;
    /**
     * Parsed contents of the Info extra.
     */
    JSONObject info;

    TextView tvID;
    TextView tvTipo;
    TextView tvCliente;
    TextView tvDireccion;
    TextView tvNumDocumento;
    TextView tvFecha;
    TextView tvDescripcion;
    TextView tvTecnico;
    TextView tvFechaFin;
    TextView tv_empty;

    EditText etObservaciones;
    EditText etTipoCentral;
    EditText etUbicacionPanel;
    EditText etUbicacionTeclado;
    EditText etCodigoPlus;
    EditText etCodigoEmboscada;
    EditText etUsuario1;
    EditText etUsuario2;
    EditText etUsuario3;
    EditText etPersonaNombre;
    EditText etPersonaCedula;

    RecyclerView recycler;

    DispositivosUbicacionAdapter adapterDispositivos;

    /**
     * The same model objects are written by the adapter callback and read by enviarInfo, so typed
     * locations reach the request without copying.
     */
    ArrayList<DispositivoModel> lista;

    /**
     * Taken from the TaskID extra rather than from the Info JSON. It is sent as TaskId and
     * forwarded to FormularioCotizar.
     */
    String taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_llenar_visita);

        etObservaciones = findViewById(R.id.et_observaciones);
        etTipoCentral = findViewById(R.id.et_tipo_central);
        etUbicacionPanel = findViewById(R.id.et_ubicacion_panel);
        etUbicacionTeclado = findViewById(R.id.et_ubicacion_teclado);
        etCodigoPlus = findViewById(R.id.et_codigo_plus);
        etCodigoEmboscada = findViewById(R.id.et_codigo_emboscada);
        etUsuario1 = findViewById(R.id.et_usuario1);
        etUsuario2 = findViewById(R.id.et_usuario2);
        etUsuario3 = findViewById(R.id.et_usuario3);

        tvID = findViewById(R.id.tv_id);
        tvTipo = findViewById(R.id.tv_tipo);
        tvCliente = findViewById(R.id.tv_cliente);
        tvDireccion = findViewById(R.id.tv_direccion);
        tvNumDocumento = findViewById(R.id.tv_num_documento);
        tvFecha = findViewById(R.id.tv_fecha);
        tvDescripcion = findViewById(R.id.tv_descripcion);
        tvTecnico = findViewById(R.id.tv_tecnico2);
        tvFechaFin = findViewById(R.id.tv_fecha_fin);

        recycler = findViewById(R.id.recycler_dispositivos);
        tv_empty = findViewById(R.id.tv_empty);

        etPersonaNombre = findViewById(R.id.et_persona_nombres);
        etPersonaCedula = findViewById(R.id.et_persona_cedula);
        loading = findViewById(R.id.loading);
        btn_enviar = findViewById(R.id.btn_enviar);
        btn_atras = findViewById(R.id.btn_atras);

        btn_atras.setOnClickListener(v -> finish());

        // Sending happens only after confirmation, and the negative button with a null listener
        // just dismisses the dialog.
        btn_enviar.setOnClickListener(v -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(LlenarVisita.this);
            dialog.setTitle("Enviar Información");
            dialog.setMessage("¿Seguro que desea enviar esta hoja?");
            dialog.setPositiveButton("Enviar", (dialog1, which) -> enviarInfo());
            dialog.setNegativeButton("Cancelar", null);
            dialog.create().show();
        });

        // A malformed Info extra closes the screen, as VerVisita does with malformed details.
        try {
            setupView();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Hubo un error al obtener la información de la visita", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Field values are read when the user confirms, so the request reflects whatever is typed at
     * that moment.
     */
    private void enviarInfo(){
        String tipoCentral = etTipoCentral.getText().toString();
        String ubicacionPanel = etUbicacionPanel.getText().toString();
        String ubicacionTeclado = etUbicacionTeclado.getText().toString();
        String codigoPlus = etCodigoPlus.getText().toString();
        String codigoEmboscada = etCodigoEmboscada.getText().toString();
        String usuario1 = etUsuario1.getText().toString();
        String usuario2 = etUsuario2.getText().toString();
        String usuario3 = etUsuario3.getText().toString();
        String observaciones = etObservaciones.getText().toString();
        String personaNombre = etPersonaNombre.getText().toString();
        String personaCedula = etPersonaCedula.getText().toString();

        // The fixed fields come first, then DispositivosCount, then one indexed pair per device.
        ArrayList<API.Pair> params = new ArrayList<>();
        params.add(new API.Pair("TaskId", taskId));
        params.add(new API.Pair("TipoCentral", tipoCentral));
        params.add(new API.Pair("UbicacionPanel", ubicacionPanel));
        params.add(new API.Pair("UbicacionTeclado", ubicacionTeclado));
        params.add(new API.Pair("CodigoPlus", codigoPlus));
        params.add(new API.Pair("CodigoEmboscada", codigoEmboscada));
        params.add(new API.Pair("Usuario1", usuario1));
        params.add(new API.Pair("Usuario2", usuario2));
        params.add(new API.Pair("Usuario3", usuario3));
        params.add(new API.Pair("Observaciones", observaciones));
        params.add(new API.Pair("PersonaNombre", personaNombre));
        params.add(new API.Pair("PersonaCedula", personaCedula));
        params.add(new API.Pair("DispositivosCount", lista.size()));
        // Example: with two devices the keys are DispositivoID_0, DispositivoUbicacion_0,
        // DispositivoID_1 and DispositivoUbicacion_1, and DispositivosCount 2 tells the receiver
        // how many indexes to read.
        for(int i=0; i<lista.size(); i++){
            params.add(new API.Pair("DispositivoID_"+i, lista.get(i).id));
            // ubicacion is still null for any row the user never typed into.
            params.add(new API.Pair("DispositivoUbicacion_"+i, lista.get(i).ubicacion));
        }

        // Passing a zero-length array lets toArray allocate one of the list's size.
        API.Pair[] arrayPairs = params.toArray(new API.Pair[0]);

        loading.setVisibility(View.VISIBLE);
        new API("https://api.example/app2/enviarHojaWS.php", new API.Params(arrayPairs), result -> {
            loading.setVisibility(View.GONE);
            try {
                JSONObject js = new JSONObject(result);
                // Success is only the string "0" in error. Any other value, or a missing key, is
                // reported as a failure.
                if(js.getString("error").equals("0")){
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LlenarVisita.this);
                    SharedPreferences.Editor editor = pref.edit();
                    // These keys mark the visit in progress, and removing them ends that state for
                    // other screens reading the same preferences.
                    editor.remove("currentVisitaFecha");
                    editor.remove("currentVisitaId");
                    editor.apply();

                    Toast.makeText(this, "¡Listo! La visita se finalizó correctamente", Toast.LENGTH_SHORT).show();

                    // Location tracking is told to stop via an Intent whose action is "stop".
                    Intent serviceIntent = new Intent(LlenarVisita.this, LocationService.class);
                    serviceIntent.setAction("stop");
                    startService(serviceIntent);

                    AlertDialog.Builder builder = new AlertDialog.Builder(LlenarVisita.this);
                    builder.setTitle("Realizar Requerimiento");
                    builder.setMessage("¿Desea realizar un nuevo requerimiento del cliente?");
                    // Both answers close this screen. Yes first opens FormularioCotizar with the
                    // same taskId.
                    builder.setNegativeButton("No", (dialog, which) -> {
                        finish();
                    });
                    builder.setPositiveButton("Si", (dialog, which) -> {
                        Intent i = new Intent(LlenarVisita.this, FormularioCotizar.class);
                        i.putExtra("taskId", taskId);
                        startActivity(i);

                        finish();
                    });
                    builder.create().show();


                } else {
                    Toast.makeText(LlenarVisita.this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(LlenarVisita.this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
            }
        }, LlenarVisita.this);
    }

    private void setupView() throws JSONException {
        Bundle extras = getIntent().getExtras();
        // Any key missing from Info throws a JSONException, which onCreate catches to close the
        // screen.
        info = new JSONObject(extras.getString("Info"));
        taskId = extras.getString("TaskID");

        tvID.setText(info.getString("id"));
        tvTipo.setText(info.getString("tipo"));
        tvCliente.setText(info.getString("cliente"));
        tvDireccion.setText(info.getString("direccion"));
        tvNumDocumento.setText(info.getString("num_documento"));
        tvFecha.setText(info.getString("fecha"));
        tvDescripcion.setText(info.getString("descripcion"));
        tvTecnico.setText(info.getString("tecnico"));
        tvFechaFin.setText(info.getString("fecha_fin"));

        lista = new ArrayList<>();
        JSONArray dispositivos = info.getJSONArray("dispositivos");
        for(int i=0; i<dispositivos.length(); i++){
            JSONObject item = dispositivos.getJSONObject(i);
            String i_codigo = item.getString("codigo");
            String i_tipo = item.getString("tipo");
            // Locations start empty and are filled only through the adapter callback below.
            String i_ubicacion = null;
            String i_id = item.getString("id");

            DispositivoModel m = new DispositivoModel(i_codigo, i_tipo, i_ubicacion, i_id);
            lista.add(m);
        }

        // INVISIBLE keeps the list's space in the layout, unlike the GONE used by the list
        // screens.
        if(dispositivos.length() == 0){
            tv_empty.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.INVISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
            recycler.setVisibility(View.VISIBLE);
        }


        // The callback receives the text and the adapter position and writes into lista at that
        // index, so lista's order must match the adapter rows.
        adapterDispositivos = new DispositivosUbicacionAdapter(lista, this, (text, position) -> {
            lista.get(position).ubicacion = text;
            Log.d("LlenarVisita", "Text: " + lista.get(position).ubicacion);
        });
        recycler.setAdapter(adapterDispositivos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
    }
}
