// Stand-in for the Google Maps SDK (play-services-maps): a map needs Google Play services on a device.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the in-memory map; getIcon (not in the real API) gives the image it shows. */
public final class Marker {

    private final String id;
    private final List<Marker> map;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(String id, MarkerOptions options, List<Marker> map) {
        this.id = id;
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
