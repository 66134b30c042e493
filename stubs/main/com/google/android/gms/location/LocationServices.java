// Stand-in for Google Play services' LocationServices: the fused location provider is a service of the
// Play services app on a device, which can't be had here. Only the members MainActivity calls.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
