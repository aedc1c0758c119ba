/*
 * Runs the main options screen of the point-of-sale app. It builds the menu tiles, routes taps
 * either to other screens or to web-service calls, and reacts to the results delivered through
 * onEvent. setupContent wires the views, starts a masters fetch when no masters version is stored,
 * and starts the app version check. onResume reloads the locally stored unsynced sales into
 * pendingOrders2, which the logout guard, the order sync and the WS_SAVE_SALES handler all read or
 * reset. A WS_SYNC_MASTERS result starts a file request, and its progress, success and failure
 * callbacks then drive the shared progressDialog4 and record the downloaded version in
 * Preferences.
 */
package com.obdarix.pos.teatime.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.data.SyncWriter;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.model.StatusInfo;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.FileDownloader;
import com.obdarix.pos.teatime.util.NetworkUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, the BillingListener that receives web-service results in
 * onEvent, and the progress listener handed to sendRequest for the master data download.
 */
public class OptionsActivity extends BaseActivity implements View.OnClickListener, BillingListener,
		FileDownloader.ProgressListener {
	private RelativeLayout optionsView;
	private LinearLayout inventoryLayout, billingLayout, salesReportLayout, syncOrdersLayout, syncRecordsLayout2,
			logoutLayout3, promoLayout, stockStatusLayout2;
	private WebServiceClient syncController;
	private Preferences prefs;
	/**
	 * Set by a successful WS_SYNC_MASTERS result. Its statusName is passed to sendRequest, and its
	 * statusId becomes the stored masters version in onSuccess.
	 */
	private StatusInfo mastersResponse;
	/**
	 * Holds the latest MasterData from WS_PROGRESS_MASTERS. Its version is saved, and the object
	 * is handed to SyncWriter on a background thread.
	 */
	private MasterData progressResponse;
	private FrameLayout syncOrdersFrame;
	/**
	 * Unsynced sales read from local storage by loadPendingOrderCount. It is null until that read
	 * finishes and is set to null again after a successful order sync, so readers check for null
	 * before size.
	 */
	public ArrayList<Bill> pendingOrders2;
	public TextView orderCountView2;
	private String versionName;
	private View logoutMarker, salesReportMarker, billMarker;
	Intent pendingIntent;
	/**
	 * Created lazily by showProgressDialog and then reused; onProgress, onSuccess and onFailure do
	 * nothing to it while it is null.
	 */
	ProgressDialog progressDialog4;
	TextView progressTextView;

	ProgressBar progressBar;

	@Override
	public void setupContent() {

		headerLayout.setVisibility(View.VISIBLE);
		headerArrowLayout.setVisibility(View.GONE);
		setDrawerEnabled(false);
		// With a null parent the inflated layout has no layout params until the addView at the end
		// of this method supplies MATCH_PARENT ones.
		optionsView = (RelativeLayout) inflater.inflate(R.layout.activity_options_new, null);

		inventoryLayout = (LinearLayout) optionsView.findViewById(R.id.llInventoryMangement);
		billingLayout = (LinearLayout) optionsView.findViewById(R.id.llBilling);
		salesReportLayout = (LinearLayout) optionsView.findViewById(R.id.llSalesReport);

		syncOrdersLayout = (LinearLayout) optionsView.findViewById(R.id.llSyncOrders);
		syncRecordsLayout2 = (LinearLayout) optionsView.findViewById(R.id.llSyncRecords);
		logoutLayout3 = (LinearLayout) optionsView.findViewById(R.id.llLogout);
		promoLayout = (LinearLayout) optionsView.findViewById(R.id.llPromoCreation);
		stockStatusLayout2 = (LinearLayout) optionsView.findViewById(R.id.llStockStatus);

		syncOrdersFrame = (FrameLayout) optionsView.findViewById(R.id.flSyncOrders);
		orderCountView2 = (TextView) optionsView.findViewById(R.id.tvCount);

		logoutMarker = optionsView.findViewById(R.id.vLogout);
		salesReportMarker = optionsView.findViewById(R.id.vSalesReport);
		billMarker = optionsView.findViewById(R.id.vbill);

		syncController = new WebServiceClient(this, this);
		prefs = new Preferences(this);

		inventoryLayout.setOnClickListener(this);
		billingLayout.setOnClickListener(this);
		salesReportLayout.setOnClickListener(this);
		syncOrdersLayout.setOnClickListener(this);
		logoutLayout3.setOnClickListener(this);
		promoLayout.setOnClickListener(this);
		stockStatusLayout2.setOnClickListener(this);
		syncRecordsLayout2.setOnClickListener(this);
		// The frame and the sync-orders tile share one click case, so tapping either starts the
		// same order sync.
		syncOrdersFrame.setOnClickListener(this);

		// sync automatically if empty
		if (prefs.getString(Preferences.MASTERS_VERSION, "").equalsIgnoreCase("")) {
			// The still-empty stored version is also passed as the version argument. The progress
			// text appears only if getMasters reports that the request was started.
			if (syncController.getMasters(prefs.getString(Preferences.USER_ID, ""),
					prefs.getString(Preferences.BRANCH_ID, ""), prefs.getString(Preferences.COMPANY_ID, ""),
					prefs.getString(Preferences.STORE_ID, ""), prefs.getString(Preferences.DEVICE_ID, ""),
					prefs.getString(Preferences.MASTERS_VERSION, ""))) {
				showProgress("Getting masters....");
			}
		}

		// UI changes for sales report and bill
		if (prefs.getString(Preferences.USER_ROLE, "").equalsIgnoreCase("SOWR")) {
			// Sales Report
			billMarker.setVisibility(View.GONE);
			salesReportMarker.setVisibility(View.VISIBLE);
			salesReportLayout.setVisibility(View.VISIBLE);
			billingLayout.setVisibility(View.GONE);
		} else {
			// Billing
			billMarker.setVisibility(View.VISIBLE);
			salesReportMarker.setVisibility(View.GONE);
			salesReportLayout.setVisibility(View.GONE);
			billingLayout.setVisibility(View.VISIBLE);
		}

		stockStatusLayout2.setVisibility(View.VISIBLE);

		// Runs on every setupContent call; the answer comes back later through onEvent.
		checkAppVersion();

		baseMiddleLayout.addView(optionsView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onEvent(ServiceResponse r) {
		// On error most cases read r.data as a message string; on success r.data holds the typed
		// payload that each case casts.
		switch (r.type) {
		// The new version is saved once the file download succeeds. From then on, setupContent
		// no longer starts the automatic fetch.
		case WS_SYNC_MASTERS:
			if (!r.isError) {
				StatusInfo resp = (StatusInfo) r.data;
				mastersResponse = resp;
				if (mastersResponse != null) {
					// The thread only opens the download dialog, which is posted to the UI thread,
					// and calls sendRequest. The hideProgress below runs as soon as the thread
					// starts, so the spinner gives way to the download dialog.
					new Thread(new Runnable() {

						@Override
						public void run() {
							showProgressDialog();

							sendRequest(mastersResponse.statusName, OptionsActivity.this);
						}
					}).start();
				}
			} else {
				String errorMessage = (String) r.data;
				String titleStr = OptionsActivity.this.getResources().getString(R.string.text_Alert);
				showAlert(OptionsActivity.this, titleStr, errorMessage, "OK", "", "");
			}
			hideProgress();
			break;

		case WS_SAVE_SALES:
			if (!r.isError) {
				// Success hides the badge and drops the pending list before anything else. Each
				// returned bill's key then deletes its local sale on its own thread, so deletions
				// finish in no fixed order and may still be running while the alert shows. The
				// alert appears only when the server returned at least one bill.
				orderCountView2.setVisibility(View.GONE);
				pendingOrders2.clear();
				pendingOrders2 = null;
				ArrayList<Bill> bills = (ArrayList<Bill>) r.data;
				hideProgress();
				if (bills != null && bills.size() > 0) {
					for (int i = 0; i < bills.size(); i++) {
						final Bill bill = bills.get(i);
						new Thread(new Runnable() {

							@Override
							public void run() {
								PosDataAccess posDataAccess = new PosDataAccess();
								posDataAccess.deleteSale(bill.key);
							}
						}).start();
					}
					String msg = "Orders Synced Successfully.";
					String titleStr = "Success!";
					showAlert(OptionsActivity.this, titleStr, msg, "Ok", "", "");
				}
			} else {
				// error message
				hideProgress();
			}
			break;

		case WS_PROGRESS_MASTERS:

			if (!r.isError) {
				MasterData response = (MasterData) r.data;
				progressResponse = response;
				if (progressResponse != null) {
					// The version is stored before the batch is written. The spinner and the
					// outcome alert wait until writeBatch returns, then run on the UI thread.
					prefs.saveString(Preferences.MASTERS_VERSION, progressResponse.version);
					new Thread(new Runnable() {

						@Override
						public void run() {
							final boolean written = new SyncWriter().writeBatch(progressResponse);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									hideProgress();
									showAlert(OptionsActivity.this, written ? "Success!" : "Alert!", written
											? "Masters Synced Successfully." : "Masters sync failed. Please try again.", "Ok",
											"", "");
								}
							});
						}
					}).start();
				}
			} else {
				hideProgress();
				String errorMessage = (String) r.data;
				String titleStr = OptionsActivity.this.getResources().getString(R.string.text_Alert);
				showAlert(OptionsActivity.this, titleStr, errorMessage, "OK", "", "");
			}
			break;

		case WS_SAVE_USERCASH:
			if (!r.isError) {
				// The flag and today's date from DateUtils are both written before the success
				// alert is shown.
				prefs.saveString(Preferences.CASH_SAVED_DATE, DateUtils.todayDate());
				prefs.saveString(Preferences.CASH_SAVED, "true");

				String alertStr = "Alert";
				String bodyStr = "Cash saved successfully";
				showAlert(OptionsActivity.this, alertStr, bodyStr, "OK", "", "");
				hideProgress();
			} else {
				hideProgress();
				String alertStr = "Alert";
				String bodyStr = (String) r.data;
				showAlert(OptionsActivity.this, alertStr, bodyStr, "OK", "", "");
			}
			break;

		case WS_VERSION_CHECK:
			if (!r.isError) {
				try {
					// r.data is a JSON array string, and only its first object is read. Optional
					// "1" gives a single Download Now button, "2" adds Cancel, and any other value
					// shows nothing. A missing key or malformed JSON throws, and the exception is
					// only printed.
					final JSONArray jArray = new JSONArray((String) r.data);
					if (jArray.length() > 0) {
						final JSONObject jObject = jArray.getJSONObject(0);
						if (jObject.getString("Optional").equalsIgnoreCase("1")) {
							showAlert(this, jObject.getString("Alert"), jObject.getString("Text"), " Download Now ", "",
									"version");
						} else if (jObject.getString("Optional").equalsIgnoreCase("2")) {
							// With IsOneTime "1" the alert appears once per Mandatory value. For
							// example, stored "5" and received "5" returns silently, while
							// received "6" is saved and shown. Without IsOneTime the value is
							// saved and the alert is shown on every check.
							if (jObject.getString("IsOneTime").equalsIgnoreCase("1")) {
								if (jObject.getString("Mandatory").equalsIgnoreCase(
										prefs.getString(Preferences.MANDATORY_VERSION, ""))) {
									// This return leaves onEvent entirely, not just the switch.
									return;
								} else {
									prefs.saveString(Preferences.MANDATORY_VERSION,
											jObject.getString("Mandatory"));
									showAlert(this, jObject.getString("Alert"), jObject.getString("Text"),
											" Download Now ", "Cancel", "version");
								}
							} else {
								prefs.saveString(Preferences.MANDATORY_VERSION,
										jObject.getString("Mandatory"));
								showAlert(this, jObject.getString("Alert"), jObject.getString("Text"),
										" Download Now ", "Cancel", "version");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				hideProgress();
			}
			break;
		}
	}

	@Override
	public void onProgress(final int progress) {
		// The callback hands the value to the UI thread. Only the dialog's bar moves: with max
		// 100, a value of 50 fills half of it. progressTextView keeps the text it was given when
		// the dialog opened.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog4 != null) {
					progressDialog4.setProgress(progress);

				}
			}
		});

	}

	@Override
	public void onSuccess() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog4 != null && progressDialog4.isShowing()) {
					progressDialog4.dismiss();
				}

				// These flags are written only on success. onFailure just closes the dialog and
				// leaves MASTERS_VERSION untouched, so a version that is still empty starts the
				// fetch again in the next setupContent.
				prefs.saveString(Preferences.MASTERS_DOWNLOADED, "true");
				if (mastersResponse != null) {
					prefs.saveString(Preferences.MASTERS_VERSION, mastersResponse.statusId);
				}
			}
		});

	}

	@Override
	public void onFailure() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (progressDialog4 != null && progressDialog4.isShowing()) {
					progressDialog4.dismiss();
				}

			}
		});
	}

	@Override
	public void onBackPressed() {
		String titleStr = this.getResources().getString(R.string.text_Alert);
		String bodyStr = this.getResources().getString(R.string.text_Exit);
		String positiveStr = this.getResources().getString(R.string.text_Yes);
		String negativeStr = this.getResources().getString(R.string.text_No);
		// The last argument tags this dialog as Exit, as the logout and version alerts use Logout
		// and version.
		showAlert(OptionsActivity.this, titleStr, bodyStr, positiveStr, negativeStr, "Exit");
	}

	@Override
	public void onClick(View v) {
		Intent iBill;
		// Navigation cases assign iBill and break to the single startActivity at the end. Cases
		// that act in place return early, and unknown ids return without doing anything.
		switch (v.getId()) {
		case R.id.rlBack:
			finish();
			return;

		case R.id.llInventoryMangement:
			pendingIntent = new Intent(this, TeaTimeInventoryMgntActivity.class);
			startActivity(pendingIntent);
			// exportDatabase runs on the UI thread right after the inventory screen is started.
			exportDatabase();
			return;

		case R.id.llSalesReport:
			pendingIntent = new Intent(this, SalesDashboardActivity.class);
			iBill = pendingIntent;
			break;

		case R.id.llBilling:
			pendingIntent = new Intent(this, BillingLatestActivity.class);
			iBill = pendingIntent;
			break;

		case R.id.llSyncRecords:
			if (NetworkUtil.isNetworkAvailable(this)) {
				// Unlike the automatic fetch in setupContent, this path checks the network first
				// and sends the stored masters version. The spinner shows only if syncMasters
				// reports that the request was started.
				if (syncController.syncMasters(prefs.getString(Preferences.USER_ID, ""),
						prefs.getString(Preferences.BRANCH_ID, ""), prefs.getString(Preferences.COMPANY_ID, ""),
						prefs.getString(Preferences.STORE_ID, ""), prefs.getString(Preferences.DEVICE_ID, ""),
						prefs.getString(Preferences.MASTERS_VERSION, ""))) {
					showProgress("Syncing masters....");
				}
			} else {
				showNoInternetAlert();
			}
			return;

		case R.id.llLogout:
			// Logout is refused while any unsynced sale is loaded. If the list is still null
			// because loadPendingOrderCount has not finished, the logout confirmation is shown
			// instead.
			if (pendingOrders2 != null && pendingOrders2.size() > 0) {
				showAlert(OptionsActivity.this, "Alert!", "Please sync all orders before logout", "Ok", "", "");
			} else {
				String titleStr1 = this.getResources().getString(R.string.text_Alert);
				String bodyStr1 = this.getResources().getString(R.string.text_Logout);
				String positiveStr1 = this.getResources().getString(R.string.text_Yes);
				String negativeStr1 = this.getResources().getString(R.string.text_No);

				showAlert(OptionsActivity.this, titleStr1, bodyStr1, positiveStr1, negativeStr1, "Logout");
			}
			return;

		case R.id.llPromoCreation:
			iBill = new Intent(this, StoreOrderingActivity.class);
			iBill.putExtra("from", "create");
			break;

		case R.id.llSyncOrders:
		case R.id.flSyncOrders:
			// The thread only posts the work back, so the pending-order check, the network check
			// and syncOrders all run on the UI thread. With no pending orders the badge is hidden
			// and a notice is shown.
			new Thread(new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (pendingOrders2 != null && pendingOrders2.size() > 0) {
								if (NetworkUtil.isNetworkAvailable(OptionsActivity.this)) {
									if (syncController.syncOrders(prefs.getString(Preferences.USER_ID, ""),
											prefs.getString(Preferences.BRANCH_ID, ""),
											prefs.getString(Preferences.STORE_ID, ""),
											prefs.getString(Preferences.DEVICE_ID, ""), pendingOrders2)) {
										showProgress("Syncing Orders....");
									}
								} else {
									showNoInternetAlert();
								}
							} else {
								orderCountView2.setVisibility(View.GONE);
								showAlert(OptionsActivity.this, "Alert!", "No orders to sync.", "Ok", "", "");
							}
						}
					});
				}
			}).start();
			return;

		case R.id.llStockStatus:
			iBill = new Intent(this, StockStatusActivity.class);
			break;

		default:
			return;
		}
		startActivity(iBill);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so later getIntent calls see the newest one; the activity is
		// not rebuilt.
		setIntent(intent);
	}

	private void showProgressDialog() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// A fresh layout is inflated and set as the view on every call, so progressBar and
				// progressTextView always point at the newest layout, while the dialog itself is
				// created only once.
				View layout = inflater.inflate(R.layout.progressdialog, null);

				if (progressDialog4 == null) {
					progressDialog4 = new ProgressDialog(OptionsActivity.this);

					progressDialog4.setTitle("Downloading master data file...");

					progressDialog4.setIndeterminate(false);

					progressDialog4.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

					progressDialog4.setMax(100);

					progressDialog4.setProgress(0);

					// The dialog is not cancelable, so it stays up until onSuccess or onFailure
					// dismisses it.
					progressDialog4.setProgressDrawable(getResources().getDrawable(R.drawable.colorprogress));

					progressDialog4.setCancelable(false);

				}

				progressDialog4.setView(layout);

				progressDialog4.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				progressDialog4.getWindow().setGravity(Gravity.CENTER);

				progressBar = (ProgressBar) layout.findViewById(R.id.prgbar);

				progressTextView = (TextView) layout.findViewById(R.id.tvprogress);

				// The text starts at 0/100 and is not updated by onProgress, which moves only the
				// dialog's own bar.
				progressTextView.setText("0/100");

				progressDialog4.show();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen refreshes both pendingOrders2 and the badge from local
		// storage.
		loadPendingOrderCount();
	}

	private void loadPendingOrderCount() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The database read runs off the UI thread. The field is assigned here and then
				// read on the UI thread inside the posted runnable.
				pendingOrders2 = new PosDataAccess().getAllSales();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A null or empty result hides the badge; otherwise the badge shows the
						// count, for example 3 for three stored sales.
						if (pendingOrders2 != null && pendingOrders2.size() > 0) {
							orderCountView2.setVisibility(View.VISIBLE);
							orderCountView2.setText(pendingOrders2.size() + "");
						} else {
							orderCountView2.setVisibility(View.GONE);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * If the package lookup fails, versionName keeps its earlier value, which is null on the
	 * first call, and is still sent. The check runs only with a network connection, and its result
	 * arrives in onEvent as WS_VERSION_CHECK.
	 */
	public void checkAppVersion() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (NetworkUtil.isNetworkAvailable(this)) {
			syncController.checkVersion(prefs.getString(Preferences.USER_ID, ""),
					prefs.getString(Preferences.DEVICE_ID, ""), prefs.getString(Preferences.BRANCH_ID, ""),
					prefs.getString(Preferences.COMPANY_ID, ""), prefs.getString(Preferences.STORE_ID, ""),
					versionName, getResources().getString(R.string.ver_id));
		}
	}
}
