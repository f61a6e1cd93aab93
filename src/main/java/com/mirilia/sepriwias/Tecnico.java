/*
 * Technician screen that pages through the user's visits from a web endpoint and shows a countdown
 * to the end of the current visit. When the switch is turned on, it sends one location fix to an
 * on-duty endpoint. onCreate wires the views and asks for the current visit, while onStart loads
 * the page at offset pag. A visit in progress is stored in the default SharedPreferences under
 * currentVisitaId and currentVisitaFecha, which LocationService reads when getCurrentVisit starts
 * it; both countdowns clear those keys when they end. Turning the switch on passes through the
 * permission request to getCoordenada, which hands its fix to BackgroundLogin.
 */
package com.mirilia.sepriwias;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.mirilia.sepriwias.Adapters.AdapterTecnico;
import com.mirilia.sepriwias.Helper.API;
import com.mirilia.sepriwias.Models.VisitaModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tecnico extends AppCompatActivity {
    public double latitud, longitud;
    TextView tv_switch, tv_empty, tvTime, tvCliente;
    CardView cardCounter;
    RecyclerView recycler;
    AdapterTecnico adapter;
    SwitchCompat aSwitch;
    ImageButton btnAtras, btn_next, btn_prev;
    ProgressBar loading;
    LinearLayout layout_pag;
    /**
     * pag is the offset of the first row requested and moves by limit per page, as 0, 15, 30.
     */
    int pag = 0, limit = 15;
    String visitaId,visitaCliente;
    /**
     * End of the current visit in milliseconds since the epoch, the unit of Date().getTime().
     */
    long visitaFecha;
    CountDownTimer timer;
    public static final int REQUEST_CODE = 1;

    @SuppressLint({"MissingPermission", "UseSwitchCompatOrMaterialCode"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tecnico);
        btnAtras = findViewById(R.id.btn_atras);
        recycler = findViewById(R.id.recycler_lista);
        loading = findViewById(R.id.loading);
        tv_empty = findViewById(R.id.tv_empty);
        btn_prev = findViewById(R.id.btn_prev);
        btn_next = findViewById(R.id.btn_next);
        layout_pag = findViewById(R.id.layout_pag);
        tvTime = findViewById(R.id.tv_time);
        cardCounter = findViewById(R.id.card_counter);
        tvCliente = findViewById(R.id.tv_cliente);


        btnAtras.setOnClickListener(v -> {
            //ATRAS OutPut/////////////
            Intent intent = new Intent(Tecnico.this, Login.class);
            startActivity(intent);
            // finish removes this screen so Back from Login does not return to it.
            finish();
        });

        // The pager starts hidden; each listaVisitas response sets the buttons' alpha and enabled
        // state.
        btn_next.setAlpha(0f);
        btn_prev.setAlpha(0f);
        layout_pag.setVisibility(View.GONE);
        btn_next.setOnClickListener(v -> {
            // Taps are ignored while the progress bar shows a request in flight.
            if (loading.getVisibility() == View.VISIBLE) return;
            pag += limit;
            listaVisitas();
        });
        btn_prev.setOnClickListener(v -> {
            if (loading.getVisibility() == View.VISIBLE) return;
            pag -= limit;
            listaVisitas();
        });
        //initialize switch en linea fuera de linea
        tv_switch = findViewById(R.id.tv_switch1);
        aSwitch = findViewById(R.id.switch1);
        // b is the new checked state. Turning it off only changes the label; getCoordenada's
        // updates already end after their first fix.
        aSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // On this path only the permission dialog is shown; onRequestPermissionsResult
                    // calls getCoordenada once it is granted.
                    ActivityCompat.requestPermissions(Tecnico.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
                } else {
                    getCoordenada();
                }
            } else {
                tv_switch.setText("Fuera de linea");
            }
        });
        // Runs once per creation, while the list reloads in onStart each time the screen returns.
        getCurrentVisit();

    }

    @Override
    protected void onStart() {
        super.onStart();
        listaVisitas();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the first permission for REQUEST_CODE proceeds; a denial leaves the
        // switch on and the label unchanged.
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCoordenada();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops onTick from writing to the views after the activity is gone.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    private void listaVisitas() {
        loading.setVisibility(View.VISIBLE);
        // Sends offset, page size and user name; the response carries this page's visitas array
        // and the total count, as a string.
        new API("https://service.example/app2/listaTecnicoWS.php",
                new API.Params(
                        new API.Pair("pag",pag),
                        new API.Pair("limit",limit),
                        new API.Pair("username",MyApplication.username)
                ),
                result -> {
            loading.setVisibility(View.GONE);
            try {
                JSONObject res = new JSONObject(result);
                JSONArray arr = res.getJSONArray("visitas");
                int count = Integer.parseInt(res.getString("count"));
                boolean next = false, prev = false;
                // With count 40 and limit 15: at pag 15, 30 < 40 so next shows; at pag 30, 45 is
                // not below 40, so next hides.
                if(pag+limit < count){
                    next = true;
                    btn_next.setAlpha(1f);
                }else
                    btn_next.setAlpha(0f);

                // prev shows only when stepping back keeps the offset at 0 or above, so the button
                // never makes pag negative.
                int prev_pag = pag - limit;
                if(prev_pag >= 0){
                    prev = true;
                    btn_prev.setAlpha(1f);
                }else
                    btn_prev.setAlpha(0f);
                btn_next.setEnabled(next);
                btn_prev.setEnabled(prev);

                // The pager row hides only when both buttons are hidden, as when every visit fits
                // on one page.
                if(btn_next.getAlpha() == 0f && btn_prev.getAlpha() == 0f)
                    layout_pag.setVisibility(View.GONE);
                else
                    layout_pag.setVisibility(View.VISIBLE);

                ArrayList<VisitaModel> lista = new ArrayList<>();
                for (int i=0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    String i_id = item.getString("id");
                    String i_cliente = item.getString("cliente");
                    String i_fecha = item.getString("fecha");
                    lista.add(new VisitaModel(i_id,i_cliente,i_fecha));
                }

                // The empty state follows the total count, not this page's length.
                if(count == 0) {
                    tv_empty.setVisibility(View.VISIBLE);
                    recycler.setVisibility(View.GONE);
                } else {
                    tv_empty.setVisibility(View.GONE);
                    recycler.setVisibility(View.VISIBLE);
                }
                // A new adapter and layout manager replace the previous list on each load; this is
                // the activity, since lambdas keep the enclosing this.
                adapter = new AdapterTecnico(lista,this);
                recycler.setAdapter(adapter);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
                recycler.setLayoutManager(layoutManager);
            } catch (JSONException e) {
                // A parse failure stops the update where it happened and shows a toast; pager
                // state set before that point remains.
                e.printStackTrace();
                Toast.makeText(this,"Hubo un error al enlistar las visitas",Toast.LENGTH_SHORT).show();
            }
        },this);
    }
    /**
     * Asks the server whether this user has a visit in progress. When visita is "1", the client,
     * id and end time are shown, stored for LocationService and counted down. The service is then
     * started unless it already runs in the foreground. Any other value or a parse error hides the
     * card and removes the stored keys.
     */
    private void getCurrentVisit() {
        new API("https://service.example/app2/getCurrentVisitWS.php",
                new API.Params(
                        new API.Pair("Usuario",MyApplication.username)
                ),
                result -> {
            // All branches record their changes in one editor, which is applied at the end of the
            // callback; a started visit applies its keys earlier, before startCounter.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            loading.setVisibility(View.GONE);
            try {
                JSONObject res = new JSONObject(result);
                if(res.getString("visita").equals("1")){
                    cardCounter.setVisibility(View.VISIBLE);
                    visitaCliente = res.getString("cliente");
                    // Read as a long in milliseconds since the epoch, compared with
                    // Date().getTime() here and in the service.
                    visitaFecha = res.getLong("fecha");
                    tvCliente.setText(visitaCliente);
                    visitaId = res.getString("id");
                    // The service reads these two keys when it starts. They are applied before
                    // startCounter, which clears them again when the visit has already ended.
                    editor.putLong("currentVisitaFecha",visitaFecha);
                    editor.putString("currentVisitaId",visitaId);
                    editor.apply();
                    startCounter();
                    // Skips the start when the service already runs in the foreground; each plain
                    // start registers another location callback and countdown in the service.
                    if(!LocationService.isServiceRunningInForeground(this)) {
                        Intent intent = new Intent(this, LocationService.class);
                        // No action is set, which LocationService treats as a visit start.
                        startService(intent);
                    }
                }else{
                    // Any value other than "1" means no visit in progress.
                    cardCounter.setVisibility(View.GONE);
                    editor.remove("currentVisitaFecha");
                    editor.remove("currentVisitaId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                cardCounter.setVisibility(View.GONE);
                editor.remove("currentVisitaFecha");
                editor.remove("currentVisitaId");
            }
            editor.apply();
        },this);
    }

    /**
     * Counts down from now to visitaFecha, writing the remaining time to tvTime each second. An
     * end time already past hides the card and removes the stored keys at once instead of starting
     * a timer.
     */
    private void startCounter() {
        long targetTime = visitaFecha;
        long currentTime = new Date().getTime();
        long difference = targetTime - currentTime;
        if(difference < 0){
            cardCounter.setVisibility(View.GONE);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("currentVisitaFecha");
            editor.remove("currentVisitaId");
            editor.apply();
            return;
        }
        timer = new CountDownTimer(difference, 1000) {
            @SuppressLint("DefaultLocale")
            @Override
            public void onTick(long l) {
                // For l = 59,999 ms: secs 59, mins 0, horas 0, shown as 00:00:59, since integer
                // division drops the partial second.
                long secs = l / 1000;
                long mins = secs % 3600 / 60;
                long horas = secs / 3600;
                secs = secs % 60;
                String text = String.format("%02d:%02d:%02d",horas,mins,secs);
                tvTime.setText(text);
            }

            @Override
            public void onFinish() {
                // The keys are cleared here and by the service's own timer, whichever ends first.
                cardCounter.setVisibility(View.GONE);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Tecnico.this);
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("currentVisitaFecha");
                editor.remove("currentVisitaId");
                editor.apply();
            }
        }.start();
    }

    @SuppressLint("MissingPermission")
    private void getCoordenada() {
        try {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(3000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The check comes after the request is built, so without permission this only logs and
            // returns.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("mensaje", "no tiene permiso");
                return;
            }
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(locationRequest, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // Removed before the result is read, so even an empty result ends the updates,
                    // leaving the label unchanged.
                    LocationServices.getFusedLocationProviderClient(Tecnico.this)
                            .removeLocationUpdates(this);
                    if (locationResult.getLocations().size() > 0) {
                        int latestLocationIndex = locationResult.getLocations().size() - 1;
                        latitud = locationResult.getLocations().get(latestLocationIndex).getLatitude();
                        longitud = locationResult.getLocations().get(latestLocationIndex).getLongitude();

                        BackgroundLogin backgroundLogin = new BackgroundLogin();
                        // doInBackground reads only indices 1 and 2; the first argument is not
                        // used.
                        backgroundLogin.execute("dashboard",String.valueOf(latitud),String.valueOf(longitud));

                            Log.d("LATITUD",String.valueOf(latitud));
                            Log.d("LONGITUD",String.valueOf(longitud));

                        tv_switch.setText("En linea");
                    }
                }
            }, Looper.myLooper());
        } catch (Exception ex) {
            // Failures to build or register the request are printed to standard output and the
            // switch stays on.
            System.out.println("Error es :" + ex);
        }
    }
    /**
     * Sends a pair of coordinates to the on-duty endpoint on a background thread and logs the
     * response. Being a static nested class, it holds no reference to the activity.
     */
    public static class BackgroundLogin extends AsyncTask<String,Void,String> {
        BackgroundLogin() {
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String latitud = params[1];
            String longitud = params[2];


            // Stored in MyApplication's static fields, then read back to build the query.
            MyApplication.latitud = latitud;
            MyApplication.longitud = longitud;
            // Only the user name is encoded, with Uri.encode; the coordinates go in as the strings
            // from String.valueOf.
            String login_url = "https://app2.service.example/onduty.php?username=" + Uri.encode(MyApplication.username) + "&lat=" + MyApplication.latitud + "&lon=" + MyApplication.longitud ;


            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(API.url(login_url));
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // POST, with the coordinates in the query string as well as in the body written
                // below.
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                String post_data = URLEncoder.encode("&t=", "UTF-8") + "=" + " " + "123" + URLEncoder.encode(latitud, "UTF-8") + " " + "&" + " " + URLEncoder.encode("&test=", "UTF-8") + "=" + " " + "1234" + URLEncoder.encode(longitud, "UTF-8");

                Log.d("UBICACION ENVIADA: ",post_data);
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = httpURLConnection.getInputStream();
                // The response is decoded as ISO-8859-1 and its lines joined with no separator.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                bufferedReader.close();
                inputStream.close();
                return result.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs after both the return and the catch, so the connection is released either
                // way.
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null)
                Log.d("RESULTADO",result);
        }
    }
}
