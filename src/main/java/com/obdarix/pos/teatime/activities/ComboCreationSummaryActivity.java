/*
 * Shows the summary step for building a combo from products passed in through the launching
 * intent, and submits the finished combo to the server. setupContent inflates the layout, seeds
 * the status and discount-type choices, fills in the product count, product names and MRP total,
 * and wires text watchers. Those watchers turn an offer into a customer price and that price into
 * a margin. Tapping the bottom bar runs validateAndSave, which checks fields in a fixed order and
 * sends the save request; the reply arrives in onEvent. The pick dialogs write statusFlag and
 * discountFlag, which the watchers and the save call later read.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ItemSearchAdapter2;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.util.StringUtils;

import java.util.ArrayList;

public class ComboCreationSummaryActivity extends BaseActivity implements OnClickListener, BillingListener {
	private LinearLayout rootView;
	private TextView productCountText, productNamesText, statusText, discountTypeText;
	private TextView mrpText, marginText;
	private ArrayList<Product2> products;
	private ArrayList<Item> statusOptions;
	private ArrayList<Item> discountTypes;
	private EditText comboCodeEdit, comboName, comboDesc, quantity, customerPrice, offerEdit;
	private Product2 selectedProduct = null;
	private int counter = 0;
	/**
	 * Sum of every product's cpp, built by updateTotals and subtracted from the typed customer
	 * price to give the margin.
	 */
	double totalPrice = 0.0;
	private LinearLayout bottomLayout, statusLayout, discountTypeLayout;
	/**
	 * statusFlag is "Y" for Active and "N" for InActive; discountFlag starts as "Y" to match the
	 * first discount type, "Flat off".
	 */
	private String statusFlag = "", discountFlag = "Y";
	private Preferences preferences;
	private WebServiceClient comboSaver;
	private ListView itemList;

	// Every product's stock must cover the requested combo quantity
	private boolean hasEnoughQuantity(String combo_qty) {
		// Starts false, so an empty product list reports not enough stock; it becomes true only
		// once at least one product is checked.
		boolean flag = false;

		for (int i = 0; i < products.size(); i++) {
			flag = true;

			double stock = Double.parseDouble(products.get(i).stock);
			int qty = products.get(i).itemsPerPack;

			// Stock is a pack count and is multiplied out to units, then truncated: stock "2.5"
			// with 4 items per pack gives 10, so a combo quantity of 12 fails.
			int totalQty = (int) (stock * qty);

			if (totalQty < Integer.parseInt(combo_qty)) {
				flag = false;
				return flag;
			}
		}

		return flag;
	}

	/**
	 * Sums each product's mrp for the displayed MRP total and adds each cpp into the totalPrice
	 * field, which the margin watcher reads. For example, mrp values 100 and 120 show "220.00".
	 */
	private void updateTotals() {
		double mrpTotal = 0.0;
		if (products != null && products.size() > 0) {
			for (int i = 0; i < products.size(); i++) {
				mrpTotal = mrpTotal + StringUtils.toDouble(products.get(i).mrp);
				totalPrice = totalPrice + StringUtils.toDouble(products.get(i).cpp);
			}
			mrpText.setText("" + String.format("%.2f", mrpTotal));
		} else {
			itemList.setVisibility(View.GONE);
			mrpText.setText("");
		}
	}

	/**
	 * The flag on each entry is copied into discountFlag when the entry is picked in the discount
	 * dialog.
	 */
	private void initDiscountTypes() {
		discountTypes = new ArrayList<>();
		Item item = new Item();
		item.name = "Flat off";
		item.id = 1;
		item.flag = "Y";
		discountTypes.add(item);
		Item item2 = new Item();
		item2.name = "Percentage off";
		item2.id = 2;
		item2.flag = "N";
		discountTypes.add(item2);
	}

	/**
	 * Checks fields top to bottom and stops at the first failure, whose message is shown in an
	 * alert. It returns true once every check passes, even when offline or when the request is not
	 * sent.
	 */
	private boolean validateAndSave() {
		String message = "";
		boolean ret = false;

		if (comboCodeEdit.getText().toString().length() == 0) {
			message = "Please enter combo code";
		} else if (comboName.getText().toString().length() == 0) {
			message = "Please enter combo name";
		} else if (comboDesc.getText().toString().length() == 0) {
			message = "Please enter combo description";
		} else if (quantity.getText().toString().length() == 0) {
			message = "Please enter combo quantity";
		} else if (Integer.parseInt(quantity.getText().toString().trim()) == 0) {
			message = "Quantity should not be zero";
		} else if (!hasEnoughQuantity(quantity.getText().toString())) {
			message = "Required quantity not available please check product quantity";
		} else if (customerPrice.getText().toString().length() == 0) {
			message = "Please enter customer price";
		} else if (statusText.getText().toString().length() == 0) {
			message = "Please select status";
		} else {
			// From here on no alert is shown, whatever the network outcome, because ret is already
			// true.
			ret = true;

			if (NetworkUtil.isOnline(this)) {
				// Sends the stored user, branch, store, device and company ids, the trimmed form
				// fields, the displayed MRP total, a literal "0", the customer price, statusFlag
				// and the product list. Progress is shown only if the call returns true, and it is
				// hidden in onEvent.
				if (comboSaver.saveCombo(preferences.getString(Preferences.KEY_USER_ID, ""), preferences.getString(Preferences.KEY_BRANCH_ID, ""),
						preferences.getString(Preferences.KEY_STORE_ID, ""), preferences.getString(Preferences.KEY_DEVICE_ID, ""),
						preferences.getString(Preferences.KEY_COMPANY_ID, ""), comboCodeEdit.getText().toString().trim(), comboName.getText().toString().trim(),
						comboDesc.getText().toString().trim(), quantity.getText().toString().trim(), mrpText.getText().toString().trim(), "0",
						customerPrice.getText().toString().trim(), statusFlag, products)) {
					showProgress("Please wait...");
				}
			} else {
				showNoInternetAlert();
			}
		}

		if (!ret) {
			showAlert(ComboCreationSummaryActivity.this, "Alert", message, "Ok", "", "");
		}

		return ret;
	}

	/**
	 * Handles only the save-combo reply; all other response types fall through the switch
	 * untouched.
	 */
	@Override
	public void onEvent(ServiceResponse response) {
		switch (response.type) {
		case WS_SAVE_COMBO:
			String alertMessage = "", buttonSelection = "";

			if (response.isError) {
				hideProgress();

				alertMessage = (String) response.data;
				buttonSelection = "";
			} else {
				String data = (String) response.data;

				hideProgress();

				// A non-error reply with empty data is treated as failure; any other text counts
				// as success and passes "inventory" as the button selection to showAlert.
				if (data == null || data.equalsIgnoreCase("")) {
					alertMessage = "Something went wrong!";
				} else {
					alertMessage = "New Combo Created Successfully";
					buttonSelection = "inventory";
				}

			}

			showAlert(ComboCreationSummaryActivity.this, "Alert", alertMessage, "Ok", "", buttonSelection);

			break;
		}

	}

	/**
	 * Reuses the product search popup with its search box and submit button hidden, showing the
	 * given discount types in a SelectionAdapter.
	 */
	public void showDiscountTypeDialog(final ArrayList<Item> list) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_productssearch);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		LinearLayout close = (LinearLayout) dialog.findViewById(R.id.llClose);
		ListView list2 = (ListView) dialog.findViewById(R.id.lvItemsSearch);

		TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
		TextView selectName = (TextView) dialog.findViewById(R.id.tvSubmit);
		final EditText searchText = (EditText) dialog.findViewById(R.id.etSearch);
		LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);
		searchLayout.setVisibility(View.GONE);
		selectName.setVisibility(View.GONE);

		SelectionAdapter adapter = new SelectionAdapter(ComboCreationSummaryActivity.this, list, "");

		list2.setAdapter(adapter);

		searchText.setHint(getResources().getString(R.string.text_selectpromotype));
		titleText.setText(getResources().getString(R.string.text_selectdiscounttype));

		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchText.setText("");
				dialog.dismiss();
			}
		});

		list2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				discountTypeText.setText(list.get(position).name);
				// Clearing the offer makes its watcher clear the customer price, so no price
				// worked out under the old discount type stays on screen.
				discountFlag = list.get(position).flag;
				offerEdit.setText("");

				dialog.dismiss();
			}

		});
		dialog.show();
	}

	/**
	 * Lists the status options in a popup; a pick sets statusFlag and the status label.
	 */
	public void showStatusDialog(final ArrayList<Item> statusList) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_itemsearch);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		LinearLayout close = (LinearLayout) dialog.findViewById(R.id.llClose);
		ListView list = (ListView) dialog.findViewById(R.id.lvItemsSearch);

		TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);

		ItemSearchAdapter2 adapter = new ItemSearchAdapter2(ComboCreationSummaryActivity.this, statusList, "");

		list.setAdapter(adapter);

		titleText.setText("Select Status");

		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				dialog.dismiss();

				// Maps the option id to the flag sent on save: id 2 (Active) gives "Y" and id 1
				// (InActive) gives "N".
				if (statusList.get(position).id == 2) {
					statusFlag = "Y";
				} else if (statusList.get(position).id == 1) {
					statusFlag = "N";
				}

				statusText.setText(statusList.get(position).name);
			}

		});
		dialog.show();
	}

	/**
	 * Views must be found before loadStatusOptions and updateTotals run, because both write to
	 * views found here.
	 */
	@Override
	public void setupContent() {
		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.VISIBLE);
		arrowTitleView.setText(R.string.text_addnewcombo);

		setDrawerEnabled(false);

		rootView = (LinearLayout) inflater.inflate(R.layout.activity_combo_summary, null);

		offerEdit = (EditText) rootView.findViewById(R.id.etOffer);

		comboCodeEdit = (EditText) rootView.findViewById(R.id.etComboCode);
		comboName = (EditText) rootView.findViewById(R.id.etComboName);
		comboDesc = (EditText) rootView.findViewById(R.id.etComboDesc);
		quantity = (EditText) rootView.findViewById(R.id.etQuantity);
		customerPrice = (EditText) rootView.findViewById(R.id.etCustomerPrice);
		statusLayout = (LinearLayout) rootView.findViewById(R.id.llStatus);

		productCountText = (TextView) rootView.findViewById(R.id.tvNoofProductsName);
		productNamesText = (TextView) rootView.findViewById(R.id.tvProductsName);
		statusText = (TextView) rootView.findViewById(R.id.tvStatus);

		mrpText = (TextView) rootView.findViewById(R.id.tvMRPPrice);
		marginText = (TextView) rootView.findViewById(R.id.tvMargin);

		discountTypeLayout = (LinearLayout) rootView.findViewById(R.id.llDiscountType);
		discountTypeText = (TextView) rootView.findViewById(R.id.tvDiscountType);

		bottomLayout = (LinearLayout) rootView.findViewById(R.id.llBottom);

		preferences = new Preferences(this);

		comboSaver = new WebServiceClient(this, this);

		// Must follow the statusText lookup, because it writes the default "Active" label there.
		loadStatusOptions();

		initDiscountTypes();

		// The products arrive as a serializable list under "ProductList" inside the "Bundle"
		// extra; without it, count, names and MRP stay blank.
		if (getIntent().hasExtra("Bundle")) {
			products = (ArrayList<Product2>) getIntent().getBundleExtra("Bundle").getSerializable("ProductList");

			if (products != null && products.size() > 0) {
				productCountText.setText("" + products.size());

				String names = "";

				for (int i = 0; i < products.size(); i++) {
					// Joins names with a comma and line break, so three products show as
					// "A,\nB,\nC".
					if (names.equalsIgnoreCase("")) {
						names = products.get(i).name;
					} else {
						names = names + ",\n" + products.get(i).name;
					}
				}

				// Fills mrpText, which the offer watcher reads as the base price, and totalPrice,
				// which the margin uses.
				updateTotals();

				productNamesText.setText(names);
			}
		}

		// Rejects a leading zero in the combo code as it is typed.
		comboCodeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String mChar = s.toString();
				if (mChar.startsWith("0")) {
					Toast.makeText(ComboCreationSummaryActivity.this, "Combo code should not starts with zero(0)", Toast.LENGTH_SHORT).show();
					if (mChar.length() > 0) {
						// setText fires this watcher again, so each leading zero is removed in
						// turn: "007" becomes "07" and then "7".
						comboCodeEdit.setText(mChar.substring(1));
					} else {
						comboCodeEdit.setText("");
					}

				}

			}

		});
		// Recomputes the margin whenever the customer price changes, whether it was typed or set
		// by the offer watcher.
		customerPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String mChar = s.toString();
				if (mChar.startsWith("0")) {
					Toast.makeText(ComboCreationSummaryActivity.this, "Combo selling price should not starts with zero(0)", Toast.LENGTH_SHORT).show();
					marginText.setText("");
				} else {
					// An empty price, or exactly "0.0", clears the margin instead of showing a
					// negative value.
					if (customerPrice.getText().toString().equalsIgnoreCase("")
							|| customerPrice.getText().toString().equalsIgnoreCase("0.0")) {
						marginText.setText("");
					} else {
						if (!s.toString().equalsIgnoreCase("")) {
							double price = StringUtils.toDouble(s.toString());

							// With a price of 180 and a totalPrice of 150, the margin shows
							// "30.00".
							double margin = price - totalPrice;

							marginText.setText("" + String.format("%.2f", margin));
						} else {
							marginText.setText("");
						}
					}

				}

			}

		});
		// Turns the offer into a customer price based on the MRP total, according to discountFlag.
		offerEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The price is cleared first, so a rejected or empty offer leaves no stale price
				// behind.
				customerPrice.setText("");
				// matches needs the whole string to match, so this only catches an offer of
				// exactly "0".
				if (!offerEdit.getText().toString().matches("^0")) {
					if (offerEdit.getText().toString().equalsIgnoreCase("")) {

					} else if (StringUtils.toDouble(offerEdit.getText().toString()) != 0) {

						// "N" is a percentage discount, "Y" a flat amount
						if (discountFlag.equalsIgnoreCase("N")) {
							if (StringUtils.toDouble(offerEdit.getText().toString()) > 100) {
								offerEdit.setText("");
								showAlert(ComboCreationSummaryActivity.this, getResources().getString(R.string.text_Alert),
										"% Off should not be greater than 100.",
										getResources().getString(R.string.text_Ok), "", "");
							} else {
								// Percentage offer: an MRP of 200 with 10 gives 200 - 200 * 0.10 =
								// 180.0.
								double customerPricestr = (StringUtils.toDouble(mrpText.getText().toString())
										- ((StringUtils.toDouble(mrpText.getText().toString()))
												* (StringUtils.toDouble(offerEdit.getText().toString()) / 100)));
								customerPrice.setText(customerPricestr + "");
							}
						} else if (discountFlag.equalsIgnoreCase("Y")) {
							if (StringUtils.toDouble(offerEdit.getText().toString()) > StringUtils
									.toDouble(mrpText.getText().toString())) {
								offerEdit.setText("");
								showAlert(ComboCreationSummaryActivity.this,
										getResources().getString(R.string.text_Alert),
										"Offer amount should not be greater than MRP.",
										getResources().getString(R.string.text_Ok), "", "");

							} else {
								// Flat offer: an MRP of 200 with 30 gives 170.0.
								double customerPricestr = (StringUtils.toDouble(mrpText.getText().toString())
										- (StringUtils.toDouble(offerEdit.getText().toString())));
								customerPrice.setText(customerPricestr + "");
							}
						}

					} else {
						// Any other value that parses to zero, such as "0.0", is cleared; the
						// resulting empty text fires the watcher again and does nothing more.
						offerEdit.setText("");
					}
				} else {
					offerEdit.setText("");
				}
			}
		});

		discountTypeLayout.setOnClickListener(this);

		statusLayout.setOnClickListener(this);

		bottomLayout.setOnClickListener(this);

		baseMiddleLayout.addView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Builds the two status choices and makes Active the default, both in the label and in
	 * statusFlag, so a combo saves as active unless the user changes it.
	 */
	public void loadStatusOptions() {
		statusOptions = new ArrayList<Item>();

		Item item = new Item();
		item.id = 1;
		item.name = "InActive";
		statusOptions.add(item);

		item = new Item();
		item.id = 2;
		item.name = "Active";
		statusOptions.add(item);

		// Index 1 is the "Active" entry added just above, matching statusFlag "Y".
		statusText.setText(statusOptions.get(1).name);
		this.statusFlag = "Y";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.llStatus: {
			if (statusOptions != null && statusOptions.size() > 0) {
				showStatusDialog(statusOptions);
			}
		}
			break;

		case R.id.llDiscountType:
			showDiscountTypeDialog(discountTypes);

			break;

		case R.id.llBottom: {
			validateAndSave();
		}
			break;

		}
	}

	/**
	 * List adapter for the discount-type popup; a row is shaded light gray when its item is marked
	 * selected.
	 */
	class SelectionAdapter extends BaseAdapter {

		private ArrayList<Item> filteredItems = new ArrayList<Item>();
		private ViewHolder viewHolder;
		private Context context;
		private ArrayList<Item> items;
		private String filterText;
		private LayoutInflater inflater;

		public SelectionAdapter(Context context, ArrayList<Item> items, String string) {
			this.items = items;
			this.context = context;
			this.filterText = string;
			this.filteredItems.addAll(items);
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Count and lookups use the list passed in, not filteredItems.
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and tags a holder only for new rows; recycled rows reuse the holder stored
			// in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_prodsearch, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.ivSelect);
				viewHolder.itemName = (TextView) convertView.findViewById(R.id.tvItemName);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			try {
				viewHolder.itemName.setText(items.get(position).name);

				// Resets to white first, because a recycled row may still carry the gray of a
				// selected item.
				convertView.setBackgroundColor(getResources().getColor(R.color.white));
				if (items.get(position).selected) {
					convertView.setBackgroundColor(getResources().getColor(R.color.light_gray));
				}

			} catch (Exception e) {
			}

			return convertView;
		}

		public class ViewHolder {
			TextView itemName;
			ImageView selectIcon;
		}
	}
}
