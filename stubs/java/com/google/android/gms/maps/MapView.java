// Stand-in for the Google Maps SDK (play-services-maps): a map needs Google Play services on a device.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }
}
