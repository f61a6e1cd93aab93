/*
 * Shows one visit's details, loaded by its TaskID from a web service, and places the visit's
 * location on a map. It also lets the technician start the visit, keep a list of technical-memory
 * comments, and sign before moving on to LlenarVisita. onCreate wires the views and listeners,
 * then getDetails fills info, which setupView, setupMap and the start and finish handlers all
 * read. The map is drawn only once both the map callback and the detail reply have arrived,
 * tracked by fMap and fConnection. The memoriaTecnica list is shared by loading, adding and
 * deleting, and its adapter is rebuilt after each change.
 */
package com.mirilia.sepriwias;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.mirilia.sepriwias.Adapters.AdapterMemoriaTecnica;
import com.mirilia.sepriwias.Adapters.DispositivosAdapter;
import com.mirilia.sepriwias.Helper.API;
import com.mirilia.sepriwias.Helper.MultipartUtility;
import com.mirilia.sepriwias.Models.DispositivoModel;
import com.mirilia.sepriwias.Models.MemoriaTecnica;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate reports back through onMapReady.
 */
public class VerVisita extends AppCompatActivity implements OnMapReadyCallback {
    MapView mapView;
    TextView tvID;
    TextView tvCliente;
    TextView tvFecha;
    TextView tvFechaFin;
    TextView tvTipo;
    TextView tvNumDocumento;
    TextView tvDireccion;
    TextView tvDescripcion;
    TextView tvTecnico;
    ConstraintLayout loading;
    ImageButton btn_atras;
    Button btn_comenzar;
    Button btn_finalizar;
    DispositivosAdapter adapterDispositivos;
    RecyclerView recycler;
    TextView tv_empty;
    ScrollView scroll;
    GoogleMap mMap;
    /**
     * Visit id read from the "TaskID" intent extra, sent to the detail and start services and
     * passed on to the next screens.
     */
    String taskId;
    /**
     * Detail JSON from getDetails, null until that reply parses. The start, finish and map code
     * call getLong or getDouble on it, so they rely on the load having finished.
     */
    JSONObject info;
    /**
     * Set as soon as the detail reply arrives, even if parsing it then fails. It is one of the two
     * gates checked by setupMap.
     */
    private boolean fConnection = false;
    /**
     * Set in onMapReady. It is the other gate checked by setupMap.
     */
    private boolean fMap = false;
    Button enviar_fotos;
    Button enviar_fotos_inhabilitado;
    Bitmap thumbnail;
    ImageView foto3;
    StorageReference storageRef;
    Button listo;
    ScrollView layout_fotos;
    Button borrar_firma;
    Button firmar_inhabilitado;
    Button firmar;
    /**
     * Its path is checked with isEmpty to decide whether any signature has been drawn.
     */
    PaintView paintView;
    Button ocultar_lienzo;
    ConstraintLayout constraint_firma;
    ConstraintLayout constraint2;
    AlertDialog alertDialog;
    ImageView check;
    /*Opcion no cumplimiento*/
    Button btn_motivo_no_cumplimiento;
    /*Memoria Tecnica*/
    TextView lblMemoriaTecnica;
    RecyclerView recyclerMemoriaTecnica;
    AdapterMemoriaTecnica adapterMemoriaTecnica;
    /**
     * Replaced as a whole by getDetails, appended after a successful send and shrunk after a
     * successful delete. The adapter is rebuilt over it each time.
     */
    ArrayList<MemoriaTecnica> memoriaTecnica = new ArrayList<>();
    Button btnAgregarComentario;
    EditText etComentario;
    CardView cardImagenComentario;
    ImageView imagenComentario;
    /**
     * Image for the comment being written. Null means the comment is sent as text only.
     */
    Uri uriComentario;
    Button btnSeleccionarImagenComentario;
    ProgressBar loadingMemoriaTecnica;
    /**
     * Set to the same value as taskId in onCreate. It is sent as VisitaId and also names the
     * storage folder for uploads.
     */
    String hojatecnica = "";
    CardView cardAgregarComentario;
    /*Firma*/
    ConstraintLayout clFirmar;
    // Receives the image chosen for a technical-memory comment and shows its preview
    ActivityResultLauncher<Intent> resultImageComentario = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
        // Only a successful result that carries data replaces the preview, so a cancelled pick
        // keeps any earlier selection.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                this.uriComentario = data.getData();
                this.imagenComentario.setImageURI(this.uriComentario);
                this.cardImagenComentario.setVisibility(View.VISIBLE);
            }
        }
    });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ver_visita);
        this.storageRef = FirebaseStorage.getInstance().getReference();
        this.cardImagenComentario = this.findViewById(R.id.cardFotoComentario);
        recyclerMemoriaTecnica = this.findViewById(R.id.recyclerMemoriaTecnica);
        this.btnAgregarComentario = this.findViewById(R.id.btnAgregarComentario);
        this.etComentario = this.findViewById(R.id.etComentario);
        this.imagenComentario = this.findViewById(R.id.fotoComentario);
        this.btnSeleccionarImagenComentario = this.findViewById(R.id.btnSeleccionarFotoComentario);
        this.loadingMemoriaTecnica = this.findViewById(R.id.loadingMemoriaTecnica);
        this.cardImagenComentario.setVisibility(View.GONE);
        this.cardAgregarComentario = this.findViewById(R.id.cardAgregarComentario);
        this.lblMemoriaTecnica = this.findViewById(R.id.lblMemoriaTecnica);
        /*
        * Firma
        * */
        this.clFirmar = findViewById(R.id.clFirmar);
        // Sends the typed comment and the optional image as a multipart request. The comment is
        // added locally only when the server accepts it.
        this.btnAgregarComentario.setOnClickListener((View view) -> {
            // The form is kept while a comment is sent, so the button does nothing until then.
            if (VerVisita.this.loadingMemoriaTecnica.getVisibility() == View.VISIBLE) return;
            // Read on the UI thread before the worker starts, so edits made during the upload do
            // not change what is sent or stored.
            String comentario = VerVisita.this.etComentario.getText().toString();
            if (comentario.isEmpty()) {
                Toast.makeText(VerVisita.this, "Escriba un comentario", Toast.LENGTH_SHORT).show();
                return;
            }
            // Dims the page and shows the spinner until the reply, or the catch block on a
            // failure, restores both.
            VerVisita.this.scroll.setAlpha(0.5f);
            VerVisita.this.loadingMemoriaTecnica.setVisibility(View.VISIBLE);
            // The multipart request and Picasso's synchronous get() block, so they run on a
            // separate thread. Every view change is posted back through runOnUiThread.
            Thread thread = new Thread(() -> {
                try {
                    MultipartUtility request = new MultipartUtility("https://visitas-api.example/app2/enviarMemoriaTecnica.php");
                    request.addFormField("VisitaId", this.hojatecnica);
                    request.addFormField("Comentario", comentario);
                    if (VerVisita.this.uriComentario != null) {
                        // Loads the picked image and re-encodes it as a JPEG at quality 100, then
                        // sends it as the "Imagen" part.
                        Bitmap bm = Picasso.get().load(VerVisita.this.uriComentario).get();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        InputStream is = new ByteArrayInputStream(baos.toByteArray());
                        request.addFilePart("Imagen", is, "Imagen");
                    }
                    // finish() returns the response body. getString("error") throws if that key is
                    // missing, which sends control to the catch block. The other fields use
                    // optString, which gives an empty string when a field is absent.
                    String result = request.finish();
                    JSONObject jsonRes = new JSONObject(result);
                    String error = jsonRes.getString("error");
                    String comentarioId = jsonRes.optString("comentarioId");
                    String fecha = jsonRes.optString("fecha");
                    String fotoUrl = jsonRes.optString("fotoUrl");
                    VerVisita.this.runOnUiThread(() -> {
                        VerVisita.this.scroll.setAlpha(1.0f);
                        VerVisita.this.loadingMemoriaTecnica.setVisibility(View.GONE);
                        if (error.equals("0")) {
                            // The form is cleared, and the comment added locally, only after the
                            // server returns error "0". The list is then rebuilt from memoriaTecnica.
                            VerVisita.this.uriComentario = null;
                            VerVisita.this.imagenComentario.setImageURI(null);
                            VerVisita.this.cardImagenComentario.setVisibility(View.GONE);
                            VerVisita.this.etComentario.setText("");
                            // A reply with no fotoUrl becomes Uri.parse of an empty string.
                            this.memoriaTecnica.add(new MemoriaTecnica(comentarioId, comentario, fecha, Uri.parse(fotoUrl)));
                            this.setupMemoriaTecnica();
                            Toast.makeText(this, "¡Listo! Comentario agregado a la memoria técnica", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "Hubo un error al enviar la información", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                catch (Exception e) {
                    VerVisita.this.runOnUiThread(() -> {
                        VerVisita.this.scroll.setAlpha(1.0f);
                        VerVisita.this.loadingMemoriaTecnica.setVisibility(View.GONE);
                        Toast.makeText(this, "Hubo un error al enviar la información", Toast.LENGTH_SHORT).show();
                    });
                    e.printStackTrace();
                }
            });
            thread.start();
        });
        // The library crops the picture square and compresses it, then hands back an intent that
        // resultImageComentario launches. The lambda must return Unit because the library's
        // callback is a Kotlin function.
        this.btnSeleccionarImagenComentario.setOnClickListener(v -> ImagePicker.with(this).cropSquare().compress(200).createIntent(intent -> {
            this.resultImageComentario.launch(intent);
            return Unit.INSTANCE;
        }));
        // Assigned after the add-comment listener was set. This works because that listener reads
        // scroll only when clicked.
        this.scroll = this.findViewById(R.id.scroll);
        this.mapView = this.findViewById(R.id.map);
        // MapView does not follow the activity lifecycle on its own. Here onCreate and onResume
        // are forwarded at creation time, and onDestroy at destruction.
        MapsInitializer.initialize(this);
        // Receives the saved state so the map view can restore itself.
        this.mapView.onCreate(savedInstanceState);
        this.mapView.onResume();
        // onMapReady is called later, and may come before or after the detail reply.
        this.mapView.getMapAsync(this);
        ImageView transparentImageView = this.findViewById(R.id.transparent_image);
        // Keeps the scroll view from stealing touch gestures while the map is being dragged
        transparentImageView.setOnTouchListener((v, event) -> {
            // On down and move, the scroll view is told not to intercept, and false is returned so
            // the map underneath still gets the gesture. On up, interception is re-allowed.
            int action = event.getAction();
            // Trace: ACTION_DOWN and ACTION_MOVE fall through to the lines below and return false.
            // ACTION_UP re-allows interception and returns true. Any other action, such as a
            // cancel, returns true and leaves the scroll view's setting as it was.
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP) {
                    this.scroll.requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                if (action != MotionEvent.ACTION_MOVE) {
                    return true;
                }
            }
            this.scroll.requestDisallowInterceptTouchEvent(true);
            return false;
        });
        this.tvTecnico = this.findViewById(R.id.tv_tecnico2);
        this.tvFechaFin = this.findViewById(R.id.tv_fecha_fin);
        this.tvID = this.findViewById(R.id.tv_id);
        this.tvCliente = this.findViewById(R.id.tv_cliente);
        this.tvFecha = this.findViewById(R.id.tv_fecha);
        this.tvDescripcion = this.findViewById(R.id.tv_descripcion);
        this.tvDireccion = this.findViewById(R.id.tv_direccion);
        this.tvTipo = this.findViewById(R.id.tv_tipo);
        this.tvNumDocumento = this.findViewById(R.id.tv_num_documento);
        this.loading = this.findViewById(R.id.loading);
        this.btn_comenzar = this.findViewById(R.id.btn_comenzar);
        this.btn_atras = this.findViewById(R.id.btn_atras);
        this.recycler = this.findViewById(R.id.recycler_dispositivos);
        this.tv_empty = this.findViewById(R.id.tv_empty);
        this.btn_finalizar = this.findViewById(R.id.btn_finalizar);
        this.btn_atras.setOnClickListener((view) -> {
            VerVisita.this.finish();
        });
        // Asks for confirmation first. On the server's error "0" it stores the visit's fecha2 and
        // id in the default shared preferences, starts LocationService and closes this screen.
        this.btn_comenzar.setOnClickListener((view) -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Comenzar Visita");
            dialog.setMessage("¿Seguro que desea comenzar la visita?");
            dialog.setPositiveButton("Comenzar", (dialogInt, which) -> {
                this.loading.setVisibility(View.VISIBLE);
                new API("https://visitas-api.example/app2/comenzarVisitaWS.php", new API.Params(new API.Pair("TaskID", this.taskId)), (result) -> {
                    this.loading.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getString("error").equals("0")) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                            SharedPreferences.Editor editor = pref.edit();
                            // getLong throws JSONException when fecha2 is missing or info has no
                            // such key. The catch below turns that into the same error toast as a
                            // server failure.
                            editor.putLong("currentVisitaFecha", this.info.getLong("fecha2"));
                            editor.putString("currentVisitaId", this.taskId);
                            editor.apply();
                            Toast.makeText(VerVisita.this, "Visita Iniciada", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(VerVisita.this, LocationService.class);
                            this.startService(intent);
                            VerVisita.this.finish();
                        } else {
                            Toast.makeText(VerVisita.this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(VerVisita.this, "Hubo un error al actualizar la información", Toast.LENGTH_SHORT).show();
                    }
                }, this);
            });
            dialog.setNegativeButton("Cancelar", null);
            dialog.create().show();
        });
        // Stores the same preference pair as starting a visit, then opens the signature overlay.
        // If fecha2 cannot be read, the exception is caught before the overlay is shown, so it
        // stays hidden.
        this.btn_finalizar.setOnClickListener(v -> {
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("currentVisitaFecha", this.info.getLong("fecha2"));
                editor.putString("currentVisitaId", this.taskId);
                editor.apply();
                this.clFirmar.setVisibility(View.VISIBLE);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        });
        // Read after the listeners are set but before getDetails, which needs taskId. Both fields
        // are null if the extra is absent.
        this.hojatecnica = this.taskId = this.getIntent().getStringExtra("TaskID");
        this.getDetails();

        /*Eventos para Firma*/
        this.enviar_fotos = this.findViewById(R.id.enviar_fotos);
        this.enviar_fotos_inhabilitado = this.findViewById(R.id.enviar_fotos_inhabilitado);
        this.foto3 = this.findViewById(R.id.foto_3);
        this.listo = this.findViewById(R.id.guardar_firma);
        this.check = this.findViewById(R.id.check);
        this.layout_fotos = this.findViewById(R.id.layout_comenzar);
        this.paintView = this.findViewById(R.id.paintView_firma);
        this.borrar_firma = this.findViewById(R.id.borrar_firma);
        this.ocultar_lienzo = this.findViewById(R.id.ocultar_lienzo);
        this.firmar = this.findViewById(R.id.firmar);
        this.constraint_firma = this.findViewById(R.id.constraint_firma);
        this.firmar_inhabilitado = this.findViewById(R.id.firmar_inhabilitado);
        this.constraint2 = this.findViewById(R.id.constraint2);
        // A tap that reaches the overlay itself, rather than a child that handles it, closes the
        // overlay.
        this.clFirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerVisita.this.clFirmar.setVisibility(View.GONE);
            }
        });
        // Initial signing state: the canvas area is hidden and only the sign button shows.
        this.constraint2.setVisibility(View.INVISIBLE);
        this.firmar.setVisibility(View.VISIBLE);
        // With an empty path this only warns. Otherwise it hides the canvas and swaps the sign
        // button for a disabled copy that just shows a toast. No upload happens here.
        this.listo.setOnClickListener((v) -> {
            if (this.paintView.path.isEmpty()){
                this.alertDialog = new AlertDialog.Builder(this).create();
                this.alertDialog.setTitle("Atención");
                this.alertDialog.setMessage("No ha hecho ninguna firma");
                this.alertDialog.show();
            }else{
                this.constraint2.setVisibility(View.INVISIBLE);
                this.firmar.setVisibility(View.INVISIBLE);
                this.firmar_inhabilitado.setVisibility(View.VISIBLE);
                this.firmar_inhabilitado.setOnClickListener((v1) -> {
                    Toast.makeText(VerVisita.this,"Usted ya firmó",Toast.LENGTH_SHORT).show();
                });
            }
        });
        // Opens the canvas area and hides the button until the canvas is closed or the signature
        // is accepted.
        this.firmar.setOnClickListener((view) -> {
            this.constraint2.setVisibility(View.VISIBLE);
            this.firmar.setVisibility(View.INVISIBLE);
        });
        this.ocultar_lienzo.setOnClickListener((view) -> {
            this.constraint2.setVisibility(View.INVISIBLE);
            this.firmar.setVisibility(View.VISIBLE);
        });
        // Clears the drawing, so the empty-path checks warn again until something new is drawn.
        this.borrar_firma.setOnClickListener((view) -> {
            this.paintView.clearCanvas();
        });

        // Uploads the signature only when something has been drawn. With an empty path it shows
        // the same warning as the accept button.
        this.enviar_fotos.setOnClickListener((view) -> {
            Log.d("AQUI ESTA EL ERROR 1", "AQUIII");
            if (this.paintView.path.isEmpty()){
                Log.d("Si esta vacio", "el paintview");
                this.alertDialog = new AlertDialog.Builder(this).create();
                this.alertDialog.setTitle("Atención");
                this.alertDialog.setMessage("No ha hecho ninguna firma");
                this.alertDialog.show();
            }else{
                this.enviarFirma();
            }
        });

        /*FIN de Eventos para Firma*/

        /*Listener para opcion no cumplimiento*/
        this.btn_motivo_no_cumplimiento = this.findViewById(R.id.btn_motivo_no_cumplimiento);
        // The no-compliance form gets the id under the key "taskId", while this screen itself
        // reads "TaskID".
        this.btn_motivo_no_cumplimiento.setOnClickListener((v) -> {
            Intent intent = new Intent(VerVisita.this,FormularioNoCumplimiento.class);
            intent.putExtra("taskId", this.taskId);
            this.startActivity(intent);
        });
        /*FIN de Listener para opcion no cumplimiento*/
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("PRUEBAMAP", "OnMapReady");
        this.mMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.mMap.setTrafficEnabled(false);
        this.fMap = true;
        this.setupMap();
    }

    @Override
    protected void onDestroy() {
        this.mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Builds a fresh adapter and layout manager over the current memoriaTecnica list each time.
     * This keeps the display in step after getDetails swaps the list or after an add or delete
     * changes it. Delete requests from a row go to eliminarComentario.
     */
    private void setupMemoriaTecnica(){
        AdapterMemoriaTecnica.MemoriaTecnicaListener listener = (item) -> {
            this.eliminarComentario(item);
        };
        this.adapterMemoriaTecnica = new AdapterMemoriaTecnica(this.memoriaTecnica,this,listener);
        this.recyclerMemoriaTecnica.setAdapter(this.adapterMemoriaTecnica);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerMemoriaTecnica.setLayoutManager(layoutManager);
    }

    /**
     * Confirms, then posts VisitaId and ComentarioId. Only on error "0" is the item taken out of
     * the list and the adapter rebuilt. Any other reply, or an unparsable one, leaves the list as
     * it was and shows a toast.
     */
    private void eliminarComentario(MemoriaTecnica item){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Eliminar Comentario");
        builder.setMessage("¿Está seguro de eliminar este comentario de la memoria técnica?");
        builder.setPositiveButton("Aceptar", (dialog, which) -> {
            String comentarioId = item.id;
            this.scroll.setAlpha(0.5f);
            this.loadingMemoriaTecnica.setVisibility(View.VISIBLE);
            new API("https://visitas-api.example/app2/eliminarComentario.php", new API.Params(new API.Pair("VisitaId", this.hojatecnica), new API.Pair("ComentarioId", comentarioId)), (result) -> {
                this.loadingMemoriaTecnica.setVisibility(View.GONE);
                this.scroll.setAlpha(1.0f);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getString("error").equals("0")) {
                        Toast.makeText(this, "El comentario se eliminó correctamente", Toast.LENGTH_SHORT).show();
                        // Removes by object equality, so it relies on item being an element taken
                        // from this same list.
                        this.memoriaTecnica.remove(item);
                        this.setupMemoriaTecnica();
                    } else {
                        Toast.makeText(this, "Hubo un error al eliminar el comentario", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Hubo un error al eliminar el comentario", Toast.LENGTH_SHORT).show();
                }
            }, this);
        });
        builder.setNegativeButton("Cancelar", null);
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Returns until both gates are set. Whichever of onMapReady or setupView comes second moves
     * the camera to the visit at zoom 18 and adds a non-draggable marker. If lat or lng is
     * missing, the error is only logged and the map stays unplaced.
     */
    public void setupMap() {
        if (!this.fMap) {
            return;
        }
        if (!this.fConnection) {
            return;
        }
        Log.d("PRUEBAMAP", "SetupMap");
        try {
            double lat = this.info.getDouble("lat");
            double lng = this.info.getDouble("lng");
            this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18.0f));
            this.mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).draggable(false));
            Log.d("PRUEBAMAP", "ADD MARKER");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the screen from info. A visitaIniciada value of "1" shows the finish button and the
     * comment form. Any other value shows the start button and hides the memory section. A missing
     * key throws to getDetails, which closes the screen.
     */
    private void setupView() throws JSONException {
        if (this.info.getString("visitaIniciada").equals("1")) {
            this.btn_finalizar.setVisibility(View.VISIBLE);
            this.btn_comenzar.setVisibility(View.GONE);
            this.lblMemoriaTecnica.setVisibility(View.VISIBLE);
            this.cardAgregarComentario.setVisibility(View.VISIBLE);
        } else {
            this.btn_finalizar.setVisibility(View.GONE);
            this.btn_comenzar.setVisibility(View.VISIBLE);
            this.lblMemoriaTecnica.setVisibility(View.GONE);
            this.cardAgregarComentario.setVisibility(View.GONE);
        }
        this.tvID.setText(this.info.getString("id"));
        this.tvCliente.setText(this.info.getString("cliente"));
        this.tvFecha.setText(this.info.getString("fecha"));
        this.tvDescripcion.setText(this.info.getString("descripcion"));
        this.tvDireccion.setText(this.info.getString("direccion"));
        this.tvTipo.setText(this.info.getString("tipo"));
        this.tvNumDocumento.setText(this.info.getString("num_documento"));
        this.tvTecnico.setText(this.info.getString("tecnico"));
        this.tvFechaFin.setText(this.info.getString("fecha_fin"));
        ArrayList<DispositivoModel> lista = new ArrayList<DispositivoModel>();
        JSONArray dispositivos = this.info.getJSONArray("dispositivos");
        for (int i = 0; i < dispositivos.length(); i++) {
            JSONObject item = dispositivos.getJSONObject(i);
            String i_codigo = item.getString("codigo");
            String i_tipo = item.getString("tipo");
            // Each device keeps codigo, tipo and id, and the third constructor argument is always
            // null here.
            lista.add(new DispositivoModel(i_codigo, i_tipo, null, item.getString("id")));
        }
        // With zero devices the empty-list message replaces the list. The adapter is still set on
        // an empty list.
        if (dispositivos.length() == 0) {
            this.tv_empty.setVisibility(View.VISIBLE);
            this.recycler.setVisibility(View.INVISIBLE);
        } else {
            this.tv_empty.setVisibility(View.GONE);
            this.recycler.setVisibility(View.VISIBLE);
        }
        this.adapterDispositivos = new DispositivosAdapter(lista,this);
        this.recycler.setAdapter(this.adapterDispositivos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(layoutManager);
        // Covers the case where the map was ready before the details arrived.
        this.setupMap();
    }

    /**
     * Shows the spinner, requests the visit's details, then fills the view and the
     * technical-memory list. Any JSON error shows a toast and finishes the activity.
     */
    private void getDetails() {
        this.loading.setVisibility(View.VISIBLE);
        new API("https://visitas-api.example/app2/detalleVisitaTecnicoWS.php", new API.Params(new API.Pair("TaskID", this.taskId)), (result) -> {
            this.loading.setVisibility(View.GONE);
            this.fConnection = true;
            try {
                this.info = new JSONObject(result);
                // Runs before the memoriaTecnica array is parsed. If that array is missing, the
                // fields are filled, but the screen still closes through the catch block.
                this.setupView();

                // A new list replaces the old one, and setupMemoriaTecnica below points a new
                // adapter at it.
                this.memoriaTecnica = new ArrayList<>();
                JSONArray memoriaTecnicaJSON = this.info.getJSONArray("memoriaTecnica");
                for (int i = 0; i < memoriaTecnicaJSON.length(); i++) {
                    JSONObject item = memoriaTecnicaJSON.getJSONObject(i);
                    String i_id = item.getString("id");
                    String i_comentario = item.getString("comentario");
                    String i_fotoUrl = item.getString("fotoUrl");
                    String i_fecha = item.getString("fecha");
                    this.memoriaTecnica.add(new MemoriaTecnica(i_id, i_comentario, i_fecha, Uri.parse(i_fotoUrl)));
                }
                this.setupMemoriaTecnica();
            }
            catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Hubo un error al obtener la información de la visita", Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }, this);
    }

    /**
     * Captures the signature container's drawing cache, which includes the drawn path, copies it
     * into a bitmap and compresses it as JPEG at quality 90. The bytes are then uploaded. Any
     * exception is only logged, so the screen does not change on failure.
     */
    public void enviarFirma(){
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            this.constraint_firma.setDrawingCacheEnabled(true);
            this.constraint_firma.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(this.constraint_firma.getDrawingCache());
            bitmap.compress(Bitmap.CompressFormat.JPEG,90, baos);
            this.uploadFirmaToFirebase(baos.toByteArray());
        }catch(Exception e){
            e.printStackTrace();
            Log.d("Erroor al enviar firma", e.getMessage());
        }
    }

    /**
     * Opens the camera with request code 101, the same code onActivityResult checks for.
     */
    public void uploadImage(){
        try{
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            this.startActivityForResult(cameraIntent,101);
        }catch(Exception e){
            e.printStackTrace();
            Log.d("NOOOO",e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled captures, other request codes and empty data.
        if (resultCode == Activity.RESULT_OK && requestCode == 101 && data != null) {
            this.onCaptureImageResult(data);
        }
    }

    private void onCaptureImageResult(Intent data) {
        // Keeps the "data" extra, the small bitmap the camera intent returns, in thumbnail.
        thumbnail = (Bitmap) data.getExtras().get("data");
    }

    /**
     * Builds the object path from hojatecnica and i. For example, "57" and "2" give
     * "57/imagen2-visitaid-57.jpg". Success is only logged, and failure shows a toast.
     */
    private void uploadToFirebase(byte[] bb, String i){
        StorageReference sr = this.storageRef.child(this.hojatecnica+ "/"+ "imagen"+ i + "-visitaid-"+this.hojatecnica+ ".jpg");
        sr.putBytes(bb).addOnSuccessListener((taskSnapshot) -> {
            Log.d("Si se enviaron", "las fotos");
        }).addOnFailureListener((e) -> {
            Toast.makeText(this,"Error al enviar las fotos", Toast.LENGTH_SHORT).show();
        });
    }
    /**
     * Stores the signature at "<id>/visitaid-<id>.jpg", for example "57/visitaid-57.jpg". On
     * success it locks the sign and send buttons and opens LlenarVisita. On failure it only shows
     * a toast and leaves the buttons active, so another send can be tried.
     */
    private void uploadFirmaToFirebase(byte[] bb){
        StorageReference sr = this.storageRef.child(this.hojatecnica+ "/"+ "visitaid-"+this.hojatecnica+ ".jpg");
        sr.putBytes(bb).addOnSuccessListener((taskSnapshot) -> {
            Log.d("Si se envio", "la firma");
            Toast.makeText(this,"Se envió la firma con éxito",Toast.LENGTH_SHORT).show();
            this.constraint2.setVisibility(View.INVISIBLE);
            this.firmar.setVisibility(View.INVISIBLE);
            this.firmar_inhabilitado.setVisibility(View.VISIBLE);
            this.check.setVisibility(View.VISIBLE);
            this.firmar_inhabilitado.setOnClickListener((v) -> {
                Toast.makeText(VerVisita.this,"Usted ya firmó",Toast.LENGTH_SHORT).show();
            });

            this.enviar_fotos.setVisibility(View.INVISIBLE);
            this.enviar_fotos_inhabilitado.setVisibility(View.VISIBLE);
            this.enviar_fotos_inhabilitado.setOnClickListener((v) -> {
                Toast.makeText(VerVisita.this,"Ya se envió",Toast.LENGTH_SHORT).show();
            });
            /*
            * Redireccionar*/
            this.clFirmar.setVisibility(View.GONE);
            Intent intent = new Intent(VerVisita.this, LlenarVisita.class);
            intent.putExtra("TaskID", this.taskId);
            // Hands the whole detail JSON to the next screen as a string. It is the same info
            // object loaded by getDetails.
            intent.putExtra("Info", this.info.toString());
            this.startActivity(intent);

            // Closes this screen so that going back from LlenarVisita does not return to the
            // signature step.
            this.finish();
        }).addOnFailureListener((e) -> {
            Toast.makeText(this,"Error al enviar la firma", Toast.LENGTH_SHORT).show();
        });
    }
}
