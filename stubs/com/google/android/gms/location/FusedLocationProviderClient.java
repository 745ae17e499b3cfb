/*
 * Stand-in for Google Play services' FusedLocationProviderClient (the fused location provider is a
 * device service, not served): the current location is answered by Android's LocationManager, GPS
 * for high accuracy (priority 100) and the network otherwise, as a Play services Task.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private static final int PRIORITY_HIGH_ACCURACY = 100;
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // The cancellation token is ignored here, unlike Play services, where cancelling the token
        // cancels the location request.
        manager.getCurrentLocation(provider, null, context.getMainExecutor(), source::trySetResult);
        return source.getTask();
    }
}
