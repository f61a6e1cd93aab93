/*
 * Shared setup and helpers for Robolectric UI tests, with location services replaced by a shadow.
 * iniciar runs before each test and detener after it. login starts the app at Splash and follows
 * it into the next screen, entrar types credentials on that screen and taps sign in, and fila taps
 * a list row; each returns the activity that was started. visitasLargas changes the loaded data,
 * so it has to run before a screen requests it.
 */
package com.mirilia.sepriwias;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import servidor.Anfitrion;
import servidor.Servidor;

/** Each test starts from Splash against a fresh stand-in server loaded with stubs/datos.json. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocationServices.class)
public abstract class Base {
    Anfitrion h;
    Servidor s;

    @Before
    public void iniciar() throws Exception {
        h = new Anfitrion(new File("stubs/datos.json"));
        s = h.servidor;
    }

    @After
    public void detener() {
        s.detener();
    }

    Login login() throws Exception {
        // setup() takes Splash through its lifecycle, in which it starts Login and finishes.
        return h.siguiente(Robolectric.buildActivity(Splash.class).setup().get());
    }

    /** Signs in on Login and returns the screen it opens, or null. */
    <T extends Activity> T entrar(String usuario, String clave) throws Exception {
        Login login = login();
        h.escribir(login, R.id.et_usuario, usuario);
        h.escribir(login, R.id.et_password, clave);
        // The tap starts the sign-in request; the reply decides which screen, if any, follows.
        h.pulsar(login.findViewById(R.id.btn_ingresar));
        return h.siguiente(login);
    }

    /** Gives every visit 6 devices and 5 comments of technical memory. */
    void visitasLargas() throws Exception {
        // For each visit, d from 2 to 5 adds four sirens SR-2 to SR-5 with ids such as "1292" for
        // visit "12", and d from 0 to 4 builds five notes.
        for (int i = 0; i < s.visitas.length(); i++) {
            JSONObject v = s.visitas.getJSONObject(i);
            JSONArray memoria = new JSONArray();
            for (int d = 0; d < 6; d++) {
                if (d > 1) v.getJSONArray("dispositivos").put(new JSONObject().put("id", v.getString("id") + "9" + d)
                        .put("codigo", "SR-" + d).put("tipo", "Sirena").put("ubicacion", ""));
                if (d < 5) memoria.put(new JSONObject().put("id", "8" + d).put("comentario", "Nota " + d)
                        .put("fecha", "2030-03-04 10:00").put("fotoUrl", ""));
            }
            // Replaces any technical memory the visit already had.
            v.put("memoriaTecnica", memoria);
        }
    }

    /** Taps the row of a list and returns the screen it opens. */
    <T extends Activity> T fila(Activity a, int lista, int posicion) throws Exception {
        RecyclerView r = a.findViewById(lista);
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so only
        // visible positions can be tapped.
        r.findViewHolderForAdapterPosition(posicion).itemView.performClick();
        return h.siguiente(a);
    }

    String texto(Activity a) {
        return Anfitrion.texto(a);
    }

    String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent iniciado(Activity a) {
        // Robolectric hands back the next Intent this activity started and removes it from its
        // queue, so a second call gives the one after.
        return shadowOf(a).getNextStartedActivity();
    }
}
