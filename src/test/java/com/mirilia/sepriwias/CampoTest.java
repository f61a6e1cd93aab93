/*
 * Robolectric tests that drive the technician's screens (Tecnico, VerVisita, LlenarVisita and the
 * two forms) and LocationService. They act through the fixture inherited from Base, then check the
 * visits held by s, the default shared preferences, and the intents and services the app started.
 * Location fixes reach the app only when a test calls ShadowLocationServices.callback itself, so
 * each fix arrives at a known moment. The keys currentVisitaId and currentVisitaFecha link a visit
 * in progress to the service, so several tests check that they are written when a visit starts and
 * removed when it ends.
 */
package com.mirilia.sepriwias;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Jobs 9 to 14: the technician's screens and LocationService, against the stand-in server. */
public class CampoTest extends Base {
    /**
     * Gives each test a fresh directory, removed afterwards; the signature test points the storage
     * property here so it can look for the written file.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    /**
     * The same application and default preferences the app uses, so tests can both seed keys and
     * read what the screens and the service stored.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Opens VerVisita with the "TaskID" extra, as a row of the technician's list would start it.
     */
    VerVisita ver(String id) throws Exception {
        return h.abrir(new Intent(app, VerVisita.class).putExtra("TaskID", id));
    }

    /**
     * getAllStartedServices keeps every startService intent in order, so the last element is the
     * newest; with none started, get(-1) throws IndexOutOfBoundsException.
     */
    Intent ultimoServicio() {
        List<Intent> servicios = shadowOf(app).getAllStartedServices();
        return servicios.get(servicios.size() - 1);
    }

    /**
     * Builds a result holding one "gps" fix; precision is the accuracy in metres, which the
     * service tests use to split fixes it drops (80) from ones it publishes (20).
     */
    static LocationResult fijo(double lat, double lng, float precision) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(precision);
        return LocationResult.create(Collections.singletonList(l));
    }

    @Test
    public void tecnicoVeSusVisitasYLaVisitaEnCurso() throws Exception {
        // A far-future end date makes visit 4 count as still running, which is what shows the
        // counter card and starts the service.
        s.visita("4").put("fecha_fin", "2099-01-01 12:00");
        Tecnico t = entrar("tecnico", "tecnico123");
        String texto = texto(t);
        assertTrue(texto.contains("Colegio Los Andes") && texto.contains("Hotel Quito Real"));
        assertFalse(texto.contains("Panadería La Espiga") || texto.contains("Banco del Valle"));
        assertTrue(visible(t, R.id.card_counter));
        // The elapsed time is read as hours:minutes:seconds, with one or more hour digits and two
        // digits each for minutes and seconds.
        assertTrue(texto(t, R.id.tv_time).matches("\\d+:\\d\\d:\\d\\d"));
        assertEquals("4", pref.getString("currentVisitaId", null));
        assertEquals(LocationService.class.getName(), ultimoServicio().getComponent().getClassName());
        h.pulsar(t.findViewById(R.id.btn_atras));
        assertEquals(Login.class.getName(), iniciado(t).getComponent().getClassName());
    }

    @Test
    public void visitaTerminadaOAusenteOcultaLaTarjeta() throws Exception {
        // An end date in the past must hide the card and must also leave no visit-in-progress keys
        // behind.
        s.visita("4").put("fecha_fin", "2000-01-01 00:00");
        Tecnico t = entrar("tecnico", "tecnico123");
        assertFalse(visible(t, R.id.card_counter));
        assertFalse(pref.contains("currentVisitaId") || pref.contains("currentVisitaFecha"));

        // This account has no visits, so the empty-list text replaces the card.
        t = entrar("tecnico2", "tecnico123");
        assertFalse(visible(t, R.id.card_counter));
        assertTrue(visible(t, R.id.tv_empty));
    }

    @Test
    public void enLineaEnviaUnaPosicion() throws Exception {
        Tecnico t = entrar("tecnico", "tecnico123");
        ((SwitchCompat) t.findViewById(R.id.switch1)).setChecked(true);
        // Turning the switch on only requests permission; Robolectric never answers, so the grant
        // and the result callback are delivered by hand in the next two steps.
        assertEquals(Tecnico.REQUEST_CODE, shadowOf(t).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        t.onRequestPermissionsResult(Tecnico.REQUEST_CODE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Calls the callback the proxied fused client captured, just as a real fix would arrive.
        ShadowLocationServices.callback.onLocationResult(fijo(-0.2, -78.5, 5));
        h.esperar();
        assertEquals("En linea", texto(t, R.id.tv_switch1));
        assertEquals(-0.2, s.enLinea.getJSONObject("tecnico").getDouble("lat"), 1e-9);
        // A null callback shows the app removed its updates after the first fix, so each switch-on
        // publishes one position.
        assertNull(ShadowLocationServices.callback);

        ((SwitchCompat) t.findViewById(R.id.switch1)).setChecked(false);
        ((SwitchCompat) t.findViewById(R.id.switch1)).setChecked(true);
        // Switching off and on again registered a fresh callback, and this second fix must replace
        // the stored latitude.
        ShadowLocationServices.callback.onLocationResult(fijo(-0.3, -78.5, 5));
        h.esperar();
        assertEquals(-0.3, s.enLinea.getJSONObject("tecnico").getDouble("lat"), 1e-9);
    }

    @Test
    public void comenzarVisita() throws Exception {
        // The first row of the technician's list is visit 3.
        VerVisita v = fila(entrar("tecnico", "tecnico123"), R.id.recycler_lista, 0);
        String texto = texto(v);
        assertTrue(texto.contains("Colegio Los Andes") && texto.contains("SM-31") && texto.contains("Tomás Vera"));
        // The comment card stays hidden until the visit has started.
        assertFalse(visible(v, R.id.cardAgregarComentario));
        h.pulsar(v.findViewById(R.id.btn_motivo_no_cumplimiento));
        assertEquals("3", iniciado(v).getStringExtra("taskId"));

        h.pulsar(v.findViewById(R.id.btn_comenzar));
        h.confirmar();
        assertEquals("iniciada", s.visita("3").getString("estado"));
        assertEquals("3", pref.getString("currentVisitaId", null));
        // The stored start time must equal the visit's fecha2 value, which the service later reads
        // back.
        assertEquals(v.info.getLong("fecha2"), pref.getLong("currentVisitaFecha", 0));
        assertEquals(LocationService.class.getName(), ultimoServicio().getComponent().getClassName());
        // After starting the visit the screen closes itself.
        assertTrue(v.isFinishing());
    }

    @Test
    public void memoriaTecnicaAgregaConFotoYElimina() throws Exception {
        VerVisita v = ver("4");
        assertTrue(visible(v, R.id.cardAgregarComentario));
        h.pulsar(v.findViewById(R.id.btnAgregarComentario));
        // An empty comment is refused locally, before any request is sent.
        assertEquals("Escriba un comentario", toast());
        JSONArray anterior = s.visita("4").getJSONArray("memoriaTecnica");
        // Replacing the array with a number makes the server's append fail; the test waits up to
        // 30 rounds for the "Hubo" error toast, then checks that the screen is usable again (full
        // alpha, spinner hidden).
        s.visita("4").put("memoriaTecnica", 0);
        h.escribir(v, R.id.etComentario, "Sensor nuevo");
        h.pulsar(v.findViewById(R.id.btnAgregarComentario));
        for (int i = 0; i < 30 && !toast().startsWith("Hubo"); i++) h.esperar();
        assertEquals(1f, v.findViewById(R.id.scroll).getAlpha(), 0);
        assertFalse(visible(v, R.id.loadingMemoriaTecnica));
        // Restores the real list so the photo upload below can succeed.
        s.visita("4").put("memoriaTecnica", anterior);

        h.pulsar(v.findViewById(R.id.btnSeleccionarFotoComentario));
        Intent elegir = shadowOf(v).peekNextStartedActivityForResult().intent;
        assertEquals("image/*", elegir.getType());
        Uri foto = Uri.parse("android.resource://com.mirilia.sepriwias/drawable/ic_check");
        shadowOf(v).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(foto));
        assertTrue(visible(v, R.id.cardFotoComentario));
        h.escribir(v, R.id.etComentario, "Sensor nuevo");
        h.pulsar(v.findViewById(R.id.btnAgregarComentario));
        // The photo is read through Picasso and sent on a thread of the app's own, which the server alone doesn't show.
        for (int i = 0; i < 30 && !toast().startsWith("¡Listo"); i++) h.esperar();
        assertEquals("¡Listo! Comentario agregado a la memoria técnica", toast());
        JSONArray memoria = s.visita("4").getJSONArray("memoriaTecnica");
        // The new comment is at index 1, after the one entry the visit already had.
        assertEquals("Sensor nuevo", memoria.getJSONObject(1).getString("comentario"));
        assertFalse(memoria.getJSONObject(1).getString("fotoUrl").isEmpty());
        RecyclerView lista = v.findViewById(R.id.recyclerMemoriaTecnica);
        assertEquals(2, lista.getAdapter().getItemCount());
        ImageView imagen = lista.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imagen);
        // The row image is loaded asynchronously, so the test polls up to 30 rounds for a
        // drawable.
        for (int i = 0; i < 30 && imagen.getDrawable() == null; i++) h.esperar();
        assertNotNull(imagen.getDrawable());

        h.pulsar(lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnEliminar));
        h.confirmar();
        assertEquals("El comentario se eliminó correctamente", toast());
        // memoria is the array fetched before the delete, so its new length shows the server
        // removed the entry from that same list.
        assertEquals(1, memoria.length());
        assertEquals(1, lista.getAdapter().getItemCount());
    }

    @Test
    public void firmaVaciaSeRechazaYFirmadaAbreLaHoja() throws Exception {
        // Must be set before the screen opens, so the upload path resolves inside the temporary
        // folder.
        System.setProperty("sepriwias.almacenamiento", carpeta.getRoot().getPath());
        VerVisita v = ver("4");
        h.pulsar(v.findViewById(R.id.btn_finalizar));
        assertTrue(visible(v, R.id.clFirmar));
        h.pulsar(v.findViewById(R.id.enviar_fotos));
        // Sending with an untouched pad shows an alert rather than uploading.
        assertEquals("No ha hecho ninguna firma", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        h.pulsar(v.findViewById(R.id.firmar));
        PaintView firma = v.findViewById(R.id.paintView_firma);
        // A down at (10,10) followed by a move to (120,80) draws one stroke, so the pad is no
        // longer empty.
        firma.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        firma.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
        h.pulsar(v.findViewById(R.id.enviar_fotos));
        // The signature is stored under the visit id as 4/visitaid-4.jpg and must hold bytes.
        assertTrue(new File(carpeta.getRoot(), "4/visitaid-4.jpg").length() > 0);
        Intent hoja = iniciado(v);
        assertEquals(LlenarVisita.class.getName(), hoja.getComponent().getClassName());
        assertEquals("4", hoja.getStringExtra("TaskID"));
        // The sheet receives the visit as JSON text in "Info", parsed back here to check the
        // client.
        assertEquals("Hotel Quito Real", new JSONObject(hoja.getStringExtra("Info")).getString("cliente"));
    }

    /**
     * The tall screen lets all six device rows be laid out, since findViewHolderForAdapterPosition
     * returns null for rows that are not bound.
     */
    @Test
    @Config(qualifiers = "w800dp-h1800dp")
    public void hojaLlegaAlServidorYTerminaLaVisita() throws Exception {
        visitasLargas();
        // Seeds a visit in progress so the test can check that finishing the sheet clears it.
        pref.edit().putString("currentVisitaId", "4").putLong("currentVisitaFecha", 1L).apply();
        VerVisita v = ver("4");
        LlenarVisita l = h.abrir(new Intent(app, LlenarVisita.class).putExtra("TaskID", "4").putExtra("Info", v.info.toString()));
        // campos and claves are parallel: the text "valor i" typed into campos[i] must come back
        // under the server key claves[i].
        int[] campos = {R.id.et_tipo_central, R.id.et_ubicacion_panel, R.id.et_ubicacion_teclado, R.id.et_codigo_plus,
                R.id.et_codigo_emboscada, R.id.et_usuario1, R.id.et_usuario2, R.id.et_usuario3, R.id.et_observaciones,
                R.id.et_persona_nombres, R.id.et_persona_cedula};
        String[] claves = {"tipo_central", "panel", "teclado", "codigo_plus", "codigo_emboscada", "usuario1", "usuario2",
                "usuario3", "observacion_tecnico", "persona_encargada", "cedula_persona_encargada"};
        for (int i = 0; i < campos.length; i++) h.escribir(l, campos[i], "valor " + i);
        RecyclerView dispositivos = l.findViewById(R.id.recycler_dispositivos);
        for (int i = 0; i < 6; i++)
            ((EditText) dispositivos.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.et_ubicacion)).setText("Sala " + i);
        h.pulsar(l.findViewById(R.id.btn_enviar));
        h.confirmar();

        JSONObject visita = s.visita("4");
        assertEquals("finalizada", visita.getString("estado"));
        for (int i = 0; i < campos.length; i++) assertEquals("valor " + i, visita.getString(claves[i]));
        for (int i = 0; i < 6; i++) assertEquals("Sala " + i, visita.getJSONArray("dispositivos").getJSONObject(i).getString("ubicacion"));
        assertFalse(pref.contains("currentVisitaId") || pref.contains("currentVisitaFecha"));
        // Finishing also sends the service an intent with the "stop" action.
        assertEquals("stop", ultimoServicio().getAction());
        // A second dialog follows, and confirming it opens the quotation form for the same visit.
        h.confirmar();
        Intent cotizar = iniciado(l);
        assertEquals(FormularioCotizar.class.getName(), cotizar.getComponent().getClassName());
        assertEquals("4", cotizar.getStringExtra("taskId"));
    }

    @Test
    public void hojaConInfoIncompletaSeCierra() throws Exception {
        // Info holding only an id lacks the fields the sheet needs, so it shows the error toast
        // and closes.
        LlenarVisita l = h.abrir(new Intent(app, LlenarVisita.class).putExtra("TaskID", "4").putExtra("Info", "{\"id\":\"4\"}"));
        assertEquals("Hubo un error al obtener la información de la visita", toast());
        assertTrue(l.isFinishing());
    }

    @Test
    public void formulariosRechazanVacioYGuardanConElUsuario() throws Exception {
        // Set directly because no sign-in runs here, and the saved record must carry this user.
        MyApplication.username = "tecnico";
        // Each row gives the form class, its text field, the server array it posts to, and its
        // empty-field message.
        Object[][] formularios = {{FormularioCotizar.class, R.id.et_detalles, s.requerimientos, "Por favor, escriba los detalles"},
                {FormularioNoCumplimiento.class, R.id.et_motivo, s.noCumplimientos, "Por favor, escriba el motivo de incumplimiento"}};
        for (Object[] f : formularios) {
            Activity a = h.abrir(new Intent(app, (Class<?>) f[0]).putExtra("taskId", "4"));
            h.pulsar(a.findViewById(R.id.btn_enviar));
            assertEquals(f[3], toast());
            h.escribir(a, (int) f[1], "Cambiar la sirena");
            h.pulsar(a.findViewById(R.id.btn_enviar));
            h.confirmar();
            assertTrue(a.isFinishing());
            // Compares the whole JSON text, so key order and the absence of other fields are
            // checked too.
            assertEquals("{\"visita\":\"4\",\"texto\":\"Cambiar la sirena\",\"usuario\":\"tecnico\"}",
                    ((JSONArray) f[2]).getJSONObject(0).toString());
        }
    }

    @Test
    public void servicioDeUbicacionPublicaFijosPrecisosYSeDetiene() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The end time is one hour ahead, so the notification's countdown starts at 00:59.
        pref.edit().putString("usuario", "tecnico").putString("currentVisitaId", "4")
                .putLong("currentVisitaFecha", System.currentTimeMillis() + 3600_000).apply();
        // startCommand with start id 1, the id that stopSelf results are compared against below.
        ServiceController<LocationService> servicio = Robolectric.buildService(LocationService.class, new Intent()).create().startCommand(0, 1);
        h.esperar();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Tiempo para finalizar la visita: 00:59:"));

        // An 80 m fix is dropped, and only the 20 m fix that follows reaches the server.
        ShadowLocationServices.callback.onLocationResult(fijo(-0.1, -78.4, 80));
        h.esperar();
        assertEquals(0, s.ubicaciones.length());
        ShadowLocationServices.callback.onLocationResult(fijo(-0.1, -78.4, 20));
        h.esperar();
        assertEquals("{\"usuario\":\"tecnico\",\"visita\":\"4\",\"lat\":-0.1,\"lng\":-78.4}", s.ubicaciones.getJSONObject(0).toString());

        // The stop intent uses start id 2, and the service must stop itself with that id.
        servicio.withIntent(new Intent(app, LocationService.class).setAction("stop")).startCommand(0, 2);
        assertEquals(2, shadowOf(servicio.get()).getStopSelfResultId());
        // Idling past the original end time shows that stopping cancelled the countdown: no
        // notification, no ringtone and no visit keys.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertNull(servicio.get().ringtone);
        assertFalse(pref.contains("currentVisitaId") || pref.contains("currentVisitaFecha"));
    }

    @Test
    public void alFinalSuenaLaAlarmaYElServicioSeDetiene() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The visit ends 60 s after start; the media provider gives any source a 600000 ms length
        // so the alarm can play.
        pref.edit().putString("currentVisitaId", "4").putLong("currentVisitaFecha", System.currentTimeMillis() + 60_000).apply();
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        LocationService servicio = Robolectric.buildService(LocationService.class, new Intent()).create().startCommand(0, 1).get();
        // One second past the end the ringtone has started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotNull(servicio.ringtone);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Within five more seconds the service stops itself with start id 1 and clears the visit
        // keys.
        assertEquals(1, shadowOf(servicio).getStopSelfResultId());
        assertFalse(pref.contains("currentVisitaId") || pref.contains("currentVisitaFecha"));
    }
}
