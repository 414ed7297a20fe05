package uy.ixtera.multimedios.utils;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * A route drawn on the map from one point to another. No directions service is reached: the
 * route is the straight line between the two points, so it needs no network.
 */
public class Route {

    private static final float WIDTH_DP = 6f;

    private Polyline polyline;

    /**
     * Replaces any route this object drew before. withIndications and language would ask a
     * directions service for spoken/written steps; a straight line has none, so they are not
     * used. Does nothing when the map or a point is missing.
     */
    public void drawRoute(GoogleMap map, Context context, LatLng from, LatLng to, boolean withIndications, String language) {
        clearRoute();
        if (map == null || from == null || to == null) {
            return;
        }
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
        polyline = map.addPolyline(new PolylineOptions()
                .add(from, to)
                .width(WIDTH_DP * density)
                .color(Color.rgb(33, 150, 243))
                .geodesic(true));
    }

    public void clearRoute() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }
}
