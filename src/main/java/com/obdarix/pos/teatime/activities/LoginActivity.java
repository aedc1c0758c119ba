/*
 * Runs the login screen: checks the typed user id and password, then sends them with the stored
 * push registration id through WebServiceClient. A successful authenticate response has its user
 * details copied into Preferences, and the user is routed to one of two option screens. onCreate
 * wires the views. When the device is online and LOGIN_STATE is not "Saved", it also checks Play
 * Services and fetches a registration id in the background if none is stored. Replies arrive in
 * onEvent, which hides the progress dialog that onClick opened. progressDialog and alertDialog are
 * shared fields, reset to null so the next call builds a fresh dialog.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.config.DisplayConfig;
import com.obdarix.pos.teatime.model.UserDetails;
import com.obdarix.pos.teatime.util.Logger;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class LoginActivity extends Activity implements OnClickListener, BillingListener {

	private EditText userIdInput, passwordInput;
	private LinearLayout loginLayout;
	private Preferences prefs;
	private WebServiceClient loginManager;
	private UserDetails userDetails;
	private GoogleCloudMessaging instanceId;
	/**
	 * Starts empty; onCreate fills it from prefs and the background task overwrites it with a
	 * newly registered id.
	 */
	public String registrationId = "";
	/**
	 * Non-null while a dialog built by showAlert is open; showAlert does nothing while it is set,
	 * and either button clears it.
	 */
	private Dialog alertDialog = null;
	public ProgressDialog progressDialog;

	/**
	 * Returns the id saved under REGISTRATION_ID, or "" when none has been saved yet.
	 */
	private String loadRegistrationId(Context context) {
		String registrationId = prefs.get(Preferences.REGISTRATION_ID, "");
		if (registrationId.isEmpty()) {
			Logger.logError("RegistrationId : ", "This device is not supported.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Builds a new dialog on every call, so repeated calls stack dialogs. A blank button label
	 * hides that button, and both buttons only dismiss.
	 */
	private void showInfoDialog(Context context, String title, String desc, String okNameString, String cancelNameString, String additionalString) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		// Half the stored screen size, e.g. a stored 1280 by 800 gives a 640 by 400 dialog; a
		// missing key falls back to 0 and gives 0.
		lp.width = prefs.get(Preferences.SCREEN_WIDTH, 0) / 2;
		lp.height = prefs.get(Preferences.SCREEN_HEIGHT, 0) / 2;
		dialog.getWindow().setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		TextView titleTxt = (TextView) dialog.findViewById(R.id.tvTitle);
		titleTxt.setText(title);
		TextView descTxt = (TextView) dialog.findViewById(R.id.tvDesc);
		descTxt.setText(desc);
		TextView okLbl = (TextView) dialog.findViewById(R.id.tvOk);
		TextView cancelLbl = (TextView) dialog.findViewById(R.id.tvCancel);
		if (!okNameString.equalsIgnoreCase("")) {
			okLbl.setVisibility(View.VISIBLE);
			okLbl.setText(okNameString);
		} else {
			okLbl.setVisibility(View.GONE);
		}
		if (!cancelNameString.equalsIgnoreCase("")) {
			cancelLbl.setVisibility(View.VISIBLE);
			cancelLbl.setText(cancelNameString);
		} else {
			cancelLbl.setVisibility(View.GONE);
		}
		okLbl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		cancelLbl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void saveRegistrationId(String registrationId) {
		prefs.save(Preferences.REGISTRATION_ID, registrationId);
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows Play's
	 * own error dialog and keeps this screen open; any other error finishes the activity. Both
	 * failure paths return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			} else {
				Logger.logError("GCM ", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Registration does network I/O, so it runs on an AsyncTask worker thread. On success the id
	 * goes into the field and into prefs. On any exception only the error is logged, and the
	 * stored id stays as it was.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params) {
				String msg;
				try {
					// Creates the instance lazily in case onCreate did not.
					if (instanceId == null)
						instanceId = GoogleCloudMessaging.getInstance(LoginActivity.this);
					registrationId = instanceId.register(DisplayConfig.SENDER_ID);
					saveRegistrationId(registrationId);
					msg = "";
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Logger.logError("Error : ", ex.getMessage());
				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
					Logger.logError("Error : ", ex.getMessage());
				}
				return msg;
			}
		}.execute(null, null, null);
	}

	private void showInternetAlert() {
		showInfoDialog(this, "Alert!", "Please enable your internet connection.", "Ok", "", "");
	}

	/**
	 * Runs on the UI thread. It opens a new progress dialog when none exists or the old one is
	 * hidden; otherwise it only swaps the visible dialog's message. If showing throws, the field
	 * is cleared so the next call tries again.
	 */
	class ProgressRunnable implements Runnable {
		private String message;
		private String title;

		public ProgressRunnable(String _message, String _title) {
			this.message = _message;
			this.title = _title;
		}

		@Override
		public void run() {
			try {
				if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
					progressDialog = ProgressDialog.show(LoginActivity.this, title, message);
				} else {
					if (progressDialog == null || (progressDialog != null && progressDialog.isShowing())) {
						progressDialog.setMessage(message);
					}
				}
			} catch (Exception e) {
				progressDialog = null;
			}
		}
	}

	/**
	 * Posts to the UI thread, so it may be called from any thread; the dialog title is always
	 * empty.
	 */
	public void showProgress(String message) {
		runOnUiThread(new ProgressRunnable(message, ""));
	}

	/**
	 * Dismisses only a dialog that is showing, but always nulls the field so the next showProgress
	 * creates a new one.
	 */
	public void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null)
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					progressDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Goes through showAlert rather than showInfoDialog, so repeated calls while the alert is open
	 * do not stack dialogs.
	 */
	public void notifyNoInternet() {
		showAlert(this, "Alert!", "Please enable your internet connection.", "Ok", "", "");
	}

	/**
	 * Builds and shows a dialog only while alertDialog is null; a call made while one is open is
	 * ignored, and its text is dropped. Width is half the stored screen width, while height wraps
	 * the content.
	 */
	public void showAlert(Context context, String title, String desc, String okNameString, String cancelNameString, String additionalString) {
		if (alertDialog == null) {
			alertDialog = new Dialog(context);
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			alertDialog.setContentView(R.layout.dialog);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(alertDialog.getWindow().getAttributes());
			lp.width = prefs.get(Preferences.SCREEN_WIDTH, 0) / 2;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			alertDialog.getWindow().setAttributes(lp);
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			TextView titleTxt = (TextView) alertDialog.findViewById(R.id.tvTitle);
			titleTxt.setText(title);
			TextView descTxt = (TextView) alertDialog.findViewById(R.id.tvDesc);
			descTxt.setText(desc);
			TextView okLbl = (TextView) alertDialog.findViewById(R.id.tvOk);
			TextView cancelLbl = (TextView) alertDialog.findViewById(R.id.tvCancel);
			if (!okNameString.equalsIgnoreCase("")) {
				okLbl.setVisibility(View.VISIBLE);
				okLbl.setText(okNameString);
			} else {
				okLbl.setVisibility(View.GONE);
			}
			if (!cancelNameString.equalsIgnoreCase("")) {
				cancelLbl.setVisibility(View.VISIBLE);
				cancelLbl.setText(cancelNameString);
			} else {
				cancelLbl.setVisibility(View.GONE);
			}
			okLbl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					alertDialog = null;
				}
			});
			cancelLbl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					alertDialog = null;
				}
			});

			if (!alertDialog.isShowing())
				alertDialog.show();
		}
	}

	/**
	 * Handles only WS_AUTHENTICATE_USER; every other response type is ignored. A success with null
	 * data saves nothing and does not navigate, so only the progress dialog is hidden.
	 */
	@Override
	public void onEvent(ServiceResponse response) {
		switch (response.type) {
		case WS_AUTHENTICATE_USER:
			if (!response.isError) {
				userDetails = (UserDetails) response.data;
				if (userDetails != null) {
					// Each returned field is stored under its own key; vendorId goes under
					// COMPANY_ID, and keyValue1 and keyValue2 become the two footer lines.
					prefs.save(Preferences.USER_ID, userDetails.userId);
					prefs.save(Preferences.USER_NAME, userDetails.userName);
					prefs.save(Preferences.COMPANY_ID, userDetails.vendorId);
					prefs.save(Preferences.COMPANY_NAME, userDetails.companyName);
					prefs.save(Preferences.EMAIL, userDetails.email);
					prefs.save(Preferences.USER_TYPE, userDetails.userType);
					prefs.save(Preferences.ADDRESS, userDetails.address);
					prefs.save(Preferences.PHONE, userDetails.phone);
					prefs.save(Preferences.STORE_ID, userDetails.storeId);
					prefs.save(Preferences.STORE_NAME, userDetails.storeName);
					prefs.save(Preferences.TOKEN, userDetails.token);
					prefs.save(Preferences.EXPIRY, userDetails.expiry);
					prefs.save(Preferences.CURRENCY, userDetails.currency);
					prefs.save(Preferences.TIMEZONE, userDetails.timezone);
					prefs.save(Preferences.SERVER_TIME, userDetails.serverTime);
					prefs.save(Preferences.VERSION, userDetails.version);
					prefs.save(Preferences.GSTIN, userDetails.gstNo);
					prefs.save(Preferences.FOOTER_LINE1, userDetails.keyValue1);
					prefs.save(Preferences.FOOTER_LINE2, userDetails.keyValue2);
					prefs.save(Preferences.STATE_ID, userDetails.stateId);
					// The route reads USER_TYPE back from prefs, so it must come after the saves
					// above. "SOPR" and "SOWR" (any case) open OptionsActivity; every other type,
					// including empty, opens OptionsProductMngtActivity.
					Intent i;
					if (prefs.get(Preferences.USER_TYPE, "").equalsIgnoreCase("SOPR") || prefs.get(Preferences.USER_TYPE, "").equalsIgnoreCase("SOWR")) {
						i = new Intent(this, OptionsActivity.class);
					} else {
						i = new Intent(this, OptionsProductMngtActivity.class);
					}
					startActivity(i);
					// Removes the login screen from the back stack, so Back from the options
					// screen does not return here.
					finish();
				}
				// Still runs after finish(), because finish() does not end this method.
				hideProgress();
			} else {
				hideProgress();
				// Error responses are cast to String and shown as the message, so they must carry
				// text in data.
				showInfoDialog(this, "Alert", (String) response.data, "OK", "", "");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the user id first, then the password, and reports only the first empty field. The
	 * test is an exact match on "", so whitespace alone passes. A network request is made only
	 * when online, and the progress dialog opens only if authenticate returns true.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llLogin:
			String message = "";
			if (userIdInput.getText().toString().equalsIgnoreCase("")) {
				message = "Please enter user id";
			} else if (passwordInput.getText().toString().equalsIgnoreCase("")) {
				message = "Please enter password";
			} else {
				if (NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
					// Sends "" as the registration id if background registration has not finished
					// yet.
					if (loginManager.authenticate(userIdInput.getText().toString(), passwordInput.getText().toString(), prefs.get(Preferences.REGISTRATION_ID, ""), "")) {
						showProgress("Authenticating User...");
					}
				} else {
					showInternetAlert();
				}
				// Skips the validation dialog below once both fields are filled.
				return;
			}
			showInfoDialog(this, "Alert", message, "OK", "", "");
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		userIdInput = (EditText) findViewById(R.id.et_log_email);
		passwordInput = (EditText) findViewById(R.id.et_log_password);
		loginLayout = (LinearLayout) findViewById(R.id.llLogin);
		prefs = new Preferences(this);
		loginManager = new WebServiceClient(this, this);
		loginLayout.setOnClickListener(this);
		// Registration steps run only when online and LOGIN_STATE is not "Saved" (in any letter
		// case).
		if (NetworkUtil.isNetworkAvailable(this) && !prefs.get(Preferences.LOGIN_STATE, "").equalsIgnoreCase("Saved")) {
			if (checkPlayServices()) {
				instanceId = GoogleCloudMessaging.getInstance(LoginActivity.this);
				registrationId = loadRegistrationId(this);
				Logger.logError("RegistrationId : ", registrationId);
				if (registrationId.isEmpty() || registrationId.equalsIgnoreCase("")) {
					if (NetworkUtil.isNetworkAvailable(this)) {
						registerInBackground();
					} else {
						notifyNoInternet();
					}
					Logger.logError("GCM REG ID Is : ", registrationId);
				} else {
					Logger.logError("GCM REG ID", registrationId);
				}
				if (registrationId.isEmpty()) {
					registerInBackground();
				} else {

					// Writes a non-empty loaded id back under the same key it was read from.
					saveRegistrationId(registrationId);
				}
			} else {
				Logger.logError("Google Service : ", "No valid Google Play Services APK found.");
			}
		}
	}

}
