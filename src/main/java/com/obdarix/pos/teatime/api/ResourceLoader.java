/*
 * Runs server requests off the calling thread and hands each outcome to a ResponseDispatcher.
 * loadAsync and loadAsyncWithParam first check connectivity. When offline they return false and no
 * callback follows; when online they start a LoadTask thread and return true. The task fetches a
 * stream through StreamFetcher, sending the JSON body when one was given, and parses it with the
 * response package's ServiceResponse.create. It then reports one api ServiceResponse through
 * onResult, which forwards it to the dispatcher.
 */
package com.obdarix.pos.teatime.api;

import android.content.Context;

import com.obdarix.pos.teatime.util.Logger;
import com.obdarix.pos.teatime.util.NetworkUtil;

import java.io.InputStream;

/**
 * Each task is created with this loader as its callback, so results pass through onResult.
 */
public class ResourceLoader implements ResultCallback {

	private Context context;
	private ResponseDispatcher dispatcher;

	public ResourceLoader(Context context, ResponseDispatcher dispatcher) {
		this.context = context;
		this.dispatcher = dispatcher;
	}

	@Override
	public void onResult(ServiceResponse serviceResponse) {
		// Runs on the LoadTask thread, not the caller's, so any UI work in the dispatcher has to
		// be moved to the main thread.
		this.dispatcher.onResult(serviceResponse);
	}

	public boolean loadAsync(ApiEndpoint request, String url) {
		if (NetworkUtil.isOnline(context)) {
			LoadTask task = new LoadTask(this, request, url);
			task.start();
			return true;
		} else {
			return false;
		}
	}

	public boolean loadAsyncWithParam(ApiEndpoint request, String url, String json) {
		if (NetworkUtil.isOnline(context)) {
			LoadTask task = new LoadTask(this, request, url, json);
			task.start();
			return true;
		} else {
			return false;
		}
	}

	class LoadTask extends Thread {

		ApiEndpoint request;
		ResultCallback callback;
		String path;
		boolean hasExtra = false;
		String extra;
		int resId;

		public LoadTask(ResultCallback callback, ApiEndpoint request, String path) {
			super();
			this.callback = callback;
			this.request = request;
			this.path = path;
		}

		public LoadTask(ResultCallback callback, ApiEndpoint request, String path, String json) {
			super();
			this.callback = callback;
			this.request = request;
			this.path = path;
			this.hasExtra = true;
			this.extra = json;
		}

		@Override
		public void run() {

			InputStream input = null;
			ServiceResponse serviceResponse = null;

			// Starts as an error with a connection message and result code 0. It is cleared only
			// when parsing succeeds, so any failure below still reaches the callback as this
			// error.
			serviceResponse = new ServiceResponse(request, true,
					"Please check your internet connection. We are unable to connect server, please try again.", 0);
			try {
				Logger.logInfo("AlexServiceLog", "************************************");
				// A null path skips the network and opens the raw resource identified by resId
				// instead.
				if (path != null) {
					if (hasExtra) {
						input = new StreamFetcher().fetch(context, request, path, extra);
					} else {
						input = new StreamFetcher().fetch(context, request, path);
					}
				} else {
					// without a path the response is read from a bundled raw resource
					input = context.getResources().openRawResource(resId);
				}

				if (input != null) {
					com.obdarix.pos.teatime.response.ServiceResponse handler = com.obdarix.pos.teatime.response.ServiceResponse.create(request, input);
					if (handler != null) {

						serviceResponse.resultCode = handler.getResultCode();
						// Success needs result code 1 and a non-null result; anything else is an
						// error. The parsed result code is copied either way.
						if (handler.getResultCode() == 1 && handler.getResult() != null) {
							serviceResponse.isError = false;
							Object result = handler.getResult();
							serviceResponse.data = result;

						} else {
							serviceResponse.isError = true;

							Object error = handler.getError();

							// The error is cast to String. An empty error leaves data as the
							// constructor set it. A non-String error throws, is caught below, and
							// leaves the response marked as an error.
							if (error != null && !((String) error).equalsIgnoreCase("")) {
								serviceResponse.data = error;
							}

						}
					} else {
						Logger.logInfo("AlexServiceLog", "Handler null");
					}
				} else {
					Logger.logInfo("AlexServiceLog", "InputStream null");
				}

			} catch (Exception ex) {

				ex.printStackTrace();

			} finally {
				// Makes sure that the InputStream is closed after the app is finished using it.
				if (input != null) {
					try {
						input.close();
					} catch (Exception ex) {
					}
				}
			}

			// Called after the stream is closed, even when an exception was caught, so a failed
			// fetch still produces a report.
			callback.onResult(serviceResponse);
		}
	}
}
