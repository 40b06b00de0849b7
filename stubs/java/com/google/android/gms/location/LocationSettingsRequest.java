/*
 * Stand-in for Google Play services' location settings request. The settings check asks only
 * whether the GPS provider is on, so the requests added need not be kept.
 */
package com.google.android.gms.location;

public class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
