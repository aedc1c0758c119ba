package com.obdarix.pos.teatime.api;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the response stream of one web-service request. The caller closes it.
 */
public class StreamFetcher {

	public InputStream fetch(Context context, ApiEndpoint request, String url) throws IOException {
		return fetch(context, request, url, null);
	}

	public InputStream fetch(Context context, ApiEndpoint request, String url, String json) throws IOException {
		return HttpClient2.execute(json, url).getEntity().getContent();
	}
}
