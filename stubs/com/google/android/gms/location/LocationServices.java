/*
 * Stand-in for Google Play services' LocationServices (the fused location provider is a device
 * service, not served).
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
