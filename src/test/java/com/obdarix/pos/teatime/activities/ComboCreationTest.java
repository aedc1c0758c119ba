/*
 * Builds combos from stocked products, then checks both the screens' refusals and the server's
 * record. The first test to run posts two goods receipts through WebServiceClient, and every test
 * then opens a home screen with masters loaded. The combo screen is started directly, products are
 * picked by name from its search dialog, and Submit hands the picked list to the summary screen.
 * The summary prices the combo and saves it on the server. Alerts are read through the newest
 * dialog, which is closed as its message is taken.
 */
package com.obdarix.pos.teatime.activities;

import static com.obdarix.pos.teatime.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.MasterData;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * Combos: picking products (ComboCreationActivity, from the home screen's combo tile) and saving
 * the combo (ComboCreationSummaryActivity) against the stand-in back end. Stock arrives as goods
 * received: Veg Puff in stock, Ginger Tea only in an expired batch; Paper Carry Bag is stocked in
 * the server's data and Lemon Tea has no stock.
 */
@RunWith(RobolectricTestRunner.class)
public class ComboCreationTest {

	/**
	 * Static, so the stock is posted by the first test only, for as long as the class's statics
	 * last.
	 */
	private static boolean received;
	private OptionsActivity home;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/**
	 * Asserts that the client method returned true, then waits for the server's response through
	 * Result.
	 */
	private static ServiceResponse call(java.util.function.Function<WebServiceClient, Boolean> request) throws Exception {
		AppTestSupport.Result result = new AppTestSupport.Result();
		assertTrue(request.apply(new WebServiceClient(RuntimeEnvironment.getApplication(), result)));
		return result.await();
	}

	@Before
	public void receiveStockAndOpenHome() throws Exception {
		if (!received) {
			// The Veg Puff batch expires far in the future and the Ginger Tea batch has already
			// expired, which gives the in-stock and expired cases the tests use.
			assertFalse(call(c -> c.saveInventory("101", "1", "device-1", "6", "01-01-2026", "31-12-2099", "50", "I10-VP",
					"", "", "", "N", "14", "25")).isError);
			assertFalse(call(c -> c.saveInventory("101", "1", "device-1", "2", "01-01-2019", "01-01-2020", "50", "I10-GT",
					"", "", "", "N", "8", "20")).isError);
			received = true;
		}
		home = AppTestSupport.openHomeWithMasters();
	}

	private ComboCreationActivity openCombo() throws Exception {
		// nothing in the app opens this screen: it is started as Android would start it
		ComboCreationActivity combo = Robolectric.buildActivity(ComboCreationActivity.class,
				new Intent(home, ComboCreationActivity.class)).setup().get();
		// productList, read by reflection, is set once loading finishes. choose depends on it.
		idleUntil(() -> ReflectionHelpers.getField(combo, "productList") != null);
		return combo;
	}

	/** Picks the product with this name in the product dialog. */
	private static void choose(ComboCreationActivity combo, String name) {
		combo.findViewById(R.id.llProductName).performClick();
		ListView products = ShadowDialog.getLatestDialog().findViewById(R.id.lvItemsSearch);
		for (int i = 0; i < products.getAdapter().getCount(); i++) {
			// The search dialog's items are Product2 objects, matched on their exact name.
			if (((Product2) products.getAdapter().getItem(i)).name.equals(name)) {
				products.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not offered");
	}

	/** Waits for the screen's alert, closes it with its button and returns its message. */
	private static String alert() throws Exception {
		// Waits until the newest dialog is showing with a message view. OK is clicked before the
		// text is read, and the view keeps its text after that.
		idleUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tvDesc) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tvOk).performClick();
		return ((TextView) dialog.findViewById(R.id.tvDesc)).getText().toString();
	}

	private static void type(ComboCreationSummaryActivity summary, int id, String text) {
		((EditText) summary.findViewById(id)).setText(text);
	}

	private static String shown(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void twoProductsInStockMakeACombo() throws Exception {
		ComboCreationActivity combo = openCombo();
		choose(combo, "Veg Puff");
		// At least the 50 units received in receiveStockAndOpenHome.
		assertTrue(Integer.parseInt(shown(combo, R.id.tvQty)) >= 50);
		combo.findViewById(R.id.tvAdd).performClick();
		choose(combo, "Paper Carry Bag");
		// The bag's quantity is read from the screen before adding, to compare with the picked
		// row.
		String bagQuantity = ((TextView) ReflectionHelpers.getField(combo, "quantityText")).getText().toString();
		combo.findViewById(R.id.tvAdd).performClick();
		// a picked row shows its quantity and prices, and its remove icon takes it off the list
		ListView picked = combo.findViewById(R.id.lvItems);
		android.view.View row = picked.getAdapter().getView(0, null, picked);
		assertEquals(bagQuantity, ((TextView) row.findViewById(R.id.tvQty)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.tvCustomerPrice)).getText().toString());
		// Removing the bag leaves Veg Puff alone on the list, and the bag is then picked again.
		row.findViewById(R.id.ivCancel).performClick();
		assertEquals(1, picked.getAdapter().getCount());
		choose(combo, "Paper Carry Bag");
		combo.findViewById(R.id.tvAdd).performClick();
		combo.findViewById(R.id.tvSubmit).performClick();

		ComboCreationSummaryActivity summary = Robolectric.buildActivity(ComboCreationSummaryActivity.class,
				shadowOf(combo).getNextStartedActivity()).setup().get();
		// The summary shows both products. The 30.00 total less the offer of 5 gives the customer
		// price of 25.0.
		assertEquals("2", shown(summary, R.id.tvNoofProductsName));
		assertEquals("30.00", shown(summary, R.id.tvMRPPrice));
		type(summary, R.id.etComboCode, "I10-CMB1");
		type(summary, R.id.etComboName, "Puff and Bag");
		type(summary, R.id.etComboDesc, "A veg puff with a carry bag");
		type(summary, R.id.etQuantity, "2");
		type(summary, R.id.etOffer, "5");
		assertEquals("25.0", ((EditText) summary.findViewById(R.id.etCustomerPrice)).getText().toString());
		// the margin is the price less the parts' cost per pack (14 and 2)
		assertEquals("9.00", shown(summary, R.id.tvMargin));
		summary.findViewById(R.id.llBottom).performClick();
		assertEquals("New Combo Created Successfully", alert());
		Intent back = shadowOf(summary).getNextStartedActivity();
		assertEquals(OptionsActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP returns to home and drops the combo screens above it.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// A fresh masters sync shows that the server stored the combo under its code and name.
		MasterData masters = (MasterData) call(c -> c.syncMasters("101", "1", "1", "1", "device-1", "")).data;
		boolean kept = false;
		for (Product2 product : masters.items) {
			kept |= product.barcode.equals("I10-CMB1") && product.name.equals("Puff and Bag");
		}
		assertTrue(kept);
	}

	@Test
	public void onlyUnexpiredProductsInStockAreTakenAndAtLeastTwo() throws Exception {
		// a tap while the products are still loading (the data access holds "Lock") finds none
		synchronized ("Lock") {
			Robolectric.buildActivity(ComboCreationActivity.class, new Intent(home, ComboCreationActivity.class)).setup().get()
					.findViewById(R.id.llProductName).performClick();
		}
		assertEquals("No products found!", alert());
		ComboCreationActivity combo = openCombo();
		// Lemon Tea has no stock and Ginger Tea only expired stock, so neither is taken. Add then
		// finds nothing selected.
		choose(combo, "Lemon Tea");
		assertEquals("Quantity Not Available For This Product", alert());
		choose(combo, "Ginger Tea");
		assertEquals("This Product Is Expired!", alert());
		combo.findViewById(R.id.tvAdd).performClick();
		assertEquals("Please Select Product To Add In Combo List", alert());

		choose(combo, "Veg Puff");
		combo.findViewById(R.id.tvAdd).performClick();
		choose(combo, "Veg Puff");
		// A product already on the list is refused a second time, and one product alone cannot be
		// submitted.
		assertEquals("This Product Is Already Added To Combo", alert());
		combo.findViewById(R.id.tvSubmit).performClick();
		assertEquals("Please Select Atleast Two Products", alert());
	}

	@Test
	public void theSummaryRefusesIncompleteInputAndShowsTheServersRefusal() throws Exception {
		// The summary is built directly with the two products under the keys it reads, with no
		// picking screen involved.
		ArrayList<Product2> picked = new ArrayList<>();
		for (Product2 product : new PosDataAccess().getProductsWithItems()) {
			if (product.name.equals("Veg Puff") || product.name.equals("Paper Carry Bag")) {
				picked.add(product);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("ProductList", picked);
		ComboCreationSummaryActivity summary = Robolectric.buildActivity(ComboCreationSummaryActivity.class,
				new Intent(home, ComboCreationSummaryActivity.class).putExtra("Bundle", bundle)).setup().get();
		summary.findViewById(R.id.llBottom).performClick();
		// Refusals come in this order: an empty code, then a quantity beyond stock, then the
		// server's duplicate-code error.
		assertEquals("Please enter combo code", alert());

		type(summary, R.id.etComboCode, "8906001000097");
		type(summary, R.id.etComboName, "Bag pair");
		type(summary, R.id.etComboDesc, "Two bags");
		type(summary, R.id.etQuantity, "100000");
		summary.findViewById(R.id.llBottom).performClick();
		assertEquals("Required quantity not available please check product quantity", alert());

		type(summary, R.id.etQuantity, "1");
		type(summary, R.id.etCustomerPrice, "28");
		summary.findViewById(R.id.llBottom).performClick();
		assertEquals("Product code 8906001000097 already exists", alert());
		// No activity was started, so a refused save stays on the summary.
		assertEquals(null, shadowOf(summary).getNextStartedActivity());
	}
}
