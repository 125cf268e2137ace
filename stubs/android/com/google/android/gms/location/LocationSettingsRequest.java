// Stand-in for Google Play services' location settings request: SettingsClient only checks the GPS provider.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        /** Every request needs the GPS provider, which is all SettingsClient checks. */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
