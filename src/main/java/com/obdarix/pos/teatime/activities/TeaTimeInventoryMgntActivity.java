/*
 * Runs an inventory-entry screen where the user picks a product, an expiry date no earlier than
 * today and a quantity, then sends them to the web service. setupContent builds the form, wires
 * every tappable view to onClick, and loads the product list and the fixed quantity list on a
 * background thread. onClick opens the product, date or quantity picker, or validates and submits.
 * Picking a product sets selectedProductId and unitType, which the quantity picker and the submit
 * step later read. The save result arrives in onEvent, which hides the progress shown at submit
 * and reports the outcome.
 */
package com.obdarix.pos.teatime.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ItemSearchAdapter2;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TeaTimeInventoryMgntActivity extends BaseActivity implements OnClickListener, DataCallback {

	private RelativeLayout inventoryView;
	private LinearLayout itemNameLayout, expiryDateLayout, glTypeLayout;
	private TextView itemNameView, expiryDateView, submitView, unitsHeaderView, glTypeHeaderView, glUnitsView;
	private EditText unitsEdit, mrpEdit;

	private WebServiceClient inventoryRequest;
	private Preferences prefs;
	private int year, month, day;

	/**
	 * Written by the loader thread started in setupContent and read on the UI thread in onClick;
	 * volatile makes the finished list visible to the UI thread. It stays null until loading
	 * completes.
	 */
	private volatile ArrayList<Product2> products;
	private ArrayList<Item> unitItems;
	/**
	 * When non-empty, the product dialog maps a tapped row position into this list instead of the
	 * full list. onClick clears it before each product dialog opens.
	 */
	public ArrayList<Product2> filteredProducts = new ArrayList<Product2>();

	/**
	 * Zero means no product chosen yet; the quantity picker refuses to open until a product sets a
	 * non-zero id.
	 */
	private int selectedProductId = 0;
	/**
	 * Holds the chosen product's unit code ("g", "l" or "u"), which drives the units labels and
	 * the quantity dialog title.
	 */
	private String unitType = "";

	private String pendingValue="", pendingLabel="";

	@Override
	public void setupContent() {
		// Swaps the standard header for the arrow header titled for this screen and locks the
		// drawer.
		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.VISIBLE);
		arrowTitleView.setText(R.string.text_inventory_management);
		setDrawerEnabled(false);
		// inflate the inventory layout
		inventoryView = (RelativeLayout) inflater.inflate(
				R.layout.activity_teatime_inventory, null);

		// initialize the form views
		itemNameLayout = (LinearLayout) inventoryView
				.findViewById(R.id.llItemName);
		expiryDateLayout = (LinearLayout) inventoryView
				.findViewById(R.id.llExpiryDate);

		glTypeLayout = (LinearLayout) inventoryView
				.findViewById(R.id.llGLType);

		itemNameView = (TextView) inventoryView.findViewById(R.id.tvItemName);
		expiryDateView = (TextView) inventoryView.findViewById(R.id.tvExpiryDate);

		submitView = (TextView) inventoryView.findViewById(R.id.tvSubmit);

		unitsHeaderView = (TextView) inventoryView.findViewById(R.id.tvUnitsHeader);
		glTypeHeaderView = (TextView) inventoryView.findViewById(R.id.tvGLTypeHeader);

		glUnitsView = (TextView) inventoryView.findViewById(R.id.tvGLUnits);

		unitsEdit = (EditText) inventoryView.findViewById(R.id.etUnits);
		mrpEdit = (EditText) inventoryView.findViewById(R.id.etMrp);

		inventoryRequest = new WebServiceClient(TeaTimeInventoryMgntActivity.this, this);
		prefs = new Preferences(TeaTimeInventoryMgntActivity.this);

		itemNameLayout.setOnClickListener(this);
		expiryDateLayout.setOnClickListener(this);
		glTypeLayout.setOnClickListener(this);

		submitView.setOnClickListener(this);

		// Products and the quantity list load off the UI thread. A tap before the load finishes
		// sees a null list and gets the "No items found!" alert.
		new Thread(new Runnable() {

			@Override
			public void run() {
				products = new PosDataAccess().getItems();
				loadUnitItems();
			}
		}).start();

		baseMiddleLayout.addView(inventoryView,
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds nothing beyond the superclass's saved state.
        super.onSaveInstanceState(outState);
    }

	/**
	 * Clears the expiry date and units each time a product is picked, so validateForm forces them
	 * to be entered again for the new product. An unrecognised code is still stored but leaves the
	 * previous header and hint in place.
	 */
	private void setUnitType(String type) {
		expiryDateView.setText("");
		unitsEdit.setText("");
		unitType = type;
		if(type.equalsIgnoreCase("g")){
			unitsHeaderView.setText("Kilograms");
			unitsEdit.setHint("Enter Kilograms");
		}else if(type.equalsIgnoreCase("l")){
			unitsHeaderView.setText("Liters");
			unitsEdit.setHint("Enter Liters");
		}else if(type.equalsIgnoreCase("u")){
			unitsHeaderView.setText("Units");
			unitsEdit.setHint("Enter Units");
		}
	}

	/**
	 * Checks fields in a fixed order and reports only the first empty one. For example, with no
	 * item and no date, only "Please Select Item Name" is shown.
	 */
	private boolean validateForm() {
		String errorString = "";

		if (itemNameView.getText().toString().length() == 0)
			errorString = "Please Select Item Name";
		else if (expiryDateView.getText().toString().length() == 0)
			errorString = "Please Select Expiry Date";
		else if (unitsEdit.getText().toString().length() == 0)
			errorString = "Please Enter Units";

		if (errorString.length() > 0) {
			showAlert(TeaTimeInventoryMgntActivity.this, "Alert", errorString, "Ok", "", "");
			return false;
		} else
			return true;
	}

	/**
	 * Builds nine fixed choices with ids 1 to 9 named "100" through "900"; the quantity dialog
	 * shows their names and copies the tapped name into glUnitsView.
	 */
	private void loadUnitItems(){
		unitItems = new ArrayList<>();
		Item item = new Item();
		item.id = 1;
		item.name = "100";
		unitItems.add(item);

		item = new Item();
		item.id = 2;
		item.name = "200";
		unitItems.add(item);

		item = new Item();
		item.id = 3;
		item.name = "300";
		unitItems.add(item);

		item = new Item();
		item.id = 4;
		item.name = "400";
		unitItems.add(item);

		item = new Item();
		item.id = 5;
		item.name = "500";
		unitItems.add(item);

		item = new Item();
		item.id = 6;
		item.name = "600";
		unitItems.add(item);

		item = new Item();
		item.id = 7;
		item.name = "700";
		unitItems.add(item);

		item = new Item();
		item.id = 8;
		item.name = "800";
		unitItems.add(item);

		item = new Item();
		item.id = 9;
		item.name = "900";
		unitItems.add(item);
	}

	@Override
	public void onItemsLoaded(ArrayList<Product2> products, String msg) {
		// Replaces the list rather than adding to it, so each delivery holds only the latest set
		// of products.
		this.filteredProducts = new ArrayList<Product2>();
		this.filteredProducts.addAll(products);
	}

	@Override
	public void onBillsLoaded(ArrayList<Bill> bills, String msg) {
		
	}

	@Override
	public void onEvent(ServiceResponse event) {
        // Only the inventory-save response is handled. Both branches hide the progress shown at
        // submit; on error the message comes from event.data cast to a String.
        switch (event.type) {
            case WS_SAVE_ITEM_INVENTORY:
                if (!event.isError) {
					showAlert(TeaTimeInventoryMgntActivity.this, "Alert", "Inventory updated successfully", "OK", "", "inventory");
					hideProgress();
                } else {
					hideProgress();
					showAlert(TeaTimeInventoryMgntActivity.this, "Alert", (String) event.data, "OK", "", "");
				}
                break;

            default:
                break;
        }
    }

	public void showProductSearch(final ArrayList<Product2> items) {

		final Dialog dialog = new Dialog(TeaTimeInventoryMgntActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_productssearch);
		// Copies the dialog's current window attributes before overriding the size, so only the
		// width (full screen) and height (wrap content) change.
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		wlp.copyFrom(dialog.getWindow().getAttributes());
		wlp.width = LayoutParams.MATCH_PARENT;
		wlp.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(wlp);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
		final ListView searchlistview = (ListView) dialog.findViewById(R.id.lvItemsSearch);
		TextView headerView = (TextView) dialog.findViewById(R.id.tvTitle);
		final EditText searchView = (EditText) dialog.findViewById(R.id.etSearch);
		LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);

		searchLayout.setVisibility(View.VISIBLE);
		final ProductFilterAdapter adapter = new ProductFilterAdapter(TeaTimeInventoryMgntActivity.this, items, this, "");
		searchlistview.setAdapter(adapter);
		searchView.setHint(getResources().getString(R.string.text_searchitem));
		headerView.setText(getResources().getString(R.string.text_selectitem));

		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Each keystroke re-runs the adapter's filter on the whole typed text.
				adapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		closeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the search text before dismissing so the filter is reset as well.
				searchView.setText("");
				dialog.dismiss();
			}
		});

		searchlistview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3)
					{
						// A non-empty filteredProducts means the positions refer to that list;
						// otherwise they index straight into the full list passed in. Either way
						// the name, id and unit of the same row are copied into the form.
						if (filteredProducts != null && filteredProducts.size() > 0) {
							itemNameView.setText(filteredProducts.get(position).name);
							selectedProductId = filteredProducts.get(position).id;
							setUnitType(filteredProducts.get(position).unit);
						} else {
							itemNameView.setText(items.get(position).name);
							selectedProductId = items.get(position).id;
							setUnitType(items.get(position).unit);
						}
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	public void showUnitSearch(final ArrayList<Item> items) {

		final Dialog dialog = new Dialog(TeaTimeInventoryMgntActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_itemsearch);
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		wlp.copyFrom(dialog.getWindow().getAttributes());
		wlp.width = LayoutParams.MATCH_PARENT;
		wlp.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(wlp);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
		final ListView searchlistview = (ListView) dialog.findViewById(R.id.lvItemsSearch);
		TextView headerView = (TextView) dialog.findViewById(R.id.tvTitle);


		ItemSearchAdapter2 adapter = new ItemSearchAdapter2(TeaTimeInventoryMgntActivity.this, items, unitType);
		searchlistview.setAdapter(adapter);
		// Only "g" gives the grams title; "l", "u" and any other code all show the milliliters
		// title.
		headerView.setText((unitType.equalsIgnoreCase("g")) ? "Select Grams" : "Select Milliliters");

		closeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		searchlistview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
											int position, long arg3)
					{
						dialog.dismiss();
						glUnitsView.setText(items.get(position).name);
					}
				});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llItemName:
			// Clearing here makes a new dialog start by indexing into the full product list until
			// a filtered list is delivered.
			filteredProducts.clear();
			if(products != null && products.size() > 0){
				showProductSearch(products);
			}else{
				showAlert(TeaTimeInventoryMgntActivity.this, "Alert",
						"No items found!",
						"Ok", "", "");
			}
			break;

		case R.id.llExpiryDate:

			try {
				// Process to get the current date
				final Calendar calendar = Calendar.getInstance();
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH);
				day = calendar.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog datePicker = new DatePickerDialog(
						TeaTimeInventoryMgntActivity.this,

						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {

								// The listener's parameters shadow the fields of the same name, so
								// the picked date updates only the calendar, not year, month or
								// day.
								calendar.set(Calendar.YEAR, year);
								calendar.set(Calendar.MONTH, monthOfYear);
								calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

								// Calendar months are zero-based, and the formatter adds one:
								// monthOfYear 2 with dayOfMonth 5 shows as "05-03-" followed by
								// the four-digit year.
								SimpleDateFormat sdf = new SimpleDateFormat(
										"dd-MM-yyyy", Locale.US);
								expiryDateView.setText(sdf.format(calendar.getTime()));

							}
						}, year, month, day);
				Date dt = calendar.getTime();
				long current = dt.getTime();

				datePicker.getDatePicker().setMinDate(current);
				datePicker.show();
			} catch (Exception e) {

				e.printStackTrace();
			}

			break;

		case R.id.llGLType:
			// unitItems is filled on the loader thread right after products, so this relies on
			// that load having run.
			if(selectedProductId != 0)
				showUnitSearch(unitItems);
			else
				showAlert(TeaTimeInventoryMgntActivity.this, "Alert",
						"Please select item",
						"Ok", "", "");

			break;

		case R.id.tvSubmit:
			// Submission needs a valid form and a network connection. Account identifiers come
			// from Preferences, defaulting to empty strings. The product id is sent as its decimal
			// text.
			if (validateForm()) {
				if (NetworkUtil.isNetworkAvailable(TeaTimeInventoryMgntActivity.this)) {
					// Progress is shown only when saveItemInventory returns true; onEvent later
					// hides it on both success and error.
					if (inventoryRequest.saveItemInventory(
							prefs.getString(Preferences.USER_ID, ""),
							prefs.getString(Preferences.STORE_ID, ""),
							prefs.getString(Preferences.DEVICE_ID, ""),
							prefs.getString(Preferences.COMPANY_ID, ""),
							prefs.getString(Preferences.FRANCHISE_ID, ""),
							expiryDateView.getText().toString().trim(),
							selectedProductId+"",
							unitsEdit.getText().toString().trim())
					)
						showProgress("Please wait...");
				} else {
					showNoInternetAlert();
				}
			}
			break;

			default:break;
		}
	}
}
