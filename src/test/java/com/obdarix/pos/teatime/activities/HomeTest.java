/*
 * Robolectric tests of the home screen's tiles, the shared drawer, the language screen and the
 * stock status screen, run against StandInServer. They assert on local database rows, Preferences
 * values, started intents and the app's custom alert dialogs. Most tests start through home(),
 * which wipes the app directory, logs in as counter2 and waits for the first-use masters download
 * and its alert. Alerts are read and answered through alertDialog(), which picks the newest
 * showing dialog that has a tvTitle view. Each alert therefore has to be answered before the next
 * click, or alert() keeps returning the old one.
 */
package com.obdarix.pos.teatime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.config.DisplayConfig;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The home screen (OptionsActivity), the drawer every screen shares (BaseActivity), the language
 * screen and the stock status screen, against the stand-in back end.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Both are set before each test from the Robolectric application, so Preferences reads the
	 * same store the activities write.
	 */
	private Context context;
	private Preferences prefs;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = new Preferences(context);
	}

	@Test
	public void firstUseDownloadsTheMastersAndShowsTheServersVersionAlert() throws Exception {
		AppTestSupport.openHomeWithMasters();
		// The masters version is stored once the download finishes, so an empty value means
		// nothing was downloaded.
		assertFalse(prefs.getString(Preferences.MASTERS_VERSION, "").isEmpty());
		assertTrue(new File(DisplayConfig.APP_DIRECTORY + DisplayConfig.DATABASE_NAME).isFile());
		// The progress dialog may already be closed, so every dialog ever shown is scanned for the
		// download title, not just the current one.
		boolean downloadShown = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			downloadShown |= d instanceof ProgressDialog
					&& "Downloading master data file...".equals(String.valueOf(shadowOf((ProgressDialog) d).getTitle()));
		}
		assertTrue(downloadShown);
		// The version alert follows the download, so the test polls until an alert is showing.
		AppTestSupport.idleUntil(() -> alert() != null);
		assertEquals("Update available: Version 1.2 is available (you have 1.0).", alert());
	}

	@Test
	public void syncMastersTileWritesTheServersMastersToTheDevice() throws Exception {
		OptionsActivity home = home();
		// The product is created after home() has synced, so it can only reach the device through
		// the sync tile.
		createProductOnServer("I4-MASTER-1");
		home.findViewById(R.id.llSyncRecords).performClick();
		AppTestSupport.idleUntil(() -> alert() != null);
		assertEquals("Success!: Masters Synced Successfully.", alert());
		assertEquals(1, new PosDataAccess().getProductByCode("I4-MASTER-1").size());
	}

	@Test
	public void pendingOrdersAreCountedSyncedAndHoldBackLogout() throws Exception {
		home();
		insertSale("I4-H-1");
		insertSale("I4-H-2");
		// A sale with an empty bill number still counts toward the badge, giving 3 pending orders
		// with the two numbered ones.
		insertSale("");
		// A second OptionsActivity is built so the badge is counted after the three sales exist;
		// the one home() opened counted before them.
		final OptionsActivity home = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		final TextView badge = (TextView) home.findViewById(R.id.tvCount);
		// The count fills in asynchronously, so the test waits for the badge to become visible.
		AppTestSupport.idleUntil(() -> AppTestSupport.shown(badge));
		assertEquals("3", badge.getText().toString());

		// With sales pending, logout shows this alert instead of the confirm prompt, and OK only
		// closes it.
		home.findViewById(R.id.llLogout).performClick();
		assertEquals("Alert!: Please sync all orders before logout", alert());
		answer(R.id.tvOk);

		home.findViewById(R.id.llSyncOrders).performClick();
		AppTestSupport.idleUntil(() -> alert() != null);
		assertEquals("Success!: Orders Synced Successfully.", alert());
		answer(R.id.tvOk);
		// the server confirms the two bills with a number; the third stays on the device
		AppTestSupport.idleUntil(() -> new PosDataAccess().getAllSales().size() == 1);
		assertFalse(AppTestSupport.shown(badge));
		// flSyncOrders is a second target for the order sync; at this point it reports that there
		// is nothing to sync.
		home.findViewById(R.id.flSyncOrders).performClick();
		AppTestSupport.idleUntil(() -> alert() != null);
		assertEquals("Alert!: No orders to sync.", alert());
		answer(R.id.tvOk);

		// With no pending orders, logout now asks for confirmation, and OK leads to the login
		// screen.
		home.findViewById(R.id.llLogout).performClick();
		assertEquals("Alert: Do you want to logout?", alert());
		answer(R.id.tvOk);
		assertLoginOpened(home);
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		OptionsActivity home = home();
		home.onBackPressed();
		assertEquals("Alert: Do you want to exit?", alert());
		// Cancel must leave the activity running; only OK finishes it.
		answer(R.id.tvCancel);
		assertFalse(home.isFinishing());
		home.onBackPressed();
		answer(R.id.tvOk);
		assertTrue(home.isFinishing());
	}

	@Test
	public void eachTileOpensItsScreenAndTheRoleChoosesBillingOrSalesReport() throws Exception {
		OptionsActivity home = home();
		// counter2's role shows the billing tile and hides the sales report, and owner1's home
		// below shows the reverse.
		assertTrue(AppTestSupport.shown(home.findViewById(R.id.llBilling)));
		assertFalse(AppTestSupport.shown(home.findViewById(R.id.llSalesReport)));
		assertEquals(BillingLatestActivity.class.getName(), started(home, R.id.llBilling).getComponent().getClassName());
		Intent ordering = started(home, R.id.llPromoCreation);
		assertEquals(StoreOrderingActivity.class.getName(), ordering.getComponent().getClassName());
		assertEquals("create", ordering.getStringExtra("from"));
		assertEquals(StockStatusActivity.class.getName(), started(home, R.id.llStockStatus).getComponent().getClassName());

		// The database copy on external storage must not exist yet; after the inventory tile is
		// clicked it is expected to appear.
		File exported = new File(Environment.getExternalStorageDirectory(), DisplayConfig.DATABASE_NAME);
		assertFalse(exported.exists());
		assertEquals(TeaTimeInventoryMgntActivity.class.getName(),
				started(home, R.id.llInventoryMangement).getComponent().getClassName());
		// The copy counts as done when its length equals that of the database in the app
		// directory.
		AppTestSupport.idleUntil(() -> exported.length() == new File(DisplayConfig.APP_DIRECTORY + DisplayConfig.DATABASE_NAME).length());

		// AppTestSupport.login returns the intent that opens home for that user, so a new activity
		// is built for the owner's role.
		OptionsActivity ownersHome = Robolectric.buildActivity(OptionsActivity.class,
				AppTestSupport.login("owner1", "owner@123")).setup().get();
		assertFalse(AppTestSupport.shown(ownersHome.findViewById(R.id.llBilling)));
		assertTrue(AppTestSupport.shown(ownersHome.findViewById(R.id.llSalesReport)));
		assertEquals(SalesDashboardActivity.class.getName(),
				started(ownersHome, R.id.llSalesReport).getComponent().getClassName());
	}

	@Test
	public void stockStatusListsTheItemsStockOnTheDevice() throws Exception {
		// With a fresh app directory and no masters downloaded, the screen must show its no-data
		// view.
		AppTestSupport.freshAppDirectory();
		StockStatusActivity empty = Robolectric.buildActivity(StockStatusActivity.class).setup().get();
		assertTrue(AppTestSupport.shown(empty.findViewById(R.id.tvNodata)));

		StockStatusActivity status = openStockStatus(home());
		assertFalse(AppTestSupport.shown(status.findViewById(R.id.tvNodata)));
		ListView list = (ListView) status.findViewById(R.id.lvStockList);
		ListAdapter rows = list.getAdapter();
		// Masters from the server give 12 stock rows; the first row's quantity must be a decimal
		// number followed by the unit, e.g. "3.50 Kilograms".
		assertEquals(12, rows.getCount());
		View first = rows.getView(0, null, list);
		assertEquals("Tea Leaves (CTC)", ((TextView) first.findViewById(R.id.tvItemName)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.tvPresentStock)).getText().toString().matches("\\d+\\.\\d+ Kilograms"));
	}

	@Test
	public void drawerSyncsOrdersAndMastersAndOpensItsScreens() throws Exception {
		StockStatusActivity screen = openStockStatus(home());
		// The drawer's entries are reached through the screen's fields rather than by id.
		screen.syncOrdersLayout.performClick();
		AppTestSupport.idleUntil(() -> alert() != null);
		assertEquals("Alert!: No orders to sync.", alert());
		answer(R.id.tvOk);

		insertSale("I4-D-1");
		screen.syncOrdersLayout.performClick();
		// The sync's success is seen only as the sale leaving the local table.
		AppTestSupport.idleUntil(() -> new PosDataAccess().getAllSales().isEmpty());

		createProductOnServer("I4-DRAWER-1");
		screen.syncRecordsLayout.performClick();
		AppTestSupport.idleUntil(() -> !new PosDataAccess().getProductByCode("I4-DRAWER-1").isEmpty());

		screen.selLanguageLayout.performClick();
		assertEquals(PreferencesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// On the stock status screen, its own drawer entry starts nothing.
		screen.stockStatusLayout.performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.stockUpdateLayout.performClick();
		assertEquals(StockUpdateActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.logoutLayout.performClick();
		assertEquals("Alert: Do you want to logout?", alert());
		answer(R.id.tvOk);
		assertLoginOpened(screen);
	}

	@Test
	public void languageIsChosenSavedAndAppliedAndSurvivesTheNextLogin() throws Exception {
		PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		screen.findViewById(R.id.tvSubmit).performClick();
		// Submitting with no language chosen shows a toast and starts nothing.
		assertEquals("Please select a language", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		screen.findViewById(R.id.llSelectLanguage).performClick();
		ListView languages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvLanguage);
		// Position 1 of the language dialog is Hindi, which is saved as "hi".
		shadowOf(languages).performItemClick(1);
		assertEquals("Hindi", ((TextView) screen.findViewById(R.id.tvLanguage)).getText().toString());
		screen.findViewById(R.id.tvSubmit).performClick();
		assertEquals("hi", prefs.getString(Preferences.LANGUAGE, ""));
		// The choice is applied to the default locale at once, not only saved.
		assertEquals("hi", Locale.getDefault().getLanguage());
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(OptionsActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(screen.isFinishing());

		// A later login must keep the saved language rather than reset it.
		AppTestSupport.login("counter1", "chai@123");
		assertEquals("hi", prefs.getString(Preferences.LANGUAGE, ""));
	}

	/**
	 * Opens home as on first use, as the second store's counter (so the bills these tests push stay
	 * out of the first store's reports), and closes the version alert it shows.
	 */
	private OptionsActivity home() throws InterruptedException {
		// Wiping the directory forces the first-use download each time, so every test starts from
		// the server's masters.
		AppTestSupport.freshAppDirectory();
		OptionsActivity home = Robolectric.buildActivity(OptionsActivity.class,
				AppTestSupport.login("counter2", "chai@456")).setup().get();
		// MASTERS_DOWNLOADED is stored as the string "true"; the version alert follows it, and
		// both are awaited before Cancel closes the alert.
		AppTestSupport.idleUntil(() -> "true".equals(prefs.getString(Preferences.MASTERS_DOWNLOADED, "")) && alert() != null);
		answer(R.id.tvCancel);
		return home;
	}

	/** Clicks a tile; the intent it starts. */
	private static Intent started(Activity from, int tile) {
		// getNextStartedActivity takes the intent off the activity's queue, so each started intent
		// is read once.
		from.findViewById(tile).performClick();
		return shadowOf(from).getNextStartedActivity();
	}

	/** Clicks the stock status tile and starts the screen it asks for, as Android would. */
	private static StockStatusActivity openStockStatus(Activity home) {
		return Robolectric.buildActivity(StockStatusActivity.class, started(home, R.id.llStockStatus)).setup().get();
	}

	private void assertLoginOpened(Activity from) {
		Intent login = shadowOf(from).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login intent must carry FLAG_ACTIVITY_CLEAR_TASK, and logout must have blanked the
		// stored user id.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals("", prefs.getString(Preferences.USER_ID, ""));
	}

	/** "title: message" of the app's alert on screen, or null. */
	private static String alert() {
		Dialog d = alertDialog();
		return d == null ? null : ((TextView) d.findViewById(R.id.tvTitle)).getText() + ": "
				+ ((TextView) d.findViewById(R.id.tvDesc)).getText();
	}

	private static Dialog alertDialog() {
		// The list is copied and walked from its end, so the newest showing dialog with a tvTitle
		// view is chosen; progress, picker and list dialogs without that view are passed over.
		ArrayList<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.tvTitle) != null) {
				return shown.get(i);
			}
		}
		return null;
	}

	private static void answer(int button) {
		// A NullPointerException follows when no app alert is showing, and that fails the test at
		// this click.
		alertDialog().findViewById(button).performClick();
	}

	private void insertSale(String billNo) {
		PosDataAccess data = new PosDataAccess();
		// The first active product with a code becomes a one-line sale of quantity 1.
		Product2 tea = data.getActiveProductsWithCode().get(0);
		tea.quantity = 1;
		ArrayList<Product2> lines = new ArrayList<>();
		lines.add(tea);
		// The same bill number fills the first two arguments; the rest are fixed amounts and a
		// CASH payment.
		data.insertSaleDetailed(billNo, billNo, "Asha", "9800000001", "20.00", "1.00", "20.00", lines, 1, 1, 0, 20,
				"CASH", "", 20, 0, 0);
	}

	private void createProductOnServer(String code) throws InterruptedException {
		Product2 product = new Product2();
		product.barcode = code;
		product.name = "Tea " + code;
		product.categoryId = 1;
		product.mrp = "40.00";
		product.retailerPrice = "40.00";
		product.hsnCode = "0902";
		product.cgst = "2.5";
		product.sgst = "2.5";
		product.active = "Y";
		AppTestSupport.Result saved = new AppTestSupport.Result();
		// The server must accept the product, and the Result is awaited so the product exists
		// before any sync runs.
		assertTrue(new WebServiceClient(context, saved).createOrUpdateProduct("201", "2", "2", "", "1", product));
		assertFalse(saved.await().isError);
	}
}
