// Stand-in for the Google Maps SDK (play-services-maps): a map needs Google Play services on a device.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator, 256 px tiles: the camera's centre sits in the middle of the map view, one zoom
 * step doubles the scale.
 */
public final class Projection {

    private final LatLng center;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng center, float zoom, int width, int height) {
        this.center = center;
        this.worldSize = 256 * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) - x(center.longitude) + width / 2.0),
                (int) Math.round(y(location.latitude) - y(center.latitude) + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = x(center.longitude) + point.x - width / 2.0;
        double y = y(center.latitude) + point.y - height / 2.0;
        double lng = x / worldSize * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(lat, lng);
    }

    private double x(double lng) {
        return (lng + 180) / 360 * worldSize;
    }

    private double y(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * worldSize;
    }
}
