package com.obdarix.pos.teatime.database;

import android.database.sqlite.SQLiteDatabase;

import com.obdarix.pos.teatime.config.DisplayConfig;

/**
 * Opens the downloaded master database. Each call returns a handle of its own, so a caller may
 * close it without affecting the others.
 */
public class DatabaseProvider {

	public static SQLiteDatabase getDatabase() {
		return SQLiteDatabase.openDatabase(DisplayConfig.APP_DIRECTORY + DisplayConfig.DATABASE_NAME,
				null, SQLiteDatabase.OPEN_READWRITE);
	}
}
