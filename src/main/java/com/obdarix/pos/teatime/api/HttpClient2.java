package com.obdarix.pos.teatime.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * POSTs a JSON body to a web-service URL. The timeouts, in milliseconds, are shared by every
 * request, StreamFetcher's included.
 */
public class HttpClient2 {

	public static int connectTimeout = 60000;
	public static int readTimeout = 60000;

	/**
	 * Returns the response body as text.
	 */
	public String post(String body, String url) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = execute(body, url, client);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends the body as is; a null body sends an empty POST.
	 */
	static HttpResponse execute(String body, String url) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = execute(body, url, client);
			// the body is read into memory, so the client can be shut down before the caller reads it
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
			return response;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private static HttpResponse execute(String body, String url, DefaultHttpClient client) throws IOException {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, readTimeout);
		HttpPost post = new HttpPost(url);
		if (body != null) {
			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
		}
		client.setParams(params);
		return client.execute(post);
	}
}
