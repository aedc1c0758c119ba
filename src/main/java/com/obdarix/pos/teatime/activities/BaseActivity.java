/*
 * Serves as the shared base for the app's screens. onCreate inflates a common layout with a
 * header, a middle container and a navigation drawer, and creates the database, preferences and
 * web service client. It then calls the subclass's setupContent before wiring the drawer items.
 * Drawer items start other screens, show a reusable alert whose positive button acts on an action
 * string, or start order and master syncs through the client. The client reports back through
 * onEvent, which writes received masters or deletes synced sales on worker threads and closes the
 * progress dialog that showProgress opened.
 */
package com.obdarix.pos.teatime.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.printer.CrashHandler;
import com.obdarix.pos.teatime.config.DisplayConfig;
import com.obdarix.pos.teatime.common.FileUtils;
import com.obdarix.pos.teatime.database.Database;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.data.SyncWriter;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.util.FileDownloader;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses implement setupContent, which onCreate calls after the base views and preferences
 * exist but before the drawer header is inflated, so drawer views such as orderCountView are still
 * null inside it.
 */
abstract public class BaseActivity extends AppCompatActivity implements BillingListener {
	 public Preferences pref;
	 public Database db;
	private DrawerLayout drawerLayout;
	public LayoutInflater inflater;

	public LinearLayout baseMiddleLayout;
	public LinearLayout headerLayout,headerArrowLayout;

	private ImageView drawerBackground;
	public ImageView updateImage = null;

	/**
	 * Shared by showProgress and hideProgress; null means no dialog is open, and ProgressRunnable
	 * reuses a showing one instead of stacking another.
	 */
	public ProgressDialog progressDialog = null;
	/**
	 * Non-null while an alert built by showAlert exists; a later showAlert call then does nothing,
	 * leaving the existing dialog's texts and action in place.
	 */
	protected Dialog alertDialog = null;

	public TextView arrowTitleView, storeNameView;
	public LinearLayout profileLayout, syncOrdersLayout, selLanguageLayout,
			logoutLayout, syncRecordsLayout,stockStatusLayout,stockUpdateLayout;
	public TextView orderCountView;

	private MasterData masterData;
	private WebServiceClient syncHelper;
	/**
	 * Filled on a worker thread by the sync-orders item and read on the UI thread right after; it
	 * is the list handed to syncOrders.
	 */
	public ArrayList<Bill> pendingOrders;
	public LinearLayout backLayout;
	
	public Locale locale;
	public Spinner spinner;
	public LinearLayout llnavHeader;
	private String versionNumber;

	/*
	 * Shows the custom alert dialog; the action decides what the positive button does.
	 */

	public void showAlert(Context context, String title, String message,
			final String yesText,final String cancelText, final String action) {

		// The whole body runs only when no dialog exists yet, so a second alert requested while
		// one is open is dropped rather than queued.
		if(alertDialog == null){
		alertDialog = new Dialog(context);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		alertDialog.setContentView(R.layout.dialog);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(alertDialog.getWindow().getAttributes());
		// Portrait fills the width; landscape uses half of the screen size saved in preferences,
		// e.g. a stored 1280 by 800 gives a 640 by 400 dialog.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		} else {
			lp.width = pref.getIntFromPreference(Preferences.SCREEN_WIDTH, 0)/2;
			lp.height = pref.getIntFromPreference(Preferences.SCREEN_HEIGHT, 0)/2;
		}
		alertDialog.getWindow().setAttributes(lp);

		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		TextView tvDialogTitle = (TextView) alertDialog
				.findViewById(R.id.tvTitle);
		tvDialogTitle.setText(title);

		TextView tvDialogMsg = (TextView) alertDialog.findViewById(R.id.tvDesc);
		tvDialogMsg.setText(message);

		TextView tvYes = (TextView) alertDialog.findViewById(R.id.tvOk);
		TextView tvCancel = (TextView) alertDialog.findViewById(R.id.tvCancel);
		// An empty label hides its button, so passing "" for cancelText gives a single-button
		// alert, as showNoInternetAlert does.
		if(!yesText.equalsIgnoreCase("")) {
		    tvYes.setVisibility(View.VISIBLE);
		    tvYes.setText(yesText);
        } else {
			tvYes.setVisibility(View.GONE);
		}
		if(!cancelText.equalsIgnoreCase("")) {
			tvCancel.setVisibility(View.VISIBLE);
			tvCancel.setText(cancelText);
		} else {
			tvCancel.setVisibility(View.GONE);
		}
		tvYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the action runs; action is compared
				// case-insensitively, and an action that matches no branch, such as "", only
				// closes the dialog.
				alertDialog.dismiss();							
				if(action.equalsIgnoreCase("Exit")){
					finish();					
				}
				else if (action.equalsIgnoreCase("Logout")){
					// Login details are saved as empty strings, then LoginActivity starts with
					// NEW_TASK and CLEAR_TASK, which removes the current task's screens so Back
					// cannot return to them.
					pref.saveLoginDetails("", BaseActivity.this, "");
                    Intent intent = new Intent(BaseActivity.this,LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
				}else if(action.equalsIgnoreCase("inventory")){
					Intent refreshIntent = new Intent(BaseActivity.this, OptionsActivity.class);
					refreshIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(refreshIntent);
				}else if(action.equalsIgnoreCase("status")){
					Intent refreshIntent = new Intent(BaseActivity.this, AllStoresActivity.class);
					refreshIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(refreshIntent);
				} else if(action.equalsIgnoreCase("active") || action.equalsIgnoreCase("price")){
					Intent refreshIntent = new Intent(BaseActivity.this, ProductManagementActivity.class);
					// The action itself goes in the "from" extra, so ProductManagementActivity
					// receives "active" or "price" exactly as passed in.
					refreshIntent.putExtra("from", action);
					refreshIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(refreshIntent);
				} else if(action.equalsIgnoreCase("promoSaved")){
					finish();
				}  else if(action.equalsIgnoreCase("version")){
					// The market URI is tried first; if no app handles it,
					// ActivityNotFoundException leads to the web store page instead. On success
					// the activity finishes and returns, skipping the reset below.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())));

						finish();
						return;
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
					}
				}
				// Clearing the field lets the next showAlert build a new dialog.
				alertDialog = null;

			}
		});

		tvCancel.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// Nulling after dismiss lets the next showAlert build a new dialog with fresh
				// texts and action.
				alertDialog = null;
			}
		});
		if (!alertDialog.isShowing()){
			alertDialog.show();
        }
	}
}

	/**
	 * Setup the base views and manage the app specific activity content here.
	 */
	abstract public void setupContent();

	/**
	 * Order matters: views and pref must exist before setupContent, and the drawer header and its
	 * listeners are set up only after it returns.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		CrashHandler.getInstance().register(this);
		setContentView(R.layout.baselayout);
		
		db = new Database(this,"ExampleBistro");	
		pref = new Preferences(this);
		inflater = getLayoutInflater();

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// A transparent scrim leaves the content undimmed when the drawer opens;
		// onOptionsItemSelected shows drawerBackground instead.
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		baseMiddleLayout = (LinearLayout) findViewById(R.id.llBaseMiddle);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		headerArrowLayout = (LinearLayout) findViewById(R.id.header_arrow);
		drawerBackground = (ImageView) findViewById(R.id.ivDrawerBg);
		updateImage = (ImageView) findViewById(R.id.update);
		arrowTitleView = (TextView) findViewById(R.id.tvBaseArrowTitle);
		storeNameView = (TextView) findViewById(R.id.tvStoreName);
		backLayout = (LinearLayout) findViewById(R.id.llBack);
		spinner = (Spinner) findViewById(R.id.spinner);

		// This activity is both the context and the BillingListener, so results of syncOrders and
		// syncMasters arrive in onEvent.
		syncHelper = new WebServiceClient(this, this);

		setupContent();
		
		// Hidden after setupContent runs, so a subclass's setting is overridden; in this class
		// only the home menu item makes it visible.
		drawerBackground.setVisibility(View.GONE);
		
		final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		// The header layout is added straight into the NavigationView, and each drawer item below
		// is looked up inside it.
		llnavHeader =(LinearLayout) inflater.inflate(R.layout.nav_header, null);
		navigationView.addView(llnavHeader);

		profileLayout = (LinearLayout) llnavHeader.findViewById(R.id.llProfile);
		syncOrdersLayout = (LinearLayout) llnavHeader.findViewById(R.id.llSyncOrders);
		syncRecordsLayout = (LinearLayout) llnavHeader.findViewById(R.id.llSyncRecords);
		selLanguageLayout = (LinearLayout) llnavHeader.findViewById(R.id.llSelLanguage);
		logoutLayout = (LinearLayout) llnavHeader.findViewById(R.id.llLogout);
		stockStatusLayout = (LinearLayout) llnavHeader.findViewById(R.id.llStockStatus);
		stockUpdateLayout = (LinearLayout) llnavHeader.findViewById(R.id.llStockUpdate);
		orderCountView = (TextView) llnavHeader.findViewById(R.id.tvCount);

		// An empty stored language leaves the current locale untouched, since setLocale returns at
		// once for "".
		setLocale(pref.getStringFromPreference(Preferences.LANGUAGE, ""));

		profileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		selLanguageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(BaseActivity.this,PreferencesActivity.class);
				startActivity(intent);
			}
		});



		stockUpdateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing is started when this screen already is the target, so tapping the item
				// then only closes the drawer.
				if (!(BaseActivity.this instanceof StockUpdateActivity)) {
					Intent intent = new Intent(BaseActivity.this, StockUpdateActivity.class);
					startActivity(intent);
				}
				drawerLayout.closeDrawers();
			}
		});
		stockStatusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!(BaseActivity.this instanceof StockStatusActivity)) {
					Intent intent = new Intent(BaseActivity.this, StockStatusActivity.class);
					startActivity(intent);
				}
				drawerLayout.closeDrawers();
			}
		});
		logoutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawers();
				showAlert(BaseActivity.this,getResources().getString(R.string.text_Alert),getResources().getString(R.string.text_Logout),getResources().getString(R.string.text_Yes),getResources().getString(R.string.text_No),"Logout");
			}
		});
		syncOrdersLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawers();

				// The worker thread loads the device's sales, then the checks and the syncOrders
				// call run on the UI thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						pendingOrders = new PosDataAccess().getAllSales();
						runOnUiThread(new Runnable() {

							@SuppressWarnings("unchecked")
							@Override
							public void run() {
								// When pendingOrders is null or empty, the count is hidden and
								// the user is told there is nothing to sync.
								if (pendingOrders != null
										&& pendingOrders.size() > 0) {
									if (NetworkUtil.isNetworkAvailable(BaseActivity.this)) {
										// showProgress runs only when syncOrders returns true; the
										// result comes back later as WS_SAVE_SALES in onEvent,
										// which hides the dialog.
										if (syncHelper.syncOrders(pref.getStringFromPreference(
												Preferences.USER_ID, ""), pref
												.getStringFromPreference(Preferences.STATE_ID, ""), pref
												.getStringFromPreference(Preferences.STORE_ID, ""), pref.getStringFromPreference(Preferences.DEVICE_ID, ""), pendingOrders))
											showProgress("Syncing Orders....");
									} else {
										showNoInternetAlert();
									}
								} else {
									orderCountView.setVisibility(View.GONE);
									showAlert(BaseActivity.this, "Alert!",
											"No orders to sync.", "Ok", "",
											"");
								}
							}
						});
					}
				}).start();

			}
		});

		syncRecordsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				drawerLayout.closeDrawers();
				if (NetworkUtil.isNetworkAvailable(BaseActivity.this)) {
					// Sends the user, state, company, store and device ids plus the last sync
					// time; a true return opens the progress dialog that the WS_PROGRESS_MASTERS
					// handling later closes.
					if (syncHelper.syncMasters(pref.getStringFromPreference(Preferences.USER_ID, ""),
							pref.getStringFromPreference(Preferences.STATE_ID, ""),
							pref.getStringFromPreference(Preferences.COMPANY_ID, ""),
							pref.getStringFromPreference(Preferences.STORE_ID, ""), pref.getStringFromPreference(Preferences.DEVICE_ID, ""), pref.getStringFromPreference(Preferences.LAST_SYNC_TIME, "")))
						showProgress("Syncing masters....");
				} else {
					showNoInternetAlert();
				}
			}
		});

		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		try {
			// versionName is only kept in the field; if the lookup throws, the trace is printed
			// and the field stays null.
			versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Posted to the UI thread so worker threads can call it too; the empty string becomes the
	 * dialog title.
	 */
	public void showProgress(String message) {
		runOnUiThread(new ProgressRunnable(message, ""));
	}

	/**
	 * Disabling locks the drawer closed so it cannot be swiped open; enabling unlocks it again.
	 */
	public void setDrawerEnabled(boolean enabled) {
		drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
				: DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Runs on the UI thread and nulls the field even when no dialog shows, so repeated calls are
	 * harmless and the next showProgress creates a new dialog.
	 */
	public void hideProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try{
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					progressDialog = null;	
				}
				catch(Exception e){
					e.printStackTrace();
				}

			}
		});
	}

	/*
	 * Updates the message of a showing progress dialog, otherwise shows a new one.
	 */
	class ProgressRunnable implements Runnable {

		private String title;
		private String message;

		public ProgressRunnable(String message, String title) {
			this.message = message;
			this.title = title;
		}

		@Override
		public void run() {

			try{
				// When a dialog is already showing, only its message changes; otherwise a new one
				// is shown with the stored title and message.
				if(progressDialog != null && (progressDialog == null || progressDialog.isShowing())) {
					if(progressDialog == null || (progressDialog != null && progressDialog.isShowing()))
						progressDialog.setMessage(message);
				} else
					progressDialog = ProgressDialog.show(BaseActivity.this, title, message);
			}catch (Exception e){
				// If showing or updating throws, the field is reset so the next call starts a new
				// dialog.
				progressDialog = null;
			}

		}
	}
	
	/**
	 * Returns true when downloadZip returns a non-null result, downloading into
	 * DisplayConfig.APP_DIRECTORY with the fixed "teatime" argument and reporting through
	 * progressListener.
	 */
	public boolean sendRequest(String url,FileDownloader.ProgressListener progressListener) {
		
		return FileDownloader.downloadZip(url, DisplayConfig.APP_DIRECTORY, this,"teatime",progressListener) != null;

	}
	
	/**
	 * Sets the process default locale, updates the base context's resources and persists the code
	 * so the next onCreate applies it again; text already set on views keeps its old strings.
	 */
	public void setLocale(String lang) {
		if (lang.equalsIgnoreCase(""))
			return;
		locale = new Locale(lang);
		saveLocale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
	}

	public void saveLocale(String lang) {
		pref.saveStringInPreference(Preferences.LANGUAGE, lang);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onEvent(ServiceResponse response) {

		// response.type selects the handler; any other type is ignored.
		switch (response.type) {

		case WS_PROGRESS_MASTERS:

			if (!response.isError) {
				// Stored in a field so the worker thread can read it; writeBatch runs off the UI
				// thread and hideProgress is posted back once it finishes.
				masterData = (MasterData) response.data;

				if (masterData != null){
					new Thread(new Runnable() {

						@Override
						public void run() {
							new SyncWriter().writeBatch(masterData);
							hideProgress();
						}
					}).start();
				}
			}
			// On error or null data no writer thread starts, so the dialog is hidden here instead.
			if (response.isError || masterData == null)
				hideProgress();


			break;

		case WS_SAVE_SALES:
			if (!response.isError) {
				// Each saved bill gets its own thread that deletes it by key from local sales, so
				// a response of 3 bills starts 3 threads, each also calling hideProgress.
				ArrayList savedOrders = (ArrayList) response.data;
				if (savedOrders != null && savedOrders.size() > 0) {
					for (int i = 0; i < savedOrders.size(); i++) {
						final Bill bill = (Bill) savedOrders.get(i);
						new Thread(new Runnable() {

							public void run() {

								new PosDataAccess().deleteSale(bill.key);

								hideProgress();
							}
						}).start();
					}
				}

			}
			hideProgress();
			break;


		default:
			break;
		}
	}
	public void showNoInternetAlert(){
		showAlert(BaseActivity.this, "Alert!",
				"Please enable your internet connection.", "Ok", "",
				"");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home button opens the drawer from the start edge and shows drawerBackground; other
		// items go to the superclass.
		if (id == android.R.id.home) {
			drawerLayout.openDrawer(Gravity.START);
			drawerBackground.setVisibility(View.VISIBLE);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies the database file from the app directory to the root of external storage on a worker
	 * thread; copy failures are only printed.
	 */
	public void exportDatabase() {
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						FileUtils.copyFile(DisplayConfig.APP_DIRECTORY + DisplayConfig.DATABASE_NAME, Environment
								.getExternalStorageDirectory()
								.toString() + "/" + DisplayConfig.DATABASE_NAME);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
