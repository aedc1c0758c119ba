/*
 * Writes an info log line only when AppConfig.DEBUG is true.
 */
package com.obdarix.util.logging;

import android.util.Log;

import com.common.lib.util.AppConfig;

public class DebugLog {

	public static void logInfo(String sourceName, String keyName) {
		if (AppConfig.DEBUG)
			Log.i(sourceName, keyName);
	}

}
