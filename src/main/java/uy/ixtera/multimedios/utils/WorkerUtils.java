/*
 * Builds a new ImageWorker for promo images each call: an ImageFetcher sized to the promo width
 * and height dimensions in pixels, with image fade-in turned off.
 */
package uy.ixtera.multimedios.utils;

import androidx.fragment.app.FragmentActivity;

import com.mautibla.utils.bitmaps.ImageFetcher;
import com.mautibla.utils.bitmaps.ImageWorker;

import uy.ixtera.multimedios.R;

public class WorkerUtils {

    public static ImageWorker getWorkerPromo(FragmentActivity act) {
        int width = act.getResources().getDimensionPixelSize(R.dimen.promo_image_width);
        int height = act.getResources().getDimensionPixelSize(R.dimen.promo_image_height);
        ImageFetcher ret = new ImageFetcher(act, width, height);
        ret.setImageFadeIn(false);
        return ret;
    }
}
