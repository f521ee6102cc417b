/*
 * Loads a named native library and reports the result as an int: 1 on success, 0 when it can't be
 * linked.
 */
package com.dordevo.sdk.unity;

import android.util.Log;

public class Util {
    public static int loadLibrary(String library_name)
    {
        Log.d("Unity","loadLibraries called. " + library_name);
        boolean success = false;
        try {
            System.loadLibrary(library_name);
            success = true;
            Log.d("Unity","Load native library success: " + library_name);
        } catch (UnsatisfiedLinkError e) {
            Log.d("Unity","Could not load native library: " + library_name + " " + e.getMessage());
        }

        if(success){
            return 1;
        } else {
            return 0;
        }
    }
}
