package com.obdarix.pos.teatime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obdarix.pos.teatime.activities.LoginActivity;
import com.obdarix.pos.teatime.activities.OptionsActivity;
import com.obdarix.pos.teatime.api.Preferences;

import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.config.DisplayConfig;
import com.obdarix.pos.teatime.webservice.BillingListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

	/**
	 * Logs in through the launcher screen as a person would (the stand-in server must run) and
	 * returns the intent of the screen that login opens.
	 */
	public static Intent login(String user, String password) throws InterruptedException {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_log_email)).setText(user);
		((EditText) login.findViewById(R.id.et_log_password)).setText(password);
		login.findViewById(R.id.llLogin).performClick();
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Logs in as the counter user and opens the home screen, which on first use downloads the
	 * master database; returns once the download has finished.
	 */
	public static OptionsActivity openHomeWithMasters() throws InterruptedException {
		freshAppDirectory();
		Intent home = login("counter1", "chai@123");
		final OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, home).setup().get();
		final Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
		idleUntil(() -> "true".equals(prefs.getString(Preferences.MASTERS_DOWNLOADED, "")));
		return options;
	}

	/** Whether a view is shown on screen. */
	public static boolean shown(View view) {
		return view != null && view.isShown();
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
