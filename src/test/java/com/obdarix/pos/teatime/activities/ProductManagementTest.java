/*
 * Robolectric tests log in as admin through AppTestSupport.login and drive
 * OptionsProductMngtActivity, ProductManagementActivity and PriceChangingAtivity against
 * StandInServer. The tile test checks each tile's target screen and "from" extra. The status and
 * price tests first create a product of their own on the server through
 * WebServiceClient.createOrUpdateProduct, change it through the screens, and confirm the change on
 * the list opened by the Intent the screen starts after OK. alert and pressOk read and dismiss a
 * BaseActivity's alertDialog and are shared with ProductCreationTest.
 */
package com.obdarix.pos.teatime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The admin menu and the store's products: status toggles and price changes against the stand-in
 * back end.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductManagementTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/** Logs in as admin: the screen login opens is the admin menu. */
	private static OptionsProductMngtActivity adminMenu() throws Exception {
		Intent menu = AppTestSupport.login("admin", "admin@123");
		// Fails at once if the admin account is routed anywhere but the product management menu.
		assertEquals(OptionsProductMngtActivity.class.getName(), menu.getComponent().getClassName());
		return Robolectric.buildActivity(OptionsProductMngtActivity.class, menu).setup().get();
	}

	/** A product of this test's own on the server, so no other test's products change. */
	private static void createProduct(String code, String name) throws Exception {
		Product2 product = new Product2();
		product.barcode = code;
		product.name = name;
		product.categoryId = 4;
		product.hsnCode = "0902";
		// Created active ("Y"), so one toggle in the status test turns it to "N".
		product.active = "Y";
		AppTestSupport.Result result = new AppTestSupport.Result();
		assertTrue(new WebServiceClient(RuntimeEnvironment.getApplication(), result)
				.createOrUpdateProduct("103", "1", "1", "", "1", product));
		// The server must accept the product before the screens are used.
		assertTrue(!result.await().isError);
	}

	/** Opens the tile's screen and waits for the store's products. */
	private static ProductManagementActivity open(Intent intent) throws Exception {
		ProductManagementActivity screen = Robolectric.buildActivity(ProductManagementActivity.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.lvProList);
		// The adapter is set once the store's products have been fetched.
		AppTestSupport.idleUntil(() -> list.getAdapter() != null);
		return screen;
	}

	/** The position of the named product in the list. */
	private static int find(ProductManagementActivity screen, String name) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.lvProList)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by name and returns the first position that matches.
			if (((Product2) adapter.getItem(i)).name.equals(name)) return i;
		}
		// A product that isn't listed fails the test with its name, instead of returning a bad
		// position.
		throw new AssertionError(name + " not listed");
	}

	/** The row the list shows for the named product. */
	private static View row(ProductManagementActivity screen, String name) {
		ListView list = screen.findViewById(R.id.lvProList);
		// With a null convertView the adapter builds a new row for that position, so the row's
		// views can be used without the list laying it out.
		return list.getAdapter().getView(find(screen, name), null, list);
	}

	/** The message of the screen's alert, or null when none is up. */
	static String alert(BaseActivity screen) {
		Dialog dialog = screen.alertDialog;
		// Null when the screen has no alert; otherwise the text of its tvDesc view.
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tvDesc)).getText().toString();
	}

	static void pressOk(BaseActivity screen) {
		// Needs an alert to be up: with none, alertDialog is null and this throws.
		screen.alertDialog.findViewById(R.id.tvOk).performClick();
	}

	@Test
	public void adminMenuTilesOpenTheirScreens() throws Exception {
		OptionsProductMngtActivity menu = adminMenu();
		// The arrays line up by index, tying each tile to its screen and its "from" extra; the
		// bills tile starts its screen with no extra, hence null.
		int[] tiles = {R.id.llProductactInAct, R.id.llPriceChange, R.id.llAllBills, R.id.llStockUpdate};
		Class<?>[] screens = {ProductManagementActivity.class, ProductManagementActivity.class,
				ViewAllBillsActivity.class, StoreOrderingActivity.class};
		String[] from = {"active", "pchange", null, "update"};
		for (int i = 0; i < tiles.length; i++) {
			menu.findViewById(tiles[i]).performClick();
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(from[i], next.getStringExtra("from"));
		}
	}

	@Test
	public void toggledStatusIsSavedAndShowsOnTheNextFetch() throws Exception {
		createProduct("I9-STATUS", "I9 Status Tea");
		OptionsProductMngtActivity menu = adminMenu();
		menu.findViewById(R.id.llProductactInAct).performClick();
		ProductManagementActivity screen = open(shadowOf(menu).getNextStartedActivity());

		View toggle = row(screen, "I9 Status Tea").findViewById(R.id.ivSelect);
		toggle.performClick();
		toggle.performClick(); // flipped back: nothing to submit
		screen.findViewById(R.id.tvSubmint).performClick();
		// Two taps cancel each other out, so there is no change and the submit is refused.
		assertEquals("Please change at least one product status", alert(screen));
		pressOk(screen);

		toggle.performClick();
		screen.findViewById(R.id.tvSubmint).performClick();
		AppTestSupport.idleUntil(() -> "Products Status Updated Successfully.".equals(alert(screen)));
		pressOk(screen);

		// After OK the screen starts a fresh list, and that list shows the server's saved status.
		ProductManagementActivity again = open(shadowOf(screen).getNextStartedActivity());
		ListAdapter adapter = ((ListView) again.findViewById(R.id.lvProList)).getAdapter();
		// The product was created as "Y", and the single remaining toggle leaves it "N".
		assertEquals("N", ((Product2) adapter.getItem(find(again, "I9 Status Tea"))).active);
	}

	@Test
	public void newPriceIsSavedAndShowsOnTheNextFetch() throws Exception {
		createProduct("I9-PRICE", "I9 Price Tea");
		OptionsProductMngtActivity menu = adminMenu();
		menu.findViewById(R.id.llPriceChange).performClick();
		ProductManagementActivity screen = open(shadowOf(menu).getNextStartedActivity());

		// Tapping a product's row in price change mode starts PriceChangingAtivity for that
		// product.
		row(screen, "I9 Price Tea").performClick();
		PriceChangingAtivity price = Robolectric.buildActivity(PriceChangingAtivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("I9 Price Tea", ((TextView) price.findViewById(R.id.tvItemName)).getText().toString());

		((EditText) price.findViewById(R.id.etNewPrice)).setText("0");
		price.findViewById(R.id.tvSubmit).performClick();
		assertEquals("Please enter a valid price", alert(price));
		pressOk(price);

		((EditText) price.findViewById(R.id.etNewPrice)).setText("42");
		price.findViewById(R.id.tvSubmit).performClick();
		// The expected message ends with a space, and it has to match the alert exactly.
		AppTestSupport.idleUntil(() -> "I9 Price Tea Price Changed Successfully ".equals(alert(price)));
		pressOk(price);

		ProductManagementActivity again = open(shadowOf(price).getNextStartedActivity());
		// The list shows the saved price with two decimals, so 42 reads as 42.00.
		assertEquals("42.00", ((TextView) row(again, "I9 Price Tea").findViewById(R.id.tvPrice)).getText().toString());
	}
}
