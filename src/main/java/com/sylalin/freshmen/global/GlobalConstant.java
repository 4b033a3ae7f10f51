/*
 * Gives the camera and filter screens one fixed JPEG path in external storage. The path is rebuilt
 * on each call, and each new picture overwrites the last.
 */
package com.sylalin.freshmen.global;

import android.os.Environment;

import java.io.File;

/**
 * Constants shared by the screens.
 */
public class GlobalConstant
{
    private static final String CAMERA_TEMP_FILE = "freshmen_camera.jpg";

    /**
     * The one file where the camera screen keeps the picture taken for the filter screen.
     */
    public static String getCameraTempFilePath()
    {
        return new File(Environment.getExternalStorageDirectory(), CAMERA_TEMP_FILE).getAbsolutePath();
    }
}
