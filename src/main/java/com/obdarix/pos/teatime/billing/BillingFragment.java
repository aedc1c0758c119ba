/*
 * Runs one billing tab of a point-of-sale screen. Items reach the cart by typed barcode, by
 * product-name search or by a pick among several matches, and every path ends in addScannedItem,
 * which applies any item promo, replaces a cart line with the same id and redraws the list through
 * CartAdapter. updateTotals rebuilds the quantity and amount fields after each cart change.
 * Checkout runs in a fixed order: promo fetch, optional coupon dialog, payment dialog, then the
 * customer dialog in "end" mode, which records the sale and calls printBill. printBill prints the
 * receipt and resets the cart and totals, and database work runs on plain threads that hand
 * results back through runOnUiThread.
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
 * Acts as the click listener for the toolbar layouts wired in onCreateView. It is also the
 * DataCallback handed to ProductFilterAdapter, and onItemsLoaded fills searchResults, which the
 * name-search pick then reads by position.
 */
public class BillingFragment extends Fragment implements OnClickListener, DataCallback{

    /**
     * Bound once in onCreateView from fragment_billing. Only barcodeSearchLayout,
     * productSearchLayout and newTabLayout get this fragment as click listener there.
     */
    private LinearLayout rootView,barcodeSearchLayout,productSearchLayout,newTabLayout,printReceiptLayout,cancelOrderLayout,refundLayout,changePriceLayout;

    private TextView  billerNameView,totalItemsView,totalQtyView,checkOutView,totalView, dateTimeView,noDataView,discountView;
    private ListView itemsListView;
    /**
     * The cart for this tab, created empty in onCreateView, so every method that reads it expects
     * onCreateView to have run. CartAdapter holds this same list, so row edits change the cart
     * directly. It is cleared at the end of printBill.
     */
    public ArrayList<Product2> cartItems = null;
    /**
     * Replaced with a fresh copy by each onItemsLoaded call. The autocomplete click reads it by
     * the clicked position, so its order has to match the dropdown the adapter shows.
     */
    public ArrayList<Product2> searchResults = null;
    /**
     * The source list for the name-search adapter. refreshProducts clears it and then, on a
     * background thread, points the field at the list from getProductsWithItems.
     */
    private ArrayList<Product2> allProducts;
    /**
     * Holds what getEligiblePromos returned for the totalAmount at the time of the last fetch. The
     * coupon dialog and its Next button read entries by selectedPromoIndex, so the list must not
     * change while that dialog is open.
     */
    private ArrayList<Promo> promoCodes=new ArrayList<Promo>();
    /**
     * Money state for the current bill. discountAmount is the bill-level promo that updateTotals
     * subtracts, totalAmount is the cart sum after that subtraction, and subtotal is only
     * accumulated inside printBill. printBill zeroes subtotal, gstAmount, discountAmount and
     * totalAmount, but not cashReceived or balanceAmount.
     */
    private double subtotal = 0.0,gstAmount=0.0,discountAmount = 0.0,totalAmount = 0.0,cashReceived=0.0,balanceAmount=0.0;

    /**
     * Rebuilt by updateTotals from the cart, passed to insertSale, and printed on the receipt.
     * printBill sets both back to zero.
     */
    int totalQty= 0;
    double totalMrp=0;
    private CartAdapter cartAdapter;
    private Preferences prefs;
    /**
     * Customer and bill details for the receipt. customerPhone is kept from the "start" dialog and
     * prefilled into the "end" one. printBill pads each field to 14 (bill number to 13)
     * characters, cutting longer values.
     */
    private String customerName="",customerPhone="",customerAddress="Karnataka",billNo="",billerName="";
    /**
     * A selectedPromoId of 0 means no promo is chosen, and the coupon dialog's Next button refuses
     * to go on while it stays 0. selectedPromoIndex is the position in promoCodes that Next reads
     * the promo terms from.
     */
    private int selectedPromoId=0,selectedPromoIndex=0;
    /**
     * scanValid and alreadyScanned are reset at the start of each addScannedItem call.
     * alreadyScanned becomes true when a line with the same id was already in the cart, and that
     * raises the "already scanned" alert.
     */
    private boolean scanValid=false,alreadyScanned=false,spareFlag=false,extraFlag=false,productSearchActive=false;
    /**
     * These act as a radio pair in the "end" customer dialog. Tapping one clears the other and
     * sets genderCode, which stays -1 until a choice is made, 1 for male and 0 for female.
     */
    private boolean maleSelected=false,femaleSelected=false;
    private int genderCode =-1;
    /**
     * Obtained from UsbPrintDriver.getInstance() only when the "end" customer dialog submits.
     * printBill uses this field without looking it up, so it has to run after that setup.
     */
    UsbPrintDriver printer;
    /**
     * Each starts at 0 and nothing in this class changes them. The customer dialog passes them
     * into the printer setup calls before every receipt.
     */
    private byte printAlignment = 0, printFontSize = 0, printSpacing = 0;
    /**
     * Reassigned each time showCustomerDetails or showProductNameDialog builds its dialog, so it
     * refers to the field of whichever of those dialogs was opened last.
     */
    AutoCompleteTextView productNameInput;

    String selectedBarcode="";
    /**
     * Each payment option tap sets exactly one of these and clears the other three, and Back
     * clears all four. The payment dialog's Submit does nothing but show a toast while all of them
     * are false.
     */
    boolean cashSelected=false,creditCardSelected=false,debitCardSelected=false,paytmSelected=false;

    /**
     * Adds one product to the cart. The promo lookup runs on a new thread, and everything else
     * runs on the UI thread. The same Product2 object is stored in the cart, and its price and
     * discount strings are overwritten when an item promo applies. Example: with lines [A, B],
     * adding A again leaves [B, A] with the new A object, so any quantity edited on the old line
     * is lost and an alert is shown.
     */
    private void addScannedItem(final Product2 item) {
        alreadyScanned=false;
        scanValid=true;
        // getActivity() is only called once the lookup returns, so the fragment has to be attached
        // to its activity by then for the result to reach the UI thread.
        new Thread(new Runnable() {
            public void run() {
                // A null result means the item has no promo and keeps its price and discount
                // exactly as loaded.
                Promo pr = new PosDataAccess().getPromo(item.promoId);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Item-level promo: flat amount ("Y") or percentage ("N") off the MRP
                        if(pr!=null) {
                            // Only promos with isBillPromo "N" change the item price here;
                            // bill-level promos are left to the coupon dialog at checkout.
                            // Example: mrp 200 with a 10 percent promo gives discount 20.0 and
                            // price 180.0, and a flat promo of 15 gives discount 15.0 and price
                            // 185.0.
                            if (pr.isBillPromo.equalsIgnoreCase("N")) {
                                double dis = 0.0;
                                double nt = 0.0;
                                if (pr.flatDiscount.equalsIgnoreCase("Y")) {
                                    dis = StringUtils.toDouble(pr.value);
                                    nt = StringUtils.toDouble(item.mrp) - dis;
                                } else if (pr.flatDiscount.equalsIgnoreCase("N")) {
                                    dis = StringUtils.toDouble(item.mrp) * (StringUtils.toDouble(pr.value) / 100.0);
                                    nt = StringUtils.toDouble(item.mrp) - dis;
                                }
                                // Both values are stored as the string form of a double, for
                                // example "180.0". updateTotals and printBill parse them back with
                                // Double.parseDouble.
                                item.price = "" + nt;
                                item.discount = "" + dis;
                            }
                        }
                        // Drops every earlier line whose id matches the new item, then appends the
                        // new item at the end. A repeated product therefore replaces its old line
                        // rather than adding to its quantity.
                        if(cartItems.size()>0){
                            for(int h=0;h<cartItems.size();h++ ){

                                if(cartItems.get(h).id == item.id){
                                    scanValid=true;
                                    alreadyScanned=true;
                                    cartItems.remove(h);

                                }
                            }
                        }

                        cartItems.add(item);

                        if(alreadyScanned){
                            showAlertDialog(getActivity(), "Alert!", "This item is already scanned.", "Ok", "", "");
                        }

                        // A new CartAdapter is built on each add instead of notifying the old one.
                        // showDeleteConfirm and the row buttons later refresh whichever adapter is
                        // current.
                        if(cartItems.size()>0){
                            itemsListView.setVisibility(View.VISIBLE);
                            noDataView.setVisibility(View.GONE);
                            cartAdapter = new CartAdapter(getActivity(), cartItems);
                            itemsListView.setAdapter(cartAdapter);
                            updateTotals();
                        }
                        else{
                            totalView.setText("  "+String.format("%.2f",totalAmount));
                            itemsListView.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                        }
                        if(!scanValid){
                            Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Called from onCreateView. Both lists are cleared on the calling thread and refilled on a
     * background thread with no UI callback, so anything reading them before that thread ends sees
     * empty lists. The promo fetch here uses totalAmount as it stands when the thread runs, which
     * is 0 when onCreateView makes the call.
     */
    private void refreshProducts() {
        allProducts.clear();
        promoCodes.clear();
        new Thread(new Runnable() {
            public void run() {
                allProducts= new PosDataAccess().getProductsWithItems();
                promoCodes=new PosDataAccess().getEligiblePromos(totalAmount);

            }
        }).start();
    }
    /**
     * Any string containing a letter is refused, and letter-free text goes on to the length
     * check. Example: "9876543210" (10 characters) and "+919876543210" (13 characters)
     * pass, while "12345" fails on length.
     */
    private boolean isValidMobile(String phone) {
        boolean check = false;
        if(!Pattern.matches(".*[a-zA-Z].*", phone)) {
            if(phone.length() < 10 || phone.length() > 13) {
                check = false;
            } else {
                check = true;
            }
        } else {
            check=false;
        }
        return check;
    }

    /**
     * Binds the views and creates the empty cart, then opens the "start" customer dialog. After
     * that it wires the checkout handler, starts refreshProducts and registers this fragment as
     * listener on the three toolbar layouts. The dialog opens before those listeners exist, but it
     * only reads prefs, which is already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout parameters of the XML root are not applied.
        // For that reason the method sets MATCH_PARENT parameters on rootView just before
        // returning it.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_billing, null);
        billerNameView = (TextView) rootView.findViewById(R.id.tvBillerName);
        dateTimeView = (TextView) rootView.findViewById(R.id.tvDateTime);
        totalView=(TextView)rootView.findViewById(R.id.tvTotal);
        noDataView=(TextView)rootView.findViewById(R.id.tvNodata);
        totalItemsView=(TextView)rootView.findViewById(R.id.tvTotalItems);
        totalQtyView=(TextView)rootView.findViewById(R.id.tvTotalQty);
        checkOutView=(TextView)rootView.findViewById(R.id.tvCheckOut);
        discountView=(TextView)rootView.findViewById(R.id.tvDiscount);
        itemsListView=(ListView)rootView.findViewById(R.id.lvItemsList);
        barcodeSearchLayout=(LinearLayout)rootView.findViewById(R.id.llSearchbyBarcode);
        productSearchLayout=(LinearLayout)rootView.findViewById(R.id.llSearchbyProduct);
        newTabLayout=(LinearLayout)rootView.findViewById(R.id.llNewTab);

        printReceiptLayout=(LinearLayout)rootView.findViewById(R.id.llPrintLstRcpt);
        cancelOrderLayout=(LinearLayout)rootView.findViewById(R.id.llCancelOrder);
        refundLayout=(LinearLayout)rootView.findViewById(R.id.llRefund);
        changePriceLayout=(LinearLayout)rootView.findViewById(R.id.llChangePrice);

        allProducts = new ArrayList<Product2>();
        cartItems = new ArrayList<Product2>();

        // Every dialog in this class reads the screen width and height stored under these
        // preference keys and sizes itself from them.
        prefs = new Preferences(getActivity());
        billerNameView.setText(prefs.get(Preferences.KEY_BILLER_NAME, ""));
        dateTimeView.setText(DateUtils.currentDateTime());

        // Asks for an optional mobile number before any item is scanned. The number is kept in
        // customerPhone for the receipt.
        showCustomerDialog("start");


        // Checkout fetches the promos for the current totalAmount on a background thread, then
        // checks the cart on the UI thread. An empty cart gives an alert, and so does any line
        // with quantity 0, which CartAdapter sets when its quantity field is emptied or holds "0".
        // Otherwise the coupon dialog opens if the fetch returned any promos, or the payment
        // dialog opens directly.
        checkOutView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // If getEligiblePromos returns null, the field becomes null and the null check
                // below sends checkout straight to the payment dialog.
                promoCodes.clear();
                new Thread(new Runnable() {
                    public void run() {
                        promoCodes=new PosDataAccess().getEligiblePromos(totalAmount);
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                boolean check=false;
                                if (cartItems != null && cartItems.size() > 0) {

                                    for(int i=0;i<cartItems.size();i++){
                                        if(cartItems.get(i).quantity==0){
                                            check =true;
                                            break;
                                        }
                                    }
                                    if(!check){
                                        if (promoCodes != null && promoCodes.size() > 0) {
                                            showCouponDialog();
                                        } else {
                                            showPaymentDialog();
                                        }
                                    }else{
                                        // The label is passed in the cancel slot, so only the
                                        // cancel button shows, carrying the OK text. Its handler
                                        // just dismisses the dialog.
                                        showAlertDialog(getActivity(),getResources().getString(R.string.text_Alert),"Quantity Cannot be empty or zero to generate bill" , "",getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlertDialog(getActivity(), "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                }).start();

            }
        });
        refreshProducts();
        barcodeSearchLayout.setOnClickListener(this);
        productSearchLayout.setOnClickListener(this);
        newTabLayout.setOnClickListener(this);

        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    /**
     * Returns exactly n characters so receipt columns line up, cutting longer text or adding
     * spaces on the right. Example: padRight("Tea", 5) gives "Tea  ", and padRight("Masala Chai
     * Large", 14) gives "Masala Chai La".
     */
    public String padRight(String s, int n) {
        if (s.length() >= n) {
            s = s.substring(0, n);
        } else {
            int count = n - s.length();
            for (int i = 0; i < count; i++)
                s = s + " ";
        }
        return s;
    }

    /**
     * Shows a modal message with up to two buttons, and an empty okText or cancelText hides that
     * button. Only the action "printsuccess" does more than dismiss. On OK it either opens
     * OptionsActivity or removes the current tab view, and that cast needs the host to be
     * BillingActivityNew.
     */
    public void showAlertDialog(Context context, String title, String desc, String okText, String cancelText,final String action) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Sized to a third of the stored screen size in each direction. Example: 1920 by 1080
        // gives a 640 by 360 dialog, and missing preferences fall back to 0.
        lp.width = prefs.get(Preferences.KEY_SCREEN_WIDTH, 0)/3;
        lp.height =prefs.get(Preferences.KEY_SCREEN_HEIGHT, 0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        titleText.setText(title);
        TextView descText = (TextView) dialog.findViewById(R.id.tvDesc);
        descText.setText(desc);
        TextView okView=(TextView)dialog.findViewById(R.id.tvOk);
        TextView cancelView=(TextView)dialog.findViewById(R.id.tvCancel);

        if(!okText.equalsIgnoreCase("")){
            okView.setVisibility(View.VISIBLE);
            okView.setText(okText);
        }
        else{
            okView.setVisibility(View.GONE);
        }

        if(!cancelText.equalsIgnoreCase("")){
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancelText);
        }
        else{
            cancelView.setVisibility(View.GONE);
        }

        okView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if(action.equalsIgnoreCase("printsuccess")){
                    // Together the two checks mean exactly one tab is open. In that case the whole
                    // billing screen is left for OptionsActivity, and otherwise only the current
                    // tab's view is removed.
                    if(((BillingActivityNew) getActivity()).pagerAdapter.getCount()>0 && ((BillingActivityNew) getActivity()).pagerAdapter.getCount()==1) {
                        Intent in = new Intent(getActivity(), OptionsActivity.class);
                        startActivity(in);
                        getActivity().finish();
                    }
                    else{
                        ((BillingActivityNew) getActivity()).tabHost.removeViewAt(((BillingActivityNew) getActivity()).viewPager.getCurrentItem());
                    }
                }
                dialog.dismiss();
            }
        });
        cancelView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Lists the products that one barcode lookup returned, and tapping a row adds that product
     * through addScannedItem. The search field and close button are hidden. Because setCancelable
     * is true but outside touches are ignored, only the back key or a pick closes it.
     */
    public void showProductSearch(final ArrayList<Product2> items) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);
        android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.get(Preferences.KEY_SCREEN_WIDTH, 0)/3;
        lp.height =prefs.get(Preferences.KEY_SCREEN_HEIGHT, 0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout closeLayout=(LinearLayout)dialog.findViewById(R.id.llClose);
        final ListView itemsSearchList = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleView=(TextView)dialog.findViewById(R.id.tvTitle);
        final EditText searchInput = (EditText)dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout=(LinearLayout)dialog.findViewById(R.id.llSearch);
        searchLayout.setVisibility(View.VISIBLE);

        final ProductSelectAdapter adapter = new ProductSelectAdapter(getActivity(), items);
        itemsSearchList.setAdapter(adapter);
        searchInput.setVisibility(View.GONE);
        closeLayout.setVisibility(View.GONE);
        searchInput.setHint(getResources().getString(R.string.text_searchproduct));
        titleView.setText(getResources().getString(R.string.text_selectproduct));


        closeLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                searchInput.setText("");
                dialog.dismiss();
            }
        });

        itemsSearchList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The adapter was built on this same items list, so the tapped position indexes
                // the right product.
                addScannedItem(items.get(position));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Asks before removing a cart line. YES removes the line at index from the list CartAdapter
     * passed in, which is the cart itself, then recomputes totals, refreshes the current adapter
     * and switches between the list and the empty view. Any bill discount already applied stays in
     * discountAmount.
     */
    public void showDeleteConfirm(final ArrayList<Product2> items,final int index) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.get(Preferences.KEY_SCREEN_WIDTH, 0)/3;
        lp.height =prefs.get(Preferences.KEY_SCREEN_HEIGHT, 0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        titleText.setText("Alert!");
        TextView descText = (TextView) dialog.findViewById(R.id.tvDesc);
        descText.setText("Are you sure,you want to delete this item?");
        final TextView okView=(TextView)dialog.findViewById(R.id.tvOk);
        final TextView cancelView=(TextView)dialog.findViewById(R.id.tvCancel);
        cancelView.setText("NO");
        okView.setText("YES");
        okView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The index was captured when the row was bound. It still points at the right line
                // because every removal is followed by notifyDataSetChanged, which rebinds the
                // rows with fresh positions.
                items.remove(index);
                updateTotals();
                cartAdapter.notifyDataSetChanged();
                if(items.size()==0) {
                    itemsListView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }
                else{
                    itemsListView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }
            }
        });
        cancelView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }
    /**
     * A second way to choose a promo from the coupon dialog's promo row. A pick writes the promo
     * name into promoText and sets the same selectedPromoId and selectedPromoIndex that the coupon
     * dialog's Next button reads. It does not touch the selected flags on the Promo objects.
     */
    public void showPromoPicker(final ArrayList<Promo> promoCodes, final TextView promoText) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);
        android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.get(Preferences.KEY_SCREEN_WIDTH, 0)/3;
        lp.height = prefs.get(Preferences.KEY_SCREEN_HEIGHT, 0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        LinearLayout closeLayout=(LinearLayout)dialog.findViewById(R.id.llClose);
        final ListView itemsSearchList = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleView=(TextView)dialog.findViewById(R.id.tvTitle);
        final EditText searchInput = (EditText)dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout=(LinearLayout)dialog.findViewById(R.id.llSearch);
        searchLayout.setVisibility(View.VISIBLE);
        final SelectableProductAdapter adapter = new SelectableProductAdapter(getActivity(), promoCodes);
        itemsSearchList.setAdapter(adapter);
        searchInput.setVisibility(View.GONE);
        searchInput.setHint(getResources().getString(R.string.text_searchproduct));
        titleView.setText(getResources().getString(R.string.text_selectproduct));

        closeLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                searchInput.setText("");
                dialog.dismiss();
            }
        });

        itemsSearchList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                promoText.setText(promoCodes.get(position).name);
                selectedPromoId=promoCodes.get(position).id;
                selectedPromoIndex=position;
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Part of DataCallback. Bill lists are not used on this screen, so the body is empty.
     */
    @Override
    public void onBillsLoaded(ArrayList<Bill> items, String message) {

    }

    /**
     * Keeps a separate copy of the items delivered through this callback and ignores message. The
     * name-search dropdown click reads this copy by position.
     */
    @Override
    public void onItemsLoaded(ArrayList<Product2> items, String message) {
        searchResults=new ArrayList<Product2>();
        searchResults.addAll(items);
    }

    /**
     * Reuses popup_customerdetails as a manual barcode prompt by hiding every input but nameEdit
     * and relabelling it. Submit dismisses the dialog at once, even when the field is empty. The
     * lookup result arrives later: one match is added directly, several open showProductSearch,
     * and none shows an invalid-barcode toast.
     */
    public void showCustomerDetails() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.get(Preferences.KEY_SCREEN_WIDTH, 0)/3;
        lp.height = prefs.get(Preferences.KEY_SCREEN_HEIGHT, 0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText nameEdit=(EditText)dialog.findViewById(R.id.etCustomerName);
        final EditText mobileEdit=(EditText)dialog.findViewById(R.id.etCustomerPhone);
        TextView headText=(TextView)dialog.findViewById(R.id.tvHeadertext);
        TextView or=(TextView)dialog.findViewById(R.id.tvOr);
        final EditText cashtend=(EditText)dialog.findViewById(R.id.etCashTendered);
        final EditText billerName=(EditText)dialog.findViewById(R.id.etBillerName);
        productNameInput=(AutoCompleteTextView) dialog.findViewById(R.id.actProductName);

        final Button printbill=(Button)dialog.findViewById(R.id.btnPrint);
        final Button cancel=(Button)dialog.findViewById(R.id.btnCancel);
        cancel.setVisibility(View.VISIBLE);
        mobileEdit.setVisibility(View.GONE);
        cashtend.setVisibility(View.GONE);
        billerName.setVisibility(View.GONE);
        or.setVisibility(View.GONE);

        nameEdit.setHint("Enter Barcode");
        headText.setText("Please enter barcode");
        printbill.setText("Submit");
        printbill.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!nameEdit.getText().toString().equalsIgnoreCase("")) {
                    new Thread(new Runnable() {
                        public void run() {
                            // getProductByCode can return several products for one code, which is
                            // why the result count decides between adding directly and opening the
                            // picker.
                            final ArrayList<Product2> products = new PosDataAccess().getProductByCode(nameEdit.getText().toString());
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (products != null && products.size() > 0) {
                                        if (products.size() == 1)
                                            addScannedItem(products.get(0));
                                        else {
                                            showProductSearch(products);
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }).start();
                } else {
                    Toast.makeText(getActivity(), "Please enter barcode", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * Builds a product-name search on popup_customerdetails with only the autocomplete field
     * visible. Typing filters ProductFilterAdapter, which is built over allProducts as it is when
     * the dialog opens, with this fragment as its callback. Submit works like the barcode dialog
     * but looks up the barcode remembered from the last dropdown pick.
     */
    public void showProductNameDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.get(Preferences.KEY_SCREEN_WIDTH, 0)/3;
        lp.height = prefs.get(Preferences.KEY_SCREEN_HEIGHT, 0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText nameEdit=(EditText)dialog.findViewById(R.id.etCustomerName);
        final EditText mobileEdit=(EditText)dialog.findViewById(R.id.etCustomerPhone);
        TextView headText=(TextView)dialog.findViewById(R.id.tvHeadertext);
        TextView or=(TextView)dialog.findViewById(R.id.tvOr);
        final EditText cashtend=(EditText)dialog.findViewById(R.id.etCashTendered);
        final EditText billerName=(EditText)dialog.findViewById(R.id.etBillerName);
        productNameInput=(AutoCompleteTextView) dialog.findViewById(R.id.actProductName);

        final Button printbill=(Button)dialog.findViewById(R.id.btnPrint);
        final Button cancel=(Button)dialog.findViewById(R.id.btnCancel);
        cancel.setVisibility(View.VISIBLE);
        nameEdit.setVisibility(View.GONE);
        mobileEdit.setVisibility(View.GONE);
        cashtend.setVisibility(View.GONE);
        billerName.setVisibility(View.GONE);
        productNameInput.setVisibility(View.VISIBLE);
        or.setVisibility(View.GONE);

        nameEdit.setHint("Enter Barcode");
        headText.setText("Search by product name");
        printbill.setText("Submit");

        // Cleared on each open, so a barcode picked in an earlier session of this dialog cannot be
        // submitted again by mistake.
        productSearchActive=false;
        selectedBarcode="";
        final ProductFilterAdapter productAdapter=new ProductFilterAdapter(getActivity(), allProducts,this,"");
        productNameInput.setAdapter(productAdapter);
        productNameInput.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                // Picking an entry stores its barcode. Submit looks up selectedBarcode only, so
                // typed text that was never picked from the list is not searched. selectedBarcode
                // is cleared each time this dialog opens.
                productNameInput.setText(searchResults.get(pos).name);
                selectedBarcode=searchResults.get(pos).barcode;

            }
        });

        productNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {

                if (productNameInput.isPerformingCompletion()) {
                    // An item has been selected from the list. Ignore.
                    return;
                } else {
                    productAdapter.getFilter().filter(cs.toString());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        printbill.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!selectedBarcode.equalsIgnoreCase("")) {
                    new Thread(new Runnable() {
                        public void run() {
                            final ArrayList<Product2> products = new PosDataAccess().getProductByCode(selectedBarcode);
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (products != null && products.size() > 0) {
                                        if (products.size() == 1)
                                            addScannedItem(products.get(0));
                                        else {
                                            showProductSearch(products);
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }).start();
                } else {
                    Toast.makeText(getActivity(), "Please enter barcode", Toast.LENGTH_SHORT).show();
                }
                // Dismissed on every Submit, including the empty case. Any lookup result is
                // handled after the dialog has closed.
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Offers the eligible promos before payment. The selection is reset on open, and a list tap
     * marks exactly one Promo as selected and records its id and position. Next applies the chosen
     * promo and moves to payment, Skip moves to payment with no new discount, and Close only
     * dismisses the dialog.
     */
    public void showCouponDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_couponcodes);
        android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.get(Preferences.KEY_SCREEN_WIDTH, 0)/3;
        lp.height =prefs.get(Preferences.KEY_SCREEN_HEIGHT, 0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final Button nextButton=(Button)dialog.findViewById(R.id.btnNext);
        final Button skipButton=(Button)dialog.findViewById(R.id.btnSkip);
        ImageView closeView=(ImageView)dialog.findViewById(R.id.ivClose);
        final ListView promosList=(ListView)dialog.findViewById(R.id.lvPromosList);
        final TextView promoNameText=(TextView)dialog.findViewById(R.id.tvPromoName);
        LinearLayout promoLayout=(LinearLayout)dialog.findViewById(R.id.llCouponCodes);
        selectedPromoId=0;
        selectedPromoIndex=0;
        final SelectableProductAdapter adapter=new SelectableProductAdapter(getActivity(), promoCodes);
        promosList.setAdapter(adapter);
        promosList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // Clears the selected flag on every other promo so that the adapter highlights
                // only the tapped row.
                for(int j=0;j<promoCodes.size();j++){
                    if(j==position) {
                        promoCodes.get(j).selected=true;
                        selectedPromoId=promoCodes.get(position).id;
                        selectedPromoIndex=position;
                    }
                    else {
                        promoCodes.get(j).selected=false;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });


        promoLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if(promoCodes.size()>0)
                    showPromoPicker(promoCodes,promoNameText);
            }
        });

        closeView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Closing without a choice leaves discountAmount untouched and opens no payment
                // dialog, so checkout has to be started again.
                selectedPromoId=0;
                dialog.dismiss();
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(selectedPromoId>0) {
                    // The promo applies only when totalAmount is strictly above eligMinAmount, and
                    // the discount is capped at maxDiscount. Example: total 500 with 10 percent
                    // off and a cap of "40" computes 50, which is capped to 40. updateTotals then
                    // rebuilds totalAmount from the cart as 500 minus 40, giving 460.00. A
                    // flatDiscount other than "Y" or "N" gives no discount at all.
                    if(totalAmount>Double.parseDouble(promoCodes.get(selectedPromoIndex).eligMinAmount)) {

                        if (promoCodes.get(selectedPromoIndex).flatDiscount.equalsIgnoreCase("Y")) {
                            discountAmount = Double.parseDouble(promoCodes.get(selectedPromoIndex).value);
                            if (discountAmount <= StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount)) {
                            } else {
                                discountAmount = StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount);
                            }
                            totalAmount = totalAmount - discountAmount;
                        } else if (promoCodes.get(selectedPromoIndex).flatDiscount.equalsIgnoreCase("N")) {
                            discountAmount = totalAmount * (StringUtils.toDouble(promoCodes.get(selectedPromoIndex).value) / 100.0);
                            if (discountAmount <= StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount)) {
                            } else {
                                discountAmount = StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount);
                            }
                            totalAmount = totalAmount - discountAmount;
                        }
                    }
                    // updateTotals rebuilds totalAmount from the cart and subtracts discountAmount
                    // once, replacing the subtraction done just above. Below the minimum,
                    // discountAmount keeps its earlier value and the totals are still refreshed.
                    updateTotals();
                    showPaymentDialog();
                    dialog.dismiss();
                }
                else{
                    Toast.makeText(getActivity(), "Please select a promo code to proceed further", Toast.LENGTH_SHORT).show();
                }
            }
        });
        skipButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                showPaymentDialog();

            }
        });

        dialog.show();
    }

    /**
     * A two-step payment dialog sized to a third of the screen width and half its height. Choosing
     * cash, credit card, debit card or paytm swaps in the matching input panel, and Back returns
     * to the choices and clears both inputs. The button text carries the state. "Submit" validates
     * the input, and "Print Bill" opens the "end" customer dialog and dismisses this one.
     */
    public void showPaymentDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_payment_optons);
        android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.get(Preferences.KEY_SCREEN_WIDTH, 0)/3;
        lp.height =prefs.get(Preferences.KEY_SCREEN_HEIGHT, 0)/2;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText cashReceive=(EditText)dialog.findViewById(R.id.etCashReceived);
        final EditText transNumber=(EditText)dialog.findViewById(R.id.etTransactionNum);
        final TextView billAmountText=(TextView)dialog.findViewById(R.id.tvBillAmount);
        final TextView balanceText=(TextView)dialog.findViewById(R.id.tvBalanceAmount);
        final TextView cashGivenText=(TextView)dialog.findViewById(R.id.tvCashGiven);
        TextView headText=(TextView)dialog.findViewById(R.id.tvHeadertext);
        final LinearLayout cashLayout=(LinearLayout)dialog.findViewById(R.id.llCash);
        final LinearLayout creditLayout=(LinearLayout)dialog.findViewById(R.id.llCreditCard);
        final LinearLayout debitLayout=(LinearLayout)dialog.findViewById(R.id.lldebitCard);
        final LinearLayout paytmLayout=(LinearLayout)dialog.findViewById(R.id.llPatym);
        final LinearLayout cashOptLayout=(LinearLayout)dialog.findViewById(R.id.llCashOption);
        final LinearLayout billAmountLayout=(LinearLayout)dialog.findViewById(R.id.llBillAmount);
        final LinearLayout balanceAmountLayout=(LinearLayout)dialog.findViewById(R.id.llBalanceAmount);
        final LinearLayout cashGivenLayout=(LinearLayout)dialog.findViewById(R.id.llCashGiven);
        final LinearLayout enterCashLayout=(LinearLayout)dialog.findViewById(R.id.llEnterCash);
        final LinearLayout enterTransNoLayout=(LinearLayout)dialog.findViewById(R.id.llEnterTransNo);
        final LinearLayout paymentOptionsLayout=(LinearLayout)dialog.findViewById(R.id.llPaymentOptions);
        final Button printbill=(Button)dialog.findViewById(R.id.btnSubmit);
        final Button backBtn=(Button)dialog.findViewById(R.id.btnBack);

        printbill.setText("Submit");
        // Shown with two decimals here, for example "460.00". The non-cash Submit path later
        // writes the unformatted double instead, for example "460.0".
        billAmountText.setText(""+String.format("%.2f",totalAmount));

        cashLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                cashSelected=true;
                creditCardSelected=false;
                debitCardSelected=false;
                paytmSelected=false;
                paymentOptionsLayout.setVisibility(View.GONE);
                cashOptLayout.setVisibility(View.VISIBLE);
                enterCashLayout.setVisibility(View.VISIBLE);
                enterTransNoLayout.setVisibility(View.GONE);
                billAmountLayout.setVisibility(View.VISIBLE);
                balanceAmountLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);


            }
        });

        creditLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                cashSelected=false;
                creditCardSelected=true;
                debitCardSelected=false;
                paytmSelected=false;
                paymentOptionsLayout.setVisibility(View.GONE);
                cashOptLayout.setVisibility(View.VISIBLE);
                enterCashLayout.setVisibility(View.GONE);
                enterTransNoLayout.setVisibility(View.VISIBLE);
                billAmountLayout.setVisibility(View.VISIBLE);
                balanceAmountLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
            }
        });
        debitLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                cashSelected=false;
                creditCardSelected=false;
                debitCardSelected=true;
                paytmSelected=false;
                paymentOptionsLayout.setVisibility(View.GONE);
                cashOptLayout.setVisibility(View.VISIBLE);
                enterCashLayout.setVisibility(View.GONE);
                enterTransNoLayout.setVisibility(View.VISIBLE);
                billAmountLayout.setVisibility(View.VISIBLE);
                balanceAmountLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
            }
        });
        paytmLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                cashSelected=false;
                creditCardSelected=false;
                debitCardSelected=false;
                paytmSelected=true;
                paymentOptionsLayout.setVisibility(View.GONE);
                cashOptLayout.setVisibility(View.VISIBLE);
                enterCashLayout.setVisibility(View.GONE);
                enterTransNoLayout.setVisibility(View.VISIBLE);
                billAmountLayout.setVisibility(View.VISIBLE);
                balanceAmountLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);

            }
        });

        backBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                cashSelected=false;
                creditCardSelected=false;
                debitCardSelected=false;
                paytmSelected=false;
                paymentOptionsLayout.setVisibility(View.VISIBLE);
                cashOptLayout.setVisibility(View.GONE);
                enterCashLayout.setVisibility(View.GONE);
                enterTransNoLayout.setVisibility(View.GONE);
                billAmountLayout.setVisibility(View.VISIBLE);
                balanceAmountLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);
                backBtn.setVisibility(View.GONE);
                cashReceive.setText("");
                transNumber.setText("");
            }
        });

        printbill.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Once validation passes, Back is hidden and the button reads "Print Bill". From
                // then on the payment method cannot change, and the next press goes straight to
                // the customer dialog.
                if(cashSelected||creditCardSelected||debitCardSelected||paytmSelected) {
                    if(printbill.getText().toString().equalsIgnoreCase("Print Bill")){

                        showCustomerDialog("end");
                        dialog.dismiss();
                    }
                    else {
                        if (cashSelected) {
                            if(!cashReceive.getText().toString().equalsIgnoreCase("")) {
                                // Change due is cash received minus totalAmount and must not be
                                // negative. Example: a bill of 460.00 paid with 500 gives a
                                // balance of 40.00. Text that is not a number shows a toast.
                                try {
                                    balanceAmount = Double.parseDouble(cashReceive.getText().toString().trim()) - totalAmount;
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if(balanceAmount>=0) {
                                    printbill.setText("Print Bill");
                                    backBtn.setVisibility(View.GONE);
                                    cashLayout.setVisibility(View.GONE);
                                    cashOptLayout.setVisibility(View.VISIBLE);
                                    billAmountLayout.setVisibility(View.VISIBLE);
                                    balanceAmountLayout.setVisibility(View.VISIBLE);
                                    cashGivenLayout.setVisibility(View.VISIBLE);
                                    cashGivenText.setText("" + cashReceive.getText().toString());
                                    enterCashLayout.setVisibility(View.GONE);
                                    enterTransNoLayout.setVisibility(View.GONE);
                                    balanceText.setText("" + String.format("%.2f",balanceAmount));
                                }
                                else{
                                    // A shortfall keeps the button at "Submit", so the amount can
                                    // be corrected and checked again.
                                    printbill.setText("Submit");
                                    Toast.makeText(getActivity(), "Please enter amount greater than bill amount", Toast.LENGTH_SHORT).show();
                                }
                            }
                            else{
                                Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
                            }

                        } else if (creditCardSelected || debitCardSelected || paytmSelected) {
                            // For card and wallet payments any non-empty transaction number is
                            // accepted. The number itself is not stored in any field of this
                            // class.
                            if(!transNumber.getText().toString().equalsIgnoreCase("")) {
                                printbill.setText("Print Bill");
                                backBtn.setVisibility(View.GONE);
                                cashLayout.setVisibility(View.GONE);
                                cashOptLayout.setVisibility(View.VISIBLE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                enterCashLayout.setVisibility(View.GONE);
                                enterTransNoLayout.setVisibility(View.GONE);
                                billAmountText.setText("" + totalAmount);
                            }
                            else{
                                Toast.makeText(getActivity(), "Please enter transaction number", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }
                else
                    Toast.makeText(getActivity(), "Please select any of the payment options", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }
    /**
     * Sends the receipt to the printer field line by line: the shop header, the customer and bill
     * block, one block per cart line, the totals and the footer. It then shows a success alert and
     * resets the totals, bill number and cart so that the tab starts a new bill. It has to run
     * after the customer dialog has set up the printer and saved the sale, because it clears the
     * cart that insertSale reads.
     */
    public void printBill() {
        String LINE_BREAK = new String(new byte[] { 0xa, 0xa });
        String FONT_REMOVE = new String(new byte[] { 0x8, 0x3, 0x6 });
        byte[] szTextBin1 = { 0x1 };
        String szText1 = new String(szTextBin1);
        byte[] szTextBin2 = { 0x2 };
        String szText2 = new String(szTextBin2);
        printer.printText(FONT_REMOVE);

        String shopDetails= "                 Example Store                 \n              12, Sample Street,               \n             SAMPLE CITY - 000000              ";

        printer.printText(shopDetails);
        printer.printText(LINE_BREAK);
        printer.printText("GSTIN: 00AAAAA0000A0Z0           PH #0000000000");
        printer.printText(LINE_BREAK);
        printer.printText("                    Invoice                    ");
        printer.printText(LINE_BREAK);
        printer.printText("-----------------------------------------------\n");
        // Each row pads the left value to 14 characters, so longer names, numbers or addresses are
        // cut to fit the two-column layout.
        String custDetailsText= "Name  : "+padRight(customerName,14)+" Bill No : "+padRight(billNo,13)+"\n" +
                "Mobile: "+padRight(customerPhone,14)+" Date    : "+DateUtils.currentDate()+"\n" +
                "Add   : "+padRight(customerAddress,14)+" Time    : "+DateUtils.currentHourMinute()+"\n";
        printer.printText(custDetailsText);
        printer.printText("-----------------------------------------------\n");
        printer.printText("      ITEM           HSN  QTY   RATE    AMOUNT\n");
        printer.printText("-----------------------------------------------\n");

        for (int i = 0; i < cartItems.size(); i++) {
            // Adds quantity times price for each line, using the price after any item promo.
            // subtotal starts this loop at 0 because it is only ever zeroed at the end of this
            // method.
            subtotal = subtotal + (cartItems.get(i).quantity * Double.parseDouble(cartItems.get(i).price));
            if(!cartItems.get(i).discount.equalsIgnoreCase("")&&StringUtils.toDouble(cartItems.get(i).discount)>0){
                // On the item row, name, HSN, quantity, rate and amount are 17, 6, 3, 8 and 8
                // characters wide with single spaces between them, 46 in all. The amount is
                // quantity times mrp less quantity times discount. Example: 2 at mrp 200 with
                // discount 20 prints 360.00. The SGST amount is mrp times the SGST rate, so mrp
                // 200 at "9" prints 18.00.
                String txt =padRight(cartItems.get(i).name, 17)+" "+formatHsn(cartItems.get(i).hsnCode)+" "+ formatQty("" +cartItems.get(i).quantity)+" "+ formatAmount(String.format("%.2f", Double.parseDouble(cartItems.get(i).mrp))) +" "+ formatAmount(String.format("%.2f",(cartItems.get(i).quantity * Double.parseDouble(cartItems.get(i).mrp))-(cartItems.get(i).quantity*Double.parseDouble(cartItems.get(i).discount))))
                        +"\nSGST      : "+ padRight(cartItems.get(i).sgst+"%",5) +"    "+ padRight(""+(StringUtils.toDouble(cartItems.get(i).mrp) - StringUtils.toDouble(cartItems.get(i).mrp) * (StringUtils.toDouble(cartItems.get(i).sgst) / 100.0)),8)+"    "+ padRight(""+String.format("%.2f",StringUtils.toDouble(cartItems.get(i).mrp) * (StringUtils.toDouble(cartItems.get(i).sgst) / 100.0)),8)
                        +"\nCGST      : "+ padRight(cartItems.get(i).cgst+"%",5) +"    "+ padRight(""+(StringUtils.toDouble(cartItems.get(i).mrp) - StringUtils.toDouble(cartItems.get(i).mrp) * (StringUtils.toDouble(cartItems.get(i).sgst) / 100.0)),8) +"    "+  padRight(""+String.format("%.2f",StringUtils.toDouble(cartItems.get(i).mrp) * (StringUtils.toDouble(cartItems.get(i).cgst) / 100.0)),8)
                        +"\nDiscount  : "+ padRight(""+String.format("%.2f",StringUtils.toDouble(cartItems.get(i).discount)),5)+"\n";
                printer.printText(txt);
            }
            else{
                // Without an item discount the amount column is simply quantity times mrp, and no
                // Discount row is printed. Example: 3 at mrp 50 prints 150.00.
                String txt =padRight(cartItems.get(i).name, 17)+" "+formatHsn(cartItems.get(i).hsnCode)+" "+ formatQty("" +cartItems.get(i).quantity)+" "+ formatAmount(String.format("%.2f", Double.parseDouble(cartItems.get(i).mrp))) +" "+ formatAmount(String.format("%.2f",(cartItems.get(i).quantity * Double.parseDouble(cartItems.get(i).mrp))))
                        +"\nSGST      : "+ padRight(cartItems.get(i).sgst+"%",5) +"    "+ padRight(""+(StringUtils.toDouble(cartItems.get(i).mrp) - StringUtils.toDouble(cartItems.get(i).mrp) * (StringUtils.toDouble(cartItems.get(i).sgst) / 100.0)),8)+"    "+ padRight(""+String.format("%.2f",StringUtils.toDouble(cartItems.get(i).mrp) * (StringUtils.toDouble(cartItems.get(i).sgst) / 100.0)),8)
                        +"\nCGST      : "+ padRight(cartItems.get(i).cgst+"%",5) +"    "+ padRight(""+(StringUtils.toDouble(cartItems.get(i).mrp) - StringUtils.toDouble(cartItems.get(i).mrp) * (StringUtils.toDouble(cartItems.get(i).sgst) / 100.0)),8) +"    "+  padRight(""+String.format("%.2f",StringUtils.toDouble(cartItems.get(i).mrp) * (StringUtils.toDouble(cartItems.get(i).cgst) / 100.0)),8)+"\n";
                printer.printText(txt);
            }
        }

        printer.printText("-----------------------------------------------\n");
        String totalStr="Tot Items : "+padRight(""+cartItems.size(),5)+"       SubTotal :    "+ String.format("%.2f", subtotal) +
                "\nTot Qty   : "+padRight(""+totalQty,5)+"       Discount :    "+String.format("%.2f",discountAmount)+"\n";
        printer.printText(totalStr);
        gstAmount = (subtotal / 100.0) * 18.0;
        // Printed as subtotal minus the bill discount. Example: subtotal 500.00 with a 40.00 promo
        // prints 460.00.
        String mrpTotalStr="                 TOTAL AMOUNT (Rs.)  "+ String.format("%.2f",subtotal-discountAmount)+"\n";
        printer.printText(mrpTotalStr);

        printer.printText("-----------------------------------------------\n");
        String userStr="User Name             : "+prefs.get(Preferences.KEY_BILLER_NAME, "")+"\n";
        printer.printText(userStr);
        printer.printText("-----------------------------------------------\n");

        printer.printText("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n");
        printer.printText("           Thank you !! Visit Again !!         ");
        printer.printText(LINE_BREAK);
        printer.printText(LINE_BREAK);
        printer.printText(LINE_BREAK);
        printer.printText(LINE_BREAK);
        printer.printText(LINE_BREAK);
        printer.printText(LINE_BREAK);
        // The alert is given an empty action, so its OK only dismisses it and the tab stays open
        // for the next bill.
        showAlertDialog(getActivity(),"Success!" ,"Records saved and Printing done successfully." , "Ok","", "");
        totalAmount=0;
        gstAmount = 0;
        subtotal = 0;
        discountAmount = 0;
        totalQty=0;
        totalMrp=0;
        billNo="";
        totalItemsView.setText("0");
        totalQtyView.setText("0");
        totalView.setText("0.0");
        cartItems.clear();
        itemsListView.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
    }

    /**
     * The same lookup flow as the barcode dialog, but for a code supplied by the caller. A null
     * code does nothing, while any other code is looked up on a new thread with the same one, many
     * or none handling.
     */
    public void searchByBarcode(final String barcode){
        if (barcode != null) {
            new Thread(new Runnable() {
                public void run() {
                    final ArrayList<Product2> products = new PosDataAccess().getProductByCode(barcode);
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (products != null && products.size() > 0) {
                                if (products.size() == 1)
                                    addScannedItem(products.get(0));
                                else {
                                    showProductSearch(products);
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
     * Recomputes every total from the cart. totalAmount is the sum of quantity times price, less
     * discountAmount; totalMrp adds each item's mrp once, not times quantity. Example: 2 at
     * 90.0 and 1 at 50.0 with a discount of 30 give totalQty 3 and totalAmount 200.00. price and
     * mrp go through Double.parseDouble, so an empty value throws.
     */
    public void updateTotals() {
        // Called after each cart change, whether from an add, a delete, the plus or minus buttons,
        // a quantity edit or the coupon Next button.
        totalQty= 0;
        totalAmount = 0;
        totalMrp = 0;
        for (int i = 0; i < cartItems.size(); i++) {
            totalQty = totalQty + cartItems.get(i).quantity;
            totalMrp =totalMrp + Double.parseDouble(cartItems.get(i).mrp);
            totalAmount = totalAmount + (cartItems.get(i).quantity * Double.parseDouble(cartItems.get(i).price));
        }
        totalAmount =totalAmount-discountAmount;
        totalView.setText("Total Bill : "+String.format("%.2f",totalAmount));
        totalItemsView.setText("  " + cartItems.size());
        totalQtyView.setText("  " + totalQty);
        discountView.setText("  " + String.format("%.2f", discountAmount));
    }

    /**
     * Shows customer details in two modes. "start" shows only the mobile field and accepts it when
     * it is empty or valid. "end" hides Cancel, so the dialog can only close by a valid submit,
     * shows the gender row and prefills the saved phone. A valid submit there sets up the printer,
     * saves the sale and prints. Any mode other than "start", null included, takes the "end"
     * submit path.
     */
    public void showCustomerDialog(String mode) {
        final Dialog dialog = new Dialog( getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        // Keeps the soft keyboard hidden when the dialog opens, including in "start" mode right
        // after the screen loads.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setContentView(R.layout.popup_customerdetails);
        android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.get(Preferences.KEY_SCREEN_WIDTH, 0)/3;
        lp.height = prefs.get(Preferences.KEY_SCREEN_HEIGHT, 0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText nameEdit=(EditText)dialog.findViewById(R.id.etCustomerName);
        final EditText mobileEdit=(EditText)dialog.findViewById(R.id.etCustomerPhone);

        final EditText cashtend=(EditText)dialog.findViewById(R.id.etCashTendered);
        final EditText billerName=(EditText)dialog.findViewById(R.id.etBillerName);
        final LinearLayout genderLayout=(LinearLayout)dialog.findViewById(R.id.llGender);
        final LinearLayout male=(LinearLayout)dialog.findViewById(R.id.llMale);
        final LinearLayout female=(LinearLayout)dialog.findViewById(R.id.llFemale);
        final ImageView maleIcon=(ImageView)dialog.findViewById(R.id.ivMale);
        final ImageView femaleIcon=(ImageView)dialog.findViewById(R.id.ivFemale);
        final Button printbill=(Button)dialog.findViewById(R.id.btnPrint);
        final Button cancel=(Button)dialog.findViewById(R.id.btnCancel);

        if(mode!=null&&mode.equalsIgnoreCase("start")){
            nameEdit.setVisibility(View.GONE);
            cashtend.setVisibility(View.GONE);
            billerName.setVisibility(View.GONE);
            genderLayout.setVisibility(View.GONE);
            printbill.setText("Submit");
        }
        else if(mode!=null&&mode.equalsIgnoreCase("end")){
            cancel.setVisibility(View.GONE);
            nameEdit.setVisibility(View.GONE);
            cashtend.setVisibility(View.GONE);
            billerName.setVisibility(View.GONE);
            genderLayout.setVisibility(View.VISIBLE);
            if(!customerPhone.equalsIgnoreCase("")){
                mobileEdit.setText(customerPhone);
            }
        }

        male.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!maleSelected){
                    maleSelected=true;
                    femaleSelected=false;
                    genderCode=1;
                    maleIcon.setImageResource(R.mipmap.ic_radio_button_on);
                    femaleIcon.setImageResource(R.mipmap.ic_radio_button_off);
                }

            }
        });
        female.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!femaleSelected){
                    femaleSelected=true;
                    maleSelected=false;
                    genderCode=0;
                    femaleIcon.setImageResource(R.mipmap.ic_radio_button_on);
                    maleIcon.setImageResource(R.mipmap.ic_radio_button_off);
                }
            }
        });


        printbill.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
               if(mode!=null&&mode.equalsIgnoreCase("start")){
                   // An empty field passes and stores an empty phone, and a non-empty one must
                   // pass isValidMobile. An invalid number returns before dismiss, so the dialog
                   // stays open for correction.
                   if(!(mobileEdit.length()>0)||(isValidMobile(mobileEdit.getText().toString().trim()))) {
                       customerPhone = mobileEdit.getText().toString();
                   }
                   else{
                       Toast.makeText(getActivity(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                       return;
                   }
                }
               else{
                   // The valid-number branch and the empty-number branch run the same printer
                   // setup, save and print. Only an invalid non-empty number is stopped here.
                   if(mobileEdit.length()>0){
                       if(isValidMobile(mobileEdit.getText().toString().trim())) {
                           customerPhone = mobileEdit.getText().toString();
                           // Resets the shared driver and applies the mode, the three zero
                           // settings and the GBK charset. Four carriage-return and line-feed
                           // pairs then advance the paper before printBill writes the header.
                           printer = UsbPrintDriver.getInstance();

                           printer.resetPrinter();
                           printer.setNormalMode();
                           printer.setAlignment(printFontSize);
                           printer.setPrintMode(printAlignment);
                           printer.setUnderline(printSpacing);
                           printer.setCharset("GBK");

                           printer.carriageReturn();
                           printer.lineFeed();
                           printer.carriageReturn();
                           printer.lineFeed();
                           printer.carriageReturn();
                           printer.lineFeed();
                           printer.carriageReturn();
                           printer.lineFeed();

                           // In "end" mode nameEdit, billerName and cashtend are hidden, so these
                           // fields take whatever text those hidden inputs hold, and cashReceived
                           // only changes when cashtend is not empty.
                           customerName=nameEdit.getText().toString();
                           customerPhone=mobileEdit.getText().toString();
                           BillingFragment.this.billerName = billerName.getText().toString();

                           if(!cashtend.getText().toString().equalsIgnoreCase(""))
                               cashReceived=Double.parseDouble(cashtend.getText().toString());
                           // The timestamp id is passed to insertSale as both of its first two
                           // arguments and is printed as the bill number. The gross amount sent is
                           // totalAmount plus discountAmount, so a net 460.0 with a 40.0 discount
                           // is sent as "500.0".
                           billNo=DateUtils.currentTimestampId();

                           new PosDataAccess().insertSale(billNo,billNo,customerName,customerPhone,(totalAmount+discountAmount)+"",totalMrp+"",totalAmount+"",cartItems,cartItems.size(),totalQty,discountAmount,subtotal);
                           // The sale is saved on the UI thread before printing, because printBill
                           // clears cartItems and zeroes the totals that insertSale needs.
                           printBill();

                       }
                       else{
                           Toast.makeText(getActivity(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                           return;
                       }
                   }
                   else{
                       customerPhone = mobileEdit.getText().toString();
                       printer = UsbPrintDriver.getInstance();

                       printer.resetPrinter();
                       printer.setNormalMode();
                       printer.setAlignment(printFontSize);
                       printer.setPrintMode(printAlignment);
                       printer.setUnderline(printSpacing);
                       printer.setCharset("GBK");

                       printer.carriageReturn();
                       printer.lineFeed();
                       printer.carriageReturn();
                       printer.lineFeed();
                       printer.carriageReturn();
                       printer.lineFeed();
                       printer.carriageReturn();
                       printer.lineFeed();

                       customerName=nameEdit.getText().toString();
                       customerPhone=mobileEdit.getText().toString();
                       BillingFragment.this.billerName = billerName.getText().toString();

                       if(!cashtend.getText().toString().equalsIgnoreCase(""))
                           cashReceived=Double.parseDouble(cashtend.getText().toString());
                       billNo=DateUtils.currentTimestampId();

                       new PosDataAccess().insertSale(billNo,billNo,customerName,customerPhone,(totalAmount+discountAmount)+"",totalMrp+"",totalAmount+"",cartItems,cartItems.size(),totalQty,discountAmount,subtotal);
                       printBill();
                   }
               }
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Right-aligns an HSN code in 6 characters by adding spaces on the left, or keeps only its
     * first 6 characters. Example: "0902" gives "  0902", and "09023010" gives "090230".
     */
    public String formatHsn(String hsn){
        if(hsn.length()>=6)
            hsn=hsn.substring(0,6);
        else{
            int rem=6-hsn.length();
            for(int i=0;i<rem;i++){
                hsn=" "+hsn;
            }
        }
        return hsn;
    }
    /**
     * Right-aligns a quantity in 3 characters. Longer values are returned unchanged, so "1200"
     * stays 4 wide and pushes the later columns of that row one place right.
     */
    public String formatQty(String qty){
        if(qty.length()<3){
            int rem=3-qty.length();
            for(int i=0;i<rem;i++)
                qty=" "+qty;
        }
        return qty;
    }
    /**
     * Right-aligns an amount in 8 characters without cutting it. Example: "180.00" becomes "
     * 180.00", while a value of 8 or more characters is returned as given.
     */
    public String formatAmount(String amount){
        if(amount.length()<8){
            int rem=8-amount.length();
            for(int i=0;i<rem;i++)
                amount=" "+amount;
        }
        return amount;
    }

    @Override
    public void onClick(View v) {
        // Every case reaches the host through casts to BillingActivityNew, so this fragment only
        // works inside that activity.
        switch(v.getId())
        {
            case R.id.llSearchbyBarcode: {
                showCustomerDetails();
                break;
            }
            case R.id.llSearchbyProduct: {
                showProductNameDialog();
                break;
            }
            // With exactly one tab open, it leaves for OptionsActivity. Otherwise it removes the
            // current tab from the pager adapter and notifies it.
            case R.id.llPrintLstRcpt: {
                if(((BillingActivityNew) getActivity()).pagerAdapter.getCount()>0 && ((BillingActivityNew) getActivity()).pagerAdapter.getCount()==1) {
                    Intent in = new Intent(getActivity(), OptionsActivity.class);
                    startActivity(in);
                    getActivity().finish();
                }
                else{
                    ((BillingActivityNew) getActivity()).pagerAdapter.removeTab(((BillingActivityNew) getActivity()).viewPager.getCurrentItem());
                    ((BillingActivityNew) getActivity()).pagerAdapter.notifyDataSetChanged();
                }
                break;
            }

            case R.id.llNewTab: {
                // Allows at most 5 tabs. The new tab is labelled from the current count, so with 2
                // tabs open the next one is "Tab3", and the pager's tab count is raised before it
                // switches pages.
                if(((BillingActivityNew) getActivity()).pagerAdapter.getCount()<5) {
                    MaterialTab tab = ((BillingActivityNew) getActivity()).tabHost.newTab().setText("Tab" + (((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1)).setTabListener((BillingActivityNew) getActivity());
                    ((BillingActivityNew) getActivity()).tabHost.addTab(tab);
                    ((BillingActivityNew) getActivity()).tabHost.setAccentColor(getResources().getColor(R.color.btncolor));
                    ((BillingActivityNew) getActivity()).tabHost.setTextColor(getResources().getColor(R.color.black));
                    ((BillingActivityNew) getActivity()).tabHost.setPrimaryColor(getResources().getColor(R.color.tab_back));
                    ((BillingActivityNew) getActivity()).tabHost.notifyDataSetChanged();
                    ((BillingActivityNew) getActivity()).pagerAdapter.setTabCount(((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1);
                    ((BillingActivityNew) getActivity()).viewPager.setCurrentItem(((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1);
                }
                break;
            }

        }
    }

    /**
     * Binds cart lines to listitem_products rows and lets each row delete its line or change its
     * quantity. It keeps a reference to the list it was given, which is the cart itself. getItem
     * returns null and getItemId returns 0, so rows are addressed only by the position captured in
     * getView.
     */
    public class CartAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Product2> items;



        public CartAdapter(Context mContext, ArrayList<Product2> products) {
            this.items = products;
            this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null list is reported as 0 rows instead of failing.
         */
        public int getCount() {
            try {
                return items.size();
            } catch (Exception e) {
                return 0;
            }
        }

        public Object getItem(int index) {
            return null;
        }

        public long getItemId(int id) {
            return 0;
        }

        public View getView(final int position, View view, ViewGroup container) {
            if (view == null)
                view = inflater.inflate(R.layout.listitem_products, container, false);

            final ImageView deleteImg = (ImageView) view.findViewById(R.id.ivDelete);
            final ImageView plusImg=(ImageView)view.findViewById(R.id.ivPlus);
            final ImageView minusImg=(ImageView)view.findViewById(R.id.ivMinus);
            TextView nameText = (TextView) view.findViewById(R.id.tvItemName);
            final TextView quantityText = (TextView) view.findViewById(R.id.tvQty);
            final EditText quantityEdit = (EditText) view.findViewById(R.id.etQuantity);
            TextView priceText = (TextView) view.findViewById(R.id.tvPrice);
            TextView codeText = (TextView) view.findViewById(R.id.tvHsnCode);
            TextView cgstText = (TextView) view.findViewById(R.id.tvCGst);
            TextView sgstText = (TextView) view.findViewById(R.id.tvSGst);
            TextView mrpText = (TextView) view.findViewById(R.id.tvMrp);
            TextView discountText = (TextView) view.findViewById(R.id.tvDiscount);
            TextView scodeText = (TextView) view.findViewById(R.id.tvCode);
            TextView batchText = (TextView) view.findViewById(R.id.tvBatchNum);
            final TextView netPriceText = (TextView) view.findViewById(R.id.tvNetPrice);
            try {
                nameText.setText(items.get(position).name);
                priceText.setText(items.get(position).price);
                quantityText.setText("" + items.get(position).quantity);
                // Rows are recycled, so the watcher from the row's previous binding, stored as a
                // tag, is removed before setText. Without that, setting the text would fire the
                // old watcher and write this quantity into the item the row showed before.
                Object oldWatcher = quantityEdit.getTag(R.id.etQuantity);
                if (oldWatcher instanceof TextWatcher)
                    quantityEdit.removeTextChangedListener((TextWatcher) oldWatcher);
                quantityEdit.setText(""+items.get(position).quantity);
                codeText.setText(items.get(position).hsnCode);
                cgstText.setText(items.get(position).cgst);
                sgstText.setText(items.get(position).sgst);
                mrpText.setText(items.get(position).mrp);
                discountText.setText(items.get(position).discount);
                scodeText.setText(items.get(position).barcode);
                batchText.setText(items.get(position).batchNo);
                netPriceText.setText(items.get(position).netPrice);

                deleteImg.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                        showDeleteConfirm(items,position);
                    }
                });
                plusImg.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                        // Takes the displayed quantity plus one and recomputes that line's
                        // netPrice. Example: quantity 2 at price "180.0" becomes 3 with netPrice
                        // "540.0", and the totals and rows are then refreshed.
                        items.get(position).quantity=Integer.parseInt(quantityText.getText().toString())+1;
                        quantityText.setText(""+items.get(position).quantity);
                        items.get(position).netPrice=""+(items.get(position).quantity*Double.parseDouble(items.get(position).price));
                        netPriceText.setText(""+items.get(position).netPrice);
                        updateTotals();
                        notifyDataSetChanged();
                    }
                });
                minusImg.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                        // Stops at 1, so the minus button can never bring a line to 0. At 1
                        // nothing changes, but the totals and rows are still refreshed.
                        if(Integer.parseInt(quantityText.getText().toString())>1){
                            items.get(position).quantity=Integer.parseInt(quantityText.getText().toString())-1;
                            quantityText.setText(""+items.get(position).quantity);
                            items.get(position).netPrice=""+(items.get(position).quantity*Double.parseDouble(items.get(position).price));
                            netPriceText.setText(""+items.get(position).netPrice);
                        }
                        updateTotals();
                        notifyDataSetChanged();
                    }
                });
                TextWatcher quantityWatcher = new TextWatcher() {

                    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

                    }

                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }

                    // An empty field or "0" sets quantity 0, which blocks checkout until it is
                    // corrected. Any other text goes through Integer.parseInt. Unlike the plus and
                    // minus buttons, this path updates the totals but leaves netPrice unchanged.
                    public void afterTextChanged(Editable arg0) {
                        if(quantityEdit.getText().toString().equalsIgnoreCase("")||quantityEdit.getText().toString().equalsIgnoreCase("0")){
                            items.get(position).quantity=0;
                        }
                        else{
                            items.get(position).quantity=Integer.parseInt(quantityEdit.getText().toString());
                        }
                        updateTotals();
                    }
                };
                // Storing the watcher as a tag is what lets the next binding of this recycled row
                // find and remove it.
                quantityEdit.setTag(R.id.etQuantity, quantityWatcher);
                quantityEdit.addTextChangedListener(quantityWatcher);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return view;
        }
    }
}
