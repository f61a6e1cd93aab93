// Stand-in for the company's server, which can't be had here: it answers on 127.0.0.1 every path
// the app calls, from state kept in memory and loaded at start from a JSON data file (stubs/datos.json
// or another one), and points the app at itself through the setting "sepriwias.servidor".
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves HTTP on a port the system picks and publishes that port in the system property until
 * detener clears it. atender merges query, form-encoded or multipart fields into one map, then
 * hands the last path segment to responder under this object's lock, so handlers and visita touch
 * the shared JSON arrays one request at a time. Unknown names give 404, and JSON or date errors
 * give 500. Each visit handler checks the current state before moving one step. Uploaded photos
 * are served back from a temporary folder, and ocupado stays true until 150 ms after the last
 * request.
 */
public class Servidor {
    /** A visit moves through these states, in this order. */
    static final String CREADA = "creada", ASIGNADA = "asignada", DESPACHADA = "despachada", INICIADA = "iniciada",
            FINALIZADA = "finalizada", VERIFICADA = "verificada", FACTURADA = "facturada";
    static final SimpleDateFormat FECHA = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private final HttpServer http;
    private final File imagenes;
    private final AtomicInteger activos = new AtomicInteger();
    private volatile long ultima = System.currentTimeMillis();
    private int siguienteComentario = 1;

    public final JSONArray usuarios;
    public final JSONArray visitas;
    /** Each position posted by LocationService: usuario, visita, lat, lng. */
    public final JSONArray ubicaciones = new JSONArray();
    /** The last position of each technician that went online, by user. */
    public final JSONObject enLinea = new JSONObject();
    public final JSONArray requerimientos = new JSONArray();
    public final JSONArray noCumplimientos = new JSONArray();

    public Servidor(File datos) throws IOException, JSONException {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(datos.toPath()), StandardCharsets.UTF_8));
        usuarios = d.getJSONArray("usuarios");
        visitas = d.getJSONArray("visitas");
        for (int i = 0; i < visitas.length(); i++)
            if (!visitas.getJSONObject(i).has("memoriaTecnica")) visitas.getJSONObject(i).put("memoriaTecnica", new JSONArray());
        imagenes = Files.createTempDirectory("imagenes").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::atender);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.setProperty("sepriwias.servidor", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    public void detener() {
        http.stop(0);
        System.clearProperty("sepriwias.servidor");
    }

    /** True while a request is being answered, or until shortly after the last one. */
    public boolean ocupado() {
        return activos.get() > 0 || System.currentTimeMillis() - ultima < 150;
    }

    public synchronized JSONObject visita(String id) {
        for (int i = 0; i < visitas.length(); i++) {
            JSONObject v = visitas.optJSONObject(i);
            if (v.optString("id").equals(id)) return v;
        }
        return null;
    }

    private void atender(HttpExchange ex) throws IOException {
        activos.incrementAndGet();
        try {
            String path = ex.getRequestURI().getPath();
            byte[] cuerpo = leer(ex.getRequestBody());
            byte[] respuesta;
            if (path.startsWith("/ws/imagenes/")) {
                File f = new File(imagenes, new File(path).getName());
                if (!f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                respuesta = Files.readAllBytes(f.toPath());
            } else {
                Map<String, String> p = new HashMap<>();
                String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                formulario(ex.getRequestURI().getRawQuery(), p);
                if (tipo.startsWith("multipart/form-data")) multipart(cuerpo, tipo.substring(tipo.indexOf("boundary=") + 9), p);
                else formulario(new String(cuerpo, StandardCharsets.UTF_8), p);
                JSONObject r;
                synchronized (this) {
                    r = responder(path.substring(path.lastIndexOf('/') + 1), p);
                }
                if (r == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                respuesta = r.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            ex.sendResponseHeaders(200, respuesta.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(respuesta);
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
            ultima = System.currentTimeMillis();
            activos.decrementAndGet();
        }
    }

    private JSONObject responder(String ruta, Map<String, String> p) throws JSONException, IOException, ParseException {
        String id = p.containsKey("TaskID") ? p.get("TaskID") : p.get("TaskId");
        JSONObject v = visita(id);
        switch (ruta) {
            case "loginWS.php": {
                JSONObject u = usuario(p.get("Usuario"));
                if (u == null || !u.getString("password").equals(p.get("Password"))) return error();
                return ok().put("tipoUsuario", u.getString("tipoUsuario"));
            }
            case "listaTecnicosWS.php": {
                JSONArray tecnicos = new JSONArray();
                for (int i = 0; i < usuarios.length(); i++) {
                    JSONObject u = usuarios.getJSONObject(i);
                    if (u.getString("tipoUsuario").equals("tecnico"))
                        tecnicos.put(new JSONObject().put("usuario", u.getString("usuario")).put("nombre", u.getString("nombre")));
                }
                return new JSONObject().put("tecnicos", tecnicos);
            }
            case "listaCreadosWS.php": return lista(p, null, CREADA);
            case "listaDespachoWS.php": return lista(p, null, ASIGNADA);
            case "listaTecnicoWS.php": return lista(p, p.get("username"), DESPACHADA, INICIADA);
            case "listaVisitasFinalizadasWS.php": return lista(p, null, FINALIZADA);
            case "listaVerificadosWS.php": return lista(p, null, VERIFICADA);
            case "asignarVisitaWS.php": {
                JSONObject t = usuario(p.get("Tecnico"));
                if (t == null || !t.getString("tipoUsuario").equals("tecnico") || !pasar(v, CREADA, ASIGNADA)) return error();
                v.put("tecnico", t.getString("usuario"));
                return ok();
            }
            case "despacharVisitaWS.php": return pasar(v, ASIGNADA, DESPACHADA) ? ok() : error();
            case "comenzarVisitaWS.php": return pasar(v, DESPACHADA, INICIADA) ? ok() : error();
            case "enviarHojaWS.php": {
                if (!en(v, INICIADA)) return error();
                String[][] campos = {{"tipo_central", "TipoCentral"}, {"panel", "UbicacionPanel"}, {"teclado", "UbicacionTeclado"},
                        {"codigo_plus", "CodigoPlus"}, {"codigo_emboscada", "CodigoEmboscada"}, {"usuario1", "Usuario1"},
                        {"usuario2", "Usuario2"}, {"usuario3", "Usuario3"}, {"observacion_tecnico", "Observaciones"},
                        {"persona_encargada", "PersonaNombre"}, {"cedula_persona_encargada", "PersonaCedula"}};
                for (String[] c : campos) v.put(c[0], p.getOrDefault(c[1], ""));
                JSONArray dispositivos = v.getJSONArray("dispositivos");
                int n = Integer.parseInt(p.getOrDefault("DispositivosCount", "0"));
                for (int i = 0; i < n; i++)
                    for (int j = 0; j < dispositivos.length(); j++)
                        if (dispositivos.getJSONObject(j).getString("id").equals(p.get("DispositivoID_" + i)))
                            dispositivos.getJSONObject(j).put("ubicacion", p.getOrDefault("DispositivoUbicacion_" + i, ""));
                v.put("estado", FINALIZADA);
                return ok();
            }
            case "verificarVisitaWS.php":
                if (!pasar(v, FINALIZADA, VERIFICADA)) return error();
                v.put("observacion_jefe_tecnico", p.getOrDefault("Observaciones", ""));
                return ok();
            case "facturarWS.php":
                if (p.getOrDefault("Valor", "").isEmpty() || !pasar(v, VERIFICADA, FACTURADA)) return error();
                v.put("valor", p.get("Valor"));
                return ok();
            case "detalleVisitaDespachoWS.php": return en(v, CREADA, ASIGNADA) ? detalle(v) : error();
            case "detalleVisitaTecnicoWS.php": return en(v, DESPACHADA, INICIADA) ? detalle(v) : error();
            case "detalleVisitaFinalizadaWS.php": return en(v, FINALIZADA) ? detalle(v) : error();
            case "detalleVisitaVerificadaWS.php": return en(v, VERIFICADA) ? detalle(v) : error();
            case "getCurrentVisitWS.php":
                for (int i = 0; i < visitas.length(); i++) {
                    JSONObject c = visitas.getJSONObject(i);
                    if (en(c, INICIADA) && c.optString("tecnico").equals(p.get("Usuario")))
                        return new JSONObject().put("visita", "1").put("id", c.getString("id"))
                                .put("cliente", c.getString("cliente")).put("fecha", fin(c));
                }
                return new JSONObject().put("visita", "0");
            case "enviarMemoriaTecnica.php": {
                v = visita(p.get("VisitaId"));
                if (!en(v, INICIADA) || p.getOrDefault("Comentario", "").isEmpty()) return error();
                String comentarioId = String.valueOf(siguienteComentario++);
                String fotoUrl = "";
                if (p.containsKey("Imagen")) {
                    fotoUrl = "visita" + v.getString("id") + "-" + comentarioId + ".jpg";
                    Files.write(new File(imagenes, fotoUrl).toPath(), p.get("Imagen").getBytes(StandardCharsets.ISO_8859_1));
                }
                JSONObject c = new JSONObject().put("id", comentarioId).put("comentario", p.get("Comentario"))
                        .put("fecha", FECHA.format(new Date())).put("fotoUrl", fotoUrl);
                v.getJSONArray("memoriaTecnica").put(c);
                return ok().put("comentarioId", comentarioId).put("fecha", c.getString("fecha")).put("fotoUrl", fotoUrl);
            }
            case "eliminarComentario.php": {
                v = visita(p.get("VisitaId"));
                JSONArray memoria = v == null ? new JSONArray() : v.getJSONArray("memoriaTecnica");
                for (int i = 0; i < memoria.length(); i++)
                    if (memoria.getJSONObject(i).getString("id").equals(p.get("ComentarioId"))) {
                        memoria.remove(i);
                        return ok();
                    }
                return error();
            }
            case "guardarUbicacionWS.php":
                ubicaciones.put(new JSONObject().put("usuario", p.get("Usuario")).put("visita", p.get("VisitaId"))
                        .put("lat", Double.parseDouble(p.get("Latitud"))).put("lng", Double.parseDouble(p.get("Longitud"))));
                return ok();
            case "onduty.php":
                if (usuario(p.get("username")) == null) return error();
                enLinea.put(p.get("username"), new JSONObject().put("lat", Double.parseDouble(p.get("lat")))
                        .put("lng", Double.parseDouble(p.get("lon"))));
                return ok();
            case "enviarFormularioRequisitoCotizarWS.php": return formularioDe(requerimientos, v, p, "Detalles");
            case "enviarFormularioNoCumplimientoWS.php": return formularioDe(noCumplimientos, v, p, "Motivo");
            default: return null;
        }
    }

    private JSONObject lista(Map<String, String> p, String tecnico, String... estados) throws JSONException {
        int pag = Integer.parseInt(p.getOrDefault("pag", "0")), limit = Integer.parseInt(p.getOrDefault("limit", "15"));
        JSONArray pagina = new JSONArray();
        int count = 0;
        for (int i = 0; i < visitas.length(); i++) {
            JSONObject v = visitas.getJSONObject(i);
            if (!en(v, estados) || (tecnico != null && !tecnico.equals(v.optString("tecnico")))) continue;
            if (count >= pag && count < pag + limit)
                pagina.put(new JSONObject().put("id", v.getString("id")).put("cliente", v.getString("cliente"))
                        .put("fecha", v.getString("fecha")).put("tipo", v.getString("tipo")));
            count++;
        }
        return new JSONObject().put("count", String.valueOf(count)).put("visitas", pagina);
    }

    /** The stored visit, with what the screens read beside it: the technician's name, the end as epoch milliseconds. */
    private JSONObject detalle(JSONObject v) throws JSONException, ParseException {
        JSONObject d = new JSONObject(v.toString());
        JSONObject t = usuario(v.optString("tecnico"));
        d.put("tecnico", t == null ? "" : t.getString("nombre"));
        d.put("fecha2", fin(v));
        d.put("visitaIniciada", en(v, INICIADA) ? "1" : "0");
        return d;
    }

    private JSONObject formularioDe(JSONArray lista, JSONObject v, Map<String, String> p, String campo) throws JSONException {
        String texto = p.getOrDefault(campo, "");
        if (v == null || texto.isEmpty() || usuario(p.get("Username")) == null) return error();
        lista.put(new JSONObject().put("visita", v.getString("id")).put("texto", texto).put("usuario", p.get("Username")));
        return ok();
    }

    /** Moves the visit from one state to the next; false when it is unknown or in another state. */
    private static boolean pasar(JSONObject v, String de, String a) throws JSONException {
        if (!en(v, de)) return false;
        v.put("estado", a);
        return true;
    }

    private static boolean en(JSONObject v, String... estados) {
        return v != null && Arrays.asList(estados).contains(v.optString("estado"));
    }

    private static long fin(JSONObject v) throws JSONException, ParseException {
        return FECHA.parse(v.getString("fecha_fin")).getTime();
    }

    private JSONObject usuario(String usuario) throws JSONException {
        for (int i = 0; i < usuarios.length(); i++)
            if (usuarios.getJSONObject(i).getString("usuario").equals(usuario)) return usuarios.getJSONObject(i);
        return null;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", "0");
    }

    private static JSONObject error() throws JSONException {
        return new JSONObject().put("error", "1");
    }

    private static void formulario(String texto, Map<String, String> p) throws IOException {
        if (texto == null || texto.isEmpty()) return;
        for (String par : texto.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
    }

    /** Reads each part's name and content; a file part's bytes are kept one char a byte (ISO-8859-1). */
    private static void multipart(byte[] cuerpo, String boundary, Map<String, String> p) {
        String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
        for (String parte : texto.split("--" + boundary)) {
            int fin = parte.indexOf("\r\n\r\n");
            int nombre = parte.indexOf("name=\"");
            if (fin < 0 || nombre < 0 || nombre > fin) continue;
            String clave = parte.substring(nombre + 6, parte.indexOf('"', nombre + 6));
            String valor = parte.substring(fin + 4, parte.length() - 2);
            boolean archivo = parte.substring(0, fin).contains("filename=");
            p.put(clave, archivo ? valor : new String(valor.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
