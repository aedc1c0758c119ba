/*
 * Robolectric tests of the inventory screens, run against StandInServer. The first records Milk
 * stock from the home tile, stepping through the screen's validation alerts until the save
 * succeeds, then syncs masters and expects the device's Milk stock to rise by the units entered.
 * The second opens the goods-receipt list, drills into a note's line and receives it field by
 * field, then reopens the list to check the new status and the saved batch and dates, and finally
 * drives camera-scan mode with key events. Shared helpers read and close alerts, pick dates and
 * build list rows.
 */
package com.obdarix.pos.teatime.activities;

import static com.obdarix.pos.teatime.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Item;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Inventory against the stand-in back end: an item's stock from the home tile, and receiving a
 * goods-receipt note's line (GRNActivity, GRNDetailsActivity, InventoryMangementActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/** The text of the alert on screen, which its OK button then closes. */
	static String alert() throws InterruptedException {
		// The wait needs a showing dialog with a tvDesc view, so date pickers and item pickers,
		// which lack that view, are not mistaken for an alert; closing with OK lets the next
		// submit raise a fresh one.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tvDesc) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.tvDesc)).getText().toString();
		dialog.findViewById(R.id.tvOk).performClick();
		return text;
	}

	/** Clicks the screen's submit view; the alert it raises. */
	private static String submit(BaseActivity screen) throws InterruptedException {
		// Validation stops at the first missing field, so the tests fill one field at a time and
		// expect the next message.
		screen.findViewById(R.id.tvSubmit).performClick();
		return alert();
	}

	private static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so pickDate(2099, 2, 9) shows as 09-03-2099; idling runs the date
		// callback before the screen is read.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity screen, int id) {
		// Lookups go through the decor view, so both overloads share one lookup.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static View row(ListView list, int position) {
		// Idling first lets pending adapter updates land before a fresh row view is built with no
		// recycled view.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Stock is read from the local database, not the screen, so the check follows what the sync
	 * wrote.
	 */
	private static double milkInStock() {
		for (Item item : new PosDataAccess().getItemsWithStock()) {
			if (item.name.equals("Milk")) {
				return item.inStock;
			}
		}
		// The test fails if the masters hold no Milk item.
		throw new AssertionError("no Milk");
	}

	@Test
	public void recordsAnItemsStockFromTheHomeTile() throws Exception {
		OptionsActivity home = AppTestSupport.openHomeWithMasters();
		double before = milkInStock();
		home.findViewById(R.id.llInventoryMangement).performClick();
		TeaTimeInventoryMgntActivity screen = Robolectric.buildActivity(TeaTimeInventoryMgntActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("Please Select Item Name", submit(screen));

		screen.findViewById(R.id.llGLType).performClick();
		// The GL type picker refuses to open until an item is chosen.
		assertEquals("Please select item", alert());
		// The item picker needs the screen's products field, which is filled in the background, so
		// the test waits until it is set.
		idleUntil(() -> ReflectionHelpers.getField(screen, "products") != null);
		screen.findViewById(R.id.llItemName).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView items = picker.findViewById(R.id.lvItemsSearch);
		((EditText) picker.findViewById(R.id.etSearch)).setText("milk");
		// Typing "milk" must narrow the list to exactly one match before the click.
		idleUntil(() -> items.getAdapter().getCount() == 1);
		shadowOf(items).performItemClick(0);
		assertEquals("Milk", text(screen, R.id.tvItemName));
		assertEquals("Liters", text(screen, R.id.tvUnitsHeader));
		screen.findViewById(R.id.llGLType).performClick();
		// Picking row 4 of the list for Liters sets 500 as the GL units.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItemsSearch)).performItemClick(4);
		assertEquals("500", text(screen, R.id.tvGLUnits));
		assertEquals("Please Select Expiry Date", submit(screen));

		screen.findViewById(R.id.llExpiryDate).performClick();
		pickDate(2099, 2, 9);
		assertEquals("09-03-2099", text(screen, R.id.tvExpiryDate));
		assertEquals("Please Enter Units", submit(screen));

		((EditText) screen.findViewById(R.id.etUnits)).setText("2.5");
		// A successful save sends the screen back to OptionsActivity.
		assertEquals("Inventory updated successfully", submit(screen));
		assertEquals(OptionsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// The device's Milk figure changes only after the masters sync, so the test polls until it
		// reads before plus 2.5.
		home.findViewById(R.id.llSyncRecords).performClick();
		idleUntil(() -> milkInStock() == before + 2.5);
	}

	@Test
	public void receivesAGoodsReceiptLine() throws Exception {
		AppTestSupport.openHomeWithMasters();
		GRNActivity notes = Robolectric.buildActivity(GRNActivity.class).setup().get();
		ListView noteList = notes.findViewById(R.id.lvGRNList);
		idleUntil(() -> noteList.getAdapter() != null);
		// The server lists one note, GRN-1001, still Pending, with three lines.
		assertEquals(1, noteList.getAdapter().getCount());
		assertEquals("GRN-1001", text(row(noteList, 0), R.id.tvGrnNumber));
		assertEquals("Pending", text(row(noteList, 0), R.id.tvStatus));
		noteList.performItemClick(row(noteList, 0), 0, 0);

		GRNDetailsActivity details = Robolectric.buildActivity(GRNDetailsActivity.class,
				shadowOf(notes).getNextStartedActivity()).setup().get();
		ListView lines = details.findViewById(R.id.lvGRNList);
		assertEquals(3, lines.getAdapter().getCount());
		assertEquals("Osmania Biscuits (4 pcs)", text(row(lines, 0), R.id.tvProductName));
		lines.performItemClick(row(lines, 0), 0, 0);

		InventoryMangementActivity receive = Robolectric.buildActivity(InventoryMangementActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		// The receive screen opens with a dialog offering external or camera scanning; external
		// scan leaves the barcode to be typed.
		ShadowDialog.getLatestDialog().findViewById(R.id.llExternalScan).performClick();
		assertEquals("Osmania Biscuits (4 pcs)", text(receive, R.id.tvProductName));
		assertEquals("Units Ordered", text(receive, R.id.tvNoofUnits));
		// Units ordered start at 48 and units received at 0.
		assertEquals("48", text(receive, R.id.etNoofUnits));
		assertEquals("0", text(receive, R.id.etNoofUnitsReceived));

		assertEquals("Please scan or enter barcode", submit(receive));
		((EditText) receive.findViewById(R.id.actProductCode)).setText("8906001000073");
		assertEquals("Please Select Manufacture Date", submit(receive));
		receive.findViewById(R.id.llMfgDate).performClick();
		// pickDate(2025, 1, 1) picks 1 February 2025, which later shows as 01-02-2025; with 6
		// expiry months the expiry shows 01-08-2025.
		pickDate(2025, 1, 1);
		assertEquals("Please Enter Batch Number", submit(receive));
		((EditText) receive.findViewById(R.id.etBatchNum)).setText("I6-OB1");
		assertEquals("Please Enter Expiry Months", submit(receive));
		((EditText) receive.findViewById(R.id.etNoofMonths)).setText("6");
		((EditText) receive.findViewById(R.id.etNoofUnits)).setText("");
		// Clearing the prefilled 48 raises the units check; entering 40 of the 48 later marks the
		// note Partially Received.
		assertEquals("Please Enter No of Units", submit(receive));
		((EditText) receive.findViewById(R.id.etNoofUnits)).setText("40");
		assertEquals("Please Enter Rate", submit(receive));
		((EditText) receive.findViewById(R.id.etRate)).setText("18");
		assertEquals("Please Enter MRP", submit(receive));
		((EditText) receive.findViewById(R.id.etMrp)).setText("30");
		assertEquals("Inventory updated successfully", submit(receive));
		Intent after = shadowOf(receive).getNextStartedActivity();
		assertEquals(OptionsActivity.class.getName(), after.getComponent().getClassName());

		notes = Robolectric.buildActivity(GRNActivity.class).setup().get();
		ListView again = notes.findViewById(R.id.lvGRNList);
		idleUntil(() -> again.getAdapter() != null);
		// Receiving 40 of 48 units moves the note from Pending to Partially Received.
		assertEquals("Partially Received", text(row(again, 0), R.id.tvStatus));
		again.performItemClick(row(again, 0), 0, 0);
		details = Robolectric.buildActivity(GRNDetailsActivity.class, shadowOf(notes).getNextStartedActivity()).setup().get();
		View line = row((ListView) details.findViewById(R.id.lvGRNList), 0);
		assertEquals("40", text(line, R.id.tvQtyReceived));
		assertEquals("I6-OB1", text(line, R.id.tvBatchNo));
		assertEquals("01-02-2025", text(line, R.id.tvManufacDate));
		assertEquals("01-08-2025", text(line, R.id.tvExpDate));

		// in camera mode a hardware scanner's code, ended by Enter, is the barcode that submit takes
		details.<ListView>findViewById(R.id.lvGRNList).performItemClick(line, 0, 0);
		InventoryMangementActivity camera = Robolectric.buildActivity(InventoryMangementActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.llCameraScan).performClick();
		idleUntil(() -> ReflectionHelpers.getField(camera, "products") != null);
		// Each digit maps to KEYCODE_0 plus its value, e.g. '7' to KEYCODE_7, and the newline maps
		// to KEYCODE_ENTER.
		for (char c : "8906001000073\n".toCharArray()) {
			int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
			camera.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		// The keyed code now fills the barcode, so submit stops at the manufacture date instead of
		// asking for a barcode.
		assertEquals("Please Select Manufacture Date", submit(camera));
	}
}
