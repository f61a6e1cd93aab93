/*
 * Sign-in screen. The button checks that both fields are filled, posts them, and on a reply with
 * "error" equal to "0" maps "tipoUsuario" to one of four screens. Only a known role stores the
 * credentials in MyApplication and in default preferences, then opens that screen and closes
 * Login. A wrong password, an unknown role or an unreadable reply each end with a toast and leave
 * Login open.
 */
package com.mirilia.sepriwias;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mirilia.sepriwias.Helper.API;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in and opens the screen of the user's role. The screens' back and logout
 * buttons return here.
 */
public class Login extends AppCompatActivity {
    EditText etUsuario, etPassword;
    Button btnIngresar;
    ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsuario = findViewById(R.id.et_usuario);
        etPassword = findViewById(R.id.et_password);
        btnIngresar = findViewById(R.id.btn_ingresar);
        loading = findViewById(R.id.loading);

        btnIngresar.setOnClickListener(v -> {
            String usuario = etUsuario.getText().toString();
            String password = etPassword.getText().toString();
            // Blank fields are rejected before any network request is made.
            if (usuario.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Por favor, escriba el usuario y la contraseña", Toast.LENGTH_SHORT).show();
                return;
            }
            loading.setVisibility(View.VISIBLE);
            new API("https://api.example/app2/loginWS.php", new API.Params(
                    new API.Pair("Usuario", usuario),
                    new API.Pair("Password", password)
            ), result -> {
                loading.setVisibility(View.GONE);
                try {
                    JSONObject res = new JSONObject(result);
                    // Any value other than "0", or a missing key, is reported as wrong
                    // credentials.
                    if (!res.getString("error").equals("0")) {
                        Toast.makeText(this, "Usuario o contraseña incorrectos", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String tipoUsuario = res.getString("tipoUsuario");
                    Class<?> pantalla;
                    switch (tipoUsuario) {
                        case "jefe_tecnico": pantalla = JefeTecnico.class; break;
                        case "despacho": pantalla = Despacho.class; break;
                        case "tecnico": pantalla = Tecnico.class; break;
                        case "gerencia": pantalla = Gerencia.class; break;
                        // An unknown role returns before anything is stored, so a failed sign-in
                        // leaves no user in MyApplication or preferences.
                        default:
                            Toast.makeText(this, "El usuario no tiene un rol válido", Toast.LENGTH_SHORT).show();
                            return;
                    }
                    // Static fields, set only after the role is known to be valid.
                    MyApplication.username = usuario;
                    MyApplication.password = password;
                    MyApplication.tipoUsuario = tipoUsuario;
                    // LocationService reads the user from this key.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("usuario", usuario).apply();
                    startActivity(new Intent(Login.this, pantalla));
                    // Login is finished, so back from the role screen does not return to it.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Hubo un error al iniciar sesión", Toast.LENGTH_SHORT).show();
                }
            }, this);
        });
    }
}
