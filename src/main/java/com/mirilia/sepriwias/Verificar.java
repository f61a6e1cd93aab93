/*
 * Shows the full details of a finished visit and lets the user confirm it with observations.
 * onCreate binds the views, reads TaskID from the Intent and calls getDetails, which requests the
 * visit from the server. When the response arrives, setupView fills the text fields and device
 * list, and the memoriaTecnica notes are parsed into a read-only list. The verify button asks for
 * confirmation, then posts TaskID and the typed observations. The screen closes when the server
 * answers with error "0"; any other answer shows a toast and leaves the screen open. A failure to
 * parse the details also closes the screen.
 */
package com.mirilia.sepriwias;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirilia.sepriwias.Adapters.AdapterMemoriaTecnica;
import com.mirilia.sepriwias.Adapters.DispositivosAdapter;
import com.mirilia.sepriwias.Helper.API;
import com.mirilia.sepriwias.Models.DispositivoModel;
import com.mirilia.sepriwias.Models.MemoriaTecnica;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Verificar extends AppCompatActivity {

    TextView tvTipoCentral,tvUbicacionPanel,tvUbicacionTeclado,tvCodigoPlus,tvCodigoEmboscada,tvUsuario1,tvUsuario2,tvUsuario3, tvPersonaEncargada, tvCedulaPersonaEncargada,
            tvID,tvTipo,tvCliente,tvDireccion,tvNumDocumento,tvFecha,tvDescripcion,tvTecnico,tvObservacion;

    ProgressBar loading;
    Button btn_verificar;
    ImageButton btn_atras;
    EditText etObservaciones;
    RecyclerView recycler,recyclerMemoriaTecnica;
    TextView tv_empty;
    DispositivosAdapter adapterDispositivos;

    /**
     * The parsed detail response; it is assigned in getDetails before setupView reads it, so
     * setupView must not run earlier.
     */
    JSONObject info;
    /**
     * Visit id from the launching Intent, sent with both the detail request and the verification
     * request.
     */
    String taskId;

    /**
     * Replaced by a new list for each detail response; the adapter is created only afterwards, so
     * it always wraps the current list.
     */
    ArrayList<MemoriaTecnica> memoriaTecnica = new ArrayList<>();
    AdapterMemoriaTecnica adapterMemoriaTecnica;
    LinearLayout llComentarioTecnico;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verificar);

        llComentarioTecnico = findViewById(R.id.llComentarioTecnico);
        etObservaciones = findViewById(R.id.et_observaciones);
        tvID = findViewById(R.id.tv_id);
        tvTipo = findViewById(R.id.tv_tipo);
        recyclerMemoriaTecnica = findViewById(R.id.recyclerMemoriaTecnica);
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
        tvPersonaEncargada = findViewById(R.id.tv_persona_encargada);
        tvCedulaPersonaEncargada = findViewById(R.id.tv_cedula_persona_encargada);
        loading = findViewById(R.id.loading);
        btn_verificar = findViewById(R.id.btn_verificar);
        btn_atras = findViewById(R.id.btn_atras);
        recycler = findViewById(R.id.recycler_dispositivos);
        tv_empty = findViewById(R.id.tv_empty);

        // Closes the screen without sending anything.
        btn_atras.setOnClickListener(v->{
            finish();
        });

        // Sending needs a confirmation; Cancelar just dismisses the dialog.
        btn_verificar.setOnClickListener(v->{
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Verificar Visita");
            dialog.setMessage("¿Está seguro de enviar la información?");
            dialog.setPositiveButton("Enviar",(dialog1, which) -> {
                loading.setVisibility(View.VISIBLE);
                // The callback gets the response body as a string; the spinner shown here is
                // hidden there, whatever the outcome.
                new API(
                        "https://servicio.example/app2/verificarVisitaWS.php",
                        new API.Params(
                                new API.Pair("TaskID", taskId),
                                new API.Pair("Observaciones", etObservaciones.getText().toString())
                        ),
                        result -> {
                            loading.setVisibility(View.GONE);
                            try {
                                JSONObject r = new JSONObject(result);
                                // Only an error value of "0" counts as success; a missing field or
                                // a body that is not JSON leads to the catch, and both failures
                                // keep the screen open for a retry.
                                if(r.getString("error").equals("0")){
                                    Toast.makeText(this, "¡Listo! La información se guardó correctamente", Toast.LENGTH_SHORT).show();
                                    finish();
                                }else {
                                    Toast.makeText(this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
                            }

                        },
                        this
                );
            });
            dialog.setNegativeButton("Cancelar", null);
            AlertDialog dialogo = dialog.create();
            dialogo.show();
        });

        // Must be read before getDetails, since the detail request sends it; the verify listener
        // reads it only later, at click time.
        taskId = getIntent().getStringExtra("TaskID");
        getDetails();
    }

    private void setupMemoriaTecnica(){
        // A null listener hides every delete button, so notes can only be viewed here.
        adapterMemoriaTecnica = new AdapterMemoriaTecnica(memoriaTecnica, this, null);
        recyclerMemoriaTecnica.setAdapter(adapterMemoriaTecnica);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerMemoriaTecnica.setLayoutManager(layoutManager);
    }

    /**
     * Any missing key throws JSONException to getDetails, which shows an error and closes the
     * screen, even if some fields were already filled.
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
        String observacionTecnico = info.getString("observacion_tecnico");
        tvObservacion.setText(observacionTecnico);
        // An empty technician comment hides its whole block instead of showing a blank label.
        if (observacionTecnico.isEmpty())
            llComentarioTecnico.setVisibility(View.GONE);
        else
            llComentarioTecnico.setVisibility(View.VISIBLE);
        tvTipoCentral.setText(info.getString("tipo_central"));
        tvUbicacionPanel.setText(info.getString("panel"));
        tvUbicacionTeclado.setText(info.getString("teclado"));
        tvCodigoPlus.setText(info.getString("codigo_plus"));
        tvCodigoEmboscada.setText(info.getString("codigo_emboscada"));
        tvUsuario1.setText(info.getString("usuario1"));
        tvUsuario2.setText(info.getString("usuario2"));
        tvUsuario3.setText(info.getString("usuario3"));
        tvPersonaEncargada.setText(info.getString("persona_encargada"));
        tvCedulaPersonaEncargada.setText(info.getString("cedula_persona_encargada"));
        // Each device is rebuilt from its codigo, tipo and ubicacion fields, with an empty string
        // as the fourth constructor argument.
        ArrayList<DispositivoModel> lista= new ArrayList<>();
        JSONArray dispositivos = info.getJSONArray("dispositivos");
        for (int i = 0; i < dispositivos.length(); i++) {
            JSONObject item = dispositivos.getJSONObject(i);
            String i_codigo = item.getString("codigo");
            String i_tipo = item.getString("tipo");
            String i_ubicacion = item.getString("ubicacion");
            lista.add(new DispositivoModel(i_codigo, i_tipo, i_ubicacion, ""));
        }
        // With no devices, the empty-state text replaces the list; INVISIBLE keeps the list's
        // layout space.
        if (dispositivos.length()==0){
            tv_empty.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.INVISIBLE);
        }else{
            tv_empty.setVisibility(View.GONE);
            recycler.setVisibility(View.VISIBLE);
        }

        adapterDispositivos = new DispositivosAdapter(lista, this);
        recycler.setAdapter(adapterDispositivos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
    }

    private void getDetails(){
        // Stays visible until the callback hides it.
        loading.setVisibility(View.VISIBLE);
        new API(
                "https://servicio.example/app2/detalleVisitaFinalizadaWS.php",
                new API.Params(
                        new API.Pair("TaskID",taskId)
                ),
                result -> {
                    loading.setVisibility(View.GONE);
                    try {
                        // Stored in the field because setupView reads info, not a parameter.
                        info = new JSONObject(result);
                        setupView();

                        memoriaTecnica = new ArrayList<>();
                        JSONArray memoriaTecnicaJSON = info.getJSONArray("memoriaTecnica");
                        // Every note needs id, comentario, fotoUrl and fecha; one missing key
                        // aborts the whole screen through the catch below.
                        for (int i = 0; i < memoriaTecnicaJSON.length(); i++) {
                            JSONObject item = memoriaTecnicaJSON.getJSONObject(i);
                            String i_id = item.getString("id");
                            String i_comentario = item.getString("comentario");
                            String i_fotoUrl = item.getString("fotoUrl");
                            String i_fecha = item.getString("fecha");
                            // An empty fotoUrl still becomes a Uri; the adapter tests its string
                            // form to hide the photo.
                            memoriaTecnica.add(new MemoriaTecnica(i_id, i_comentario, i_fecha, Uri.parse(i_fotoUrl)));
                        }
                        // Runs after the loop so that the new adapter receives the filled list.
                        setupMemoriaTecnica();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Hubo un error al obtener la información de la visita", Toast.LENGTH_SHORT).show();
                        // Closing avoids leaving the user on a screen that is empty or only half
                        // filled.
                        finish();
                    }
                },
                this
        );
    }
}
