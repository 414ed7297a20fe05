// Stand-in for the Google Maps SDK (play-services-maps): a map needs Google Play services on a device.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the in-memory map. */
public final class Polyline {

    private final List<Polyline> map;
    private final List<LatLng> points;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
