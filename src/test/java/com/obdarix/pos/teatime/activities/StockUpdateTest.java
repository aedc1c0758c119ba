/*
 * Exercises the stock-update screen end to end. A batch is saved on the server through
 * WebServiceClient, found by a typed, camera-scanned or key-typed barcode, and edited through its
 * row's update form, after which the list reloads. Screens open through open(), which must answer
 * the scan-options dialog first. batches() waits for a new StockBatchAdapter instance, which is
 * how the tests know a load or reload has finished, and batchRow() renders one batch's row from
 * the first group. The camera path runs through ScannerActivity2 and MainActivity, with each
 * result handed back by hand. The last test fills StockStatusActivity2 from an intent extra alone.
 */
package com.obdarix.pos.teatime.activities;

import static com.obdarix.pos.teatime.AppTestSupport.idleUntil;
import static com.obdarix.pos.teatime.activities.InventoryTest.alert;
import static com.obdarix.pos.teatime.activities.InventoryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.adapters.StockBatchAdapter;
import com.obdarix.pos.teatime.model.StockBatch;
import com.obdarix.pos.teatime.model.StockItem;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A product's batches and their stock (StockUpdateActivity, StockBatchAdapter), the scan helpers
 * that hand it a barcode (ScannerActivity2, MainActivity), and one item's stock status
 * (StockStatusActivity2).
 */
@RunWith(RobolectricTestRunner.class)
public class StockUpdateTest {

	/**
	 * Runs once before the class's tests, so every screen's web calls find StandInServer started.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/** Opens the screen and answers its scan-options dialog. */
	private static StockUpdateActivity open(Intent intent, int scanOption) {
		// The screen shows its scan-options dialog as soon as it is set up. Clicking
		// llExternalScan or llCameraScan picks the input mode, and the later steps in each test
		// depend on that choice.
		StockUpdateActivity screen = Robolectric.buildActivity(StockUpdateActivity.class, intent).setup().get();
		ShadowDialog.getLatestDialog().findViewById(scanOption).performClick();
		return screen;
	}

	/** The batch list once it shows a list other than the one given. */
	private static StockBatchAdapter batches(StockUpdateActivity screen, Object before) throws InterruptedException {
		// before is compared by identity. Passing the adapter seen before an update waits for the
		// reloaded list; passing null takes the first adapter that appears.
		ExpandableListView list = screen.findViewById(R.id.expStock);
		idleUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter() != before);
		return (StockBatchAdapter) list.getExpandableListAdapter();
	}

	private static View batchRow(StockBatchAdapter adapter, String batchNo) {
		// Only group 0 is searched, which is the one product shown after a lookup. The child view
		// is built fresh with no convertView or parent, so its text can be read without the list
		// laying it out. A missing batch fails the test.
		for (int i = 0; i < adapter.getChildrenCount(0); i++) {
			if (((StockBatch) adapter.getChild(0, i)).batchNo.equals(batchNo)) {
				return adapter.getChildView(0, i, false, null, null);
			}
		}
		throw new AssertionError("no batch " + batchNo);
	}

	@Test
	public void updatesABatchsStockFromTheDrawer() throws Exception {
		OptionsActivity home = AppTestSupport.openHomeWithMasters();
		AppTestSupport.Result received = new AppTestSupport.Result();
		// Seeds batch I6-SU1 for code I6-0008; its row later reads 30 in stock at 200.00. The test
		// waits for a non-error reply before touching the UI, so the lookup below finds the batch.
		new WebServiceClient(home, received).saveInventory("101", "1", "device-1", "8", "01-01-2026", "31-12-2099",
				"30", "I6-SU1", "", "I6-0008", "", "N", "130", "200");
		assertFalse(received.await().isError);
		home.findViewById(R.id.llStockUpdate).performClick();
		StockUpdateActivity screen = open(shadowOf(home).getNextStartedActivity(), R.id.llExternalScan);

		// Searching with an empty code field only raises an alert. An unknown code ends with the
		// no-data message once the lookup finishes.
		screen.findViewById(R.id.ivSearch).performClick();
		assertEquals("Please scan or enter barcode", alert());
		EditText code = screen.findViewById(R.id.actProductCode);
		code.setText("I6-NONE");
		screen.findViewById(R.id.ivSearch).performClick();
		idleUntil(() -> text(screen, R.id.tvNodata).equals("No product found for this barcode"));

		code.setText("I6-0008");
		screen.findViewById(R.id.ivSearch).performClick();
		StockBatchAdapter adapter = batches(screen, null);
		assertEquals("Assam CTC Tea 250 g", text(adapter.getGroupView(0, true, null, null), R.id.tv_item_sublist));
		View row = batchRow(adapter, "I6-SU1");
		assertEquals("30", text(row, R.id.tvPresentStock));
		assertEquals("200.00", text(row, R.id.tvRate));

		// The update form checks its fields in a fixed order: units, then reason, then MRP. Each
		// send is refused with the toast for the first missing field, so filling the fields in
		// another order changes which message appears.
		row.findViewById(R.id.btnUpdate).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		View send = form.findViewById(R.id.btnPrint);
		send.performClick();
		assertEquals("Please Enter no of units", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.etNoofUnits)).setText("21");
		send.performClick();
		assertEquals("Please select reason for stock adjust", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.llReason).performClick();
		// The reason list lives in the adapter's private dropdownWindow popup. Its third entry is
		// picked by performItemClick with position and id 2.
		ListView reasons = (ListView) ((PopupWindow) ReflectionHelpers.getField(adapter, "dropdownWindow")).getContentView();
		reasons.performItemClick(reasons.getAdapter().getView(2, null, reasons), 2, 2);
		assertEquals("Physical count correction", text(form.findViewById(R.id.llReason), R.id.tvReason));
		send.performClick();
		assertEquals("Please enter MRP", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.etMRP)).setText("180");
		send.performClick();

		// Sending builds a new adapter. The batch now reads 21 units, and the MRP of 180 shows as
		// 180.00.
		row = batchRow(batches(screen, adapter), "I6-SU1");
		assertEquals("21", text(row, R.id.tvPresentStock));
		assertEquals("180.00", text(row, R.id.tvRate));
	}

	@Test
	public void takesTheBarcodeTheCameraHelpersScan() throws Exception {
		AppTestSupport.openHomeWithMasters();
		StockUpdateActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), StockUpdateActivity.class),
				R.id.llCameraScan);
		// The camera path asks for a result with request code 45. ScannerActivity2 passes the same
		// code on to MainActivity.
		screen.findViewById(R.id.btnScanBarcode).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ScannerActivity2.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(45, scan.requestCode);

		ScannerActivity2 helper = Robolectric.buildActivity(ScannerActivity2.class, scan.intent).setup().get();
		// ScannerActivity2 first asks for the camera permission and starts MainActivity only after
		// the grant is reported through onRequestPermissionsResult.
		assertEquals(Manifest.permission.CAMERA, shadowOf(helper).getLastRequestedPermission().requestedPermissions[0]);
		helper.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult decode = shadowOf(helper).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), decode.intent.getComponent().getClassName());
		assertEquals(45, decode.requestCode);

		MainActivity decoder = Robolectric.buildActivity(MainActivity.class, decode.intent).setup().get();
		// handleResult takes a decoded EAN-13 code and finishes MainActivity with that code as its
		// result.
		decoder.handleResult(new Result("8906001000080", null, null, BarcodeFormat.EAN_13));
		assertTrue(decoder.isFinishing());
		// Activities built separately by Robolectric don't deliver results to each other. Each
		// result is therefore passed up one level by hand: from the decoder to the helper, then
		// from the helper to the screen.
		shadowOf(helper).receiveResult(decode.intent, shadowOf(decoder).getResultCode(), shadowOf(decoder).getResultIntent());
		assertTrue(helper.isFinishing());
		shadowOf(screen).receiveResult(scan.intent, shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());
		assertEquals("8906001000080", text(screen, R.id.tvBarcode));
		StockBatchAdapter adapter = batches(screen, null);
		// The screen shows the received code and loads that product's batches.
		assertEquals("Assam CTC Tea 250 g", ((StockItem) adapter.getGroup(0)).name);

		// A cancelled scan result brings up an alert asking the user to press scan again.
		shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertEquals("You Have Cancelled Scan\nPlease Press Scan to Start Again!", alert());

		// The manual-entry dialog shows a toast when the code is empty. The button is pressed
		// again to get a fresh dialog. A typed code loads a different product, so batches() waits
		// for an adapter other than the previous one.
		screen.findViewById(R.id.btnEnterCode).performClick();
		Dialog entry = ShadowDialog.getLatestDialog();
		entry.findViewById(R.id.btnPrint).performClick();
		assertEquals("Please enter barcode", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btnEnterCode).performClick();
		entry = ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(R.id.actProductName)).setText("8906001000073");
		entry.findViewById(R.id.btnPrint).performClick();
		assertEquals("Osmania Biscuits (4 pcs)", ((StockItem) batches(screen, adapter).getGroup(0)).name);
	}

	private static void scanKeys(StockUpdateActivity screen, String keys) {
		for (char key : keys.toCharArray()) {
			// Only digits and newline are mapped. A digit becomes its key code by its offset from
			// KEYCODE_0; for example, '7' gives KEYCODE_0 + 7, which is KEYCODE_7. Newline becomes
			// Enter. Keys go straight to onKeyDown, with no key-up events.
			int code = key == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + key - '0';
			screen.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		}
	}

	@Test
	public void takesTheExternalScannersKeys() throws Exception {
		AppTestSupport.openHomeWithMasters();
		StockUpdateActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), StockUpdateActivity.class),
				R.id.llExternalScan);
		// The test waits for the screen's private products field before typing, so the keyed codes
		// are matched only after the products have loaded.
		idleUntil(() -> ReflectionHelpers.getField(screen, "products") != null);
		// An unknown code ends in an alert, while a known one loads its product's batches.
		scanKeys(screen, "123\n");
		assertEquals("No item found with this Barcode.Please select a product", alert());
		scanKeys(screen, "8906001000073\n");
		StockBatchAdapter adapter = batches(screen, null);
		assertEquals("Osmania Biscuits (4 pcs)", ((StockItem) adapter.getGroup(0)).name);

		// an update reloads the scanned product's batches
		String batchNo = ((StockBatch) adapter.getChild(0, 0)).batchNo;
		// The product's first batch, whatever its number, is updated to 7 units with the third
		// reason and an MRP of 30. The reload must still show this one product alone, with that
		// batch at 7.
		batchRow(adapter, batchNo).findViewById(R.id.btnUpdate).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.etNoofUnits)).setText("7");
		form.findViewById(R.id.llReason).performClick();
		ListView reasons = (ListView) ((PopupWindow) ReflectionHelpers.getField(adapter, "dropdownWindow")).getContentView();
		reasons.performItemClick(reasons.getAdapter().getView(2, null, reasons), 2, 2);
		((EditText) form.findViewById(R.id.etMRP)).setText("30");
		form.findViewById(R.id.btnPrint).performClick();
		StockBatchAdapter reloaded = batches(screen, adapter);
		assertEquals(1, reloaded.getGroupCount());
		assertEquals("7", text(batchRow(reloaded, batchNo), R.id.tvPresentStock));
	}

	@Test
	public void stockStatusListsTheBatchesOfTheItemItIsHanded() {
		// Two batches built in memory, each with 12 in stock lasting 6 days. The item travels to
		// the screen as the "object" extra.
		StockItem item = new StockItem();
		for (String batchNo : new String[] {"I6-A", "I6-B"}) {
			StockBatch batch = new StockBatch();
			batch.batchNo = batchNo;
			batch.presentStock = "12";
			batch.stockLastsIn = "6 days";
			item.batches.add(batch);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockStatusActivity2.class).putExtra("object", item);
		StockStatusActivity2 screen = Robolectric.buildActivity(StockStatusActivity2.class, intent).setup().get();
		ListView rows = screen.findViewById(R.id.lvStockList);
		// The list shows one row per batch, and the second row carries that batch's number, stock
		// and days.
		assertEquals(2, rows.getAdapter().getCount());
		View second = rows.getAdapter().getView(1, null, rows);
		assertEquals("I6-B", text(second, R.id.tvProductName));
		assertEquals("12", text(second, R.id.tvPresentStock));
		assertEquals("6 days", text(second, R.id.tvStockLastsIn));

		// Without the extra, the screen shows its no-data text instead of rows.
		screen = Robolectric.buildActivity(StockStatusActivity2.class).setup().get();
		assertTrue(screen.findViewById(R.id.tvNodata).isShown());
	}
}
