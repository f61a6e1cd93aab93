/*
 * Robolectric tests for sign-in and the office roles: jefe técnico assigns and verifies, despacho
 * dispatches, gerencia bills. Each test signs in or opens a screen through the fixture inherited
 * from Base, presses buttons, confirms dialogs, then checks the visit's state in s and the screen
 * that opens next. Several tests end by signing in as the next role, to show the visit moved to
 * that role's list.
 */
package com.mirilia.sepriwias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 8: sign-in, jefe técnico, despacho and gerencia, each from Splash against the stand-in server. */
public class OficinaTest extends Base {

    @Test
    public void cadaRolEntraASuPantalla() throws Exception {
        // Each row holds the user, the activity's simple name and the stored user type; the
        // password is always the user followed by "123".
        String[][] roles = {{"jefe", "JefeTecnico", "jefe_tecnico"}, {"despacho", "Despacho", "despacho"},
                {"tecnico", "Tecnico", "tecnico"}, {"gerencia", "Gerencia", "gerencia"}};
        for (String[] r : roles) {
            Activity a = entrar(r[0], r[0] + "123");
            assertEquals(r[1], a.getClass().getSimpleName());
            assertEquals(r[0], MyApplication.username);
            assertEquals(r[0] + "123", MyApplication.password);
            assertEquals(r[2], MyApplication.tipoUsuario);
            assertEquals(r[0], PreferenceManager.getDefaultSharedPreferences(a).getString("usuario", null));
        }
    }

    @Test
    public void loginRechazaCamposVaciosYClaveErronea() throws Exception {
        // entrar returns null when sign-in fails, and the toast says why: an empty field, or a
        // wrong password.
        assertNull(entrar("", "jefe123"));
        assertEquals("Por favor, escriba el usuario y la contraseña", toast());
        assertNull(entrar("jefe", ""));
        assertEquals("Por favor, escriba el usuario y la contraseña", toast());
        assertNull(entrar("jefe", "otra"));
        assertEquals("Usuario o contraseña incorrectos", toast());
    }

    @Test
    public void jefeTecnicoAbreSusListasYCierraSesion() throws Exception {
        JefeTecnico j = entrar("jefe", "jefe123");
        j.findViewById(R.id.btn_lista).performClick();
        assertEquals(Lista.class.getName(), iniciado(j).getComponent().getClassName());
        j.findViewById(R.id.btn_finalizadas).performClick();
        assertEquals(Finalizadas.class.getName(), iniciado(j).getComponent().getClassName());
        j.findViewById(R.id.btn_logout).performClick();
        assertEquals(Login.class.getName(), iniciado(j).getComponent().getClassName());
        assertTrue(j.isFinishing());
    }

    @Test
    public void asignarLlevaLaVisitaADespacho() throws Exception {
        JefeTecnico j = entrar("jefe", "jefe123");
        h.pulsar(j.findViewById(R.id.btn_lista));
        Lista lista = h.siguiente(j);
        // The first row of the list is visit 1; spinner position 1 selects tecnico2.
        AsignarVisita a = fila(lista, R.id.recycler_lista, 0);
        assertEquals("Farmacia Central", texto(a, R.id.tv_cliente));
        assertTrue(texto(a).contains("SM-11"));
        ((Spinner) a.findViewById(R.id.sp_tecnico)).setSelection(1);
        h.pulsar(a.findViewById(R.id.btn_asignar));
        h.confirmar();
        assertTrue(a.isFinishing());
        assertEquals("asignada", s.visita("1").getString("estado"));
        assertEquals("tecnico2", s.visita("1").getString("tecnico"));
        // Once assigned, the visit leaves the list, leaving it empty, and it appears for despacho.
        assertTrue(visible(h.abrir(new Intent(j, Lista.class)), R.id.tv_empty));
        assertTrue(texto(entrar("despacho", "despacho123")).contains("Farmacia Central"));
    }

    @Test
    public void listaPaginaDeQuinceEnQuinceYMuestraVacia() throws Exception {
        // Adds 15 created visits, ids 10 to 24, so with Farmacia Central the list holds 16: a full
        // page of 15 and a second page with one.
        for (int i = 10; i < 25; i++)
            s.visitas.put(new JSONObject().put("id", "" + i).put("cliente", "Cliente " + i).put("fecha", "2030-04-01 09:00")
                    .put("tipo", "Instalación").put("estado", "creada"));
        Lista l = h.abrir(new Intent(RuntimeEnvironment.getApplication(), Lista.class));
        RecyclerView r = l.findViewById(R.id.recycler_lista);
        assertEquals(15, r.getAdapter().getItemCount());
        assertTrue(l.findViewById(R.id.btn_next).isEnabled());
        assertFalse(l.findViewById(R.id.btn_prev).isEnabled());
        h.pulsar(l.findViewById(R.id.btn_next));
        assertEquals(1, r.getAdapter().getItemCount());
        assertTrue(texto(l).contains("Cliente 24"));
        assertFalse(l.findViewById(R.id.btn_next).isEnabled());
        h.pulsar(l.findViewById(R.id.btn_prev));
        assertEquals(15, r.getAdapter().getItemCount());
        assertTrue(texto(l).contains("Farmacia Central"));

        // Billed visits are not listed, so with every visit billed the list shows its empty text.
        for (int i = 0; i < s.visitas.length(); i++) s.visitas.getJSONObject(i).put("estado", "facturada");
        l = h.abrir(new Intent(l, Lista.class));
        assertTrue(visible(l, R.id.tv_empty));
        assertFalse(visible(l, R.id.recycler_lista));
    }

    @Test
    public void despacharLlevaLaVisitaAlTecnico() throws Exception {
        Despacho d = entrar("despacho", "despacho123");
        DespacharVisita dv = fila(d, R.id.recycler_lista, 0);
        assertEquals("Panadería La Espiga", texto(dv, R.id.tv_cliente));
        // Putting visit 2 back to "creada" makes the server refuse the dispatch, so the screen
        // stays open and shows an error.
        s.visita("2").put("estado", "creada");
        h.pulsar(dv.findViewById(R.id.btn_despachar));
        h.confirmar();
        assertFalse(dv.isFinishing());
        assertEquals("Hubo un error al actualizar la información", toast());

        s.visita("2").put("estado", "asignada");
        h.pulsar(dv.findViewById(R.id.btn_despachar));
        h.confirmar();
        assertTrue(dv.isFinishing());
        assertEquals("despachada", s.visita("2").getString("estado"));
        assertTrue(texto(entrar("tecnico", "tecnico123")).contains("Panadería La Espiga"));
    }

    @Test
    public void detalleIlegibleCierraLaPantalla() throws Exception {
        // Id 99 is not among the visits, so the detail cannot be read and the screen closes.
        DespacharVisita dv = h.abrir(new Intent(RuntimeEnvironment.getApplication(), DespacharVisita.class).putExtra("TaskID", "99"));
        assertTrue(dv.isFinishing());
        assertEquals("Hubo un error al obtener la información de la visita", toast());
    }

    @Test
    public void verificarMuestraLaHojaYPasaAGerencia() throws Exception {
        JefeTecnico j = entrar("jefe", "jefe123");
        h.pulsar(j.findViewById(R.id.btn_finalizadas));
        Verificar v = fila(h.siguiente(j), R.id.recycler_lista, 0);
        String t = texto(v);
        for (String dato : new String[]{"Banco del Valle", "DSC PC1864", "Marta Gil", "SM-51", "Panel revisado"})
            assertTrue(dato, t.contains(dato));
        assertTrue(visible(v, R.id.llComentarioTecnico));
        h.escribir(v, R.id.et_observaciones, "Todo conforme");
        h.pulsar(v.findViewById(R.id.btn_verificar));
        h.confirmar();
        assertTrue(v.isFinishing());
        assertEquals("verificada", s.visita("5").getString("estado"));
        assertEquals("Todo conforme", s.visita("5").getString("observacion_jefe_tecnico"));
        assertTrue(texto(entrar("gerencia", "gerencia123")).contains("Banco del Valle"));

        // With an empty technician comment, that section is hidden.
        s.visita("5").put("estado", "finalizada").put("observacion_tecnico", "");
        v = h.abrir(new Intent(v, Verificar.class).putExtra("TaskID", "5"));
        assertFalse(visible(v, R.id.llComentarioTecnico));
    }

    @Test
    public void cadaPantallaMuestraTodasLasFilasEnCualquierTamano() throws Exception {
        visitasLargas();
        Object[][] pantallas = {{AsignarVisita.class, "1"}, {DespacharVisita.class, "2"}, {VerVisita.class, "4"},
                {LlenarVisita.class, "4"}, {Verificar.class, "5"}, {Facturar.class, "6"}};
        // For each screen size, every RecyclerView the screen has must lay out all its rows (child
        // count equals item count); screens without a given list return null and are skipped.
        for (String tamano : new String[]{"w320dp-h470dp", "w800dp-h1280dp", "w800dp-h1800dp"}) {
            RuntimeEnvironment.setQualifiers(tamano);
            for (Object[] p : pantallas) {
                Activity a = h.abrir(new Intent(RuntimeEnvironment.getApplication(), (Class<?>) p[0])
                        .putExtra("TaskID", (String) p[1]).putExtra("Info", s.visita((String) p[1]).toString()));
                for (int lista : new int[]{R.id.recycler_dispositivos, R.id.recyclerMemoriaTecnica}) {
                    RecyclerView r = a.findViewById(lista);
                    if (r != null) assertEquals(tamano + " " + p[0], r.getAdapter().getItemCount(), r.getChildCount());
                }
            }
        }
    }

    @Test
    public void facturarRechazaValorVacioYFactura() throws Exception {
        Gerencia g = entrar("gerencia", "gerencia123");
        Facturar f = fila(g, R.id.recycler_lista, 0);
        assertEquals("Trabajo conforme", texto(f, R.id.tv_observacion_jefe_tecnico));
        h.pulsar(f.findViewById(R.id.btn_facturar));
        // An empty amount is refused locally with a toast, before any request.
        assertEquals("Por favor, escriba el valor a facturar.", toast());
        h.escribir(f, R.id.et_valor, "150.50");
        h.pulsar(f.findViewById(R.id.btn_facturar));
        h.confirmar();
        assertTrue(f.isFinishing());
        assertEquals("facturada", s.visita("6").getString("estado"));
        assertEquals("150.50", s.visita("6").getString("valor"));
        // After billing, Gerencia's list is empty.
        assertTrue(visible(h.abrir(new Intent(g, Gerencia.class)), R.id.tv_empty));
    }
}
