// Stand-in for Google Play services' FusedLocationProviderClient: hands on to the platform
// LocationManager's GPS provider. Only the members MainActivity calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    // Each fix goes to the callback on the given looper, until the request's number of updates
    // is reached.
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, new LocationListener() {
            private int zbyva = request.numUpdates;

            @Override
            public void onLocationChanged(Location location) {
                if (--zbyva <= 0) {
                    locationManager.removeUpdates(this);
                }
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        }, looper);
    }
}
