/*
 * Builds a combo of two to five products from stock in the local data store and passes it to
 * ComboCreationSummaryActivity. setupContent loads productList on a background thread. Tapping the
 * product name opens a search dialog, and picking a product not yet in the combo, not expired and
 * in stock fills the details panel and selectedProduct. Add puts that product at the front of
 * comboProducts. The list's SelectProductsAdapter reports back through onItemsLoaded with
 * "refresh", and other onItemsLoaded calls replace searchResults. Submit opens the summary only
 * when at least two products are chosen.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.adapters.SelectProductsAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.StringUtils;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import java.util.ArrayList;

/*
 * Creates Combo
 */
public class ComboCreationActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {

	private LinearLayout productNameLayout, detailsLayout;
	private TextView submitButton, productNameText, batchNoText, expiryDateText, quantityText, priceText, retailerPriceText, customerPriceText, mrpPriceText,
			mrpRetailerPriceText, addButton, marginText;
	private RelativeLayout rootLayout;
	private WebServiceClient webService;
	private Preferences preferences;
	/**
	 * Written by the loading thread and read on the UI thread when the product name is tapped. It
	 * stays null until loading finishes, so an early tap shows "No products found!".
	 */
	private volatile ArrayList<Product2> productList;
	private ArrayList<Item> comboItems = new ArrayList<>();
	/**
	 * Holds the current filter matches. When it is empty, the dialog reads row positions from the
	 * full productList instead.
	 */
	public ArrayList<Product2> searchResults = new ArrayList<>();
	private ListView comboListView;
	private SelectProductsAdapter comboAdapter;
	/**
	 * Holds the chosen products, newest first, and Add refuses a sixth product.
	 */
	public ArrayList<Product2> comboProducts = new ArrayList<>();
	/**
	 * Set only by a valid pick in the search dialog and read when Add is pressed.
	 */
	private Product2 selectedProduct = null;
	private int selectedProductId = 0;
	private String pendingText = "";

	/**
	 * Checks whether combo items duplicating
	 * 
	 * @return boolean: true/false
	 */
	private boolean isAlreadyInCombo(Product2 product) {
		// Products are matched by id, so two entries with the same id count as duplicates.
		for (int i = 0; i < comboProducts.size(); i++) {
			if (product.id == comboProducts.get(i).id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the combo summary when at least two products are selected
	 * 
	 * @return boolean: true/false
	 */
	private boolean openComboSummary() {
		// With fewer than two products an alert is shown and nothing is opened.
		if (comboProducts.size() < 2) {
			showAlert(ComboCreationActivity.this, "Alert", "Please Select Atleast Two Products", "Ok", "", "");
			return false;
		} else {
			Bundle b = new Bundle();
			// The list goes into a Bundle under "ProductList", and that Bundle goes into the
			// intent under "Bundle".
			b.putSerializable("ProductList", comboProducts);
			Intent summaryIntent = new Intent(ComboCreationActivity.this, ComboCreationSummaryActivity.class);
			summaryIntent.putExtra("Bundle", b);
			startActivity(summaryIntent);
			return true;
		}

	}

	/**
	 * Helps to resize list of products in combo
	 */
	private void resizeComboList() {
		// Sets the ListView's height to the sum of its rows and the dividers between them. For
		// example, three rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184 px.
		ListAdapter adapter = comboListView.getAdapter();
		if (adapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				View v = adapter.getView(i, null, comboListView);
				// Measuring with 0, 0 (UNSPECIFIED) makes each row report its natural height.
				v.measure(0, 0);
				totalHeight += v.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = comboListView.getLayoutParams();
			params.height = totalHeight + (comboListView.getDividerHeight() * (adapter.getCount() - 1));
			comboListView.setLayoutParams(params);
			comboListView.requestLayout();
		}
	}

	@Override
	public void onEvent(ServiceResponse response) {
		switch (response.type) {

		case WS_SAVE_COMBO:
			if (!response.isError) {
				String result = (String) response.data;
				String data = "", onClickDestination = "";
				hideProgress();
				// A null or empty result counts as failure even though no error was flagged. Only
				// a non-empty result passes the "inventory" destination to showAlert.
				if (result == null || result.equalsIgnoreCase("")) {
					data = "Something went wrong!";
				} else {
					onClickDestination = "inventory";
					data = "New Combo Created Successfully";
				}
				showAlert(ComboCreationActivity.this, "Alert", data, "Ok", "", onClickDestination);
			} else {
				hideProgress();
				String data = (String) response.data;
				showAlert(ComboCreationActivity.this, "Alert", data, "Ok", "", "");
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Shows the product search dialog
	 */
	public void showProductSearchDialog(final ArrayList<Product2> productList) {

		// The dialog has no title and a transparent background, and it spans the full screen width
		// with its height wrapping the content.
		final Dialog dialog = new Dialog(ComboCreationActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_productssearch);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		LinearLayout close = (LinearLayout) dialog.findViewById(R.id.llClose);
		ListView listView = (ListView) dialog.findViewById(R.id.lvItemsSearch);
		TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
		final EditText searchEditText = (EditText) dialog.findViewById(R.id.etSearch);
		LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);
		searchLayout.setVisibility(View.VISIBLE);
		// The filter adapter is given this activity as its DataCallback and an empty destination.
		// Any callback through it lands in the non-"refresh" branch of onItemsLoaded.
		final ProductFilterAdapter adapter = new ProductFilterAdapter(ComboCreationActivity.this, productList, ComboCreationActivity.this, "");
		listView.setAdapter(adapter);

		searchEditText.setHint(getResources().getString(R.string.text_searchproduct));
		titleText.setText(getResources().getString(R.string.text_selectproduct));
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text runs the filter again with an empty string before the dialog
				// closes.
				searchEditText.setText("");
				dialog.dismiss();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A non-empty searchResults means the visible rows are filter matches, so the
				// position indexes that list. Otherwise it indexes the unfiltered productList.
				// Both branches check duplicate, then expiry, then stock.
				if (searchResults != null && searchResults.size() > 0) {
					if (!isAlreadyInCombo(searchResults.get(position))) {
						// The pick goes ahead only when isOnOrAfter(currentDate, expiryDate)
						// returns false; otherwise the expired alert shows.
						if (!DateUtils.isOnOrAfter(DateUtils.currentDate(), searchResults.get(position).expiryDate)) {
							// Usable units are the stock value times itemsPerPack, truncated to an
							// int. If stock converts to 0.5, itemsPerPack 1 gives 0 and the pick
							// is rejected, while itemsPerPack 4 gives 2.
							if ((int) (StringUtils.toDouble(searchResults.get(position).stock) * searchResults.get(position).itemsPerPack) > 0) {
								selectedProduct = searchResults.get(position);
								productNameText.setText(searchResults.get(position).name);
								selectedProductId = searchResults.get(position).id;
								detailsLayout.setVisibility(View.VISIBLE);
								batchNoText.setText("" + searchResults.get(position).batchNo);
								expiryDateText.setText("" + searchResults.get(position).expiryDate);
								quantityText.setText("" + (int) (StringUtils.toDouble(searchResults.get(position).stock) * searchResults.get(position).itemsPerPack));
								priceText.setText("" + searchResults.get(position).price);
								customerPriceText.setText("" + searchResults.get(position).cpp);
								retailerPriceText.setText("" + searchResults.get(position).retailerPrice);
							} else {
								showAlert(ComboCreationActivity.this, "Alert", "Quantity Not Available For This Product", "Ok", "", "");
							}
						} else {
							showAlert(ComboCreationActivity.this, "Alert!", "This Product Is Expired!", "OK", "", "");
						}
					} else {
						showAlert(ComboCreationActivity.this, "Alert", "This Product Is Already Added To Combo", "Ok", "", "");
					}
				} else {
					if (!isAlreadyInCombo(productList.get(position))) {
						if (!DateUtils.isOnOrAfter(DateUtils.currentDate(), productList.get(position).expiryDate)) {
							if ((int) (StringUtils.toDouble(productList.get(position).stock) * productList.get(position).itemsPerPack) > 0) {
								selectedProduct = productList.get(position);
								productNameText.setText(productList.get(position).name);
								selectedProductId = productList.get(position).id;
								detailsLayout.setVisibility(View.VISIBLE);
								batchNoText.setText("" + productList.get(position).batchNo);
								expiryDateText.setText("" + productList.get(position).expiryDate);
								quantityText.setText("" + (int) (StringUtils.toDouble(productList.get(position).stock) * productList.get(position).itemsPerPack));
								priceText.setText("" + productList.get(position).price);
								customerPriceText.setText("" + productList.get(position).cpp);
								retailerPriceText.setText("" + productList.get(position).retailerPrice);
							} else {
								showAlert(ComboCreationActivity.this, "Alert", "Quantity Not Available For This Product", "Ok", "", "");
							}
						} else {
							showAlert(ComboCreationActivity.this, "Alert!", "This Product Is Expired!", "Ok", "", "");
						}
					} else {
						showAlert(ComboCreationActivity.this, "Alert", "This Product Is Already Added To Combo", "Ok", "", "");
					}
				}
				// The dialog closes after every tap, whether or not the pick was accepted.
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public void onItemsLoaded(ArrayList<Product2> items, String destination) {
		// "refresh" comes from the combo list's adapter. The new list replaces comboProducts, and
		// the ListView is resized. Any other destination replaces searchResults with a new copy of
		// the given items.
		if (destination.equalsIgnoreCase("refresh")) {
			comboProducts = items;
			comboAdapter.setProducts(comboProducts);
			resizeComboList();
		} else {
			searchResults = new ArrayList<Product2>();
			searchResults.addAll(items);
		}
	}

	@Override
	public void onBillsLoaded(ArrayList<Bill> bills, String destination) {

	}

	@Override
	public void setupContent() {
		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.VISIBLE);
		arrowTitleView.setText(R.string.text_addnewcombo);
		setDrawerEnabled(false);

		rootLayout = (RelativeLayout) inflater.inflate(R.layout.activity_combo_creation, null);
		productNameLayout = (LinearLayout) rootLayout.findViewById(R.id.llProductName);
		detailsLayout = (LinearLayout) rootLayout.findViewById(R.id.llProDetails);
		submitButton = (TextView) rootLayout.findViewById(R.id.tvSubmit);
		productNameText = (TextView) rootLayout.findViewById(R.id.tvProductName);
		batchNoText = (TextView) rootLayout.findViewById(R.id.tvBatchNo);
		expiryDateText = (TextView) rootLayout.findViewById(R.id.tvExpiryDate);
		quantityText = (TextView) rootLayout.findViewById(R.id.tvQty);
		priceText = (TextView) rootLayout.findViewById(R.id.tvPrice);
		retailerPriceText = (TextView) rootLayout.findViewById(R.id.tvRetailerPrice);
		customerPriceText = (TextView) rootLayout.findViewById(R.id.tvCustomerPrice);
		addButton = (TextView) rootLayout.findViewById(R.id.tvAdd);
		marginText = (TextView) rootLayout.findViewById(R.id.tvMargin);
		mrpPriceText = (TextView) rootLayout.findViewById(R.id.tvMRPPrice);
		mrpRetailerPriceText = (TextView) rootLayout.findViewById(R.id.tvMRPRetailerPrice);
		comboListView = (ListView) rootLayout.findViewById(R.id.lvItems);
		webService = new WebServiceClient(this, this);
		preferences = new Preferences(this);

		// The products are loaded off the UI thread, and nothing signals when they arrive.
		// productList simply becomes non-null once loading is done.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				PosDataAccess dataAccess = new PosDataAccess();
				productList = dataAccess.getProductsWithItems();
			}
		});
		thread.start();

		submitButton.setOnClickListener(this);
		productNameLayout.setOnClickListener(this);
		addButton.setOnClickListener(this);

		baseMiddleLayout.addView(rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.llStatus:
			if (comboItems != null) {
				int selectedProducts = comboItems.size();
			}
			break;
		case R.id.llProductName:
			// Clearing earlier matches makes a new dialog start by indexing the full productList.
			searchResults.clear();
			if (productList != null && productList.size() > 0) {
				showProductSearchDialog(productList);
			} else {
				showAlert(ComboCreationActivity.this, "Alert", "No products found!", "Ok", "", "");
			}
			break;

		case R.id.tvAdd:
			// A non-empty product name text means a pick from the dialog is pending. The text is
			// cleared again after each Add.
			if (productNameText.getText().toString().length() != 0) {
				if (comboProducts.size() > 0) {
					// A sixth product is refused, but the code below still runs, so the pending
					// pick is cleared without being added.
					if (comboProducts.size() == 5) {
						showAlert(ComboCreationActivity.this, "Alert", "You cannot add more than 5 poducts in a Combo", "Ok", "", "");
					} else {
						// New products go to index 0, so the list shows them newest first.
						comboProducts.add(0, selectedProduct);
					}
				} else {
					comboProducts.add(selectedProduct);
				}

				if (comboProducts != null && comboProducts.size() > 0) {
					// A new adapter is built on each Add. It is given this activity and "refresh"
					// so later changes come back through onItemsLoaded.
					comboAdapter = new SelectProductsAdapter(ComboCreationActivity.this, comboProducts, this, "refresh");
					comboListView.setAdapter(comboAdapter);
				}
				detailsLayout.setVisibility(View.GONE);
				productNameText.setText("");
				batchNoText.setText("");
				expiryDateText.setText("");
				quantityText.setText("");
				priceText.setText("");
				customerPriceText.setText("");
				retailerPriceText.setText("");
				// The resize must follow setAdapter because it measures rows through the
				// ListView's current adapter.
				resizeComboList();
			} else {
				showAlert(ComboCreationActivity.this, "Alert", "Please Select Product To Add In Combo List", "Ok", "", "");
			}
			break;

		case R.id.tvSubmit:
			openComboSummary();
			break;

		}
	}
}
