/*
 * Runs one billing tab of a point-of-sale screen. Products reach an in-memory cart in two ways:
 * camera barcode results are matched against a product list loaded in the background, and typed
 * codes are looked up through PosDataAccess. recalculateTotals keeps the on-screen count, quantity
 * and total in step with scannedItems, the same list ItemAdapter draws and edits. Checkout is a
 * chain of dialogs: optional coupon, then tender, then a PrinterTask whose connection opens the
 * customer dialog, which saves the sale and calls printBill. Database calls run on plain threads
 * and post their results back with runOnUiThread before any view is touched.
 */
package com.obdarix.pos.teatime.billing;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductSelectAdapter;
import com.obdarix.pos.teatime.adapters.SelectableProductAdapter;
import com.obdarix.pos.teatime.activities.ActivityDynamicTabs;
import com.obdarix.pos.teatime.activities.OptionsActivity;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.config.DisplayConfig;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.util.StringUtils;
import com.google.zxing.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Fragment that also receives camera decode results through handleResult; most of its state lives
 * in fields shared by the dialog listeners and background callbacks below.
 */
public class ScannerFragment2 extends Fragment implements ZXingScannerView.ResultHandler {

	public ZXingScannerView scannerView;
	private Button flashlightButton,  enterCodeButton, scanQrButton;
	private ListView itemsList;
	private TextView totalText, totalQtyText,noDataText,totalItemsText,checkOutText;
	private ImageView deleteTabButton;
	public static EditText searchInput;
	/**
	 * The cart for this tab. The same list object is passed to each new ItemAdapter, so removals
	 * and quantity edits made through the adapter change this list directly.
	 */
	public ArrayList<Product2> scannedItems = null;
	/**
	 * Catalog used to match camera barcodes. It is replaced wholesale by the background thread in
	 * reloadProducts, and stays empty until that thread finishes.
	 */
	private ArrayList<Product2> products;
	/**
	 * Null whenever no progress dialog is known to be open. ProgressRunnable and dismissProgress
	 * both read and reset it on the UI thread.
	 */
	private ProgressDialog progressDialog;
	private RelativeLayout rootLayout, backLayout;
	/**
	 * Adapter most recently set on itemsList; confirmDeleteItem notifies this instance, so it must
	 * be the one currently shown.
	 */
	private ItemAdapter itemAdapter;
	private Preferences preferences;
	/**
	 * Writer and socket copied from PrinterTask in onPrinterConnected; printBill writes the
	 * receipt through printWriter.
	 */
	private PrintWriter printWriter;
	private Socket socket;
	private String printerHost = "";
	/**
	 * Running bill figures. total is rebuilt by recalculateTotals and lowered by a coupon;
	 * subTotal is summed inside printBill; all of them are zeroed at the end of printBill except
	 * cashTendered and balance.
	 */
	private double subTotal = 0, tax = 0, discount = 0, total = 0, cashTendered = 0, balance = 0;
	int totalQty = 0;
	/**
	 * Sum of discountPerUnit over cart lines, not multiplied by quantity; it is stored with the
	 * sale in insertSale.
	 */
	double totalDiscount = 0;
	private String customerName = "",customerPhone = "",customerState = "Karnataka",billNo ="", billerName = "";
	/**
	 * Promos returned by getEligiblePromos for the total at the time of the query. The checkout
	 * click and reloadProducts replace the whole reference from a worker thread.
	 */
	private ArrayList<Promo> promos = new ArrayList<>();
	/**
	 * Set by showPromoPicker and read by showCouponCodes; an id of 0 means no promo has been
	 * chosen yet.
	 */
	private int selectedPromoId = 0,selectedPromoIndex = 0;
	/**
	 * found and duplicate are fields rather than locals, so they are shared by every add in flight
	 * and reset at the start of each add.
	 */
	private boolean found = false,duplicate = false,printRequested = false,checkoutActive = false;

	/**
	 * Tender type chosen in showPaymentOptions; each tender button sets exactly one of these to
	 * true and the other three to false.
	 */
	boolean cashPayment = false, cardPayment = false, debitCardPayment = false, upiPayment = false;


	/**
	 * Adds a product that already came from the database (typed code or picker). The promo lookup
	 * runs on a worker thread; pricing, cart changes and view updates happen on the UI thread.
	 */
	private void addScannedItem(final Product2 product){
		duplicate = false;
		found = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Database access is kept off the UI thread; the result is final so the UI
				// runnable below can read it.
				final Promo promo = new PosDataAccess().getPromo(product.productId);
				// Views and the cart list are only changed inside this UI-thread runnable.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(promo!=null) {
							// A promo changes the price only when its active field equals "N",
							// compared without regard to case; otherwise the product keeps the
							// price it came with.
							if (promo.active.equalsIgnoreCase("N")) {
								double discount = 0, newPrice = 0;
								// Type "Y" treats value as a flat amount off the mrp. For example,
								// with mrp 200 and value 15, discount is 15 and price becomes
								// 185.0.
								if (promo.type.equalsIgnoreCase("Y")) {
									discount = StringUtils.toDouble(promo.value);
									newPrice = StringUtils.toDouble(product.mrp) - discount;
								} else if (promo.type.equalsIgnoreCase("N")) {
									// Type "N" treats value as a percentage of the mrp. For
									// example, with mrp 200 and value 10, discount is 200 × 0.10 =
									// 20 and price becomes 180.0.
									discount = StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.value) / 100f);
									newPrice = StringUtils.toDouble(product.mrp) - discount;
								}
								// Price and discount are kept as strings on Product2, so these
								// hold Java's default double text, such as "180.0".
								product.price = "" + newPrice;
								product.discountValue = "" + discount;
							}
						}
						// Any cart line with the same id is taken out before the product is
						// appended. A re-added item therefore replaces its earlier line, moves to
						// the end of the list, and loses the earlier line's quantity.
						if(scannedItems.size()>0){
							for(int j=0;j<scannedItems.size();j++){
								if(scannedItems.get(j).id == product.id){
									found = true;
									duplicate = true;
									scannedItems.remove(j);
								}
							}
						}
						scannedItems.add(product);
						if(duplicate) {
							showAlertDialog(getActivity(), "Alert!", "This item is already scanned.", "Ok", "", "");
						}
						if(scannedItems.size()>0){
							itemsList.setVisibility(View.VISIBLE);
							noDataText.setVisibility(View.GONE);
							// A fresh adapter is built on every add, and itemAdapter is updated to
							// match so later delete notifications reach the adapter that is on
							// screen.
							itemAdapter = new ItemAdapter(getActivity(),scannedItems);
							itemsList.setAdapter(itemAdapter);
							recalculateTotals();
						}else {
							totalText.setText("  "+String.format("%.2f",total));
							itemsList.setVisibility(View.GONE);
							noDataText.setVisibility(View.VISIBLE);
						}
						if (!found) {
							Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Clears both lists right away, then fills them on a worker thread. Barcode matches in
	 * handleResult only succeed once that thread has swapped in the new product list.
	 */
	private void reloadProducts(){
		products.clear();
		promos.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Replaces the field reference instead of filling the cleared list, so any adapter
				// holding the old list keeps the old object.
				products = new PosDataAccess().getProductsWithItems();
				// Eligibility depends on total at the moment of the call. When this runs from
				// onCreateView, total is still 0.
				promos = new PosDataAccess().getEligiblePromos(total);
			}
		}).start();
	}

	/**
	 * Checks the system feature flag for a camera flash; onCreateView hides the flashlight button
	 * when it is absent.
	 */
	private boolean hasFlashlight() {
		return getActivity().getApplicationContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootLayout = (RelativeLayout) inflater.inflate(R.layout.scanner_layout, null);
		scannerView = (ZXingScannerView) rootLayout.findViewById(R.id.zsvScanner);
		// Registers this fragment as the receiver of decode results before the scanner view's a()
		// is called on the next line.
		scannerView.setResultHandler(this);
		scannerView.a();

		// Both lists must exist before reloadProducts runs, because it calls clear() on products
		// and promos right away.
		products = new ArrayList<>();
		scannedItems = new ArrayList<>();

		preferences = new Preferences(getActivity());
		reloadProducts();

		itemsList = (ListView) rootLayout.findViewById(R.id.lvItemsList);
		scanQrButton = (Button) rootLayout.findViewById(R.id.btnScanQR);
		searchInput = (EditText) rootLayout.findViewById(R.id.etSearch);
		noDataText = (TextView) rootLayout.findViewById(R.id.tvNodata);
		checkOutText = (TextView) rootLayout.findViewById(R.id.tvCheckOut);
		totalText = (TextView) rootLayout.findViewById(R.id.tvTotal);
		totalItemsText = (TextView) rootLayout.findViewById(R.id.tvTotalItems);
		totalQtyText = (TextView) rootLayout.findViewById(R.id.tvTotalQty);
		flashlightButton = (Button) rootLayout.findViewById(R.id.switch_flashlight);
		enterCodeButton = (Button) rootLayout.findViewById(R.id.btnEnterCode);
		deleteTabButton = (ImageView) rootLayout.findViewById(R.id.ivDeleteTab);
		backLayout = (RelativeLayout) rootLayout.findViewById(R.id.rlBack);

		// Devices without a flash never show the flashlight button.
		if (!hasFlashlight()) {
			flashlightButton.setVisibility(View.GONE);
		}
		totalText.setText(""+total);

		// Leaving the tab first closes any open printer connection, then returns to
		// OptionsActivity.
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disconnect errors are only logged, so navigation still happens if the socket
				// close fails.
				if(printerTask!=null){
					try{
						printerTask.disconnect();
						printerTask = null;
					}catch (Exception e){
						e.printStackTrace();

					}

				}
				Intent main = new Intent(getActivity(),OptionsActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP asks Android to reuse an existing OptionsActivity in the
				// task and drop the activities above it, instead of stacking a new copy.
				main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(main);
			}
		});

		// Checkout fetches promos for the current total on a worker thread, then picks the next
		// dialog on the UI thread. If any promo is eligible the coupon dialog opens; otherwise
		// payment options open. An empty or null cart only gets an alert.
		checkOutText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promos.clear();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// total here is the value left by the last recalculateTotals, so
						// eligibility follows the cart as it is currently shown.
						promos = new PosDataAccess().getEligiblePromos(total);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
				if(scannedItems!=null){
					if(scannedItems.size()>0){
						if(promos!=null) {
							if (promos.size() > 0) {
								showCouponCodes();
							} else{
								showPaymentOptions();
							}
						} else{
							showPaymentOptions();
						}
					}  else{
						showAlertDialog(getActivity(), "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
					}
				} else{
					showAlertDialog(getActivity(), "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
				}
							}
						});
					}
				}).start();
			}
		});

		// Closing the last remaining tab leaves the whole activity for OptionsActivity. With more
		// tabs open, only the view at the current ViewPager position is removed from the tab
		// container.
		deleteTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = ((ActivityDynamicTabs)getActivity()).tabManager.getCount();
				// Taken only when the tab count is exactly 1.
				if(count > 0 && count==1){
					Intent main = new Intent(getActivity(),OptionsActivity.class);
					startActivity(main);
					getActivity().finish();
				} else{
					((ActivityDynamicTabs)getActivity()).tabContainer.removeViewAt(((ActivityDynamicTabs)getActivity()).viewPager.getCurrentItem());
				}

			}
		});

		// Each new tab opens with the customer dialog in "start" mode, which asks only for a phone
		// number.
		showCustomerDetails("start");

		enterCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBarcodeEntry();
			}
		});

		// The inflate call above used a null parent, so the root has no layout params of its own;
		// they are set here to fill the container.
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rootLayout;
	}

	/**
	 * Left-aligns s in a field exactly n characters wide. Longer strings are cut to n, and shorter
	 * ones get trailing spaces. For example, ("Tea", 5) gives "Tea  " and ("Masala", 4) gives
	 * "Masa". Throws if s is null.
	 */
	public String padRight(String s, int n) {
		String sub = s;
		if(s.length()>=n){
			sub = s.substring(0,n);
		} else{
			int length = n - s.length();
			for(int i=0;i<length;i++){
				sub+=" ";
			}

		}

		return sub;
	}

	/**
	 * Shows a modal message box from R.layout.dialog that can only be closed with its buttons.
	 * Passing "" as a button's text hides that button. The action string "printsuccess" makes the
	 * positive button also close the tab, as the delete-tab button does.
	 */
	public void showAlertDialog(Context context, String title, String message, String positiveBtnText, String negativeBtnText, final String action) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
		lp1.copyFrom(dialog.getWindow().getAttributes());
		// Every dialog in this fragment is half the display width taken from DisplayConfig, with
		// wrap-content height.
		lp1.width = DisplayConfig.width / 2;
		lp1.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp1);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
		TextView descText = (TextView) dialog.findViewById(R.id.tvDesc);
		titleText.setText(title);
		descText.setText(message);
		TextView positiveBtn = (TextView) dialog.findViewById(R.id.tvOk);
		TextView negativeBtn = (TextView) dialog.findViewById(R.id.tvCancel);

		// An empty label means that button is not shown at all; callers here pass "" for the
		// negative button to get a single OK.
		if (!positiveBtnText.equalsIgnoreCase("")) {
			positiveBtn.setVisibility(View.VISIBLE);
			positiveBtn.setText(positiveBtnText);
		} else {
			positiveBtn.setVisibility(View.GONE);
		}
		if (!negativeBtnText.equalsIgnoreCase("")) {
			negativeBtn.setVisibility(View.VISIBLE);
			negativeBtn.setText(negativeBtnText);
		} else {
			negativeBtn.setVisibility(View.GONE);
		}

		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// After a print attempt, confirming the dialog either leaves for OptionsActivity
				// when this is the only tab, or removes the current tab.
				if(action.equalsIgnoreCase("printsuccess")){
					int count = ((ActivityDynamicTabs)getActivity()).tabManager.getCount();
					if(count > 0 && count==1){
						Intent main = new Intent(getActivity(),OptionsActivity.class);
						startActivity(main);
						getActivity().finish();
					} else{
						((ActivityDynamicTabs)getActivity()).tabContainer.removeViewAt(((ActivityDynamicTabs)getActivity()).viewPager.getCurrentItem());
					}
				}

				dialog.dismiss();
			}
		});

		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Calls show() only if the dialog is not already showing.
		if (!dialog.isShowing())
			dialog.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Tells the host activity that this fragment wants to take part in the options menu.
		setHasOptionsMenu(true);
	}

	/**********
	 * Camera
	 *******************************/
	@Override
	public void handleResult(Result result) {
		// Logs the decoded text and a second field of the result through the library accessors.
		Log.e("handler", result.a());
		Log.e("handler", result.d().toString());
		scannerView.a(this);
		// Linear search over the loaded catalog for a barcode equal to the decoded text, ignoring
		// case; the break below stops at the first match.
		for(int i=0;i<products.size();i++){
			if(products.get(i).barcode.equalsIgnoreCase(result.a())){
				found = true;
				duplicate = false;
				// The matched catalog entry is copied into a new Product2, so promo pricing and
				// quantity changes apply to the cart line and not to the shared catalog entry.
				Product2 product = new Product2();
				product.name = products.get(i).name;
				product.hsnCode = products.get(i).hsnCode;
				product.price = products.get(i).price;
				product.mrp = products.get(i).mrp;
				product.id = products.get(i).id;
				product.discountPerUnit = products.get(i).discountPerUnit;
				product.active = products.get(i).active;
				product.barcode = products.get(i).barcode;
				product.category = products.get(i).category;
				product.unitName = products.get(i).unitName;
				product.cgstPercent = products.get(i).cgstPercent;
				product.sgstPercent = products.get(i).sgstPercent;
				product.note = products.get(i).note;
				product.productId = products.get(i).productId;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Same promo lookup and pricing rules as addScannedItem, run off the UI
						// thread with the result applied on it.
						final Promo promo = new PosDataAccess().getPromo(product.productId);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(promo!=null) {
									if (promo.active.equalsIgnoreCase("N")) {
										double discount = 0, newPrice = 0;
										if (promo.type.equalsIgnoreCase("Y")) {
											discount = StringUtils.toDouble(promo.value);
											newPrice = StringUtils.toDouble(product.mrp) - discount;
										} else if (promo.type.equalsIgnoreCase("N")) {
											discount = StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.value) / 100f);
											newPrice = StringUtils.toDouble(product.mrp) - discount;
										}
										product.price = "" + newPrice;
										product.discountValue = "" + discount;
									}
								}
						if(scannedItems.size()>0){
							for(int j=0;j<scannedItems.size();j++){
								// Duplicates here are found by barcode, whereas addScannedItem
								// compares ids; the earlier line is removed and the new copy is
								// appended at the end.
								if(scannedItems.get(j).barcode.equalsIgnoreCase(product.barcode)){
									found = true;
									duplicate = true;
									scannedItems.remove(j);
								}
							}
						}
						scannedItems.add(product);
						if(duplicate) {
							showAlertDialog(getActivity(), "Alert!", "This item is already scanned.", "Ok", "", "");
						}
						if(scannedItems.size()>0){
							itemsList.setVisibility(View.VISIBLE);
							noDataText.setVisibility(View.GONE);
							itemAdapter = new ItemAdapter(getActivity(),scannedItems);
							itemsList.setAdapter(itemAdapter);
							recalculateTotals();
						}else {
							totalText.setText("  "+String.format("%.2f",total));
							itemsList.setVisibility(View.GONE);
							noDataText.setVisibility(View.VISIBLE);
						}
						if (!found) {
							Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
						}
							}
						});
					}
				}).start();
				// Only the first catalog entry with a matching barcode is added per decode.
				break;

			}

		}
	}

	/**
	 * Row adapter over the cart list it is given. Its plus, minus and delete buttons edit that
	 * list in place and call recalculateTotals so the totals bar follows.
	 */
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Product2> items;

		public ItemAdapter(Context context, ArrayList<Product2> items) {
			// The list is kept by reference, not copied, so changes here are changes to
			// scannedItems.
			this.items = items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Any failure to read the size, such as a null list, is reported as an empty list.
			try {
				return items.size();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Rows are recycled: a new view is inflated only when none is offered for reuse, and
			// every listener is set again below so a recycled row acts on its current position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem, parent,
						false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.ivImage);
			ImageView delete = (ImageView) convertView.findViewById(R.id.ivDelete);
			ImageView plus = (ImageView) convertView.findViewById(R.id.ivPlus);
			ImageView minus = (ImageView) convertView.findViewById(R.id.ivMinus);
			final TextView itemName = (TextView) convertView
					.findViewById(R.id.tvItemName);
			final TextView qty = (TextView) convertView
					.findViewById(R.id.tvQty);
			TextView price = (TextView) convertView
					.findViewById(R.id.tvPrice);
			TextView disc = (TextView) convertView
					.findViewById(R.id.tvDisAmount);
			TextView hsn = (TextView) convertView
					.findViewById(R.id.tvHsnCode);
			TextView cgst = (TextView) convertView
					.findViewById(R.id.tvCGst);
			TextView sgst = (TextView) convertView
					.findViewById(R.id.tvSGst);
			TextView mr = (TextView) convertView
					.findViewById(R.id.tvMrp);

			// Any failure while binding, such as a missing field, is printed and the row is
			// returned partly filled.
			try {
				itemName.setText(items.get(position).name);
				price.setText(items.get(position).price);
				qty.setText("" + items.get(position).quantity);
				hsn.setText(items.get(position).hsnCode);
				cgst.setText(items.get(position).cgstPercent);
				sgst.setText(items.get(position).sgstPercent);
				mr.setText(items.get(position).mrp);
				// Deletion goes through a YES/NO dialog; the list and index are passed on to
				// confirmDeleteItem.
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDeleteItem(items,position);

					}
				});
				plus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The new quantity is read from the row's displayed text, not the model.
						// For example, "3" becomes 4, which is stored and shown before the totals
						// are rebuilt.
						items.get(position).quantity = Integer.parseInt(qty.getText().toString())+1;
						qty.setText("" + items.get(position).quantity);
						recalculateTotals();
						notifyDataSetChanged();

					}
				});
				minus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Quantity never goes below 1: at "1" the press changes nothing, while "4"
						// becomes 3. Totals are recalculated either way.
						if(Integer.parseInt(qty.getText().toString())>1){
							items.get(position).quantity = Integer.parseInt(qty.getText().toString())-1;
							qty.setText("" + items.get(position).quantity);
						}

						recalculateTotals();
						notifyDataSetChanged();

					}
				});



			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	// Display progress
	class ProgressRunnable implements Runnable {
		/**
		 * message is shown as the body and title as the heading; showProgress passes an empty
		 * title.
		 */
		public ProgressRunnable(String s1, String s2) {
			message = s1;
			title = s2;
		}

		@Override
		public void run() {

			try {
				// Opens a new progress dialog when none exists or the known one is hidden;
				// otherwise only its message text is replaced.
				if(progressDialog==null || (progressDialog!=null && !progressDialog.isShowing())) {
					progressDialog = ProgressDialog.show(getActivity(), title, message);
				}
				else if(progressDialog==null || (progressDialog!=null && progressDialog.isShowing())){
					progressDialog.setMessage(message);
				}
			} catch (Exception e) {
				// If showing fails, for example because the activity is gone, the reference is
				// cleared so the next call tries again.
				progressDialog = null;
			}

		}

		private String message;
		private String title;
	}


	/**
	 * Right-aligns s in a six-character field: longer values are cut to their first six
	 * characters, and shorter ones are padded with leading spaces. For example, "0902" becomes "
	 * 0902".
	 */
	public String padHsn(String s) {
		String sub = s;
		if(s.length()>=6){
			sub = s.substring(0,6);
		} else{
			int length = 6 - s.length();
			for(int i=0;i<length;i++){
				sub= " "+sub;
			}

		}

		return sub;
	}

	/**
	 * Right-aligns s in a field at least eight characters wide with leading spaces. Values that
	 * are already eight or longer are returned unchanged, so the receipt column can widen. For
	 * example, "180.00" becomes "  180.00".
	 */
	public String padPrice(String s) {
		String sub = s;

		if(s.length()<8){
			int length = 8 - s.length();
			for(int i=0;i<length;i++){
				sub= " "+sub;
			}
		}
		return sub;
	}

	/**
	 * Right-aligns the quantity text to at least three characters. For example, "2" becomes "  2";
	 * "1000" stays four characters wide.
	 */
	public String padQuantity(String s) {
		String sub = s;

		if(sub.length()<3){
			int length = 3 - sub.length();
			for(int i=0;i<length;i++){
				sub= " "+sub;
			}
		}

		return sub;
	}

	/**
	 * Opens a TCP connection to the printer on a worker thread, with a progress dialog shown while
	 * it runs. When done, it reports to onPrinterConnected with the socket and writer, or to
	 * onPrinterError with the last recorded error text.
	 */
	public class PrinterTask extends AsyncTask{
		private Context context;
		public PrinterTask(String host, Context context) {
			this.host = host;
			// The port is always 9100 here and in setHost; the constructor and setHost only let
			// the host vary.
			this.port = 9100;
			this.context = context;
		}
		/**
		 * Holds the text of the last connection failure, passed to the callbacks; it stays empty
		 * when the connection succeeds.
		 */
		String errorMessage = "";
		public Socket socket = null;
		private PrintWriter writer = null;
		private BufferedReader reader = null;
		private String host = null;
		private int port = 9100;
		/**
		 * connected becomes true after a successful connect; both flags become false on a failure.
		 */
		public boolean connected = false;
		public boolean available = true;

		/**
		 * Closes the socket if one exists and reports itself connected. Returns 1 after the close,
		 * and 0 when there was nothing to close or close threw; in that last case onPrinterError
		 * is called too.
		 */
		public int disconnect()
		{
			if (socket != null)
			{
				if (socket.isConnected() == true)
				{
					try
					{
						socket.close();
						// Spins on this thread until the socket reports closed before returning 1.
						while (socket.isClosed() == false)
						{
							// wait here
						}
						return 1;
					}
					catch (IOException e)
					{
						onPrinterError(errorMessage);
						return 0;
					}
				}
			}
			return 0;
		}

		/**
		 * Runs in doInBackground, because opening a socket on the UI thread is refused on Android.
		 * On success it builds a writer and reader over the socket's streams; on failure it
		 * records the error. Either way it returns whatever the socket field holds afterwards.
		 */
		protected Socket connectSocket(Void... voids) {
			Socket sock = null;
			try {
				// Blocks until the connection succeeds or throws.
				socket = new Socket(host, port);
				Log.i("SocketConnection", socket+"");
				writer = new PrintWriter(socket.getOutputStream());
				reader = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
				if (socket != null) {
					connected = true;
				}
			} catch (UnknownHostException e) {
				connected = false;
				available = false;
				e.printStackTrace();
				// The exception text is kept so onConnectResult can pass it to the error callback.
				errorMessage = "UnknownHostException: " + e.toString();
				Log.e("Exception", "UnknownHostException: " + e.getMessage());
			} catch (IOException e) {
				connected = false;
				available = false;
				e.printStackTrace();
				errorMessage = "IOException: " + e.toString();
				Log.e("Exception", "IOException: " + e.getMessage());
			} finally {
				// The socket field is returned even after an exception, so a failed first connect
				// returns null and takes the error path.
				sock = socket;
			}
			return sock;
		}

		/**
		 * Resets the host; the port is set back to 9100 as well.
		 */
		public void setHost(String host) {
			this.host = host;
			this.port = 9100;
		}

		/**
		 * Sends text through the writer passed in by the caller, which in this fragment is the
		 * printWriter stored by onPrinterConnected. Null text is skipped.
		 */
		public void writeText(String text,PrintWriter writer)
		{
			if (text != null) {
				// Android refuses socket use on the UI thread.
				NetworkUtil.sendOffMainThread(text, writer);
			}
		}

		// once connection finished
		protected void onConnectResult(Socket result) {
			// The progress dialog from onPreExecute is closed first, whatever the outcome.
			dismissProgress();
			try
			{
				// A non-null socket counts as connected and moves the flow on to the customer
				// dialog; null, or any exception thrown by the callback, goes to onPrinterError.
				if (result != null)
				{
					onPrinterConnected(errorMessage, socket, host, port, writer);
				}
				else
				{
					onPrinterError(errorMessage);
				}
			}
			catch (Exception e)
			{
				onPrinterError(errorMessage);
			}
		}
		/**
		 * The task's parameters are ignored; the connection target comes from the host and port
		 * fields.
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			return connectSocket();
		}

		/**
		 * Runs on the UI thread with the socket from doInBackground, or null.
		 */
		@Override
		protected void onPostExecute(Object result){
			onConnectResult((Socket) result);
		}

		/**
		 * Shows the wait dialog before the background connect starts.
		 */
		@Override
		protected void onPreExecute() {
			showProgress("Please wait...");
			super.onPreExecute();
		}
	}
	/**
	 * Host given to every PrinterTask created in showPaymentOptions.
	 */
	String printerIp = "10.0.0.254";
	/**
	 * Non-null means a print connection is being set up or has been made. onPrinterError, the back
	 * button and onStop set it back to null, and printBill and the "end" customer dialog both
	 * check it.
	 */
	ScannerFragment2.PrinterTask printerTask = null;
	/**
	 * Called after a successful connect. It copies the connection into fragment fields so
	 * printBill can write through them, then opens the customer dialog in "end" mode, whose submit
	 * saves the sale and prints.
	 */
	public void onPrinterConnected(String error, Socket sock, String host,
								   int port, PrintWriter writer) {
		printerHost = host;
		printWriter = writer;
		socket = sock;
		Log.i("PrintWriter",writer+"");
		Log.i("SocketOut",sock+"'");
		showCustomerDetails("end");
	}

	/**
	 * Reports the failure and drops the task, so the "end" customer dialog and printBill see no
	 * printer and stop early.
	 */
	public void onPrinterError(String error) {



        showAlertDialog(getActivity(),"Alert!","Please try again... Printer not connected.","Ok","","");
        // Clearing this means the next Print Bill press has to build and run a new PrinterTask.
        printerTask = null;


	}

	/**
	 * Lets the cashier pick one product when a typed code matches several. Tapping a row adds that
	 * product through addScannedItem and closes the dialog.
	 */
	public void showProductSearch(final ArrayList<Product2> items) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_productssearch);
		WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
		lp1.copyFrom(dialog.getWindow().getAttributes());
		lp1.width = DisplayConfig.width / 2;
		lp1.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp1);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.llClose);
		ListView list = (ListView) dialog.findViewById(R.id.lvItemsSearch);
		TextView heading = (TextView) dialog.findViewById(R.id.tvTitle);
		final EditText search = (EditText) dialog.findViewById(R.id.etSearch);
		LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);
		// The search row stays visible while its text field and the close button are hidden, so
		// the dialog closes only by picking an item or by the back key, since it is cancelable.
		searchLayout.setVisibility(View.VISIBLE);
		list.setAdapter(new ProductSelectAdapter(getActivity(), items));
		search.setVisibility(View.GONE);
		closeBtn.setVisibility(View.GONE);
		search.setHint(getResources().getString(R.string.text_searchproduct));
		heading.setText(getResources().getString(R.string.text_selectproduct));

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setText("");
				dialog.dismiss();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addScannedItem(items.get(position));
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Asks for confirmation, then removes the line at pos from the given list. It rebuilds totals,
	 * refreshes the shown adapter, and switches between the list and the empty-cart text.
	 */
	public void confirmDeleteItem(final ArrayList<Product2> items,final int pos) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
		lp1.copyFrom(dialog.getWindow().getAttributes());
		lp1.width = DisplayConfig.width / 2;
		lp1.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp1);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
		TextView descText = (TextView) dialog.findViewById(R.id.tvDesc);
		titleText.setText("Alert!");
		descText.setText("Are you sure,you want to delete this item?");
		TextView positiveBtn = (TextView) dialog.findViewById(R.id.tvOk);
		TextView negativeBtn = (TextView) dialog.findViewById(R.id.tvCancel);
		negativeBtn.setText("NO");
		positiveBtn.setText("YES");

		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the list changes, so the dialog is gone even if the removal
				// throws.
				dialog.dismiss();
				items.remove(pos);
				recalculateTotals();
				// Works because the list passed in is the same object itemAdapter shows.
				itemAdapter.notifyDataSetChanged();
				if(items.size()==0){
					itemsList.setVisibility(View.GONE);
					noDataText.setVisibility(View.VISIBLE);
				} else{
					itemsList.setVisibility(View.VISIBLE);
					noDataText.setVisibility(View.GONE);
				}
			}
		});

		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Shows the promos in a list; choosing one writes its title into the given TextView and
	 * records its id and index for showCouponCodes. Tapping outside or back closes the picker
	 * without changing the selection.
	 */
	public void showPromoPicker(final ArrayList<Promo> items, final TextView view) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_productssearch);
		WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
		lp1.copyFrom(dialog.getWindow().getAttributes());
		lp1.width = DisplayConfig.width / 2;
		lp1.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp1);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.llClose);
		ListView list = (ListView) dialog.findViewById(R.id.lvItemsSearch);
		TextView heading = (TextView) dialog.findViewById(R.id.tvTitle);
		final EditText search = (EditText) dialog.findViewById(R.id.etSearch);
		LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);
		searchLayout.setVisibility(View.VISIBLE);
		list.setAdapter(new SelectableProductAdapter(getActivity(), items));
		search.setVisibility(View.GONE);
		search.setHint(getResources().getString(R.string.text_searchproduct));
		heading.setText(getResources().getString(R.string.text_selectproduct));


		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setText("");
				dialog.dismiss();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view0, int position, long id) {
				// The index is stored along with the id because showCouponCodes reads the promo
				// back with promos.get(selectedPromoIndex).
				view.setText(items.get(position).title);
				selectedPromoId = items.get(position).id;
				selectedPromoIndex = position;
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Writes a 47-column text receipt through printWriter, then clears the bill. With no
	 * printerTask it only shows a success alert and returns without printing or clearing anything.
	 */
	public void printBill(){
		if(printerTask==null) {
			showAlertDialog(getActivity(),"Alert!","Printing done Successful.","Ok","","");
			return;
		}

		// These byte arrays are turned into strings so they can be sent through writeText like
		// ordinary text.
		byte[] lf = {10, 10};
		byte[] headerEsc = {8, 3, 6};
		String newLine = new String(lf);
		String headerStr = new String(headerEsc);

		byte[] center = {1};
		byte[] right = {2};
		String strCenter = new String(center);
		String strRight = new String(right);

		printerTask.writeText(headerStr,printWriter);
		printerTask.writeText("                 Example Mart                  \n", printWriter);
		printerTask.writeText("              100 Sample Street,               \n", printWriter);
		printerTask.writeText("             Example City - 000000             ", printWriter);
		printerTask.writeText(newLine, printWriter);
		printerTask.writeText("GSTIN: 00AAAAA0000A0Z0           PH #0000000000", printWriter);
		printerTask.writeText(newLine, printWriter);
		printerTask.writeText("                    Invoice                    ", printWriter);
		printerTask.writeText("-----------------------------------------------\n", printWriter);
		// Customer, bill number and date/time share the header lines; padRight keeps the left
		// column 14 characters wide so the right column lines up.
		String data = "Name  : "+padRight(customerName,14)+" Bill No : "+padRight(billNo,13)+"\n";
		data+="Mobile: "+padRight(customerPhone,14)+" Date    : "+ DateUtils.currentDate()+"\n";
		data+="Add   : "+padRight(customerState,14)+" Time    : "+ DateUtils.currentHourMinute()+"\n";
		printerTask.writeText(data, printWriter);
		printerTask.writeText("-----------------------------------------------\n", printWriter);
		printerTask.writeText("      ITEM           HSN  QTY   RATE    AMOUNT\n", printWriter);
		printerTask.writeText("-----------------------------------------------\n", printWriter);
		String row = "";
		// Each cart line prints a main row plus tax lines. A discount line is added only when
		// discountValue is non-empty and greater than zero.
		for(int i=0;i<scannedItems.size();i++){
			// subTotal sums quantity × mrp, the pre-promo price. For example, lines of 2 × 100 and
			// 1 × 50 give 250. It starts from whatever subTotal held, which is why the end of this
			// method zeroes it.
			subTotal = subTotal+ (scannedItems.get(i).quantity*Double.parseDouble(scannedItems.get(i).mrp));
			if(!scannedItems.get(i).discountValue.equalsIgnoreCase("")&&StringUtils.toDouble(scannedItems.get(i).discountValue)>0){
				// The amount column subtracts the per-unit discount times quantity. For example,
				// quantity 2, mrp 100, discountValue 10 gives 200 − 20 = 180.00.
				row = padRight(scannedItems.get(i).name,17)+" "+padHsn(scannedItems.get(i).hsnCode)+" "+padQuantity(""+scannedItems.get(i).quantity)+" "+padPrice(String.format("%.2f", Double.parseDouble(scannedItems.get(i).mrp)))
						+" "+padPrice(String.format("%.2f",(scannedItems.get(i).quantity*Double.parseDouble(scannedItems.get(i).mrp))-(scannedItems.get(i).quantity*Double.parseDouble(scannedItems.get(i).discountValue))))+
						"\nSGST      : "+padRight(scannedItems.get(i).sgstPercent+"%",5)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)-(StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgstPercent)/100f))),8)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgstPercent)/100f)),8)+
						"\nCGST      : "+padRight(scannedItems.get(i).cgstPercent+"%",5)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)-(StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgstPercent)/100f))),8)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).cgstPercent)/100f)),8)+
						"\nDiscount  : "+padRight(scannedItems.get(i).discountValue,5)+"\n";
				}else{
					// Without a discount the amount is simply quantity × mrp, for example 3 × 40 =
					// 120.00.
					row = padRight(scannedItems.get(i).name,17)+" "+padHsn(scannedItems.get(i).hsnCode)+" "+padQuantity(""+scannedItems.get(i).quantity)+" "+padPrice(String.format("%.2f", Double.parseDouble(scannedItems.get(i).mrp)))
							+" "+padPrice(String.format("%.2f",(scannedItems.get(i).quantity*Double.parseDouble(scannedItems.get(i).mrp))))+
							"\nSGST      : "+padRight(scannedItems.get(i).sgstPercent+"%",5)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)-(StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgstPercent)/100f))),8)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgstPercent)/100f)),8)+
							"\nCGST      : "+padRight(scannedItems.get(i).cgstPercent+"%",5)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)-(StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgstPercent)/100f))),8)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).cgstPercent)/100f)),8)+
							"\n";
				}
			printerTask.writeText(row, printWriter);
		}

		printerTask.writeText("-----------------------------------------------\n", printWriter);
		// The totals block prints subTotal together with the coupon discount from showCouponCodes.
		data = "Tot Items : "+padRight(""+scannedItems.size(),5)+"       SubTotal :    "+String.format("%.2f",subTotal)+"\n";
		data+="Tot Qty   : "+padRight(""+totalQty,5)+"       Discount :    "+String.format("%.2f",discount)+"\n";
		printerTask.writeText(data, printWriter);
		// tax is 18% of subTotal; for example, 250 gives 45.0.
		tax = subTotal/100f*18;
		printerTask.writeText(newLine, printWriter);
		// The printed total is subTotal minus the coupon discount. For example, 250 − 25 prints
		// "225.00".
		data = "                 TOTAL AMOUNT (Rs.)  "+String.format("%.2f",subTotal-(discount))+"\n";
		printerTask.writeText(data, printWriter);
		printerTask.writeText("-----------------------------------------------\n", printWriter);
		data = "User Name             : "+preferences.getString(Preferences.KEY_USER_NAME, "")+"\n";
		printerTask.writeText(data, printWriter);
		printerTask.writeText("-----------------------------------------------\n", printWriter);
		printerTask.writeText("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n", printWriter);
		printerTask.writeText("           Thank you !! Visit Again !!         ", printWriter);
		printerTask.writeText(newLine, printWriter);
		printerTask.writeText(newLine, printWriter);
		printerTask.writeText(newLine, printWriter);
		// PrintWriter does not throw on write errors, so checkError is the only sign that output
		// failed. Both alerts pass "printsuccess", so confirming either one closes the tab.
		if (printWriter.checkError()) {
			showAlertDialog(getActivity(),"Alert!","Printer not connected.","Ok","","printsuccess");
		} else {
			showAlertDialog(getActivity(),"Success!","Records saved and Printing done successfully.","Ok","","printsuccess");
		}
		// Zeroes the bill figures and empties the cart so the next bill in this tab starts clean,
		// even though the tab may close when the alert is confirmed.
		total = 0;tax=0;subTotal=0;totalQty=0;totalDiscount=0;discount=0;billNo="";
		totalItemsText.setText("0");
		totalQtyText.setText("0");
		totalText.setText("0.0");
		scannedItems.clear();
		itemsList.setVisibility(View.GONE);
		noDataText.setVisibility(View.VISIBLE);


	}

	/**
	 * Reuses the customer-details layout as a manual barcode box: only the name field is left,
	 * with a barcode hint. Submit looks the code up with the same single/multiple/none handling as
	 * searchBarcode.
	 */
	public void showBarcodeEntry() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		dialog.setContentView(R.layout.popup_customerdetails);

		WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
		lp1.copyFrom(dialog.getWindow().getAttributes());
		lp1.width = DisplayConfig.width / 2;
		lp1.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp1);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);


		// The field with id etCustomerName serves as the barcode input in this dialog.
		final EditText input = (EditText) dialog.findViewById(R.id.etCustomerName);
		final EditText phone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
		final TextView head = (TextView) dialog.findViewById(R.id.tvHeadertext);
		final EditText cash = (EditText) dialog.findViewById(R.id.etCashTendered);
		final EditText biller = (EditText) dialog.findViewById(R.id.etBillerName);
		Button submit = (Button) dialog.findViewById(R.id.btnPrint);
		Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
		cancel.setVisibility(View.VISIBLE);

		phone.setVisibility(View.GONE);
		cash.setVisibility(View.GONE);
		biller.setVisibility(View.GONE);
		input.setHint("Enter Barcode");
		head.setText("Please enter barcode");
		submit.setText("Submit");

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty entry only shows a toast; no lookup is started.
				if(!input.getText().toString().equalsIgnoreCase("")){
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The lookup is by code through PosDataAccess, not against the
							// in-memory products list that camera scans use.
							final ArrayList<Product2> list = new PosDataAccess().getProductByCode(input.getText().toString());
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// One match is added at once, several open the picker, and
									// none or null shows "Invalid Barcode Scan".
									if(list!=null && list.size() >0){
										if(list.size()==1){
											addScannedItem(list.get(0));
										} else{
											showProductSearch(list);
										}
									} else{
										Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}).start();
				} else{
					Toast.makeText(getActivity(), "Please enter barcode", Toast.LENGTH_SHORT).show();
				}
				// The dialog closes at once, before the lookup finishes and even when the entry
				// was empty.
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
	 * Posted to the UI thread because onConnectResult may call it from the AsyncTask callbacks.
	 * The reference is always cleared so ProgressRunnable opens a fresh dialog next time.
	 */
	public void dismissProgress() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try{
					if(progressDialog!=null && progressDialog.isShowing())
						progressDialog.dismiss();
					progressDialog = null;
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Payment dialog with two stages, both on the same submit button. The first press checks the
	 * chosen tender (cash must cover total), shows the result and relabels the button "Print
	 * Bill". The second press, recognised by that label, starts a PrinterTask and closes the
	 * dialog.
	 */
	public void showPaymentOptions() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		dialog.setContentView(R.layout.popup_payment_optons);

		WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
		lp1.copyFrom(dialog.getWindow().getAttributes());
		lp1.width = DisplayConfig.width / 2;
		lp1.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp1);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);


		final EditText cashReceived = (EditText) dialog.findViewById(R.id.etCashReceived);
		final EditText transNo = (EditText) dialog.findViewById(R.id.etTransactionNum);
		final TextView billAmount = (TextView) dialog.findViewById(R.id.tvBillAmount);
		final TextView balanceAmount = (TextView) dialog.findViewById(R.id.tvBalanceAmount);
		final TextView cashGiven = (TextView) dialog.findViewById(R.id.tvCashGiven);
		final TextView head = (TextView) dialog.findViewById(R.id.tvHeadertext);
		final LinearLayout cash = (LinearLayout) dialog.findViewById(R.id.llCash);
		LinearLayout creditCard = (LinearLayout) dialog.findViewById(R.id.llCreditCard);
		LinearLayout debitCard = (LinearLayout) dialog.findViewById(R.id.lldebitCard);
		LinearLayout patym = (LinearLayout) dialog.findViewById(R.id.llPatym);
		final LinearLayout cashOption = (LinearLayout) dialog.findViewById(R.id.llCashOption);
		final LinearLayout billLayout = (LinearLayout) dialog.findViewById(R.id.llBillAmount);
		final LinearLayout balanceLayout = (LinearLayout) dialog.findViewById(R.id.llBalanceAmount);
		final LinearLayout cashGivenLayout = (LinearLayout) dialog.findViewById(R.id.llCashGiven);
		final LinearLayout enterCash = (LinearLayout) dialog.findViewById(R.id.llEnterCash);
		final LinearLayout enterTransaction = (LinearLayout) dialog.findViewById(R.id.llEnterTransNo);
		final LinearLayout paymentOption = (LinearLayout) dialog.findViewById(R.id.llPaymentOptions);
		final Button submit = (Button) dialog.findViewById(R.id.btnSubmit);

		submit.setText("Submit");
		// Shows total after any coupon discount from showCouponCodes.
		billAmount.setText(""+total);
		// Cash shows the cash-received field; the two card buttons and patym show the
		// transaction-number field instead. Each one hides the tender choices.
		cash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cashPayment = true;
				cardPayment = false;
				debitCardPayment = false;
				upiPayment = false;
				paymentOption.setVisibility(View.GONE);
				cashOption.setVisibility(View.VISIBLE);
				enterCash.setVisibility(View.VISIBLE);
				enterTransaction.setVisibility(View.GONE);
				billLayout.setVisibility(View.VISIBLE);
				balanceLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
			}
		});

		creditCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cashPayment = false;
				cardPayment = true;
				debitCardPayment = false;
				upiPayment = false;
				paymentOption.setVisibility(View.GONE);
				cashOption.setVisibility(View.VISIBLE);
				enterCash.setVisibility(View.GONE);
				enterTransaction.setVisibility(View.VISIBLE);
				billLayout.setVisibility(View.VISIBLE);
				balanceLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
			}
		});

		debitCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cashPayment = false;
				cardPayment = false;
				debitCardPayment = true;
				upiPayment = false;
				paymentOption.setVisibility(View.GONE);
				cashOption.setVisibility(View.VISIBLE);
				enterCash.setVisibility(View.GONE);
				enterTransaction.setVisibility(View.VISIBLE);
				billLayout.setVisibility(View.VISIBLE);
				balanceLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
			}
		});

		patym.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cashPayment = false;
				cardPayment = false;
				debitCardPayment = false;
				upiPayment = true;
				paymentOption.setVisibility(View.GONE);
				cashOption.setVisibility(View.VISIBLE);
				enterCash.setVisibility(View.GONE);
				enterTransaction.setVisibility(View.VISIBLE);
				billLayout.setVisibility(View.VISIBLE);
				balanceLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cashPayment||cardPayment||debitCardPayment||upiPayment){
					// The button label itself is the stage marker, so it must read exactly "Print
					// Bill", ignoring case, for printing to start.
					if(submit.getText().toString().equalsIgnoreCase("Print Bill")){
						if(printerIp!=null) {
							// A new task is created for each print. setHost repeats the
							// constructor's host and the fixed port before execute starts the
							// background connect.
							printerTask = new PrinterTask(printerIp, getActivity());
							printerTask.setHost(printerIp);
							printerTask.execute();
						}
						dialog.dismiss();
					} else{
						// Only cash is checked against the bill; for card, debit card or upi the
						// transaction-number field is not read before moving to the print stage.
						if(cashPayment==true) {
							if(cashReceived.getText().toString().equalsIgnoreCase("")){
								Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
							} else {
								try {
									// balance = cash received − total. For example, 500 against
									// 450 gives 50.0. Text that is not a number shows a toast and
									// leaves the stage unchanged.
									balance = Double.parseDouble(cashReceived.getText().toString().trim())-total;
								} catch (NumberFormatException e) {
									Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
									return;
								}
								// Exact payment, where balance is 0, is accepted. For example, 400
								// against 450 gives −50, stays at "Submit" and shows a toast.
								if(balance>=0){
							submit.setText("Print Bill");
							cash.setVisibility(View.GONE);
							cashOption.setVisibility(View.VISIBLE);
							billLayout.setVisibility(View.GONE);
							balanceLayout.setVisibility(View.VISIBLE);
							cashGivenLayout.setVisibility(View.VISIBLE);
							cashGiven.setText(""+cashReceived.getText().toString());
							enterCash.setVisibility(View.GONE);
							enterTransaction.setVisibility(View.GONE);
							balanceAmount.setText(""+balance);
								}else{
									submit.setText("Submit");
									Toast.makeText(getActivity(), "Please enter amount greater than bill amount", Toast.LENGTH_SHORT).show();
								}
							}


						} else{
							// Non-cash tenders go straight to the print stage and show the bill
							// amount again.
							submit.setText("Print Bill");
							cash.setVisibility(View.GONE);
							cashOption.setVisibility(View.VISIBLE);
							billLayout.setVisibility(View.VISIBLE);
							balanceLayout.setVisibility(View.GONE);
							cashGivenLayout.setVisibility(View.GONE);
							enterCash.setVisibility(View.GONE);
							enterTransaction.setVisibility(View.GONE);
							billAmount.setText(""+total);
						}
					}
				} else{
					// Submit does nothing until one of the four tender buttons has been pressed.
					Toast.makeText(getActivity(), "Please select any of the payment options", Toast.LENGTH_SHORT).show();
				}
			}
		});


		dialog.show();
	}

	/**
	 * Offers the eligible promos before payment. Next applies the chosen promo to total and stores
	 * it in discount; Skip goes on with no change. Both lead to showPaymentOptions.
	 */
	public void showCouponCodes() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		dialog.setContentView(R.layout.popup_couponcodes);

		WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
		lp1.copyFrom(dialog.getWindow().getAttributes());
		lp1.width = DisplayConfig.width / 2;
		lp1.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp1);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		 Button next = (Button) dialog.findViewById(R.id.btnNext);
		 Button skip = (Button) dialog.findViewById(R.id.btnSkip);
		final TextView promoName = (TextView) dialog.findViewById(R.id.tvPromoName);
		final LinearLayout codes = (LinearLayout) dialog.findViewById(R.id.llCouponCodes);
		// Clears any selection left from an earlier checkout, so Next needs a fresh pick each time
		// this dialog opens.
		selectedPromoId = 0;
		selectedPromoIndex = 0;

		 codes.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // The picker opens only when the promos fetched at checkout are non-empty.
				 if(promos.size()>0){
					 showPromoPicker(promos,promoName);
				 }
			 }
		 });
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a selected id above zero counts as a choice.
				if(selectedPromoId>0){
					// The promo applies only when total is strictly above minAmount. For example,
					// with minAmount 500, a total of exactly 500 gets no discount but still goes
					// on to payment.
					if(total>Double.parseDouble(promos.get(selectedPromoIndex).minAmount)) {
						if (promos.get(selectedPromoIndex).type.equalsIgnoreCase("Y")) {
							// Type "Y" is a flat amount off the bill: value 50 on 600 leaves 550.
							discount = Double.parseDouble(promos.get(selectedPromoIndex).value);
							total = total - discount;
						} else if (promos.get(selectedPromoIndex).type.equalsIgnoreCase("N")) {
							// Type "N" is a percentage capped by maxDiscount. For example, 10% of
							// 1000 is 100, and with maxDiscount 50 the discount becomes 50,
							// leaving 950.
							discount = total * (StringUtils.toDouble(promos.get(selectedPromoIndex).value)/100f);
							if(!(discount<=StringUtils.toDouble(promos.get(selectedPromoIndex).maxDiscount))){
								discount = StringUtils.toDouble(promos.get(selectedPromoIndex).maxDiscount);
							}
							total = total - discount;
						}
					}
					// total has been lowered in place here. A later recalculateTotals, such as
					// after a quantity change, rebuilds total from the cart without this discount,
					// though the discount field keeps its value.
					showPaymentOptions();
					dialog.dismiss();
				} else{
					Toast.makeText(getActivity(), "Please select a promo code to proceed further", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Skipping leaves discount at its current value, which printBill resets to 0 after each
		// bill.
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showPaymentOptions();
			}
		});

		dialog.show();
	}

	/**
	 * Looks up the scanner view in the current layout again, registers this fragment as its result
	 * handler, and calls its a() method in the same order as onCreateView.
	 */
	public void restartScanner() {

		scannerView = (ZXingScannerView) rootLayout.findViewById(R.id.zsvScanner);
		scannerView.setResultHandler(this);
		scannerView.a();


	}

	/**
	 * Rebuilds the bill figures from the cart and writes them to the totals bar. For example,
	 * lines of 2 × 180 and 1 × 50 give total 410.00, quantity 3 and 2 items. Any price or
	 * discountPerUnit that Double.parseDouble cannot read throws from here.
	 */
	public void recalculateTotals(){
		totalQty = 0;
		total = 0;
		totalDiscount = 0;
		for(int i=0;i<scannedItems.size();i++){
			totalQty = totalQty + scannedItems.get(i).quantity;
			// Adds discountPerUnit once per line, whatever the quantity.
			totalDiscount = totalDiscount + Double.parseDouble(scannedItems.get(i).discountPerUnit);
			// Uses the line's current price, which may already carry a promo, not the mrp.
			total = total+(scannedItems.get(i).quantity*Double.parseDouble(scannedItems.get(i).price));
		}
		// The leading spaces and two-decimal format match the other writes to these views.
		totalText.setText("  "+String.format("%.2f",total));
		totalItemsText.setText("  "+scannedItems.size());
		totalQtyText.setText("  "+totalQty);
	}


	/**
	 * Customer dialog with two modes. "start" only records a phone number for the new tab. "end"
	 * is opened by onPrinterConnected: it pre-fills the saved phone, and on submit it stores the
	 * customer details, creates a bill number, saves the sale and prints.
	 */
	public void showCustomerDetails(final String action) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Keeps the soft keyboard hidden when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.setContentView(R.layout.popup_customerdetails);

		WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
		lp1.copyFrom(dialog.getWindow().getAttributes());
		lp1.width = DisplayConfig.width / 2;
		lp1.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp1);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);


		final EditText name = (EditText) dialog.findViewById(R.id.etCustomerName);
		final EditText phone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
		final EditText cashReceevd = (EditText) dialog.findViewById(R.id.etCashTendered);
		final EditText billerName = (EditText) dialog.findViewById(R.id.etBillerName);
		final Button submit = (Button) dialog.findViewById(R.id.btnPrint);
		Button cancel = (Button) dialog.findViewById(R.id.btnCancel);

		// Both modes leave only the phone field visible; "start" also relabels the button
		// "Submit", while "end" keeps the layout's own label.
		if(action!=null && action.equalsIgnoreCase("start")){
			name.setVisibility(View.GONE);
			cashReceevd.setVisibility(View.GONE);
			billerName.setVisibility(View.GONE);
			submit.setText("Submit");
		} else if(action!=null && action.equalsIgnoreCase("end")){
			name.setVisibility(View.GONE);
			cashReceevd.setVisibility(View.GONE);
			billerName.setVisibility(View.GONE);
			// The phone typed at "start" is shown again so the cashier does not have to re-enter
			// it.
			if(!customerPhone.equalsIgnoreCase("")){
				phone.setText(customerPhone);
			}
		}

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before any saving or printing starts.
				dialog.dismiss();
				if(action!=null && action.equalsIgnoreCase("start")) {
					customerPhone = phone.getText().toString();
				} else{
							customerPhone = phone.getText().toString();
							// Without a live printer task the sale is neither saved nor printed;
							// only an alert is shown.
							if(printerTask==null){
								showAlertDialog(getActivity(),"Alert!","Printer not connected.","Ok","","");
								return;
							}
							customerName = name.getText().toString();
							customerPhone = phone.getText().toString();
							ScannerFragment2.this.billerName = billerName.getText().toString();
							// cashTendered is parsed only when the field is non-empty; text that
							// is not a number would throw from Double.parseDouble.
							if(!cashReceevd.getText().toString().equalsIgnoreCase("")){
								cashTendered = Double.parseDouble(cashReceevd.getText().toString());
							}
							// The bill number comes from DateUtils.currentTimestampId and is
							// passed as both of the first two insertSale arguments.
							billNo = DateUtils.currentTimestampId();
							PosDataAccess dataBase = new PosDataAccess();
							// The sale is saved before printing, with total sent in both amount
							// positions, along with totalDiscount, the coupon discount and
							// subTotal. subTotal is still 0 at this point, since printBill
							// computes it afterwards.
							dataBase.insertSale(billNo,billNo,customerName,customerPhone,""+total,""+totalDiscount,""+total,scannedItems,scannedItems.size(),totalQty,discount,subTotal);
				// printBill clears the cart and totals after writing, so it must run after
				// insertSale has read them.
				printBill();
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

	@Override
	public void onResume() {
		super.onResume();
		// Register ourselves as a handler for scan results.
		scannerView.a(this);
	}

	/**
	 * Calls the scanner view's b() and c() while the fragment is paused; the null check covers a
	 * pause before onCreateView has run.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (scannerView != null) {
			scannerView.b();
			scannerView.c();
		}
	}

	/**
	 * ProgressRunnable touches a dialog, so it is posted to the UI thread; this lets PrinterTask
	 * call it from its callbacks.
	 */
	public void showProgress(String message) {
		getActivity().runOnUiThread(new ScannerFragment2.ProgressRunnable(message, ""));
	}

	/**
	 * Looks up a code given from outside the dialogs, with the same handling as showBarcodeEntry.
	 * A null code is ignored; one match is added, several open the picker, and none shows a toast.
	 */
	public void searchBarcode(final String str){
		if(str!=null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final ArrayList<Product2> list = new PosDataAccess().getProductByCode(str);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (list != null && list.size() > 0) {
								if (list.size() == 1) {
									addScannedItem(list.get(0));
								} else {
									showProductSearch(list);
								}
							} else {
								Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Calls the scanner view's b() and drops any printer connection, so printing after the
	 * fragment comes back needs a new PrinterTask.
	 */
	@Override
	public void onStop() {
		super.onStop();
		scannerView.b();
		// A failed disconnect is only logged; printerTask stays set in that case, because the line
		// clearing it is skipped.
		if(printerTask!=null){
			try{
				printerTask.disconnect();
				printerTask = null;
			}catch (Exception e){
				e.printStackTrace();

			}

		}
	}

	public void switchFlashlight(View view) {
	}



}
