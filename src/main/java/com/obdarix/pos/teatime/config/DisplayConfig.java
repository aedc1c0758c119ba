package com.obdarix.pos.teatime.config;

import android.os.Environment;

import java.io.File;

/**
 * App-wide constants and the screen size. APP_DIRECTORY ends with a separator, so file names are
 * appended to it directly.
 */
public class DisplayConfig {

	public static String APP_DIRECTORY = Environment.getExternalStorageDirectory()
			+ File.separator + "TeaTime" + File.separator;

	public static final String DATABASE_NAME = "teatime.sqlite";

	public static final String SENDER_ID = "";

	public static int screenWidth;

	public static int width;
}
