/*
 * Wraps one private SharedPreferences file behind many names: the key constants map several names
 * onto a few stored keys, and every getter and setter funnels into getString, getInt or putString.
 * Writes go through commit, so each one is stored before the call returns. A value must be read
 * back with the same type it was written with.
 */
package com.obdarix.pos.teatime.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. Constants that name the same value hold
 * the same key, so a value saved under one of them is read under any other.
 */
public class Preferences {

	/**
	 * Every Preferences instance opens this same file, so writes made through one instance are
	 * seen by all the others.
	 */
	private static final String FILE_NAME = "teatime_prefs";

	// the signed-in user
	public static final String USER_ID = "user_id";
	/**
	 * The KEY_ variants are the same strings as their plain names, so either spelling reads the
	 * same stored value.
	 */
	public static final String KEY_USER_ID = USER_ID;
	public static final String USER_NAME = "user_name";
	public static final String KEY_USER_NAME = USER_NAME;
	/**
	 * Biller name and user name are one value: saving a name under BILLER_NAME and then reading
	 * USER_NAME returns that same name.
	 */
	public static final String BILLER_NAME = USER_NAME;
	public static final String KEY_BILLER_NAME = USER_NAME;
	public static final String PREF_KEY = USER_NAME;
	public static final String USER_TYPE = "user_type";
	public static final String USER_ROLE = USER_TYPE;
	public static final String TOKEN = "token";
	public static final String EMAIL = "email";
	public static final String EXPIRY = "expiry";
	public static final String LOGIN_STATE = "login_state";
	public static final String REGISTRATION_ID = "registration_id";

	// the store and the ids every request carries
	public static final String STORE_ID = "store_id";
	public static final String KEY_STORE_ID = STORE_ID;
	/**
	 * Outlet, organization and store ids share the store_id key, so saving any one of them
	 * overwrites the others.
	 */
	public static final String OUTLET_ID = STORE_ID;
	public static final String ORGANIZATION_ID = STORE_ID;
	public static final String COMPANY_ID = "company_id";
	public static final String KEY_COMPANY_ID = COMPANY_ID;
	/**
	 * Client, vendor and counter ids all land on company_id; a counter id saved last replaces a
	 * company id saved before it.
	 */
	public static final String KEY_CLIENT_ID = COMPANY_ID;
	public static final String VENDOR_ID = COMPANY_ID;
	public static final String COUNTER_ID = COMPANY_ID;
	public static final String BRANCH_ID = "branch_id";
	public static final String KEY_BRANCH_ID = BRANCH_ID;
	/**
	 * State, franchise and location ids share branch_id with the branch itself.
	 */
	public static final String STATE_ID = BRANCH_ID;
	public static final String FRANCHISE_ID = BRANCH_ID;
	public static final String KEY_LOCATION_ID = BRANCH_ID;
	public static final String LOCATION_ID = BRANCH_ID;
	public static final String DEVICE_ID = "device_id";
	public static final String KEY_DEVICE_ID = DEVICE_ID;
	/**
	 * UUID and the terminal ids share device_id with the device id.
	 */
	public static final String UUID = DEVICE_ID;
	public static final String TERMINAL_ID = DEVICE_ID;
	public static final String KEY_TERMINAL_ID = DEVICE_ID;
	public static final String COMPANY_NAME = "company_name";
	public static final String STORE_NAME = "store_name";
	public static final String SHOP_NAME = STORE_NAME;
	public static final String ADDRESS = "store_address";
	public static final String STORE_ADDRESS = ADDRESS;
	public static final String SHOP_ADDRESS = ADDRESS;
	public static final String PHONE = "phone";
	public static final String GSTIN = "gstin";
	public static final String CURRENCY = "currency";
	public static final String TIMEZONE = "timezone";
	public static final String SERVER_TIME = "server_time";
	public static final String VERSION = "version";

	// the receipt
	public static final String BILL_PREFIX = "bill_prefix";
	public static final String BILL_SERIES = "bill_series";
	public static final String FOOTER_LINE1 = "footer_line1";
	public static final String FOOTER_LINE_1 = FOOTER_LINE1;
	public static final String FOOTER_LINE_ONE = FOOTER_LINE1;
	public static final String FOOTER_LINE2 = "footer_line2";
	public static final String FOOTER_LINE_2 = FOOTER_LINE2;
	public static final String FOOTER_LINE_TWO = FOOTER_LINE2;

	// master data and cash
	public static final String LAST_SYNC_TIME = "last_sync_time";
	/**
	 * The masters version and the last-updated time are the same stored value as the last sync
	 * time.
	 */
	public static final String MASTERS_VERSION = LAST_SYNC_TIME;
	public static final String KEY_MASTERS_VERSION = LAST_SYNC_TIME;
	public static final String MASTERS_LAST_UPDATED = LAST_SYNC_TIME;
	public static final String MASTERS_DOWNLOADED = "masters_downloaded";
	public static final String MANDATORY_VERSION = "mandatory_version";
	public static final String CASH_SAVED = "cash_saved";
	public static final String CASH_SAVED_DATE = "cash_saved_date";

	// the device
	/** The network receipt printer's address; each print path defaults to the address it had. */
	public static final String PRINTER_IP = "printer_ip";
	public static final String SCREEN_WIDTH = "screen_width";
	public static final String KEY_SCREEN_WIDTH = SCREEN_WIDTH;
	public static final String DEVICE_WIDTH = SCREEN_WIDTH;
	public static final String DISPLAY_WIDTH = SCREEN_WIDTH;
	/**
	 * A lower-case alias of the same screen_width key.
	 */
	public static final String screenWidthKey = SCREEN_WIDTH;
	public static final String SCREEN_HEIGHT = "screen_height";
	public static final String KEY_SCREEN_HEIGHT = SCREEN_HEIGHT;
	public static final String DEVICE_HEIGHT = SCREEN_HEIGHT;
	public static final String DISPLAY_HEIGHT = SCREEN_HEIGHT;
	public static final String screenHeightKey = SCREEN_HEIGHT;
	public static final String LANGUAGE = "language";
	public static final String LANGUAGE_CODE = LANGUAGE;
	/**
	 * A separate key from LANGUAGE, which holds the language code.
	 */
	public static final String LANGUAGE_ID = "language_id";
	public static final String IMAGE_PATH = "image_path";
	public static final String CAPTURED_IMAGE_PATH = "captured_image_path";

	/**
	 * Opened once in the constructor and used by every accessor.
	 */
	private final SharedPreferences prefs;

	public Preferences(Context context) {
		prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	/**
	 * Overloaded with get(String, int); the type of the default value picks the string lookup or
	 * the int lookup.
	 */
	public String get(String key, String defValue) {
		return getString(key, defValue);
	}

	public String getStringFromPreference(String key, String defValue) {
		return getString(key, defValue);
	}

	public String getStringValue(String key, String defValue) {
		return getString(key, defValue);
	}

	/**
	 * SharedPreferences getInt throws ClassCastException when the key holds a string, so a value
	 * saved through putString must be read with a string getter.
	 */
	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public int get(String key, int defValue) {
		return getInt(key, defValue);
	}

	public int getIntValue(String key, int defValue) {
		return getInt(key, defValue);
	}

	public int getIntFromPreference(String key, int defValue) {
		return getInt(key, defValue);
	}

	public void putString(String key, String value) {
		// commit writes the file on the calling thread before returning, so callers on the main
		// thread wait for the disk.
		prefs.edit().putString(key, value).commit();
	}

	public void save(String key, String value) {
		putString(key, value);
	}

	public void saveString(String key, String value) {
		putString(key, value);
	}

	public void saveStringInPreference(String key, String value) {
		putString(key, value);
	}

	public void putValue(String key, String value) {
		putString(key, value);
	}

	/**
	 * Stores the signed-in user's id and token; empty strings sign the user out.
	 */
	public void saveLoginDetails(String userId, Context context, String token) {
		// The id and the token are written by two separate commits, with the id first.
		putString(USER_ID, userId);
		putString(TOKEN, token);
	}
}
