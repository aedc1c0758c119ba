/*
 * Runs one billing tab: products are looked up by barcode or by a picked name on worker threads,
 * added to the shared scannedItems cart through addItem, shown by the inner CartAdapter, and
 * totalled by updateTotals into the totalAmount and discountAmount fields. Checkout chains dialogs
 * in a fixed order: eligible promos are fetched, showPromoDialog runs only when some exist,
 * showPaymentDialog collects cash or a transaction number, and showCustomerDialog in "end" mode
 * stores the sale with insertSale and then calls printBill. printBill writes the receipt through
 * the UsbPrintDriver obtained just before it, then zeroes the totals and clears the cart for the
 * next bill. onCreateView must run first, since it creates the cart list and the Preferences that
 * every dialog reads for its size.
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
 * Also acts as the DataCallback handed to ProductFilterAdapter in showProductNameDialog;
 * onItemsLoaded stores the delivered items in searchResults, which the name-autocomplete click
 * handler indexes by position.
 */
public class BillingFragment4 extends Fragment implements View.OnClickListener, DataCallback{
    /**
     * Action bars of the billing screen; onCreateView attaches click listeners to the barcode,
     * product-name and new-tab layouts, which onClick tells apart by view id.
     */
    private LinearLayout rootView,barcodeSearchLayout,productSearchLayout,newTabLayout,printReceiptLayout,cancelOrderLayout,refundLayout,changePriceLayout;
    private ListView itemsList;
    private TextView dateTimeView, totalItemsView, totalQtyView, totalView, checkOutView, noDataView, discountView, billerNameView;
    /**
     * Rebuilt by addItem on every add, always over the scannedItems list itself, so edits the
     * adapter makes to its items change the cart directly.
     */
    private CartAdapter cartAdapter;
    /**
     * Catalogue for the product-name autocomplete. loadProducts replaces this reference from a
     * worker thread, so an adapter built before that thread finishes keeps whatever list it was
     * given.
     */
    private ArrayList<Product2> productsList;
    /**
     * The cart. Created in onCreateView, shared by reference with CartAdapter and
     * showDeleteConfirm, read by updateTotals, insertSale and printBill, and cleared at the end of
     * printBill.
     */
    public ArrayList<Product2> scannedItems = null;
    /**
     * Latest result list delivered to onItemsLoaded; it stays null until the first delivery, and
     * autocomplete clicks index into it.
     */
    public ArrayList<Product2> searchResults = null;
    /**
     * Promos returned by getEligiblePromos for the totalAmount at the time of the query; the
     * checkout handler swaps in a new list before deciding whether to show showPromoDialog.
     */
    private ArrayList<Promo> promoList = new ArrayList<>();
    private Preferences preferences;
    /**
     * Bill money state. updateTotals sets totalAmount to the cart sum minus discountAmount;
     * discountAmount holds the bill-level promo discount from showPromoDialog; subTotal is only
     * summed inside printBill. printBill resets all of them except cashTendered and balanceAmount.
     */
    private double subTotal = 0, taxAmount = 0, discountAmount = 0, totalAmount = 0,
            cashTendered = 0, balanceAmount = 0;
    /**
     * Sum of item quantities, recomputed by updateTotals and printed on the receipt's Tot Qty
     * line.
     */
    int totalQty=0;
    /**
     * Sum of each item's discount string as stored on the product, added once per line without
     * multiplying by quantity; for two units with discount 20 it grows by 20, not 40.
     */
    double totalDiscount=0;
    /**
     * Customer and bill identity used by the receipt header and insertSale; billNo stays empty
     * until showCustomerDialog assigns a timestamp id just before saving.
     */
    private String customerName="", customerPhone="", customerAddress="Karnataka", billNo="", billerName = "";
    /**
     * Bill promo choice: promoId 0 means none chosen, and promoIndex is the position of the chosen
     * promo inside promoList. showPromoDialog resets both to 0 each time it opens.
     */
    private int promoId = 0, promoIndex = 0;
    /**
     * barcodeFound and duplicateScanned are per-call flags for addItem; maleSelected and
     * femaleSelected mirror the gender radio rows of the customer dialog.
     */
    private boolean barcodeFound = false, duplicateScanned = false, unusedFlagR = false, unusedFlagS = false, productSearchActive = false,
    maleSelected=false, femaleSelected=false;
    /**
     * Gender chosen in the customer dialog: -1 before any choice, 1 after tapping the male row, 0
     * after tapping the female row.
     */
    private int genderCode = -1;
    /**
     * Passed to setPrintMode, setAlignment and setUnderline when the printer is prepared; nothing
     * in this class assigns them, so they stay 0.
     */
    private byte printerSetting1 = 0, printerSetting2 = 0, printerSetting3 = 0;
    /**
     * Assigned from UsbPrintDriver.getInstance in showCustomerDialog immediately before printBill,
     * which writes every receipt line through it.
     */
    UsbPrintDriver printer;
    /**
     * Holds the autocomplete view of whichever lookup dialog was opened last, since both
     * showBarcodeDialog and showProductNameDialog assign it.
     */
    AutoCompleteTextView productNameInput;
    /**
     * Barcode of the suggestion picked in the name search; an empty string means nothing was
     * picked and submit is refused.
     */
    String selectedBarcode = "";
    /**
     * Payment method chosen in showPaymentDialog; each option handler sets one flag and clears the
     * rest, and the back button clears all four.
     */
    boolean cashSelected=false,cardSelected=false,debitSelected=false,paytmSelected=false;

    /**
     * Adds one product to the cart after looking up its promo. The lookup runs on a new thread and
     * everything that touches views or the cart is posted back with runOnUiThread, because Android
     * views may only be changed on the UI thread.
     */
    private void addItem(final Product2 product)
    {
        // Reset at the start of each call so the duplicate alert reflects only this product.
        duplicateScanned = false;
        barcodeFound = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Looks up the promo referenced by the product's own promoId; a null result leaves
                // the product's price and discount as they arrived.
                final Promo promo =  new PosDataAccess().getPromo(product.promoId);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The promo only rewrites price and discount when its isBillPromo is
                        // "N", in any letter case. For a flat promo ("Y") on mrp 200 with
                        // value 10, price becomes 190 and the discount is 10. For a
                        // percentage promo ("N") with the same values, the discount is 200 × 10 /
                        // 100 = 20 and price becomes 180.
                        if(promo != null && promo.isBillPromo.equalsIgnoreCase("N")) {
                            double discount = 0.0;
                            double price;
                            if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                                discount = StringUtils.toDouble(promo.value);
                                price = StringUtils.toDouble(product.mrp) - discount;
                            } else if (promo.flatDiscount.equalsIgnoreCase("N")) {
                                discount = (StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.value) / 100));
                                price = StringUtils.toDouble(product.mrp) - discount;
                            } else {
                                // A flatDiscount other than "Y" or "N" leaves discount at 0.0 and
                                // sets price to 0.0, so that line then adds 0 to totalAmount in
                                // updateTotals.
                                price = 0.0;
                            }
                            // price and discount are kept as strings on the product.
                            // updateTotals and printBill parse them back, so they must stay
                            // numeric text.
                            product.price = "" + price;
                            product.discount = "" + discount;
                        }

                        // Any cart entry with the same id is removed, and the fetched product is
                        // then appended at the end, so a rescan replaces the old entry object,
                        // with its quantity, and moves the item to the bottom of the list.
                        if(scannedItems.size()>0){

                            for(int i=0; i<scannedItems.size(); i++){

                                if(scannedItems.get(i).id==product.id){
                                    barcodeFound = true;
                                    duplicateScanned = true;
                                    scannedItems.remove(i);
                                }

                            }

                        }

                        // Appended after the duplicate pass, so the cart holds at most one entry
                        // for this id once the loop above has run.
                        scannedItems.add(product);
                        if(duplicateScanned){
                            // The alert is shown after the replacement has already happened;
                            // dismissing it does not undo the rescan.
                            showAlertDialog(getActivity(), "Alert!", "This item is already scanned.", "Ok", "", "");
                        }

                        if (scannedItems.size() > 0) {

                            itemsList.setVisibility(View.VISIBLE);
                            noDataView.setVisibility(View.GONE);
                            // A fresh adapter is bound over scannedItems rather than notifying the
                            // old one, so every row is rebuilt with the new list contents.
                            cartAdapter = new CartAdapter(getActivity(), scannedItems);
                            itemsList.setAdapter(cartAdapter);

                            // Recomputes the totals bar, including any bill-level discountAmount
                            // already in effect.
                            updateTotals();

                        }
                        else
                        {
                            totalView.setText("  "+String.format("%.2f",totalAmount));

                            itemsList.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                        }

                        if(!barcodeFound) {
                            Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Clears both lists at once on the calling thread, then reassigns productsList and promoList
     * from a worker thread. The promo query uses totalAmount as it is when the thread runs; from
     * onCreateView that is 0, because the cart is still empty.
     */
    private void loadProducts(){

        productsList.clear();
        promoList.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {

                productsList = new PosDataAccess().getProductsWithItems();

                promoList  = new PosDataAccess().getEligiblePromos(totalAmount);

            }
        }).start();

    }

    /**
     * Returns false for strings that contain a letter and for lengths outside 10–13 characters. For
     * example, "9876543210" (10 characters) and "+919876543210" (13 characters) both pass.
     */
    private boolean isValidMobile(String str) {

        boolean bol = false;

        // Only letters rule a string out, so other symbols pass the check; "98765-43210" has 11
        // characters and no letter, so it is accepted.
        if(Pattern.matches(".*[a-zA-Z].*", str)) {

            bol = false;

        }else if(str.length() < 10 || str.length() > 13) {

            bol = false;

        }else {

            bol = true;

        }

        return bol;

    }

    /**
     * Builds the view, binds every widget, and creates the cart list and Preferences before
     * showCustomerDialog("start"), because that dialog reads DEVICE_WIDTH and DEVICE_HEIGHT from
     * preferences for its size.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so no layout params come from a container; the MATCH_PARENT
        // params set just before returning supply them.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_billing, null);

        billerNameView = (TextView) rootView.findViewById(R.id.tvBillerName);
        dateTimeView = (TextView) rootView.findViewById(R.id.tvDateTime);
        totalView = (TextView) rootView.findViewById(R.id.tvTotal);
        noDataView = (TextView) rootView.findViewById(R.id.tvNodata);
        totalItemsView = (TextView) rootView.findViewById(R.id.tvTotalItems);
        totalQtyView = (TextView) rootView.findViewById(R.id.tvTotalQty);
        checkOutView = (TextView) rootView.findViewById(R.id.tvCheckOut);
        discountView = (TextView) rootView.findViewById(R.id.tvDiscount);
        itemsList = (ListView) rootView.findViewById(R.id.lvItemsList);

        barcodeSearchLayout = (LinearLayout) rootView.findViewById(R.id.llSearchbyBarcode);
        productSearchLayout = (LinearLayout) rootView.findViewById(R.id.llSearchbyProduct);
        newTabLayout = (LinearLayout) rootView.findViewById(R.id.llNewTab);
        printReceiptLayout = (LinearLayout) rootView.findViewById(R.id.llPrintLstRcpt);
        cancelOrderLayout = (LinearLayout) rootView.findViewById(R.id.llCancelOrder);
        refundLayout = (LinearLayout) rootView.findViewById(R.id.llRefund);
        changePriceLayout = (LinearLayout) rootView.findViewById(R.id.llChangePrice);

        productsList = new ArrayList<>();
        scannedItems = new ArrayList<>();

        // Every dialog in this class reads DEVICE_WIDTH and DEVICE_HEIGHT through this object, so
        // it must exist before the first dialog is shown.
        preferences = new Preferences(getActivity());

        billerNameView.setText(preferences.getString(Preferences.USER_NAME,""));
        dateTimeView.setText(DateUtils.currentDateTime());

        // Opens the start-of-bill dialog, which only asks for an optional phone number that is
        // stored in customerPhone.
        showCustomerDialog("start");

        // Checkout: refreshes eligible promos for the current total on a worker thread, then on
        // the UI thread checks that the cart is non-empty and that no quantity is 0 before opening
        // the promo or payment dialog.
        checkOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                promoList.clear();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        promoList  = new PosDataAccess().getEligiblePromos(totalAmount);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (scannedItems != null && scannedItems.size() > 0) {

                                    // validQty starts false and becomes true after each item with
                                    // a non-zero quantity; the first item with quantity 0 breaks
                                    // out with false. For quantities [2, 0, 1] the loop stops at
                                    // the second item and the bill is refused.
                                    boolean validQty =false;

                                    for (int i = 0; i < scannedItems.size(); i++) {

                                        if (scannedItems.get(i).quantity == 0) {

                                            validQty = false;
                                            break;

                                        }

                                        validQty = true;

                                    }

                                    if (validQty) {

                                        // When no promo is eligible the promo step is skipped and
                                        // payment opens straight away, with discountAmount left as
                                        // it is.
                                        if (promoList != null && promoList.size() > 0) {

                                            showPromoDialog();

                                        } else {

                                            showPaymentDialog();
                                        }

                                    } else {

                                        // The OK label is passed as cancelText, so only the cancel
                                        // button is shown, and tapping it just dismisses the
                                        // alert.
                                        showAlertDialog(getActivity(), getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");

                                    }

                                }
                                else {

                                    showAlertDialog(getActivity(), "Alert!", "Please scan at least one item barcode.", "Ok", "", "");

                                }
                            }

                        });

                    }
                }).start();

            }

        });

        // Fills the autocomplete catalogue in the background while the start dialog is open.
        loadProducts();

        barcodeSearchLayout.setOnClickListener(this);
        productSearchLayout.setOnClickListener(this);
        newTabLayout.setOnClickListener(this);

        rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;

    }

    /**
     * Returns s cut to n characters, or s followed by spaces up to n characters, so receipt
     * columns line up; padRight("Tea", 5) gives "Tea  ", and a 20-character name with n = 14 keeps
     * only its first 14 characters.
     */
    public String padRight(String s, int n) {
        String output = s;
        if(s.length()>=n){
            output = s.substring(0, n);
        }else{
            for(int x=0; x<n-s.length();x++)
                output+=" ";
        }
        return output;
    }

    /**
     * Shared alert: an empty okText or cancelText hides that button, and the action "printsuccess"
     * makes OK leave the tab. Width and height are a third of the stored DEVICE_WIDTH and
     * DEVICE_HEIGHT, so 1920 × 1080 gives a 640 × 360 dialog.
     */
    public void showAlertDialog(final Context context, String title, String desc, String okText, String cancelText, final String action) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (preferences.getInt(Preferences.DEVICE_WIDTH,0)) / 3;
        layoutParams.height = (preferences.getInt(Preferences.DEVICE_HEIGHT,0)) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        // Neither back nor an outside tap closes it, so a visible button is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.tvDesc)).setText(desc);

        TextView btnOk = (TextView) dialog.findViewById(R.id.tvOk);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.tvCancel);

        if (!okText.equalsIgnoreCase("")) {
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setText(okText);
        } else {
            btnOk.setVisibility(View.GONE);
        }

        if (!cancelText.equalsIgnoreCase("")) {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(cancelText);
        } else {
            btnCancel.setVisibility(View.GONE);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For "printsuccess", a pager with a single tab opens OptionsActivity and finishes
                // this activity; with more tabs only the current tab is removed. Any other action,
                // such as the empty string printBill passes, just dismisses.
                if (action.equalsIgnoreCase("printsuccess")) {

                    // Both conditions together are true only when the count is exactly 1.
                    if ((((BillingActivityNew) getActivity()).pagerAdapter.getCount()) > 0 && (((BillingActivityNew) getActivity()).pagerAdapter.getCount()) == 1) {
                        Intent intent = new Intent(getActivity(), OptionsActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        ((BillingActivityNew) getActivity()).pagerAdapter.removeTab(((BillingActivityNew) getActivity()).viewPager.getCurrentItem());
                    }

                }

                dialog.dismiss();

            }

        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Lists several products that share one code so the user can pick one; the tapped product goes
     * through addItem and the dialog closes. The search box and close row are hidden, so back is
     * the only other way out.
     */
    public void showProductSearchDialog(final ArrayList<Product2> listItems) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_productssearch);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (preferences.getInt(Preferences.DEVICE_WIDTH,0)) / 3;
        layoutParams.height = (preferences.getInt(Preferences.DEVICE_HEIGHT,0)) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView itemsListSearch = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText etSearch = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout selectLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);
        selectLayout.setVisibility(View.VISIBLE);

        ProductSelectAdapter productSelectAdapter = new ProductSelectAdapter(getActivity(), listItems);
        itemsListSearch.setAdapter(productSelectAdapter);

        etSearch.setVisibility(View.GONE);
        closeLayout.setVisibility(View.GONE);
        etSearch.setHint(getResources().getString(R.string.text_searchproduct));
        tvTitle.setText(getResources().getString(R.string.text_selectproduct));

        closeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                etSearch.setText("");
                dialog.dismiss();
            }

        });

        itemsListSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                addItem(listItems.get(position));

                dialog.dismiss();
            }

        });

        dialog.show();

    }

    /**
     * Asks before removing one cart row. On YES it removes listItems[position], recomputes the
     * totals and refreshes the adapter, then shows either the list or the empty-cart text
     * depending on what remains.
     */
    public void showDeleteConfirm(final ArrayList<Product2> listItems, final int position) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (preferences.getInt(Preferences.DEVICE_WIDTH,0)) / 3;
        layoutParams.height = (preferences.getInt(Preferences.DEVICE_HEIGHT,0)) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        ((TextView) dialog.findViewById(R.id.tvTitle)).setText("Alert!");
        ((TextView) dialog.findViewById(R.id.tvDesc)).setText("Are you sure,you want to delete this item?");

        TextView btnOk = (TextView) dialog.findViewById(R.id.tvOk);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.tvCancel);

        // The shared dialog layout is reused, with its buttons relabelled NO and YES.
        btnCancel.setText("NO");
        btnOk.setText("YES");

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // listItems is the adapter's items list, which is scannedItems itself, so this
                // removes the entry from the cart that updateTotals and printBill read.
                listItems.remove(position);

                // Totals are recomputed before the adapter is notified, so the totals bar already
                // matches the shortened list when the rows redraw.
                updateTotals();

                cartAdapter.notifyDataSetChanged();

                if(listItems.size() == 0){

                    itemsList.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);

                }
                else
                {
                    itemsList.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }

            }

        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Alternative picker over the same promo list: a tap writes the promo name into pText and sets
     * promoId and promoIndex, without changing any promo's selected flag.
     */
    public void showCouponPicker(final ArrayList<Promo> listItems, final TextView pText){

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_productssearch);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (preferences.getInt(Preferences.DEVICE_WIDTH,0)) / 3;
        layoutParams.height = (preferences.getInt(Preferences.DEVICE_HEIGHT,0)) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView itemsListSearch = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText etSearch = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout selectLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);
        selectLayout.setVisibility(View.VISIBLE);

        SelectableProductAdapter productSelectAdapter = new SelectableProductAdapter(getActivity(), listItems);
        itemsListSearch.setAdapter(productSelectAdapter);

        etSearch.setVisibility(View.GONE);
        etSearch.setHint(getResources().getString(R.string.text_searchproduct));
        tvTitle.setText(getResources().getString(R.string.text_selectproduct));

        closeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                etSearch.setText("");
                dialog.dismiss();
            }

        });

        itemsListSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                pText.setText(listItems.get(position).name);
                promoId = listItems.get(position).id;
                promoIndex = position;

                dialog.dismiss();
            }

        });

        dialog.show();

    }

    /**
     * Copies the delivered items into a new list each time, so the positions used by the
     * autocomplete click handler refer to the latest delivery.
     */
    @Override
    public void onItemsLoaded(ArrayList<Product2> items, String action) {

        searchResults = new ArrayList<>();
        searchResults.addAll(items);

    }

    /**
     * Part of DataCallback; bill lists are not used by this fragment.
     */
    @Override
    public void onBillsLoaded(ArrayList<Bill> items, String action) {

    }

    /**
     * Reuses the customer-details layout, hiding everything except the first EditText, which
     * serves as the barcode field.
     */
    public void showBarcodeDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (preferences.getInt(Preferences.DEVICE_WIDTH,0)) / 3;
        layoutParams.height = (preferences.getInt(Preferences.DEVICE_HEIGHT,0)) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText etBarcode = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText etPhone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        TextView tvHeader = (TextView) dialog.findViewById(R.id.tvHeadertext);
        TextView tvOr = (TextView) dialog.findViewById(R.id.tvOr);
        final EditText cashTendered = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText billerName = (EditText) dialog.findViewById(R.id.etBillerName);
        productNameInput = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);
        Button btnPrint = (Button) dialog.findViewById(R.id.btnPrint);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.VISIBLE);

        etPhone.setVisibility(View.GONE);
        cashTendered.setVisibility(View.GONE);
        billerName.setVisibility(View.GONE);
        tvOr.setVisibility(View.GONE);

        etBarcode.setHint("Enter Barcode");
        tvHeader.setText("Please enter barcode");

        btnPrint.setText("Submit");

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field only shows a toast; the dialog still closes after the click.
                if (!etBarcode.getText().toString().equalsIgnoreCase("")) {

                    // The code is looked up on a worker thread: exactly one match goes straight to
                    // addItem, several matches open showProductSearchDialog, and none shows the
                    // invalid-barcode toast.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            final ArrayList<Product2> list = new PosDataAccess().getProductByCode(etBarcode.getText().toString());

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (list != null && list.size() > 0) {

                                        if (list.size() == 1) {
                                            addItem(list.get(0));
                                        } else {
                                            showProductSearchDialog(list);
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

                // Dismissed right after the click while any lookup carries on in the background;
                // the result is shown in the main cart or a new dialog.
                dialog.dismiss();

            }

        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Name search: typing filters productsList through ProductFilterAdapter, picking a suggestion
     * stores its barcode in selectedBarcode, and Submit looks that barcode up exactly as
     * showBarcodeDialog does.
     */
    public void showProductNameDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (preferences.getInt(Preferences.DEVICE_WIDTH,0)) / 3;
        layoutParams.height = (preferences.getInt(Preferences.DEVICE_HEIGHT,0)) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText etBarcode = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText etPhone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        TextView tvHeader = (TextView) dialog.findViewById(R.id.tvHeadertext);
        TextView tvOr = (TextView) dialog.findViewById(R.id.tvOr);
        final EditText cashTendered = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText billerName = (EditText) dialog.findViewById(R.id.etBillerName);
        productNameInput = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);
        Button btnPrint = (Button) dialog.findViewById(R.id.btnPrint);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.VISIBLE);

        etBarcode.setVisibility(View.GONE);
        etPhone.setVisibility(View.GONE);
        cashTendered.setVisibility(View.GONE);
        billerName.setVisibility(View.GONE);
        productNameInput.setVisibility(View.VISIBLE);
        tvOr.setVisibility(View.GONE);

        etBarcode.setHint("Enter Barcode");
        tvHeader.setText("Search by product name");

        btnPrint.setText("Submit");

        // Cleared so a barcode picked in an earlier name search cannot be submitted from this one.
        productSearchActive = false;
        selectedBarcode = "";

        // The fragment itself is passed as the callback, which is how onItemsLoaded ends up
        // holding the filtered suggestions.
        final ProductFilterAdapter adapter = new ProductFilterAdapter(getActivity(), productsList, this, "");
        productNameInput.setAdapter(adapter);

        productNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Indexes searchResults by the clicked position, so it relies on onItemsLoaded
                // having stored the same list the dropdown is showing.
                productNameInput.setText(searchResults.get(position).name);

                selectedBarcode = searchResults.get(position).barcode;

            }

        });

        productNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // isPerformingCompletion is true while the view inserts a chosen suggestion, so
                // picking an item does not start another filter pass.
                if(productNameInput.isPerformingCompletion())
                    return;

                adapter.getFilter().filter(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a picked suggestion allows submit; free text typed without picking anything
                // leaves selectedBarcode empty and gets the toast instead.
                if (!selectedBarcode.equalsIgnoreCase("")) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            final ArrayList<Product2> list = new PosDataAccess().getProductByCode(selectedBarcode);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (list != null && list.size() > 0) {

                                        if (list.size() == 1) {
                                            addItem(list.get(0));
                                        } else {
                                            showProductSearchDialog(list);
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

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Bill promo step. Tapping a row marks it as the only selected promo; Next applies it if the
     * total qualifies and moves to payment; Skip moves to payment with no new discount; Close
     * clears promoId and ends checkout without payment.
     */
    public void showPromoDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_couponcodes);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (preferences.getInt(Preferences.DEVICE_WIDTH,0)) / 3;
        layoutParams.height = (preferences.getInt(Preferences.DEVICE_HEIGHT,0)) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final Button btnNext = (Button) dialog.findViewById(R.id.btnNext);
        Button btnSkip = (Button) dialog.findViewById(R.id.btnSkip);
        ImageView btnClose = (ImageView) dialog.findViewById(R.id.ivClose);
        ListView itemsListSearch = (ListView) dialog.findViewById(R.id.lvPromosList);
        final TextView tvPromoText = (TextView) dialog.findViewById(R.id.tvPromoName);
        LinearLayout couponcodesLayout = (LinearLayout) dialog.findViewById(R.id.llCouponCodes);
        // Reset on each opening so a choice from an earlier checkout cannot be applied again.
        promoId = 0;
        promoIndex = 0;

        final SelectableProductAdapter productSelectAdapter = new SelectableProductAdapter(getActivity(), promoList);
        itemsListSearch.setAdapter(productSelectAdapter);

        itemsListSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Keeps exactly one promo selected: the tapped row gets selected = true and every
                // other row false, and the adapter redraws the marks.
                for (int i = 0; i < promoList.size(); i++) {
                    if (i == position) {
                        promoList.get(i).selected = true;

                        promoId = promoList.get(position).id;
                        promoIndex = position;

                    } else {
                        promoList.get(i).selected = false;
                    }
                }

                productSelectAdapter.notifyDataSetChanged();

            }

        });

        couponcodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The coupon picker opens only when promoList has entries.
                if (promoList.size() > 0) {
                    showCouponPicker(promoList, tvPromoText);
                }

            }

        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through Close drops the choice, and neither payment nor printing
                // follows.
                promoId = 0;
                dialog.dismiss();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A promoId of 0 means no row was tapped, so the user is told to pick one instead
                // of moving on.
                if (promoId > 0) {

                    // A promo applies only when totalAmount is strictly above its eligMinAmount.
                    // Otherwise the flow still continues to payment without a new discount.
                    // eligMinAmount is read with Double.parseDouble, so it must be numeric.
                    if(totalAmount > Double.parseDouble(promoList.get(promoIndex).eligMinAmount))
                    {
                    // Flat promo: the discount is the promo value capped at maxDiscount. With
                    // value 50 and maxDiscount 30 the discount is 30, and a total of 400 drops to
                    // 370.
                    if (promoList.get(promoIndex).flatDiscount.equalsIgnoreCase("Y")) {

                        discountAmount = Double.parseDouble(promoList.get(promoIndex).value);

                        if(discountAmount <= StringUtils.toDouble(promoList.get(promoIndex).maxDiscount)) {
                            discountAmount = discountAmount;
                        }
                        else
                        {
                            discountAmount = StringUtils.toDouble(promoList.get(promoIndex).maxDiscount);
                        }

                        totalAmount  = totalAmount - discountAmount;

                    }
                    else if (promoList.get(promoIndex).flatDiscount.equalsIgnoreCase("N")) {

                        // Percentage promo: the discount is that percentage of the current total,
                        // capped at maxDiscount. With total 400, value 10 and maxDiscount 25, 40
                        // is capped to 25 and the total becomes 375.
                        discountAmount = totalAmount * (StringUtils.toDouble(promoList.get(promoIndex).value) / 100);

                        if(discountAmount <= StringUtils.toDouble(promoList.get(promoIndex).maxDiscount)) {
                            discountAmount = discountAmount;
                        }
                        else
                        {
                            discountAmount = StringUtils.toDouble(promoList.get(promoIndex).maxDiscount);
                        }

                        totalAmount  = totalAmount - discountAmount;

                    }
                    }

                    // updateTotals rebuilds totalAmount from the cart and subtracts
                    // discountAmount, so the total that payment sees is the item sum minus the
                    // promo discount; for items worth 400 and a discount of 25 it shows 375.00.
                    updateTotals();

                    // Payment opens before this dialog is dismissed, so the payment dialog is
                    // already up when this one closes.
                    showPaymentDialog();

                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), "Please select a promo code to proceed further", Toast.LENGTH_SHORT).show();
                }

            }

        });

        // discountAmount is left untouched, so payment uses the total exactly as updateTotals last
        // set it.
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                showPaymentDialog();

            }
        });

        dialog.show();

    }

    /**
     * Two-stage payment: the first Submit validates the chosen method and switches the button text
     * to "Print Bill"; the second press opens showCustomerDialog("end"). The button text itself is
     * the state that tells the two stages apart. The dialog is half the stored height and a third
     * of the width.
     */
    public void showPaymentDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_payment_optons);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (preferences.getInt(Preferences.DEVICE_WIDTH,0)) / 3;
        layoutParams.height = (preferences.getInt(Preferences.DEVICE_HEIGHT,0)) / 2;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText etCashReceived = (EditText) dialog.findViewById(R.id.etCashReceived);
        final EditText etTranstNum = (EditText) dialog.findViewById(R.id.etTransactionNum);
        final TextView tvBillAmount = (TextView) dialog.findViewById(R.id.tvBillAmount);
        final TextView tvBalanceAmount = (TextView) dialog.findViewById(R.id.tvBalanceAmount);
        final TextView tvCashGiven = (TextView) dialog.findViewById(R.id.tvCashGiven);
        TextView tvHeader = (TextView) dialog.findViewById(R.id.tvHeadertext);

        final LinearLayout llCash = (LinearLayout) dialog.findViewById(R.id.llCash);
        LinearLayout llcreditCard = (LinearLayout) dialog.findViewById(R.id.llCreditCard);
        LinearLayout lldebitCard = (LinearLayout) dialog.findViewById(R.id.lldebitCard);
        LinearLayout llPatym = (LinearLayout) dialog.findViewById(R.id.llPatym);
        final LinearLayout llCashOption = (LinearLayout) dialog.findViewById(R.id.llCashOption);
        final LinearLayout llBillAmount = (LinearLayout) dialog.findViewById(R.id.llBillAmount);
        final LinearLayout llBalanceAmount = (LinearLayout) dialog.findViewById(R.id.llBalanceAmount);
        final LinearLayout llCashGiven = (LinearLayout) dialog.findViewById(R.id.llCashGiven);
        final LinearLayout llEnterCash = (LinearLayout) dialog.findViewById(R.id.llEnterCash);
        final LinearLayout llEnterTransNo = (LinearLayout) dialog.findViewById(R.id.llEnterTransNo);
        final LinearLayout llPaymentOptions = (LinearLayout) dialog.findViewById(R.id.llPaymentOptions);
        final Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);
        final Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        btnSubmit.setText("Submit");
        // Bill amount shown with two decimals, e.g. 375 becomes "375.00".
        tvBillAmount.setText(""+ String.format("%.2f", totalAmount));

        // Cash shows the amount-received field; the card and other options show a
        // transaction-number field instead.
        llCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cashSelected = true;
                cardSelected =false;
                debitSelected = false;
                paytmSelected = false;

                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llEnterCash.setVisibility(View.VISIBLE);
                llEnterTransNo.setVisibility(View.GONE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);

            }
        });

        // Credit card, debit card and the llPatym option share the same layout change and differ
        // only in which flag they set.
        llcreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cashSelected = false;
                cardSelected =true;
                debitSelected = false;
                paytmSelected = false;

                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.VISIBLE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);

            }
        });

        lldebitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cashSelected = false;
                cardSelected =false;
                debitSelected = true;
                paytmSelected = false;

                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.VISIBLE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);

            }
        });

        llPatym.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cashSelected = false;
                cardSelected =false;
                debitSelected = false;
                paytmSelected = true;

                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.VISIBLE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);

            }
        });

        // Back returns to the option list, clears every method flag and empties both input fields,
        // so a half-entered amount or number cannot carry over.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cashSelected = false;
                cardSelected =false;
                debitSelected = false;
                paytmSelected = false;

                llPaymentOptions.setVisibility(View.VISIBLE);
                llCashOption.setVisibility(View.GONE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.GONE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);

                etCashReceived.setText("");
                etTranstNum.setText("");

            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a chosen method Submit only shows a toast.
                if(cashSelected ||cardSelected ||debitSelected ||paytmSelected) {

                    // Once the text is "Print Bill", a second press goes on to the customer dialog
                    // no matter which method is set.
                    if (btnSubmit.getText().toString().equalsIgnoreCase("Print Bill")) {

                        showCustomerDialog("end");

                        dialog.dismiss();

                    } else if(cashSelected) {

                        if(!etCashReceived.getText().toString().equalsIgnoreCase("")) {

                            try {
                                // Change is cash received minus the bill; receiving 500 on a bill
                                // of 375 leaves 125, shown as "125.00". Text that does not parse
                                // shows a toast and leaves the dialog as it was.
                                balanceAmount = Double.parseDouble(etCashReceived.getText().toString().trim())-totalAmount;
                            } catch (NumberFormatException e) {
                                Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // A balance of 0 is accepted; any negative balance keeps the first
                            // stage and asks for a larger amount.
                            if(balanceAmount>=0) {

                                btnSubmit.setText("Print Bill");

                                btnBack.setVisibility(View.GONE);
                                llCash.setVisibility(View.GONE);
                                llCashOption.setVisibility(View.VISIBLE);
                                llBillAmount.setVisibility(View.VISIBLE);
                                llBalanceAmount.setVisibility(View.VISIBLE);
                                llCashGiven.setVisibility(View.VISIBLE);

                                tvCashGiven.setText(""+etCashReceived.getText().toString());
                                llEnterCash.setVisibility(View.GONE);
                                llEnterTransNo.setVisibility(View.GONE);
                                tvBalanceAmount.setText("" + String.format("%.2f", balanceAmount));

                            }else
                            {
                                btnSubmit.setText("Submit");

                                Toast.makeText(getActivity(), "Please enter amount greater than bill amount", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
                        }

                    } else if(cardSelected ||debitSelected ||paytmSelected) {

                        // For non-cash methods the transaction number only has to be non-empty to
                        // advance.
                        if(!etTranstNum.getText().toString().equalsIgnoreCase("")) {

                            btnSubmit.setText("Print Bill");

                            btnBack.setVisibility(View.GONE);
                            llCash.setVisibility(View.GONE);
                            llCashOption.setVisibility(View.VISIBLE);
                            llBillAmount.setVisibility(View.VISIBLE);
                            llBalanceAmount.setVisibility(View.GONE);
                            llCashGiven.setVisibility(View.GONE);
                            llEnterCash.setVisibility(View.GONE);
                            llEnterTransNo.setVisibility(View.GONE);

                            // Shown without formatting here, so 375 appears as "375.0".
                            tvBillAmount.setText("" + totalAmount);

                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Please enter transaction number", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
                else
                {
                    Toast.makeText(getActivity(), "Please select any of the payment options", Toast.LENGTH_SHORT).show();
                }

            }

        });

        dialog.show();
}

    //Printing

    public void printBill(){

        // Sends the receipt to printer one piece at a time: header, customer block, one block per
        // cart item, totals and footer. printer must already be set up by showCustomerDialog.
        // After printing it shows a success alert and resets totals, bill number and cart.
        String newline = new String(new byte[]{0x0a, 0x0a});

        String str1 = new String(new byte[]{0x08, 0x03, 0x06});

        byte[] cmd5 = new byte[1];
        cmd5[0] = 1;

        String str3 = new String(cmd5);

        byte[] cmd7 = new byte[1];
        cmd7[0] = 2;

        String str5 = new String(cmd7);

        printer.printText(str1);
        printer.printText("              Sample Retail Store              \n" +
                "         12,Example Street Main Road,          \n" +
                "             SAMPLE CITY - 000000              ");
        printer.printText(newline);
        printer.printText("GSTIN: 00AAAAA0000A0Z0           PH #0000000000");
        printer.printText(newline);
        printer.printText("                    Invoice                    ");
        printer.printText(newline);
        printer.printText("-----------------------------------------------\n");
        // padRight pins name, phone and address at 14 characters and billNo at 13, so the Bill No,
        // Date and Time labels start at the same column on each row.
        String str = "Name  : " + padRight(customerName, 14) + " Bill No : " + padRight(billNo, 13) + "\n";
        str = str + "Mobile: " + padRight(customerPhone, 14) + " Date    : " + DateUtils.currentDate()+"\n";
        str = str + "Add   : " + padRight(customerAddress, 14) + " Time    : " + DateUtils.currentHourMinute();
        str = str + "\n";
        printer.printText(str);
        printer.printText("-----------------------------------------------\n");
        str = "      ITEM           HSN  QTY   RATE    AMOUNT" + "\n";
        printer.printText(str);
        printer.printText("-----------------------------------------------\n");
        // Each item prints a main row with name (17), HSN (6), quantity (3), rate (8) and amount
        // (8), then SGST and CGST rows; promoted items also get a Discount row.
        for (int i = 0; i < scannedItems.size(); i++) {

            // subTotal is a field this loop adds to, so it has to be 0 on entry; the reset at the
            // end of printBill keeps that true. It sums quantity × price, e.g. 2 × 180 = 360.
            subTotal = subTotal + (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).price));

            // A line counts as promoted only when discount is non-empty and parses above 0.
            // Such lines get the extra Discount row.
            if (!scannedItems.get(i).discount.equalsIgnoreCase("") && StringUtils.toDouble(scannedItems.get(i).discount)>0.0){

                str = "";
                String val = "";
                double value_prdt_tot = 0.0;
                double taxamt=0.0;

                // Rate is printed from mrp, not from the discounted price kept on the product.
                str+= padRight(scannedItems.get(i).name, 17) + " ";

                str+= padLeft6(scannedItems.get(i).hsnCode) + " ";

                str+= padLeft3("" + scannedItems.get(i).quantity) + " ";

                str+=padLeft8(String.format("%.2f", Double.parseDouble(scannedItems.get(i).mrp))) + " ";

                // On a promo line the amount is quantity × mrp minus quantity × discount. For
                // example, 2 × 200 − 2 × 20 prints as 360.00.
                str+=padLeft8(String.format("%.2f", ((double) scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).mrp)) - (double) scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).discount))) + "";

                // The SGST row shows the rate, then mrp minus mrp × sgst / 100, then mrp × sgst /
                // 100; for mrp 200 and sgst 9 that is 182.0 and 18.00.
                str += "\nSGST      : " + padRight(scannedItems.get(i).sgst + "%", 5) + "    ";

                taxamt = StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgst)/100);

                value_prdt_tot=StringUtils.toDouble(scannedItems.get(i).mrp)-taxamt;
                val = ""+value_prdt_tot;

                str+=padRight(val,8)+"    ";

                value_prdt_tot=StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgst)/100);
                val = ""+String.format("%.2f", value_prdt_tot);
                str+=padRight(val, 8)+"";

                str+="\nCGST      : "+padRight(scannedItems.get(i).cgst+"%", 5)+"    ";

                taxamt = StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgst)/100);

                value_prdt_tot=StringUtils.toDouble(scannedItems.get(i).mrp)-taxamt;
                val = ""+value_prdt_tot;
                str+=padRight(val,8)+"    ";

                // The CGST row's last column is mrp × cgst / 100, so mrp 200 with cgst 9 prints
                // 18.00.
                value_prdt_tot=StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).cgst)/100);
                val = ""+String.format("%.2f", value_prdt_tot);
                str+=padRight(val, 8)+"";

                str += "\nDiscount  : ";

                // The per-unit discount is printed with two decimals, so 20 prints as "20.00".
                String discount_Amount = String.format("%.2f", StringUtils.toDouble(scannedItems.get(i).discount));
                val = discount_Amount;
                str+=padRight(val, 5);

                str += "\n";
                printer.printText(str);

            }
            else
            {
                str = "";
                String val = "";
                double value_prdt_tot = 0;
                double taxamt=0;

                str += padRight(scannedItems.get(i).name, 17) + " ";

                str += padLeft6(scannedItems.get(i).hsnCode) + " ";

                str += padLeft3("" + scannedItems.get(i).quantity) + " ";

                str += padLeft8(String.format("%.2f", Double.parseDouble(scannedItems.get(i).mrp))) + " ";

                // Without a promo the amount is quantity × mrp; 3 × 40 prints as 120.00.
                str += padLeft8(String.format("%.2f", (double) scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).mrp))) + "";
                str += "\nSGST      : " + padRight(scannedItems.get(i).sgst + "%", 5) + "    ";

                taxamt = StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgst)/100);

                value_prdt_tot=StringUtils.toDouble(scannedItems.get(i).mrp)-taxamt;
                val = ""+value_prdt_tot;

                str+=padRight(val,8)+"    ";

                value_prdt_tot=StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgst)/100);

                val = ""+String.format("%.2f", value_prdt_tot);
                str+=padRight(val, 8)+"";

                str+="\nCGST      : "+padRight(scannedItems.get(i).cgst+"%", 5)+"    ";

                taxamt = StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).sgst)/100);

                value_prdt_tot=StringUtils.toDouble(scannedItems.get(i).mrp)-taxamt;
                val = ""+value_prdt_tot;
                str+=padRight(val,8)+"    ";

                value_prdt_tot=StringUtils.toDouble(scannedItems.get(i).mrp)*(StringUtils.toDouble(scannedItems.get(i).cgst)/100);
                val = ""+String.format("%.2f", value_prdt_tot);
                str+=padRight(val, 8);

                str += "\n";
                printer.printText(str);
            }

        }

        printer.printText("-----------------------------------------------\n");

        // Items counts cart lines and Tot Qty counts units; the Discount shown is the bill-level
        // discountAmount, not the per-item discounts.
        str = "Tot Items : " + padRight(""+scannedItems.size(), 5) + "       SubTotal :    " + String.format("%.2f",subTotal) +"\n";
        str+="Tot Qty   : " + padRight(""+totalQty, 5) + "       Discount :    " + String.format("%.2f",discountAmount)+"\n";

        printer.printText(str);

        // taxAmount is 18 percent of subTotal, e.g. 360 gives 64.80; it is reset below and not
        // printed.
        taxAmount = (subTotal / 100) * 18;
        // The printed total is subTotal minus the bill-level discount; 360 − 25 prints 335.00.
        str = "                 TOTAL AMOUNT (Rs.)  " + String.format("%.2f",subTotal-discountAmount)+"\n";

        printer.printText(str);
        printer.printText("-----------------------------------------------\n");
        str = "User Name             : " + preferences.getString(Preferences.USER_NAME,"")+"\n";
        printer.printText(str);
        printer.printText("-----------------------------------------------\n");
        printer.printText("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n");
        printer.printText("           Thank you !! Visit Again !!         ");
        printer.printText(newline);
        printer.printText(newline);
        printer.printText(newline);
        printer.printText(newline);
        printer.printText(newline);
        printer.printText(newline);

        // An empty action is passed, so OK only dismisses and the tab stays open for the next
        // bill.
        showAlertDialog(getActivity(), "Success!", "Records saved and Printing done successfully.", "Ok", "", "");

        // Zeroes the bill state so the next bill starts clean; subTotal in particular must be 0
        // before the next printBill loop adds to it.
        totalAmount = 0;
        taxAmount = 0;
        subTotal = 0;
        totalQty = 0;
        totalDiscount = 0;
        discountAmount = 0;
        billNo = "";

        totalItemsView.setText("0");
        totalQtyView.setText("0");
        totalView.setText("0.0");

        // Clears the same list CartAdapter holds; the list view is hidden rather than notified,
        // and the next addItem binds a new adapter.
        scannedItems.clear();

        itemsList.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);

    }

    /**
     * Right-aligns s in 6 characters and cuts longer strings to their first 6; "4011" becomes "
     * 4011".
     */
    public String padLeft6(String s) {
        String output = s;
        if(s.length()>=6){
            output = s.substring(0, 6);
        }else{
            for(int x=0; x<6-s.length();x++)
                output =" "+output;
        }
        return output;
    }

    /**
     * Left-pads to 3 characters; longer strings are returned whole, so a quantity of 1000 widens
     * its row by one character.
     */
    public String padLeft3(String s) {
        String output = s;
            for(int x=0; x<3-s.length();x++)
                output =" "+output;
        return output;
    }

    /**
     * Left-pads to 8 characters without cutting; "360.00" becomes "  360.00".
     */
    public String padLeft8(String s) {
        String output = s;
        for(int x=0; x<8-s.length();x++)
            output =" "+output;
        return output;
    }

    /**
     * Same lookup as the barcode dialog, for a code passed in directly: a null barcode is ignored,
     * one match is added, several open the picker and none shows a toast.
     */
    public void scanBarcode(final String barcode){

        if (barcode != null) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    final ArrayList<Product2> list = new PosDataAccess().getProductByCode(barcode);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (list != null && list.size() > 0) {

                                if (list.size() == 1) {
                                    addItem(list.get(0));
                                } else {
                                    showProductSearchDialog(list);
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

    public void updateTotals() {

        totalQty = 0;
        totalAmount = 0;
        totalDiscount = 0;

        for (int i = 0; i < scannedItems.size(); i++) {
            totalQty = totalQty + scannedItems.get(i).quantity;
            // Sums each product's discount field, which addItem sets, and parses it with
            // Double.parseDouble, so every cart item needs a numeric discount string.
            totalDiscount = totalDiscount + (Double.parseDouble(scannedItems.get(i).discount));
            totalAmount = totalAmount + (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).price));
        }

        // Applied after the sum so the promo discount is taken off only once, however often this
        // method runs.
        totalAmount = totalAmount - discountAmount;

        totalView.setText("Total Bill : " + String.format("%.2f", totalAmount));
        totalItemsView.setText("  " + scannedItems.size());
        totalQtyView.setText("  " + totalQty);
        // Shows the bill-level discountAmount; the per-item sum in totalDiscount is not displayed
        // here.
        discountView.setText("  " + String.format("%.2f", discountAmount));


    }

    /**
     * Two modes. "start" shows only the phone field and stores a valid or empty number. "end"
     * hides cancel, shows the gender row and pre-fills a stored phone; its button validates any
     * phone, prepares the printer, saves the sale with insertSale and prints. Any other mode shows
     * the full layout and saves and prints like "end".
     */
    public void showCustomerDialog(final String mode) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (preferences.getInt(Preferences.DEVICE_WIDTH,0)) / 3;
        layoutParams.height = (preferences.getInt(Preferences.DEVICE_HEIGHT,0)) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText etName = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText etPhone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        final EditText etCashTendered = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText etBillername = (EditText) dialog.findViewById(R.id.etBillerName);
        final LinearLayout llGender = (LinearLayout) dialog.findViewById(R.id.llGender);
        LinearLayout llMale = (LinearLayout) dialog.findViewById(R.id.llMale);
        LinearLayout llFeMale = (LinearLayout) dialog.findViewById(R.id.llFemale);
        final ImageView ivMale = (ImageView) dialog.findViewById(R.id.ivMale);
        final ImageView ivFeMale = (ImageView) dialog.findViewById(R.id.ivFemale);
        Button btnPrint = (Button) dialog.findViewById(R.id.btnPrint);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

        if (mode != null && mode.equalsIgnoreCase("start")) {

            etName.setVisibility(View.GONE);
            etCashTendered.setVisibility(View.GONE);
            etBillername.setVisibility(View.GONE);
            llGender.setVisibility(View.GONE);

            btnPrint.setText("Submit");

        }
        else if(mode != null && mode.equalsIgnoreCase("end")){

            btnCancel.setVisibility(View.GONE);

            etName.setVisibility(View.GONE);
            etCashTendered.setVisibility(View.GONE);
            etBillername.setVisibility(View.GONE);
            llGender.setVisibility(View.VISIBLE);

            // Carries the number from the start dialog into the end dialog so it need not be typed
            // again.
            if(!customerPhone.equalsIgnoreCase("")){
                etPhone.setText(customerPhone);
            }
        }

        llMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping an already selected row does nothing; switching rows flips both radio
                // images and sets genderCode to 1 for male or 0 for female.
                if(!maleSelected) {
                    maleSelected = true;
                    femaleSelected = false;
                    genderCode = 1;
                    ivMale.setImageResource(R.mipmap.ic_radio_button_on);
                    ivFeMale.setImageResource(R.mipmap.ic_radio_button_off);
                }

            }
        });

        llFeMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!femaleSelected) {
                    femaleSelected = true;
                    maleSelected = false;
                    genderCode = 0;
                    ivFeMale.setImageResource(R.mipmap.ic_radio_button_on);
                    ivMale.setImageResource(R.mipmap.ic_radio_button_off);
                }

            }
        });

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In start mode an empty phone is allowed; a non-empty one must pass isValidMobile
                // or the dialog stays open.
                if(mode != null && mode.equalsIgnoreCase("start")){

                    if(etPhone.length()>0)
                    {

                        if(!isValidMobile(etPhone.getText().toString().trim())) {
                            Toast.makeText(getActivity(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }

                customerPhone = etPhone.getText().toString();
                }
                else {

                    // In the end step a non-empty phone must pass isValidMobile before anything is
                    // saved; an empty phone takes the else branch below, which saves and prints
                    // the same way without validation.
                    if(etPhone.length()>0)
                    {


                    if(!isValidMobile(etPhone.getText().toString().trim())) {
                        Toast.makeText(getActivity(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    customerPhone = etPhone.getText().toString();

                    // Gets the driver, resets it, applies the three stored settings and the GBK
                    // charset, then feeds four carriage-return and line-feed pairs before
                    // printBill sends the header.
                    printer = UsbPrintDriver.getInstance();
                    printer.resetPrinter();
                    printer.setNormalMode();
                    printer.setAlignment(printerSetting2);
                    printer.setPrintMode(printerSetting1);
                    printer.setUnderline(printerSetting3);
                    printer.setCharset("GBK");
                    printer.carriageReturn();
                    printer.lineFeed();

                    printer.carriageReturn();
                    printer.lineFeed();

                    printer.carriageReturn();
                    printer.lineFeed();

                    printer.carriageReturn();
                    printer.lineFeed();

                    // The name, biller and cash fields are hidden in both modes, so the values
                    // read come from fields the user cannot see.
                    customerName = etName.getText().toString();
                    customerPhone = etPhone.getText().toString();
                    billerName =  etBillername.getText().toString();

                // Parsed only when the field is not empty, so an empty field keeps the previous
                // cashTendered.
                if(!etCashTendered.getText().toString().equalsIgnoreCase(""))
                    cashTendered = Double.parseDouble(etCashTendered.getText().toString());

                // A timestamp id from DateUtils, passed as both bill identifiers to insertSale and
                // printed in the header.
                billNo = DateUtils.currentTimestampId();

                // The sale is stored before printBill because printBill clears the cart and zeroes
                // the totals. The gross amount passed is totalAmount + discountAmount, e.g. 375 +
                // 25 = 400, followed by totalDiscount and the net totalAmount.
                new PosDataAccess().insertSale(billNo, billNo, customerName, customerPhone, (totalAmount+discountAmount)+"",totalDiscount+"",totalAmount+"", scannedItems, scannedItems.size(), totalQty, discountAmount, subTotal);

                printBill();

                }
                else
                {
                    customerPhone = etPhone.getText().toString();

                    printer = UsbPrintDriver.getInstance();
                    printer.resetPrinter();
                    printer.setNormalMode();
                    printer.setAlignment(printerSetting2);
                    printer.setPrintMode(printerSetting1);
                    printer.setUnderline(printerSetting3);
                    printer.setCharset("GBK");
                    printer.carriageReturn();
                    printer.lineFeed();

                    printer.carriageReturn();
                    printer.lineFeed();

                    printer.carriageReturn();
                    printer.lineFeed();

                    printer.carriageReturn();
                    printer.lineFeed();

                    customerName = etName.getText().toString();
                    customerPhone = etPhone.getText().toString();
                    billerName =  etBillername.getText().toString();

                    if(!etCashTendered.getText().toString().equalsIgnoreCase(""))
                    cashTendered = Double.parseDouble(etCashTendered.getText().toString());

                    billNo = DateUtils.currentTimestampId();

                    new PosDataAccess().insertSale(billNo, billNo, customerName, customerPhone, (totalAmount+discountAmount)+"",totalDiscount+"",totalAmount+"", scannedItems, scannedItems.size(), totalQty, discountAmount, subTotal);

                    printBill();

                }
                }

                // Reached after a save and print, or after a start-mode submit; a failed phone
                // check returns earlier and leaves the dialog open.
                dialog.dismiss();

            }

        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Dispatches the action-bar layout clicks by view id; unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.llSearchbyBarcode:
                showBarcodeDialog();
                break;

            case R.id.llSearchbyProduct:
                showProductNameDialog();
                break;

            case R.id.llNewTab:

                // New tabs are added only while the pager holds fewer than 5.
                if (((BillingActivityNew) getActivity()).pagerAdapter.getCount() < 5) {
                    // The new tab is labelled from the current count, so with 2 tabs it becomes
                    // "Tab3"; the tab host is restyled and refreshed, the pager count raised by
                    // one, and the pager moved towards the new page.
                    MaterialTab tab = ((BillingActivityNew) getActivity()).tabHost.newTab().setText("Tab" + (((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1)).setTabListener(((BillingActivityNew) getActivity()));
                    ((BillingActivityNew) getActivity()).tabHost.addTab(tab);
                    ((BillingActivityNew) getActivity()).tabHost.setAccentColor(getResources().getColor(R.color.btncolor));
                    ((BillingActivityNew) getActivity()).tabHost.setTextColor(getResources().getColor(R.color.black));
                    ((BillingActivityNew) getActivity()).tabHost.setPrimaryColor(getResources().getColor(R.color.tab_back));
                    ((BillingActivityNew) getActivity()).tabHost.notifyDataSetChanged();
                    ((BillingActivityNew) getActivity()).pagerAdapter.setTabCount(((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1);
                    ((BillingActivityNew) getActivity()).viewPager.setCurrentItem(((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1);

                }

                break;

            case R.id.llPrintLstRcpt:
                // Same exit rule as the printsuccess alert: with a single tab the activity hands
                // over to OptionsActivity, otherwise the current tab is removed and the pager
                // refreshed.
                if ((((BillingActivityNew) getActivity()).pagerAdapter.getCount()) > 0 && (((BillingActivityNew) getActivity()).pagerAdapter.getCount()) == 1) {
                    Intent intent = new Intent(getActivity(), OptionsActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    ((BillingActivityNew) getActivity()).pagerAdapter.removeTab(((BillingActivityNew) getActivity()).viewPager.getCurrentItem());
                    ((BillingActivityNew) getActivity()).pagerAdapter.notifyDataSetChanged();
                }
                break;

            default:
                break;

        }
    }

    /**
     * Row adapter over the cart list passed in, which is scannedItems. Each row shows the product
     * fields and lets the user delete the line, step its quantity with plus and minus, or type a
     * quantity; every change writes into the product and calls updateTotals.
     */
    public class CartAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private ArrayList<Product2> items;

        public CartAdapter(Context context, ArrayList<Product2> mItems) {

            items = mItems;

            inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * A null list counts as 0 rows instead of crashing the ListView.
         */
        @Override
        public int getCount() {
            try {
                return items.size();
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * No item or id lookups are needed, since row handlers read items by position directly.
         */
        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            // Recycled rows are reused, which is why the old quantity watcher is detached before
            // the row is rebound.
            if (convertView == null)
                vi = inflater.inflate(R.layout.listitem_products, parent, false);

            final ImageView btnDelete = (ImageView) vi.findViewById(R.id.ivDelete);
            final ImageView btnPlus = (ImageView) vi.findViewById(R.id.ivPlus);
            final ImageView btnMinus = (ImageView) vi.findViewById(R.id.ivMinus);
            final TextView tvProduct = (TextView) vi.findViewById(R.id.tvItemName);
            final TextView tvQty = (TextView) vi.findViewById(R.id.tvQty);
            final EditText edtQuantity = (EditText) vi.findViewById(R.id.etQuantity);
            final TextView tvPrice = (TextView) vi.findViewById(R.id.tvPrice);
            final TextView tvHSNCode = (TextView) vi.findViewById(R.id.tvHsnCode);
            final TextView tvCGST = (TextView) vi.findViewById(R.id.tvCGst);
            final TextView tvSGST = (TextView) vi.findViewById(R.id.tvSGst);
            final TextView tvMRP = (TextView) vi.findViewById(R.id.tvMrp);
            final TextView tvDiscount = (TextView) vi.findViewById(R.id.tvDiscount);
            final TextView tvCode = (TextView) vi.findViewById(R.id.tvCode);
            final TextView tvBatch = (TextView) vi.findViewById(R.id.tvBatchNum);

            try {
                tvProduct.setText(items.get(position).name);
                tvPrice.setText(items.get(position).price);
                tvQty.setText("" + items.get(position).quantity);
                // A recycled row still has the watcher from its previous position; removing it
                // first stops the setText below from writing this row's quantity into another
                // product.
                Object oldWatcher = edtQuantity.getTag(R.id.etQuantity);
                if (oldWatcher instanceof TextWatcher)
                    edtQuantity.removeTextChangedListener((TextWatcher) oldWatcher);
                // Text is set before the new watcher is attached, so binding a row does not itself
                // trigger updateTotals.
                edtQuantity.setText("" + items.get(position).quantity);
                tvHSNCode.setText(items.get(position).hsnCode);
                tvCGST.setText(items.get(position).cgst);
                tvSGST.setText(items.get(position).sgst);
                tvMRP.setText(items.get(position).mrp);
                tvDiscount.setText(items.get(position).discount);
                tvCode.setText(items.get(position).barcode);
                tvBatch.setText(items.get(position).batchNo);

                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Passes the list and this row's position, so the confirmation removes
                        // exactly the line shown.
                        showDeleteConfirm(items, position);

                    }

                });

                btnPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reads the current count from tvQty, adds 1, stores it in the product,
                        // then recomputes totals and redraws the rows.
                        items.get(position).quantity = Integer.parseInt(tvQty.getText().toString()) + 1;
                        tvQty.setText("" + items.get(position).quantity);

                        updateTotals();

                        notifyDataSetChanged();

                    }

                });

                btnMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Quantity never drops below 1 from this button; at 1 it stays 1, though
                        // totals are still recomputed.
                        if (Integer.parseInt(tvQty.getText().toString()) > 1) {
                            items.get(position).quantity = Integer.parseInt(tvQty.getText().toString()) - 1;
                            tvQty.setText(""+items.get(position).quantity);
                        }

                        updateTotals();

                        notifyDataSetChanged();

                    }

                });

                TextWatcher quantityWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // An empty field or a literal "0" sets quantity to 0, which the checkout
                        // check later refuses; any other text is parsed as the new quantity.
                        if(!edtQuantity.getText().toString().equalsIgnoreCase("") && !edtQuantity.getText().toString().equalsIgnoreCase("0")){

                            items.get(position).quantity = Integer.parseInt(edtQuantity.getText().toString());

                        }
                        else
                        {
                            items.get(position).quantity = 0;
                        }

                        updateTotals();

                    }
                };
                // The watcher is kept in the view tag so the next bind of this recycled row can
                // find and remove it.
                edtQuantity.setTag(R.id.etQuantity, quantityWatcher);
                edtQuantity.addTextChangedListener(quantityWatcher);

            } catch (Exception e) {

                // A failure while binding is logged and the partly filled row is still returned.
                e.printStackTrace();

            }

            return vi;
        }

    }

}
