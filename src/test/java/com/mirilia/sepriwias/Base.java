package com.mirilia.sepriwias;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
        return h.siguiente(Robolectric.buildActivity(Splash.class).setup().get());
    }

    /** Signs in on Login and returns the screen it opens, or null. */
    <T extends Activity> T entrar(String usuario, String clave) throws Exception {
        Login login = login();
        h.escribir(login, R.id.et_usuario, usuario);
        h.escribir(login, R.id.et_password, clave);
        h.pulsar(login.findViewById(R.id.btn_ingresar));
        return h.siguiente(login);
    }

    /** Taps the row of a list and returns the screen it opens. */
    <T extends Activity> T fila(Activity a, int lista, int posicion) throws Exception {
        RecyclerView r = a.findViewById(lista);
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
        return shadowOf(a).getNextStartedActivity();
    }
}
