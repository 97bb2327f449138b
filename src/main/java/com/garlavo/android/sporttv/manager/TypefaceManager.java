/*
 * Loads a fixed set of font files from the app assets once, in createInstance, and serves the
 * resulting Typeface objects by asset path. The two named getters return the first and second
 * loaded fonts.
 */
package com.garlavo.android.sporttv.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

@SuppressWarnings({"unused"})
public class TypefaceManager {
    // Asset paths, which double as the map keys; index 0 is the default font.
    private static final String[] TYPEFACE_NAMES = new String[]{
            "fonts/NewsGothicBT-RomanCondensed.ttf",
            "fonts/NewsGothicBT-BoldCondensed.ttf"
    };
    private static final String TYPEFACE_SUFFIX = ".ttf";
    private static TypefaceManager sInstance;
    private final HashMap<String, Typeface> mTypefaces = new HashMap<>();

    public static void createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TypefaceManager(context);
        }
    }

    public static TypefaceManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return sInstance;
    }

    // Creates every typeface eagerly at construction.
    private TypefaceManager(Context context) {
        HashMap<String, Typeface> typefaces = mTypefaces;
        AssetManager assetManager = context.getAssets();
        for (String typefaceName : TYPEFACE_NAMES) {
            typefaces.put(typefaceName, Typeface.createFromAsset(assetManager, typefaceName));
        }
    }

    public Typeface getDefaultTypeface() {
        return mTypefaces.get(TYPEFACE_NAMES[0]);
    }

    public Typeface getNewsGothicBTBold() {
        return mTypefaces.get(TYPEFACE_NAMES[1]);
    }

    // Returns null for a null or empty name or for a name not among the loaded asset paths.
    public Typeface getTypeface(String typefaceName) {
        if (typefaceName == null || typefaceName.length() == 0) {
            return null;
        }
        // Appends ".ttf" when it is missing; lookup still needs the full "fonts/" path.
        if (!typefaceName.endsWith(TYPEFACE_SUFFIX)) {
            typefaceName += TYPEFACE_SUFFIX;
        }
        return mTypefaces.get(typefaceName);
    }
}
