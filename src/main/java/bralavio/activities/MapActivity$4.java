package bralavio.activities;

import bralavio.R;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Receives location updates for MapActivity, turning the camera when the position changes and
 * keeping a single taxi marker on the current position.
 */
class MapActivity$4 extends LocationCallback {
    final MapActivity this$0;

    MapActivity$4(MapActivity mapActivity) {
        this$0 = mapActivity;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // A null result is ignored, so lastLocation and the marker stay as they were.
        if (locationResult == null) {
            return;
        }
        // Turns the camera only after a previous fix exists and the move exceeds 8.0E-5 degrees in
        // latitude or longitude (about 9 m of latitude), so jitter below that leaves the camera
        // still.
        if (this$0.lastLocation != null && (Math.abs(locationResult.getLastLocation().getLatitude() - this$0.lastLocation.getLatitude()) > 8.0E-5d || Math.abs(locationResult.getLastLocation().getLongitude() - this$0.lastLocation.getLongitude()) > 8.0E-5d)) {
            // Must run before lastLocation is overwritten below, since it compares the previous
            // fix with the new one.
            this$0.rotation = this$0.rotationTaxi(this$0.lastLocation, locationResult.getLastLocation());
            this$0.rotarCamara(this$0.rotation, new LatLng(this$0.lastLocation.getLatitude(), this$0.lastLocation.getLongitude()));
        }
        this$0.lastLocation = locationResult.getLastLocation();
        LatLng position = new LatLng(this$0.lastLocation.getLatitude(), this$0.lastLocation.getLongitude());
        // Before onMapReady only the fix is kept: onMapReady centres on it and the next fix adds
        // the marker.
        if (this$0.map == null) {
            return;
        }
        // The marker is created once, on the first fix, with a 180 degree rotation and a zoom to
        // 15. Later fixes only move it.
        if (this$0.myLocationMarker == null) {
            MapActivity mapActivity = this$0;
            mapActivity.myLocationMarker = mapActivity.map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_marker)).rotation(180.0f).position(position));
            this$0.map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));
        } else {
            this$0.myLocationMarker.setPosition(position);
        }
    }
}
