/*
 * Static on/off switch over console and Android logging. enabled starts false, so every call does
 * nothing until setEnabled(true) runs.
 */
package com.obdarix.pos.teatime.util;

import android.util.Log;

public class Logger {
    public static boolean enabled;

    
    public static void print(String str) {
        if (enabled) {
            System.out.println(str);
        }
    }

    public static void logError(String className, String errorMessage) {
        if (enabled) {
            // Concatenating with "" turns a null tag or message into the text "null"; logInfo
            // passes its arguments unchanged.
            Log.e("" + className, "" + errorMessage);
        }
    }
    
    public static void setEnabled(boolean enabled) {
		Logger.enabled = enabled;
	}
    
    public static void logInfo(String className, String errorMessage) {
        if (enabled) {
            Log.i(className, errorMessage);
        }
    }

    public static void logDebug(String className, String message) {
        if (enabled) {
            Log.d("" + className, "" + message);
        }
    }
    
}
