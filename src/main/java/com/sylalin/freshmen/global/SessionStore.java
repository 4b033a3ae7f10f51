/*
 * Keeps the screen size class in a static field for the whole process. An activity calls
 * setScreenSize, and later screens compare getScreenSize with "NORMAL" or "LARGE" to choose
 * between normal and high-resolution pictures.
 */
package com.sylalin.freshmen.global;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Values kept for the whole run of the app.
 */
public class SessionStore
{
    /** Empty until setScreenSize is called, so callers before then load no picture. */
    private static String sScreenSize = "";

    /**
     * Records the activity's screen size class as "SMALL", "NORMAL", "LARGE", "XLARGE" or
     * "UNDEFINED".
     */
    public static void setScreenSize(Activity activity)
    {
        // screenLayout packs several flags, so the mask keeps only the size bits before they are
        // matched against the size constants.
        switch (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            sScreenSize = "SMALL";
            break;
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            sScreenSize = "NORMAL";
            break;
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            sScreenSize = "LARGE";
            break;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            sScreenSize = "XLARGE";
            break;
        // Any other size value, including SCREENLAYOUT_SIZE_UNDEFINED, maps to "UNDEFINED".
        default:
            sScreenSize = "UNDEFINED";
            break;
        }
    }

    public static String getScreenSize()
    {
        // Never null, so callers can call equals on the result directly.
        return sScreenSize;
    }
}
