package com.obdarix.pos.teatime.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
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
		HttpResponse response = execute(body, url);
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/**
	 * Sends the body as is; a null body sends an empty POST.
	 */
	static HttpResponse execute(String body, String url) throws IOException {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, readTimeout);
		HttpPost post = new HttpPost(url);
		if (body != null) {
			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
		}
		return new DefaultHttpClient(params).execute(post);
	}
}
