/*
 * Runs one billing tab of a point-of-sale screen: barcodes from the camera scanner, typed entry or
 * a product picker are matched to products from PosDataAccess and collected in cartItems, which
 * CartAdapter lists and recalculateTotals sums into total, totalQty and totalMrp. Database lookups
 * run on plain threads, and their results are applied back on the UI thread through
 * l().runOnUiThread. Checkout chains dialogs through shared fields: eligible promos may lead to
 * showCouponDialog, which subtracts a bill discount from total, then to showPaymentOptions, whose
 * Print Bill step starts a PrinterTask socket connection. A successful connection opens
 * showCustomerDialog("end"), which saves the sale and calls printReceipt to write a fixed-width
 * receipt and reset the cart and totals.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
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
import com.google.a.n;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Registers itself through scannerView.setResultHandler, and the a(n) override below is where a
 * scan result is matched against allProducts. Most other state lives in fields shared by the
 * dialogs, the worker threads' UI callbacks and PrinterTask. Changing one field, such as total,
 * discount or printerTask, therefore affects the later steps of the same bill.
 */
public class ScannerFragment extends android.support.v4.app.g implements ZXingScannerView.a_2 {
    /**
     * Public, and reassigned by restartScanner, which looks the view up again in rootView and
     * reattaches this fragment as result handler.
     */
    public ZXingScannerView scannerView;
    /**
     * Master product list searched by a(n). It starts as the empty list created in
     * a(LayoutInflater, ...) and is replaced whole by the thread in loadItems, so a scan made
     * before that thread finishes matches nothing.
     */
    private ArrayList<Product2> allProducts;
    /**
     * The open bill. CartAdapter is given this same list object, so quantity edits and removals
     * through the adapter change the cart directly. printReceipt clears it after a bill is
     * printed.
     */
    public ArrayList<Product2> cartItems = null;
    private ListView itemsList;
    private CartAdapter cartAdapter;
    private Button scanButton, flashlightButton, enterCodeButton;
    private TextView totalText, totalItemsText, totalQtyText, noDataText, checkoutText;
    /**
     * total is the sum of quantity times price from recalculateTotals, later reduced by the bill
     * discount in showCouponDialog. balanceDue is cash received minus total, and discount is the
     * bill-level discount amount. printReceipt sets total, taxAmount and discount back to 0.
     */
    private double total = 0, taxAmount = 0, cashTendered = 0, balanceDue = 0,discount=0;
    /**
     * Sum of line quantities, recomputed by recalculateTotals and printed in the totals block of
     * the receipt.
     */
    int totalQty = 0;
    /**
     * customerPhone is captured by showCustomerDialog. customerAddress keeps its starting value
     * and is printed on the Add line of the receipt. billNumber is set just before a sale is
     * inserted and cleared by printReceipt.
     */
    private String customerName = "", customerPhone="", customerAddress="Karnataka", billNumber="", billerName="";
    /**
     * Static, so every instance of this fragment shares it, and it points to the search field of
     * the most recently built view.
     */
    public static EditText searchInput;
    /**
     * Shared by ProgressRunnable, which shows or updates it, and hideProgress, which dismisses it
     * and sets it to null so the next showProgress builds a new one.
     */
    private ProgressDialog progressDialog;
    private RelativeLayout rootView, backLayout;
    /**
     * Each payment option listener in showPaymentOptions sets exactly one of these to true and the
     * rest to false. The Submit handler needs at least one of them true before it does anything.
     */
    boolean isCashPayment = false, isCardPayment = false, isDebitPayment = false, isPaytmPayment = false;
    /**
     * Writer and socket of the connected printer, copied here by setPrinterConnection from
     * PrinterTask. printReceipt writes through printerWriter.
     */
    private PrintWriter printerWriter;
    private Socket printerSocket;
    private String printerName = "";
    /**
     * Non-null from the Print Bill step until showPrinterError, a disconnect on leaving, or v()
     * sets it back to null. In "end" mode showCustomerDialog checks it before saving, and
     * printReceipt checks it before printing.
     */
    PrinterTask printerTask = null;
    private Preferences session;
    private ImageView deleteTabIcon;
    /**
     * Promos offered in showCouponDialog. Worker threads in loadItems and the checkout listener
     * assign a new list object to this field, so code must read the field again rather than keep
     * an old reference. The index chosen in showPromoPicker is valid only for the list in place
     * when it was chosen.
     */
    private ArrayList<Promo> promoList = new ArrayList<>();
    /**
     * Set by showPromoPicker and reset to 0 each time showCouponDialog opens. The Next button
     * treats an id above 0 as a chosen promo.
     */
    private int selectedPromoId = 0,selectedPromoIndex = 0;
    String printerIp = "10.0.0.254";
    /**
     * Set by a(n) and addScannedItem before the cart update. duplicateScan becomes true when the
     * cart already held an entry for the same product, and it triggers the 'already scanned'
     * alert.
     */
    private boolean scanOk = false;
    private boolean duplicateScan = false;
    private boolean isItemSearching = false;
    private boolean isScanning = false;
    /**
     * Built up line by line from quantity times mrp inside printReceipt, and set back to 0 at the
     * end of that method.
     */
    private double subtotal=0;
    /**
     * Sum of each line's listPrice from recalculateTotals, passed to insertSale with the sale.
     */
    double totalMrp = 0;

    /**
     * Asks the package manager whether the device reports a camera flash. a(LayoutInflater, ...)
     * hides the flashlight button when it does not.
     */
    private boolean hasFlashlight() {
        return l().getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Builds the tab's view. It inflates the layout, attaches this fragment to the scanner,
     * creates the lists and session, starts loadItems, finds the widgets and wires the back,
     * checkout, delete-tab and enter-code listeners. It opens showCustomerDialog("start") before
     * returning, so the phone prompt appears as soon as the tab is built.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.scanner_layout, null);

        scannerView = (ZXingScannerView) rootView.findViewById(R.id.zsvScanner);
        scannerView.setResultHandler(this);
        scannerView.a();

        // Both lists must exist before loadItems runs, because loadItems calls clear() on
        // allProducts and promoList before its thread replaces them.
        allProducts = new ArrayList<>();
        cartItems = new ArrayList<>();
        session = new Preferences(l());
        loadItems();
        itemsList = (ListView) rootView.findViewById(R.id.lvItemsList);
        scanButton = (Button) rootView.findViewById(R.id.btnScanQR);
        searchInput = (EditText) rootView.findViewById(R.id.etSearch);
        noDataText = (TextView) rootView.findViewById(R.id.tvNodata);
        checkoutText = (TextView) rootView.findViewById(R.id.tvCheckOut);
        totalText = (TextView) rootView.findViewById(R.id.tvTotal);
        totalItemsText = (TextView) rootView.findViewById(R.id.tvTotalItems);
        totalQtyText = (TextView) rootView.findViewById(R.id.tvTotalQty);
        flashlightButton = (Button) rootView.findViewById(R.id.switch_flashlight);
        enterCodeButton = (Button) rootView.findViewById(R.id.btnEnterCode);
        deleteTabIcon = (ImageView) rootView.findViewById(R.id.ivDeleteTab);
        backLayout = (RelativeLayout) rootView.findViewById(R.id.rlBack);

        // 8 is the value of View.GONE, so the button is hidden and takes no space in the layout.
        if (!hasFlashlight()) {
            flashlightButton.setVisibility(8);
        }

        // total is still 0 at this point, so the label shows 0.0.
        totalText.setText("" + total);

        // Leaving the tab closes any printer connection first, then returns to OptionsActivity.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(printerTask!=null){
                    //call disconnect function
                    try{
                        // disconnect closes the socket only if it is connected. Any exception is
                        // printed and ignored so the navigation below still happens.
                        printerTask.disconnect();
                        printerTask=null;
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(l(),OptionsActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, the activities above an OptionsActivity already in
                // the task are closed instead of a new copy being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                a(intent);
            }
        });


        // Checkout first refreshes promoList for the current total on a worker thread, then
        // decides on the UI thread. An empty cart gets an alert, a non-empty cart with promos goes
        // to showCouponDialog, and otherwise it goes straight to showPaymentOptions.
        checkoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared at once. The thread then assigns a new list object to the field, and the
                // null check below covers a null result.
                promoList.clear();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        promoList = new PosDataAccess().getEligiblePromos(total);
                        l().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(cartItems != null && cartItems.size() > 0){
                                    if(promoList != null && promoList.size() > 0){
                                        showCouponDialog();
                                    }else{
                                        showPaymentOptions();
                                    }
                                }else{
                                    showAlertDialog(l(),"Alert!","Please scan at least one item barcode.","Ok","","");
                                }


                            }
                        });
                    }
                }).start();
            }
        });

        deleteTabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both conditions together mean exactly one tab is open. The last tab leads back
                // to OptionsActivity and finishes this activity; with more tabs, only the current
                // one is removed through ActivityDynamicTabs.
                if (((ActivityDynamicTabs) l()).tabAdapter.getCount() > 0 && ((ActivityDynamicTabs) l()).tabAdapter.getCount() == 1) {
                    Intent intent = new Intent(l(), OptionsActivity.class);
                    a(intent);
                    l().finish();
                }else{
                    ((ActivityDynamicTabs) l()).removeCurrentTab();
                }
            }
        });

        // In "start" mode the dialog shows only the phone field, and its Submit just stores
        // customerPhone. Cancel leaves customerPhone as it was.
        showCustomerDialog("start");

        enterCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the manual barcode dialog, which looks codes up the same way
                // processBarcode does.
                showBarcodeEntry();
            }
        });


        // Fills the parent in both directions. The inflate call above passed no parent, so the
        // layout params of the XML root were not applied.
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return rootView;
    }


    /**
     * Returns content cut, or right-padded with spaces, to exactly width characters for receipt
     * columns. For example, fixWidth("Tea", 5) gives "Tea  " and fixWidth("Chamomile", 5) gives
     * "Chamo". A null content throws NullPointerException at length().
     */
    public String fixWidth(String content, int width) {
        if (content.length() >= width)
            content = content.substring(0, width);
        else {
            int diff = width - content.length();
            for (int i = 0; i < diff; i++)
                content += " ";
        }
        return content;
    }


    public void switchFlashlight(View view) {
    }

    /**
     * Shows a fixed, non-cancelable alert built from the dialog layout. An empty yesText or noText
     * hides that button. The action "printsuccess" makes OK also close the bill's tab, or leave
     * for OptionsActivity when it is the last tab; any other action only dismisses the dialog.
     */
    public void showAlertDialog(Context context, String title, String desc,String yesText, String noText,final String action) {
        final Dialog dialog = new Dialog(context);
        // Feature 1 is Window.FEATURE_NO_TITLE, and the ColorDrawable(0) background is fully
        // transparent, so only the layout's own content is visible. The other dialogs in this
        // class repeat this setup.
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // The width is half the screen width taken from DisplayConfig. Height -2 is WRAP_CONTENT,
        // so the dialog is as tall as its content.
        layoutParams.width = DisplayConfig.screenWidth/2;
        layoutParams.height = -2;
        dialog.getWindow().setAttributes(layoutParams);
        // Neither back nor an outside touch dismisses it, so one of the visible buttons must be
        // pressed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);
        TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvTitle.setText(title);
        tvDesc.setText(desc);
        // equalsIgnoreCase("") works as an emptiness test here. A null label would throw.
        if(!yesText.equalsIgnoreCase("")){
            tvOk.setVisibility(View.VISIBLE);
            tvOk.setText(yesText);
        }else{
            tvOk.setVisibility(View.GONE);
        }
        if(!noText.equalsIgnoreCase("")){
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setText(noText);
        }else{
            tvCancel.setVisibility(View.GONE);
        }

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(action.equalsIgnoreCase("printsuccess")){
                    // With more than one tab open, this removes the view at the pager's current
                    // index from tabContainer, unlike the delete-tab icon, which calls
                    // removeCurrentTab.
                    if (((ActivityDynamicTabs) l()).tabAdapter.getCount() > 0 && ((ActivityDynamicTabs) l()).tabAdapter.getCount() == 1) {
                        Intent intent = new Intent(l(), OptionsActivity.class);
                        a(intent);
                        l().finish();
                    }else{
                        ((ActivityDynamicTabs) l()).tabContainer.removeViewAt(((ActivityDynamicTabs) l()).viewPager.getCurrentItem());
                    }
                }

                // Dismissed in every case, after the action above has run.
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if(!dialog.isShowing()){
            dialog.show();
        }
    }




    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d(true);
    }

    /**
     * Handles a camera result by comparing rawResult.a() case-insensitively with each product's
     * barcode. On the first match it copies the product, fetches its category promo on a worker
     * thread and applies it on the UI thread, then updates the cart and recalculates totals. With
     * no match the loop ends, and nothing is added or shown.
     */
    @Override
    public void a(final n rawResult) {
        Log.e("handler", rawResult.a());
        Log.e("handler", rawResult.d().toString());
        // Passes this to scannerView.a, the same call t() makes, before the lookup starts.
        scannerView.a(this);


        for(int i=0;i<allProducts.size();i++){
            if(allProducts.get(i).barcode.equalsIgnoreCase(rawResult.a())){
                scanOk=true;
                duplicateScan=false;
                // A new Product2 is filled field by field, so the promo price and discount set
                // below change only the cart line and not the entry in allProducts. quantity and
                // discount are not copied and keep whatever a new Product2 starts with.
                final Product2 product = new Product2();
                product.name=allProducts.get(i).name;
                product.hsnCode=allProducts.get(i).hsnCode;
                product.price=allProducts.get(i).price;
                product.mrp=allProducts.get(i).mrp;
                product.id=allProducts.get(i).id;
                product.listPrice=allProducts.get(i).listPrice;
                product.unit=allProducts.get(i).unit;
                product.barcode=allProducts.get(i).barcode;
                product.brand=allProducts.get(i).brand;
                product.code=allProducts.get(i).code;
                product.cgst=allProducts.get(i).cgst;
                product.sgst=allProducts.get(i).sgst;
                product.description=allProducts.get(i).description;
                product.categoryId=allProducts.get(i).categoryId;

                // getPromo runs off the UI thread. The cart and views are touched only inside
                // runOnUiThread, because Android views may be changed only from the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Promo promo = new PosDataAccess().getPromo(product.categoryId);

                        l().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(promo!=null) {
                                    // A billLevel "N" promo changes the line's own unit price,
                                    // worked out from mrp. Flat example: mrp "200" with
                                    // discountValue "15" gives a discount of 15.0 and a price of
                                    // 185.0. Percent example: mrp "200" with discountValue "10"
                                    // gives a discount of 20.0 and a price of 180.0.
                                    if (promo.billLevel.equalsIgnoreCase("N")) {
                                        double pricePwrUnit = 0, disPerUnit = 0;
                                        if (promo.flatFlag.equalsIgnoreCase("Y")) {//rs
                                            disPerUnit = StringUtils.toDouble(promo.discountValue);
                                            pricePwrUnit = StringUtils.toDouble(product.mrp) - disPerUnit;
                                        } else if (promo.flatFlag.equalsIgnoreCase("N")) {//%
                                            disPerUnit = StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.discountValue) / 100);
                                            pricePwrUnit = StringUtils.toDouble(product.mrp) - disPerUnit;
                                        }
                                        // Stored back as strings, because recalculateTotals and
                                        // the receipt parse price and discount from Product2's
                                        // text fields.
                                        product.price = "" + pricePwrUnit;
                                        product.discount = "" + disPerUnit;
                                    }
                                }

                                // Any cart line with the same barcode is removed and the fresh
                                // copy is appended. A repeat scan therefore moves the item to the
                                // end of the list and replaces the old line's quantity with the
                                // new copy's.
                                if(cartItems.size() > 0 ){
                                    for(int i = 0;i<cartItems.size();i++){
                                        if(cartItems.get(i).barcode.equalsIgnoreCase(product.barcode)){
                                            scanOk = true;
                                            duplicateScan = true;
                                            cartItems.remove(i);
                                        }
                                    }
                                }
                                // Appended after the removal loop, so the cart holds the new copy
                                // even when it was a duplicate.
                                cartItems.add(product);
                                if(duplicateScan){
                                    showAlertDialog(l(), "Alert!", "This item is already scanned.", "Ok", "", "");
                                }

                                if(cartItems.size() > 0){
                                    itemsList.setVisibility(View.VISIBLE);
                                    noDataText.setVisibility(View.GONE);
                                    // A new adapter over cartItems is set on every add, which
                                    // rebuilds the list from the top.
                                    cartAdapter = new CartAdapter(l(), cartItems);
                                    itemsList.setAdapter(cartAdapter);
                                    recalculateTotals();
                                }else{
                                    totalText.setText("  " + String.format("%.2f", total));
                                    itemsList.setVisibility(View.GONE);
                                    noDataText.setVisibility(View.VISIBLE);
                                }

                                if(!scanOk) {
                                    Toast.makeText(l(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                                }


                            }
                        });
                    }
                }).start();


                // Only the first matching product is handled; the rest of allProducts is not
                // searched.
                break;
            }
        }
    }

    /**
     * Adapter for the cart list. It holds the list passed in, which is cartItems in every call in
     * this class. Its row buttons change that list and then call recalculateTotals so the totals
     * bar follows.
     */
    public class CartAdapter extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;

        public CartAdapter(Context context, ArrayList<Product2> data) {
            items = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list makes size() throw, which is caught and reported as 0 rows.
            int count = 0;
            try {
                count = items.size();
            } catch (Exception e) {
                count = 0;
            }
            return count;
        }

        @Override
        public Object getItem(int i) {
            // Rows read items by position directly, so getItem and getItemId return fixed values.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses convertView when one is given, then rebinds every text and listener, because a
         * recycled row still carries the previous item's values and callbacks. The listeners
         * capture position, which matches the row only until the list changes and getView runs
         * again.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.listitem, parent, false);
            } else {
                view = convertView;
            }
            ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);
            ImageView ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
            ImageView ivPlus = (ImageView) view.findViewById(R.id.ivPlus);
            ImageView ivMinus = (ImageView) view.findViewById(R.id.ivMinus);
            final TextView tvItemName = (TextView) view.findViewById(R.id.tvItemName);
            final TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            final TextView tvQty = (TextView) view.findViewById(R.id.tvQty);
            final TextView tvDisAmount = (TextView) view.findViewById(R.id.tvDisAmount);
            final TextView tvHsnCode = (TextView) view.findViewById(R.id.tvHsnCode);
            final TextView tvCGst = (TextView) view.findViewById(R.id.tvCGst);
            final TextView tvSGst = (TextView) view.findViewById(R.id.tvSGst);
            final TextView tvMrp = (TextView) view.findViewById(R.id.tvMrp);
            try {
                tvItemName.setText(items.get(position).name);
                tvPrice.setText(items.get(position).price);
                tvQty.setText("" + items.get(position).quantity);
                tvHsnCode.setText(items.get(position).hsnCode);
                tvCGst.setText(items.get(position).cgst);
                tvSGst.setText(items.get(position).sgst);
                tvMrp.setText(items.get(position).mrp);

                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteConfirm(items,position);
                    }
                });

                ivPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The new quantity is the number on screen plus one, so "2" becomes 3.
                        // Both the model and the text are updated before totals are recomputed.
                        items.get(position).quantity = Integer.parseInt(tvQty.getText().toString())+1;
                        tvQty.setText(""+ items.get(position).quantity);
                        recalculateTotals();
                        CartAdapter.this.notifyDataSetChanged();
                    }
                });

                ivMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This button never takes the quantity below 1: with "1" shown nothing
                        // changes, though totals are still recomputed and the list refreshed. Rows
                        // are removed through the delete icon instead.
                        if(Integer.parseInt(tvQty.getText().toString()) > 1) {
                            items.get(position).quantity = Integer.parseInt(tvQty.getText().toString()) - 1;
                            tvQty.setText("" + items.get(position).quantity);
                        }
                        recalculateTotals();
                        CartAdapter.this.notifyDataSetChanged();
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    @Override
    public void t() {
        super.t();
        scannerView.a(this);
    }

    /**
     * Checks scannerView for null before calling b() and c() on it.
     */
    @Override
    public void u() {
        super.u();
        if (scannerView != null) {
            scannerView.b();
            scannerView.c();
        }
    }

    /**
     * Calls b() on scannerView, then closes the printer link and drops printerTask. A bill started
     * later therefore needs a new Print Bill connection.
     */
    @Override
    public void v() {
        super.v();
        scannerView.b();
        if(printerTask!=null){
            //call disconnect function
            try{
                printerTask.disconnect();
                printerTask=null;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }


    }

    /**
     * Dialog for the bill's customer, in two modes. "start" shows only the phone field and stores
     * it. "end", reached after a printer connection, prefills the phone; on Print it checks
     * printerTask, reads the fields, makes a bill number, saves the sale through
     * PosDataAccess.insertSale and calls printReceipt. The name, cash and biller fields are hidden
     * in both modes, so the user cannot type into them.
     */
    public void showCustomerDialog(final String action) {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Keeps the soft keyboard hidden when the dialog window takes focus.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth/2;
        layoutParams.height = -2;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText etCustomerName = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText etCustomerPhone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        final EditText etCashTendered = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText etBillerName = (EditText) dialog.findViewById(R.id.etBillerName);
        final Button btnPrint = (Button) dialog.findViewById(R.id.btnPrint);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

        if(action!=null && action.equalsIgnoreCase("start")) {
            etCustomerName.setVisibility(View.GONE);
            etCashTendered.setVisibility(View.GONE);
            etBillerName.setVisibility(View.GONE);
            btnPrint.setText("Submit");
        }else if(action!=null && action.equalsIgnoreCase("end")) {
            etCustomerName.setVisibility(View.GONE);
            etCashTendered.setVisibility(View.GONE);
            etBillerName.setVisibility(View.GONE);
            // The phone captured in "start" mode is shown again, so it can be confirmed or changed
            // before printing.
            if(!customerPhone.equalsIgnoreCase("")){
                etCustomerPhone.setText(customerPhone);
            }
        }
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first, so the dialog closes even when the printer check below returns
                // early.
                dialog.dismiss();
                if(action!=null && action.equalsIgnoreCase("start")) {
                    customerPhone   = etCustomerPhone.getText().toString();
                }else {
                    customerPhone   = etCustomerPhone.getText().toString();

                    // Without a printer task nothing is saved, but the phone typed so far is still
                    // kept in customerPhone.
                    if (printerTask == null) {
                        showAlertDialog(l(), "Alert!", "Printer not connected.", "Ok", "", "");
                        return;
                    }
                    customerName = etCustomerName.getText().toString();
                    customerPhone = etCustomerPhone.getText().toString();

                    billerName = etBillerName.getText().toString();
                    // cashTendered is parsed only when the field has text. Non-numeric text makes
                    // parseDouble throw NumberFormatException here.
                    if (!etCashTendered.getText().toString().equalsIgnoreCase("")) {
                        cashTendered = Double.parseDouble(etCashTendered.getText().toString());
                    }

                    // The bill number comes from DateUtils.currentTimestampId, and the same value
                    // is used for the saved sale and on the receipt.
                    billNumber = DateUtils.currentTimestampId();
                    // The sale is stored before printing, with total as it stands after any coupon
                    // discount. A later print failure does not undo the insert.
                    new PosDataAccess().insertSale(billNumber, "" + billNumber,
                            customerName,customerPhone,""+total,""+totalMrp,""+total,cartItems
                            ,cartItems.size(),totalQty,discount,subtotal);

                    // Prints the receipt, then resets the cart and totals for the next bill.
                    printReceipt();
                }

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Adds a product chosen by code, called from processBarcode, showBarcodeEntry and
     * showProductPicker. It runs the same promo and cart steps as a(n), but it uses the given
     * object itself rather than a copy. It treats a line as a duplicate when its id equals the
     * product's id, instead of comparing barcodes.
     */
    private void addScannedItem(final Product2 product) {

        duplicateScan = false;
        scanOk = true;
        // The promo query runs on a worker thread, and the cart and views change only inside
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Promo promo = new PosDataAccess().getPromo(product.categoryId);

                l().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(promo!=null) {
                            if (promo.billLevel.equalsIgnoreCase("N")) {
                                double pricePwrUnit = 0, disPerUnit = 0;
                                if (promo.flatFlag.equalsIgnoreCase("Y")) {//rs
                                    disPerUnit = StringUtils.toDouble(promo.discountValue);
                                    pricePwrUnit = StringUtils.toDouble(product.mrp) - disPerUnit;
                                } else if (promo.flatFlag.equalsIgnoreCase("N")) {//%
                                    disPerUnit = StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.discountValue) / 100);
                                    pricePwrUnit = StringUtils.toDouble(product.mrp) - disPerUnit;
                                }
                                product.price = "" + pricePwrUnit;
                                product.discount = "" + disPerUnit;
                            }
                        }

                        // Matching lines are removed and the product is appended once. Adding a
                        // product again therefore replaces its old line, quantity included, and
                        // moves it to the end.
                        if(cartItems.size() > 0 ){
                            for(int i = 0;i<cartItems.size();i++){
                                if(cartItems.get(i).id==product.id){
                                    scanOk = true;
                                    duplicateScan = true;
                                    cartItems.remove(i);

                                }
                            }
                        }
                        cartItems.add(product);
                        if(duplicateScan){
                            showAlertDialog(l(), "Alert!", "This item is already scanned.", "Ok", "", "");
                        }

                        if(cartItems.size() > 0){
                            itemsList.setVisibility(View.VISIBLE);
                            noDataText.setVisibility(View.GONE);
                            // Rebuilt and set on every add, as in a(n).
                            cartAdapter = new CartAdapter(l(), cartItems);
                            itemsList.setAdapter(cartAdapter);
                            recalculateTotals();
                        }else{
                            totalText.setText("  " + String.format("%.2f", total));
                            itemsList.setVisibility(View.GONE);
                            noDataText.setVisibility(View.VISIBLE);
                        }

                        if(!scanOk) {
                            Toast.makeText(l(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Asks before removing a cart row. YES removes the entry at clickedPos from items, which is
     * the adapter's list and so cartItems. It then recomputes totals, refreshes the adapter, and
     * switches to the empty message when no rows remain. NO only dismisses.
     */
    public void showDeleteConfirm(final ArrayList<Product2> items, final int clickedPos) {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth/2;
        layoutParams.height = -2;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);
        TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvTitle.setText("Alert!");
        tvDesc.setText("Are you sure,you want to delete this item?");
        tvCancel.setText("NO");
        tvOk.setText("YES");
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // clickedPos was captured when the row was bound, so the list must not have
                // shifted since then for the right item to be removed.
                items.remove(clickedPos);
                recalculateTotals();
                // Notifies the adapter held in cartAdapter, which is the one most recently set on
                // itemsList.
                cartAdapter.notifyDataSetChanged();
                if(items.size() == 0){
                    itemsList.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                }else{
                    itemsList.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Recomputes the bill from cartItems. total is the sum of quantity times price, totalQty is
     * the sum of quantities, and totalMrp adds each line's listPrice once, whatever the quantity.
     * Example: lines (qty 2, price "50.0") and (qty 1, price "30.0") give total 130.0 and totalQty
     * 3. Because total is rebuilt from scratch, a discount already taken off by showCouponDialog
     * is gone from total after this runs. An empty or non-numeric price or listPrice makes
     * parseDouble throw.
     */
    public void recalculateTotals() {
        totalQty=0;
        total=0;
        totalMrp=0;
        for(int i=0;i<cartItems.size();i++){
            totalQty = totalQty + cartItems.get(i).quantity;
            totalMrp = totalMrp + Double.parseDouble(cartItems.get(i).listPrice);
            total = total + (cartItems.get(i).quantity * Double.parseDouble(cartItems.get(i).price));
        }
        // Shown with two decimals, so 130.0 becomes "  130.00". String.format uses the default
        // locale.
        totalText.setText("  " + String.format("%.2f", total));
        totalItemsText.setText("  "+cartItems.size());
        totalQtyText.setText("  "+totalQty);
    }

    /**
     * Posted to the UI thread by showProgress. It updates the message of a dialog that is already
     * showing; otherwise it creates and shows a new ProgressDialog with the given title and
     * message.
     */
    class ProgressRunnable implements Runnable {
        public ProgressRunnable(String message, String title) {
            this.message = message;
            this.title = title;
        }

        private String message;
        private String title;

        @Override
        public void run() {
            // The nested tests reduce to one condition: progressDialog is not null and is showing.
            // In that case only the message changes; a null or hidden dialog leads to a new one.
            try {
                // Updates the visible dialog, otherwise shows a new one
                if (progressDialog != null
                        && (progressDialog == null || progressDialog
                        .isShowing())) {
                    if (progressDialog == null
                            || (progressDialog != null && progressDialog.isShowing())) {

                        progressDialog.setMessage(message);
                    }
                } else {

                    // ProgressDialog.show creates, shows and returns the dialog, which is kept
                    // here for hideProgress.
                    progressDialog = ProgressDialog
                            .show(l(), title, message);
                }

            } catch (Exception e) {
                // If showing fails, the reference is dropped so a later call starts over.
                progressDialog = null;
            }

        }
    }

    /**
     * Payment dialog whose state is carried by the Submit button's label. An option row sets its
     * flag and shows either the cash entry or the transaction panel. The first Submit checks the
     * choice, where cash must cover total, and relabels the button "Print Bill". The next press
     * starts a PrinterTask; a successful connection opens the customer dialog that saves and
     * prints the bill.
     */
    public void showPaymentOptions() {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_payment_optons);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth/2;
        layoutParams.height = -2;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText etCashReceived = (EditText) dialog.findViewById(R.id.etCashReceived);
        final EditText etTransactionNum = (EditText) dialog.findViewById(R.id.etTransactionNum);
        final TextView tvBillAmount = (TextView) dialog.findViewById(R.id.tvBillAmount);
        final TextView tvBalanceAmount = (TextView) dialog.findViewById(R.id.tvBalanceAmount);
        final TextView tvCashGiven = (TextView) dialog.findViewById(R.id.tvCashGiven);
        final TextView tvHeadertext = (TextView) dialog.findViewById(R.id.tvHeadertext);

        final LinearLayout llCash = (LinearLayout) dialog.findViewById(R.id.llCash);
        final LinearLayout llCreditCard = (LinearLayout) dialog.findViewById(R.id.llCreditCard);
        final LinearLayout lldebitCard = (LinearLayout) dialog.findViewById(R.id.lldebitCard);
        final LinearLayout llPatym = (LinearLayout) dialog.findViewById(R.id.llPatym);
        final LinearLayout llCashOption = (LinearLayout) dialog.findViewById(R.id.llCashOption);
        final LinearLayout llBillAmount = (LinearLayout) dialog.findViewById(R.id.llBillAmount);
        final LinearLayout llBalanceAmount = (LinearLayout) dialog.findViewById(R.id.llBalanceAmount);
        final LinearLayout llCashGiven = (LinearLayout) dialog.findViewById(R.id.llCashGiven);
        final LinearLayout llEnterCash = (LinearLayout) dialog.findViewById(R.id.llEnterCash);
        final LinearLayout llEnterTransNo = (LinearLayout) dialog.findViewById(R.id.llEnterTransNo);
        final LinearLayout llPaymentOptions = (LinearLayout) dialog.findViewById(R.id.llPaymentOptions);

        final Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);
        btnSubmit.setText("Submit");

        // Shows total as it is when the dialog opens. When the coupon dialog led here, a coupon
        // discount has already been taken off.
        tvBillAmount.setText(""+total);

        // Cash shows the amount-received field; the other three options show the
        // transaction-number panel instead.
        llCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCashPayment = true;
                isCardPayment = false;
                isDebitPayment = false;
                isPaytmPayment = false;
                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                llEnterCash.setVisibility(View.VISIBLE);
                llEnterTransNo.setVisibility(View.GONE);
            }
        });

        llCreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCashPayment = false;
                isCardPayment = true;
                isDebitPayment = false;
                isPaytmPayment = false;
                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.VISIBLE);
            }
        });

        lldebitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCashPayment = false;
                isCardPayment = false;
                isDebitPayment = true;
                isPaytmPayment = false;
                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.VISIBLE);
            }
        });

        llPatym.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCashPayment = false;
                isCardPayment = false;
                isDebitPayment = false;
                isPaytmPayment = true;
                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.VISIBLE);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one payment flag must be set before anything else happens.
                if(isCashPayment || isCardPayment || isDebitPayment || isPaytmPayment) {
                    // A "Print Bill" label means the payment step is done and the printer
                    // connection can start.
                    if(btnSubmit.getText().toString().equalsIgnoreCase("Print Bill")){
                        if (printerIp != null) {
                            // Launch async task
                            printerTask = new PrinterTask(printerIp, l());
                            printerTask.setAddress(printerIp);
                            // The empty Void array reaches doInBackground, which casts it back to
                            // Void[] for connect.
                            printerTask.execute(new Void[0]);
                        }
                        dialog.dismiss();
                    }else {
                        if (isCashPayment) {
                            if(etCashReceived.getText().toString().equalsIgnoreCase("")){
                                Toast.makeText(l(),"Please enter amount received",Toast.LENGTH_SHORT).show();
                            }else {
                                // Cash received must cover total. Example: 500 received on 420.5
                                // gives a balanceDue of 79.5. A negative result keeps the button
                                // on "Submit". Non-numeric input shows a toast.
                                try {
                                    balanceDue = Double.parseDouble(etCashReceived.getText().toString().trim()) - total;
                                } catch (NumberFormatException e) {
                                    Toast.makeText(l(), "Please enter amount received", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (balanceDue >= 0) {
                                    btnSubmit.setText("Print Bill");
                                    llCash.setVisibility(View.GONE);
                                    llCashOption.setVisibility(View.VISIBLE);
                                    llBillAmount.setVisibility(View.GONE);
                                    llBalanceAmount.setVisibility(View.VISIBLE);
                                    llCashGiven.setVisibility(View.VISIBLE);
                                    tvCashGiven.setText(""+etCashReceived.getText().toString());
                                    llEnterCash.setVisibility(View.GONE);
                                    llEnterTransNo.setVisibility(View.GONE);
                                    tvBalanceAmount.setText(""+balanceDue);
                                }else{
                                    btnSubmit.setText("Submit");
                                    Toast.makeText(l(),"Please enter amount greater than bill amount",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }else {
                            // Card, debit and llPatym payments skip any check and go straight to
                            // the Print Bill state, showing the bill amount again.
                            btnSubmit.setText("Print Bill");
                            llCash.setVisibility(View.GONE);
                            llCashOption.setVisibility(View.VISIBLE);
                            llBillAmount.setVisibility(View.VISIBLE);
                            llBalanceAmount.setVisibility(View.GONE);
                            llCashGiven.setVisibility(View.GONE);
                            llEnterCash.setVisibility(View.GONE);
                            llEnterTransNo.setVisibility(View.GONE);
                            tvBillAmount.setText(""+total);
                        }
                    }
                }else{
                    Toast.makeText(l(),"Please select any of the payment options",Toast.LENGTH_SHORT).show();
                }
            }
        });



        dialog.show();
    }

    /**
     * Posts a ProgressRunnable with an empty title to the UI thread, so it can be called from any
     * thread. PrinterTask calls it before connecting.
     */
    public void showProgress(String message) {
        l().runOnUiThread(new ProgressRunnable(
                message, ""));
    }

    /**
     * Dismisses the progress dialog on the UI thread if it is showing. The reference is cleared in
     * every case, so the next showProgress creates a fresh dialog.
     */
    public void hideProgress() {
        l().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (progressDialog != null
                            && progressDialog != null
                            && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Offers promoList before payment. Opening the dialog clears any earlier selection, and
     * tapping the coupon row opens showPromoPicker. Next requires a selected promo; when total is
     * above the promo's minBillAmount, it stores the bill discount in discount and subtracts it
     * from total before showPaymentOptions. Skip goes to payment without changing total.
     */
    public void showCouponDialog(){
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_couponcodes);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth/2;
        layoutParams.height = -2;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final Button btnNext = (Button) dialog.findViewById(R.id.btnNext);
        final Button btnSkip = (Button) dialog.findViewById(R.id.btnSkip);
        final TextView promoNameText = (TextView) dialog.findViewById(R.id.tvPromoName);

        LinearLayout llCouponCodes = (LinearLayout) dialog.findViewById(R.id.llCouponCodes);
        selectedPromoId = 0;
        selectedPromoIndex = 0;



        llCouponCodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only when there is at least one promo to choose.
                if(promoList.size() > 0){
                    showPromoPicker(promoList,promoNameText);
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedPromoId > 0){
                    // The check is strictly greater than: with minBillAmount "500" and a total of
                    // 500, no discount is taken, yet the flow still continues to payment.
                    if(total > Double.parseDouble(promoList.get(selectedPromoIndex).minBillAmount)) {
                        if (promoList.get(selectedPromoIndex).flatFlag.equalsIgnoreCase("Y")) {//rs
                            // Flat promo: discountValue is the amount taken off, so "50" turns a
                            // total of 620 into 570.
                            discount = Double.parseDouble(promoList.get(selectedPromoIndex).discountValue);
                            total = total - discount;
                        } else if (promoList.get(selectedPromoIndex).flatFlag.equalsIgnoreCase("N")) {//%
                            // Percent promo, capped at maxDiscount. Example: a total of 1000 with
                            // discountValue "10" gives 100; with maxDiscount "50" the cap makes it
                            // 50, and total becomes 950.
                            discount = total * (StringUtils.toDouble(promoList.get(selectedPromoIndex).discountValue) / 100);
                            if (!(discount <= StringUtils.toDouble(promoList.get(selectedPromoIndex).maxDiscount))) {
                                discount = StringUtils.toDouble(promoList.get(selectedPromoIndex).maxDiscount);
                            }
                            total = total - discount;
                        }
                    }

                    // The payment dialog opens with total already reduced, so its bill amount and
                    // the cash check both use the discounted figure.
                    showPaymentOptions();
                    dialog.dismiss();
                }else{
                    Toast.makeText(l(),"Please select a promo code to proceed further",Toast.LENGTH_SHORT).show();
                }

            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showPaymentOptions();
            }
        });

        dialog.show();
    }

    /**
     * Connects to the printer in the background. onPreExecute shows progress, doInBackground calls
     * connect, and onPostExecute hands the socket to onConnectionResult. That method hides
     * progress, then either passes the socket and writer to setPrinterConnection or shows the
     * printer error. Writing happens later through writeData, called by printReceipt.
     */
    public class PrinterTask extends AsyncTask {
        /**
         * Holds the text of the last connection failure, and stays empty after a successful
         * connect.
         */
        String errorMessage = "";
        /**
         * Shadows the fragment's own printerSocket inside this class; setPrinterConnection copies
         * it out.
         */
        public Socket printerSocket = null;
        private PrintWriter writer = null;
        private BufferedReader reader = null;
        private String host = null;
        private Context context;
        private int port = 9100;
        public boolean isConnected = false;
        public boolean isHostValid = true;

        public PrinterTask(String address, Context context) {
            this.host = address;
            this.port = 9100;
            this.context = context;
        }

        /**
         * Runs on the UI thread before doInBackground, so the wait dialog is up while the socket
         * connects.
         */
        @Override
        protected void onPreExecute() {
            showProgress("Please wait...");
            super.onPreExecute();
        }


        /**
         * Opens a blocking Socket to host and port, then wraps its streams in writer and reader.
         * UnknownHostException is caught before IOException because it is a subclass; the reverse
         * order would not compile. The finally block returns printerSocket in every case. A socket
         * that could not be created comes back as null, while a socket whose streams failed comes
         * back non-null with isConnected false.
         */
        protected Socket connect(Void... args) {

            try {
                printerSocket = new Socket(this.host, this.port);
                Log.i("SocketConnection", "" + printerSocket);
                writer = new PrintWriter(printerSocket.getOutputStream());
                reader = new BufferedReader(new InputStreamReader(
                        printerSocket.getInputStream()));
                isConnected = true;
            } catch (UnknownHostException e) {
                isConnected = false;
                isHostValid = false;
                e.printStackTrace();
                errorMessage = "UnknownHostException: " + e.toString();
                Log.e("Exception", "UnknownHostException: " + e.getMessage());
            } catch (IOException e) {
                isConnected = false;
                isHostValid = false;
                e.printStackTrace();
                errorMessage = "IOException: " + e.toString();
                Log.e("Exception", "IOException: " + e.getMessage());
            } finally {
                return printerSocket;
            }
        }

        /**
         * Returns 1 after closing a socket that exists and is connected. Returns 0 when there was
         * nothing to close or the close failed. A failed close also goes through showPrinterError,
         * which shows the alert and sets printerTask to null.
         */
        public int disconnect() {
            if(printerSocket!=null && printerSocket.isConnected()) {
                try {
                    printerSocket.close();
                    while (!printerSocket.isClosed()) {

                    }

                    return 1;
                } catch (IOException e) {
                    showPrinterError(errorMessage);
                    return 0;
                }
            }
            return 0;
        }

        /**
         * Replaces host and resets port. It is called right after the constructor with the same
         * address.
         */
        public void setAddress(String address) {
            this.host = address;
            this.port = 9100;

        }

        /**
         * Writes through the writer passed in, not this task's own writer field. printReceipt
         * passes printerWriter, which setPrinterConnection set from that field. Null data is
         * skipped.
         */
        public void writeData(String data, PrintWriter writer) {
            if (data != null) {
                // Android refuses socket use on the UI thread.
                NetworkUtil.sendOffMainThread(data, writer);
            }
        }

        /**
         * Runs on the UI thread after the background work. A non-null socket counts as success
         * here even if its streams failed to open. A null socket, or any exception from the
         * success path, shows the printer error.
         */
        protected void onConnectionResult(Socket socket) {
            hideProgress();
            try {

                if (socket != null) {
                    setPrinterConnection(errorMessage,printerSocket,host,port,writer);
                }else {
                    showPrinterError(errorMessage);
                }
            } catch (Exception e) {
                showPrinterError(errorMessage);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask passes an Object[]. The cast works because showPaymentOptions gave
            // execute a Void[]; any other array type would fail with ClassCastException.
            return connect((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            // Receives connect's return value on the UI thread.
            onConnectionResult((Socket) s);
        }
    }

    /**
     * Called from onConnectionResult when connect returned a socket. It stores the host, writer
     * and socket in the fragment's fields for printReceipt, then opens showCustomerDialog("end")
     * to finish the bill.
     */
    public void setPrinterConnection(String message, Socket socket,String host,int port,PrintWriter PW){
        printerName = host;
        printerWriter = PW;
        printerSocket = socket;
        Log.i("PrintWriter","" + PW);
        Log.i("SocketOut",printerSocket +"'");
        showCustomerDialog("end");
    }

    /**
     * Shows a fixed 'printer not connected' alert and sets printerTask to null. showCustomerDialog
     * and printReceipt then treat the printer as absent until the next Print Bill press.
     */
    public void showPrinterError(String message){
        showAlertDialog(l(), "Alert!", "Please try again... Printer not connected.", "Ok", "", "");
        // Clean up
        printerTask = null;
    }

    /**
     * Lists several products that share a code so one can be picked. The tapped entry goes to
     * addScannedItem and the dialog closes. Back cancels the dialog but an outside touch does not,
     * and the search field and close row are hidden.
     */
    public void showProductPicker(final ArrayList<Product2> dataList) {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_productssearch);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth/2;
        layoutParams.height = -2;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout llClose = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView lvItemsSearch = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText etSearch = (EditText) dialog.findViewById(R.id.etSearch);

        LinearLayout llSearch = (LinearLayout) dialog.findViewById(R.id.llSearch);
        llSearch.setVisibility(View.VISIBLE);
        ProductSelectAdapter adapter = new ProductSelectAdapter(l(), dataList);
        lvItemsSearch.setAdapter(adapter);

        etSearch.setVisibility(View.GONE);

        llClose.setVisibility(View.GONE);
        etSearch.setHint(m().getString(R.string.text_searchproduct));
        tvTitle.setText(m().getString(R.string.text_selectproduct));

        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
                dialog.dismiss();
            }
        });

        lvItemsSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addScannedItem(dataList.get(position));
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Lists promos in the same dialog layout. Picking one sets the name shown in the coupon
     * dialog, selectedPromoId and selectedPromoIndex. The index is a position in dataList, which
     * the coupon dialog passes as promoList, so Next reads the same entry as long as promoList is
     * not replaced in between.
     */
    public void showPromoPicker(final ArrayList<Promo> dataList, final TextView promoNameText) {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_productssearch);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth/2;
        layoutParams.height = -2;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(true);
        // Unlike the product picker, this dialog also closes on an outside touch, which leaves the
        // selection unchanged.
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout llClose = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView lvItemsSearch = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText etSearch = (EditText) dialog.findViewById(R.id.etSearch);

        LinearLayout llSearch = (LinearLayout) dialog.findViewById(R.id.llSearch);
        llSearch.setVisibility(View.VISIBLE);
        SelectableProductAdapter adapter = new SelectableProductAdapter(l(), dataList);
        lvItemsSearch.setAdapter(adapter);

        etSearch.setVisibility(View.GONE);

        etSearch.setHint(m().getString(R.string.text_searchproduct));
        tvTitle.setText(m().getString(R.string.text_selectproduct));

        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
                dialog.dismiss();
            }
        });

        lvItemsSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                promoNameText.setText(dataList.get(position).name);
                selectedPromoId = dataList.get(position).id;
                selectedPromoIndex = position;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Looks the scanner view up again in rootView and attaches this fragment as its handler,
     * repeating the setup from a(LayoutInflater, ...).
     */
    public void restartScanner(){
        scannerView = (ZXingScannerView) rootView.findViewById(R.id.zsvScanner);
        scannerView.setResultHandler(this);
        scannerView.a();
    }

    /**
     * Clears both lists, then on a worker thread replaces allProducts with the result of
     * getProductsWithItems and promoList with promos eligible for total. total is 0 when this is
     * called from a(LayoutInflater, ...). The assignments swap in new list objects rather than
     * filling the cleared ones.
     */
    private void loadItems() {
        allProducts.clear();
        promoList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                allProducts = new PosDataAccess().getProductsWithItems();
                promoList = new PosDataAccess().getEligiblePromos(total);
            }
        }).start();
    }

    /**
     * Looks a code up on a worker thread and branches on the UI thread. One product goes straight
     * to addScannedItem, several open showProductPicker, and none or a null result shows 'Invalid
     * Barcode Scan'. A null barcode does nothing.
     */
    public void processBarcode(final String barcode) {
        if (barcode != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<Product2> productList = new PosDataAccess().getProductByCode(barcode);

                    l().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(productList!=null && productList.size() > 0) {
                                if (productList.size() == 1) {
                                    addScannedItem(productList.get(0));
                                } else {
                                    showProductPicker(productList);
                                }
                            }else{
                                Toast.makeText(l(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();

        }
    }

    /**
     * Manual code entry that reuses the customer-details layout. etCustomerName becomes the
     * barcode field, the phone, cash and biller fields are hidden, and the tvOr label and
     * product-name box are shown. Submit runs the same lookup and branching as processBarcode; an
     * empty field shows a toast instead. The dialog closes either way.
     */
    public void showBarcodeEntry() {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth/2;
        layoutParams.height = -2;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);



        final EditText etCustomerName = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText etCustomerPhone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        final TextView tvHeadertext = (TextView) dialog.findViewById(R.id.tvHeadertext);
        final TextView tvOr = (TextView) dialog.findViewById(R.id.tvOr);
        final EditText etCashTendered = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText etBillerName = (EditText) dialog.findViewById(R.id.etBillerName);
        final AutoCompleteTextView actProductName = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);
        final Button btnPrint = (Button) dialog.findViewById(R.id.btnPrint);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.VISIBLE);
        etCustomerPhone.setVisibility(View.GONE);
        etCashTendered.setVisibility(View.GONE);
        etBillerName.setVisibility(View.GONE);
        tvOr.setVisibility(View.VISIBLE);
        actProductName.setVisibility(View.VISIBLE);

        etCustomerName.setHint("Enter Barcode");
        tvHeadertext.setText("Please enter barcode");
        btnPrint.setText("Submit");

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!etCustomerName.getText().toString().equalsIgnoreCase("")){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Same lookup and branching as processBarcode, with the typed text as
                            // the code.
                            final ArrayList<Product2> productList = new PosDataAccess().getProductByCode(etCustomerName.getText().toString());

                            l().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(productList!=null && productList.size() > 0) {
                                        if (productList.size() == 1) {
                                            addScannedItem(productList.get(0));
                                        } else {
                                            showProductPicker(productList);
                                        }
                                    }else{
                                        Toast.makeText(l(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }).start();
                }else{
                    Toast.makeText(l(), "Please enter barcode", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Writes the receipt for cartItems through printerTask.writeData, then reports the result and
     * resets the bill. The order is header, customer block, column titles, one block per line,
     * totals, TOTAL AMOUNT, user name and closing lines. With no printerTask it shows its alert
     * and returns before any reset, leaving the cart and totals as they were.
     */
    public void printReceipt(){
        if (printerTask == null) {
            showAlertDialog(l(), "Alert!", "Printing done Successful.", "Ok", "", "");
            return;
        }
        // LF is written between sections and three times at the end.
        byte[] LF = new byte[2];
        LF[0] = 0x0A;
        LF[1] = 0x0A;

        // headerEsc is the first thing sent, ahead of any text.
        String headerEsc = new String(new byte[]{8, 3, 6});
        new String(new byte[]{1});
        new String(new byte[]{2});

        // HEADER
        printerTask.writeData(headerEsc, printerWriter);
        printerTask.writeData("                 Example Mart                  \n               12 Sample Street,               \n             SAMPLE CITY - 000000              ", printerWriter);
        printerTask.writeData(new String(LF), printerWriter);
        printerTask.writeData("GSTIN: 00AAAAA0000A0Z0           PH #0000000000", printerWriter);
        printerTask.writeData(new String(LF), printerWriter);
        printerTask.writeData("                    Invoice                    ", printerWriter);
        printerTask.writeData("-----------------------------------------------\n", printerWriter);

        // Two columns per row, padded by fixWidth: the left value to 14 characters and the bill
        // number to 13. An empty customerName prints as 14 spaces, and a 10-digit phone gets 4
        // spaces of padding.
        String custData = "Name  : " + fixWidth(customerName,14) + " Bill No : " + fixWidth(billNumber,13) + "\n" +
                "Mobile: " + fixWidth(customerPhone ,14) + " Date    : " + DateUtils.currentDate()+"\n";
        custData += "Add   : " + fixWidth(customerAddress,14) + " Time    : " + DateUtils.currentHourMinute()+"\n";

        printerTask.writeData(custData, printerWriter);
        printerTask.writeData("-----------------------------------------------\n", printerWriter);
        printerTask.writeData("      ITEM           HSN  QTY   RATE    AMOUNT\n", printerWriter);
        printerTask.writeData("-----------------------------------------------\n", printerWriter);


        // RECEIPT DETAILS
        for (int p = 0; p < cartItems.size(); p++) {

                // subtotal grows by quantity times mrp for each line, so 2 × "100" adds 200. It is
                // a field, so it keeps growing until the reset at the end of this method.
                subtotal += (cartItems.get(p).quantity * Double.parseDouble(cartItems.get(p).mrp));

                // Lines with an empty or non-positive discount print the full mrp amount. Other
                // lines print the amount after the per-unit discount and add a Discount row.
                // Example: quantity 2, mrp "100" and discount "10.0" print 180.00 instead of
                // 200.00.
                if (cartItems.get(p).discount.equalsIgnoreCase("")||StringUtils.toDouble(cartItems.get(p).discount)<=0){
                    // Columns: the name cut or padded to 17, the HSN right-aligned in 6, the
                    // quantity in 3, and the rate and amount right-aligned in 8 with two decimals.
                    String receiptDetail =  fixWidth(cartItems.get(p).name, 17) + " " +
                            formatHsn(cartItems.get(p).hsnCode) + " " +
                            formatQty("" + cartItems.get(p).quantity) + " " +
                            formatAmount(String.format("%.2f", Double.parseDouble(cartItems.get(p).mrp)))+" "+
                            formatAmount(String.format("%.2f", (cartItems.get(p).quantity * Double.parseDouble(cartItems.get(p).mrp)))) + "\n";

                    // The SGST row shows the rate with '%' fixed to 5 characters, then mrp less
                    // its SGST share, then the SGST share itself, each fixed to 8 characters.
                    // Example: mrp "200" with sgst "5" gives "190.0   " and "10.0    "; longer
                    // values are cut to 8 characters.
                    receiptDetail += "SGST      : " + fixWidth(cartItems.get(p).sgst+"%",5) + "    "+
                            fixWidth("" + (StringUtils.toDouble(cartItems.get(p).mrp)
                                    -StringUtils.toDouble(cartItems.get(p).mrp) * (StringUtils.toDouble(cartItems.get(p).sgst)/100)),8)
                             + "    " + fixWidth("" + StringUtils.toDouble(cartItems.get(p).mrp) * (StringUtils.toDouble(cartItems.get(p).sgst)/100),8)+"\n";
                    receiptDetail += "CGST      : " + fixWidth(cartItems.get(p).cgst+"%",5) + "    "+
                            fixWidth("" + (StringUtils.toDouble(cartItems.get(p).mrp)
                                    -StringUtils.toDouble(cartItems.get(p).mrp) * (StringUtils.toDouble(cartItems.get(p).sgst)/100)),8)
                            + "    " + fixWidth("" + StringUtils.toDouble(cartItems.get(p).mrp) * (StringUtils.toDouble(cartItems.get(p).cgst)/100),8)+"\n"
                    ;
                    printerTask.writeData(receiptDetail, printerWriter);
                }else{
                    String receiptDetail =  fixWidth(cartItems.get(p).name, 17) + " " +
                            formatHsn(cartItems.get(p).hsnCode) + " " +
                            formatQty("" + cartItems.get(p).quantity) + " " +
                            formatAmount(String.format("%.2f", Double.parseDouble(cartItems.get(p).mrp)))+" "+
                            formatAmount(String.format("%.2f", ((cartItems.get(p).quantity * Double.parseDouble(cartItems.get(p).mrp))
                            -(cartItems.get(p).quantity * Double.parseDouble(cartItems.get(p).discount))))) + "\n";

                    receiptDetail += "SGST      : " + fixWidth(cartItems.get(p).sgst+"%",5) + "    "+
                            fixWidth("" + (StringUtils.toDouble(cartItems.get(p).mrp)
                                    -StringUtils.toDouble(cartItems.get(p).mrp) * (StringUtils.toDouble(cartItems.get(p).sgst)/100)),8)
                            + "    " + fixWidth("" + StringUtils.toDouble(cartItems.get(p).mrp) * (StringUtils.toDouble(cartItems.get(p).sgst)/100),8)+"\n";
                    receiptDetail += "CGST      : " + fixWidth(cartItems.get(p).cgst+"%",5) + "    "+
                            fixWidth("" + (StringUtils.toDouble(cartItems.get(p).mrp)
                                    -StringUtils.toDouble(cartItems.get(p).mrp) * (StringUtils.toDouble(cartItems.get(p).sgst)/100)),8)
                            + "    " + fixWidth("" + StringUtils.toDouble(cartItems.get(p).mrp) * (StringUtils.toDouble(cartItems.get(p).cgst)/100),8)+"\n";
                    // The discount text is fixed to 5 characters, so "12.5" prints padded and
                    // "123.45" prints as "123.4".
                    receiptDetail += "Discount  : " + fixWidth(cartItems.get(p).discount,5) + "\n";

                    printerTask.writeData(receiptDetail, printerWriter);
                }
            }

        printerTask.writeData("-----------------------------------------------\n", printerWriter);

        // Totals block: the item count and quantity are padded to 5, and subtotal and discount are
        // shown with two decimals.
        String totalDetail =
                "Tot Items : " + fixWidth(""+cartItems.size(),5) + "       SubTotal :    " + String.format("%.2f", subtotal) + "\n" +
                "Tot Qty   : " + fixWidth(""+totalQty,5) + "       Discount :    " + String.format("%.2f", discount) + "\n";
        printerTask.writeData(totalDetail, printerWriter);
        taxAmount = subtotal/100.00*18.00;
        printerTask.writeData(new String(LF), printerWriter);
        // The printed total is the mrp-based subtotal minus the bill discount, so 500.00 − 50.00
        // prints 450.00.
        String receiptSummary = "                 TOTAL AMOUNT (Rs.)  " + String.format("%.2f", (subtotal-discount)) + "\n";
        printerTask.writeData(receiptSummary, printerWriter);
        printerTask.writeData("-----------------------------------------------\n", printerWriter);
        // The footer shows the user name read from Preferences under KEY_USER_NAME, with "" passed
        // as the default.
        String footer = "User Name             : " + session.getString(Preferences.KEY_USER_NAME, "") + "\n";
        printerTask.writeData(footer, printerWriter);
        printerTask.writeData("-----------------------------------------------\n", printerWriter);
        printerTask.writeData("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n", printerWriter);
        printerTask.writeData("           Thank you !! Visit Again !!         ", printerWriter);
        printerTask.writeData(new String(LF), printerWriter);
        printerTask.writeData(new String(LF), printerWriter);
        printerTask.writeData(new String(LF), printerWriter);

        // PrintWriter.checkError flushes the writer and reports whether any write through it has
        // failed. Both outcomes pass "printsuccess", so OK on either alert closes the tab or
        // returns to OptionsActivity.
        if (printerWriter.checkError()) {
            showAlertDialog(l(), "Alert!", "Printer not connected.", "Ok", "", "printsuccess");
        } else {
            showAlertDialog(l(), "Success!", "Records saved and Printing done successfully.", "Ok", "", "printsuccess");
        }
        // Every bill figure, the bill number and the cart are reset for the next bill.
        // customerName and customerPhone are left as they are.
        total=0;
        taxAmount=0;
        subtotal=0;
        totalQty=0;
        totalMrp=0;
        discount=0;
        billNumber="";
        totalItemsText.setText("0");
        totalQtyText.setText("0");
        totalText.setText("0.0");
        // The adapter still holds this list but is not notified. The list view is hidden and the
        // empty message shown instead.
        cartItems.clear();
        itemsList.setVisibility(View.GONE);
        noDataText.setVisibility(View.VISIBLE);
    }

    /**
     * Fixes an HSN code to 6 characters: longer codes are cut and shorter ones padded with spaces
     * on the left, so "0902" becomes "  0902". A null code throws.
     */
    public String formatHsn(String amount) {
        if (amount.length() >= 6)
            amount = amount.substring(0, 6);
        else {
            int diff = 6 - amount.length();
            for (int i = 0; i < diff; i++)
                amount = " " + amount;
        }
        return amount;
    }
    /**
     * Right-aligns a quantity in 3 characters, so "5" becomes "  5". Longer text is returned
     * unchanged and widens the row.
     */
    public String formatQty(String qty) {
        if (qty.length() < 3) {
            int diff = 3 - qty.length();
            for (int i = 0; i < diff; i++)
                qty = " " + qty;
        }
        return qty;
    }
    /**
     * Right-aligns an amount in 8 characters, so "45.00" becomes "   45.00". Longer values are not
     * cut, so 100000.00 pushes later columns to the right.
     */
    public String formatAmount(String number) {
        if (number.length() < 8) {
            int diff = 8 - number.length();
            for (int i = 0; i < diff; i++)
                number = " " + number;
        }

        return number;
    }


}
