/*
 * Sells through the two camera-based billing screens and checks the sale from the cart through to
 * the receipt and the saved record. BillingActivity is given decoded results through handleResult.
 * CustomScannerActivity gets its result through the callback held by its barcode view, read by
 * reflection. In both, an item dialog sets the quantity, checkout opens a customer dialog, and
 * printing goes to StandInPrinter. The count of receipts taken before each sale picks out that
 * sale's receipt. The last test walks the refusals: empty cart, bad code, repeated scan, zero
 * quantity and an unreachable printer.
 */
package com.obdarix.pos.teatime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInPrinter;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraBillingTest {

	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	/**
	 * Unlike BillingTest's saleOf, this returns null when no sale has the phone.
	 */
	static Bill savedSale(String mobile) {
		for (Bill bill : new PosDataAccess().getAllSales()) {
			if (mobile.equals(bill.customerMobile)) {
				return bill;
			}
		}
		return null;
	}

	@Test
	public void cameraSaleIsSavedAndPrintedOnTheNetworkPrinter() throws Exception {
		AppTestSupport.openHomeWithMasters();
		StandInPrinter.start();
		// Receipts already printed are counted first, so this sale's receipt is the one at that
		// index.
		int printed = StandInPrinter.receipts().length;
		ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class).setup();
		final BillingActivity screen = controller.get();
		// Waits for the private catalogItems list, read by reflection, to fill before the first
		// scan.
		AppTestSupport.idleUntil(() -> ((List<?>) ReflectionHelpers.getField(screen, "catalogItems")).size() > 0);
		screen.handleResult(new Result("8906001000042", null, null, BarcodeFormat.EAN_13));
		ListView cart = screen.findViewById(R.id.lvItemsList);
		assertEquals(1, cart.getAdapter().getCount());
		// One plus click takes Green Tea to 2 for 60.00, which is 30.00 each. The saved netPrice
		// and totalQty agree with this.
		cart.performItemClick(cart.getAdapter().getView(0, null, cart), 0, 0);
		Dialog item = ShadowDialog.getLatestDialog();
		item.findViewById(R.id.iv_plus).performClick();
		item.findViewById(R.id.btnSubmit).performClick();
		assertEquals("  60.00", ((TextView) screen.findViewById(R.id.tvTotal)).getText().toString());

		screen.findViewById(R.id.tvCheckOut).performClick();
		AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etCustomerPhone) != null);
		Dialog customer = ShadowDialog.getLatestDialog();
		((EditText) customer.findViewById(R.id.etCustomerName)).setText("Camera");
		((EditText) customer.findViewById(R.id.etCustomerPhone)).setText("9876500042");
		((EditText) customer.findViewById(R.id.etCashTendered)).setText("100");
		customer.findViewById(R.id.btnPrint).performClick();
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("Records saved and Printing done successfully.", TabbedBillingTest.text(done, R.id.tvDesc));
		// OK on the success alert finishes the screen.
		done.findViewById(R.id.tvOk).performClick();
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();

		// The receipt is polled after the screen is gone. A read error counts as not printed yet.
		AppTestSupport.idleUntil(() -> {
			try {
				return StandInPrinter.receipts().length > printed;
			} catch (Exception e) {
				return false;
			}
		});
		String receipt = StandInPrinter.receipts()[printed];
		assertTrue(receipt, receipt.contains("Green Tea"));
		// The receipt total is 1.18 times the screen total: 60.00 gives 70.80 here, and in the
		// scanner sale 75.00 gives 88.50.
		assertTrue(receipt, receipt.contains("TOTAL AMOUNT (Rs.)  70.80"));
		Bill saved = savedSale("9876500042");
		assertEquals(60.0, Double.parseDouble(saved.netPrice), 0.001);
		assertEquals(2, saved.totalQty);
	}

	@Test
	public void customScannerSaleIsSavedAndPrintedOnTheNetworkPrinter() throws Exception {
		AppTestSupport.openHomeWithMasters();
		StandInPrinter.start();
		int printed = StandInPrinter.receipts().length;
		final CustomScannerActivity screen = Robolectric.buildActivity(CustomScannerActivity.class).setup().get();
		AppTestSupport.idleUntil(() -> ((List<?>) ReflectionHelpers.getField(screen, "products")).size() > 0);
		// the speaker beeps at a scan; the decoder hands its result to the callback the scanner
		// registered on the camera view
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		BarcodeCallback decoded = ReflectionHelpers.getField(screen.findViewById(R.id.zxing_barcode_surface), "callback");
		decoded.barcodeResult(new BarcodeResult(new Result("8906001000066", null, null, BarcodeFormat.EAN_13), null));
		ListView cart = screen.findViewById(R.id.lvItemsList);
		AppTestSupport.idleUntil(() -> cart.getAdapter() != null && cart.getAdapter().getCount() == 1);
		cart.performItemClick(cart.getAdapter().getView(0, null, cart), 0, 0);
		Dialog item = ShadowDialog.getLatestDialog();
		// Two plus clicks take Veg Puff to 3 for 75.00, which is 25.00 each.
		item.findViewById(R.id.iv_plus).performClick();
		item.findViewById(R.id.iv_plus).performClick();
		item.findViewById(R.id.btnSubmit).performClick();
		assertEquals("  75.00", ((TextView) screen.findViewById(R.id.tvTotal)).getText().toString());

		screen.findViewById(R.id.tvCheckOut).performClick();
		AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etCustomerPhone) != null);
		Dialog customer = ShadowDialog.getLatestDialog();
		((EditText) customer.findViewById(R.id.etCustomerPhone)).setText("9876500066");
		customer.findViewById(R.id.btnPrint).performClick();
		// This screen's success message leaves out the records-saved part, yet the checks below
		// find the sale saved.
		assertEquals("Printing done successfully.", TabbedBillingTest.text(ShadowDialog.getLatestDialog(), R.id.tvDesc));
		screen.onBackPressed();

		AppTestSupport.idleUntil(() -> {
			try {
				return StandInPrinter.receipts().length > printed;
			} catch (Exception e) {
				return false;
			}
		});
		String receipt = StandInPrinter.receipts()[printed];
		assertTrue(receipt, receipt.contains("Veg Puff"));
		assertTrue(receipt, receipt.contains("TOTAL AMOUNT (Rs.)  88.50"));
		Bill saved = savedSale("9876500066");
		assertEquals(75.0, Double.parseDouble(saved.netPrice), 0.001);
		assertEquals(3, saved.totalQty);
	}

	@Test
	public void cameraBillingRefusals() throws Exception {
		AppTestSupport.openHomeWithMasters();
		// nothing listens there: the printer cannot be reached
		new Preferences(RuntimeEnvironment.getApplication()).save(Preferences.PRINTER_IP, "127.0.0.2");
		final BillingActivity screen = Robolectric.buildActivity(BillingActivity.class).setup().get();
		AppTestSupport.idleUntil(() -> ((List<?>) ReflectionHelpers.getField(screen, "catalogItems")).size() > 0);
		// Checkout with an empty cart is refused with an alert.
		screen.findViewById(R.id.tvCheckOut).performClick();
		assertEquals("Please scan at least one item barcode.", TabbedBillingTest.text(ShadowDialog.getLatestDialog(), R.id.tvDesc));
		screen.handleResult(new Result("123", null, null, BarcodeFormat.EAN_13));
		assertEquals("Invalid Barcode Scan", ShadowToast.getTextOfLatestToast());
		// Scanning the same code twice keeps one row and raises the already-scanned alert.
		screen.handleResult(new Result("8906001000042", null, null, BarcodeFormat.EAN_13));
		screen.handleResult(new Result("8906001000042", null, null, BarcodeFormat.EAN_13));
		assertEquals("This item is already scanned.", TabbedBillingTest.text(ShadowDialog.getLatestDialog(), R.id.tvDesc));
		ListView cart = screen.findViewById(R.id.lvItemsList);
		assertEquals(1, cart.getAdapter().getCount());
		cart.performItemClick(cart.getAdapter().getView(0, null, cart), 0, 0);
		Dialog item = ShadowDialog.getLatestDialog();
		// Minus takes the quantity from 1 to 0. Submitting zero is refused with a toast and the
		// dialog stays open, and plus then restores 1.
		item.findViewById(R.id.iv_minus).performClick();
		item.findViewById(R.id.btnSubmit).performClick();
		assertEquals(" Qunatity should not be Zero", ShadowToast.getTextOfLatestToast());
		assertTrue(item.isShowing());
		item.findViewById(R.id.iv_plus).performClick();
		item.findViewById(R.id.btnSubmit).performClick();

		// With the printer address set to one nothing listens on, checkout ends in the retry alert
		// rather than success.
		screen.findViewById(R.id.tvCheckOut).performClick();
		AppTestSupport.idleUntil(() -> "Please try again... Printer not connected.".equals(TabbedBillingTest.text(ShadowDialog.getLatestDialog(), R.id.tvDesc)));
	}
}
