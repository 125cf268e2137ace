/*
 * Decodes an encoded polyline string into LatLng points. Each point is stored as latitude and
 * longitude deltas, which are added to running totals and scaled by 1e-5. An empty string gives an
 * empty list. A truncated string throws when charAt runs past the end.
 */
package bralavio.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapDirections {

    public static List<LatLng> decodePolyline(String encoded) {

        List<LatLng> track = new ArrayList<>();
        int index = 0;
        int lat = 0, lng = 0;

        while (index < encoded.length()) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // Each character minus 63 holds 5 data bits. Bit 0x20 means another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit holds the sign: result 3 gives ~1 = -2, and result 2 gives 1.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // The totals are in 1e-5 degrees, so 3850000 becomes 38.5.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            track.add(p);
        }

        return track;
    }

}
