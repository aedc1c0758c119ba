/*
 * Drives the owner's sales dashboard in Robolectric. A bill saved on the device is sent to the
 * server from the home screen's sync tile. The dashboard is then reopened to check today's total,
 * the ten-bar daily and monthly charts, the owner's counter figures and the top-products list.
 * Each dashboard read first waits for tvTodaySale to fill in, because the figures arrive after the
 * screen is built. A second test saves an unknown user id in Preferences, so the report request is
 * refused and the server's message appears in an alert.
 */
package com.obdarix.pos.teatime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.obdarix.pos.teatime.AppTestSupport;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.StandInServer;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Product2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** The owner's sales dashboard, opened from the home tile, against the sales pushed to the server. */
@RunWith(RobolectricTestRunner.class)
public class SalesDashboardTest {

	/**
	 * Runs once before the class's tests, so every test's web calls find StandInServer started.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/** Logs in as the owner, taps the home's sales report tile and opens the screen it starts. */
	private static SalesDashboardActivity openDashboard() throws InterruptedException {
		// Each call builds a fresh home screen from the login intent, so the dashboard it returns
		// reflects the server's data at that moment. The tile must be shown before it is clicked,
		// and the started intent must name SalesDashboardActivity.
		OptionsActivity home = Robolectric.buildActivity(OptionsActivity.class,
				AppTestSupport.login("owner1", "owner@123")).setup().get();
		View tile = home.findViewById(R.id.llSalesReport);
		assertTrue(AppTestSupport.shown(tile));
		tile.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(SalesDashboardActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SalesDashboardActivity.class, next).setup().get();
	}

	/**
	 * Returns the view's current text, which is empty until the screen has filled it in.
	 */
	private static String text(SalesDashboardActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Reads today's total on a freshly opened dashboard, after waiting for the field to stop being
	 * empty.
	 */
	private static double todaysSale() throws InterruptedException {
		final SalesDashboardActivity screen = openDashboard();
		AppTestSupport.idleUntil(() -> !text(screen, R.id.tvTodaySale).isEmpty());
		return Double.parseDouble(text(screen, R.id.tvTodaySale));
	}

	@Test
	public void aPushedBillShowsInTodaysSaleTheDailyChartAndTheTopProducts() throws Exception {
		AppTestSupport.openHomeWithMasters();
		PosDataAccess data = new PosDataAccess();
		ArrayList<Product2> products = data.getActiveProductsWithCode();
		// The last active product becomes the bill's only line, at 50 units, stored locally as a
		// 500.00 cash sale. The baseline is read after this insert, so the later check proves the
		// bill counts only once it has been synced.
		Product2 tea = products.get(products.size() - 1);
		tea.quantity = 50;
		ArrayList<Product2> lines = new ArrayList<>();
		lines.add(tea);
		data.insertSaleDetailed("801", "SD-0801", "Owner", "9800000801", "500.00", "25.00", "500.00", lines, 1, 50,
				0, 500, "CASH", "", 500, 0, 0);
		double before = todaysSale();

		// the owner's home sends the device's pending bills from its sync-orders tile
		OptionsActivity home = Robolectric.buildActivity(OptionsActivity.class,
				AppTestSupport.login("owner1", "owner@123")).setup().get();
		// Waits for the home screen to load the pending local bills, then clicks the sync tile to
		// send them. pendingOrders2 turning null marks the sync as done.
		AppTestSupport.idleUntil(() -> home.pendingOrders2 != null && !home.pendingOrders2.isEmpty());
		home.findViewById(R.id.llSyncOrders).performClick();
		AppTestSupport.idleUntil(() -> home.pendingOrders2 == null);

		final SalesDashboardActivity screen = openDashboard();
		AppTestSupport.idleUntil(() -> !text(screen, R.id.tvTodaySale).isEmpty());
		// The new total must be the baseline plus exactly this bill, so earlier tests' sales don't
		// matter. For example, a baseline of 1200 must now read 1200 + 500 = 1700.
		assertEquals(before + 500, Double.parseDouble(text(screen, R.id.tvTodaySale)), 0.001);

		BarData bars = ((BarChart) screen.findViewById(R.id.chart)).getData();
		// The daily chart has ten bars with today last, at index 9, labelled dd-MM-yyyy. That bar
		// carries the same total as tvTodaySale.
		assertEquals(10, bars.dataSet.entries.size());
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), bars.xLabels.get(9));
		assertEquals(before + 500, bars.dataSet.entries.get(9).value, 0.01);

		// the bill was pushed from the owner's device: her counter's cash sales
		TextView ownersTab = screen.findViewById(R.id.tvCounterTab1);
		// The owner's counter can be on either of the two tabs, so the second tab is used when the
		// first belongs to someone else. Clicking the tab shows that counter's figures: one cash
		// bill of 500.00.
		if (!"Meena Iyer".contentEquals(ownersTab.getText())) {
			ownersTab = screen.findViewById(R.id.tvCounterTab2);
		}
		ownersTab.performClick();
		assertEquals("Meena Iyer", ownersTab.getText().toString());
		assertEquals("500.00", text(screen, R.id.tvCashAmount));
		assertEquals("1", text(screen, R.id.tvCashQty));

		// The monthly chart also has ten bars. The last bar is this month, labelled MMM-yyyy in
		// English, and its value matches tvPrsntMnthSale.
		screen.findViewById(R.id.tvChartMonthly).performClick();
		bars = ((BarChart) screen.findViewById(R.id.chart)).getData();
		assertEquals(new SimpleDateFormat("MMM-yyyy", Locale.ENGLISH).format(new Date()), bars.xLabels.get(9));
		assertEquals(Double.parseDouble(text(screen, R.id.tvPrsntMnthSale)), bars.dataSet.entries.get(9).value, 0.01);

		ListView top = (ListView) screen.findViewById(R.id.lvTopProducts);
		boolean listed = false;
		// Every row is built with no convertView, so all adapter positions are checked, not only
		// the rows laid out on screen.
		for (int i = 0; i < top.getAdapter().getCount(); i++) {
			View row = top.getAdapter().getView(i, null, top);
			listed |= tea.name.contentEquals(((TextView) row.findViewById(R.id.tvItemName)).getText());
		}
		assertTrue(tea.name + " is not among the top products", listed);
	}

	@Test
	public void aRefusedReportShowsTheServersMessage() throws Exception {
		AppTestSupport.login("owner1", "owner@123");
		// Overwriting the stored user id after login makes the report request go out as user 999.
		// The refusal text then shows in the dialog's tvDesc.
		new Preferences(RuntimeEnvironment.getApplication()).save(Preferences.USER_ID, "999");
		Robolectric.buildActivity(SalesDashboardActivity.class).setup();
		AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tvDesc) != null);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("Invalid user", ((TextView) alert.findViewById(R.id.tvDesc)).getText().toString());
	}
}
