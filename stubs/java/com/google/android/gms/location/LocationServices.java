/*
 * Stand-in for Google Play services' location API (play-services-location). The real client only
 * forwards to the Google Play services app, which no machine here has; this one hands on to
 * Android's LocationManager and its GPS provider.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
