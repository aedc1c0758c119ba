/*
 * Runs one billing tab of a point-of-sale screen: products go into a cart by barcode or by name,
 * quantities are edited in the list, a bill-level promo may be applied, payment is taken, and the
 * sale is saved and printed on a USB receipt printer. Database lookups run on background threads
 * and post their results back with runOnUiThread. There addScannedItem updates the shared
 * scannedItems cart, and recalculateTotals rebuilds the quantity, MRP and payable totals from it.
 * Checkout goes in order: promo check, then the coupon or payment dialog, a two-press payment
 * submit, and the customer details dialog in "end" mode, which records the sale and calls
 * printBill. printBill resets the totals and empties the cart afterwards.
 */
package com.obdarix.pos.teatime.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.activities.BillingActivityNew;
import com.obdarix.pos.teatime.activities.OptionsActivity;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.adapters.ProductSelectAdapter;
import com.obdarix.pos.teatime.adapters.SelectableProductAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.materialtabs.MaterialTab;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.StringUtils;
import com.printer.driver.UsbPrintDriver;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Serves as the click listener for the barcode, product-name and new-tab buttons. It is also the
 * DataCallback given to ProductFilterAdapter, so filtered name results come back through
 * onItemsLoaded.
 */
public class BillingFragment5 extends Fragment implements View.OnClickListener, DataCallback {

	private LinearLayout rootLayout;

	private TextView billerNameView;
	private TextView dateTimeView;
	private TextView totalView;
	private TextView emptyView;
	private TextView itemCountView;
	private TextView qtyCountView;
	private TextView checkoutView;
	private TextView discountView;

	private ListView itemsListView;

	private LinearLayout barcodeSearchLayout;
	private LinearLayout productSearchLayout;
	private LinearLayout newTabLayout;
	private LinearLayout printReceiptLayout;
	private LinearLayout cancelOrderLayout;
	private LinearLayout refundLayout;
	private LinearLayout changePriceLayout;

	private ProductCartAdapter cartAdapter;
	private Preferences prefs;

	/**
	 * The cart. This same list object is given to every ProductCartAdapter, so row edits and
	 * removals in confirmRemoveItem change it directly. It is created in onCreateView, so none of
	 * the cart methods may run before the view exists.
	 */
	public ArrayList<Product2> scannedItems = null;
	/**
	 * Filled by onItemsLoaded and read by position when a name suggestion is tapped, so its order
	 * must match the rows the dropdown is showing.
	 */
	public ArrayList<Product2> searchResults = null;
	/**
	 * Replaced wholesale on a background thread by loadProducts. Code that reads it before that
	 * thread finishes sees the emptied old list.
	 */
	private ArrayList<Product2> allProducts;
	/**
	 * Replaced on background threads by loadProducts and by the checkout button. The coupon dialog
	 * and the promo picker read it by index.
	 */
	private ArrayList<Promo> promoList = new ArrayList<Promo>();


	/**
	 * Built up only inside printBill as quantity times price per line, and set back to 0 at the
	 * end of printBill. Until a bill is printed it holds 0.
	 */
	private double subTotal = 0;
	private double taxAmount = 0;
	/**
	 * The bill-level discount chosen in the coupon dialog. recalculateTotals subtracts it from
	 * payableTotal on every recalculation, so it keeps applying until printBill resets it.
	 */
	private double discountAmount = 0;
	/**
	 * The amount due: the sum of quantity times price over the cart, minus discountAmount. It is
	 * rebuilt by recalculateTotals and shown in the payment dialog.
	 */
	private double payableTotal = 0;
	private double cashTendered = 0;
	private double changeDue = 0;

	/**
	 * Kept by recalculateTotals and passed to insertSale. totalQty is also printed on the receipt.
	 */
	int totalQty = 0;
	double totalMrp = 0;

	private String customerName = "";
	private String customerPhone = "";
	/**
	 * Printed in the "Add" row of the receipt header. Nothing in this class changes it.
	 */
	private String customerAddress = "Karnataka";
	/**
	 * Set to a timestamp id just before insertSale and cleared at the end of printBill.
	 */
	private String billNumber = "";
	private String billerName = "";

	/**
	 * 0 means no promo is picked. The coupon dialog's Next button only applies a discount when
	 * this is above 0. selectedPromoIndex points into promoList for the same promo.
	 */
	private int selectedPromoId = 0;
	private int selectedPromoIndex = 0;

	private boolean itemFound = false;
	private boolean duplicateScan = false;
	private boolean isBusy = false;
	private boolean isLocked = false;
	private boolean isSearchingByName = false;
	private boolean isMaleSelected = false;
	private boolean isFemaleSelected = false;

	/**
	 * -1 until a gender row is tapped in the customer details dialog; then 1 for the male row or 0
	 * for the female row.
	 */
	private int genderCode = -1;

	// Printer settings
	private byte printerAlign = 0;
	/**
	 * Passed, together with printerAlign and printerStyle, to the driver setup calls in
	 * showCustomerDetails. All three start at 0 and no code here changes them.
	 */
	private byte printerFont = 0;
	private byte printerStyle = 0;

	AutoCompleteTextView productNameInput;
	UsbPrintDriver printer;

	/**
	 * The barcode of the product picked from the name dropdown. It stays empty until a suggestion
	 * is tapped, and the name search's Submit refuses to look anything up while it is empty.
	 */
	String selectedBarcode = "";
	/**
	 * Payment method flags. Each option's click handler sets exactly one of these four to true,
	 * and Back sets all four to false. The payment Submit needs one of them set.
	 */
	boolean cashSelected = false;
	boolean cardSelected = false;
	boolean isDebitPayment = false;
	boolean isPaytmPayment = false;
	/**
	 * Inflates the billing layout and binds its views. It then creates the cart and preferences
	 * and at once opens the customer details dialog in "start" mode, so a phone number can be
	 * taken before scanning. Finally it wires the checkout button and starts the background load
	 * of products and promos.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_billing,
				null);

		// initialize the views
		billerNameView = (TextView) rootLayout.findViewById(R.id.tvBillerName);
		dateTimeView = (TextView) rootLayout.findViewById(R.id.tvDateTime);
		totalView = (TextView) rootLayout.findViewById(R.id.tvTotal);
		emptyView = (TextView) rootLayout.findViewById(R.id.tvNodata);
		itemCountView = (TextView) rootLayout.findViewById(R.id.tvTotalItems);
		qtyCountView = (TextView) rootLayout.findViewById(R.id.tvTotalQty);
		checkoutView = (TextView) rootLayout.findViewById(R.id.tvCheckOut);
		discountView = (TextView) rootLayout.findViewById(R.id.tvDiscount);

		itemsListView = (ListView) rootLayout
				.findViewById(R.id.lvItemsList);

		barcodeSearchLayout = (LinearLayout) rootLayout
				.findViewById(R.id.llSearchbyBarcode);

		productSearchLayout = (LinearLayout) rootLayout
				.findViewById(R.id.llSearchbyProduct);

		newTabLayout=(LinearLayout)rootLayout.findViewById(R.id.llNewTab);
		printReceiptLayout=(LinearLayout)rootLayout.findViewById(R.id.llPrintLstRcpt);
		cancelOrderLayout=(LinearLayout)rootLayout.findViewById(R.id.llCancelOrder);
		refundLayout=(LinearLayout)rootLayout.findViewById(R.id.llRefund);
		changePriceLayout=(LinearLayout)rootLayout.findViewById(R.id.llChangePrice);


		// initialize data containers
		allProducts = new ArrayList<Product2>();
		scannedItems = new ArrayList<Product2>();
		// Must be created before showCustomerDetails below, because every dialog in this class
		// sizes itself from the stored screen width and height.
		prefs = new Preferences(getActivity());

		// get some values from preferences
		billerNameView.setText(prefs.getString(Preferences.USER_NAME, ""));
		dateTimeView.setText(DateUtils.currentDateTime());

		showCustomerDetails("start");

		checkoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The list is emptied here and then swapped for a fresh one on the thread, with
				// promos eligible for the current payableTotal.
				promoList.clear();

				// Load eligible promos
				new Thread(new Runnable() {
					@Override
					public void run() {

						// This runs off the UI thread. The checks and dialogs that follow are
						// posted back with runOnUiThread, because views may only be touched on
						// that thread.
						promoList = new PosDataAccess().getEligiblePromos(payableTotal);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// An empty cart never reaches payment. The user gets the "scan at
								// least one item" alert instead.
								if (scannedItems != null && scannedItems.size() > 0) {

									boolean allowCheckout = true;

									// A line with quantity 0 blocks checkout. That happens when
									// its quantity box is emptied or set to "0", because the row
									// watcher stores 0 in those cases.
									for (int i = 0; i < scannedItems.size(); i++) {
										if (scannedItems.get(i).quantity == 0) {
											allowCheckout = false;
											break;
										}
									}

									if (allowCheckout) {

										// With at least one eligible promo the coupon dialog opens
										// first. With none, or a null list, the payment dialog
										// opens directly.
										if (promoList != null && promoList.size() > 0) {
											showCouponDialog();
										} else {
											showPaymentDialog();
										}

									} else {
										// Every item needs a quantity before billing
										showAlertDialog(
												getActivity(),
												getResources().getString(
														R.string.text_Alert),
												"Quantity Cannot be empty or zero to generate bill",
												"",
												getResources().getString(
														R.string.text_ok), "");
									}

								} else {
									// Nothing has been scanned yet
									showAlertDialog(getActivity(),
											"Alert!",
											"Please scan at least one item barcode.",
											"Ok", "", "");
								}
							}
						});
					}
				}).start();
			}
		});


		// Fills allProducts in the background. The name search dialog reads that list when it
		// opens.
		loadProducts();

		// set listeners
		barcodeSearchLayout.setOnClickListener(this);
		productSearchLayout.setOnClickListener(this);
		newTabLayout.setOnClickListener(this);

		// Makes the fragment's root fill its container in both directions.
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		return rootLayout;
	}

	/**
	 * Adds a product to the cart after applying its own item-level promo. The promo is fetched on
	 * a background thread, and the cart is changed on the UI thread. If the same product id is
	 * already in the cart, the old entry is dropped and an alert is shown, so each id appears
	 * once. The list is then rebound and the totals are recalculated.
	 */
	private void addScannedItem(final Product2 product) {

		// These flags are reset for every call, so a duplicate alert from an earlier scan does not
		// carry over.
		duplicateScan = false;
		itemFound = true;

		// Apply promos
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Looks up the promo through the product's promoId. A null result leaves the
				// product's price and discount as loaded.
				final Promo promo = new PosDataAccess().getPromo(product.promoId);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// Only item-level promos (isBillPromo "N") change the product here.
						// Bill-level promos are handled at checkout.
						if (promo != null && promo.isBillPromo.equalsIgnoreCase("N")) {
							double discount = 0;
							double price = 0;
							// Flat promo: the value comes straight off the MRP. For example, MRP
							// 120 and value 20 give discount 20.0 and price 100.0.
							if (promo.flatDiscount.equalsIgnoreCase("Y")) {
								discount = StringUtils.toDouble(promo.value);
								price = StringUtils.toDouble(product.mrp) - discount;
							} else if (promo.flatDiscount.equalsIgnoreCase("N")) {
								// Percentage promo: value is a percent of the MRP. For example,
								// MRP 200 and value 10 give discount 20.0 and price 180.0. If
								// flatDiscount is neither "Y" nor "N", both stay 0 and are stored
								// as "0.0".
								discount = StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.value) / 100);
								price = StringUtils.toDouble(product.mrp) - discount;
							}
							// The product keeps price and discount as strings, so the doubles are
							// turned into text such as "100.0". Later code parses them back.
							product.price = (price + "");
							product.discount = (discount + "");
						}

						// remove an earlier entry of the same item
						if (scannedItems.size() > 0) {
							// Matches on id, not on barcode, so two batches with one barcode but
							// different ids can both sit in the cart.
							for (int i = 0; i < scannedItems.size(); i++) {
								if (scannedItems.get(i).id == product.id) {
									itemFound = true;
									duplicateScan = true;
									scannedItems.remove(i);
								}
							}
						}

						// add new item
						scannedItems.add(product);

						// The product is still added after the alert. The alert only tells the
						// user that the earlier line was replaced.
						if (duplicateScan) {
							showAlertDialog(getActivity(), "Alert!", "This item is already scanned.", "Ok", "", "");
						}

						if (scannedItems.size() > 0) {
							itemsListView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
							// reload from scannedItems list
							cartAdapter = new ProductCartAdapter(getActivity(),scannedItems);
							itemsListView.setAdapter(cartAdapter);
							recalculateTotals();
						} else {
							totalView.setText("  " + String.format("%.2f", payableTotal));
							itemsListView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}

						if (!itemFound) {
							Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Draws one cart row per product in the list it is given. Each row has delete, plus and minus
	 * controls and an editable quantity box, and all of them write straight into that list and
	 * call recalculateTotals.
	 */
	public class ProductCartAdapter extends BaseAdapter {

		private ArrayList<Product2> items;
		private LayoutInflater inflater;

		public ProductCartAdapter(Context c, ArrayList<Product2> it) {
			this.items = it;
			inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null list makes size() throw, and the catch turns that into 0 rows.
			try {
				return items.size();
			} catch (Exception e) {
				return 0;
			}

		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from items by position, so the adapter hands out no item
			// objects or ids.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
							final ViewGroup parent) {
			// Recycled row views are reused as they are, so everything bound below, including the
			// quantity watcher, must be reset for the new position.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.listitem_products, parent, false);
			}

			final ImageView deleteView = (ImageView) convertView
					.findViewById(R.id.ivDelete);
			final ImageView plus = (ImageView) convertView
					.findViewById(R.id.ivPlus);
			final ImageView minus = (ImageView) convertView
					.findViewById(R.id.ivMinus);

			final TextView itemName = (TextView) convertView
					.findViewById(R.id.tvItemName);
			final TextView qtyView = (TextView) convertView
					.findViewById(R.id.tvQty);
			final EditText quantity = (EditText) convertView
					.findViewById(R.id.etQuantity);
			final TextView priceView = (TextView) convertView
					.findViewById(R.id.tvPrice);
			final TextView hsnCode = (TextView) convertView
					.findViewById(R.id.tvHsnCode);
			final TextView cgstView = (TextView) convertView
					.findViewById(R.id.tvCGst);
			final TextView sgstView = (TextView) convertView
					.findViewById(R.id.tvSGst);
			final TextView mrpView = (TextView) convertView
					.findViewById(R.id.tvMrp);
			final TextView discountView = (TextView) convertView
					.findViewById(R.id.tvDiscount);
			final TextView codeView = (TextView) convertView
					.findViewById(R.id.tvCode);
			final TextView batchNum = (TextView) convertView
					.findViewById(R.id.tvBatchNum);

			try {
				itemName.setText(items.get(position).name);
				priceView.setText((items.get(position).price));
				qtyView.setText((items.get(position).quantity + ""));
				// A recycled row still carries the watcher of the position it last showed.
				// Removing it before setText stops that old watcher from writing this row's
				// quantity into the other item.
				if (quantity.getTag(R.id.etQuantity) instanceof TextWatcher) {
					quantity.removeTextChangedListener((TextWatcher) quantity.getTag(R.id.etQuantity));
				}
				quantity.setText((items.get(position).quantity + ""));
				hsnCode.setText((items.get(position).hsnCode));
				cgstView.setText((items.get(position).cgst));
				sgstView.setText((items.get(position).sgst));
				mrpView.setText((items.get(position).mrp));
				discountView.setText((items.get(position).discount));
				codeView.setText((items.get(position).barcode));
				batchNum.setText(items.get(position).batchNo);


				// Delete Button click
				deleteView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passes the list and this row's position. The confirm dialog removes by
						// that index.
						confirmRemoveItem(items, position);
					}
				});

				// plus cart
				plus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The new quantity is the shown count plus one. For example, a row showing
						// 2 becomes 3 in both the model and the label.
						items.get(position).quantity = Integer.parseInt(qtyView
								.getText().toString()) + 1;

						qtyView.setText(items.get(position).quantity + "");
						recalculateTotals();
						notifyDataSetChanged();
					}
				});

				// minus cart
				minus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Minus stops at 1. A row showing 1 stays at 1, but the totals are still
						// recalculated and the list refreshed.
						if (Integer.parseInt(qtyView.getText().toString()) > 1) {
							items.get(position).quantity = Integer.parseInt(qtyView
									.getText().toString()) - 1;
							qtyView.setText(items.get(position).quantity + "");
						}
						recalculateTotals();
						notifyDataSetChanged();
					}
				});

				// Add text change listener to edittext
				final TextWatcher watcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s,
												  int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Empty text and exactly "0" both store quantity 0, which checkout then
						// refuses. Any other text is parsed as an int, so "00" also gives 0 and
						// "12" gives 12.
						if (!quantity.getText().toString()
								.equalsIgnoreCase("")
								&& !quantity.getText().toString()
								.equalsIgnoreCase("0")) {
							items.get(position).quantity = Integer
									.parseInt(quantity.getText()
											.toString());
						} else {
							items.get(position).quantity = 0;
						}
						recalculateTotals();
					}
				};
				quantity.addTextChangedListener(watcher);
				// Kept on the view under the etQuantity key, so the next bind of this recycled row
				// can find and remove it.
				quantity.setTag(R.id.etQuantity, watcher);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/* Method is used to validate the mobile number
	 */
	private boolean isValidMobile(String phone) {
		// Strings that contain an ASCII letter are rejected. Anything else between 10 and 13
		// characters long passes. For example, a leading "+" and 12 digits is 13 characters and
		// passes.
		return !Pattern.matches(".*[a-zA-Z].*", phone) && phone.length() >= 10 && phone.length() <= 13;

	}



	/* Loads all products and the eligible promos in the background
  */

	private void loadProducts() {

		// The old lists are emptied at once. The fresh ones are put in place only when the thread
		// below finishes.
		allProducts.clear();
		promoList.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {

				// payableTotal is read when the thread runs. On first load the cart is empty, so
				// this is 0.
				allProducts = new PosDataAccess().getProductsWithItems();
				promoList = new PosDataAccess().getEligiblePromos(payableTotal);
			}
		}).start();
	}

	/**
	 * Cuts or right-pads text to an exact width so receipt columns line up. For example, ("Tea",
	 * 5) gives "Tea  " and ("Biscuits", 5) gives "Biscu". A null input throws on length().
	 */
	public String padToWidth(String input, int width) {

		if (input.length() >= width) {
			return input.substring(0, width);
		} else {
			int extraSpace = width - input.length();
			for (int i = 0; i < extraSpace; i++) {
				input = input + " ";
			}
			return input;
		}
	}

	/**
	 * Shows a fixed-size message dialog that cannot be cancelled by Back or by touching outside.
	 * Passing "" for ok or cancel hides that button. The last argument is a tag: "printsuccess"
	 * makes OK also close the tab.
	 */
	public void showAlertDialog(final Context c, String title, String desc,
								String ok, String cancel, final String string) {

		final Dialog dialog = new Dialog(c);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialog);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		// A third of the stored screen size. For example, a stored width of 1920 gives a 640-pixel
		// dialog.
		lp.width = prefs.getInt(Preferences.SCREEN_WIDTH, 0) / 3;
		lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT, 0) / 3;
		dialog.getWindow().setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		TextView tvheding, tvDesc, tvOk, tvCancel;

		tvheding = (TextView) dialog.findViewById(R.id.tvTitle);
		tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);
		tvOk = (TextView) dialog.findViewById(R.id.tvOk);
		tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);

		tvheding.setText(title);
		tvDesc.setText(desc);

		// With both labels empty, neither button shows and the dialog cannot be closed from here.
		if (!ok.equalsIgnoreCase("")) {
			tvOk.setVisibility(View.VISIBLE);
			tvOk.setText(ok);
		} else {
			tvOk.setVisibility(View.GONE);
		}

		if (!cancel.equalsIgnoreCase("")) {
			tvCancel.setVisibility(View.VISIBLE);
			tvCancel.setText(cancel);
		} else {
			tvCancel.setVisibility(View.GONE);
		}

		tvOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With the "printsuccess" tag, OK either leaves billing altogether, when this is
				// the only tab, or removes the current tab from the pager.
				if (string.equalsIgnoreCase("printsuccess")) {

					// True only when exactly one tab is open. Finishing the activity then replaces
					// billing with OptionsActivity.
					if (((BillingActivityNew) getActivity()).pagerAdapter.getCount() > 0
							&& ((BillingActivityNew) getActivity()).pagerAdapter.getCount() == 1) {
						Intent intent = new Intent(getActivity(), OptionsActivity.class);
						startActivity(intent);
						getActivity().finish();
					} else {

						((BillingActivityNew) getActivity()).pagerAdapter.removeTab(((BillingActivityNew) getActivity())
								.viewPager.getCurrentItem());
					}

				}
				dialog.dismiss();

			}
		});

		tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Guards against calling show on a dialog that is already up.
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Lists several products that share one barcode so the user can pick one. Tapping a row adds
	 * that product through addScannedItem and closes the picker. Back still closes it, because it
	 * is cancellable.
	 */
	public void showProductPicker(final ArrayList<Product2> localProducts) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.popup_productssearch);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = prefs.getInt(Preferences.SCREEN_WIDTH, 0) / 3;
		lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT, 0) / 3;
		dialog.getWindow().setAttributes(lp);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		// set the controls
		LinearLayout close = (LinearLayout) dialog
				.findViewById(R.id.llClose);
		final ListView searchList = (ListView) dialog
				.findViewById(R.id.lvItemsSearch);
		TextView title = (TextView) dialog.findViewById(R.id.tvTitle);


		final EditText search = (EditText) dialog.findViewById(R.id.etSearch);
		LinearLayout searchLayout = (LinearLayout) dialog
				.findViewById(R.id.llSearch);
		searchLayout.setVisibility(View.VISIBLE);

		// set the adapter
		searchList.setAdapter(new ProductSelectAdapter(getActivity(), localProducts));
		// The search box and the close button are hidden here, so the list is only scrolled and
		// tapped.
		search.setVisibility(View.GONE);

		close.setVisibility(View.GONE);
		// Set texts
		search.setHint(getResources().getString(R.string.text_searchproduct));
		title.setText(getResources().getString(R.string.text_selectproduct));

		// implement the listeners for the buttons
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search.setText("");
				dialog.dismiss();
			}
		});

		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
				addScannedItem(localProducts.get(position));
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Asks before deleting the cart line at position. On YES it removes the line, recalculates the
	 * totals, refreshes cartAdapter and switches to the empty view once the cart has no lines.
	 */
	public void confirmRemoveItem(final ArrayList<Product2> items, final int position) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialog);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = prefs.getInt(Preferences.SCREEN_WIDTH, 0) / 3;
		lp.height = (int) (prefs.getInt(Preferences.SCREEN_HEIGHT, 0) / 3);
		dialog.getWindow().setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		TextView heading, desc, ok, cancel;

		heading = (TextView) dialog.findViewById(R.id.tvTitle);
		desc = (TextView) dialog.findViewById(R.id.tvDesc);
		ok = (TextView) dialog.findViewById(R.id.tvOk);
		cancel = (TextView) dialog.findViewById(R.id.tvCancel);

		cancel.setText("NO");
		ok.setText("YES");

		heading.setText("Alert!");
		desc.setText("Are you sure,you want to delete this item?");

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Removes by the position captured when the row was bound. cartAdapter must be the
				// adapter currently showing this same list for the refresh below to redraw it.
				items.remove(position);
				recalculateTotals();
				cartAdapter.notifyDataSetChanged();
				if(items.size()==0){
					itemsListView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else{
					itemsListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Lets the user pick a promo by name from the given list. The pick writes the promo's name
	 * into promoView and sets selectedPromoId and selectedPromoIndex, which the coupon dialog's
	 * Next button then uses.
	 */
	public void showPromoPicker(final ArrayList<Promo> promoList, final TextView promoView) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.popup_productssearch);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = prefs.getInt(Preferences.SCREEN_WIDTH, 0) / 3;
		lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT, 0) / 3;
		dialog.getWindow().setAttributes(lp);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		// set the controls
		LinearLayout close = (LinearLayout) dialog
				.findViewById(R.id.llClose);
		final ListView searchList = (ListView) dialog
				.findViewById(R.id.lvItemsSearch);
		TextView title = (TextView) dialog.findViewById(R.id.tvTitle);


		final EditText search = (EditText) dialog.findViewById(R.id.etSearch);
		LinearLayout searchLayout = (LinearLayout) dialog
				.findViewById(R.id.llSearch);
		searchLayout.setVisibility(View.VISIBLE);

		// set the adapter
		searchList.setAdapter(new SelectableProductAdapter(getActivity(), promoList));
		search.setVisibility(View.GONE);

		// Set texts
		search.setHint(getResources().getString(R.string.text_searchproduct));
		title.setText(getResources().getString(R.string.text_selectproduct));

		// implement the listeners for the buttons
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search.setText("");
				dialog.dismiss();
			}
		});

		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg3) {

				// The index is kept as well as the id, because the discount code reads promoList
				// by index.
				promoView.setText(promoList.get(position).name);
				selectedPromoId = promoList.get(position).id;
				selectedPromoIndex = position;
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Receives the products the name filter produced and copies them into a new searchResults
	 * list. The dropdown's click handler reads that list by position.
	 */
	@Override
	public void onItemsLoaded(ArrayList<Product2> items, String source) {
		searchResults = new ArrayList<Product2>();
		searchResults.addAll(items);
	}

	@Override
	public void onBillsLoaded(ArrayList<Bill> items, String source) {
		// Not used
	}

	/**
	 * Sends taps from the buttons registered in onCreateView. The print-receipt case handles the
	 * llPrintLstRcpt id if a view with that id is routed here.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.llSearchbyBarcode:
				showBarcodeDialog();
				break;

			case R.id.llSearchbyProduct:
				showProductSearchDialog();
				break;
			case R.id.llNewTab:
				// Allows at most 5 tabs. The new tab is labelled from the current count, so with 2
				// tabs open it is "Tab3". The pager's tab count then grows by one and it is moved
				// to the new page.
				if(((BillingActivityNew) getActivity()).pagerAdapter.getCount()<5){
					MaterialTab tab = ((BillingActivityNew) getActivity()).tabHost.newTab()
							.setText("Tab" + (((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1))
							.setTabListener((BillingActivityNew) getActivity());
					((BillingActivityNew) getActivity()).tabHost.addTab(tab);
					((BillingActivityNew) getActivity()).tabHost.setAccentColor(getResources()
							.getColor(R.color.btncolor));
					((BillingActivityNew) getActivity()).tabHost.setTextColor(getResources()
							.getColor(R.color.black));
					((BillingActivityNew) getActivity()).tabHost.setPrimaryColor(getResources()
							.getColor(R.color.tab_back));

					((BillingActivityNew) getActivity()).tabHost.notifyDataSetChanged();
					((BillingActivityNew) getActivity()).pagerAdapter.setTabCount((((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1));
					((BillingActivityNew) getActivity()).viewPager.setCurrentItem(((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1);
				}
				break;

			case R.id.llPrintLstRcpt:

					// With a single tab open this leaves billing for OptionsActivity. Otherwise it
					// removes the current tab and refreshes the pager.
					if (((BillingActivityNew) getActivity()).pagerAdapter.getCount() > 0
							&& ((BillingActivityNew) getActivity()).pagerAdapter.getCount() == 1) {

						Intent intent = new Intent(getActivity(), OptionsActivity.class);
						startActivity(intent);
						getActivity().finish();
					}else{

						((BillingActivityNew) getActivity()).pagerAdapter.removeTab(((BillingActivityNew) getActivity())
								.viewPager.getCurrentItem());
						((BillingActivityNew) getActivity()).pagerAdapter.notifyDataSetChanged();
					}
					break;

			default:
				break;
		}
	}

	/**
	 * Asks for a barcode in the customer details layout, with every field but one hidden. It looks
	 * the code up in the background: one match is added to the cart, several open the product
	 * picker, and none shows "Invalid Barcode Scan".
	 */
	public void showBarcodeDialog() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.popup_customerdetails);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = prefs.getInt(Preferences.SCREEN_WIDTH, 0) / 3;
		lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT, 0) / 3;
		dialog.getWindow().setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		final EditText barcode, phone, cashier, billerName;
		TextView headingText, or;
		Button submit, cancel;

		// The layout's customer-name field is reused here as the barcode input.
		barcode = (EditText) dialog.findViewById(R.id.etCustomerName);
		phone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
		headingText = (TextView) dialog.findViewById(R.id.tvHeadertext);
		or = (TextView) dialog.findViewById(R.id.tvOr);
		cashier = (EditText) dialog.findViewById(R.id.etCashTendered);
		billerName = (EditText) dialog.findViewById(R.id.etBillerName);
		productNameInput = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);
		submit = (Button) dialog.findViewById(R.id.btnPrint);
		cancel = (Button) dialog.findViewById(R.id.btnCancel);

		cancel.setVisibility(View.VISIBLE);

		phone.setVisibility(View.GONE);
		cashier.setVisibility(View.GONE);
		billerName.setVisibility(View.GONE);
		or.setVisibility(View.GONE);

		barcode.setHint("Enter Barcode");
		headingText.setText("Please enter barcode");
		submit.setText("Submit");

		// Dialog button click events
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty entry only shows a toast. No lookup starts.
				if (!barcode.getText().toString().equalsIgnoreCase("")) {

					new Thread(new Runnable() {
						@Override
						public void run() {

							// The lookup can return several products for one barcode, so the
							// result is a list.
							final ArrayList<Product2> matches = new PosDataAccess()
									.getProductByCode(barcode.getText().toString());

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (matches != null && matches.size() > 0) {
										// Exactly one match goes straight into the cart. Two or
										// more let the user choose.
										if (matches.size() == 1) {
											addScannedItem(matches.get(0));
										} else {
											showProductPicker(matches);
										}
									} else {
										Toast.makeText(getActivity(), "Invalid Barcode Scan",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}).start();

				} else {
					Toast.makeText(getActivity(), "Please enter barcode", Toast.LENGTH_SHORT)
							.show();
				}
				// The dialog closes as soon as Submit is pressed, while the lookup may still be
				// running. Its result arrives later on the UI thread.
				dialog.dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Searches products by name through an autocomplete box. Picking a suggestion records its
	 * barcode, and Submit then runs the same barcode lookup as the barcode dialog. Typing a name
	 * without picking a suggestion leaves selectedBarcode empty, and Submit shows a toast.
	 */
	public void showProductSearchDialog() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.popup_customerdetails);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = prefs.getInt(Preferences.SCREEN_WIDTH, 0) / 3;
		lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT, 0) / 3;
		dialog.getWindow().setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		final EditText barcode, phone, cashier, billerName;
		TextView headingText, or;
		Button submit, cancel;

		barcode = (EditText) dialog.findViewById(R.id.etCustomerName);
		phone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
		headingText = (TextView) dialog.findViewById(R.id.tvHeadertext);
		or = (TextView) dialog.findViewById(R.id.tvOr);
		cashier = (EditText) dialog.findViewById(R.id.etCashTendered);
		billerName = (EditText) dialog.findViewById(R.id.etBillerName);
		productNameInput = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);
		submit = (Button) dialog.findViewById(R.id.btnPrint);
		cancel = (Button) dialog.findViewById(R.id.btnCancel);

		cancel.setVisibility(View.VISIBLE);

		barcode.setVisibility(View.GONE);
		phone.setVisibility(View.GONE);
		cashier.setVisibility(View.GONE);
		billerName.setVisibility(View.GONE);
		productNameInput.setVisibility(View.VISIBLE);
		or.setVisibility(View.GONE);

		barcode.setHint("Enter Barcode");
		headingText.setText("Search by product name");
		submit.setText("Submit");

		// Cleared each time the dialog opens, so a barcode picked in an earlier search cannot be
		// submitted by accident.
		isSearchingByName = false;
		selectedBarcode = "";

		// Load products to edittext
		final ProductFilterAdapter productAdapter = new ProductFilterAdapter(getActivity(), allProducts, this, "");
		// The adapter filters allProducts as it stands when the dialog opens and reports its
		// matches to this fragment through onItemsLoaded.
		productNameInput.setAdapter(productAdapter);
		productNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {

				// Reads the tapped row from searchResults, which onItemsLoaded fills, so the
				// dropdown's rows and that list must share the same order.
				productNameInput.setText(searchResults.get(position).name);
				selectedBarcode = searchResults.get(position).barcode;
			}
		});

		productNameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				// Setting the text from a picked suggestion fires this watcher too. Skipping it
				// then stops a new filter pass from replacing the list that was just picked from.
				if (productNameInput.isPerformingCompletion()) {
					// An item has been selected from the list. Ignore.
					return;
				}
				productAdapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Dialog button click events
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only a barcode taken from a tapped suggestion gets through. Free text typed in
				// the box is not looked up.
				if (!selectedBarcode.equalsIgnoreCase("")) {

					new Thread(new Runnable() {
						@Override
						public void run() {

							final ArrayList<Product2> matches = new PosDataAccess()
									.getProductByCode(selectedBarcode);

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (matches != null && matches.size() > 0) {
										if (matches.size() == 1) {
											addScannedItem(matches.get(0));
										} else {
											showProductPicker(matches);
										}
									} else {
										Toast.makeText(getActivity(), "Invalid Barcode Scan",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}).start();

				} else {
					Toast.makeText(getActivity(), "Please enter barcode", Toast.LENGTH_SHORT)
							.show();
				}
				dialog.dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Offers the eligible promos before payment. Next applies the chosen promo's discount, capped
	 * at its maxDiscount, and only when payableTotal is strictly above eligMinAmount; it then
	 * recalculates the totals and opens payment. Skip goes to payment with no discount. Close just
	 * dismisses the dialog.
	 */
	public void showCouponDialog() {

		// Resets the selection every time the dialog opens, so Next cannot apply a promo picked on
		// an earlier checkout.
		selectedPromoId = 0;
		selectedPromoIndex = 0;

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.popup_couponcodes);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = prefs.getInt(Preferences.SCREEN_WIDTH, 0) / 3;
		lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT, 0) / 3;
		dialog.getWindow().setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		Button next, skip;
		ImageView close;
		final ListView promos;
		final TextView promoName;
		final LinearLayout codesLayout;

		next = (Button) dialog.findViewById(R.id.btnNext);
		skip = (Button) dialog.findViewById(R.id.btnSkip);

		close = (ImageView) dialog.findViewById(R.id.ivClose);
		promos = (ListView) dialog.findViewById(R.id.lvPromosList);
		promoName = (TextView) dialog.findViewById(R.id.tvPromoName);
		codesLayout = (LinearLayout) dialog.findViewById(R.id.llCouponCodes);

		final SelectableProductAdapter adapter = new SelectableProductAdapter(getActivity(), promoList);
		promos.setAdapter(adapter);

		promos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {

				// Marks only the tapped promo as selected and clears every other one, then redraws
				// the list so a single promo shows as chosen.
				for (int i = 0; i < promoList.size(); i++) {
					if (i == position) {
						promoList.get(i).selected = true;
						selectedPromoId = promoList.get(position).id;
						selectedPromoIndex = position;
					} else {
						promoList.get(i).selected = false;
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		codesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the name picker only when there is something to pick.
				if (promoList.size() > 0)
					showPromoPicker(promoList, promoName);
			}
		});

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the pick and closes the dialog without going on to payment. The cart
				// stays as it is.
				selectedPromoId = 0;
				dialog.dismiss();
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without a picked promo, Next shows a toast and the dialog stays open.
				if (selectedPromoId > 0) {

					// The promo applies only when the total is strictly greater than
					// eligMinAmount. A total equal to the minimum gets no discount but still goes
					// on to payment.
					if (payableTotal > Double.parseDouble(promoList.get(selectedPromoIndex).eligMinAmount)) {
						// Flat discount
						if (promoList.get(selectedPromoIndex).flatDiscount.equalsIgnoreCase(
								"Y")) {
							// Flat promo capped at maxDiscount. For example, value 50 and
							// maxDiscount 40 give discountAmount 40. On a 500 bill that leaves 460
							// payable.
							discountAmount = Double
									.parseDouble(promoList.get(
											selectedPromoIndex).value);
							if (!(discountAmount <= StringUtils.toDouble(promoList
									.get(selectedPromoIndex).maxDiscount))) {
								discountAmount = StringUtils.toDouble(promoList
										.get(selectedPromoIndex).maxDiscount);
							}
							payableTotal = payableTotal - discountAmount;
						}
						// Percentage discount
						else if (promoList.get(selectedPromoIndex).flatDiscount
								.equalsIgnoreCase("N")) {
							// Percentage promo, also capped. For example, 10 percent of 500 is 50,
							// and with maxDiscount 30 the discount becomes 30, leaving 470.
							discountAmount = payableTotal
									* (StringUtils.toDouble(promoList
									.get(selectedPromoIndex).value) / 100);
							if (!(discountAmount <= StringUtils.toDouble(promoList
									.get(selectedPromoIndex).maxDiscount))) {
								discountAmount = StringUtils.toDouble(promoList
										.get(selectedPromoIndex).maxDiscount);
							}
							payableTotal = payableTotal - discountAmount;
						}
					}
					// Rebuilds payableTotal from the cart and subtracts discountAmount once, so
					// the result does not depend on the subtraction just above. In the flat
					// example the total is 500 minus 40, which is 460.
					recalculateTotals();
					showPaymentDialog();
					dialog.dismiss();
				} else {
					Toast.makeText(getActivity(), "Please select a promo code to proceed further",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Goes to payment without changing discountAmount.
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showPaymentDialog();
			}
		});

		dialog.show();
	}

	/**
	 * Takes payment in two presses of one Submit button. The first press checks the input for the
	 * chosen method (cash received, or a transaction number for the other three) and relabels the
	 * button "Print Bill". The second press opens the customer details dialog in "end" mode, which
	 * saves and prints. Back returns to the method list and clears the inputs.
	 */
	public void showPaymentDialog() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.popup_payment_optons);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = prefs.getInt(Preferences.SCREEN_WIDTH, 0) / 3;
		// Half the stored screen height, where the other dialogs use a third, to make room for the
		// extra payment fields.
		lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
		dialog.getWindow().setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		final EditText cashReceived, transactionNum;
		final TextView  billAmount, balanceAmount, cashGiven, header;
		final LinearLayout cash, creditCard, debitCard, patym,cashOptionsLayout,
				billAmountLayout, balanceLayout, cashGivenLayout,enterCashLayout,
				enterTransactionNoLayout,paymentOptionsLayout;

		final Button submit, back;

		cashReceived = (EditText) dialog.findViewById(R.id.etCashReceived);
		transactionNum = (EditText) dialog.findViewById(R.id.etTransactionNum);

		billAmount = (TextView) dialog.findViewById(R.id.tvBillAmount);
		balanceAmount = (TextView) dialog.findViewById(R.id.tvBalanceAmount);
		cashGiven = (TextView) dialog.findViewById(R.id.tvCashGiven);
		header = (TextView) dialog.findViewById(R.id.tvHeadertext);

		cash = (LinearLayout) dialog.findViewById(R.id.llCash);
		creditCard = (LinearLayout) dialog.findViewById(R.id.llCreditCard);
		debitCard = (LinearLayout) dialog.findViewById(R.id.lldebitCard);
		patym = (LinearLayout) dialog.findViewById(R.id.llPatym);
		cashOptionsLayout = (LinearLayout) dialog.findViewById(R.id.llCashOption);

		billAmountLayout = (LinearLayout) dialog.findViewById(R.id.llBillAmount);
		balanceLayout = (LinearLayout) dialog.findViewById(R.id.llBalanceAmount);
		cashGivenLayout = (LinearLayout) dialog.findViewById(R.id.llCashGiven);

		enterCashLayout = (LinearLayout) dialog.findViewById(R.id.llEnterCash);
		enterTransactionNoLayout = (LinearLayout) dialog.findViewById(R.id.llEnterTransNo);
		paymentOptionsLayout = (LinearLayout) dialog.findViewById(R.id.llPaymentOptions);

		submit = (Button) dialog.findViewById(R.id.btnSubmit);
		back = (Button) dialog.findViewById(R.id.btnBack);

		// Set texts
		submit.setText("Submit");

		// Data assignments
		billAmount.setText("" + String.format("%.2f", payableTotal));

		// On Click Listeners
		cash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cash asks for the amount received. The other three options ask for a transaction
				// number instead.
				cashSelected = true;
				cardSelected = false;
				isDebitPayment = false;
				isPaytmPayment = false;

				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionsLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.VISIBLE);
				enterTransactionNoLayout.setVisibility(View.GONE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
				back.setVisibility(View.VISIBLE);
			}
		});

		// Credit card, debit card and the fourth option differ only in which flag they set; all
		// three show the transaction-number field.
		creditCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cashSelected = false;
				cardSelected = true;
				isDebitPayment = false;
				isPaytmPayment = false;

				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionsLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransactionNoLayout.setVisibility(View.VISIBLE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
				back.setVisibility(View.VISIBLE);
			}
		});

		debitCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cashSelected = false;
				cardSelected = false;
				isDebitPayment = true;
				isPaytmPayment = false;

				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionsLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransactionNoLayout.setVisibility(View.VISIBLE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
				back.setVisibility(View.VISIBLE);
			}
		});

		patym.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cashSelected = false;
				cardSelected = false;
				isDebitPayment = false;
				isPaytmPayment = true;

				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionsLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransactionNoLayout.setVisibility(View.VISIBLE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
				back.setVisibility(View.VISIBLE);
			}
		});

		// Clears every method flag, so Submit refuses until a method is chosen again. It also
		// empties both inputs.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				cashSelected = false;
				cardSelected = false;
				isDebitPayment = false;
				isPaytmPayment = false;
				paymentOptionsLayout.setVisibility(View.VISIBLE);
				cashOptionsLayout.setVisibility(View.GONE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransactionNoLayout.setVisibility(View.GONE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
				back.setVisibility(View.GONE);
				cashReceived.setText("");
				transactionNum.setText("");

			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// None of the four flags set means no method was chosen, and only a toast is
				// shown.
				if (cashSelected == true || cardSelected == true || isDebitPayment ||isPaytmPayment) {
					// print bill
					if (submit.getText().toString().equalsIgnoreCase("Print Bill")) {
						// The second press. The button's label holds the state, so "Print Bill"
						// means the first press already passed its checks.
						showCustomerDetails("end");
						dialog.dismiss();
					} else {

						if(cashSelected){

							if (cashReceived.getText().toString().equalsIgnoreCase("")) {

								Toast.makeText(getActivity(), "Please enter amount received",
										Toast.LENGTH_SHORT).show();
							} else {

								try {
									// Change is cash received minus the amount due. For example,
									// 500 received on a 460 bill gives 40.00. Text that is not a
									// number shows the toast and stops.
									changeDue = Double.parseDouble(cashReceived
											.getText().toString().trim())
											- payableTotal;
								} catch (NumberFormatException e) {
									Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
									return;
								}

								// Exactly enough cash, giving change 0, is accepted. Less than the
								// bill shows a toast and the label stays "Submit".
								if (changeDue >= 0) {


									submit.setText("Print Bill");
									back.setVisibility(View.GONE);
									cash.setVisibility(View.GONE);
									cashOptionsLayout.setVisibility(View.VISIBLE);
									billAmountLayout.setVisibility(View.VISIBLE);
									balanceLayout.setVisibility(View.VISIBLE);
									cashGivenLayout.setVisibility(View.VISIBLE);
									// Shows the cash text just as it was typed, while the change
									// below is formatted to two decimals.
									cashGiven.setText(""+ cashReceived.getText().toString());

									enterCashLayout.setVisibility(View.GONE);
									enterTransactionNoLayout.setVisibility(View.GONE);

									balanceAmount.setText(""+ String.format("%.2f", changeDue));

								} else {
									submit.setText("Submit");
									Toast.makeText(getActivity(),
											"Please enter amount greater than bill amount",
											Toast.LENGTH_SHORT).show();
								}
							}
						}else if(cardSelected || isDebitPayment || isPaytmPayment){

							// Any non-empty transaction number is accepted. No other check is made
							// on it.
							if (transactionNum.getText().toString().equalsIgnoreCase("")) {

								Toast.makeText(getActivity(), "Please enter transaction number",
										Toast.LENGTH_SHORT).show();
							} else {

								submit.setText("Print Bill");
								back.setVisibility(View.GONE);
								cash.setVisibility(View.GONE);
								cashOptionsLayout.setVisibility(View.VISIBLE);
								billAmountLayout.setVisibility(View.VISIBLE);
								balanceLayout.setVisibility(View.GONE);
								cashGivenLayout.setVisibility(View.GONE);


								enterCashLayout.setVisibility(View.GONE);
								enterTransactionNoLayout.setVisibility(View.GONE);

								// Shown without formatting, so 460 appears as "460.0" here rather
								// than "460.00".
								billAmount.setText(""+ payableTotal);
							}
						}

					}
				} else {
					Toast.makeText(getActivity(),
							"Please select any of the payment options",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		dialog.show();

	}

	/*Method is used to print the bill*/
	public void printBill() {

		// Writes the receipt to the printer line by line: shop header, invoice header with
		// customer and bill details, one block per cart line with its tax rows, the totals and the
		// footer. It then shows a success dialog and resets every total and the cart, ready for
		// the next sale. printer must already be set up, which showCustomerDetails does just
		// before calling this.
		String nextLine = new String(new byte[] { 0x0A, 0x0A });

		byte[] initializePrinter = new byte[] { 0x08, (byte) 0x03, (byte) 0x06 };
		String s = new String(initializePrinter);
		String header = "          Example General Stores Ltd           \n"
				+ "       "
				+ "100,Sample Street Example Avenue,"
				+ "       \n"
				+ "             " + "SAMPLE CITY-000000"
				+ "                ";

		byte[] c0 = new byte[] { 0x01 };

		String command0 = new String(c0);

		byte[] c1 = new byte[] { 0x02 };

		String command1 = new String(c1);

		// The initialising bytes are sent first, before any text, so the rest of the receipt
		// prints under that setup.
		printer.printText(s);// initialize
		printer.printText(header);
		printer.printText(nextLine.toString());

		printer.printText("GSTIN: " + "00AAAAA0000A0Z0"
				+ "           " + "PH #" + "0000000000");
		printer.printText(nextLine.toString());

		printer.printText("                    Invoice                    ");
		printer.printText(nextLine.toString());
		printer.printText("-----------------------------------------------\n");

		// Left-column values are padded to 14 characters and the bill number to 13 so the
		// right-hand labels line up. A customer name longer than 14 is cut.
		String invoiceHeader = "Name  : "
				+ padToWidth(customerName + "", 14) + " Bill No : "
				+ padToWidth(billNumber + "", 13) + "\n"
				+ "Mobile: " + padToWidth(customerPhone + "", 14) + " Date    : "
				+ DateUtils.currentDate() + "\n"
				+ "Add   : " + padToWidth(customerAddress + "", 14)
				+ " Time    : " + DateUtils.currentHourMinute()
				+ "\n";

		printer.printText(invoiceHeader);
		printer.printText("-----------------------------------------------\n");
		printer.printText("      ITEM           HSN  QTY   RATE    AMOUNT\n");
		printer.printText("-----------------------------------------------\n");

		String output1 = "";

		for (int i = 0; i < scannedItems.size(); i++) {

			// Adds quantity times price for each line. For example, 2 × 100 and 1 × 50 give 250. A
			// price that is not a number makes parseDouble throw.
			subTotal += scannedItems.get(i).quantity * (Double.parseDouble(scannedItems.get(i).price));

			// Lines carrying a positive discount get an extra Discount row. Their amount is
			// quantity × MRP minus quantity × discount; for example, 2 × 100 − 2 × 10 = 180.00.
			if (!scannedItems.get(i).discount.equalsIgnoreCase("") && StringUtils.toDouble(scannedItems.get(i).discount) > 0) {

				// The item row is name 17, HSN 6, quantity 3, rate 8 and amount 8, separated by
				// single spaces: 46 characters. Each tax row shows the rate, MRP less MRP ×
				// sgst/100, and MRP × rate/100. For example, MRP 100 with sgst 9 shows "91.0" and
				// "9.00".
				output1 = padToWidth(scannedItems.get(i).name, 17)
						+ " "
						+ formatHsn(scannedItems.get(i).hsnCode)
						+ " "
						+ formatQty(scannedItems.get(i).quantity + "")
						+ " "
						+ formatAmount(String.format("%.2f",
						Double.parseDouble(scannedItems.get(i).mrp)))
						+ " "
						+ formatAmount(String.format(
						"%.2f",
						((scannedItems.get(i).quantity * (Double
								.parseDouble(scannedItems.get(i).mrp))) - (scannedItems
								.get(i).quantity * (Double
								.parseDouble(scannedItems.get(i).discount))))))
						+ "\n"
						+ "SGST      : "
						+ padToWidth(
						scannedItems.get(i).sgst + "%", 5)
						+ "    "
						+ padToWidth(
						((StringUtils.toDouble(scannedItems.get(i).mrp)) - (StringUtils.toDouble(scannedItems
								.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100)))
								+ "", 8)
						+ "    "
						+ padToWidth(
						((String.format("%.2f",
								(StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems
										.get(i).sgst) / 100))) + "")), 8)
						+ "" + "\nCGST      : "
						+ padToWidth(
						scannedItems.get(i).cgst + "%", 5)
						+ "    "
						+ padToWidth(
						((StringUtils.toDouble(scannedItems.get(i).mrp)) - (StringUtils.toDouble(scannedItems
								.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100)))
								+ "", 8)
						+ "    "
						+ padToWidth(String
						.format("%.2f",
								(StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems
										.get(i).cgst) / 100)))
						+ "", 8)
						+ "" + "\nDiscount  : "
						+ padToWidth(
						String.format("%.2f",
								StringUtils.toDouble(scannedItems.get(i).discount))
								+ "", 5)
						+ "\n";

			} else {

				// Lines without a discount print the amount as quantity × MRP, for example 3 × 40
				// = 120.00, followed by the same SGST and CGST rows.
				output1 = padToWidth(scannedItems.get(i).name, 17)
						+ " "
						+ formatHsn(scannedItems.get(i).hsnCode)
						+ " "
						+ formatQty(scannedItems.get(i).quantity + "")
						+ " "
						+ formatAmount(String.format("%.2f",
						Double.parseDouble(scannedItems.get(i).mrp)))
						+ " "
						+ formatAmount(String
						.format("%.2f",
								(scannedItems.get(i).quantity * (Double
										.parseDouble(scannedItems.get(i).mrp)))))
						+ "\nSGST      : "
						+ padToWidth(
						scannedItems.get(i).sgst + "%", 5)
						+ "    "
						+ padToWidth(
						((StringUtils.toDouble(scannedItems.get(i).mrp)) - (StringUtils.toDouble(scannedItems
								.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100)))
								+ "", 8)
						+ "    "
						+ padToWidth(
						((String.format("%.2f",
								(StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems
										.get(i).sgst) / 100))) + "")), 8)
						+ "" + "\nCGST      : "
						+ padToWidth(
						scannedItems.get(i).cgst + "%", 5)
						+ "    "
						+ padToWidth(
						((StringUtils.toDouble(scannedItems.get(i).mrp)) - (StringUtils.toDouble(scannedItems
								.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100)))
								+ "", 8)
						+ "    "
						+ padToWidth(String
						.format("%.2f",
								(StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems
										.get(i).cgst) / 100)))
						+ "", 8)
						+ "\n";
			}

			// Each line's block is sent on its own as soon as it is built.
			printer.printText(output1);
		}

		// Fixed footer texts
		printer.printText("-----------------------------------------------\n");

		// Item count is the number of cart lines, while the quantity row below uses totalQty. For
		// example, 2 lines of quantity 2 and 1 print 2 items and 3 quantity.
		String totalItemsString = "Tot Items : " + padToWidth("" + scannedItems.size(), 5)
				+ "       "
				+ "SubTotal :    "+ String.format("%.2f", subTotal) +"";

		String totalQtyString = "\nTot Qty   : "
				+ padToWidth(totalQty + "", 5)  + "       "
				+ "Discount :    "+ String.format("%.2f", discountAmount)
				+ "\n";

		printer.printText(totalItemsString + totalQtyString);

		taxAmount = (subTotal / 100) * 18;
		// The printed total is subTotal minus discountAmount. For example, 250 − 30 prints 220.00.
		printer.printText("                 "
				+ "TOTAL AMOUNT (Rs.)  "+
				 String.format("%.2f", subTotal -discountAmount)+"" + "\n");

		printer.printText("-----------------------------------------------\n");
		printer.printText("User Name             : "
				+ prefs.getString(Preferences.USER_NAME, "") + "\n");
		printer.printText("-----------------------------------------------\n");
		printer.printText("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n");
		printer.printText("           Thank you !! Visit Again !!         ");
		printer.printText(nextLine.toString()); // For few line feed
		printer.printText(nextLine.toString()); // For few line feed
		printer.printText(nextLine.toString()); // For few line feed
		printer.printText(nextLine.toString()); // For few line feed
		printer.printText(nextLine.toString()); // For few line feed
		printer.printText(nextLine.toString()); // For few line feed

		// Passes an empty tag, so the OK button on this dialog only closes it.
		showAlertDialog(getActivity(), "Success!",
				"Records saved and Printing done successfully.",
				"Ok", "", "");



		// clear the variables
		payableTotal = 0;
		// Every running total is reset after printing. Otherwise subTotal, which printBill adds
		// to, would carry this bill into the next one.
		taxAmount = 0;
		subTotal = 0;
		totalQty = 0;
		totalMrp = 0;
		discountAmount = 0;
		billNumber = "";
		itemCountView.setText("0");
		qtyCountView.setText("0");
		totalView.setText("0.0");

		// clear the values from scannedItems
		scannedItems.clear();
		// With the cart emptied, the list is hidden and the empty message shown. The adapter still
		// points at the same emptied list.
		itemsListView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
	}

	/*Method is used to search the item by barcode*/

	public void searchByBarcode(final String barcode) {

		// Looks up a barcode the same way the barcode dialog does. A null barcode is ignored.
		if (barcode != null) {

			new Thread(new Runnable() {
				@Override
				public void run() {

					final ArrayList<Product2> matches = new PosDataAccess()
							.getProductByCode(barcode);

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (matches != null && matches.size() > 0) {
								if (matches.size() == 1) {
									addScannedItem(matches.get(0));
								} else {
									showProductPicker(matches);
								}
							} else {
								Toast.makeText(getActivity(), "Invalid Barcode Scan",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}).start();

		}
	}


	/*Recalculates the totals of the scanned items and shows them*/

	public void recalculateTotals(){

		// All three totals are zeroed before the loop, so they are rebuilt from the whole cart
		// each time. It runs on every keystroke in a quantity box and after every plus, minus or
		// delete.
		totalQty = 0;
		totalMrp = 0;
		payableTotal = 0;

		for (int i = 0; i < scannedItems.size(); i++) {

			totalQty += scannedItems.get(i).quantity;
			// totalMrp adds mrp once per cart line, whatever the quantity. For example,
			// lines with mrp 10 (qty 3) and 5 (qty 1) give 15.
			totalMrp += Double.parseDouble(scannedItems.get(i).mrp);
			// Uses the promo-adjusted price, not the MRP. For example, 2 × 100.0 plus 1 × 50.0
			// gives 250.
			payableTotal += scannedItems.get(i).quantity * (Double.parseDouble(scannedItems.get(i).price));
		}

		// Subtracts the bill-level discount chosen in the coupon dialog. With discountAmount 30
		// the 250 above becomes 220.
		payableTotal = payableTotal - discountAmount;

		totalView.setText("Total Bill : "+String.format("%.2f", payableTotal));
		itemCountView.setText(""+"  "+scannedItems.size());
		qtyCountView.setText(""+"  "+totalQty);
		discountView.setText("  "+String.format("%.2f", discountAmount));
	}

	/*Method is used to show the customer details*/
	public void showCustomerDetails(final String mode) {

		// In "start" mode it takes an optional phone number before scanning begins. In "end" mode
		// it confirms the phone, offers a gender choice, sets up the printer, records the sale and
		// prints the bill. A phone that fails isValidMobile keeps the dialog open with a toast; an
		// empty phone is accepted in both modes.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Keeps the soft keyboard hidden when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.setContentView(R.layout.popup_customerdetails);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = prefs.getInt(Preferences.SCREEN_WIDTH, 0) / 3;
		lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT, 0) / 3;
		dialog.getWindow().setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		final EditText customerNameInput, phone, cashier, billerNameInput;
		final LinearLayout gender, male, female;
		final ImageView maleImg, femaleImg;
		final Button submit, cancel;

		customerNameInput = (EditText) dialog.findViewById(R.id.etCustomerName);
		phone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
		cashier = (EditText) dialog.findViewById(R.id.etCashTendered);
		billerNameInput = (EditText) dialog.findViewById(R.id.etBillerName);

		gender = (LinearLayout) dialog.findViewById(R.id.llGender);
		male = (LinearLayout) dialog.findViewById(R.id.llMale);
		female = (LinearLayout) dialog.findViewById(R.id.llFemale);
		maleImg = (ImageView) dialog.findViewById(R.id.ivMale);
		femaleImg = (ImageView) dialog.findViewById(R.id.ivFemale);

		submit = (Button) dialog.findViewById(R.id.btnPrint);
		cancel = (Button) dialog.findViewById(R.id.btnCancel);

		// "start" shows only the phone field, Submit and Cancel.
		if (mode != null && mode.equalsIgnoreCase("start")) {

			customerNameInput.setVisibility(View.GONE);
			cashier.setVisibility(View.GONE);
			billerNameInput.setVisibility(View.GONE);
			gender.setVisibility(View.GONE);
			submit.setText("Submit");

		} else if (mode != null && mode.equalsIgnoreCase("end")) {

			// "end" hides Cancel, so the dialog can only close through a successful Submit. It
			// also fills in any phone taken at the start.
			cancel.setVisibility(View.GONE);
			customerNameInput.setVisibility(View.GONE);
			cashier.setVisibility(View.GONE);
			billerNameInput.setVisibility(View.GONE);
			gender.setVisibility(View.VISIBLE);

			if (!customerPhone.equalsIgnoreCase("")) {
				phone.setText(customerPhone);
			}
		}

		// Dialog button click events
		male.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the row already chosen does nothing. Tapping the other row swaps both
				// radio images and sets genderCode.
				if (!isMaleSelected) {
					isMaleSelected = true;
					isFemaleSelected = false;
					genderCode = 1;
					maleImg.setImageResource(R.mipmap.ic_radio_button_on);
					femaleImg.setImageResource(R.mipmap.ic_radio_button_off);
				}
			}
		});

		female.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isFemaleSelected) {
					isFemaleSelected = true;
					isMaleSelected = false;
					genderCode = 0;
					femaleImg.setImageResource(R.mipmap.ic_radio_button_on);
					maleImg.setImageResource(R.mipmap.ic_radio_button_off);
				}
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In "start" mode Submit only stores the phone. Nothing is saved or printed.
				if (mode != null && mode.equalsIgnoreCase("start")) {
					// A non-empty phone must pass isValidMobile on its trimmed text. For example,
					// "98765abc12" is refused because it contains letters.
					if (phone.length() > 0) {
						if (!isValidMobile(phone.getText().toString().trim())) {
							Toast.makeText(getActivity(), "Please enter valid mobile number",
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							customerPhone = phone.getText().toString();
						}
					} else {
						customerPhone = phone.getText().toString();
					}
				} else {
					// Any mode other than "start", including null, reaches the save-and-print
					// path.
					if (phone.length() > 0) {
						if (!isValidMobile(phone.getText().toString().trim())) {
							Toast.makeText(getActivity(), "Please enter valid mobile number",
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							customerPhone = phone.getText().toString();

							// The printer driver is reset and set up, and a few blank lines are
							// fed, before the sale is recorded and the receipt text is sent.
							printer = UsbPrintDriver.getInstance();
							printer.resetPrinter();
							printer.setNormalMode();
							printer.setAlignment(printerFont);
							printer.setPrintMode(printerAlign);
							printer.setUnderline(printerStyle);

							printer.setCharset("GBK");
							printer.carriageReturn();
							printer.lineFeed();
							printer.carriageReturn();
							printer.lineFeed();
							printer.carriageReturn();
							printer.lineFeed();
							printer.carriageReturn();
							printer.lineFeed();

							customerName = customerNameInput.getText().toString();
							customerPhone = phone.getText().toString();
							billerName = billerNameInput.getText().toString();
							if (!cashier.getText().toString()
									.equalsIgnoreCase("")) {
								cashTendered = Double.parseDouble(cashier
										.getText().toString());
							}
							// The bill number is a timestamp id and is also passed as the second
							// id argument of insertSale.
							billNumber = DateUtils.currentTimestampId();
							// The gross amount passed is payableTotal plus discountAmount, which
							// is the pre-discount total. For example, 220 + 30 = 250. subTotal is
							// passed as it stands before printBill adds to it.
							new PosDataAccess().insertSale(billNumber, billNumber,
									customerName, customerPhone, ""
											+ (payableTotal + discountAmount), "" + totalMrp, ""
											+ payableTotal, scannedItems, scannedItems.size(), totalQty, discountAmount, subTotal);

							// Printing comes after the insert, and printBill then resets the
							// totals and cart the insert just used.
							printBill();
						}
					} else {
						// An empty phone skips validation and goes through the same setup, save
						// and print steps.
						customerPhone = phone.getText().toString();

						printer = UsbPrintDriver.getInstance();
						printer.resetPrinter();
						printer.setNormalMode();
						printer.setAlignment(printerFont);
						printer.setPrintMode(printerAlign);
						printer.setUnderline(printerStyle);

						printer.setCharset("GBK");
						printer.carriageReturn();
						printer.lineFeed();
						printer.carriageReturn();
						printer.lineFeed();
						printer.carriageReturn();
						printer.lineFeed();
						printer.carriageReturn();
						printer.lineFeed();

						customerName = customerNameInput.getText().toString();
						customerPhone = phone.getText().toString();
						billerName = billerNameInput.getText().toString();
						if (!cashier.getText().toString()
								.equalsIgnoreCase("")) {
							cashTendered = Double.parseDouble(cashier
									.getText().toString());
						}
						billNumber = DateUtils.currentTimestampId();
						new PosDataAccess().insertSale(billNumber, billNumber,
								customerName, customerPhone, ""
										+ (payableTotal + discountAmount), "" + totalMrp, ""
										+ payableTotal, scannedItems, scannedItems.size(), totalQty, discountAmount, subTotal);

						printBill();
					}

				}
				// Reached only when no return fired above, so an invalid phone leaves the dialog
				// open for correction.
				dialog.dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/*This method is used to format the HSN for printing*/
	public String formatHsn(String text) {

		// Right-aligns the HSN code in a 6-character column. For example, "1234" becomes "  1234",
		// and longer codes are cut to their first 6 characters.
		if (text.length() >= 6) {
			return text.substring(0, 6);
		} else {
			int extraSpace = 6 - text.length();
			for (int i = 0; i < extraSpace; i++) {
				text = " " + text;
			}
			return text;
		}
	}

	/*This method is used to format the QUANTITY for printing*/
	public String formatQty(String text) {

		// Right-aligns a quantity in 3 characters. For example, "7" becomes "  7". Longer text is
		// returned unchanged, which widens that receipt row.
		if (text.length() < 3) {
			int extraSpace = 3 - text.length();
			for (int i = 0; i < extraSpace; i++) {
				text = " " + text;
			}
		}
		return text;
	}

	/*This method is used to format the AMOUNT for printing*/
	public String formatAmount(String text) {

		// Right-aligns an amount in 8 characters. For example, "12.50" becomes "   12.50". Longer
		// text is returned as it is.
		if (text.length() < 8) {
			int extraSpace = 8 - text.length();
			for (int i = 0; i < extraSpace; i++) {
				text = " " + text;
			}
		}
		return text;
	}

	}
