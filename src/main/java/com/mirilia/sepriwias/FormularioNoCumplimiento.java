/*
 * Collects the reason a task was not carried out and sends it for the task passed in the "taskId"
 * intent extra. An empty reason is refused with a toast, and a non-empty one needs confirmation in
 * a dialog. The request posts TaskID, Motivo and the logged-in username. A reply whose "error" is
 * "0" closes the screen; any other reply keeps the form and its text open.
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

import com.mirilia.sepriwias.Helper.API;

import org.json.JSONException;
import org.json.JSONObject;

public class FormularioNoCumplimiento extends AppCompatActivity {


    EditText etMotivo;
    ProgressBar loading;
    /**
     * Value of the lower-case "taskId" intent extra, which the request sends as "TaskID".
     */
    String taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formulario_no_cumplimiento);

        etMotivo = findViewById(R.id.et_motivo);
        Button btn_enviar = findViewById(R.id.btn_enviar);
        ImageButton btn_atras = findViewById(R.id.btn_atras);
        loading = findViewById(R.id.loading);

        taskId = getIntent().getStringExtra("taskId");

        btn_atras.setOnClickListener(v -> {
            finish();
        });

        btn_enviar.setOnClickListener(v -> {
            // While a send is under way the button does nothing.
            if (loading.getVisibility() == View.VISIBLE) return;
            // The reason is captured here, and the Enviar lambda sends this same string.
            String motivo = etMotivo.getText().toString();
            // Only an empty string is refused; the check runs before any dialog appears.
            if (motivo.isEmpty()) {
                Toast.makeText(this, "Por favor, escriba el motivo de incumplimiento", Toast.LENGTH_LONG).show();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(FormularioNoCumplimiento.this);
                builder.setTitle("Enviar Formulario");
                builder.setMessage("¿Está seguro de enviar este formulario?");
                builder.setPositiveButton("Enviar", (dialog, which) -> {
                    // While the spinner is visible, the guard above ignores further taps on the
                    // send button.
                    loading.setVisibility(View.VISIBLE);
                    // The username is read from MyApplication's static field when the user
                    // confirms.
                    new API("https://backend.example/app2/enviarFormularioNoCumplimientoWS.php", new API.Params(
                            new API.Pair("TaskID", taskId),
                            new API.Pair("Motivo", motivo),
                            new API.Pair("Username", MyApplication.username)
                    ), (r) -> {
                        loading.setVisibility(View.GONE);
                        try {
                            JSONObject res = new JSONObject(r);
                            // "error" equal to "0" means success. A missing key throws and shows
                            // the same error toast through the catch.
                            if (res.getString("error").equals("0")) {
                                Toast.makeText(FormularioNoCumplimiento.this, "¡Listo! La información se envió correctamente", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // The form stays open with its reason text, so the user can try
                                // again.
                                Toast.makeText(FormularioNoCumplimiento.this, "Hubo un error al enviar la información", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(FormularioNoCumplimiento.this, "Hubo un error al enviar la información", Toast.LENGTH_SHORT).show();
                        }
                    }, this);
                });
                // Cancelar has no listener and only dismisses the dialog, so nothing is sent.
                builder.setNegativeButton("Cancelar", null);
                builder.create().show();
            }
        });

    }

}
