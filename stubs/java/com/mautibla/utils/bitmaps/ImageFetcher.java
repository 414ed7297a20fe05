// Stand-in for the com.mautibla.utils helper library (not served by any registry): only what the app calls.
package com.mautibla.utils.bitmaps;

import androidx.fragment.app.FragmentActivity;

/**
 * An ImageWorker sized to the given width and height in pixels.
 */
public class ImageFetcher extends ImageWorker {

    protected final int imageWidth;
    protected final int imageHeight;

    public ImageFetcher(FragmentActivity activity, int imageWidth, int imageHeight) {
        super(activity);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }
}
