/*
 * Menu screen with three entries. Logout opens Login and finishes this menu, so Back cannot return
 * to it. The two cards open the created-visits list (Lista) and the finished-visits screen
 * (Finalizadas). Those cards leave the menu on the back stack, so the opened screens return here.
 */
package com.mirilia.sepriwias;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

public class JefeTecnico extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jefe_tecnico);

        Button ir_login = findViewById(R.id.btn_logout);
        CardView lista = findViewById(R.id.btn_lista);
        CardView finalizadas = findViewById(R.id.btn_finalizadas);

        ir_login.setOnClickListener(v -> {
            Intent i = new Intent(JefeTecnico.this, Login.class);
            startActivity(i);
            finish();
        });

        lista.setOnClickListener(v -> {
            Intent i = new Intent(JefeTecnico.this, Lista.class);
            startActivity(i);
        });

        finalizadas.setOnClickListener(v -> {
            Intent i = new Intent(JefeTecnico.this, Finalizadas.class);
            startActivity(i);
        });
    }
}
