package com.obdarix.pos.teatime.api;

import android.os.Handler;
import android.os.Looper;

import com.obdarix.pos.teatime.webservice.BillingListener;

/**
 * Hands each result from the worker thread to the listener's onEvent on the main thread.
 */
public class ResponseDispatcher implements ResultCallback {

	private BillingListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ResponseDispatcher(BillingListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResult(final ServiceResponse serviceResponse) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onEvent(serviceResponse);
			}
		});
	}
}
