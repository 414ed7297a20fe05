// Stand-in for the com.mautibla.utils helper library (not served by any registry): only what the app calls.
package com.mautibla.utils.bitmaps;

import android.content.Context;

public class ImageWorker {

    protected final Context context;
    protected boolean fadeInBitmap = true;

    protected ImageWorker(Context context) {
        this.context = context;
    }

    public void setImageFadeIn(boolean fadeIn) {
        fadeInBitmap = fadeIn;
    }
}
