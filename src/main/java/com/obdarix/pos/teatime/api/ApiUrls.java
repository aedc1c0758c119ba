package com.obdarix.pos.teatime.api;

import android.content.Context;

import com.obdarix.pos.teatime.R;

/**
 * Each endpoint's address: its name under the base address set in config.xml.
 */
public class ApiUrls {

	public static String getUrl(Context context, ApiEndpoint endpoint) {
		return context.getString(R.string.server_base_url) + endpoint.name();
	}
}
