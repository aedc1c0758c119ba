/*
 * Runs one billing tab of a point-of-sale screen: camera or typed barcodes are matched to
 * products, each match is priced with any sale promo, and the bill lines are listed with running
 * totals. Checkout fetches promos eligible for the current total, optionally applies one, takes a
 * payment mode, then connects to the receipt printer through PrinterTask in the background. A
 * successful connection reopens the customer dialog in end mode, which records the sale, prints
 * the receipt and resets the bill. The item list, the totals and the printer writer are fields
 * shared by these steps, so the order of calls matters.
 */
package com.obdarix.pos.teatime.billing;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class ScannerFragment4 extends Fragment implements ZXingScannerView.ResultHandler {
	/**
	 * Line items of the current bill. Each scan or pick adds one entry, and a re-added product
	 * replaces its earlier entry. printBill clears the list after printing. ItemAdapter is built
	 * over this same list object, so deletes and quantity edits made in the rows change the bill
	 * directly.
	 */
	public ArrayList<Product2> scannedItems=null;
	/**
	 * This fragment registers itself as the view's result handler, so decoded barcodes arrive in
	 * handleResult.
	 */
	public ZXingScannerView scannerView;
	
	private ListView itemsListView;
	/**
	 * Catalogue that handleResult searches by barcode. The background thread in loadItems replaces
	 * it with a new list, so scans made before that assignment search the empty list created in
	 * onCreateView and find no match.
	 */
	private ArrayList<Product2> products;
	private TextView noDataView;
	private TextView checkOutView;
	private TextView totalView;
	private Button scanButton;
	private ItemAdapter itemAdapter;
	/**
	 * Being static, the field is shared by every instance and holds the view from whichever
	 * fragment ran onCreateView last.
	 */
	public static EditText searchField;
	private Button flashlightButton;
	private Button enterCodeButton;
	private RelativeLayout backLayout;
	private TextView totalItemsView;
	private TextView totalQtyView;
	/**
	 * Created by ProgressRunnable and cleared by dismissProgress. Both run on the UI thread
	 * through runOnUiThread, so the field is only touched there.
	 */
	private ProgressDialog progressDialog;
	private RelativeLayout rootLayout;
	private com.obdarix.pos.teatime.api.Preferences preferences;
	/**
	 * Writer to the connected printer, stored by onPrinterConnected. printBill sends every receipt
	 * line through it and reads its error flag at the end.
	 */
	private PrintWriter printWriter;
	private Socket socket;
	/**
	 * Host handed to PrinterTask when Print Bill is pressed; the port is fixed inside PrinterTask.
	 */
	String printerIp="10.0.0.254";
	/**
	 * Set when a connection attempt starts. onPrinterFailed, the back button and v() set it back
	 * to null. The end-mode customer dialog refuses to save or print while it is null.
	 */
	PrinterTask printerTask=null;
	private String printerHost="";
	/**
	 * Bill amounts. subTotal is summed from mrp inside printBill. totalAmount is summed from
	 * salesPrice in recalculateTotals and then reduced by any promo in showCouponCodes.
	 * discountAmount is set only by that promo step. balanceAmount is cash received minus
	 * totalAmount.
	 */
	private double subTotal=0.00;
	private double gstAmount=0.00;
	private double discountAmount=0.00;
	private double totalAmount=0.00;
	private double cashTendered=0.00;
	private double balanceAmount=0.00;
	/**
	 * Filled by recalculateTotals, passed to insertSale, and reset to zero after printing.
	 */
	int totalQty=0;
	double totalMrp=0.00;
	/**
	 * Captured by showCustomerDetails and printed in the receipt header. billNumber is generated
	 * from the current timestamp when the sale is saved.
	 */
	private String customerName="";
	private String customerPhone="";
	private String state="Karnataka";
	private String billNumber="";
	private String billerName="";
	/**
	 * Promos eligible for the current total, fetched again on each checkout. showPromoPicker lists
	 * them, and selectedPromoIndex points into this list.
	 */
	private ArrayList<Promo> promoCodes=new ArrayList<Promo>();
	/**
	 * Reset to zero whenever showCouponCodes opens. The Next button treats zero as "no promo
	 * chosen", so only a positive id is ever applied.
	 */
	private int selectedPromoId=0;
	private int selectedPromoIndex=0;
	/**
	 * Set while an item is merged into the bill. duplicateFound triggers the already-scanned alert
	 * after the old entry has been replaced.
	 */
	private boolean itemFound=false;
	private boolean duplicateFound=false;
	private boolean hasPendingScan=false;
	private boolean printPending=false;
	private ImageView deleteTabView;
	/**
	 * Each payment option click sets its own flag and clears the other three, so at most one is
	 * true. The Submit button does nothing but show a toast while all four are false.
	 */
	boolean cashPayment=false;
	boolean cardPayment=false;
	boolean debitCardPayment=false;
	boolean paytmPayment=false;
	

	/**
	 * Adds a product chosen by manual entry or from the search popup. A worker thread looks up the
	 * item's sale promo by itemCode, and the UI thread then prices the passed object itself and
	 * stores it, unlike handleResult, which prices a copy. An earlier entry with the same id is
	 * removed, the item is appended, the adapter is rebuilt and the totals are recomputed.
	 */
	private void addScannedItem(final Product2 item)
	{
		duplicateFound=false;
		itemFound=true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Promo promoRef = new PosDataAccess().getSaleItems(item.itemCode);
				// Pricing and list changes go back to the UI thread because they touch views and
				// scannedItems, which the adapter reads while drawing.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						double salesPrice=0.00;
						double discountValue=0.00;
						// With no promo, or an expired one (expired other than N), salesPrice and
						// discount stay as the database supplied them. A live promo whose
						// flatDiscount is neither Y nor N writes 0.0 into both.
						if(promoRef!=null){
							if(promoRef.expired.equalsIgnoreCase("N")){
								// Flat promo: value is an amount. Example: mrp 150 with value 25
								// gives discount 25.0 and salesPrice 125.0.
								if(promoRef.flatDiscount.equalsIgnoreCase("Y")){
									discountValue=StringUtils.toDouble(promoRef.value);
									salesPrice=StringUtils.toDouble(item.mrp)-discountValue;
								}
								else if(promoRef.flatDiscount.equalsIgnoreCase("N")){
									// Percentage promo: value is a percent of mrp. Example: mrp
									// 150 with value 20 gives discount 30.0 and salesPrice 120.0.
									discountValue=StringUtils.toDouble(item.mrp)*(StringUtils.toDouble(promoRef.value)/100);
									salesPrice=StringUtils.toDouble(item.mrp)-discountValue;
								}
								// Stored as text by string concatenation, so the values keep the
								// raw double form, for example 120.0 rather than 120.00.
								item.salesPrice=""+salesPrice;
								item.discount=""+discountValue;
							}
						}
						// Matching is by product id here. Removing the earlier entry and then
						// appending moves a re-added product to the end of the list instead of
						// raising its quantity.
						if(scannedItems.size()>0) {
							for (int i = 0; i < scannedItems.size(); i++) {
								if (scannedItems.get(i).id == item.id) {
									itemFound=true;
									duplicateFound=true;
									scannedItems.remove(i);
								}
							}
						}
						scannedItems.add(item);
						if(duplicateFound){
							// The alert only informs the cashier; the replacement has already
							// happened by this point.
							showAlertDialog(getActivity(),"Alert!","This item is already scanned.","Ok","","");
						}
						if(scannedItems.size()>0)
						{
							itemsListView.setVisibility(View.VISIBLE);
							noDataView.setVisibility(View.GONE);
							// A new ItemAdapter over the same scannedItems list is set on every
							// add, instead of notifying the old adapter.
							itemAdapter=new ItemAdapter(getActivity(),scannedItems);
							itemsListView.setAdapter(itemAdapter);
							recalculateTotals();
						} else {
							totalView.setText("  "+String.format("%.2f", totalAmount));
							itemsListView.setVisibility(View.GONE);
							noDataView.setVisibility(View.VISIBLE);
						}
						if(!itemFound)
							Toast.makeText(getActivity(),"Invalid Barcode Scan",Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
	/**
	 * Clears both lists, then refills them on a worker thread by assigning new lists from
	 * PosDataAccess. Nothing waits for that thread. The promo query uses totalAmount as it is when
	 * the thread runs, which is zero on the first call from onCreateView.
	 */
	private void loadItems() {
		products.clear();
		promoCodes.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				products=new PosDataAccess().getProductsWithItems();
				promoCodes=new PosDataAccess().getEligiblePromos(totalAmount);
			}
		}).start();
	}
	/**
	 * Asks the package manager whether the device reports a camera flash; onCreateView hides the
	 * flashlight button when it does not.
	 */
	private boolean hasFlashlight() {
		return getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/**
	 * Builds the tab: registers the scanner handler, creates the empty lists, starts loadItems,
	 * binds the views and click handlers, then opens the customer dialog in start mode so a phone
	 * number is asked for before scanning. The lists must exist before loadItems runs, because
	 * loadItems clears them first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflated with a null parent, which is why full-size layout params are set on the root
		// before it is returned.
		rootLayout=(RelativeLayout)inflater.inflate(R.layout.scanner_layout, null);
		scannerView=(ZXingScannerView)rootLayout.findViewById(R.id.zsvScanner);
		scannerView.setResultHandler(this);

		scannerView.a();
		products=new ArrayList<Product2>();
		scannedItems=new ArrayList<Product2>();
		// Used only by printBill, to read the user name for the receipt footer.
		preferences=new com.obdarix.pos.teatime.api.Preferences(getActivity());
		loadItems();
		itemsListView=(ListView) rootLayout.findViewById(R.id.lvItemsList);
		scanButton=(Button)rootLayout.findViewById(R.id.btnScanQR);
		searchField=(EditText)rootLayout.findViewById(R.id.etSearch);
		noDataView=(TextView)rootLayout.findViewById(R.id.tvNodata);
		checkOutView=(TextView)rootLayout.findViewById(R.id.tvCheckOut);
		totalView=(TextView)rootLayout.findViewById(R.id.tvTotal);
		totalItemsView=(TextView)rootLayout.findViewById(R.id.tvTotalItems);
		totalQtyView=(TextView)rootLayout.findViewById(R.id.tvTotalQty);
		flashlightButton=(Button)rootLayout.findViewById(R.id.switch_flashlight);
		enterCodeButton=(Button)rootLayout.findViewById(R.id.btnEnterCode);
		deleteTabView=(ImageView)rootLayout.findViewById(R.id.ivDeleteTab);
		backLayout=(RelativeLayout)rootLayout.findViewById(R.id.rlBack);
		if(!hasFlashlight()) {
			flashlightButton.setVisibility(View.GONE);
		}
		// Shows the raw double, for example 0.0, until recalculateTotals switches the view to
		// two-decimal format.
		totalView.setText(""+totalAmount);
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the printer socket before leaving. FLAG_ACTIVITY_CLEAR_TOP brings an
				// existing OptionsActivity to the front and closes the activities above it in the
				// task.
				if(printerTask!=null){
					try{
						printerTask.disconnect();
						printerTask=null;
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				Intent options=new Intent(getActivity(), OptionsActivity.class);
				options.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(options);
			}
		});
		checkOutView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checkout fetches promos for the current totalAmount on a worker thread. Back on
				// the UI thread it offers coupons when any exist, otherwise goes straight to
				// payment. An empty bill gets an alert instead.
				promoCodes.clear();
				new Thread(new Runnable() {
					@Override
					public void run() {
						promoCodes=new PosDataAccess().getEligiblePromos(totalAmount);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(scannedItems!=null && scannedItems.size()>0){
									if(promoCodes!=null && promoCodes.size()>0){
										showCouponCodes();
									}else{
										showPaymentOptions();
									}
								}else{
									showAlertDialog(getActivity(),"Alert!","Please scan at least one item barcode.","Ok","","");
								}
							}
						});
					}
				}).start();
			}
		});
		deleteTabView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When exactly one tab remains, the whole tab activity is replaced by
				// OptionsActivity; otherwise only the current tab is removed.
				if(((ActivityDynamicTabs)getActivity()).tabsAdapter.getCount()>0 && ((ActivityDynamicTabs)getActivity()).tabsAdapter.getCount()==1){
					Intent options = new Intent(getActivity(), OptionsActivity.class);
					startActivity(options);
					getActivity().finish();
				}
				else{
					((ActivityDynamicTabs)getActivity()).removeCurrentTab();
				}
			}
		});
		// Start mode only stores the phone number typed; it never saves or prints.
		showCustomerDetails("start");
		enterCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBarcodeEntry();
			}
		});
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return rootLayout;
	}
	/**
	 * Fixes a string to exactly n characters for the fixed-width receipt: longer text is cut,
	 * shorter text gets trailing spaces. Example: padRight("Tea", 6) gives "Tea   " and
	 * padRight("Masala Chai", 6) gives "Masala". A null s throws NullPointerException.
	 */
	public String padRight(String s, int n) {
		if(s.length() >= n)
			s=s.substring(0,n);
		else{
			int nPad=n-s.length();
			for(int i=0;i<nPad;i++)
				s=s+" ";
		}
		return s;
	}
	/**
	 * Shows a non-cancellable message dialog half the screen wide. An empty okBtn or cancelBtn
	 * label hides that button. Only the OK button reads action: with "printsuccess" and a single
	 * tab, it replaces the tab activity with OptionsActivity; with more tabs, it removes the
	 * tabLayout child at the pager's current index. Any other action just dismisses.
	 */
	public void showAlertDialog(Context context,String title,String description,String okBtn,String cancelBtn, final String action)
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
		lp2.copyFrom(dialog.getWindow().getAttributes());
		// Every dialog in this class is sized the same way: half of DisplayConfig.screenWidth
		// wide, with the height wrapping its content.
		lp2.width = DisplayConfig.screenWidth / 2;
		lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp2);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		TextView titleText=(TextView) dialog.findViewById(R.id.tvTitle);
		TextView descText=(TextView) dialog.findViewById(R.id.tvDesc);
		TextView okBtnText=(TextView) dialog.findViewById(R.id.tvOk);
		TextView cancelBtnText=(TextView) dialog.findViewById(R.id.tvCancel);
		titleText.setText(title);
		descText.setText(description);
		if(!okBtn.equalsIgnoreCase("")){
			okBtnText.setVisibility(View.VISIBLE);
			okBtnText.setText(okBtn);
		} else
			okBtnText.setVisibility(View.GONE);

		if(!cancelBtn.equalsIgnoreCase("")){
			cancelBtnText.setVisibility(View.VISIBLE);
			cancelBtnText.setText(cancelBtn);
		} else
			cancelBtnText.setVisibility(View.GONE);

		okBtnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(action.equalsIgnoreCase("printsuccess")){
					if(((ActivityDynamicTabs)getActivity()).tabsAdapter.getCount()>0 && ((ActivityDynamicTabs)getActivity()).tabsAdapter.getCount()==1){
						Intent options = new Intent(getActivity(), OptionsActivity.class);
						startActivity(options);
						getActivity().finish();
					}
					else{
						((ActivityDynamicTabs)getActivity()).tabLayout.removeViewAt(((ActivityDynamicTabs)getActivity()).viewPager.getCurrentItem());
					}
				}
				dialog.dismiss();
			}
		});
		cancelBtnText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if (!dialog.isShowing())
			dialog.show();
	}
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		d(true);
	}

	/**
	 * Receives each decoded barcode from the scanner. The text is compared case-insensitively with
	 * each catalogue barcode. The first match is copied field by field into a new Product2, and
	 * the copy is priced and merged the same way as in addScannedItem, except that duplicates are
	 * matched by barcode. A barcode with no match changes nothing.
	 */
	@Override
	public void handleResult(Result result) {
		Log.e("handler", result.getText());
		Log.e("handler", result.d().toString());
		// Resumed before the lookup so the next barcode can be read while this one is processed.
		scannerView.resumeCameraPreview(this);
		for(int j=0; j<products.size(); j++)
		{
			if(products.get(j).barcode.equalsIgnoreCase(result.getText())){
				itemFound=true;duplicateFound=false;
				// A copy is used so that the shared catalogue entry keeps its original salesPrice
				// when a promo rewrites the price below.
				final Product2 item=new Product2();
				item.name=products.get(j).name;
				item.hsnCode=products.get(j).hsnCode;
				item.salesPrice=products.get(j).salesPrice;
				item.mrp=products.get(j).mrp;
				item.id=products.get(j).id;
				item.listPrice=products.get(j).listPrice;
				item.brand=products.get(j).brand;
				item.barcode=products.get(j).barcode;
				item.category=products.get(j).category;
				item.productCode=products.get(j).productCode;
				item.cgst=products.get(j).cgst;
				item.sgst=products.get(j).sgst;
				item.imageUrl=products.get(j).imageUrl;
				item.itemCode=products.get(j).itemCode;
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Promo promoRef = new PosDataAccess().getSaleItems(item.itemCode);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								double salesPrice=0.00;
								double discountValue=0.00;
								if(promoRef!=null){
									if(promoRef.expired.equalsIgnoreCase("N")){
										if(promoRef.flatDiscount.equalsIgnoreCase("Y")){
											discountValue=StringUtils.toDouble(promoRef.value);
											salesPrice=StringUtils.toDouble(item.mrp)-discountValue;
										}
										else if(promoRef.flatDiscount.equalsIgnoreCase("N")){
											discountValue=StringUtils.toDouble(item.mrp)*(StringUtils.toDouble(promoRef.value)/100);
											salesPrice=StringUtils.toDouble(item.mrp)-discountValue;
										}
										item.salesPrice=""+salesPrice;
										item.discount=""+discountValue;
									}
								}
								if(scannedItems.size()>0) {
									for(int i=0;i<scannedItems.size();i++) {
										// Duplicates are matched by barcode here, whereas
										// addScannedItem compares ids.
										if (scannedItems.get(i).barcode.equalsIgnoreCase(item.barcode)) {
											itemFound=true;
											duplicateFound=true;
											scannedItems.remove(i);
										}
									}
								}
								scannedItems.add(item);
								if(duplicateFound){
									showAlertDialog(getActivity(),"Alert!","This item is already scanned.","Ok","","");
								}
								if(scannedItems.size()>0)
								{
									itemsListView.setVisibility(View.VISIBLE);
									noDataView.setVisibility(View.GONE);
									itemAdapter=new ItemAdapter(getActivity(),scannedItems);
									itemsListView.setAdapter(itemAdapter);
									recalculateTotals();
								} else {
									totalView.setText("  " + String.format("%.2f", totalAmount));
									itemsListView.setVisibility(View.GONE);
									noDataView.setVisibility(View.VISIBLE);
								}
								if(!itemFound)
									Toast.makeText(getActivity(),"Invalid Barcode Scan",Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
				// Only the first catalogue entry with this barcode is used.
				break;
			}
		}
	}
	/**
	 * Called from PrinterTask on the UI thread after a successful connect. It keeps the writer and
	 * socket that printBill will use, then reopens the customer dialog in end mode, whose button
	 * saves the sale and prints.
	 */
	public void onPrinterConnected(String message, Socket socket,String address, int port, PrintWriter printWriter) {
		printerHost=address;
		this.printWriter = printWriter;
		this.socket=socket;
		Log.i("PrintWriter",""+printWriter);
		Log.i("SocketOut",socket+"'");
		showCustomerDetails("end");
	}
	/**
	 * Lets the cashier choose among several products returned for one typed code. Tapping a row
	 * passes that product to addScannedItem and closes the popup. The search field and close
	 * control are hidden, so the popup closes only by picking a row or by pressing back.
	 */
	public void showProductSearch(final ArrayList<Product2> productsInfo){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_productssearch);
		WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
		lp2.copyFrom(dialog.getWindow().getAttributes());
		lp2.width = DisplayConfig.screenWidth / 2;
		lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp2);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		LinearLayout closeLayout=(LinearLayout)dialog.findViewById(R.id.llClose);
		ListView itemsListView=(ListView)dialog.findViewById(R.id.lvItemsSearch);
		final TextView titleText=(TextView)dialog.findViewById(R.id.tvTitle);
		final EditText searchField=(EditText)dialog.findViewById(R.id.etSearch);
		LinearLayout searchLayout=(LinearLayout)dialog.findViewById(R.id.llSearch);
		searchLayout.setVisibility(View.VISIBLE);
		itemsListView.setAdapter(new ProductSelectAdapter(getActivity(),productsInfo));
		searchField.setVisibility(View.GONE);
		closeLayout.setVisibility(View.GONE);
		searchField.setHint(getResources().getString(R.string.text_searchproduct));
		titleText.setText(getResources().getString(R.string.text_selectproduct));
		closeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchField.setText("");
				dialog.dismiss();
			}
		});

		itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) {
				// The row position indexes productsInfo directly, because the adapter was built
				// over that list.
				Product2 item=productsInfo.get(position);
				addScannedItem(item);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
    /**
     * Asks YES or NO before removing one bill line. YES removes the entry at position from the
     * adapter's list, which is scannedItems itself, recomputes the totals, refreshes the adapter,
     * and switches to the no-data view once the bill is empty.
     */
    public void showDeleteConfirm(final ArrayList<Product2> productsInfo,final int position){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
		WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
		lp2.copyFrom(dialog.getWindow().getAttributes());
		lp2.width = DisplayConfig.screenWidth / 2;
		lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp2);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        TextView titleText=(TextView) dialog.findViewById(R.id.tvTitle);
        TextView descText=(TextView) dialog.findViewById(R.id.tvDesc);
        TextView okBtnText=(TextView) dialog.findViewById(R.id.tvOk);
        TextView cancelBtnText=(TextView) dialog.findViewById(R.id.tvCancel);

        titleText.setText("Alert!");
        descText.setText("Are you sure,you want to delete this item?");
		cancelBtnText.setText("NO");
		okBtnText.setText("YES");

        okBtnText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				dialog.dismiss();
				// The removal must come before recalculateTotals so the new totals leave out the
				// deleted line.
				productsInfo.remove(position);
				recalculateTotals();
				itemAdapter.notifyDataSetChanged();
				if(productsInfo.size()==0){
					itemsListView.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
				}
				else{
					itemsListView.setVisibility(View.VISIBLE);
					noDataView.setVisibility(View.GONE);
				}
            }
        });
        cancelBtnText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				dialog.dismiss();
            }
        });
        dialog.show();
	}
	/**
	 * Lists promos in the shared search popup. Choosing one writes its name into the coupon
	 * dialog's label and records its id and list position, which the Next button in
	 * showCouponCodes reads. Here the parameter named products holds Promo entries.
	 */
	public void showPromoPicker(final ArrayList<Promo> products,final TextView promoNameView){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_productssearch);
		WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
		lp2.copyFrom(dialog.getWindow().getAttributes());
		lp2.width = DisplayConfig.screenWidth / 2;
		lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp2);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		LinearLayout closeLayout=(LinearLayout)dialog.findViewById(R.id.llClose);
		ListView itemsListView=(ListView)dialog.findViewById(R.id.lvItemsSearch);
		final TextView titleText=(TextView)dialog.findViewById(R.id.tvTitle);
		final EditText searchField=(EditText)dialog.findViewById(R.id.etSearch);
		LinearLayout searchLayout=(LinearLayout)dialog.findViewById(R.id.llSearch);
		searchLayout.setVisibility(View.VISIBLE);
		itemsListView.setAdapter(new SelectableProductAdapter(getActivity(),products));
		searchField.setVisibility(View.GONE);
		searchField.setHint(getResources().getString(R.string.text_searchproduct));
		titleText.setText(getResources().getString(R.string.text_selectproduct));
		closeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchField.setText("");
				dialog.dismiss();
			}
		});

		itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) {
				promoNameView.setText(products.get(position).name);
				selectedPromoId=products.get(position).id;
				// The index points into promoCodes, because showCouponCodes passes that list here.
				selectedPromoIndex=position;
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Streams the receipt to the printer through printerTask.sendText and the stored printWriter,
	 * then reports the outcome and resets the bill. onPrinterConnected must have stored
	 * printWriter first. Item rows are built from fixed widths: name 17, HSN 6, quantity 3 and two
	 * amounts of 8, joined by single spaces, which gives 46 characters against the 47-character
	 * rule line.
	 */
	public void printBill(){
		if(printerTask!=null){
			String newLine=new String(new byte[]{10,10});
	  		String initpos=new String(new byte[]{0x08,0x3,0x6});
	  		new String(new byte[]{1});
	  		new String(new byte[]{2});
			printerTask.sendText(initpos, printWriter);
			String strName="             Example Retail Store              \n";
			String address="         12, Sample Layout, Main Road,         \n";
			String address2="             SAMPLE CITY - 000000              ";
			printerTask.sendText(strName+address+address2, printWriter);
			printerTask.sendText(newLine,printWriter);
			String gst="GSTIN: 00AAAAA0000A0Z0           PH #0000000000";
			printerTask.sendText(gst, printWriter);
			printerTask.sendText(newLine,printWriter);
			String phone="                    Invoice                    ";
			printerTask.sendText(phone, printWriter);
			// padRight on an empty string gives 47 spaces; replacing them with dashes produces the
			// rule line used between sections.
			String line=padRight("",47)+"\n";
			printerTask.sendText(line.replace(" ","-"), printWriter);
			// Name, phone and state are cut or padded to 14 characters and the bill number to 13,
			// so the right-hand column starts at the same place on all three lines.
			printerTask.sendText("Name  : "+padRight(customerName,14)+" Bill No : "+padRight(billNumber,13)+"\n"+
					"Mobile: "+padRight(customerPhone,14)+" Date    : "+DateUtils.currentDate()+"\n"+
					"Add   : "+padRight(state,14)+" Time    : "+DateUtils.currentHourMinute()+"\n", printWriter);
			printerTask.sendText(line.replace(" ","-"), printWriter);
			printerTask.sendText("      ITEM           HSN  QTY   RATE    AMOUNT\n", printWriter);
			printerTask.sendText(line.replace(" ","-"), printWriter);
			for(int i=0;i<scannedItems.size();i++)
			{
				// subTotal adds quantity times mrp for each line, so it is the gross before any
				// discount. Example: 2 at mrp 50.00 plus 1 at mrp 30.00 gives 130.00.
				subTotal=subTotal+(scannedItems.get(i).quantity*Double.parseDouble(scannedItems.get(i).mrp));
				String text="";
				// Lines with a positive discount print the amount as quantity times (mrp minus
				// discount), for example 2 × (50 − 5) = 90.00, and get an extra Discount row.
				// Other lines print quantity times mrp.
				if(!scannedItems.get(i).discount.equalsIgnoreCase("") && StringUtils.toDouble(scannedItems.get(i).discount)>0) {
					// The SGST row shows the rate, mrp less the SGST share, and the share itself.
					// Example: mrp 100 at 9 percent prints 91.0 and 9.0. These values are raw
					// doubles cut to 8 characters.
					text = padRight(scannedItems.get(i).name, 17) + " " + padHsn(scannedItems.get(i).hsnCode) + " " + padQuantity("" + scannedItems.get(i).quantity) + " " + padAmount(String.format("%.2f", Double.parseDouble(scannedItems.get(i).mrp)))
							+ " " + padAmount(String.format("%.2f", (scannedItems.get(i).quantity*Double.parseDouble(scannedItems.get(i).mrp))-(scannedItems.get(i).quantity*Double.parseDouble(scannedItems.get(i).discount))))
							+ "\nSGST      : " + padRight(scannedItems.get(i).sgst + "%", 5) + "    " + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) - StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100)), 8) + "    " + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst)/100)), 8)
							+ "\nCGST      : " + padRight(scannedItems.get(i).cgst + "%", 5) + "    " + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) - StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100)), 8) + "    " + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).cgst)/100)), 8)
							+ "\nDiscount  : " + padRight(scannedItems.get(i).discount, 5) + "\n";
				}
				else{
					text=padRight(scannedItems.get(i).name,17)+" "+padHsn(scannedItems.get(i).hsnCode)+" "+padQuantity(""+scannedItems.get(i).quantity)+" "+padAmount(String.format("%.2f",Double.parseDouble(scannedItems.get(i).mrp)))+" "+padAmount(String.format("%.2f",(scannedItems.get(i).quantity*Double.parseDouble(scannedItems.get(i).mrp))))
							+"\nSGST      : "+padRight(scannedItems.get(i).sgst+"%",5)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)-StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgst)/100)),8)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgst)/100)),8)
							+"\nCGST      : "+padRight(scannedItems.get(i).cgst+"%",5)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)-StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgst)/100)),8)+"    "+padRight(""+(StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).cgst)/100)),8)+"\n";

				}
				printerTask.sendText(text, printWriter);
			}
			printerTask.sendText(line.replace(" ","-"), printWriter);
			// Tot Items counts bill lines and Tot Qty sums quantities. The Discount shown is the
			// promo discount from showCouponCodes.
			printerTask.sendText("Tot Items : "+padRight(""+scannedItems.size(),5)+"       SubTotal :    "+String.format("%.2f",subTotal)+"\n"+
					"Tot Qty   : "+padRight(""+totalQty,5)+"       Discount :    "+String.format("%.2f",discountAmount)+"\n", printWriter);
			gstAmount=(subTotal/100)*18;
			printerTask.sendText(newLine, printWriter);
			// Printed total is subTotal minus the promo discount. Example: 130.00 − 10.00 =
			// 120.00.
			printerTask.sendText("                 TOTAL AMOUNT (Rs.)  " + String.format("%.2f", (subTotal - discountAmount)) + "\n", printWriter);
			printerTask.sendText(line.replace(" ", "-"), printWriter);
			// Reads the saved user name from Preferences; an empty string is printed when none is
			// stored.
			printerTask.sendText("User Name             : "+preferences.getString(Preferences.USER_NAME,"")+"\n",printWriter);
			printerTask.sendText(line.replace(" ","-"), printWriter);
			printerTask.sendText("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n",printWriter);
			printerTask.sendText("           Thank you !! Visit Again !!         ",printWriter);
			printerTask.sendText(newLine, printWriter);
			printerTask.sendText(newLine, printWriter);
			printerTask.sendText(newLine, printWriter);
			// PrintWriter methods do not throw IOException, so the writer's error flag, read by
			// checkError, is where a broken connection shows up. Both outcomes pass printsuccess,
			// so pressing OK closes the tab either way.
			if (printWriter.checkError()) {
				showAlertDialog(getActivity(),"Alert!","Printer not connected.","Ok","","printsuccess");
			} else {
				showAlertDialog(getActivity(),"Success!","Records saved and Printing done successfully.","Ok","","printsuccess");
			}
			// Clears the totals, the bill number and the item list so the tab can take the next
			// bill. printerTask is left in place, so the printer connection stays open.
			subTotal=0;
			totalAmount=0.00;
			gstAmount=0.00;
			subTotal=0.00;
			totalQty=0;
			totalMrp=0.00;
			discountAmount=0.00;
			billNumber="";
			totalItemsView.setText("0");
			totalQtyView.setText("0");
			totalView.setText("0.0");
			scannedItems.clear();
			itemsListView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
		else{
			showAlertDialog(getActivity(),"Alert!","Printing done Successful.","Ok","","");
		}
	}
	/**
	 * Reuses the customer-details layout as a manual barcode prompt: the name field becomes the
	 * barcode input and the other inputs are hidden. Submit looks the code up on a worker thread.
	 * One match goes to addScannedItem, several open showProductSearch, and none shows a toast.
	 * The dialog is dismissed at once, before the lookup finishes.
	 */
	public void showBarcodeEntry(){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_customerdetails);
		WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
		lp2.copyFrom(dialog.getWindow().getAttributes());
		lp2.width = DisplayConfig.screenWidth / 2;
		lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp2);
	    dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		final EditText barcodeVal=(EditText)dialog.findViewById(R.id.etCustomerName);
		final EditText customerPhoneNumber=(EditText)dialog.findViewById(R.id.etCustomerPhone);
		TextView headerText=(TextView)dialog.findViewById(R.id.tvHeadertext);
		EditText cashTenderedTxt=(EditText)dialog.findViewById(R.id.etCashTendered);
		EditText billerNameTxt=(EditText)dialog.findViewById(R.id.etBillerName);
		Button printBill=(Button)dialog.findViewById(R.id.btnPrint);
		Button cancelBtn=(Button)dialog.findViewById(R.id.btnCancel);
		cancelBtn.setVisibility(View.VISIBLE);
		customerPhoneNumber.setVisibility(View.GONE);
		cashTenderedTxt.setVisibility(View.GONE);
		billerNameTxt.setVisibility(View.GONE);
		barcodeVal.setHint("Enter Barcode");
		headerText.setText("Please enter barcode");
		printBill.setText("Submit");
		printBill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!barcodeVal.getText().toString().equalsIgnoreCase("")) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The lookup returns a list, and its size decides the next step.
							final ArrayList<Product2> products=new PosDataAccess().getProductByCode(barcodeVal.getText().toString());
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(products!=null && products.size()>0){
										if(products.size()==1) {
											addScannedItem(products.get(0));
										}
										else
											showProductSearch(products);
									}else{
										Toast.makeText(getActivity(),"Invalid Barcode Scan",Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}).start();
				}else{
					Toast.makeText(getActivity(),"Please enter barcode",Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Dismisses the progress dialog on the UI thread and then sets the field to null, so the next
	 * showProgress creates a new dialog. onConnectResult calls this when a connection attempt
	 * ends.
	 */
	public void dismissProgress() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();

					progressDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Two-step payment dialog. Tapping a mode sets its flag and shows either the cash input or the
	 * transaction-number input. Submit validates the entry and relabels itself Print Bill.
	 * Pressing Print Bill starts PrinterTask and closes the dialog, and printing continues only
	 * after the printer connects, through onPrinterConnected.
	 */
	public void showPaymentOptions(){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_payment_optons);
		WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
		lp2.copyFrom(dialog.getWindow().getAttributes());
		lp2.width = DisplayConfig.screenWidth / 2;
		lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp2);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		final EditText cashReceived=(EditText)dialog.findViewById(R.id.etCashReceived);
		final EditText transactionNumber=(EditText)dialog.findViewById(R.id.etTransactionNum);
		final TextView billAmount=(TextView)dialog.findViewById(R.id.tvBillAmount);
		final TextView balanceAmountViewTxt=(TextView)dialog.findViewById(R.id.tvBalanceAmount);
		final TextView cashGiven=(TextView)dialog.findViewById(R.id.tvCashGiven);
		TextView headerText=(TextView)dialog.findViewById(R.id.tvHeadertext);
		final LinearLayout cashPaymentLayout=(LinearLayout)dialog.findViewById(R.id.llCash);
		LinearLayout cardPaymentLayout=(LinearLayout)dialog.findViewById(R.id.llCreditCard);
		LinearLayout debitCardPaymentLayout=(LinearLayout)dialog.findViewById(R.id.lldebitCard);
		LinearLayout paytmPaymentLayout=(LinearLayout)dialog.findViewById(R.id.llPatym);
		final LinearLayout cashOptionLayout=(LinearLayout)dialog.findViewById(R.id.llCashOption);
		final LinearLayout billAmountLayout=(LinearLayout)dialog.findViewById(R.id.llBillAmount);
		final LinearLayout balanceAmountViewLayout=(LinearLayout)dialog.findViewById(R.id.llBalanceAmount);
		final LinearLayout cashGivenLayout=(LinearLayout)dialog.findViewById(R.id.llCashGiven);
		final LinearLayout enterCashLayout=(LinearLayout)dialog.findViewById(R.id.llEnterCash);
		final LinearLayout enterTransNoLayout=(LinearLayout)dialog.findViewById(R.id.llEnterTransNo);
		final LinearLayout paymentOptionsLayout=(LinearLayout)dialog.findViewById(R.id.llPaymentOptions);
		final Button paymentBtn=(Button)dialog.findViewById(R.id.btnSubmit);
		paymentBtn.setText("Submit");
		// Shows totalAmount after any promo discount applied in showCouponCodes.
		billAmount.setText(""+totalAmount);
		// Cash shows the amount-received input. The other three options show the
		// transaction-number input instead.
		cashPaymentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cashPayment=true;
				cardPayment=false;
				debitCardPayment=false;
				paytmPayment=false;
				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.VISIBLE);
				enterTransNoLayout.setVisibility(View.GONE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceAmountViewLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
			}
		});
		cardPaymentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cashPayment=false;
				cardPayment=true;
				debitCardPayment=false;
				paytmPayment=false;
				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransNoLayout.setVisibility(View.VISIBLE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceAmountViewLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
			}
		});
		debitCardPaymentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cashPayment=false;
				cardPayment=false;
				debitCardPayment=true;
				paytmPayment=false;
				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransNoLayout.setVisibility(View.VISIBLE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceAmountViewLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
			}
		});
		paytmPaymentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cashPayment=false;
				cardPayment=false;
				debitCardPayment=false;
				paytmPayment=true;
				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransNoLayout.setVisibility(View.VISIBLE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceAmountViewLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
			}
		});
		paymentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label records the step: Submit validates the entry, and Print Bill
				// starts the printer connection.
				if(cashPayment || cardPayment || debitCardPayment || paytmPayment) {
					if (paymentBtn.getText().toString().equalsIgnoreCase("Print Bill")) {
						if (printerIp != null) {
							printerTask = new PrinterTask(printerIp, getActivity());
							printerTask.setHost(printerIp);
							// Connect the same task that is kept, so disconnect() later closes this socket.
							printerTask.execute(new Void[0]);
						}
						dialog.dismiss();
					} else {
							// Cash requires the amount received to cover totalAmount. Example: 500
							// received on a 420.00 bill gives balanceAmount 80.0, which is shown
							// next to the cash given. 400 received gives a negative balance, so
							// the step stays on Submit and a toast is shown. Text that does not
							// parse also shows a toast and returns.
							if(cashPayment) {
								if(!cashReceived.getText().toString().equalsIgnoreCase("")){
									try {
										balanceAmount=Double.parseDouble(cashReceived.getText().toString().trim())-totalAmount;
									} catch (NumberFormatException e) {
										Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
										return;
									}
									if(balanceAmount>=0) {
										paymentBtn.setText("Print Bill");
										cashPaymentLayout.setVisibility(View.GONE);
										cashOptionLayout.setVisibility(View.VISIBLE);
										billAmountLayout.setVisibility(View.GONE);
										balanceAmountViewLayout.setVisibility(View.VISIBLE);
										cashGivenLayout.setVisibility(View.VISIBLE);
										cashGiven.setText(""+cashReceived.getText().toString());
										enterCashLayout.setVisibility(View.GONE);
										enterTransNoLayout.setVisibility(View.GONE);
										balanceAmountViewTxt.setText(""+balanceAmount);
									}
									else {
										paymentBtn.setText("Submit");
										Toast.makeText(getActivity(),"Please enter amount greater than bill amount",Toast.LENGTH_SHORT).show();
									}
								}else{
									Toast.makeText(getActivity(),"Please enter amount received",Toast.LENGTH_SHORT).show();
								}
							}
							else  {
								// Card, debit card and Paytm go straight to Print Bill, with the
								// bill amount still shown.
								paymentBtn.setText("Print Bill");
								cashPaymentLayout.setVisibility(View.GONE);
								cashOptionLayout.setVisibility(View.VISIBLE);
								billAmountLayout.setVisibility(View.VISIBLE);
								balanceAmountViewLayout.setVisibility(View.GONE);
								cashGivenLayout.setVisibility(View.GONE);
								enterCashLayout.setVisibility(View.GONE);
								enterTransNoLayout.setVisibility(View.GONE);
								billAmount.setText("" + totalAmount);
							}

					}
				}else{
					Toast.makeText(getActivity(),"Please select any of the payment options",Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.show();
	}
	/**
	 * Offers the eligible promos before payment. Next applies the chosen promo only when the bill
	 * is above its minAmount, then moves to payment in either case; Skip moves to payment without
	 * a discount. A flat promo subtracts its value. A percentage promo takes that share of the
	 * total, subject to the maximum.
	 */
	public void showCouponCodes(){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_couponcodes);
		WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
		lp2.copyFrom(dialog.getWindow().getAttributes());
		lp2.width = DisplayConfig.screenWidth / 2;
		lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp2);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		Button nextButton=(Button)dialog.findViewById(R.id.btnNext);
		Button skipButton=(Button)dialog.findViewById(R.id.btnSkip);
		final TextView promoNameView=(TextView)dialog.findViewById(R.id.tvPromoName);
		LinearLayout couponLayout=(LinearLayout)dialog.findViewById(R.id.llCouponCodes);
		// Reset so that a promo chosen at an earlier checkout is not carried into this one.
		selectedPromoId=0;
		selectedPromoIndex=0;
		couponLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(promoCodes.size()>0) {
					showPromoPicker(promoCodes, promoNameView);
				}
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedPromoId>0){
					// The comparison is strict: a bill exactly equal to minAmount gets no discount
					// but still proceeds to payment.
					if(totalAmount>Double.parseDouble(promoCodes.get(selectedPromoIndex).minAmount)){
						if(promoCodes.get(selectedPromoIndex).flatDiscount.equalsIgnoreCase("Y")) {
							// Example: value 50 on a 600.00 bill gives discountAmount 50.0 and
							// totalAmount 550.0.
							discountAmount = Double.parseDouble(promoCodes.get(selectedPromoIndex).value);
							totalAmount = totalAmount - discountAmount;
						} else if(promoCodes.get(selectedPromoIndex).flatDiscount.equalsIgnoreCase("N")){
							// Example: 10 percent of 600.00 is 60.0; with maxDiscount 40 it
							// becomes 40.0, and totalAmount becomes 560.0.
							discountAmount=totalAmount*(StringUtils.toDouble(promoCodes.get(selectedPromoIndex).value)/100);
							// Percentage discounts are capped at the promo's maximum.
							if(!(discountAmount<=StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount)))
								discountAmount=StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount);
							// totalAmount is reduced in place. A later recalculateTotals call, for
							// example from a quantity change, recomputes it from salesPrice
							// without this reduction, while discountAmount keeps its value.
							totalAmount = totalAmount - discountAmount;
						}
					}
					showPaymentOptions();
					dialog.dismiss();

				} else{
					Toast.makeText(getActivity(),"Please select a promo code to proceed further",Toast.LENGTH_SHORT).show();
				}
			}
		});
		skipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showPaymentOptions();
			}
		});
		dialog.show();
	}
	/**
	 * Looks the scanner view up again in the root layout, registers this fragment as its result
	 * handler, and repeats the scanner setup call made in onCreateView.
	 */
	public void resetScanner()
	{
		scannerView=(ZXingScannerView)rootLayout.findViewById(R.id.zsvScanner);
		scannerView.setResultHandler(this);
		scannerView.a();
	}

	/**
	 * Called when connecting or closing fails. It clears printerTask so that the next Print Bill
	 * press builds a new task.
	 */
	public void onPrinterFailed(String message) {
		showAlertDialog(getActivity(),"Alert!","Please try again... Printer not connected.","Ok","","");
		printerTask=null;
	}
	/**
	 * Recomputes the item count, quantity and bill total from salesPrice. Example: 2 × 45.00 + 1 ×
	 * 30.00 = 120.00. totalMrp is recomputed here too.
	 */
	public void recalculateTotals() {
		// Every total is rebuilt from zero, so repeated calls give the same result. totalMrp adds
		// each line's listPrice once, without its quantity. Each listPrice and salesPrice must
		// parse as a number, or Double.parseDouble throws.
		totalQty=0;
		totalAmount=0.00;
		totalMrp=0.00;
		for(int i=0;i<scannedItems.size();i++) {
			totalQty=totalQty+scannedItems.get(i).quantity;
			totalMrp=totalMrp+Double.parseDouble(scannedItems.get(i).listPrice);
			totalAmount=totalAmount+(scannedItems.get(i).quantity*Double.parseDouble(scannedItems.get(i).salesPrice));
		}
		totalView.setText("  "+String.format("%.2f", totalAmount));
		totalItemsView.setText("  "+scannedItems.size());
		totalQtyView.setText("  "+totalQty);
	}
	/**
	 * Customer dialog with two modes. Start mode, opened from onCreateView, shows only the phone
	 * field and stores what is typed. End mode, opened by onPrinterConnected, prefills the stored
	 * phone; on confirm it records the sale with insertSale and prints it, or only shows an alert
	 * when there is no printer task.
	 */
	public void showCustomerDetails(String type){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.setContentView(R.layout.popup_customerdetails);
		WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
		lp2.copyFrom(dialog.getWindow().getAttributes());
		lp2.width = DisplayConfig.screenWidth / 2;
		lp2.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp2);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		final EditText customerNameView=(EditText)dialog.findViewById(R.id.etCustomerName);
		final EditText customerPhoneView=(EditText)dialog.findViewById(R.id.etCustomerPhone);
		EditText cashTenderedView=(EditText)dialog.findViewById(R.id.etCashTendered);
		EditText billerNameView=(EditText)dialog.findViewById(R.id.etBillerName);
		Button printBill=(Button)dialog.findViewById(R.id.btnPrint);
		Button cancelBtn=(Button)dialog.findViewById(R.id.btnCancel);
		if(type!=null && type.equalsIgnoreCase("start")){
			customerNameView.setVisibility(View.GONE);
			cashTenderedView.setVisibility(View.GONE);
			billerNameView.setVisibility(View.GONE);
			printBill.setText("Submit");
		}
		else if(type!=null && type.equalsIgnoreCase("end")){
			customerNameView.setVisibility(View.GONE);
			cashTenderedView.setVisibility(View.GONE);
			billerNameView.setVisibility(View.GONE);
			// The field is prefilled only when a phone number was captured in start mode.
			if(!customerPhone.equalsIgnoreCase(""))
				customerPhoneView.setText(customerPhone);
		}
		printBill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(type!=null && type.equalsIgnoreCase("start")) {
					customerPhone=customerPhoneView.getText().toString();
				}
				else{
					customerPhone=customerPhoneView.getText().toString();
					// Checked before saving, so no sale is recorded without a printer task.
					if (printerTask==null) {
						showAlertDialog(getActivity(),"Alert!","Printer not connected.","Ok","","");
						return;
					}
					customerName=customerNameView.getText().toString();
					customerPhone=customerPhoneView.getText().toString();
					billerName=billerNameView.getText().toString();
					if(!cashTenderedView.getText().toString().equalsIgnoreCase(""))
						cashTendered=Double.parseDouble(cashTenderedView.getText().toString());
					// The same timestamp-based id fills both bill-number arguments of insertSale
					// and is printed in the receipt header.
					billNumber=DateUtils.currentTimestampId();
					// Saved before printBill runs, because printBill clears scannedItems and the
					// totals when it finishes.
					new PosDataAccess().insertSale(billNumber,billNumber,customerName,customerPhone, ""+totalAmount,""+totalMrp,""+totalAmount,scannedItems,scannedItems.size(),totalQty,discountAmount,subTotal);
					printBill();
				}
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	public void switchFlashlight(View view)
	{

	}
	/** Connects to the receipt printer over a raw TCP socket on port 9100. */
	public class PrinterTask extends AsyncTask<Object,Object, Socket> {
		/**
		 * Holds the exception text when connecting fails and is passed to onPrinterFailed; it
		 * stays empty after a successful connect.
		 */
		String errorMessage="";
        /**
         * The task's own socket: onConnectResult passes it to the fragment, and disconnect closes
         * it.
         */
        public 	Socket socket=null;
        private   PrintWriter writer = null;
        private   BufferedReader	 reader	 = null;
        private   String host = null;
	    private   int port = 9100;
	    public boolean connected=false;
	    private Context context;
		public boolean succeeded=true;

        /**
         * Stores the host through setHost and fixes the port at 9100 for connectSocket.
         */
        public  PrinterTask(String host,Context context)
        {
            setHost(host);
			port=9100;
			this.context=context;
        }
        /**
         * Closes the socket if it is connected and returns 1 once it reports closed. It returns 0
         * when nothing was connected or when closing threw, and the throw is also reported through
         * onPrinterFailed. The fragment's callers ignore the return value and then set printerTask
         * to null.
         */
        public  int disconnect()
        {
        	if(socket!=null && socket.isConnected()){
        		try{
	                socket.close();
	                while(!socket.isClosed()){

					}
					if (socket.isClosed())
						return 1;
					else
						return 0;
		        } catch (IOException ex){
					onPrinterFailed(errorMessage);
					return 0;
		        }
        	}
        	else return 0;
        }
        /**
         * Runs on the background thread through doInBackground: it opens a blocking TCP connection
         * to host and port, wraps the socket's streams, and returns the socket. On an unknown host
         * or an IO failure it stores the message and returns the socket field, which is still null
         * for a new task.
         */
        protected Socket connectSocket(Void... params) {
            try{
            	socket = new Socket(host,port);
				Log.i("SocketConnection",""+socket);
				writer = new PrintWriter(socket.getOutputStream());
               	reader = new BufferedReader(new InputStreamReader(socket.getInputStream( )));
               	connected=true;
            }
            catch (UnknownHostException e)
        	{
            	connected=false;
            	succeeded=false;
            	e.printStackTrace();
            	errorMessage= "UnknownHostException: " + e.toString();
            	Log.e("Exception", "UnknownHostException: " + e.getMessage());
        	}
        	catch (IOException e)
        	{
        		connected=false;
        		succeeded=false;
        		e.printStackTrace();
        		errorMessage="IOException: " + e.toString();
        		Log.e("Exception", "IOException: " + e.getMessage());
        	}
        	return socket;
       	}
        /**
         * Also resets the port to 9100, so a change of host always targets that port.
         */
        public void setHost(String host)
        {
        	this.host=host;
        	port=9100;
        }
        /**
         * Null text is dropped without any error.
         */
        public void sendText(String text,PrintWriter out)
        {
             if ((text != null))
             {
                  // Android refuses socket use on the UI thread.
                  NetworkUtil.sendOffMainThread(text, out);
             }
        }
        /**
         * Runs on the UI thread through onPostExecute. It hides the progress dialog, then passes a
         * non-null socket to onPrinterConnected, or reports a failure. An exception thrown during
         * that handover, including one from the customer dialog it opens, is also reported as a
         * printer failure.
         */
        protected void onConnectResult(Socket result) {
        	dismissProgress();
            try {
            	if (result != null) {
                    onPrinterConnected(errorMessage,socket,host,port,writer);
            	} else {
            		onPrinterFailed(errorMessage);
            	}
            } catch (Exception e) {
             	onPrinterFailed(errorMessage);
            }
        }
        /**
         * AsyncTask entry point. The cast to Void[] holds because execute is given a Void array,
         * and connectSocket ignores it.
         */
        @Override
    	protected Socket doInBackground(Object... voids) {
        	return connectSocket((Void[]) voids);
    	}

    	@Override
    	protected void onPostExecute(Socket object) {
    		onConnectResult(object);
    	}

    	/**
    	 * Shows the wait dialog before the connection starts; onConnectResult dismisses it when
    	 * the attempt ends.
    	 */
    	@Override
    	protected void onPreExecute() {
	    	showProgress("Please wait...");
	    	super.onPreExecute();
    	}
    }
	/**
	 * Right-aligns an HSN code in 6 characters and cuts longer codes to their first 6. Example:
	 * "0902" becomes "  0902".
	 */
	public String padHsn(String s) {
		if(s.length() >= 6)
			s=s.substring(0,6);
		else{
			int nPad=6-s.length();
			for(int i=0;i<nPad;i++)
				s=" "+s;
		}
		return s;
	}
	/**
	 * Right-aligns to 3 characters; longer values are kept whole. Example: "5" becomes "  5",
	 * while "1200" stays 4 wide and shifts the rest of the row.
	 */
	public String padQuantity(String s) {
		if(s.length() < 3){
			int nPad=3-s.length();
			for(int i=0;i<nPad;i++)
				s=" "+s;
		}
		return s;
	}
	/**
	 * Right-aligns to 8 characters without cutting. Example: "45.00" becomes "   45.00".
	 */
	public String padAmount(String s) {
		if(s.length() < 8){
			int nPad=8-s.length();
			for(int i=0;i<nPad;i++)
				s=" "+s;
		}
		return s;
	}

	/**
	 * Posts a ProgressRunnable with an empty title, so the dialog is created or updated on the UI
	 * thread no matter which thread calls this.
	 */
	public void showProgress(String message) {
	    	getActivity().runOnUiThread(new ProgressRunnable(message,""));
	}
	/**
	 * Creates a progress dialog when none is showing and otherwise changes the message of the
	 * visible one, so repeated calls reuse a single dialog. If showing fails, the field is left
	 * null.
	 */
	class ProgressRunnable implements Runnable {

        public ProgressRunnable(String message,String title) {
            this.message = message;
            this.title=title;
        }

        @Override
        public void run() {
            try {
                if (progressDialog == null
                        || (progressDialog != null && !progressDialog.isShowing()))
                	progressDialog = ProgressDialog.show(getActivity(),title,
                            message);
                else {
                    if (progressDialog == null
                            || (progressDialog != null && progressDialog
                                    .isShowing()))
                    	progressDialog.setMessage(message);
                }
            } catch (Exception e) {
            	progressDialog = null;
            }
        }

        private String message;
        private String title;
    }
	@Override
	public void t() {
		super.t();
		// Resume delivering scan results to this fragment.
		scannerView.resumeCameraPreview(this);
	}

	@Override
	public void u() {
		super.u();
		if(scannerView != null) {
			scannerView.b();
			scannerView.c();
		}
	}
	/**
	 * After the superclass call, closes any printer connection and sets printerTask to null, so
	 * the next checkout builds a new connection; a failure while closing is only logged.
	 */
	@Override
	public void v() {
		super.v();
		scannerView.b();
		//disconnect
		if(printerTask!=null){
			try{
				printerTask.disconnect();
				printerTask=null;
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Adapter over the bill list itself rather than a copy, so its delete, plus and minus controls
	 * change scannedItems directly and then ask the fragment to recompute totals. getItem returns
	 * null and getItemId returns 0, so rows are identified by position only.
	 */
	public class ItemAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private ArrayList<Product2> items;

		public ItemAdapter(Context context, ArrayList<Product2> items){
			this.items=items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			// Returns 0 when the list reference is null, instead of throwing.
			try {
				return items.size();
			}
			catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			// Recycled rows are reused, and their listeners are bound again each time so they
			// capture the current position.
			if(view == null) {
				view = inflater.inflate(R.layout.listitem, arg2, false);
			}
			final ImageView imageView=(ImageView)view.findViewById(R.id.ivImage);
			final ImageView deleteImageView=(ImageView)view.findViewById(R.id.ivDelete);
			final ImageView plusImage=(ImageView)view.findViewById(R.id.ivPlus);
			final ImageView minusImage=(ImageView)view.findViewById(R.id.ivMinus);
			final TextView itemNameView= (TextView) view.findViewById(R.id.tvItemName);
			final TextView qtyView= (TextView) view.findViewById(R.id.tvQty);
			TextView priceView= (TextView) view.findViewById(R.id.tvPrice);
			TextView disAmtView= (TextView) view.findViewById(R.id.tvDisAmount);
			final TextView hsnCodeView= (TextView) view.findViewById(R.id.tvHsnCode);
			final TextView cgstView= (TextView) view.findViewById(R.id.tvCGst);
			final TextView sgstView= (TextView) view.findViewById(R.id.tvSGst);
			final TextView mrpView= (TextView) view.findViewById(R.id.tvMrp);
			try {
				itemNameView.setText(items.get(position).name);
				priceView.setText(items.get(position).salesPrice);
				qtyView.setText(""+items.get(position).quantity);
				hsnCodeView.setText(items.get(position).hsnCode);
				cgstView.setText(items.get(position).cgst);
				sgstView.setText(items.get(position).sgst);
				mrpView.setText(items.get(position).mrp);
				deleteImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDeleteConfirm(items,position);
					}
				});
				plusImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the quantity from the row's text rather than from the model, adds
						// one, and writes the result back to both. Example: a row showing 2
						// becomes 3, and the total rises by one salesPrice.
						items.get(position).quantity=Integer.parseInt(qtyView.getText().toString())+1;
						qtyView.setText(""+items.get(position).quantity);
						recalculateTotals();
						notifyDataSetChanged();
					}
				});
				minusImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Quantity never drops below 1 here; a line is removed only through the
						// delete control and showDeleteConfirm.
						if(Integer.parseInt(qtyView.getText().toString())>1) {
							items.get(position).quantity = Integer.parseInt(qtyView.getText().toString()) - 1;
							qtyView.setText("" + items.get(position).quantity);
						}
						recalculateTotals();
						notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				// A row that fails to bind is logged and returned partly filled, so one bad item
				// does not stop the list from drawing.
				e.printStackTrace();
			}
			return view;
		}

	}
}
