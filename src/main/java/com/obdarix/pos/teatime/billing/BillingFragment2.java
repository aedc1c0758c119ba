/*
 * Runs one billing tab's sale. Items are found by barcode or by product name, kept in cartItems
 * and shown through the inner CartAdapter, then taken through the coupon, payment and customer
 * dialogs to a saved and printed bill. Database lookups run on new threads and hand their results
 * back through runOnUiThread before cartItems, the views or the totals are touched. updateTotals
 * recomputes totalQty, totalMrp and totalAmount from cartItems minus the shared discountAmount
 * after cart changes. Checkout follows a fixed order: the checkout tap, showCouponDialog when
 * promos are eligible, showPaymentDialog, then showCustomerDialog("end"), which saves the sale and
 * calls printBill, which clears the cart and totals for the next sale.
 */
package com.obdarix.pos.teatime.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.adapters.ProductSelectAdapter;
import com.obdarix.pos.teatime.adapters.SelectableProductAdapter;
import com.obdarix.pos.teatime.activities.BillingActivityNew;
import com.obdarix.pos.teatime.activities.OptionsActivity;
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
 * Implements OnClickListener for the search and new-tab layouts wired in onCreateView, and
 * DataCallback so the product filter adapter built in showProductNameDialog can pass its matches
 * back through onItemsLoaded.
 */
public class BillingFragment2 extends Fragment implements OnClickListener, DataCallback
{
	/**
	 * Built over the same cartItems list object, so deletes and quantity edits made through it
	 * change the cart itself; addScannedItem replaces it with a new adapter after each add.
	 */
	private CartAdapter cartAdapter;
	private LinearLayout newTabLayout, printReceiptLayout, cancelOrderLayout, refundLayout, changePriceLayout;
	private LinearLayout searchByBarcodeLayout, searchByProductLayout;
	private LinearLayout rootLayout;
	private TextView billerNameView, dateTimeView, totalView, noDataView, totalItemsView, totalQtyView, checkOutView, discountView;
	private ListView itemsListView;
	/**
	 * The cart. Each Product2 carries its own quantity plus price, mrp and discount strings, and
	 * updateTotals, printBill and the insertSale call all read from this one list.
	 */
	public  ArrayList<Product2>cartItems = null;
	/**
	 * Filled only by onItemsLoaded; the product name dropdown's item click reads it by the clicked
	 * position, so it must hold the same rows, in the same order, that the dropdown shows.
	 */
	public ArrayList<Product2>searchResults = null;
	/**
	 * Replaced by loadProducts' background thread, and passed to the filter adapter each time the
	 * product name dialog opens.
	 */
	private ArrayList<Product2>allProducts;
	/**
	 * Eligible promos for the current total, replaced by background loads in loadProducts and in
	 * the checkout handler; the coupon dialog reads entries from it by selectedPromoIndex.
	 */
	private ArrayList<Promo>promoCodes=new ArrayList<Promo>();
	private Preferences preferences;
	
	/**
	 * Assigned anew by both showBarcodeDialog and showProductNameDialog to the autocomplete view
	 * of the dialog just opened, and the listeners in showProductNameDialog read it through this
	 * field.
	 */
	AutoCompleteTextView productNameField;
	
	/**
	 * Assigned only in the "end" step of showCustomerDialog, just before printBill, which writes
	 * every receipt line through it; printBill cannot run before that assignment has happened at
	 * least once.
	 */
	UsbPrintDriver billingPrinter;
	
	/**
	 * Running sale amounts. updateTotals overwrites totalAmount, printBill adds each line into
	 * subTotal, and the end of printBill zeroes all of these except cashReceived and
	 * balanceAmount.
	 */
	private double subTotal = 0, taxAmount = 0, discountAmount = 0, totalAmount = 0, cashReceived = 0, balanceAmount = 0;
	
	/**
	 * Sum of every line's quantity, recomputed by updateTotals.
	 */
	int totalQty = 0;
	/**
	 * Adds each line's mrp once, not multiplied by its quantity, and is passed as a string to
	 * insertSale.
	 */
	double totalMrp = 0;
	
	/**
	 * The customer fields fill the receipt header, padded or cut to 14 characters; billNumber is
	 * set from a timestamp id when the bill is saved and cleared after printing.
	 */
	private String customerName = "", customerPhone = "", customerState = "Karnataka", billNumber = "";
	private String billerName = "";
	
	/**
	 * selectedPromoId 0 means no promo chosen, and the coupon dialog's Next button requires a
	 * value above 0; selectedPromoIndex is the position of the chosen promo in promoCodes.
	 */
	private int selectedPromoId = 0,selectedPromoIndex=0;
	/**
	 * duplicateScan is set when a scanned product's id is already in the cart, which triggers the
	 * already-scanned alert.
	 */
	private boolean itemFound=false,duplicateScan=false,unusedFlagR=false,unusedFlagS=false;
	/**
	 * genderMale and genderFemale keep the two gender choices exclusive and make a second tap on
	 * the current choice do nothing.
	 */
	private boolean productSearchActive = false, genderMale = false, genderFemale = false;
	
	/**
	 * 1 after the male choice, 0 after the female choice, -1 until one is tapped.
	 */
	private int selectedGender = -1;

	/**
	 * Passed to the printer's alignment, print mode and underline setters in showCustomerDialog;
	 * nothing in this class assigns them, so they stay 0.
	 */
	private byte printStyle1 = 0, printStyle2 = 0, printStyle3 = 0;

	/**
	 * Barcode of the suggestion picked in the product name dialog; an empty string means nothing
	 * has been picked yet.
	 */
	String selectedProductCode="";

	/**
	 * At most one of these is true at a time: each payment layout sets its own flag and clears the
	 * others, Back clears all four, and submit refuses to go on while all are false.
	 */
	boolean cashPayment = false, cardPayment = false, debitPayment = false, paytmPayment = false;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_billing, null);
		billerNameView = (TextView) rootLayout.findViewById(R.id.tvBillerName);
		dateTimeView = (TextView) rootLayout.findViewById(R.id.tvDateTime);
		totalView = (TextView) rootLayout.findViewById(R.id.tvTotal);
		noDataView = (TextView) rootLayout.findViewById(R.id.tvNodata);
		totalItemsView = (TextView) rootLayout.findViewById(R.id.tvTotalItems);
		totalQtyView = (TextView) rootLayout.findViewById(R.id.tvTotalQty);
		checkOutView = (TextView) rootLayout.findViewById(R.id.tvCheckOut);
		discountView = (TextView) rootLayout.findViewById(R.id.tvDiscount);
		itemsListView = (ListView)rootLayout.findViewById(R.id.lvItemsList);
		searchByBarcodeLayout = (LinearLayout) rootLayout.findViewById(R.id.llSearchbyBarcode);
		searchByProductLayout = (LinearLayout) rootLayout.findViewById(R.id.llSearchbyProduct);
		newTabLayout = (LinearLayout) rootLayout.findViewById(R.id.llNewTab);
		printReceiptLayout = (LinearLayout) rootLayout.findViewById(R.id.llPrintLstRcpt);
		
		cancelOrderLayout = (LinearLayout) rootLayout.findViewById(R.id.llCancelOrder);
		refundLayout = (LinearLayout) rootLayout.findViewById(R.id.llRefund);
		changePriceLayout = (LinearLayout) rootLayout.findViewById(R.id.llChangePrice);
		
		// Fresh lists each time the view is built, so a rebuilt view starts with an empty cart.
		allProducts = new ArrayList<Product2>();
		cartItems = new ArrayList<Product2>();
		preferences=new Preferences(getActivity());
		
		billerNameView.setText(preferences.getStringValue(Preferences.USER_NAME,""));
		dateTimeView.setText(DateUtils.currentDateTime());
		
		// Opens the phone prompt as soon as the view is built, so the customer's number is asked
		// before any item is scanned.
		showCustomerDialog("start");
		
		checkOutView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Cleared here and then replaced by the background load, so the UI-thread code
				// below sees only promos eligible for the current total.
				promoCodes.clear();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Eligibility is judged against totalAmount as it stands at the tap, which
						// already has any earlier discountAmount taken off by updateTotals.
						promoCodes=new PosDataAccess().getEligiblePromos(totalAmount);
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// An empty or null cart only shows the scan-an-item alert and
								// opens no dialog.
								if(cartItems!=null && cartItems.size()>0)
								{
									//every item needs a quantity above zero
									boolean flag=true;
									// A quantity of 0 comes from the row's quantity field being
									// cleared or set to "0"; any such line blocks the bill.
									for(int i=0;i<cartItems.size();i++)
									{
										if(cartItems.get(i).quantity==0)
										{
											flag=false;
											break;
										}
									}
									
								if(flag)
								{
									// The null check covers a failed promo load; with no eligible
									// promos the coupon step is skipped and payment opens
									// directly.
									if(promoCodes!=null && promoCodes.size()>0)
								    showCouponDialog();	
									else
								    showPaymentDialog();
								}
								else
									showAlert(getActivity(), getResources().getString(R.string.text_Alert),"Quantity Cannot be empty or zero to generate bill","",getResources().getString(R.string.text_ok),"");
								}
								else
									showAlert(getActivity(), "Alert!","Please scan at least one item barcode.","Ok","","");
							}
						});
					}
				}).start();	
			}
		});
		
		// Starts the background load of products and promos after the first dialog has been shown.
		loadProducts();
		
		// These three layouts route their taps into onClick below, which switches on the view id.
		searchByBarcodeLayout.setOnClickListener(this);
		searchByProductLayout.setOnClickListener(this);
		newTabLayout.setOnClickListener(this);
		
		// Match-parent params make the fragment fill its container despite the null-parent inflate
		// above.
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		return rootLayout;
	}
	
		/**
		 * Adds a looked-up product to the cart after applying its item-level promo. Any cart line
		 * with the same id is removed first, so a product appears once, and the new object, with
		 * its own quantity and price, takes the place of the earlier line at the end of the list.
		 */
		private void addScannedItem(final Product2 product)
		{
			// Both flags are reset on every call before the background promo lookup starts.
			duplicateScan=false;itemFound=true;
			
			new Thread(new Runnable() {
				@Override
				public void run() 
				{
					//check for offer
					final Promo promo=new PosDataAccess().getPromo(product.promoId);
					
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() 
						{
							// Only an offer whose isBillPromo is "N" changes the price. Otherwise price
							// and discount stay as loaded.
							if(promo!=null && promo.isBillPromo.equalsIgnoreCase("N"))
							{
								 double dd=0;
								 double newPrice;
								 // Flat offer: with mrp "200" and value "20", dd is 20.0 and price
								 // becomes "180.0", discount "20.0".
								 if(promo.flatDiscount.equalsIgnoreCase("Y"))//fixed
								 {
									 dd=StringUtils.toDouble(promo.value);
									 newPrice=StringUtils.toDouble(product.mrp)-dd;
								 }
								 else if(promo.flatDiscount.equalsIgnoreCase("N"))//percentage
								 {
									 // Percentage offer: with mrp "200" and value "10", dd is 200
									 // times 0.1 = 20.0, so price becomes "180.0" and discount
									 // "20.0".
									 dd= StringUtils.toDouble(product.mrp)*(StringUtils.toDouble(promo.value)/100.0);
									 newPrice=StringUtils.toDouble(product.mrp)-dd;
								 }
								 else
								 {
									 // Any other flatDiscount value leaves dd at 0, so price
									 // becomes "0.0" and discount "0.0".
									 newPrice=0;
								 }
								 // Stored back as strings by concatenation, e.g. "180.0";
								 // updateTotals and printBill parse them again with
								 // Double.parseDouble.
								 product.price=""+newPrice;
								 product.discount=""+dd;
							}
							
							if(cartItems.size()>0)
							{
								for(int i=0;i<cartItems.size();i++)
								{
									// On a rescan the old line is removed and replaced by the
									// freshly fetched product, so the quantity shown afterwards is
									// the new object's, not the earlier line's.
									if(cartItems.get(i).id==product.id)//if product found
									{
										itemFound = true; 
										duplicateScan=true;
										cartItems.remove(i);
									}
								}
							}
							// Appended at the end, so a rescanned product moves to the bottom of
							// the list.
							cartItems.add(product);
							if(duplicateScan)
								showAlert(getActivity(), "Alert!","This item is already scanned.","Ok","","");
							
							if(cartItems.size()>0)
							{
								itemsListView.setVisibility(View.VISIBLE);
								noDataView.setVisibility(View.GONE);
								// A new adapter over the same cartItems list is set after each
								// add, which rebinds every row.
								cartAdapter = new CartAdapter(getActivity(), cartItems);
								itemsListView.setAdapter(cartAdapter);
								updateTotals();
							}
							else
							{
								totalView.setText("  "+String.format("%.2f", totalAmount));
								itemsListView.setVisibility(View.GONE);
								noDataView.setVisibility(View.VISIBLE);
							}
							
							if(!itemFound)
							{
								Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}).start();	
		}
	
	private void loadProducts()
	{
		allProducts.clear();
		promoCodes.clear();
		new Thread(new Runnable() 
		{
			@Override
			public void run() {
				allProducts=new PosDataAccess().getProductsWithItems();
				promoCodes=new PosDataAccess().getEligiblePromos(totalAmount);
			}
		}).start();	
	}

	//pads with trailing spaces or truncates to the given length
	public String padOrTruncate(String input, int length) {
	    // Example: ("Tea", 6) returns "Tea   " with three trailing spaces; a 15-character bill
	    // number at length 13 loses its last two characters.
	    if (input.length() >= length) {
	        return input.substring(0, length);
	    } else {
	        int spacesNeeded = length - input.length();
	        for (int i = 0; i < spacesNeeded; i++) {
	            input += " ";
	        }
	        return input;
	    }
	}
		
	/**
	 * Shows a modal dialog sized to a third of the stored display width and height. An empty ok or
	 * cancel label hides that button, and action names what OK does besides closing the dialog.
	 */
	public void showAlert(final Context context,String title, String desc,String ok,String cancel,final String action)
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		LayoutParams mParams3 = new LayoutParams();
		mParams3.copyFrom(dialog.getWindow().getAttributes());
		// Without stored display sizes the default 0 makes both width and height 0.
		mParams3.width = preferences.getIntValue(Preferences.DISPLAY_WIDTH, 0)/3;
		mParams3.height = preferences.getIntValue(Preferences.DISPLAY_HEIGHT, 0)/3;
		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) mParams3);
		// Neither back nor an outside tap closes it, so the visible buttons are the only way out.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		TextView tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);
		TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
		TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);		
					
		tvTitle.setText(title);
		tvDesc.setText(desc);
		// Example: showAlert(ctx, "Alert!", "...", "Ok", "", "") shows only the OK button, which
		// then just closes the dialog.
		if(!ok.equalsIgnoreCase(""))
		{
			tvOk.setVisibility(View.VISIBLE);
			tvOk.setText(ok);
		}
		else
			tvOk.setVisibility(View.GONE);
		
		if(!cancel.equalsIgnoreCase(""))
		{
			tvCancel.setVisibility(View.VISIBLE);
			tvCancel.setText(cancel);
		}
		else
			tvCancel.setVisibility(View.GONE);
		
		tvOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// "printsuccess" closes the sale's tab: with exactly one tab left it opens
				// OptionsActivity and finishes this activity, otherwise it removes the pager's
				// current tab.
				if(action.equalsIgnoreCase("printsuccess"))
				{
					// The count>0 test adds nothing to count==1, so only a single remaining tab
					// takes the options path.
					if(((BillingActivityNew)getActivity()).pagerAdapter.getCount()>0 && ((BillingActivityNew)getActivity()).pagerAdapter.getCount()==1)
					{
						Intent i = new Intent(getActivity(), OptionsActivity.class);
						startActivity(i);
						getActivity().finish();
					}
					else
						((BillingActivityNew)getActivity()).pagerAdapter.removeTab(((BillingActivityNew)getActivity()).viewPager.getCurrentItem());
				}
				
					// The dialog is dismissed for every action, after any tab handling.
					dialog.dismiss();
			}
		});

		tvCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		// Shown only if not already on screen.
		if(!dialog.isShowing())
			dialog.show();
	}
	
	/**
	 * Chooser used when one code matches several products; picking a row adds that product through
	 * addScannedItem and closes the chooser.
	 */
	public void showProductSearchDialog(final ArrayList<Product2>products)
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_productssearch);
		LayoutParams mParams3 = new LayoutParams();
		mParams3.copyFrom(dialog.getWindow().getAttributes());
		mParams3.width = preferences.getIntValue(Preferences.DISPLAY_WIDTH, 0)/3;
		mParams3.height = preferences.getIntValue(Preferences.DISPLAY_HEIGHT, 0)/3;
		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) mParams3);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
	
		LinearLayout closeLayout=(LinearLayout)dialog.findViewById(R.id.llClose);
		ListView productListView=(ListView)dialog.findViewById(R.id.lvItemsSearch);
		final TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
		final EditText searchField = (EditText)dialog.findViewById(R.id.etSearch);
		final LinearLayout searchLayout = (LinearLayout)dialog.findViewById(R.id.llSearch);
		
		searchLayout.setVisibility(View.VISIBLE);
		
		ProductSelectAdapter adapter = new ProductSelectAdapter(getActivity(), products);
		productListView.setAdapter(adapter);
		// The search field and close button are hidden, and the dialog is cancelable, so the back
		// key is the way to leave without picking.
		searchField.setVisibility(View.GONE);
		closeLayout.setVisibility(View.GONE);
		searchField.setHint(getResources().getString(R.string.text_searchproduct));
		tvTitle.setText(getResources().getString(R.string.text_selectproduct));
		
		closeLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchField.setText("");
				dialog.dismiss();
			}
		});
			
		productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// The position indexes products directly because the adapter was built on the same
				// list.
				Product2 product = products.get(position);
				addScannedItem(product);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Looks up a scanned code off the UI thread; a null barcode is ignored and starts no lookup.
	 */
	public void scanBarcode(final String barcode)
	{
		if(barcode!=null)
		{
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
				    final ArrayList<Product2>products=new PosDataAccess().getProductByCode(barcode);
				    getActivity().runOnUiThread(new Runnable() 
			    	{
						@Override
						public void run() 
						{
							if(products!=null && products.size()>0)
							{
								// One match is added straight to the cart, several open the
								// chooser, and a null or empty result shows the invalid-scan
								// toast.
								if(products.size()==1)//only one product found
								{
									Product2 product = products.get(0);
									addScannedItem(product);
								}
								else if(products.size()>1)//more than one product found
								{
									showProductSearchDialog(products);
								}
							}
							else
							{
								Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Replaces searchResults with a new list holding the filter's matches; the scanbarcode
	 * argument is not read here.
	 */
	@Override
    public void onItemsLoaded(ArrayList<Product2> products, String scanbarcode)
    {
		searchResults=new ArrayList<Product2>();
		searchResults.addAll(products);
    }

	/**
	 * Required by DataCallback; this fragment takes no action on loaded bills.
	 */
	@Override
	public void onBillsLoaded(ArrayList<Bill> bills, String narration) {
	}
	
	/**
	 * Asks before removing one cart line. products is the adapter's list, which is cartItems
	 * itself, so the removal by position changes the cart.
	 */
	public void showDeleteConfirm(final ArrayList<Product2>products,final int position)
	{
		final Dialog dialog1 = new Dialog(getActivity());
		dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog1.setContentView(R.layout.dialog);
		LayoutParams mParams3 = new LayoutParams();
		mParams3.copyFrom(dialog1.getWindow().getAttributes());
		mParams3.width = preferences.getIntValue(Preferences.DISPLAY_WIDTH, 0)/3;
		mParams3.height = preferences.getIntValue(Preferences.DISPLAY_HEIGHT, 0)/3;
		dialog1.getWindow().setAttributes((android.view.WindowManager.LayoutParams) mParams3);
		dialog1.setCancelable(false);
		dialog1.setCanceledOnTouchOutside(false);
		
		TextView tvTitle = (TextView) dialog1.findViewById(R.id.tvTitle);
		TextView tvDesc = (TextView) dialog1.findViewById(R.id.tvDesc);
		TextView tvOk = (TextView) dialog1.findViewById(R.id.tvOk);
		TextView tvCancel = (TextView) dialog1.findViewById(R.id.tvCancel);		
		
		tvCancel.setText("NO");			
		tvOk.setText("YES");			
		
		tvTitle.setText("Alert!");
		tvDesc.setText("Are you sure,you want to delete this item?");
		
		tvOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Remove, then recompute totals, then refresh the list, so the totals and the rows
				// shown agree.
				dialog1.dismiss();
				products.remove(position);
				updateTotals();
				cartAdapter.notifyDataSetChanged();
				// When the last line is gone the list is hidden and the no-data view is shown
				// instead.
				if(products.size()==0)
				{
					itemsListView.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
				}
				else
				{
					itemsListView.setVisibility(View.VISIBLE);
					noDataView.setVisibility(View.GONE);
				}
			}
		});

		tvCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog1.dismiss();
			}
		});
		dialog1.show();
	}
	
	/**
	 * Picker over promos reused from the product search layout; a pick writes the promo's name
	 * into promoCodeField and sets selectedPromoId and selectedPromoIndex, which the coupon
	 * dialog's Next button reads.
	 */
	public void showPromoDialog(final ArrayList<Promo>promos,final TextView promoCodeField)
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_productssearch);
		LayoutParams mParams3 = new LayoutParams();
		mParams3.copyFrom(dialog.getWindow().getAttributes());
		mParams3.width = preferences.getIntValue(Preferences.DISPLAY_WIDTH, 0)/3;
		mParams3.height = preferences.getIntValue(Preferences.DISPLAY_HEIGHT, 0)/3;
		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) mParams3);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	
		LinearLayout closeLayout=(LinearLayout)dialog.findViewById(R.id.llClose);
		ListView productListView=(ListView)dialog.findViewById(R.id.lvItemsSearch);
		TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
		final EditText searchField = (EditText)dialog.findViewById(R.id.etSearch);
		LinearLayout searchLayout = (LinearLayout)dialog.findViewById(R.id.llSearch);
		
		searchLayout.setVisibility(View.VISIBLE);
		
		// The same adapter type as the coupon list, over whatever promo list the caller passes.
		SelectableProductAdapter adapter = new SelectableProductAdapter(getActivity(), promos);
		productListView.setAdapter(adapter);
		searchField.setVisibility(View.GONE);
		searchField.setHint(getResources().getString(R.string.text_searchproduct));
		tvTitle.setText(getResources().getString(R.string.text_selectproduct));
		
		closeLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchField.setText("");
				dialog.dismiss();
			}
		});
			
		productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// The index is only valid for promoCodes because the coupon dialog passes
				// promoCodes as promos.
				promoCodeField.setText(promos.get(position).name);
				selectedPromoId = promos.get(position).id;
				selectedPromoIndex=position;
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Recomputes quantity, mrp and amount from scratch. Example: lines of 2 at "50.00" and 1 at
	 * "30" with discountAmount 10 give totalQty 3 and totalAmount 2*50 + 30 - 10 = 120, shown as
	 * "Total Bill : 120.00".
	 */
	public void updateTotals()
	{
		totalQty = 0;
		totalAmount=0;
		totalMrp=0;
		for(int i = 0;i<cartItems.size();i++)
		{
			totalQty = totalQty + cartItems.get(i).quantity;
			totalMrp=totalMrp+Double.parseDouble(cartItems.get(i).mrp);
			// An empty or non-numeric price string makes Double.parseDouble throw a
			// NumberFormatException here.
			totalAmount=totalAmount+(cartItems.get(i).quantity * Double.parseDouble(cartItems.get(i).price));
		}
		// discountAmount is taken off on every recompute, so a coupon discount stays applied
		// through later cart edits until printBill zeroes it.
		totalAmount=totalAmount-discountAmount;
		totalView.setText("Total Bill : "+String.format("%.2f", totalAmount));
		totalItemsView.setText("  "+cartItems.size());
		totalQtyView.setText("  "+totalQty);
		discountView.setText("  "+String.format("%.2f", discountAmount));
	}
	
	/**
	 * Reuses the customer details layout as a barcode prompt: every field but the name field is
	 * hidden, and that field takes the barcode.
	 */
	public void showBarcodeDialog()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_customerdetails);
		LayoutParams mParams3 = new LayoutParams();
		mParams3.copyFrom(dialog.getWindow().getAttributes());
		mParams3.width = preferences.getIntValue(Preferences.DISPLAY_WIDTH, 0)/3;
		mParams3.height = preferences.getIntValue(Preferences.DISPLAY_HEIGHT, 0)/3;
		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) mParams3);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	
		final EditText barcodeField=(EditText)dialog.findViewById(R.id.etCustomerName);
		EditText phoneField=(EditText)dialog.findViewById(R.id.etCustomerPhone);
		TextView headerText=(TextView)dialog.findViewById(R.id.tvHeadertext);
		final TextView orText=(TextView)dialog.findViewById(R.id.tvOr);
		EditText cashReceivedField=(EditText)dialog.findViewById(R.id.etCashTendered);
		EditText billerField=(EditText)dialog.findViewById(R.id.etBillerName);
		productNameField=(AutoCompleteTextView)dialog.findViewById(R.id.actProductName);
		Button printButton=(Button)dialog.findViewById(R.id.btnPrint);
		Button cancelButton=(Button)dialog.findViewById(R.id.btnCancel);
		
		cancelButton.setVisibility(View.VISIBLE);
		
		phoneField.setVisibility(View.GONE);cashReceivedField.setVisibility(View.GONE);billerField.setVisibility(View.GONE);orText.setVisibility(View.GONE);
		barcodeField.setHint("Enter Barcode");
		headerText.setText("Please enter barcode");
		printButton.setText("Submit");
		
		
		printButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
               // An empty entry only shows a toast; a non-empty one is looked up on a new thread.
               if(!barcodeField.getText().toString().equalsIgnoreCase(""))
               {
            	   new Thread(new Runnable() 
            	   {
					@Override
					public void run() 
					{
						final ArrayList<Product2>products=new PosDataAccess().getProductByCode(barcodeField.getText().toString());
						
						getActivity().runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								if(products!=null && products.size()>0)
								{
									// Same outcome as scanBarcode: one match is added, several
									// open the chooser, none shows the invalid-scan toast.
									if(products.size()==1)//only one product found
									{
										Product2 product = products.get(0);
										addScannedItem(product);
									}
									else if(products.size()>1)//more than one product found
									{
										showProductSearchDialog(products);
									}
								}
								else
								{
									Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}).start();
               }
               else
               {
            	   Toast.makeText(getActivity(), "Please enter barcode", Toast.LENGTH_SHORT).show();  
               }
               // The dialog closes right away in both cases, while a started lookup goes on and
               // updates the cart afterwards.
               dialog.dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Name search in the same layout with only the autocomplete view shown. Typing filters
	 * allProducts, picking a suggestion stores its barcode, and Submit looks that barcode up like
	 * a scan.
	 */
	public void showProductNameDialog()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_customerdetails);
		LayoutParams mParams3 = new LayoutParams();
		mParams3.copyFrom(dialog.getWindow().getAttributes());
		mParams3.width = preferences.getIntValue(Preferences.DISPLAY_WIDTH, 0)/3;
		mParams3.height = preferences.getIntValue(Preferences.DISPLAY_HEIGHT, 0)/3;
		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) mParams3);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	
		EditText barcodeField=(EditText)dialog.findViewById(R.id.etCustomerName);
		EditText phoneField=(EditText)dialog.findViewById(R.id.etCustomerPhone);
		TextView headerText=(TextView)dialog.findViewById(R.id.tvHeadertext);
		TextView orText=(TextView)dialog.findViewById(R.id.tvOr);
		EditText cashReceivedField=(EditText)dialog.findViewById(R.id.etCashTendered);
		EditText billerField=(EditText)dialog.findViewById(R.id.etBillerName);
		productNameField=(AutoCompleteTextView)dialog.findViewById(R.id.actProductName);
		Button printButton=(Button)dialog.findViewById(R.id.btnPrint);
		Button cancelButton=(Button)dialog.findViewById(R.id.btnCancel);
		
		cancelButton.setVisibility(View.VISIBLE);

		barcodeField.setVisibility(View.GONE);phoneField.setVisibility(View.GONE);cashReceivedField.setVisibility(View.GONE);billerField.setVisibility(View.GONE);productNameField.setVisibility(View.VISIBLE);orText.setVisibility(View.GONE);
		barcodeField.setHint("Enter Barcode");
		headerText.setText("Search by product name");
		printButton.setText("Submit");
		
		// selectedProductCode is cleared when this dialog opens, so a code picked in an earlier
		// opening cannot pass the empty check below.
		productSearchActive = false;
		selectedProductCode="";
		// Built from the list allProducts points to now, with this fragment as the callback that
		// receives filtered matches through onItemsLoaded.
		final ProductFilterAdapter adapternew=new ProductFilterAdapter(getActivity(), allProducts, this, "");
		productNameField.setAdapter(adapternew);
		
		productNameField.setOnItemClickListener(new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// Relies on searchResults having been filled by onItemsLoaded with the rows the
			// dropdown shows; the picked row's barcode becomes selectedProductCode.
			productNameField.setText(searchResults.get(position).name);
			selectedProductCode=searchResults.get(position).barcode;
			}
		});   
		
		productNameField.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// isPerformingCompletion is true while the view writes a chosen suggestion into
				// the box, so that text change does not start another filter pass.
				if(productNameField.isPerformingCompletion())
					return;
				
				adapternew.getFilter().filter(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}	
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		printButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
               // Only a code picked from the dropdown counts; typed text with no pick leaves the
               // code empty and shows the toast.
               if(!selectedProductCode.equalsIgnoreCase(""))
               {
            	   new Thread(new Runnable() 
            	   {
					@Override
					public void run() 
					{
						final ArrayList<Product2>products=new PosDataAccess().getProductByCode(selectedProductCode);
						
						getActivity().runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								if(products!=null && products.size()>0)
								{
									if(products.size()==1)//only one product found
									{
										Product2 product = products.get(0);
										addScannedItem(product);
									}
									else if(products.size()>1)//more than one product found
									{
										showProductSearchDialog(products);
									}
								}
								else
								{
									Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}).start();
               }
               else
               {
            	   Toast.makeText(getActivity(), "Please enter barcode", Toast.LENGTH_SHORT).show();  
               }
               // The dialog closes whether or not a lookup was started.
               dialog.dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Optional promo step between checkout and payment. The list toggles a single selected promo,
	 * Next applies its discount and opens payment, Skip opens payment with discountAmount
	 * unchanged, and close leaves without payment.
	 */
	public void showCouponDialog()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup_couponcodes);
		LayoutParams mParams3 = new LayoutParams();
		mParams3.copyFrom(dialog.getWindow().getAttributes());
		mParams3.width = preferences.getIntValue(Preferences.DISPLAY_WIDTH, 0)/3;
		mParams3.height = preferences.getIntValue(Preferences.DISPLAY_HEIGHT, 0)/3;
		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) mParams3);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	
		Button nextButton=(Button)dialog.findViewById(R.id.btnNext);
		Button skipButton=(Button)dialog.findViewById(R.id.btnSkip);
		ImageView closeButton=(ImageView)dialog.findViewById(R.id.ivClose);
		ListView promokodeListView=(ListView)dialog.findViewById(R.id.lvPromosList);
		final TextView promoNameField=(TextView)dialog.findViewById(R.id.tvPromoName);
		LinearLayout codesLayout=(LinearLayout)dialog.findViewById(R.id.llCouponCodes);
		// The selection is reset on each opening, so Next needs a fresh pick every time.
		selectedPromoId=0;
		selectedPromoIndex=0;
	
		final SelectableProductAdapter promoAdapter=new SelectableProductAdapter(getActivity(), promoCodes);
		promokodeListView.setAdapter(promoAdapter);
		
		promokodeListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) 
			{
				// Single choice: tapping row 2 sets selected only on promoCodes entry 2 and clears
				// it on every other entry, then the list redraws.
				for(int i=0;i<promoCodes.size();i++)
				{
					if(i==position)
					{
						promoCodes.get(i).selected=true;
						selectedPromoId=promoCodes.get(position).id;
						selectedPromoIndex=position;
					}
					else
					{
						promoCodes.get(i).selected=false;
					}
				}
				promoAdapter.notifyDataSetChanged();
			}
		});
		
		// Opens the separate promo picker, which writes into the same selectedPromoId and
		// selectedPromoIndex.
		codesLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(promoCodes.size()>0)
				  showPromoDialog(promoCodes, promoNameField);
			}
		});
		
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the choice and closes without opening payment, so checkout has to be
				// tapped again.
				selectedPromoId=0;
				dialog.dismiss();
			}
		});
		
		nextButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
			    if(selectedPromoId>0)
			    {
			    	// The total must be strictly above eligMinAmount: a total of 300 with "300"
			    	// skips the discount step but still goes on to payment, with discountAmount
			    	// unchanged.
			    	if(totalAmount>Double.parseDouble(promoCodes.get(selectedPromoIndex).eligMinAmount))
			    	{
						if(promoCodes.get(selectedPromoIndex).flatDiscount.equalsIgnoreCase("Y"))//fixed
						{
							// Flat promo capped by maxDiscount: value "50" with maxDiscount "40"
							// gives discountAmount 40, while value "30" stays 30.
							discountAmount=Double.parseDouble(promoCodes.get(selectedPromoIndex).value);
							if(discountAmount<=StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount))
							{
								discountAmount=discountAmount;
							}
							else
								discountAmount=StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount);
								// updateTotals below rebuilds totalAmount from the cart and
								// subtracts discountAmount once, so the total after Next is cart
								// total minus the capped discount, e.g. 500 - 40 = 460.
								totalAmount = totalAmount - discountAmount;
						}
						else if(promoCodes.get(selectedPromoIndex).flatDiscount.equalsIgnoreCase("N"))//percentage
						{
							// Percentage of the current total, then capped: 500 at value "10"
							// gives 50, cut to 40 if maxDiscount is "40".
							discountAmount=totalAmount*(StringUtils.toDouble(promoCodes.get(selectedPromoIndex).value)/100);
							if(discountAmount<=StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount))
							{
								discountAmount=discountAmount;
							}
							else
								discountAmount=StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount);
								totalAmount = totalAmount - discountAmount;
						}
			    	}
					// Totals are recomputed before payment opens, so the payment dialog shows the
					// discounted amount.
					updateTotals();
					showPaymentDialog();
					dialog.dismiss();
			    }
			    else
			    {
			    	Toast.makeText(getActivity(), "Please select a promo code to proceed further", Toast.LENGTH_SHORT).show();
			    }
			}
		});
			
		
				
		// Skipping keeps whatever discountAmount already holds and goes straight to payment.
		skipButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
				showPaymentDialog();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Payment in two presses of one button. The first press checks the chosen option's input and
	 * relabels the button "Print Bill"; the second press, recognised by that label, opens the
	 * customer dialog's "end" step.
	 */
	public void showPaymentDialog()
	{
		final Dialog paymentDialog = new Dialog(getActivity());
		paymentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		paymentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		paymentDialog.setContentView(R.layout.popup_payment_optons);
		LayoutParams mParams3 = new LayoutParams();
		mParams3.copyFrom(paymentDialog.getWindow().getAttributes());
		mParams3.width = preferences.getIntValue(Preferences.DISPLAY_WIDTH, 0)/3;
		// This dialog uses half the stored display height, where the others use a third.
		mParams3.height = preferences.getIntValue(Preferences.DISPLAY_HEIGHT, 0)/2;
		paymentDialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) mParams3);
		paymentDialog.setCancelable(false);
		paymentDialog.setCanceledOnTouchOutside(false);
		
		final EditText cashField = (EditText)paymentDialog.findViewById(R.id.etCashReceived);
		final EditText transactionNumField = (EditText)paymentDialog.findViewById(R.id.etTransactionNum);
		
		final TextView billAmountField = (TextView)paymentDialog.findViewById(R.id.tvBillAmount);
		final TextView balanceAmountField = (TextView)paymentDialog.findViewById(R.id.tvBalanceAmount);
		final TextView cashGivenField = (TextView)paymentDialog.findViewById(R.id.tvCashGiven);
		
		TextView headerText=(TextView)paymentDialog.findViewById(R.id.tvHeadertext);
		
		final LinearLayout cashLayout = (LinearLayout)paymentDialog.findViewById(R.id.llCash);
		LinearLayout creditCardLayout = (LinearLayout)paymentDialog.findViewById(R.id.llCreditCard);
		LinearLayout debitCardLayout = (LinearLayout)paymentDialog.findViewById(R.id.lldebitCard);
		LinearLayout paytmLayout = (LinearLayout)paymentDialog.findViewById(R.id.llPatym);
		
		final LinearLayout cashOptionLayout = (LinearLayout)paymentDialog.findViewById(R.id.llCashOption);
		final LinearLayout billAmountLayout = (LinearLayout)paymentDialog.findViewById(R.id.llBillAmount);
		final LinearLayout balanceAmountLayout = (LinearLayout)paymentDialog.findViewById(R.id.llBalanceAmount);
		final LinearLayout cashGivenLayout = (LinearLayout)paymentDialog.findViewById(R.id.llCashGiven);
		final LinearLayout enterCashLayout = (LinearLayout)paymentDialog.findViewById(R.id.llEnterCash);
		final LinearLayout enterTransNoLayout = (LinearLayout)paymentDialog.findViewById(R.id.llEnterTransNo);
		final LinearLayout paymentOptionsLayout = (LinearLayout)paymentDialog.findViewById(R.id.llPaymentOptions);

		final Button submitButton=(Button)paymentDialog.findViewById(R.id.btnSubmit);
		final Button backButton=(Button)paymentDialog.findViewById(R.id.btnBack);
		
		submitButton.setText("Submit");
		// Filled once when the dialog opens, from totalAmount after any coupon discount.
		billAmountField.setText(""+String.format("%.2f",totalAmount));
		
		// Cash shows the cash entry; the three other options show the transaction number entry
		// instead.
		cashLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				cashPayment = true;cardPayment = false;debitPayment = false;paytmPayment = false;
				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.VISIBLE);
				enterTransNoLayout.setVisibility(View.GONE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceAmountLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
			}
		});
		
		creditCardLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				cashPayment = false;cardPayment = true;debitPayment = false;paytmPayment = false;
				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransNoLayout.setVisibility(View.VISIBLE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceAmountLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
			}
		});
		
		debitCardLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				cashPayment = false;cardPayment = false;debitPayment = true;paytmPayment = false;
				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransNoLayout.setVisibility(View.VISIBLE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceAmountLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
			}
		});
		
		paytmLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				cashPayment = false;cardPayment = false;debitPayment = false;paytmPayment = true;
				paymentOptionsLayout.setVisibility(View.GONE);
				cashOptionLayout.setVisibility(View.VISIBLE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransNoLayout.setVisibility(View.VISIBLE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceAmountLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
			}
		});
		
		// Back clears the option and both inputs and returns to the option list, so a new option
		// starts from empty fields.
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				cashPayment = false;cardPayment = false;debitPayment = false;paytmPayment = false;
				paymentOptionsLayout.setVisibility(View.VISIBLE);
				cashOptionLayout.setVisibility(View.GONE);
				enterCashLayout.setVisibility(View.GONE);
				enterTransNoLayout.setVisibility(View.GONE);
				billAmountLayout.setVisibility(View.VISIBLE);
				balanceAmountLayout.setVisibility(View.GONE);
				cashGivenLayout.setVisibility(View.GONE);
				backButton.setVisibility(View.GONE);
				cashField.setText("");
				transactionNumField.setText("");
			}
		});
		
		submitButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// With no option chosen, submit only shows a toast.
				if(cashPayment || cardPayment || debitPayment || paytmPayment)
				{
					// The button's label holds the dialog's stage; only after a successful first
					// press does it read "Print Bill".
					if(submitButton.getText().toString().equalsIgnoreCase("Print Bill"))
					{
						showCustomerDialog("end");
						paymentDialog.dismiss();
					}
					else if(cashPayment)
					{
						if(!cashField.getText().toString().equalsIgnoreCase(""))
						{
							// Text that is not a number shows a toast.
							double amount;
							try {
								amount = Double.parseDouble(cashField.getText().toString().trim());
							} catch (NumberFormatException e) {
								Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
								return;
							}
							// Example: 500 received on a 460 bill gives balance 40, shown as
							// "40.00"; 400 received gives -60 and the too-little toast.
							balanceAmount = amount - totalAmount;
							
							// Exact payment gives 0 and is accepted.
							if(balanceAmount>=0)
							{
								submitButton.setText("Print Bill");
								backButton.setVisibility(View.GONE);
								// The option list and Back are hidden once the amount is accepted,
								// so payment cannot be switched at the print stage.
								cashLayout.setVisibility(View.GONE);
								cashOptionLayout.setVisibility(View.VISIBLE);
								billAmountLayout.setVisibility(View.VISIBLE);
								balanceAmountLayout.setVisibility(View.VISIBLE);
								cashGivenLayout.setVisibility(View.VISIBLE);
								
								cashGivenField.setText("" +cashField.getText().toString());
								
								enterCashLayout.setVisibility(View.GONE);
								enterTransNoLayout.setVisibility(View.GONE);
								
								balanceAmountField.setText("" + String.format("%.2f",balanceAmount));
							}
							else
							{
								submitButton.setText("Submit");
								Toast.makeText(getActivity(), "Please enter amount greater than bill amount", Toast.LENGTH_SHORT).show();
							}
						}
						else
							Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
					}
					else if(cardPayment || debitPayment || paytmPayment)
					{
						// Any non-empty transaction number is accepted; its text is not checked
						// further.
						if(!transactionNumField.getText().toString().equalsIgnoreCase(""))
						{
							submitButton.setText("Print Bill");
							backButton.setVisibility(View.GONE);
							cashLayout.setVisibility(View.GONE);
							cashOptionLayout.setVisibility(View.VISIBLE);
							billAmountLayout.setVisibility(View.VISIBLE);
							balanceAmountLayout.setVisibility(View.GONE);
							cashGivenLayout.setVisibility(View.GONE);
							
							enterCashLayout.setVisibility(View.GONE);
							enterTransNoLayout.setVisibility(View.GONE);
							
							// Written unformatted here, e.g. "460.0", while the cash path keeps
							// the two-decimal text from opening.
							billAmountField.setText("" + totalAmount);
						}
						else
							Toast.makeText(getActivity(), "Please enter transaction number", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(getActivity(), "Please select any of the payment options", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		paymentDialog.show();
	}
	
	
	/**
	 * Writes the receipt through billingPrinter, which showCustomerDialog must already have
	 * assigned, then clears the sale. Header, item lines and totals are sent as separate printText
	 * calls in receipt order.
	 */
	public void printBill()
	{
		// Control strings made from raw bytes and written as text; END goes between header blocks
		// and six times at the receipt's foot.
		String END = new String (new byte[]{0x0A, 0x0A});
      String printerInit = new String(new byte[]{0x08, (byte) 0x03,0x06 });
 	  byte[] center = new byte[]{0x01};
 	  String centerCmd = new String(center);
 	  byte[] left = new byte[]{0x02};
 	  String leftCmd = new String(left);
		billingPrinter.printText(printerInit);
	    billingPrinter.printText("                 Sample Store                  \n              1, Example Street,               \n             SAMPLE CITY - 000000              ");
	    billingPrinter.printText(END);
	    billingPrinter.printText("GSTIN: 00AAAAA0000A0Z0           PH #0000000000");
	    billingPrinter.printText(END);
	    billingPrinter.printText("                    Invoice                    ");
		billingPrinter.printText(END);
	    billingPrinter.printText("-----------------------------------------------\n");
	    // Left fields are padded or cut to 14 characters and the bill number to 13, so the
	    // right-hand column stays aligned.
	    String bill1 =
			    "Name  : "+ padOrTruncate(customerName, 14) + " Bill No : "+padOrTruncate(billNumber, 13)+
			    "\nMobile: "+padOrTruncate(customerPhone, 14) + " Date    : "+DateUtils.currentDate()+
			    "\nAdd   : "+padOrTruncate(customerState, 14) + " Time    : "+DateUtils.currentHourMinute()
			    + "\n";
			    billingPrinter.printText(bill1);
			    billingPrinter.printText("-----------------------------------------------\n");
			    billingPrinter.printText("      ITEM           HSN  QTY   RATE    AMOUNT\n");
			    billingPrinter.printText("-----------------------------------------------\n");
			    
				for (int i = 0; i < cartItems.size(); i++)
				{
					// subTotal adds quantity times price for each line, starting from the 0 left
					// by the previous reset, e.g. 2*50 + 1*30 = 130.
					subTotal = subTotal + ((cartItems.get(i).quantity * Double.parseDouble(cartItems.get(i).price)));
					
					String billText="";
					// The discount layout is used only for a non-empty discount above 0; an empty
					// or zero discount prints the plain layout.
					if(!cartItems.get(i).discount.equalsIgnoreCase("") && StringUtils.toDouble(cartItems.get(i).discount)>0)
					{
						// Amount column is quantity times mrp minus quantity times discount, e.g.
						// 2*200 - 2*20 = "  360.00". For mrp 100 and sgst "9" the SGST line shows
						// "91.0" and then "9.00".
						billText=
								padOrTruncate(cartItems.get(i).name, 17)+" "+
								padItemName(cartItems.get(i).hsnCode)+" "+
								padQuantity(""+cartItems.get(i).quantity)+" "+
								padAmount(String.format("%.2f",Double.parseDouble(cartItems.get(i).mrp)))+" "+
								padAmount(String.format("%.2f",((cartItems.get(i).quantity*Double.parseDouble(cartItems.get(i).mrp))-(cartItems.get(i).quantity*Double.parseDouble(cartItems.get(i).discount)))))+
								"\n"+
								"SGST"+"      : "+   padOrTruncate(cartItems.get(i).sgst+"%", 5)+"    "+padOrTruncate(""+((StringUtils.toDouble(cartItems.get(i).mrp)-(StringUtils.toDouble(cartItems.get(i).mrp)*(StringUtils.toDouble(cartItems.get(i).sgst)/100))))   , 8)+"    "+padOrTruncate(""+String.format("%.2f",(StringUtils.toDouble(cartItems.get(i).mrp)*(StringUtils.toDouble(cartItems.get(i).sgst)/100))) , 8)+"\n"+
								"CGST"+"      : "+	padOrTruncate(cartItems.get(i).cgst+"%", 5)+"    "+padOrTruncate(""+(StringUtils.toDouble(cartItems.get(i).mrp)-StringUtils.toDouble(cartItems.get(i).mrp)*(StringUtils.toDouble(cartItems.get(i).sgst)/100))   , 8)+"    "+padOrTruncate(""+String.format("%.2f",(StringUtils.toDouble(cartItems.get(i).mrp)*(StringUtils.toDouble(cartItems.get(i).cgst)/100) ))   , 8)+"\n"+
				        		"Discount"+"  : "+
				        		padOrTruncate(String.format("%.2f",StringUtils.toDouble(cartItems.get(i).discount)), 5)
				        		+"\n";
					}
					else
					{
						// Same columns without the discount line: the amount is quantity times
						// mrp, e.g. 2*200 = "  400.00".
						billText=
								padOrTruncate(cartItems.get(i).name, 17)+" "+
								padItemName(cartItems.get(i).hsnCode)+" "+
								padQuantity(""+cartItems.get(i).quantity)+" "+
								padAmount(String.format("%.2f",Double.parseDouble(cartItems.get(i).mrp)))+" "+
								padAmount(String.format("%.2f",(cartItems.get(i).quantity*Double.parseDouble(cartItems.get(i).mrp))))+
								"\n"+
								"SGST"+"      : "+   padOrTruncate(cartItems.get(i).sgst+"%", 5)+"    "+padOrTruncate(""+((StringUtils.toDouble(cartItems.get(i).mrp)-(StringUtils.toDouble(cartItems.get(i).mrp)*(StringUtils.toDouble(cartItems.get(i).sgst)/100))))   , 8)+"    "+padOrTruncate(""+String.format("%.2f",(StringUtils.toDouble(cartItems.get(i).mrp)*(StringUtils.toDouble(cartItems.get(i).sgst)/100))) , 8)+"\n"+
								"CGST"+"      : "+	padOrTruncate(cartItems.get(i).cgst+"%", 5)+"    "+padOrTruncate(""+(StringUtils.toDouble(cartItems.get(i).mrp)-StringUtils.toDouble(cartItems.get(i).mrp)*(StringUtils.toDouble(cartItems.get(i).sgst)/100))   , 8)+"    "+padOrTruncate(""+String.format("%.2f",(StringUtils.toDouble(cartItems.get(i).mrp)*(StringUtils.toDouble(cartItems.get(i).cgst)/100 )))   , 8)+"\n";
					}
					billingPrinter.printText(billText);
				}
				
				billingPrinter.printText("-----------------------------------------------\n");
				String bill2=
					"Tot Items : "+padOrTruncate(""+cartItems.size(), 5)+"       SubTotal :    "+String.format("%.2f",subTotal)+"\n"
				   +"Tot Qty   : "+padOrTruncate(""+totalQty, 5)+"       Discount :    "+String.format("%.2f",discountAmount)+"\n" 
				    ;
				billingPrinter.printText(bill2);
		
				// 18 percent of subTotal, e.g. 130 gives 23.4.
				taxAmount =  subTotal/100*18;
				
				// Printed total is subTotal minus discountAmount, e.g. 130 - 10 = "120.00".
				String bill7=
						"                 TOTAL AMOUNT (Rs.)  "+String.format("%.2f",(subTotal-discountAmount))+"\n";
				billingPrinter.printText(bill7);

				billingPrinter.printText("-----------------------------------------------\n");
				String bill3=
						"User Name             : "+preferences.getStringValue(Preferences.USER_NAME,"")+"\n";
				billingPrinter.printText(bill3);
				
				billingPrinter.printText("-----------------------------------------------\n");
				
				billingPrinter.printText("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n");
				billingPrinter.printText("           Thank you !! Visit Again !!         ");
				billingPrinter.printText(END);
				billingPrinter.printText(END);
				billingPrinter.printText(END);
				billingPrinter.printText(END);
				billingPrinter.printText(END);
				billingPrinter.printText(END);
				
				// Passed an empty action, so OK only closes the alert and the tab stays open.
				showAlert(getActivity(), "Success!","Records saved and Printing done successfully.","Ok","","");
				
				//reset billing
				totalAmount=0d; taxAmount=0d; subTotal=0d;
				totalQty = 0; 
				totalMrp=0;billNumber = "";
				discountAmount=0d;
				totalItemsView.setText("0");totalQtyView.setText("0");totalView.setText("0.0");
				
				// Cleared in place, so the adapter's list, which is this same object, is emptied
				// as well.
				cartItems.clear();
				itemsListView.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * "start" asks only for the customer's phone; "end" also shows the gender choice, hides
	 * Cancel, and on submit sets up the printer, saves the sale and prints it.
	 */
	public void showCustomerDialog(final String step)
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Keeps the soft keyboard hidden when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.setContentView(R.layout.popup_customerdetails);
		LayoutParams mParams2 = new LayoutParams();
		mParams2.copyFrom(dialog.getWindow().getAttributes());
		mParams2.width = preferences.getIntValue(Preferences.DISPLAY_WIDTH, 0)/3;
		mParams2.height = preferences.getIntValue(Preferences.DISPLAY_HEIGHT, 0)/3;
		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) mParams2);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		final EditText nameField=(EditText)dialog.findViewById(R.id.etCustomerName);
	    final EditText phoneField=(EditText)dialog.findViewById(R.id.etCustomerPhone);
	    final EditText cashReceivedField=(EditText)dialog.findViewById(R.id.etCashTendered);
	    final EditText billerField=(EditText)dialog.findViewById(R.id.etBillerName);
	    LinearLayout genderLayout = (LinearLayout)dialog.findViewById(R.id.llGender);
	    LinearLayout maleLayout = (LinearLayout)dialog.findViewById(R.id.llMale);
	    LinearLayout femaleLayout = (LinearLayout)dialog.findViewById(R.id.llFemale);
	    
	    final ImageView maleIcon = (ImageView)dialog.findViewById(R.id.ivMale);
	    final ImageView femaleIcon = (ImageView)dialog.findViewById(R.id.ivFemale);
	    
		Button printButton=(Button)dialog.findViewById(R.id.btnPrint);
		Button cancelButton=(Button)dialog.findViewById(R.id.btnCancel);
		
		if(step!=null && step.equalsIgnoreCase("start"))
		{
			nameField.setVisibility(View.GONE);
			cashReceivedField.setVisibility(View.GONE);
			billerField.setVisibility(View.GONE);
			genderLayout.setVisibility(View.GONE);
			
			printButton.setText("Submit");
		}
		else if(step!=null && step.equalsIgnoreCase("end"))
		{
			cancelButton.setVisibility(View.GONE);
			nameField.setVisibility(View.GONE);
			cashReceivedField.setVisibility(View.GONE);
			billerField.setVisibility(View.GONE);
			genderLayout.setVisibility(View.VISIBLE);
			
			// The phone entered at the start step is filled in again at the end step.
			if(!customerPhone.equalsIgnoreCase(""))
			{
				phoneField.setText(customerPhone);
			}
			
		}
		
		maleLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A tap on the choice already made changes nothing; a tap on the other flips both
				// flags and both icons.
				if(!genderMale)
				{
					genderMale = true;
					genderFemale = false;
					selectedGender = 1;
					maleIcon.setImageResource(R.mipmap.ic_radio_button_on);
					femaleIcon.setImageResource(R.mipmap.ic_radio_button_off);
				}
			}
		});
		
		femaleLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(!genderFemale)
				{
					genderFemale = true;
					genderMale = false;
					selectedGender = 0;
					femaleIcon.setImageResource(R.mipmap.ic_radio_button_on);
					maleIcon.setImageResource(R.mipmap.ic_radio_button_off);
				}
			}
		});
		
		printButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(step!=null && step.equalsIgnoreCase("start"))
				{
					// The phone is optional at the start step: an empty field passes, and a
					// non-empty one must pass isValidMobile.
					if(phoneField.length()>0 && !isValidMobile(phoneField.getText().toString().trim()))
					{
						Toast.makeText(getActivity(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
						return;
					}
					customerPhone=phoneField.getText().toString();
				}
				else
				{
					if(phoneField.length()>0)
					{
						if(!isValidMobile(phoneField.getText().toString().trim()))
						{
							Toast.makeText(getActivity(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
							// Returning here keeps the dialog open for another try.
							return;
						}
					}
					
					customerPhone=phoneField.getText().toString();
					
					// The printer is taken from getInstance on every final submit and set up
					// before printBill writes to it.
					billingPrinter = UsbPrintDriver.getInstance();
					
					 billingPrinter.resetPrinter();
					 billingPrinter.setNormalMode();
					 billingPrinter.setAlignment(printStyle2);
		             billingPrinter.setPrintMode(printStyle1);
		             billingPrinter.setUnderline(printStyle3);
		             billingPrinter.setCharset("GBK");
		             billingPrinter.carriageReturn();
					 billingPrinter.lineFeed();
					 billingPrinter.carriageReturn();
					 billingPrinter.lineFeed();
					 billingPrinter.carriageReturn();
					 billingPrinter.lineFeed();
					 billingPrinter.carriageReturn();
					 billingPrinter.lineFeed();
				
					customerName=nameField.getText().toString();
					customerPhone=phoneField.getText().toString();
					billerName=billerField.getText().toString();
					
					// cashReceived is parsed only when the field has text.
					if(!cashReceivedField.getText().toString().equalsIgnoreCase(""))
					    cashReceived=Double.parseDouble(cashReceivedField.getText().toString());
					// One timestamp id is passed as both of the first two insertSale arguments and
					// printed as the bill number.
					billNumber=DateUtils.currentTimestampId();
					
					//save data
				    new PosDataAccess().insertSale(billNumber,billNumber,customerName,customerPhone,""+(totalAmount+discountAmount),""+totalMrp,""+totalAmount,cartItems,cartItems.size(),totalQty,discountAmount,subTotal);
					
					// Printing follows the save, and printBill then clears the cart and totals.
					printBill();
				}
				// Reached only when no validation check returned early.
				dialog.dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
    /**
     * Used for the HSN column; right-aligns to 6 characters or cuts to the first 6, e.g. "1234"
     * becomes "  1234" and "12345678" becomes "123456".
     */
    public String padItemName(String input)
    {
  	  int length=6;
  	  if (input.length() >= length) {
	        return input.substring(0, length);
      } else {
	        int spacesNeeded = length - input.length();
	        for (int i = 0; i < spacesNeeded; i++) {
	            input = " " + input;
	        }
	        return input;
	    }
    }
    
    /**
     * Right-aligns to 3 characters, e.g. "5" becomes "  5"; longer text such as "1234" is returned
     * unchanged, which pushes later columns right.
     */
    public String padQuantity(String input)
    {
  	  int length=3;
  	  if (input.length() < length) {
	        int spacesNeeded = length - input.length();
	        for (int i = 0; i < spacesNeeded; i++) {
	            input = " " + input;
	        }
	        return input;
	    }
  	  return input;
    }
    
    /**
     * Right-aligns to 8 characters, e.g. "12.50" becomes "   12.50"; "123456.78" is 9 characters
     * and is returned unchanged.
     */
    public String padAmount(String input)
    {
  	  int length=8;
  	  if (input.length() < length) {
	        int spacesNeeded = length - input.length();
	        for (int i = 0; i < spacesNeeded; i++) {
	            input = " " + input;
	        }
	        return input;
	    }
  	  return input;
    }
    
    /**
     * Digits are not required: "0123-456-78" has 11 characters and no letters, so it passes.
     */
    private boolean isValidMobile(String phone) 
	{
       // Accepts 10 to 13 characters, such as a number with a leading plus and country code. The
       // pattern rejects any value that contains a letter.
       return !Pattern.matches(".*[a-zA-Z].*", phone)&&phone.length()>=10&&phone.length()<=13; 
	}

	/**
	 * Dispatches taps from the layouts registered with this fragment, by view id.
	 */
	@Override
	public void onClick(View arg0)
	{
	    switch (arg0.getId())
	    {
	    case R.id.llSearchbyBarcode:
            showBarcodeDialog();
			break;
	              
		case R.id.llSearchbyProduct:
			showProductNameDialog();
			break;
			
		case R.id.llNewTab:
			// No more than five tabs; at five, the tap does nothing.
			if(((BillingActivityNew)getActivity()).pagerAdapter.getCount()<5)
			{
				 			// The new tab is labelled from the current count, so with 2 tabs it
				 			// reads "Tab3"; the pager's count is then raised by one and
				 			// setCurrentItem is passed an index past the last page, which
				 			// ViewPager clamps to its last page.
				 			MaterialTab tab = ((BillingActivityNew)getActivity()).tabHost.newTab().setText("Tab"+(((BillingActivityNew)getActivity()).pagerAdapter.getCount()+1)).setTabListener((BillingActivityNew)getActivity());
				 			((BillingActivityNew)getActivity()).tabHost.addTab(tab);
				 			((BillingActivityNew)getActivity()).tabHost.setAccentColor(getResources().getColor(R.color.btncolor));
				 			((BillingActivityNew)getActivity()).tabHost.setTextColor(getResources().getColor(R.color.black));
				 			((BillingActivityNew)getActivity()).tabHost.setPrimaryColor(getResources().getColor(R.color.tab_back));
								
			                		((BillingActivityNew)getActivity()).tabHost.notifyDataSetChanged();
			                		
			                		((BillingActivityNew)getActivity()).pagerAdapter.setTabCount(((BillingActivityNew)getActivity()).pagerAdapter.getCount()+1);
					        		
			                		((BillingActivityNew)getActivity()).viewPager.setCurrentItem(((BillingActivityNew)getActivity()).pagerAdapter.getCount()+1);
			}
			break;
			
		case R.id.llPrintLstRcpt:
			// With one tab this leaves billing for OptionsActivity; otherwise it removes the
			// current tab and refreshes the pager.
			if(((BillingActivityNew)getActivity()).pagerAdapter.getCount()>0 && ((BillingActivityNew)getActivity()).pagerAdapter.getCount()==1)
			{
				Intent i = new Intent(getActivity(), OptionsActivity.class);
				startActivity(i);
				getActivity().finish();
			}
			else
			{
			  ((BillingActivityNew)getActivity()).pagerAdapter.removeTab(((BillingActivityNew)getActivity()).viewPager.getCurrentItem());
		  	  ((BillingActivityNew)getActivity()).pagerAdapter.notifyDataSetChanged();
			  
			}
			break;
			
		default:
			break;
	    }
	}
	
	/**
	 * Binds each cart line to a row with delete, plus, minus and a typed quantity field, all of
	 * which change the shared Product2 objects and call updateTotals.
	 */
	public class CartAdapter extends BaseAdapter
	{
		private ArrayList<Product2>items; 
		private LayoutInflater inflater;
		
		public CartAdapter(Context context,ArrayList<Product2>items)
		{
			this.items=items;
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount()
		{
			// A null list makes size() throw, which is caught and reported as 0 rows.
			try{
			return items.size();}catch(Exception e){return 0;}
		}

		@Override
		public Object getItem(int arg0)
		{
			// Returns null and 0 for every position, so nothing can get a line back through
			// getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int arg0)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v=convertView;
			// Rows are reused, so every view in the row is overwritten below and the old quantity
			// watcher is detached.
			if(v==null)
				v=inflater.inflate(R.layout.listitem_products, parent,false);
			
			ImageView deleteImage=(ImageView)v.findViewById(R.id.ivDelete);
			final ImageView plusImage=(ImageView)v.findViewById(R.id.ivPlus);
			final ImageView minusImage=(ImageView)v.findViewById(R.id.ivMinus);
					
			TextView itemNameText=(TextView)v.findViewById(R.id.tvItemName);
			final TextView qtyText=(TextView)v.findViewById(R.id.tvQty);
			final EditText quantityText=(EditText)v.findViewById(R.id.etQuantity);
	        TextView priceText=(TextView)v.findViewById(R.id.tvPrice);
			TextView hsnCode=(TextView)v.findViewById(R.id.tvHsnCode);
			TextView cgstText=(TextView)v.findViewById(R.id.tvCGst);
			TextView sgstText=(TextView)v.findViewById(R.id.tvSGst);
			TextView mrpText=(TextView)v.findViewById(R.id.tvMrp);
			TextView discountText=(TextView)v.findViewById(R.id.tvDiscount);
			
			TextView codeText=(TextView)v.findViewById(R.id.tvCode);
			TextView batchText=(TextView)v.findViewById(R.id.tvBatchNum);
			
			try
			{
				itemNameText.setText(items.get(position).name);
				priceText.setText(items.get(position).price);
				qtyText.setText(""+items.get(position).quantity);
				// A reused row still carries the watcher of the position it last showed; removing
				// it first keeps the setText below from writing this row's quantity into that
				// other line.
				Object oldWatcher = quantityText.getTag(R.id.etQuantity);
				if (oldWatcher instanceof TextWatcher)
					quantityText.removeTextChangedListener((TextWatcher) oldWatcher);
				quantityText.setText(""+items.get(position).quantity);
				hsnCode.setText(items.get(position).hsnCode);
				cgstText.setText(items.get(position).cgst);
				sgstText.setText(items.get(position).sgst);
				mrpText.setText(items.get(position).mrp);
				discountText.setText(items.get(position).discount);
				codeText.setText(items.get(position).barcode);
				batchText.setText(items.get(position).batchNo);
				
				deleteImage.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View arg0)
					{
						// Passes this adapter's list and row position, so the confirmed delete
						// removes that line from cartItems.
						showDeleteConfirm(items,position);
					}
				});
				
				plusImage.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The new quantity comes from the row's shown text: "3" becomes 4.
						items.get(position).quantity=Integer.parseInt(qtyText.getText().toString())+1;
						qtyText.setText(""+items.get(position).quantity);
						updateTotals();
						CartAdapter.this.notifyDataSetChanged();
					}
				});
				
				minusImage.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Never goes below 1: at "1" the quantity stays, though totals and rows
						// are still refreshed.
						if(Integer.parseInt(qtyText.getText().toString())>1)
						{
						    items.get(position).quantity=Integer.parseInt(qtyText.getText().toString())-1;
						    qtyText.setText(""+items.get(position).quantity);
						}
						updateTotals();
						CartAdapter.this.notifyDataSetChanged();
					}
				});
				
				TextWatcher quantityWatcher = new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
							int arg3) {
					}
					
					@Override
					public void afterTextChanged(Editable arg0) {
						
						// An empty field or "0" sets quantity 0, which the checkout check refuses;
						// other text is parsed as an int.
						if(quantityText.getText().toString().equalsIgnoreCase("") || quantityText.getText().toString().equalsIgnoreCase("0"))
							items.get(position).quantity=0;
						else
					        items.get(position).quantity=Integer.parseInt(quantityText.getText().toString());
						
						// Only totals are refreshed while typing; the list is not redrawn, so the
						// field being edited keeps its text.
						updateTotals();
					}
				};
				// The watcher is kept in the field's tag so the next bind of this reused row can
				// find and remove it.
				quantityText.setTag(R.id.etQuantity, quantityWatcher);
				quantityText.addTextChangedListener(quantityWatcher);
			}
			catch(Exception e){e.printStackTrace();}
			return v;
		}
	}
}
