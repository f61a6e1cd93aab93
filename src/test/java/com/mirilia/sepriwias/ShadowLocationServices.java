/*
 * Replaces LocationServices' factory methods under Robolectric so that each fused client is a
 * dynamic proxy. Calls to the proxy complete at once, and the registered callback is kept where
 * tests can call it.
 */
package com.mirilia.sepriwias;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/** Google Play services' part, absent on this host: keeps the callback the app registers, for the tests to call. */
@Implements(LocationServices.class)
public class ShadowLocationServices {
    /**
     * Static, so the app and the tests share it; it is null when no callback is registered.
     */
    static LocationCallback callback;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return getFusedLocationProviderClient((Context) activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        // A call to requestLocationUpdates with the callback as its second argument records it.
        // Removal clears it only when it is the same callback. Every method returns a completed
        // Task with a null result.
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates")) callback = (LocationCallback) args[1];
                    else if (method.getName().equals("removeLocationUpdates") && args[0] == callback) callback = null;
                    return Tasks.forResult(null);
                });
    }
}
