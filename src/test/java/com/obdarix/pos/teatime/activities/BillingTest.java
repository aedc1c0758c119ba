/*
 * Drives BillingLatestActivity in Robolectric the way a cashier would: open it from the home tile,
 * scan by key events, change quantities on the rows, check out through promotions and payment,
 * then print. Each outcome is checked three ways: on the screen, in the Bill that PosDataAccess
 * saved, and in the receipt text StandInPrinter received. openBilling sets the shared home,
 * controller and billing fields, and every screen helper reads tab 1 through billing, so it must
 * run first in each test. Helpers poll with idleUntil, because lists, dialogs and the print task
 * fill in asynchronously.
 */
package com.obdarix.pos.teatime.activities;

import static com.obdarix.pos.teatime.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInPrinter;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.StringUtils;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing as the home screen's billing tile opens it: sell, save and print a bill, reprint it, and
 * the list of all bills.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Barcodes the tests scan. The receipts show CHAI as Kesar Chai and BUN as Bun Maska.
	 */
	private static final String CHAI = "5500000000501", BUN = "5500000000502", COOKIE = "5500000000503";

	/**
	 * Left null by a new test instance unless pushedAndStoredBills has already opened home under
	 * its own login. openBilling keeps it when it is set.
	 */
	private OptionsActivity home;
	private ActivityController<BillingLatestActivity> controller;
	private BillingLatestActivity billing;

	/**
	 * The server starts once for the class; the printer starts again before every test.
	 */
	@BeforeClass
	public static void startStandIns() throws Exception {
		StandInServer.start();
	}

	@Before
	public void setUp() throws Exception {
		StandInPrinter.start();
	}

	@Test
	public void twoItemSaleWithPromotionPaidInCashIsSavedAndPrinted() throws Exception {
		// Two refused scans come first: an unknown code gives a toast and an expired one gives an
		// alert. Neither adds a row, so only CHAI and BUN make up the row count of 2 below.
		openBilling("9876500001");
		scan("5500000000999");
		idleUntil(() -> "Invalid Barcode Scan".equals(ShadowToast.getTextOfLatestToast()));
		scan("5500000000506");
		alert("This item is Expired.Please scan other").findViewById(R.id.tvCancel).performClick();
		scan(CHAI);
		// Accepting the offer adds the chai. Its receipt line later shows 60.00 becoming 54.00,
		// which is 10% less.
		Dialog offer = awaitDialog(R.id.llAdd);
		assertTrue(text(offer, R.id.tvDesc).contains("10% discount"));
		offer.findViewById(R.id.llAdd).performClick();
		scan(BUN);
		idleUntil(() -> list().getAdapter() != null && list().getAdapter().getCount() == 2);
		// These clicks give totalQty 3: one chai and two buns, as the receipt's 80.00 to 160.00
		// bun line shows.
		plus(row(0), 2);
		plus(row(1), 1);

		// Next with no promotion chosen is refused with a toast, and the dialog stays open so a
		// promotion can still be picked.
		Dialog promos = checkout();
		promos.findViewById(R.id.btnNext).performClick();
		assertEquals("Please select a promo code to proceed further", ShadowToast.getTextOfLatestToast());
		pick(promos, R.id.lvPromosList, "10% off on bills above 200");
		promos.findViewById(R.id.btnNext).performClick();
		Dialog pay = payment("Cash");
		// 192.60 is the 214.00 subtotal (54 + 160) less 10%, which is 21.40.
		assertEquals("192.60", text(pay, R.id.tvBillAmount));
		// 150 is below the bill and is refused. 200 is accepted and leaves 200 − 192.60 = 7.40 as
		// change. The first accepted submit only shows the balance, and the second one goes on to
		// print.
		type(pay, R.id.etCashReceived, "150");
		pay.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Please enter amount greater than bill amount", ShadowToast.getTextOfLatestToast());
		type(pay, R.id.etCashReceived, "200");
		pay.findViewById(R.id.btnSubmit).performClick();
		assertEquals("7.40", text(pay, R.id.tvBalanceAmount));
		pay.findViewById(R.id.btnSubmit).performClick();
		// Waits for the activity's print task to finish before looking for the gender dialog that
		// follows it.
		idleUntil(() -> billing.printTask.getStatus() == AsyncTask.Status.FINISHED);
		Dialog customer = awaitDialog(R.id.llGender);
		customer.findViewById(R.id.llMale).performClick();
		customer.findViewById(R.id.btnPrint).performClick();
		alert("Records saved and Printing done successfully.").findViewById(R.id.tvOk).performClick();
		// After the success alert the cart is empty and the phone dialog opens again for the next
		// bill.
		assertEquals("0", text(billing, R.id.tvTotalItems));
		assertNotNull(awaitDialog(R.id.etCustomerPhone));

		// The saved record is found by the phone typed in openBilling, so each test sells to its
		// own number.
		Bill sale = saleOf("9876500001");
		assertEquals(214, StringUtils.toDouble(sale.totalPrice), 0.001);
		assertEquals(21.4, StringUtils.toDouble(sale.totalDiscount), 0.001);
		assertEquals(200, StringUtils.toDouble(sale.givenCash), 0.001);
		assertEquals("CASH", sale.paymentType);
		assertEquals(1, sale.promoId);
		assertEquals("M", sale.gender);
		assertEquals(3, sale.totalQty);
		assertEquals(2, sale.items.size());
		// Only the bill number's length is fixed here. The same number is then used to find this
		// sale's receipt.
		assertTrue(sale.billNumber.length() >= 13);

		controller.pause().stop().destroy();
		String receipt = receiptWith("Bill:" + sale.billNumber);
		assertTrue(receipt, receipt.contains("Kesar Chai") && receipt.contains("   60.00    54.00\n"));
		assertTrue(receipt, receipt.contains("Bun Maska") && receipt.contains("   80.00   160.00\n"));
		assertTrue(receipt, receipt.contains("SubTotal :   214.00") && receipt.contains("Discount :   21.40"));
		assertTrue(receipt, receipt.contains("TOTAL AMOUNT (Rs.) :   192.60"));
		assertTrue(receipt, receipt.contains("GSTIN: 29ABCDE1234F1Z5"));
		assertTrue(receipt, receipt.contains("Thank you! Visit again.\nPrices inclusive of GST\n"));
	}

	@Test
	public void cardPaymentWithoutTransactionNumberIsRefused() throws Exception {
		openBilling("9876500002");
		// The sale is one big carry bag for a bill of 10.00. payment(Dialog, String) copes whether
		// checkout shows promotions first or goes straight to payment.
		billing.findViewById(R.id.llAddCarryBag).performClick();
		awaitDialog(R.id.llBigCarryBag).findViewById(R.id.llBigCarryBag).performClick();
		idleUntil(() -> list().getAdapter() != null);
		plus(row(0), 1);
		Dialog pay = payment(checkout(), "Credit Card");
		assertEquals("10.00", text(pay, R.id.tvBillAmount));
		// With no transaction number the submit is refused and the button keeps its Submit label.
		// With one, it turns into Print Bill, the same two-step submit as cash.
		pay.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Please enter transaction number", ShadowToast.getTextOfLatestToast());
		assertEquals("Submit", text(pay, R.id.btnSubmit));
		type(pay, R.id.etTransactionNum, "TXN42");
		pay.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Print Bill", text(pay, R.id.btnSubmit));
	}

	@Test
	public void billPromotionsNeedTheMinimumAndAreCappedAtTheirMaximum() throws Exception {
		openBilling("9876500003");
		scan(BUN);
		idleUntil(() -> list().getAdapter() != null);
		// Three buns at 80 make 240. That passes the 200 minimum but not the 1000 one, so only the
		// 10% promotion is listed.
		plus(row(0), 3);
		Dialog promos = checkout();
		assertTrue(hasRow(promos, "10% off on bills above 200"));
		assertFalse(hasRow(promos, "Flat 25 off on bills above 1000"));
		// Closing the promotions dialog keeps the cart, so more units can be added and checkout
		// run again.
		promos.findViewById(R.id.ivClose).performClick();

		// Ten more clicks make 13 buns: 13 × 80 = 1040. Ten percent would take 104, but the bill
		// is 990.00, which is 1040 less 50, so the discount stops at a cap. The flat promotion
		// gives 1040 − 25 = 1015.00.
		plus(row(0), 10);
		promos = checkout();
		pick(promos, R.id.lvPromosList, "10% off on bills above 200");
		promos.findViewById(R.id.btnNext).performClick();
		Dialog pay = awaitDialog(R.id.lvPaymentOptns);
		assertEquals("990.00", text(pay, R.id.tvBillAmount));
		// Closing payment returns to the cart, so checkout can be tried again with the other
		// promotion.
		pay.findViewById(R.id.ivClose).performClick();

		promos = checkout();
		pick(promos, R.id.lvPromosList, "Flat 25 off on bills above 1000");
		promos.findViewById(R.id.btnNext).performClick();
		assertEquals("1015.00", text(awaitDialog(R.id.lvPaymentOptns), R.id.tvBillAmount));
	}

	@Test
	public void repeatedScanOfBuyGetItemAsksAndThenStepsByWholeBundles() throws Exception {
		openBilling("9876500004");
		scan(COOKIE);
		idleUntil(() -> list().getAdapter() != null);
		plus(row(0), 1);
		// A second scan of an item already on the bill asks before adding it. Accepting shows a
		// quantity of 2, and from then on plus and minus move by 2, with the net price at 25.00
		// per pair (4 gives 50.00, 2 gives 25.00).
		scan(COOKIE);
		Dialog again = awaitDialog(R.id.llAdd);
		assertEquals("This item is already scanned.", text(again, R.id.tvDesc));
		again.findViewById(R.id.llAdd).performClick();
		// The row view is kept across clicks; its quantity and price text change in place as the
		// buttons act.
		View line = row(0);
		assertEquals("2", text(line, R.id.tvQty));
		line.findViewById(R.id.ivPlus).performClick();
		assertEquals("4", text(line, R.id.tvQty));
		assertEquals("50.00", text(line, R.id.tvNetPrice));
		line.findViewById(R.id.ivMinus).performClick();
		assertEquals("2", text(line, R.id.tvQty));
		assertEquals("25.00", text(line, R.id.tvNetPrice));
	}

	@Test
	public void reprintsAPushedBillOnlineAndAStoredBillOffline() throws Exception {
		// bills[0] exists only on the server, because it was pushed and then deleted locally.
		// bills[1] exists only in the local store. With the network on, the first reprint is
		// fetched online.
		String[] bills = pushedAndStoredBills();
		openBilling("");
		Dialog ask = reprintDialog();
		type(ask, R.id.actBillNum, bills[0]);
		ask.findViewById(R.id.btnNext).performClick();
		alert("Records saved and Printing done successfully.").findViewById(R.id.tvOk).performClick();

		// Clearing the active network info makes the device look offline, so the second reprint
		// has to come from the local store.
		shadowOf((ConnectivityManager) billing.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ask = reprintDialog();
		type(ask, R.id.actBillNum, bills[1]);
		ask.findViewById(R.id.btnNext).performClick();
		alert("Records saved and Printing done successfully.");

		controller.pause().stop().destroy();
		String receipt = receiptWith("Bill:" + bills[0]);
		// Both reprints arrive in the one receipt string that holds bills[0]. It is split at the
		// second bill's line: text before it is the online reprint, text after it the offline one.
		// The totals are those of storeBill: 2 × 80 = 160.00 and 3 × 60 = 180.00.
		String online = receipt.substring(0, receipt.indexOf("Bill:" + bills[1]));
		assertTrue(online, online.contains("Bun Maska") && online.contains("   80.00   160.00\n"));
		assertTrue(online, online.contains("TOTAL AMOUNT (Rs.)  160.00"));
		String offline = receipt.substring(receipt.indexOf("Bill:" + bills[1]));
		assertTrue(offline, offline.contains("Kesar Chai") && offline.contains("     0902"));
		assertTrue(offline, offline.contains("   60.00   180.00\n") && offline.contains("TOTAL AMOUNT (Rs.)  180.00"));
	}

	@Test
	public void viewAllListsAndFindsAPushedAndAnUnsyncedBill() throws Exception {
		String[] bills = pushedAndStoredBills();
		openBilling("");
		// Skip on the reprint dialog starts the list of all bills. That screen is then built from
		// the intent billing started.
		reprintDialog().findViewById(R.id.btnSkip).performClick();
		Intent next = shadowOf(billing).getNextStartedActivity();
		ActivityController<ViewAllBillsActivity> all = Robolectric.buildActivity(ViewAllBillsActivity.class, next).setup();
		ViewAllBillsActivity view = all.get();
		ListView list = (ListView) view.findViewById(R.id.lvNotAvailable);
		idleUntil(() -> list.getAdapter() != null && view.printTask.getStatus() == AsyncTask.Status.FINISHED);
		// The pushed bill no longer exists locally, so its row here must come from the server. The
		// unsynced bill comes from the store.
		assertTrue(listed(list, bills[0]) && listed(list, bills[1]));

		// Search matches a customer mobile as well as a bill number. 9876511112 is the unsynced
		// bill's customer.
		type(view, R.id.etSearch, "9876511112");
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertTrue(listed(list, bills[1]));
		type(view, R.id.etSearch, bills[0]);
		idleUntil(() -> list.getAdapter().getCount() == 1 && listed(list, bills[0]));

		type(view, R.id.etSearch, bills[1]);
		idleUntil(() -> list.getAdapter().getCount() == 1 && listed(list, bills[1]));
		// Tapping the row opens the bill's detail dialog, and printing from it must give the
		// stored chai bill's lines.
		list.getAdapter().getView(0, null, list).performClick();
		awaitDialog(R.id.tvBillNo).findViewById(R.id.btnPrint).performClick();
		alert("Records saved and Printing done successfully.");
		all.pause().stop().destroy();
		String receipt = receiptWith("Bill:" + bills[1]);
		assertTrue(receipt, receipt.contains("Kesar Chai") && receipt.contains("   60.00   180.00\n"));
	}

	// ---- the screens as a person works them ----

	/** Opens billing from the home tile, waits for the master data it fetches, and starts tab 1's bill. */
	private void openBilling(String phone) throws Exception {
		// A home opened by pushedAndStoredBills under another login is reused rather than
		// replaced.
		if (home == null) {
			home = AppTestSupport.openHomeWithMasters();
		}
		home.findViewById(R.id.llBilling).performClick();
		// Billing is built from the intent the home tile started, as Android would launch it.
		controller = Robolectric.buildActivity(BillingLatestActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		billing = controller.get();
		// Both the phone dialog and the sync alert have to appear. The alert is closed before the
		// phone is typed, and an empty phone is accepted.
		Dialog start = awaitDialog(R.id.etCustomerPhone);
		alert("Masters Synced Successfully.").findViewById(R.id.tvOk).performClick();
		type(start, R.id.etCustomerPhone, phone);
		start.findViewById(R.id.btnPrint).performClick();
	}

	/** A hardware scanner: one key per digit, then Enter. */
	private void scan(String code) {
		// For "12" this sends KEYCODE_1, KEYCODE_2 and then ENTER, each as a down event followed
		// by an up event. Only digit characters map correctly, because the code adds c − '0' to
		// KEYCODE_0.
		for (char c : (code + "\n").toCharArray()) {
			int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
			billing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			billing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}

	private ListView list() {
		return (ListView) billing.findViewById(R.id.lvItemsList);
	}

	private View row(int position) {
		// Each call asks the adapter for a new row view, with no recycled view passed in.
		return list().getAdapter().getView(position, null, list());
	}

	private static void plus(View row, int times) {
		for (int i = 0; i < times; i++) {
			row.findViewById(R.id.ivPlus).performClick();
		}
	}

	/** Checks out tab 1: the promotions dialog, or the payment dialog when no promotion applies. */
	private Dialog checkout() throws Exception {
		billing.findViewById(R.id.tvCheckOut).performClick();
		// Which dialog appears depends on whether any promotion applies. If both are on screen,
		// the promotions dialog is returned.
		idleUntil(() -> dialogWith(R.id.lvPromosList) != null || dialogWith(R.id.lvPaymentOptns) != null);
		Dialog promos = dialogWith(R.id.lvPromosList);
		return promos != null ? promos : dialogWith(R.id.lvPaymentOptns);
	}

	/** Goes on from the checkout to the payment dialog and picks a payment mode there. */
	private Dialog payment(Dialog checkout, String mode) throws Exception {
		// Skip is clicked only when the checkout dialog has that button. Otherwise the payment
		// dialog is awaited directly.
		if (checkout.findViewById(R.id.btnSkip) != null) {
			checkout.findViewById(R.id.btnSkip).performClick();
		}
		return payment(mode);
	}

	private Dialog payment(String mode) throws Exception {
		Dialog pay = awaitDialog(R.id.lvPaymentOptns);
		// The payment modes load after the dialog shows, so the list's adapter is awaited before a
		// mode is picked.
		idleUntil(() -> ((ListView) pay.findViewById(R.id.lvPaymentOptns)).getAdapter() != null);
		pick(pay, R.id.lvPaymentOptns, mode);
		return pay;
	}

	private Dialog reprintDialog() throws Exception {
		billing.findViewById(R.id.llPrintLstRcpt).performClick();
		return awaitDialog(R.id.actBillNum);
	}

	/**
	 * Two bills of the device: the first pushed to the server as the home screen does, the second
	 * not. The second store's counter pushes them, so they stay out of the first store's reports.
	 */
	private String[] pushedAndStoredBills() throws Exception {
		// A fresh app directory and a login as counter2 give this test its own home screen. The
		// masters flag in Preferences turns "true" once that login's download has finished.
		AppTestSupport.freshAppDirectory();
		home = Robolectric.buildActivity(OptionsActivity.class, AppTestSupport.login("counter2", "chai@456")).setup().get();
		Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
		idleUntil(() -> "true".equals(prefs.getString(Preferences.MASTERS_DOWNLOADED, "")));
		long now = System.currentTimeMillis();
		// Both numbers carry the current time in milliseconds, so one run's bills do not clash
		// with bills left by an earlier run.
		String[] numbers = {"P5" + now, "U5" + now};
		storeBill(numbers[0], "9876511111", BUN, 2);
		storeBill(numbers[1], "9876511112", CHAI, 3);
		ArrayList<Bill> push = new ArrayList<>();
		// Only bills[0] is pushed. syncOrders must return true, and the server's reply must not be
		// an error.
		for (Bill bill : new PosDataAccess().getAllSales()) {
			if (bill.billNumber.equals(numbers[0])) {
				push.add(bill);
			}
		}
		AppTestSupport.Result result = new AppTestSupport.Result();
		assertTrue(new WebServiceClient(home, result).syncOrders(prefs.getString(Preferences.USER_ID, ""),
				prefs.getString(Preferences.BRANCH_ID, ""), prefs.getString(Preferences.STORE_ID, ""),
				prefs.getString(Preferences.DEVICE_ID, ""), push));
		assertFalse(result.await().isError);
		// Deleting the bill locally leaves bills[0] only on the server.
		new PosDataAccess().deleteSale(numbers[0]);
		return numbers;
	}

	/** A sale saved as the billing screen saves it. */
	private static void storeBill(String number, String mobile, String code, int quantity) {
		// Takes the first product matching the code. netPrice is quantity times unit price, so 3
		// chai at 60 gives "180.0".
		Product2 item = new PosDataAccess().getProductByCode(code).get(0);
		item.quantity = quantity;
		item.netPrice = "" + quantity * StringUtils.toDouble(item.price);
		ArrayList<Product2> items = new ArrayList<>();
		items.add(item);
		String total = item.netPrice;
		new PosDataAccess().insertSaleDetailed(number, number, "", mobile, total, "0", total, items, 1, quantity, 0, 0,
				"CASH", "", StringUtils.toDouble(total), 0, 1);
	}

	private static Bill saleOf(String mobile) {
		// Returns the first stored sale for the phone and fails the test when there is none.
		for (Bill bill : new PosDataAccess().getAllSales()) {
			if (mobile.equals(bill.customerMobile)) {
				return bill;
			}
		}
		throw new AssertionError("no sale for " + mobile);
	}

	// ---- reading what the screens show ----

	/** The newest dialog on screen that shows the view. */
	private static Dialog awaitDialog(int viewId) throws Exception {
		final Dialog[] found = new Dialog[1];
		// A one-element array carries the match out of the lambda, since a lambda cannot assign a
		// local variable.
		idleUntil(() -> (found[0] = dialogWith(viewId)) != null);
		return found[0];
	}

	/** The alert on screen that says the message. */
	private static Dialog alert(String message) throws Exception {
		final Dialog[] found = new Dialog[1];
		idleUntil(() -> {
			// Every shown dialog is checked and the last match is kept, so among repeated alerts
			// the latest wins. Dialogs no longer showing are skipped.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				View desc = dialog.isShowing() ? dialog.findViewById(R.id.tvDesc) : null;
				if (desc instanceof TextView && message.contentEquals(((TextView) desc).getText())) {
					found[0] = dialog;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static Dialog dialogWith(int viewId) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches from the newest dialog backwards. A dialog counts only while it is showing and
		// only if the view is visible.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			View view = dialog.isShowing() ? dialog.findViewById(viewId) : null;
			if (view != null && view.getVisibility() == View.VISIBLE) {
				return dialog;
			}
		}
		return null;
	}

	private static void pick(Dialog dialog, int listId, String name) {
		ListView list = (ListView) dialog.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (hasText(list.getAdapter().getView(i, null, list), name)) {
				// The click passes the position as the row id too. A name found on no row fails
				// the test.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not offered");
	}

	private static boolean hasRow(Dialog dialog, String name) {
		ListView list = (ListView) dialog.findViewById(R.id.lvPromosList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (hasText(list.getAdapter().getView(i, null, list), name)) {
				return true;
			}
		}
		return false;
	}

	private static boolean listed(ListView list, String billNumber) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (hasText(list.getAdapter().getView(i, null, list), billNumber)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasText(View view, String text) {
		// Walks the view tree depth-first and matches a TextView's whole text exactly, not a
		// substring.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String text(Object where, int id) {
		// Accepts a Dialog, a View or an Activity. The text is trimmed, so a padded amount
		// compares as, for example, "192.60".
		View view = where instanceof Dialog ? ((Dialog) where).findViewById(id)
				: where instanceof View ? ((View) where).findViewById(id) : ((android.app.Activity) where).findViewById(id);
		return ((TextView) view).getText().toString().trim();
	}

	private static void type(Object where, int id, String value) {
		// Only a Dialog or an Activity is accepted here; anything else is cast to Activity.
		View view = where instanceof Dialog ? ((Dialog) where).findViewById(id) : ((android.app.Activity) where).findViewById(id);
		((EditText) view).setText(value);
	}

	private static String receiptWith(String part) throws Exception {
		final String[] found = new String[1];
		idleUntil(() -> {
			try {
				// Every receipt is scanned and the last one containing the text is kept. A failure
				// while reading is rethrown unchecked rather than treated as not printed yet.
				for (String receipt : StandInPrinter.receipts()) {
					if (receipt.contains(part)) {
						found[0] = receipt;
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		assertNotNull(found[0]);
		return found[0];
	}
}
