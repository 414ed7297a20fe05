// Stand-in for the Google Maps SDK (play-services-maps): a map needs Google Play services on a device.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a new centre, a new zoom, or both (null/NaN keep the current value). */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
