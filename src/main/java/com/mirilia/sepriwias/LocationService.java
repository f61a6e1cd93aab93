/*
 * Foreground service that, during one visit, uploads accurate location fixes to a web endpoint and
 * counts down to the visit's end in its ongoing notification. onStartCommand posts the
 * notification and then either starts a visit or, for an intent carrying any action, ends it. A
 * start runs iniciarVisita, which registers the location callback and then calls iniciarTimer. The
 * visit's id and end time are read from the default SharedPreferences keys currentVisitaId and
 * currentVisitaFecha, which limpiarVisita removes. The static finalizar flag links finalizarVisita
 * to the callback, which unregisters itself once the flag is set.
 */
package com.mirilia.sepriwias;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.mirilia.sepriwias.Helper.API;

import java.util.Date;

public class LocationService extends Service {
    private final String TAG = "LocationService";
    /**
     * Static flag read by each location callback; when true, the next fix unregisters the callback
     * instead of uploading. iniciarVisita resets it to false.
     */
    private static boolean finalizar = false;
    private final int NOTIFICATION_ID = 12302;
    LocationCallback locationCallback = null;
    /**
     * Static, and set only when a visit starts, so the timer's end stops the start that began
     * the visit. A stop request stops with its own, the latest, start id.
     */
    private static int startID;
    /**
     * Stays null when iniciarVisita returns early or the stored end time has passed, which is why
     * the stop branch checks it.
     */
    private CountDownTimer timer;
    private NotificationManager notificationManager;
    /**
     * Kept so onTick can change only the countdown text and re-post under NOTIFICATION_ID, which
     * replaces the notification rather than adding one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Alarm tone played when the countdown ends; stopped five seconds later if still playing.
     */
    Ringtone ringtone;
    public LocationService(){
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "OnStartCommand");
        String NOTIFICATION_CHANNEL_ID = "RondaClassMiriLiaID";
        String NOTIFICATION_CHANNEL_NAME = "RondaClassDemo";

        Intent notificationIntent = new Intent(this, Splash.class);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0; creating one again with an existing
        // id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }
        Notification notification = (notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Visita Demo Tech")
                .setContentText("Visita Inciada.\nTiempo para finalizar la visita: 00:00:00")
                .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(contentIntent).setOngoing(true)).build();

        // Posted before the branch below, so a stop request also shows the notification briefly
        // before stopForeground removes it.
        startForeground(NOTIFICATION_ID,notification);
        // A null intent, as when the system restarts a sticky service, is handled like a plain
        // start.
        if(intent != null){
            // Any action on the intent is a request to end the visit
            if(intent.getAction() != null){
                // stopSelfResult stops only if startId is the newest start; the rest runs
                // regardless, cancelling the countdown, removing the notification, setting the
                // flag and clearing the stored visit.
                stopSelfResult(startId);
                if(timer != null) timer.cancel();
                stopForeground(true);
                finalizarVisita();
                limpiarVisita(this);
            }else{
                startID = startId;
                iniciarVisita(this);
            }
        }else{
            startID = startId;
            iniciarVisita(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @SuppressLint("MissingPermission")
    public void iniciarVisita(Context ctx){
        // Without fine location permission no callback or timer is set up, so the notification
        // keeps showing 00:00:00.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG,"SinPermisos");
            return;
        }
        finalizar = false;
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult){
                super.onLocationResult(locationResult);
                if(locationResult.getLocations().size() > 0){
                    int latestLocationIndex = locationResult.getLocations().size() - 1;
                    // Fixes with an accuracy radius above 50 m are dropped during a visit; once
                    // finalizar is set any fix passes, so the else branch can unregister.
                    if(locationResult.getLocations().get(latestLocationIndex).getAccuracy() > 50 && !finalizar) return;
                    double latitud = locationResult.getLocations().get(latestLocationIndex).getLatitude();
                    double longitude = locationResult.getLocations().get(latestLocationIndex).getLongitude();
                    if(!finalizar){
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LocationService.this);
                        String username = pref.getString("usuario","");
                        // Defaults to "0" when no visit id is stored, for example after
                        // limpiarVisita has cleared it.
                        String currentVisitaId = pref.getString("currentVisitaId","0");
                        // Each accepted fix is posted with the stored user name, empty if none,
                        // and the visit id; the response is only logged.
                        new API("https://service.example/app2/guardarUbicacionWS.php",
                                new API.Params(
                                        new API.Pair("Latitud",latitud),
                                        new API.Pair("Longitud",longitude),
                                        new API.Pair("Usuario",username),
                                        new API.Pair("VisitaId",currentVisitaId)
                                ), result -> {
                            Log.d(TAG,"guardarUbicacion: " + result);
                        },LocationService.this);
                    }else{
                        Log.d(TAG,"Finalizar");
                        // The callback removes itself here, which is how the finalizar flag takes
                        // effect when limpiarVisita has not already removed it.
                        LocationServices.getFusedLocationProviderClient(ctx).removeLocationUpdates(this);
                    }
                }
            }
        };
        // onStartCommand runs on the main thread, so Looper.myLooper() is the main looper and
        // callbacks arrive there.
        LocationServices.getFusedLocationProviderClient(ctx).requestLocationUpdates(locationRequest,
                locationCallback, Looper.myLooper());
        iniciarTimer();
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunningInForeground(Context context) {
        Class<?> serviceClass = LocationService.class;
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }

            }
        }
        return false;
    }
    private void iniciarTimer() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // 0 when no end time is stored, which makes difference negative so no countdown starts.
        long targetTime = pref.getLong("currentVisitaFecha",0);
        Log.d(TAG,"time" + targetTime);
        Log.d(TAG,"TargetTime" + new Date(targetTime));

        long currentTime = new Date().getTime();
        // For an end time 90 minutes ahead, difference is 5,400,000 ms and the timer ticks each
        // second for that long.
        long difference = targetTime - currentTime;
        Log.d(TAG,"CurrentTime: " + currentTime + " - targetTime: " + targetTime + " difference: " + difference);
        // A past end time starts no countdown; the service and its uploads keep running until a
        // stop request.
        if(difference < 0) return;
        timer = new CountDownTimer(difference,1000){
            @SuppressLint("DefaultLocale")
            @Override
            public void onTick(long l) {
                // For l = 3,725,400 ms: secs 3725, horas 1, mins 2, secs 5, shown as 01:02:05.
                long secs = l / 1000;
                long mins = secs % 3600 / 60;
                long horas = secs / 3600;
                secs = secs % 60;
                String text = String.format("%02d:%02d:%02d",horas,mins,secs);
                notificationBuilder.setContentText("Visita Inciada.\nTiempo para finalizar la visita: "+text);
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }

            @Override
            public void onFinish() {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                ringtone.play();
                // The cleanup waits 5 seconds so the alarm is heard before the service stops.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    stopSelfResult(startID);
                    stopForeground(true);
                    finalizarVisita();
                    limpiarVisita(LocationService.this);
                    if(ringtone != null && ringtone.isPlaying()){
                        ringtone.stop();
                    }
                }, 5000);
            }
        }.start();
    }
    /**
     * Unregisters the callback at once rather than waiting for the next fix, then removes both
     * visit keys; an exception is printed and swallowed, keeping whatever was done before it.
     */
    private void limpiarVisita(Context ctx) {
        try{
            if(locationCallback != null){
                LocationServices.getFusedLocationProviderClient(ctx).removeLocationUpdates(locationCallback);
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("currentVisitaFecha");
            editor.remove("currentVisitaId");
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Only sets the flag. The callback is removed on the next location result or in
     * limpiarVisita.
     */
    public static void finalizarVisita(){
        finalizar = true;
    }



}
