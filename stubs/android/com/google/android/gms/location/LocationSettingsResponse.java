// Stand-in for Google Play services' location settings response: the answer when location is on.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
