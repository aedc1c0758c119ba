/*
 * Covers store ordering from two menus and an order's status change from the stores list. alert()
 * waits for the latest dialog with a tvDesc to be showing, reads it and closes it with OK, so each
 * call returns a new message rather than the previous one. row() idles the main looper so the
 * ListView has laid out its children before one is fetched by position. The first test builds an
 * order through the ordering screen's checks. The second places an order straight through
 * WebServiceClient, edits its status and quantity, and reopens the stores list to see both changes
 * saved.
 */
package com.obdarix.pos.teatime.activities;

import static com.obdarix.pos.teatime.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.model.Order;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.StoreOrders;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** Store orders: ordering stock, the stores' orders, and an order's status. */
@RunWith(RobolectricTestRunner.class)
public class StoreOrdersTest {

	/**
	 * Runs once before the class's tests, so every web call finds StandInServer started.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/** The text of the alert on screen, which its OK button then closes. */
	private static String alert() throws InterruptedException {
		// The isShowing check excludes an alert already closed by an earlier call. The tvDesc
		// check skips dialogs that have no message field.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tvDesc) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.tvDesc)).getText().toString();
		dialog.findViewById(R.id.tvOk).performClick();
		return text;
	}

	private static View row(ListView list, int position) {
		// getChildAt counts only laid-out rows, starting from the first visible one. Positions
		// therefore match the adapter only while the list sits at its top.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position);
	}

	@Test
	public void ordersStockFromTheHomeTile() throws Exception {
		OptionsActivity home = AppTestSupport.openHomeWithMasters();
		// The llPromoCreation tile is the one that starts StoreOrderingActivity. Its product list
		// fills in after setup, hence the wait.
		home.findViewById(R.id.llPromoCreation).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		StoreOrderingActivity screen = Robolectric.buildActivity(StoreOrderingActivity.class, intent).setup().get();
		ListView products = screen.findViewById(R.id.lvItems);
		idleUntil(() -> products.getAdapter() != null);

		// Checkout with no item selected is refused.
		screen.findViewById(R.id.tvCheckOut).performClick();
		assertEquals("Please select at least one item for order.", alert());

		((EditText) screen.findViewById(R.id.etItemsSearch)).setText("samo");
		// Typing "samo" into the search field filters the adapter down to a single product.
		assertEquals(1, products.getAdapter().getCount());
		assertEquals("Samosa", ((Product2) products.getAdapter().getItem(0)).name);
		// The first click adds the product to the ordered list, and a second click on the same
		// product is refused.
		products.performItemClick(row(products, 0), 0, 0);
		ListView ordered = screen.findViewById(R.id.lvItemsList);
		idleUntil(() -> ordered.getAdapter() != null && ordered.getAdapter().getCount() == 1);
		products.performItemClick(row(products, 0), 0, 0);
		assertEquals("This item is already added.", alert());

		// An added line starts with no quantity, so checkout is refused until its etQuantity holds
		// a number. With 35, the order is saved and the screen returns to OptionsActivity.
		screen.findViewById(R.id.tvCheckOut).performClick();
		assertEquals("Quantity Cannot be empty or zero to order", alert());

		((EditText) row(ordered, 0).findViewById(R.id.etQuantity)).setText("35");
		screen.findViewById(R.id.tvCheckOut).performClick();
		assertEquals("Store Ordering Saved Successfully", alert());
		assertEquals(OptionsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// The admin's product menu reaches the same ordering screen through its llStockUpdate
		// tile.
		OptionsProductMngtActivity adminMenu = Robolectric.buildActivity(OptionsProductMngtActivity.class,
				AppTestSupport.login("admin", "admin@123")).setup().get();
		adminMenu.findViewById(R.id.llStockUpdate).performClick();
		assertEquals(StoreOrderingActivity.class.getName(), shadowOf(adminMenu).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the stores list with the intent of BaseActivity's "status" alert action, its only way in. */
	private static AllStoresActivity openStores(Intent intent) throws InterruptedException {
		// Waits for the stores adapter and checks the first store's name before returning.
		AllStoresActivity stores = Robolectric.buildActivity(AllStoresActivity.class, intent).setup().get();
		ListView list = stores.findViewById(R.id.lvAllStores);
		idleUntil(() -> list.getAdapter() != null);
		assertEquals("TeaTime Indiranagar", ((TextView) row(list, 0).findViewById(R.id.tvStoreName)).getText().toString());
		return stores;
	}

	@Test
	public void changesAnOrdersStatusFromTheStoresList() throws Exception {
		// Posts a single line, product id 5 with 41 units, as a store order. The test waits for a
		// non-error reply so the stores list will contain the order.
		Product2 ginger = new Product2();
		ginger.id = 5;
		ginger.quantity = 41;
		ArrayList<Product2> lines = new ArrayList<>(Collections.singletonList(ginger));
		AppTestSupport.Result placed = new AppTestSupport.Result();
		new WebServiceClient(RuntimeEnvironment.getApplication(), placed).saveStoreOrder("", "1", "", "", "", lines);
		assertFalse(placed.await().isError);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllStoresActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP makes the intent match the one the status action uses.
		AllStoresActivity stores = openStores(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		ListView storeList = stores.findViewById(R.id.lvAllStores);
		storeList.performItemClick(row(storeList, 0), 0, 0);
		AllOrdersActivity orders = Robolectric.buildActivity(AllOrdersActivity.class, shadowOf(stores).getNextStartedActivity()).setup().get();
		ListView orderList = orders.findViewById(R.id.lvAllStores);
		// The first order's row names its item, which is the line posted above.
		assertEquals("Ginger", ((TextView) row(orderList, 0).findViewById(R.id.tvItems)).getText().toString());
		orderList.performItemClick(row(orderList, 0), 0, 0);
		OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, shadowOf(orders).getNextStartedActivity()).setup().get();

		// The details screen loads behind a progress dialog, so the list is read only after that
		// dialog closes.
		Dialog progress = ShadowDialog.getLatestDialog();
		idleUntil(() -> !progress.isShowing());
		// Submitting before a status is chosen is refused.
		details.findViewById(R.id.llBottom).performClick();
		assertEquals("Please Select Order Status", alert());

		ListView items = details.findViewById(R.id.lvAllStores);
		EditText quantity = row(items, 0).findViewById(R.id.etQty);
		assertEquals("41", quantity.getText().toString());
		// The quantity is changed from 41 to 45, and the popup's third status is picked before
		// saving. A successful save starts AllStoresActivity.
		quantity.setText("45");
		details.findViewById(R.id.llOrderStatus).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		ListView statuses = popup.findViewById(R.id.lvItemsSearch);
		statuses.performItemClick(row(statuses, 2), 2, 2);
		assertEquals("Dispatched", ((TextView) details.findViewById(R.id.tvOrderStatus)).getText().toString());
		details.findViewById(R.id.llBottom).performClick();
		assertEquals("Order status updated successfully", alert());
		intent = shadowOf(details).getNextStartedActivity();
		assertEquals(AllStoresActivity.class.getName(), intent.getComponent().getClassName());

		// Reopening the stores list with the intent the details screen started shows the first
		// store's first order with the new status and 45 units. This proves both edits reached the
		// server.
		Order saved = ((StoreOrders) ((ListView) openStores(intent).findViewById(R.id.lvAllStores)).getAdapter().getItem(0)).orders.get(0);
		assertEquals("Dispatched", saved.status);
		assertEquals(45, saved.items.get(0).quantity);
	}
}
