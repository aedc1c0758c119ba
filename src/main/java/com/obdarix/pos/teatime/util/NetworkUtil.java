package com.obdarix.pos.teatime.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.PrintWriter;

/**
 * Tells whether the device has a connected network. The three names are one check. Also sends
 * printer text over a socket from off the UI thread.
 */
public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isOnline(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isConnected(Context context) {
		return isNetworkAvailable(context);
	}

	/**
	 * Writes and flushes the text on a thread of its own, as Android refuses socket use on the UI
	 * thread, and waits for it, so that pieces sent one after another keep their order.
	 */
	public static void sendOffMainThread(final String text, final PrintWriter writer) {
		Thread sender = new Thread(new Runnable() {
			public void run() {
				writer.write(text);
				writer.flush();
			}
		});
		sender.start();
		try {
			sender.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
