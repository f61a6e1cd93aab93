/*
 * Lets the user describe what a quote should cover for one task and send it. The task id comes
 * from the "taskId" intent extra. Sending needs non-empty details and a confirmation. The request
 * carries the task, the details and the logged-in username. An "error" of "0" in the reply closes
 * the screen; anything else leaves the form open with its text for another attempt.
 */
package com.mirilia.sepriwias;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mirilia.sepriwias.Helper.API;

import org.json.JSONException;
import org.json.JSONObject;

public class FormularioCotizar extends AppCompatActivity {

    EditText etDetalles;
    ProgressBar loading;
    ConstraintLayout loading2;
    /**
     * taskId is read from the lower-case "taskId" extra, although it is sent as the "TaskID"
     * parameter.
     */
    String taskId, tipoVisita;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formulario_cotizar);

        etDetalles = findViewById(R.id.et_detalles);
        Button btn_enviar = findViewById(R.id.btn_enviar);
        ImageButton btn_atras = findViewById(R.id.btn_atras);
        loading = findViewById(R.id.loading);
        loading2 = findViewById(R.id.loading2);

        taskId = getIntent().getStringExtra("taskId");

        btn_atras.setOnClickListener(v -> {
            finish();
        });

        btn_enviar.setOnClickListener(v -> {
            // While a send is under way the button does nothing.
            if (loading.getVisibility() == View.VISIBLE) return;
            // Empty details are stopped before the dialog, so the user sees the warning without
            // having to confirm first.
            String detalles = etDetalles.getText().toString();
            if (detalles.isEmpty()) {
                Toast.makeText(this, "Por favor, escriba los detalles", Toast.LENGTH_LONG).show();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(FormularioCotizar.this);
                builder.setTitle("Enviar Formulario");
                builder.setMessage("¿Está seguro de enviar este formulario?");
                builder.setPositiveButton("Enviar", (dialog, which) -> {
                    // Showing the spinner also turns on the guard at the top of this click handler
                    // until the reply callback hides it.
                    loading.setVisibility(View.VISIBLE);
                    // MyApplication.username is read when Enviar is pressed, and sent with the
                    // task and details.
                    new API("https://backend.example/app2/enviarFormularioRequisitoCotizarWS.php", new API.Params(
                            new API.Pair("TaskID", taskId),
                            new API.Pair("Detalles", detalles),
                            new API.Pair("Username", MyApplication.username)
                    ), (r) -> {
                        loading.setVisibility(View.GONE);
                        try {
                            JSONObject res = new JSONObject(r);
                            // Success is the text "0" under "error". A missing key throws and ends
                            // in the catch with the same error toast.
                            if (res.getString("error").equals("0")) {
                                Toast.makeText(FormularioCotizar.this, "¡Listo! La información se envió correctamente", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // On failure the activity stays open and keeps the typed details,
                                // so the user can resend.
                                Toast.makeText(FormularioCotizar.this, "Hubo un error al enviar la información", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(FormularioCotizar.this, "Hubo un error al enviar la información", Toast.LENGTH_SHORT).show();
                        }
                    }, this);
                });
                // A null listener makes Cancelar just close the dialog.
                builder.setNegativeButton("Cancelar", null);
                builder.create().show();
            }
        });

    }
}
