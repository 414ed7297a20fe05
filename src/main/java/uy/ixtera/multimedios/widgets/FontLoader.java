package uy.ixtera.multimedios.widgets;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets once and keeps them.
 */
public class FontLoader {

    private static FontLoader instance;
    private final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized FontLoader getInstance() {
        if (instance == null) {
            instance = new FontLoader();
        }
        return instance;
    }

    public synchronized Typeface getTypeFace(Context context, String fontFile) {
        Typeface typeface = cache.get(fontFile);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontFile);
            cache.put(fontFile, typeface);
        }
        return typeface;
    }

    /**
     * The file of a family's variant, named by a pattern such as "fonts/%s-%s.ttf".
     */
    public Typeface getTypeFace(Context context, String family, String variant, String pattern) {
        return getTypeFace(context, String.format(pattern, family, variant));
    }
}
