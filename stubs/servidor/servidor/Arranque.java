// The start command (see the README): starts the app as Android would, under Robolectric, from its
// launcher Splash, against the stand-in server, signs in with -Dusuario and -Dclave (the sample
// jefe técnico by default) and prints what each screen shows.
package servidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.mirilia.sepriwias.R;
import com.mirilia.sepriwias.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void arrancar() throws Exception {
        Anfitrion anfitrion = new Anfitrion(new File(System.getProperty("datos", "stubs/datos.json")));
        try {
            Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
            Activity login = mostrar(anfitrion.siguiente(splash));
            anfitrion.escribir(login, R.id.et_usuario, System.getProperty("usuario", "jefe"));
            anfitrion.escribir(login, R.id.et_password, System.getProperty("clave", "jefe123"));
            anfitrion.pulsar(login.findViewById(R.id.btn_ingresar));
            Activity pantalla = anfitrion.siguiente(login);
            if (pantalla == null) System.out.println("Login: " + ShadowToast.getTextOfLatestToast());
            else mostrar(pantalla);
        } finally {
            anfitrion.servidor.detener();
        }
    }

    private static Activity mostrar(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + Anfitrion.texto(activity));
        return activity;
    }
}
