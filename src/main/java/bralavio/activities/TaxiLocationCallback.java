/*
 * Handles location updates for MapActivity and works directly on its fields lastLocation,
 * rotation, map and myLocationMarker. On each fix it turns the camera when the position has moved
 * past a small threshold. It then stores the fix and adds or moves the marker on the map.
 */
package bralavio.activities;

import bralavio.R;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

class TaxiLocationCallback extends LocationCallback {
    private final MapActivity activity;

    TaxiLocationCallback(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null) {
            return;
        }
        // The camera turns only when a previous fix exists and latitude or longitude changed by
        // more than 8.0E-5 degrees. Smaller jitter leaves the bearing unchanged. The bearing runs
        // from the previous fix to the new one, and the camera is centred on the previous
        // position.
        if (activity.lastLocation != null && (Math.abs(locationResult.getLastLocation().getLatitude() - activity.lastLocation.getLatitude()) > 8.0E-5d || Math.abs(locationResult.getLastLocation().getLongitude() - activity.lastLocation.getLongitude()) > 8.0E-5d)) {
            activity.rotation = activity.rotationTaxi(activity.lastLocation, locationResult.getLastLocation());
            activity.rotarCamara(activity.rotation, new LatLng(activity.lastLocation.getLatitude(), activity.lastLocation.getLongitude()));
        }
        activity.lastLocation = locationResult.getLastLocation();
        LatLng position = new LatLng(activity.lastLocation.getLatitude(), activity.lastLocation.getLongitude());
        // Before onMapReady only the fix is kept: onMapReady centres on it and the next fix adds
        // the marker.
        if (activity.map == null) {
            return;
        }
        if (activity.myLocationMarker == null) {
            // The marker is created once, with a fixed 180-degree icon rotation, and the camera
            // zooms to 15. Later fixes only move it.
            activity.myLocationMarker = activity.map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_marker)).rotation(180.0f).position(position));
            activity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));
        } else {
            activity.myLocationMarker.setPosition(position);
        }
    }
}
