// Stand-in for the Google Maps SDK (play-services-maps): a map needs Google Play services on a device.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
