// The host's part under Robolectric, for the start command and the tests: it starts the stand-in
// server, creates Picasso's provider, starts the activity Android would start next, waits for the
// server's replies on the main looper, presses dialog buttons and reads what a screen shows.
package servidor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

public class Anfitrion {
    public final Servidor servidor;

    public Anfitrion(File datos) throws Exception {
        servidor = new Servidor(datos);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Runs the main looper, its clock moving with real time (which background loopers, such as
     * Picasso's, wait on), until the server has answered every request and the replies are handled.
     */
    public void esperar() {
        long inicio = System.currentTimeMillis();
        do {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
        } while ((System.currentTimeMillis() - inicio < 300 || servidor.ocupado() || !shadowOf(getMainLooper()).isIdle())
                && System.currentTimeMillis() - inicio < 15000);
        shadowOf(getMainLooper()).idle();
    }

    /** Creates, starts and resumes the activity for the intent, as Android would, and waits for its first replies. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T abrir(Intent intent) throws ClassNotFoundException {
        Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(clase, intent).setup().get();
        esperar();
        return activity;
    }

    /** The activity that this one started last, opened; null when it started none. */
    public <T extends Activity> T siguiente(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : abrir(intent);
    }

    public void pulsar(View view) {
        view.performClick();
        esperar();
    }

    public void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    public void dialogo(int boton) {
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(boton)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(boton);
        pulsar(b);
    }

    public void confirmar() {
        dialogo(DialogInterface.BUTTON_POSITIVE);
    }

    /** What the screen shows: each visible text, one a line, and the image buttons that show. */
    public static String texto(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texto(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texto(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(v instanceof Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()).append('\n');
        else if (v instanceof ImageButton && v.getContentDescription() != null)
            sb.append('[').append(v.getContentDescription()).append("]\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texto(((ViewGroup) v).getChildAt(i), sb);
    }
}
