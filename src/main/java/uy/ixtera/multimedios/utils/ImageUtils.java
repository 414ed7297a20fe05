/*
 * Converts dimension values to pixels and encodes bitmaps as JPEG bytes, either returned or
 * written to a file.
 */
package uy.ixtera.multimedios.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {
    /**
     * unit is a TypedValue unit constant. For example, 16 in COMPLEX_UNIT_DIP on a display with
     * density 2.0 gives 32 pixels.
     */
    public static float toPixels(Context context, int value, int unit) {
        return TypedValue.applyDimension(unit, value,
                context.getResources().getDisplayMetrics());

    }

    /**
     * Only the path part of the URI is used as a local file path. Any failure is rethrown
     * unchecked.
     */
    public static void saveByteArray(final Bitmap result, final Uri file) {
        File f = new File(file.getPath());
        try {
            OutputStream fos = new FileOutputStream(f);
            fos.write(getBytes(result));
            fos.flush();
            fos.close();
        } catch (Exception e) {
            throw new RuntimeException("Unable to store data.", e);
        }
    }

    public static byte[] getBytes(final Bitmap image) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 90 out of 100, compressed in memory.
        image.compress(Bitmap.CompressFormat.JPEG, 90, baos);

        byte[] byteArray = baos.toByteArray();
        baos.close();

        return byteArray;
    }
}
