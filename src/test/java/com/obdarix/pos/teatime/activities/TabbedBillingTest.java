/*
 * Drives BillingActivityNew, where each sale tab is its own fragment page. A hardware scanner is
 * simulated by key events, a USB printer is attached to Robolectric's UsbManager with its output
 * captured, and coupons are applied at checkout. The first test takes a two-item bill through its
 * checks, a 10 % bill coupon, cash payment and a customer number, then checks the printed receipt,
 * the saved local bill and the sync JSON. The second test applies a flat coupon, and the third
 * opens tabs up to the limit and closes a middle one. Every test sets touch mode before building
 * the screen.
 */
package com.obdarix.pos.teatime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.api.JsonRequests;
import com.obdarix.pos.teatime.billing.BillingFragment3;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.printer.driver.UsbPrintDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class TabbedBillingTest {

	/**
	 * Runs once before the class's tests, so every screen's web calls find StandInServer started.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	/** Attaches a printer with the first vendor/product pair the driver lists. */
	static void attachUsbPrinter() {
		// Endpoint 0x02 has the direction bit clear, making it a bulk OUT endpoint with 64-byte
		// packets. Interface class 7 is the USB printer class.
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		usbInterface.setEndpoints(new Parcelable[]{out});
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
		configuration.setInterfaces(new Parcelable[]{usbInterface});
		// The device has one configuration holding the single interface, and its serial reader
		// always returns "1".
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0, "maker", "printer",
				"1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// The true flag also grants permission for the device.
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
	}

	/**
	 * Collects, on a thread of its own, what the driver sends over USB once it has opened the printer
	 * (the stand-in connection's pipe holds 1 KB, and the driver writes on the main thread).
	 */
	static ByteArrayOutputStream usbOutput() {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Polls the driver's static usbConnection every 10 ms until its port is set, meaning the
		// printer has been opened. It then reads the connection's outgoing bytes one at a time
		// until the stream ends or fails.
		Thread reader = new Thread(() -> {
			try {
				Object port;
				while ((port = ((com.peltanex.driver.PortContext) ReflectionHelpers.getStaticField(UsbPrintDriver.class,
						"usbConnection")).port) == null) {
					Thread.sleep(10);
				}
				UsbDeviceConnection connection = ReflectionHelpers.getField(port, "connection");
				InputStream in = shadowOf(connection).getOutgoingDataStream();
				int b;
				while ((b = in.read()) >= 0) {
					// The reader thread writes to sent while the test thread reads it, so both
					// sides lock sent.
					synchronized (sent) {
						sent.write(b);
					}
				}
			} catch (Exception e) {
				// the test ends
			}
		});
		// As a daemon, the reader never keeps the JVM alive. A read that fails when the test ends
		// drops into the empty catch.
		reader.setDaemon(true);
		reader.start();
		return sent;
	}

	/** A hardware scanner types the code as keys and ends it with Enter. */
	static void scan(BillingActivityNew screen, String code) {
		// Each character sends a down and an up event through dispatchKeyEvent. Only digits map
		// correctly; for example, '5' becomes KEYCODE_0 + 5. The appended newline becomes Enter.
		for (char c : (code + "\n").toCharArray()) {
			int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	@Test
	public void saleInTheFirstTabIsSavedAndPrintedOverUsb() throws Exception {
		AppTestSupport.openHomeWithMasters();
		attachUsbPrinter();
		// a tablet starts in touch mode; out of it the toolbar's scroll view would take the keys' focus
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		BillingActivityNew screen = Robolectric.buildActivity(BillingActivityNew.class).setup().get();
		AppTestSupport.idleUntil(() -> true);
		// Answers, with its btnPrint button, the dialog the screen shows on opening, before the
		// first tab is used.
		click(ShadowDialog.getLatestDialog(), R.id.btnPrint);
		View tab = screen.mainSaleFragment.getView();
		tab.findViewById(R.id.tvCheckOut).performClick();
		// An empty cart is refused at checkout. text() returns an empty string while the latest
		// dialog has no tvDesc, so the wait keeps going rather than failing.
		AppTestSupport.idleUntil(() -> "Please scan at least one item barcode.".equals(text(ShadowDialog.getLatestDialog(), R.id.tvDesc)));
		// Samosa carries an item promo (flat 3 off), the tea pack none
		final ListView cart = tab.findViewById(R.id.lvItemsList);
		// Each scan must land in the cart before the next one. Scanned lines start at zero
		// quantity, so the next checkout is refused again.
		scan(screen, "8906001000059");
		AppTestSupport.idleUntil(() -> cart.getAdapter() != null && cart.getAdapter().getCount() == 1);
		scan(screen, "8906001000080");
		AppTestSupport.idleUntil(() -> cart.getAdapter().getCount() == 2);
		tab.findViewById(R.id.tvCheckOut).performClick();
		AppTestSupport.idleUntil(() -> "Quantity Cannot be empty or zero to generate bill".equals(text(ShadowDialog.getLatestDialog(), R.id.tvDesc)));
		cart.getAdapter().getView(0, null, cart).findViewById(R.id.ivPlus).performClick();
		cart.getAdapter().getView(0, null, cart).findViewById(R.id.ivPlus).performClick();
		cart.getAdapter().getView(1, null, cart).findViewById(R.id.ivPlus).performClick();
		assertEquals("Total Bill : 204.00", ((TextView) tab.findViewById(R.id.tvTotal)).getText().toString());
		// a row that the list hands on to another line edits that line alone
		View row = cart.getAdapter().getView(0, null, cart);
		cart.getAdapter().getView(1, row, cart);
		((EditText) row.findViewById(R.id.etQuantity)).setText("1");
		assertEquals("Total Bill : 204.00", ((TextView) tab.findViewById(R.id.tvTotal)).getText().toString());

		// 204 reaches the bill promo's 200: its coupon takes 10 %
		tab.findViewById(R.id.tvCheckOut).performClick();
		// At 204 the coupon dialog appears. Its first promo is picked, and Next opens the payment
		// dialog: 204 less 10 % (20.40) is 183.60.
		AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lvPromosList) != null);
		Dialog coupons = ShadowDialog.getLatestDialog();
		ListView promos = coupons.findViewById(R.id.lvPromosList);
		promos.performItemClick(promos.getAdapter().getView(0, null, promos), 0, 0);
		click(coupons, R.id.btnNext);
		Dialog payment = ShadowDialog.getLatestDialog();
		assertEquals("183.60", text(payment, R.id.tvBillAmount));
		// With 200 in cash, the first submit shows 200 − 183.60 = 16.40 as change, and the second
		// submit moves on to the customer dialog.
		click(payment, R.id.llCash);
		((EditText) payment.findViewById(R.id.etCashReceived)).setText("200");
		click(payment, R.id.btnSubmit);
		assertEquals("16.40", text(payment, R.id.tvBalanceAmount));
		click(payment, R.id.btnSubmit);
		Dialog customer = ShadowDialog.getLatestDialog();
		((EditText) customer.findViewById(R.id.etCustomerPhone)).setText("12345");
		// A five-digit number is refused with a toast.
		click(customer, R.id.btnPrint);
		assertEquals("Please enter valid mobile number", ShadowToast.getTextOfLatestToast());
		((EditText) customer.findViewById(R.id.etCustomerPhone)).setText("9876500011");
		// The reader must be running before the print click, because the driver writes on the main
		// thread and would stall once the pipe filled with nobody reading.
		ByteArrayOutputStream sent = usbOutput();
		click(customer, R.id.btnPrint);
		// The wait ends once the captured text contains "Visit Again"; the checks below read the
		// receipt from that point.
		AppTestSupport.idleUntil(() -> {
			synchronized (sent) {
				return sent.toString().contains("Visit Again");
			}
		});
		String receipt = sent.toString();
		// Checks the item line (2 units at 15.00 for 24.00), the item discount of 3.00, the
		// coupon's 20.40 and the total of 183.60.
		assertTrue(receipt, receipt.contains("Samosa              2106   2    15.00    24.00"));
		assertTrue(receipt, receipt.contains("Discount  : 3.00"));
		assertTrue(receipt, receipt.contains("Discount :    20.40"));
		assertTrue(receipt, receipt.contains("TOTAL AMOUNT (Rs.)  183.60"));
		Bill saved = null;
		// Among the saved bills, the last one with the entered mobile number is taken. Its net
		// price is the paid 183.6, and its quantity is 2 + 1 = 3.
		for (Bill bill : new PosDataAccess().getAllSales()) {
			if ("9876500011".equals(bill.customerMobile)) {
				saved = bill;
			}
		}
		assertEquals(183.6, Double.parseDouble(saved.netPrice), 0.001);
		assertEquals(3, saved.totalQty);
		// the sync sends the amount the customer paid as the bill's net price
		org.json.JSONObject synced = new org.json.JSONObject(JsonRequests.buildOrdersJson("1", "1", "1", "device-1",
				new java.util.ArrayList<>(java.util.Collections.singletonList(saved))));
		// net_price is read from the first entry of orders.sales in the built JSON.
		assertEquals(183.6, synced.getJSONObject("orders").getJSONArray("sales").getJSONObject(0).getDouble("net_price"), 0.001);
	}

	@Test
	public void aFlatCouponTakesItsValueUpToItsCap() throws Exception {
		AppTestSupport.openHomeWithMasters();
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		BillingActivityNew screen = Robolectric.buildActivity(BillingActivityNew.class).setup().get();
		AppTestSupport.idleUntil(() -> true);
		click(ShadowDialog.getLatestDialog(), R.id.btnPrint);
		View tab = screen.mainSaleFragment.getView();
		final ListView cart = tab.findViewById(R.id.lvItemsList);
		scan(screen, "8906001000080");
		AppTestSupport.idleUntil(() -> cart.getAdapter() != null && cart.getAdapter().getCount() == 1);
		// Six pluses on the single line give 6 × 180 = 1080.00.
		for (int i = 0; i < 6; i++) {
			cart.getAdapter().getView(0, null, cart).findViewById(R.id.ivPlus).performClick();
		}
		assertEquals("Total Bill : 1080.00", ((TextView) tab.findViewById(R.id.tvTotal)).getText().toString());
		tab.findViewById(R.id.tvCheckOut).performClick();
		AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lvPromosList) != null);
		Dialog coupons = ShadowDialog.getLatestDialog();
		ListView promos = coupons.findViewById(R.id.lvPromosList);
		// Rows are rendered with no convertView and matched by name prefix, and every matching row
		// is clicked.
		for (int i = 0; i < promos.getAdapter().getCount(); i++) {
			View row = promos.getAdapter().getView(i, null, promos);
			if (((TextView) row.findViewById(R.id.tvItemName)).getText().toString().startsWith("Flat 25 off")) {
				promos.performItemClick(row, i, 0);
			}
		}
		click(coupons, R.id.btnNext);
		// 1080 less the flat 25 is 1055.00.
		assertEquals("1055.00", text(ShadowDialog.getLatestDialog(), R.id.tvBillAmount));
	}

	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Returns an empty string rather than null, so waits on dialogs without this view keep
		// polling instead of throwing.
		return view == null ? "" : view.getText().toString();
	}

	/** Clicks a toolbar action of the screen and answers YES. */
	static void confirm(BillingActivityNew screen, int action) throws InterruptedException {
		// The action's dialog is answered with tvOk, and idleUntil then lets the resulting tab
		// change run.
		screen.findViewById(action).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.tvOk);
		AppTestSupport.idleUntil(() -> true);
	}

	static String tabs(BillingActivityNew screen) {
		StringBuilder labels = new StringBuilder();
		// Each tab is a ViewGroup whose first child holds its label. The labels are joined by
		// single spaces with the trailing space trimmed.
		for (int i = 0; i < screen.tabHost.getChildCount(); i++) {
			labels.append(((TextView) ((ViewGroup) screen.tabHost.getChildAt(i)).getChildAt(0)).getText()).append(' ');
		}
		return labels.toString().trim();
	}

	@Test
	public void tabsAddUpToFiveAndAMiddleOneCloses() throws Exception {
		AppTestSupport.openHomeWithMasters();
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		BillingActivityNew screen = Robolectric.buildActivity(BillingActivityNew.class).setup().get();
		// Cancelling the only order leaves Tab1 in place.
		confirm(screen, R.id.llCancelOrder);
		assertEquals("Tab1", tabs(screen));
		// Five new-tab requests after Tab1 leave exactly five tabs and five pages, with the pager
		// on the last page (index 4). Four of the requests are confirmed from the toolbar and one
		// comes from the tab's own button.
		confirm(screen, R.id.llNewTab);
		// a tab's own "New tab" adds its page too
		screen.mainSaleFragment.getView().findViewById(R.id.llNewTab).performClick();
		confirm(screen, R.id.llNewTab);
		confirm(screen, R.id.llNewTab);
		confirm(screen, R.id.llNewTab);
		assertEquals("Tab1 Tab2 Tab3 Tab4 Tab5", tabs(screen));
		assertEquals(5, screen.pagerAdapter.getCount());
		assertEquals(4, screen.viewPager.getCurrentItem());

		// Selecting Tab2 and cancelling its order destroys that fragment's view. The remaining
		// labels keep their numbers rather than shifting down.
		screen.tabHost.getChildAt(1).performClick();
		Fragment closed = screen.tabFragments.get(1);
		confirm(screen, R.id.llCancelOrder);
		assertNull(closed.getView());
		assertEquals("Tab1 Tab3 Tab4 Tab5", tabs(screen));
		// Position 1 now holds Tab3's BillingFragment3, attached to the pager. A scan adds a line
		// to that fragment's cart, so keys reach the tab that moved into the gap.
		screen.tabHost.getChildAt(1).performClick();
		Fragment shown = screen.tabFragments.get(1);
		assertTrue(shown instanceof BillingFragment3);
		assertEquals(screen.viewPager, shown.getView().getParent());
		scan(screen, "8906001000028");
		ListView cart = shown.getView().findViewById(R.id.lvItemsList);
		AppTestSupport.idleUntil(() -> cart.getAdapter() != null && cart.getAdapter().getCount() == 1);
	}
}
