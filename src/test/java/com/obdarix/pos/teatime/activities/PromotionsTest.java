/*
 * Robolectric tests drive PromosDisplayActivity and PromosActivity against StandInServer, and each
 * test starts from a home screen whose masters are loaded. List helpers find rows by promo name
 * through the adapter, switch to the product promo tab, and read and close the latest dialog; form
 * helpers pick options from dialogs and press Save. syncMasters, shared with ProductCreationTest,
 * waits for the home screen's version check, cancels any shown offer and runs the Sync Masters
 * tile, so promos saved on the server show up in a newly opened list. The tests cover tabs,
 * filter, search and opening a promo to edit; creating, syncing, changing status and syncing
 * again; and the form's input checks in the order it makes them.
 */
package com.obdarix.pos.teatime.activities;

import static com.obdarix.pos.teatime.AppTestSupport.idleUntil;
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
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.model.Promo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Promotions: the device's list (PromosDisplayActivity, from the home screen's Promos tile) and
 * creating or editing one (PromosActivity) against the stand-in back end.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

	/**
	 * Set before each test; used as the Context for Intents and as the screen that syncs masters.
	 */
	private OptionsActivity home;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void openHome() throws Exception {
		home = AppTestSupport.openHomeWithMasters();
	}

	private PromosDisplayActivity openList() throws Exception {
		// nothing in the app opens this screen: it is started as Android would start it
		Intent intent = new Intent(home, PromosDisplayActivity.class);
		PromosDisplayActivity list = Robolectric.buildActivity(PromosDisplayActivity.class, intent).setup().get();
		// The adapter is set once the device's promos are loaded.
		idleUntil(() -> ((ListView) list.findViewById(R.id.lvItemsSearch)).getAdapter() != null);
		return list;
	}

	/** The row of the promo with this name, as the list shows it; null when not listed. */
	private static View row(PromosDisplayActivity list, String name) {
		ListView rows = list.findViewById(R.id.lvItemsSearch);
		ListAdapter adapter = rows.getAdapter();
		// The adapter null check makes a list that hasn't loaded yet count as "not listed" instead
		// of throwing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (((Promo) adapter.getItem(i)).name.equals(name)) {
				return adapter.getView(i, null, rows);
			}
		}
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void showProductPromos(PromosDisplayActivity list) throws Exception {
		// Tapping tvInActive leads to the tab where product promos are listed; the wait ends once
		// the samosa promo's row shows.
		list.findViewById(R.id.tvInActive).performClick();
		idleUntil(() -> row(list, "Flat 3 off on 2 Samosas") != null);
	}

	/** Waits for the screen's alert, closes it with its button and returns its message. */
	private static String alert() throws Exception {
		// The dialog has to be showing and have a tvDesc view, so an option picker or an earlier
		// closed dialog doesn't count.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tvDesc) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// OK is tapped before the message is read; the TextView keeps its text after the dialog
		// closes.
		dialog.findViewById(R.id.tvOk).performClick();
		return ((TextView) dialog.findViewById(R.id.tvDesc)).getText().toString();
	}

	/** Opens an option dialog of the form and taps the entry that starts with this text. */
	private static void pick(PromosActivity form, int layoutId, String name) {
		form.findViewById(layoutId).performClick();
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lvItemsSearch);
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			// Matched by prefix, because a row's text can go on after the name, as the product
			// rows do.
			if (text(options.getAdapter().getView(i, null, options), R.id.tvItemName).startsWith(name)) {
				options.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not offered");
	}

	private static void type(PromosActivity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	private static PromosActivity openForm(Intent intent) throws Exception {
		PromosActivity form = Robolectric.buildActivity(PromosActivity.class, intent).setup().get();
		// The private productAdapter field is set once the form's products are loaded, and the
		// product picker needs it.
		idleUntil(() -> ReflectionHelpers.getField(form, "productAdapter") != null);
		return form;
	}

	/** Taps Save; returns the message of the alert that follows. */
	private static String save(PromosActivity form) throws Exception {
		// llBottom is the form's save button.
		form.findViewById(R.id.llBottom).performClick();
		return alert();
	}

	/** The home screen's Sync Masters tile, once its offer of a newer version is declined. */
	static void syncMasters(OptionsActivity home) throws Exception {
		Preferences prefs = new Preferences(home);
		// Waits until MANDATORY_VERSION has been stored, so the home screen's version offer is
		// already up when the dialogs are cancelled below.
		idleUntil(() -> !prefs.getString(Preferences.MANDATORY_VERSION, "").isEmpty());
		// Taps cancel on every showing dialog that has one, which declines the version offer
		// before the sync.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && shown.findViewById(R.id.tvCancel) != null) {
				shown.findViewById(R.id.tvCancel).performClick();
			}
		}
		home.findViewById(R.id.llSyncRecords).performClick();
		// alert() also closes the success dialog, which leaves home ready for the next sync.
		assertEquals("Masters Synced Successfully.", alert());
	}

	@Test
	public void theListShowsTheDevicesPromosByTabFilterAndNameAndOpensOneToEdit() throws Exception {
		PromosDisplayActivity list = openList();
		// The bill promo is listed on the tab the screen opens with.
		View bill = row(list, "10% off on bills above 200");
		assertEquals("CHAI10", text(bill, R.id.tvPromoCode));
		assertEquals("Y", text(bill, R.id.tvActive));

		list.findViewById(R.id.ivFilter).performClick();
		// The filter popup's content is a ListView, and its row at position 1 is tapped.
		ListView filter = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		filter.getAdapter().getView(1, null, filter).performClick(); // In-Active
		// No in-active promos exist, so the no-data view shows.
		idleUntil(() -> list.findViewById(R.id.tvNodata).getVisibility() == View.VISIBLE);

		showProductPromos(list);
		((EditText) list.findViewById(R.id.etSearch)).setText("chai10");
		idleUntil(() -> row(list, "Flat 3 off on 2 Samosas") == null);
		list.findViewById(R.id.ivCross).performClick();
		idleUntil(() -> row(list, "Flat 3 off on 2 Samosas") != null);

		row(list, "Flat 3 off on 2 Samosas").findViewById(R.id.tvEdit).performClick();
		PromosActivity form = openForm(shadowOf(list).getNextStartedActivity());
		// The edit form is filled from the promo: an offer of 3 and a quantity of 2.
		assertEquals("3", ((EditText) form.findViewById(R.id.etOffer)).getText().toString());
		assertEquals("2", ((EditText) form.findViewById(R.id.etQuantity)).getText().toString());
		assertEquals("Active", text(form.getWindow().getDecorView(), R.id.tvPromoStatus));
		assertTrue(text(form.getWindow().getDecorView(), R.id.tvProductName).startsWith("Samosa"));
	}

	@Test
	public void aSavedPromoIsListedAfterAMastersSyncAndAnEditChangesItsStatus() throws Exception {
		PromosDisplayActivity list = openList();
		list.findViewById(R.id.tvCreate).performClick();
		PromosActivity form = openForm(shadowOf(list).getNextStartedActivity());
		// a search picks from its results; the picker opened again picks from the whole list
		form.findViewById(R.id.llProductName).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSearch)).setText("paper");
		ListView found = ShadowDialog.getLatestDialog().findViewById(R.id.lvItemsSearch);
		// Typing in the picker's search narrows its list until only the paper bag row is left.
		idleUntil(() -> found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		assertTrue(text(form.getWindow().getDecorView(), R.id.tvProductName).startsWith("Paper Carry Bag"));
		// Opened again, the picker lists every product, so Green Tea can be picked.
		pick(form, R.id.llProductName, "Green Tea");
		assertTrue(text(form.getWindow().getDecorView(), R.id.tvProductName).startsWith("Green Tea"));
		// the picker closed again by its cross keeps the product's MRP as the flat offer's cap
		form.findViewById(R.id.llProductName).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ivCross).performClick();
		type(form, R.id.etOffer, "4");
		type(form, R.id.etQuantity, "3");
		pick(form, R.id.llPromoStatus, "Active");
		// The saved promo is listed later as "Flat 4 off on Green Tea", from its offer of 4 and
		// its product.
		assertEquals("Promo Created Successfully.", save(form));
		assertTrue(form.isFinishing());

		// The new promo reaches the device's list only after a masters sync.
		syncMasters(home);
		PromosDisplayActivity synced = openList();
		showProductPromos(synced);
		assertEquals("Y", text(row(synced, "Flat 4 off on Green Tea"), R.id.tvActive));

		row(synced, "Flat 4 off on Green Tea").findViewById(R.id.tvEdit).performClick();
		PromosActivity edit = openForm(shadowOf(synced).getNextStartedActivity());
		// Changing the status on the edit form and saving updates the same promo rather than
		// creating one.
		pick(edit, R.id.llPromoStatus, "In-Active");
		assertEquals("Promo Updated Successfully.", save(edit));

		syncMasters(home);
		PromosDisplayActivity after = openList();
		showProductPromos(after);
		// After the second sync the list shows the saved status change as "N".
		assertEquals("N", text(row(after, "Flat 4 off on Green Tea"), R.id.tvActive));
	}

	@Test
	public void theFormRefusesIncompleteInput() throws Exception {
		// A plain Intent with no extras opens the form for a new promo.
		PromosActivity form = openForm(new Intent(home, PromosActivity.class));
		// Each save stops at the first failing check, so every step fills in just enough to reach
		// the next one.
		assertEquals("Please select product.", save(form));

		// Switching to a bill promo drops the product requirement, and the promo code check comes
		// next.
		form.findViewById(R.id.llPromoOnBill).performClick();
		assertEquals("Please enter promo code.", save(form));

		type(form, R.id.etPromoCode, "I10BILL");
		type(form, R.id.etOffer, "100");
		type(form, R.id.etMinimumBillAmount, "80");
		type(form, R.id.etMaximumDiscountAmount, "50");
		// An offer of 100 against a minimum bill of 80 is refused.
		assertEquals("Minimum bill amount should be greater offer amount.", save(form));

		pick(form, R.id.llTypeofPromo, "From and To Dates");
		// With a minimum bill of 150 above the offer, the check moves on to the from date.
		type(form, R.id.etMinimumBillAmount, "150");
		type(form, R.id.etMaximumDiscountAmount, "50");
		assertEquals("Please select from date.", save(form));

		pick(form, R.id.llDiscountType, "Percentage off");
		type(form, R.id.etOffer, "120");
		// The alert appears as soon as 120 is typed, not on save, and the form clears the offer
		// field.
		assertEquals("% Off should not be greater than 100.", alert());
		assertEquals("", ((EditText) form.findViewById(R.id.etOffer)).getText().toString());
	}
}
