/*
 * Robolectric tests drive LoginActivity against StandInServer, which is started once for the
 * class. The success test goes through AppTestSupport.login and checks two things: the screen
 * named by the started Intent for each account, and the ids and user type that login leaves in
 * Preferences. The refusal test goes through its own refusal helper and checks the dialog text for
 * an empty user, an empty password, a wrong password and no network. The no-network case comes
 * last because it clears the active network for the rest of its test.
 */
package com.obdarix.pos.teatime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.api.Preferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: the launcher screen logs in against the stand-in back end and opens the screen
 * of the user's role, or refuses with a dialog of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before any test of the class, so every test logs in against the same running
		// server.
		StandInServer.start();
	}

	@Test
	public void loginSavesTheUsersDetailsAndOpensTheScreenOfItsRole() throws Exception {
		// AppTestSupport.login returns the Intent the login screen started, and its component
		// names the screen chosen for the user's role.
		Intent next = AppTestSupport.login("counter1", "chai@123");
		assertEquals(OptionsActivity.class.getName(), next.getComponent().getClassName());
		Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
		// The "" defaults make a value that was never saved fail the equality instead of throwing.
		assertEquals("101", prefs.getString(Preferences.USER_ID, ""));
		assertEquals("1", prefs.getString(Preferences.STORE_ID, ""));
		assertEquals("1", prefs.getString(Preferences.VENDOR_ID, ""));
		assertEquals("SOPR", prefs.getString(Preferences.USER_TYPE, ""));

		// The owner account lands on the same options screen as the counter account, while admin
		// lands on the product management menu.
		next = AppTestSupport.login("owner1", "owner@123");
		assertEquals(OptionsActivity.class.getName(), next.getComponent().getClassName());
		next = AppTestSupport.login("admin", "admin@123");
		assertEquals(OptionsProductMngtActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void eachRefusalShowsItsOwnDialog() throws Exception {
		assertEquals("Please enter user id", refusal("", "chai@123"));
		assertEquals("Please enter password", refusal("counter1", ""));
		assertEquals("Invalid user name or password", refusal("counter1", "wrong"));
		// With no active NetworkInfo on the ConnectivityManager shadow the app sees no connection,
		// and this lasts for the rest of the test, so this case has to be the last one.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("Please enable your internet connection.", refusal("counter1", "chai@123"));
	}

	/** Tries to log in and returns the message of the dialog that stays on the login screen. */
	private static String refusal(String user, String password) throws InterruptedException {
		// A new LoginActivity for each call, so no text or dialog from an earlier attempt carries
		// over; setup takes it through create, start and resume.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_log_email)).setText(user);
		((EditText) login.findViewById(R.id.et_log_password)).setText(password);
		// Clears the latest dialog so the wait below can't be satisfied by the dialog of an
		// earlier call.
		ShadowDialog.reset();
		login.findViewById(R.id.llLogin).performClick();
		// The wait needs a dialog that has a tvDesc view, and idling runs posted work, so a
		// refusal that only follows a server reply is caught too.
		AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tvDesc) != null);
		// No started activity shows that the refusal kept the user on the login screen.
		assertNull(shadowOf(login).getNextStartedActivity());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDesc)).getText().toString();
	}
}
