package com.obdarix.pos.teatime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.config.DisplayConfig;
import com.obdarix.pos.teatime.webservice.BillingListener;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the tests share: the device's folder for the master database, and waiting for a web-service
 * result, which a worker thread hands to the main looper.
 */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Points the app's folder at a fresh one under this test's external storage. */
	public static File freshAppDirectory() {
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "TeaTime");
		dir.mkdirs();
		DisplayConfig.APP_DIRECTORY = dir.getAbsolutePath() + File.separator;
		return dir;
	}

	/** Idles the main looper until the condition holds, or fails after 20 s. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A listener that keeps the one result it is handed. */
	public static class Result implements BillingListener {
		public final AtomicReference<ServiceResponse> response = new AtomicReference<>();

		@Override
		public void onEvent(ServiceResponse serviceResponse) {
			response.set(serviceResponse);
		}

		public ServiceResponse await() throws InterruptedException {
			idleUntil(() -> response.get() != null);
			return response.get();
		}
	}
}
