/*
 * Runs a checkout screen that builds a cart from camera scans, typed barcodes or a product picker,
 * prices each item with any item-level promo, and shows running item, quantity and amount totals.
 * Scans go from handleResult, or from the code-entry dialog through addScannedItem, to a worker
 * thread for the promo lookup, then back to the UI thread, where scannedItems is updated and
 * recalculateTotals rewrites the totals. Checkout is a chain of dialogs: coupon choice in
 * showCouponCodes, payment in showPaymentOptions, then a PrinterTask that connects in the
 * background and calls onPrinterConnected, which opens the customer dialog whose button saves the
 * sale and calls printBill. The cart, the running totals and the printer connection are fields
 * shared by all these steps, and printBill zeroes the totals and empties the cart once a bill is
 * printed. The phone-number dialog is opened once when the view is created, so customerPhone can
 * be known before checkout.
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
import android.view.WindowManager.LayoutParams;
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
import com.obdarix.pos.teatime.activities.ActivityDynamicTabs;
import com.obdarix.pos.teatime.activities.OptionsActivity;
import com.obdarix.pos.teatime.adapters.ProductSelectAdapter;
import com.obdarix.pos.teatime.adapters.SelectableProductAdapter;
import com.obdarix.pos.teatime.config.DisplayConfig;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.api.Preferences;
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
 * Registered as the scanner's result handler in onCreateView and restartScanner, so decoded codes
 * arrive in handleResult.
 */
public class BarcodeScannerFragment extends Fragment implements ZXingScannerView.ResultHandler{

    /**
     * Catalog searched by handleResult. loadProducts replaces this field with the list returned on
     * its worker thread, so until that thread finishes the list is empty and scans find no match.
     */
    public ArrayList<Product2> products;
    /**
     * The cart. Created empty in onCreateView; entries are appended by the scan paths, removed by
     * the delete dialog, edited in place by ItemAdapter and cleared by printBill.
     */
    public ArrayList<Product2> scannedItems=null;
    public ZXingScannerView scannerView;

    private Button scanButton,enterCodeButton;
    /**
     * Static, so every instance of this fragment writes the same field and it holds the search box
     * of whichever view was created last.
     */
    public static EditText searchField;
    private ProgressDialog progressDialog;
    private ListView itemsList;
    private Preferences session;
    private ItemAdapter itemAdapter;
    private RelativeLayout rootLayout,backLayout;
    private TextView totalView,noDataView,checkOutView,totalItemsView,totalQtyView;

    private Button flashlightButton;
    private ImageView deleteTabView;

    /**
     * Both are taken from the connected PrinterTask in onPrinterConnected; printBill writes every
     * receipt line through printWriter.
     */
    private PrintWriter printWriter;
    private Socket socket;

     /**
      * Host handed to PrinterTask when the payment dialog's Print Bill button is pressed.
      */
     String printerIp = "10.0.0.254";

    /**
     * Null whenever there is no printer connection: it is only assigned a task in
     * showPaymentOptions, and it is cleared by onPrinterError, the back button and v(). printBill
     * and the customer dialog check it before printing.
     */
    PrinterTask printerTask = null;
    private String printerHost ="";

    /**
     * Running bill amounts. totalAmount is rebuilt from selling prices by recalculateTotals and
     * lowered by a coupon in showCouponCodes; subTotal is summed from MRP inside printBill;
     * totalAmount, taxAmount, discountAmount and subTotal are zeroed by printBill after a bill.
     */
    private double subTotal =0.000;
    private double taxAmount=0.000;
    private double discountAmount=0.00;
    private double totalAmount=0.000;
    private double cashTendered=0.000;
    private double balanceAmount =0.00;
    int totalQty = 0;
    double savings =0.000;

    private String customerName="";
    private String customerPhone="";
    private String stateName = "Karnataka";
    private String billNumber="";
    private String billerName ="";

    /**
     * Refilled on a worker thread at checkout. selectedCouponId 0 means no coupon is chosen;
     * selectedCouponIndex is the chosen coupon's position in this list, read by the Next button in
     * showCouponCodes.
     */
    private ArrayList<Promo> coupons = new ArrayList<>();
    private int selectedCouponId = 0, selectedCouponIndex = 0;

    /**
     * scanValid and duplicateScan are reset at the start of each scan; duplicateScan becomes true
     * when the item is already in the cart, which raises the "already scanned" alert.
     */
    private boolean scanValid = false,duplicateScan=false,paymentPending=false,billPrinted=false;

    /**
     * At most one is true after a payment option is tapped; the Submit button needs one of them
     * set and takes the cash or non-cash path from cashSelected.
     */
    boolean cashSelected = false,cardSelected=false,debitSelected=false,paytmSelected;

    /**
     * Add Scanned Items
     */
    private void addScannedItem(final Product2 product){
        // Called with a product chosen through code entry or the search picker. The same Product2
        // object that was passed in has its price fields rewritten and is then stored in the cart.
        // The promo lookup runs on a new thread, and everything that touches views or scannedItems
        // is posted back with runOnUiThread, so the cart itself is changed on the UI thread.
        scanValid=true;duplicateScan=false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetched off the UI thread; the result is captured as final so the posted block
                // can read it.
                final Promo promo = new PosDataAccess().getPromo(product.itemCode);
                l().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(promo != null) {
                            // Only promos whose billLevel is "N" change the item here. Any other
                            // value, or no promo at all, keeps the product's own sellingPrice and
                            // discount.
                            if (promo.billLevel.equalsIgnoreCase("N")) {

                                double productPrice = 0.0;
                                double discountedProdPrice = 0.0;

                                // Flat promo: the discount is discountValue and the price is MRP
                                // minus it, e.g. MRP 120 with value 20 gives price 100.0 and
                                // discount 20.0. Percent promo ("N"): MRP 200 with value 15 gives
                                // discount 30.0 and price 170.0. If flatDiscount is neither, both
                                // stay 0.0 and are written as they are.
                                if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                                    discountedProdPrice = StringUtils.toDouble(promo.discountValue);
                                    productPrice = StringUtils.toDouble(product.mrp) - discountedProdPrice;
                                } else if (promo.flatDiscount.equalsIgnoreCase("N")) {
                                    discountedProdPrice = StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.discountValue) / 100);
                                    productPrice = StringUtils.toDouble(product.mrp) - discountedProdPrice;
                                }

                                // Stored back as text, e.g. "170.0"; recalculateTotals and
                                // printBill parse these strings again.
                                product.sellingPrice = productPrice + "";
                                product.discount = discountedProdPrice + "";
                            }
                        }

                        // Entries with the same id are removed before the product is appended, so
                        // a repeat scan replaces the earlier entry with the new object at the end
                        // of the list and shows an alert.
                        if(scannedItems.size()>0){
                            for(int x=0;x<scannedItems.size();x++){
                                if(scannedItems.get(x).id==product.id) {
                                    scanValid = true;
                                    duplicateScan=true;
                                    scannedItems.remove(x);
                                }
                            }
                        }

                        // Appended on every call, whether the item is new or a repeat.
                        scannedItems.add(product);

                        if (duplicateScan)
                            showAlertDialog(l(),"Alert!","This item is already scanned.","Ok","","");

                        // The adapter is rebuilt over scannedItems on each add so the list shows
                        // the new entry, and totals are recomputed from the whole cart.
                        if (scannedItems.size()>0){
                            itemsList.setVisibility(View.VISIBLE);
                            noDataView.setVisibility(View.GONE);
                            itemAdapter = new ItemAdapter(l(),scannedItems);
                            itemsList.setAdapter(itemAdapter);
                            recalculateTotals();
                        }else{
                            totalView.setText("  "+String.format("%.2f",totalAmount));
                            itemsList.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                        }

                        if (!scanValid)
                            Toast.makeText(l(),"Invalid Barcode Scan",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Get Products
     */
    private void loadProducts(){
        // Both lists are cleared at once, then a worker thread replaces both fields with freshly
        // fetched lists. Coupon eligibility uses totalAmount as it stands when the thread runs; at
        // creation it is still 0.
        products.clear();
        coupons.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                products = new PosDataAccess().getProductsWithItems();
                coupons = new PosDataAccess().getEligiblePromos(totalAmount);
            }
        }).start();
    }

    /**
     * Checks the device's system feature list for a camera flash; onCreateView hides the
     * flashlight button when this returns false.
     */
    private boolean hasFlashlight() {
        return l().getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the scanner first, then creates both lists before loadProducts runs, because
        // loadProducts calls clear() on them and would fail on null.
        rootLayout= (RelativeLayout) inflater.inflate(R.layout.scanner_layout, null);
        scannerView= (ZXingScannerView)rootLayout.findViewById(R.id.zsvScanner);
        scannerView.setResultHandler(this);
        scannerView.a();
        products = new ArrayList<>();
        scannedItems=new ArrayList<>();

        session = new Preferences(l());
        loadProducts(); //load products on load

        itemsList = (ListView) rootLayout.findViewById(R.id.lvItemsList);
        scanButton= (Button)rootLayout.findViewById(R.id.btnScanQR);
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

        // No flash feature means the flashlight button is removed from the layout rather than left
        // disabled.
        if (!hasFlashlight()) {
            flashlightButton.setVisibility(View.GONE);
        }
        // Shows the raw double, "0.0", until recalculateTotals writes the two-decimal form.
        totalView.setText(totalAmount + "");
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back closes the printer socket and drops the task so no connection is left open,
                // then opens OptionsActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears the
                // activities above an existing OptionsActivity instead of stacking a new one.
                if(printerTask != null) {
                    try {
                        printerTask.stopConnection();
                        printerTask = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(l(), OptionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        checkOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checkout refetches eligible coupons against the current totalAmount on a worker
                // thread, then on the UI thread: an empty cart shows an alert, a non-empty coupon
                // list opens showCouponCodes, and otherwise the payment options open directly.
                coupons.clear();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        coupons = new PosDataAccess().getEligiblePromos(totalAmount);
                        l().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (scannedItems != null && scannedItems.size() > 0) {
                                    if(coupons != null && coupons.size() > 0) {
                                        showCouponCodes();
                                    } else {
                                        showPaymentOptions();
                                    }
                                }
                                else
                                    showAlertDialog(l(), "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                            }
                        });
                    }
                }).start();

            }
        });

        //Remove active tab from view
        deleteTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first test is implied by the second, so this branch runs only when b()
                // returns 1: it opens OptionsActivity and finishes. Any other value removes the
                // current tab through removeCurrentTab.
                if(((ActivityDynamicTabs)l()).tabsPagerAdapter.b() > 0 && ((ActivityDynamicTabs)l()).tabsPagerAdapter.b() == 1) {
                    Intent intent = new Intent(l(), OptionsActivity.class);
                    startActivity(intent);
                    l().finish();
                }
                else {
                    ((ActivityDynamicTabs) l()).removeCurrentTab();
                }
            }
        });

        // Initialize new print process start
        showCustomerDetails("start");
        // Enter code button click listener
        enterCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBarcodeEntryDialog();
            }
        });

        // Makes the root fill its parent, since it was inflated without a parent and so carries no
        // layout params of its own.
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        return rootLayout;
    }


    /**
     * Returns exactly n characters: longer text is cut, shorter text gets trailing spaces. With n
     * 14, "Masala Chai Large" becomes "Masala Chai La" and "Tea" becomes "Tea" plus 11 spaces.
     * printBill uses it to keep receipt columns aligned.
     */
    public String padRight(String s, int n) {

        int length = s.length();
        if(length >= n) {
            s = s.substring(0, n);
        } else {
            int spaces = n - s.length();
            for(int i=0; i<spaces; i++) {
                s = s + " ";
            }
        }
       return s;
    }

    /**
     * Generic Alert Dialog
     * @param context, context values passed
     * @param title, title String values for the method call
     * @param desc, description String values
     * @param ok, ok String values
     * @param cancel, cancel String values
     * @param action, action
    */

    public void showAlertDialog(final Context context, String title, String desc, String ok, String cancel, final String action) {
        // Builds a dialog half the screen wide that cannot be cancelled by back or an outside
        // touch, so one of its buttons must close it. The action string decides what Ok does
        // besides dismissing.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);

        LayoutParams params = new LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = DisplayConfig.screenWidth / 2;
        params.height = LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView titleView= (TextView) dialog.findViewById(R.id.tvTitle);
        TextView descView= (TextView) dialog.findViewById(R.id.tvDesc);
        TextView okView= (TextView) dialog.findViewById(R.id.tvOk);
        TextView cancelView= (TextView) dialog.findViewById(R.id.tvCancel);

        titleView.setText(title);
        descView.setText(desc);

        // An empty label hides that button; each caller in this class passes an empty cancel
        // label, so these alerts show only Ok.
        if(!ok.equalsIgnoreCase("")){
            okView.setVisibility(View.VISIBLE);
            okView.setText(ok);
        }else
            okView.setVisibility(View.GONE);

        if(!cancel.equalsIgnoreCase("")){
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(cancel);
        }
        else
            cancelView.setVisibility(View.GONE);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For a finished bill, Ok leaves the screen when b() returns 1 and otherwise
                // removes the view at the pager's current index from tabLayout; any other action
                // only dismisses.
                if(action.equalsIgnoreCase("printsuccess")) {
                    if (((ActivityDynamicTabs) l()).tabsPagerAdapter.b() > 0 && ((ActivityDynamicTabs) l()).tabsPagerAdapter.b() == 1) {
                        Intent intent = new Intent(l(), OptionsActivity.class);
                        startActivity(intent);
                        l().finish();
                    } else {
                        ((ActivityDynamicTabs) l()).tabLayout.removeViewAt(((ActivityDynamicTabs) l()).viewPager.getCurrentItem());
                    }
                }
                dialog.dismiss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if(!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d(true);
    }

    @Override
    public void handleResult(final Result result) {
        Log.e("handler", result.getText()); // Prints scan results
        Log.e("handler", result.d().toString());
        scannerView.resumeCameraPreview(this);
        for (int i=0;i<products.size();i++){
            if(products.get(i).barcode.equalsIgnoreCase(result.getText())){
                scanValid = true;duplicateScan=false;
                // A new Product2 receives the listed fields, so the promo price written below
                // lands on the copy and the catalog entry keeps its original price. Fields not
                // copied here, such as discount and quantity, keep the values a new Product2
                // starts with.
                final Product2 product = new Product2();
                product.name = products.get(i).name;
                product.hsnCode = products.get(i).hsnCode;
                product.sellingPrice = products.get(i).sellingPrice;
                product.mrp = products.get(i).mrp;
                product.id = products.get(i).id;
                product.savings = products.get(i).savings;
                product.description = products.get(i).description;
                product.barcode = products.get(i).barcode;
                product.unit = products.get(i).unit;
                product.category = products.get(i).category;
                product.cgst = products.get(i).cgst;
                product.sgst = products.get(i).sgst;
                product.brand = products.get(i).brand;
                product.itemCode = products.get(i).itemCode;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Same promo lookup and pricing rules as addScannedItem, run off the UI
                        // thread and posted back.
                        final Promo promo = new PosDataAccess().getPromo(product.itemCode);
                        l().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(promo != null) {
                                    if (promo.billLevel.equalsIgnoreCase("N")) {

                                        double productPrice = 0.0;
                                        double discountedProdPrice = 0.0;

                                        if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                                            discountedProdPrice = StringUtils.toDouble(promo.discountValue);
                                            productPrice = StringUtils.toDouble(product.mrp) - discountedProdPrice;
                                        } else if (promo.flatDiscount.equalsIgnoreCase("N")) {
                                            discountedProdPrice = StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.discountValue) / 100);
                                            productPrice = StringUtils.toDouble(product.mrp) - discountedProdPrice;
                                        }

                                        product.sellingPrice = productPrice + "";
                                        product.discount = discountedProdPrice + "";
                                    }
                                }

                                // Unlike addScannedItem, repeats are found by barcode ignoring
                                // case, not by id.
                                if(scannedItems.size()>0){
                                    for(int x=0;x<scannedItems.size();x++){
                                        if(scannedItems.get(x).barcode.equalsIgnoreCase(product.barcode)) {
                                            scanValid = true;
                                            duplicateScan=true;
                                            scannedItems.remove(x);
                                        }
                                    }
                                }

                                scannedItems.add(product);

                                if (duplicateScan)
                                    showAlertDialog(l(),"Alert!","This item is already scanned.","Ok","","");

                                if (scannedItems.size()>0){
                                    itemsList.setVisibility(View.VISIBLE);
                                    noDataView.setVisibility(View.GONE);
                                    itemAdapter = new ItemAdapter(l(),scannedItems);
                                    itemsList.setAdapter(itemAdapter);
                                    recalculateTotals();
                                }else{
                                    totalView.setText("  "+String.format("%.2f",totalAmount));
                                    itemsList.setVisibility(View.GONE);
                                    noDataView.setVisibility(View.VISIBLE);
                                }

                                if (!scanValid)
                                    Toast.makeText(l(),"Invalid Barcode Scan",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();



                // Stops at the first catalog match, so one scan adds one cart line even when
                // several products share a barcode.
                break;
            }
        }

    }

    /**
     * Get the result on printer connection
     */
    public void onPrinterConnected(String errorMessage, Socket socket, String host,int port,PrintWriter out) {
        // Called by PrinterTask.handleConnection on the UI thread once a socket opened. Stores the
        // connection for printBill, then opens the customer dialog in "end" mode, whose button
        // triggers saving and printing; nothing prints before this point.
        this.printerHost=host;
        this.printWriter =out;
        this.socket=socket;

        Log.i("PrintWriter",out+"");
        Log.i("SocketOut",socket+"'");
        showCustomerDetails("end");

    }

    /**
     * Show Fetched Products Search
     */
    public void showProductSearch(final ArrayList<Product2> products){

        // Shown when a typed code matches several products. The search box and close control are
        // hidden, so the dialog closes either by choosing a row, which passes that product to
        // addScannedItem, or by the back key, since it is cancelable but not on an outside touch.
        final Dialog dialog=new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);

        LayoutParams params=new LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width=DisplayConfig.screenWidth/2;
        params.height= LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout closeLayout=(LinearLayout)dialog.findViewById(R.id.llClose);
        final ListView resultsList=(ListView)dialog.findViewById(R.id.lvItemsSearch);
        TextView title=(TextView)dialog.findViewById(R.id.tvTitle);
        final EditText searchInput=(EditText)dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout)dialog.findViewById(R.id.llSearch);
        searchLayout.setVisibility(View.VISIBLE);

        ProductSelectAdapter selectAdapter = new ProductSelectAdapter(l(), products);
        resultsList.setAdapter(selectAdapter);

        searchInput.setVisibility(View.GONE);
        closeLayout.setVisibility(View.GONE);
        searchInput.setHint(m().getString(R.string.text_searchproduct));
        title.setText(m().getString(R.string.text_selectproduct));

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                dialog.dismiss();
            }
        });

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addScannedItem(products.get(position));
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Delete cart item
     */
    public void showDeleteItemDialog(final ArrayList<Product2> items, final int position){

        // Confirmation before removing a cart row. The list passed in is the adapter's list, which
        // is scannedItems itself, so removing by position removes the cart entry; totals are
        // recomputed after the removal and before the list refreshes, and the empty view returns
        // once the last item goes.
        final Dialog dialog=new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);

        LayoutParams params=new LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width=DisplayConfig.screenWidth/2;
        params.height= LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView title=(TextView)dialog.findViewById(R.id.tvTitle);
        TextView desc=(TextView)dialog.findViewById(R.id.tvDesc);
        TextView ok=(TextView)dialog.findViewById(R.id.tvOk);
        TextView cancel=(TextView)dialog.findViewById(R.id.tvCancel);

        title.setText("Alert!");
        desc.setText("Are you sure,you want to delete this item?");
        cancel.setText("NO");
        ok.setText("YES");

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                items.remove(position);
                recalculateTotals();
                itemAdapter.notifyDataSetChanged();

                if (items.size()==0){
                    itemsList.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }else{
                    itemsList.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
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
     * Show Coupon picker dialog
     * @param promos
     * @param et
     */
    public void showCouponPicker(final ArrayList<Promo> promos, final TextView et){

        // Lists promos with SelectableProductAdapter. Tapping a row writes its name into the given
        // TextView and records its id and position. The position indexes the list passed in, and
        // showCouponCodes passes coupons, so the Next button can read
        // coupons.get(selectedCouponIndex).
        final Dialog dialog=new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);

        LayoutParams params=new LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width=DisplayConfig.screenWidth/2;
        params.height= LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout closeLayout=(LinearLayout)dialog.findViewById(R.id.llClose);
        final ListView submitList=(ListView)dialog.findViewById(R.id.lvItemsSearch);
        TextView title=(TextView)dialog.findViewById(R.id.tvTitle);
        final EditText searchInput=(EditText)dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout)dialog.findViewById(R.id.llSearch);
        searchLayout.setVisibility(View.VISIBLE);

        SelectableProductAdapter selectAdapter = new SelectableProductAdapter(l(), promos);
        submitList.setAdapter(selectAdapter);

        searchInput.setVisibility(View.GONE);
        searchInput.setHint(m().getString(R.string.text_searchproduct));
        title.setText(m().getString(R.string.text_selectproduct));

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                dialog.dismiss();
            }
        });

        submitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                et.setText(promos.get(position).name);
                selectedCouponId = promos.get(position).id;
                selectedCouponIndex = position;
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * Parse and print the data
     */
    public void printBill() {

        // With no printer task, shows an alert and returns before anything is written or reset, so
        // the cart and totals stay as they are.
        if (printerTask == null){
            showAlertDialog(l(),"Alert!","Printing done Successful.","Ok","","");
            return;
        }

        String nextLine = new String(new byte[]{10,10});
        String headerCommand = new String(new byte[]{8, 3, 6});
        byte[] firstControlByte = { 1 };
        new String(firstControlByte);
        byte[] secondControlByte = { 2 };
        new String(secondControlByte);
        // Strings built from raw bytes go out first and between blocks; the remaining writes are
        // fixed-width text lines so the receipt columns line up.
        printerTask.writeLine(headerCommand, printWriter);
        printerTask.writeLine("                 Example Store                 \n       100,Sample Avenue, Example Town,        \n            SAMPLE CITY - 000000               ", printWriter);
        printerTask.writeLine(nextLine,printWriter);
        printerTask.writeLine("GSTIN: 00XXXXX0000X0ZX           PH #0000000000",printWriter);
        printerTask.writeLine(nextLine,printWriter);
        printerTask.writeLine("                    Invoice                    ",printWriter);
        printerTask.writeLine("-----------------------------------------------\n",printWriter);

        // Each header row is an 8-character label, a 14-character field, then a right-hand label
        // and value. Longer names, phones or states are cut to 14 characters and the bill number
        // to 13, so the right column keeps its position.
        String header = "Name  : " +padRight(customerName,14) +" Bill No : "+padRight(billNumber,13) +"\n"
                + "Mobile: "+padRight(customerPhone,14) +" Date    : " +DateUtils.currentDate() +"\n"
                + "Add   : "+padRight(stateName,14) +" Time    : "+DateUtils.currentHourMinute() +"\n";
        printerTask.writeLine(header, printWriter);
        printerTask.writeLine("-----------------------------------------------\n", printWriter);
        printerTask.writeLine("      ITEM           HSN  QTY   RATE    AMOUNT\n", printWriter);
        printerTask.writeLine("-----------------------------------------------\n", printWriter);

        // One block per cart entry. subTotal adds quantity times MRP, e.g. 2 at MRP 120 adds 240.
        // The first row holds name (17), HSN (6), quantity (3), rate (8) and amount (8), separated
        // by single spaces.
        for (int i=0;i<scannedItems.size();i++) {

            subTotal+=scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).mrp);
            String text = "";
            // An entry with a positive discount prints the amount less quantity times the per-unit
            // discount, e.g. 2 × 120 − 2 × 20 = 200.00, and adds a Discount row; an empty or zero
            // discount prints plain quantity times MRP. On the SGST row, MRP 200 at 5 percent
            // shows 190.0 and 10.0, each as plain double text padded or cut to 8 characters; the
            // CGST row ends with MRP times the CGST rate.
            if(!scannedItems.get(i).discount.equalsIgnoreCase("") && StringUtils.toDouble(scannedItems.get(i).discount) > 0) {
                text = padRight(scannedItems.get(i).name, 17)+" "+ padHsn(scannedItems.get(i).hsnCode) +" "+padQuantity(scannedItems.get(i).quantity+"") +" "+ padPrice(String.format("%.2f",Double.parseDouble(scannedItems.get(i).mrp))) +" "+ padPrice(String.format("%.2f",(scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).mrp)) - (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).discount))))+"\n"
                        + "SGST      : " + padRight(scannedItems.get(i).sgst + "%",5)+"    " + padRight("" + ((StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100))) ),8)+"    " + padRight("" + ((StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100))),8)+"" + "\n"
                        + "CGST      : " + padRight(scannedItems.get(i).cgst + "%",5)+"    " + padRight("" + ((StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100))) ),8)+"    " + padRight("" + ((StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).cgst) / 100))),8)+"" + "\n"
                        + "Discount  : " + padRight(scannedItems.get(i).discount,5)+"\n";
            }else{
                text = padRight(scannedItems.get(i).name, 17)+" "+ padHsn(scannedItems.get(i).hsnCode) +" "+padQuantity(scannedItems.get(i).quantity+"") +" "+ padPrice(String.format("%.2f",Double.parseDouble(scannedItems.get(i).mrp))) +" "+ padPrice(String.format("%.2f",(scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).mrp))))+"\n"
                        + "SGST      : " + padRight(scannedItems.get(i).sgst + "%",5)+"    " + padRight("" + ((StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100))) ),8)+"    " + padRight("" + ((StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100))),8)+"" + "\n"
                        + "CGST      : " + padRight(scannedItems.get(i).cgst + "%",5)+"    " + padRight("" + ((StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100))) ),8)+"    " + padRight("" + ((StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).cgst) / 100))),8)+"" + "\n";
            }
            printerTask.writeLine(text, printWriter);
        }
        printerTask.writeLine("-----------------------------------------------\n",printWriter);

        // The totals block takes the item count from the cart size, totalQty from the last
        // recalculateTotals, subTotal from the loop above and discountAmount from the coupon step.
        String total = "Tot Items : " +padRight(scannedItems.size()+"",5)+"       SubTotal :    "+String.format("%.2f",subTotal) +"\n"
                + "Tot Qty   : "+padRight(totalQty+"",5) +"       Discount :    "+String.format("%.2f",discountAmount)+"\n";
        printerTask.writeLine(total, printWriter);
        // Worked example: a subTotal of 1000 gives a taxAmount of 180.
        taxAmount = (subTotal / 100) * 18;
        printerTask.writeLine(nextLine,printWriter);
        // The printed total is totalAmount, the amount charged after item promos and any coupon.
        // Example: items selling at 500 with a 50 coupon print 450.00.
        total = "                 TOTAL AMOUNT (Rs.)  "+String.format("%.2f",totalAmount)+"\n";
        printerTask.writeLine(total, printWriter);
        printerTask.writeLine("-----------------------------------------------\n", printWriter);
        // The cashier name comes from the saved preference USER_NAME, empty when it is not set.
        total = "User Name             : "+session.getString(Preferences.USER_NAME, "")+"\n";
        printerTask.writeLine(total, printWriter);
        printerTask.writeLine("-----------------------------------------------\n", printWriter);
        printerTask.writeLine("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n", printWriter);
        printerTask.writeLine("           Thank you !! Visit Again !!         ", printWriter);
        printerTask.writeLine(nextLine, printWriter);
        printerTask.writeLine(nextLine, printWriter);
        printerTask.writeLine(nextLine, printWriter);

        // checkError flushes the writer and reports whether it has hit an error. The choice only
        // changes the message: both dialogs carry "printsuccess", so Ok closes the bill either
        // way.
        if (printWriter.checkError()) {
            showAlertDialog(l(),"Alert!","Printer not connected.","Ok","","printsuccess");
        } else {
            showAlertDialog(l(),"Success!","Records saved and Printing done successfully.","Ok","","printsuccess");
        }

        // Reset after printing so the next bill in this fragment starts at zero; subTotal in
        // particular must be cleared because the item loop adds to it instead of assigning.
        totalAmount = 0;
        taxAmount = 0;
        discountAmount = 0;
        subTotal=0;
        totalQty = 0;
        savings =0;
        billNumber="";

        totalItemsView.setText("0");
        totalQtyView.setText("0");
        totalView.setText("0.0");

        scannedItems.clear();

        itemsList.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
    }

    /**
     * Barcode entry dialog
     */
    public void showBarcodeEntryDialog() {
        // Reuses the customer-details layout: the name field takes the barcode and the other
        // inputs are hidden. Submit with text looks the code up on a worker thread: one product
        // goes to addScannedItem, several open showProductSearch, none shows a toast. The dialog
        // is dismissed as soon as Submit is pressed, before the lookup returns.
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);

        LayoutParams params = new LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = DisplayConfig.screenWidth / 2;
        params.height = LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText barcodeField = (EditText)dialog.findViewById(R.id.etCustomerName);
        final EditText codeField = (EditText)dialog.findViewById(R.id.etCustomerPhone);
        TextView title = (TextView)dialog.findViewById(R.id.tvHeadertext);
        EditText cashField = (EditText)dialog.findViewById(R.id.etCashTendered);
        EditText billerField = (EditText)dialog.findViewById(R.id.etBillerName);
        Button okButton = (Button)dialog.findViewById(R.id.btnPrint);
        Button cancelButton = (Button)dialog.findViewById(R.id.btnCancel);

        cancelButton.setVisibility(View.VISIBLE);
        codeField.setVisibility(View.GONE);
        cashField.setVisibility(View.GONE);
        billerField.setVisibility(View.GONE);
        barcodeField.setHint("Enter Barcode");
        title.setText("Please enter barcode");
        okButton.setText("Submit");

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!barcodeField.getText().toString().equalsIgnoreCase("")) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<Product2> products = new PosDataAccess().getProductByCode(barcodeField.getText().toString());
                            l().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (products != null && products.size() > 0) {
                                        if (products.size() == 1) {
                                            addScannedItem(products.get(0));
                                        } else {
                                            showProductSearch(products);
                                        }
                                    }
                                    else Toast.makeText(l(),"Invalid Barcode Scan",Toast.LENGTH_SHORT).show();

                                }
                            });
                        }
                    }).start();

                }else
                    Toast.makeText(l(),"Please enter barcode",Toast.LENGTH_SHORT).show();

                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Run on the UI thread through showProgress. Creates and shows a ProgressDialog when none is
     * showing, or only updates the message of the one already up; if showing throws, the field is
     * cleared so a later call starts fresh.
     */
    class ProgressRunnable implements Runnable{

        private String message, title;

        public ProgressRunnable(String message, String title) {
            super();

            this.message = message;
            this.title = title;
        }

        public void run() {
            try {
                if(progressDialog == null || (progressDialog != null && !progressDialog.isShowing()))
                    progressDialog  = ProgressDialog.show(l(), title, message);
                else {
                    if (progressDialog == null || (progressDialog != null && progressDialog.isShowing()))
                        progressDialog.setMessage(message);
                }
            } catch (Exception e) {
                progressDialog = null;
            }
        }
    }
    /**
     * Dismiss progress dialog
     */
    public void dismissProgressDialog(){
        // Posted to the UI thread so it can be called from any thread. The field is set to null
        // even when nothing was showing, so the next showProgress builds a new dialog.
        l().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    progressDialog = null;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Payment Options
     */
    public void showPaymentOptions() {
        // The Submit button is a two-step control whose label carries the state. The first press
        // checks the chosen method and changes the label to "Print Bill"; the next press starts
        // PrinterTask with printerIp and closes the dialog, and the bill is printed later from
        // onPrinterConnected. Each of the four option panels sets one flag and shows either the
        // cash-received field (cash) or the transaction-number field (the other three).
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_payment_optons);

        LayoutParams params = new LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = DisplayConfig.screenWidth / 2;
        params.height = LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText etcashReceived = (EditText)dialog.findViewById(R.id.etCashReceived);
        EditText etTransNum = (EditText)dialog.findViewById(R.id.etTransactionNum);
        final TextView tvBillAmount = (TextView)dialog.findViewById(R.id.tvBillAmount);
        final TextView tvBalanceAmount = (TextView)dialog.findViewById(R.id.tvBalanceAmount);
        final TextView tvCashGiven = (TextView)dialog.findViewById(R.id.tvCashGiven);
        final TextView tvHeader = (TextView)dialog.findViewById(R.id.tvHeadertext);

        final LinearLayout cashLayout = (LinearLayout)dialog.findViewById(R.id.llCash);
        final LinearLayout creditLayout = (LinearLayout)dialog.findViewById(R.id.llCreditCard);
        final LinearLayout debitCardLayout = (LinearLayout)dialog.findViewById(R.id.lldebitCard);
        final LinearLayout patmLayout = (LinearLayout)dialog.findViewById(R.id.llPatym);
        final LinearLayout cashOptionLayout = (LinearLayout)dialog.findViewById(R.id.llCashOption);
        final LinearLayout billAmountLayout = (LinearLayout)dialog.findViewById(R.id.llBillAmount);
        final LinearLayout balanceAmountLayout = (LinearLayout)dialog.findViewById(R.id.llBalanceAmount);
        final LinearLayout cashGivenLayout = (LinearLayout) dialog.findViewById(R.id.llCashGiven);
        final LinearLayout cashLoLayout = (LinearLayout) dialog.findViewById(R.id.llEnterCash);
        final LinearLayout transNumLayout = (LinearLayout) dialog.findViewById(R.id.llEnterTransNo);
        final LinearLayout paymentLayout = (LinearLayout) dialog.findViewById(R.id.llPaymentOptions);

        final Button okButton = (Button)dialog.findViewById(R.id.btnSubmit);

        okButton.setText("Submit");

        // Shows totalAmount after any coupon, because showCouponCodes lowers totalAmount before
        // opening this dialog.
        tvBillAmount.setText(totalAmount +"");

        cashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cashSelected=true; cardSelected=false; debitSelected=false; paytmSelected=false;
                paymentLayout.setVisibility(View.GONE);
                cashOptionLayout.setVisibility(View.VISIBLE);
                cashLoLayout.setVisibility(View.VISIBLE);
                transNumLayout.setVisibility(View.GONE);
                billAmountLayout.setVisibility(View.VISIBLE);
                balanceAmountLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);

            }
        });

        creditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cashSelected=false; cardSelected=true; debitSelected=false; paytmSelected=false;
                paymentLayout.setVisibility(View.GONE);
                cashOptionLayout.setVisibility(View.VISIBLE);
                cashLoLayout.setVisibility(View.GONE);
                transNumLayout.setVisibility(View.VISIBLE);
                billAmountLayout.setVisibility(View.VISIBLE);
                balanceAmountLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);

            }
        });

        debitCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cashSelected=false; cardSelected=false; debitSelected=true; paytmSelected=false;

                paymentLayout.setVisibility(View.GONE);
                cashOptionLayout.setVisibility(View.VISIBLE);
                cashLoLayout.setVisibility(View.GONE);
                transNumLayout.setVisibility(View.VISIBLE);
                billAmountLayout.setVisibility(View.VISIBLE);
                balanceAmountLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);

            }
        });

        patmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cashSelected=false; cardSelected=false; debitSelected=false; paytmSelected=true;

                paymentLayout.setVisibility(View.GONE);
                cashOptionLayout.setVisibility(View.VISIBLE);
                cashLoLayout.setVisibility(View.GONE);
                transNumLayout.setVisibility(View.VISIBLE);
                billAmountLayout.setVisibility(View.VISIBLE);
                balanceAmountLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);

            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String msg = "";
                if(cashSelected || cardSelected || debitSelected || paytmSelected) {

                    // Second press: the connection opens in the background; success continues in
                    // onPrinterConnected and failure in onPrinterError.
                    if (okButton.getText().toString().equalsIgnoreCase("Print Bill")) {
                        if (printerIp != null) {
                            printerTask = new PrinterTask(printerIp, l());
                            printerTask.setHost(printerIp);
                            printerTask.execute();
                        }
                        dialog.dismiss();
                        return;
                    }

                    if (cashSelected) {
                        // An empty cash field leaves the button on Submit and queues a message for
                        // the toast below.
                        if(etcashReceived.getText().toString().equalsIgnoreCase("")) {
                            msg = "Please enter amount received";
                        }
                        else {
                            // Balance is the cash received minus totalAmount. Example: 500
                            // received against 432.50 gives 67.50. A negative balance keeps the
                            // button on "Submit". Non-numeric text shows a toast.
                            try {
                                balanceAmount = Double.parseDouble(etcashReceived.getText().toString().trim()) - totalAmount;
                            } catch (NumberFormatException e) {
                                Toast.makeText(l(), "Please enter amount received", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if(balanceAmount >= 0) {
                                // Cash covers the bill: the entry row is replaced by read-only
                                // rows for cash given and balance, and the next press prints.
                                okButton.setText("Print Bill");

                                cashLayout.setVisibility(View.GONE);

                                cashOptionLayout.setVisibility(View.VISIBLE);
                                billAmountLayout.setVisibility(View.GONE);
                                balanceAmountLayout.setVisibility(View.VISIBLE);
                                cashGivenLayout.setVisibility(View.VISIBLE);

                                tvCashGiven.setText(etcashReceived.getText().toString() + "");
                                cashLoLayout.setVisibility(View.GONE);
                                transNumLayout.setVisibility(View.GONE);

                                tvBalanceAmount.setText(balanceAmount + "");

                            } else {
                                okButton.setText("Submit");
                                msg = "Please enter amount greater than bill amount";
                            }
                        }
                    } else {
                        // Non-cash methods need no amount and go straight to the print step with
                        // the bill amount shown.
                        okButton.setText("Print Bill");

                        cashLayout.setVisibility(View.GONE);

                        cashOptionLayout.setVisibility(View.VISIBLE);
                        billAmountLayout.setVisibility(View.VISIBLE);
                        balanceAmountLayout.setVisibility(View.GONE);
                        cashGivenLayout.setVisibility(View.GONE);

                        cashLoLayout.setVisibility(View.GONE);
                        transNumLayout.setVisibility(View.GONE);

                        tvBillAmount.setText(totalAmount +"");
                    }
                }else {
                    msg = "Please select any of the payment options";
                }

                // At most one message per press, shown as a single toast.
                if(!msg.equalsIgnoreCase(""))
                    Toast.makeText(l(),msg,Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();

    }

    /**
     * Initialize and show coupon codes
     */
    public void showCouponCodes(){

        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_couponcodes);
        // The selection is reset each time the dialog opens, so Next refuses until a coupon is
        // picked in this dialog.
        selectedCouponId = 0;
        selectedCouponIndex = 0;

        LayoutParams params = new LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = DisplayConfig.screenWidth / 2;
        params.height = LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button nextButton = (Button)dialog.findViewById(R.id.btnNext);
        Button skipButton = (Button)dialog.findViewById(R.id.btnSkip);
        final TextView promoNameView = (TextView)dialog.findViewById(R.id.tvPromoName);

        LinearLayout promosLayout = (LinearLayout)dialog.findViewById(R.id.llCouponCodes);

        promosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only when there is at least one coupon to choose.
                if(coupons.size() > 0)
                    showCouponPicker(coupons, promoNameView);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedCouponId > 0) {

                    // A coupon applies only when totalAmount is strictly above its minBillAmount;
                    // otherwise Next still moves on to payment with no discount. Flat:
                    // discountValue is taken off, e.g. 600 with 50 off becomes 550. Percent: that
                    // share of totalAmount capped at maxDiscount, e.g. 10 percent of 1000 is 100,
                    // capped at 80, leaving 920.
                    if(totalAmount > Double.parseDouble(coupons.get(selectedCouponIndex).minBillAmount)) {
                        if (coupons.get(selectedCouponIndex).flatDiscount.equalsIgnoreCase("Y")) {
                            discountAmount = Double.parseDouble(coupons.get(selectedCouponIndex).discountValue);
                            totalAmount = totalAmount - discountAmount;

                        } else if (coupons.get(selectedCouponIndex).flatDiscount.equalsIgnoreCase("N")) {
                            discountAmount = totalAmount * (StringUtils.toDouble(coupons.get(selectedCouponIndex).discountValue) / 100);
                            discountAmount = discountAmount <= StringUtils.toDouble(coupons.get(selectedCouponIndex).maxDiscount) ? discountAmount : StringUtils.toDouble(coupons.get(selectedCouponIndex).maxDiscount);
                            totalAmount = totalAmount - discountAmount;
                        }
                    }
                    showPaymentOptions();
                    dialog.dismiss();
                }else {
                    Toast.makeText(l(),"Please select a promo code to proceed further", Toast.LENGTH_SHORT).show();
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip moves to payment with totalAmount unchanged.
                dialog.dismiss();
                showPaymentOptions();
            }
        });

        dialog.show();
    }

    public void restartScanner(){
        // Repeats the scanner wiring from onCreateView on the same root layout.
        scannerView= (ZXingScannerView)rootLayout.findViewById(R.id.zsvScanner);
        scannerView.setResultHandler(this);
        scannerView.a();
    }

    /**
     * Clearing printerTask makes printBill and the customer dialog treat the printer as absent
     * until a new connection is started from the payment dialog.
     */
    public void onPrinterError(String errorMessage) {
        showAlertDialog(l(),"Alert!","Please try again... Printer not connected.","Ok","","");
        printerTask=null;

    }

    /**
     * Printer connection task
     */
    public class PrinterTask extends AsyncTask<Void, Void, Socket> {

        /**
         * Opens the printer socket off the UI thread: onPreExecute shows a progress dialog,
         * doInBackground calls connectSocket, and onPostExecute passes the socket to
         * handleConnection on the UI thread. errorMessage keeps the text of the last connect
         * failure.
         */
        String errorMessage = "";
        public Socket socket = null;
        private PrintWriter writer = null;
        private BufferedReader reader = null;
        private String host = null;
        private int port = 9100;

        /**
         * Set by connectSocket; true only after the socket and both streams were created.
         */
        public boolean connected = false;

        public boolean reachable = true;

        private Context context;

        public PrinterTask(String host, Context context) {
            this.host = host;
            this.port = 9100;
            this.context = context;
        }
        /**
         * Returns 1 after closing a connected socket, waiting in a loop until isClosed reports
         * true, and 0 when there was no connected socket or close threw; a failure is also
         * reported through onPrinterError.
         */
        public int stopConnection() {
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                    while (!socket.isClosed()) {
                    }
                    return 1;
                } catch (IOException e) {
                    onPrinterError(errorMessage);
                    return 0;
                }
            }
            return 0;

        }
        /**
         * Runs on the background thread. The returned socket is null when the Socket constructor
         * throws, which makes handleConnection report an error.
         */
        protected Socket connectSocket(Void... params) {
            try {
                try {
                    socket = new Socket(host, port);
                    Log.i("SocketConnection",socket+"");
                    // A PrintWriter over the stream without auto-flush, so text is buffered until
                    // flushed, as checkError in printBill does.
                    writer = new PrintWriter(socket.getOutputStream());
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    connected = true;
                } catch (UnknownHostException e) {
                    connected = false;
                    reachable = false;
                    e.printStackTrace();
                    // Both failure kinds clear connected and reachable and keep the exception text
                    // in errorMessage.
                    errorMessage = "UnknownHostException: " + e.toString();
                    Log.e("Exception", "UnknownHostException: " + e.getMessage());
                } catch (IOException e) {
                    connected = false;
                    reachable = false;
                    e.printStackTrace();
                    errorMessage = "IOException: " + e.toString();
                    Log.e("Exception", "IOException: " + e.getMessage());
                }
            } finally {
            }
            return socket;
        }

        public void setHost(String host) {
            this.host = host;
            this.port = 9100;
        }

        /**
         * printBill passes the fragment's printWriter, which onPrinterConnected took from this
         * task, so every line goes to the same connection. Null text is skipped.
         */
        public void writeLine(String s, PrintWriter writer) {
            if (s != null) {
                // Android refuses socket use on the UI thread.
                NetworkUtil.sendOffMainThread(s, writer);
            }
        }

        protected void handleConnection(Socket result) {
            // The progress dialog is closed first in every outcome. A socket means success; null,
            // or any exception thrown by the success callback, is reported through onPrinterError.
            dismissProgressDialog();
            try {
                if (result != null) {
                    onPrinterConnected(errorMessage, socket, host,port,writer);
                } else {
                    onPrinterError(errorMessage);
                }

            } catch (Exception testException) {
                onPrinterError(errorMessage);
            }
        }

        @Override
        protected Socket doInBackground(Void... params) {
            return connectSocket(params);
        }

        @Override
        protected void onPostExecute(Socket result) {
            handleConnection(result);
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog before the background connect begins.
            showProgress("Please wait...");
            super.onPreExecute();
        }
    }

    /**
     * Right-aligns to exactly six characters: "0902" becomes two spaces plus "0902", and
     * "09021090" is cut to "090210".
     */
    public String padHsn(String s) {

        int length = s.length();
        if(length >= 6) {
            s = s.substring(0, 6);
        } else {
            int spaces = 6 - s.length();
            for(int i=0; i<spaces; i++) {
                s = " " + s;
            }
        }
        return s;
    }

    /**
     * Parse Qty for display
     */
    public String padQuantity(String s) {

        // Right-aligns to at least three characters: "2" becomes "  2", while "1200" is left whole
        // and widens the row.
        int length = s.length();
        if(length < 3) {
            int spaces = 3 - s.length();
            for(int i=0; i<spaces; i++) {
                s = " " + s;
            }
        }
        return s;
    }

    /**
     * Parse price for display
     */
    public String padPrice(String s) {
        // Right-aligns to at least eight characters, so "240.00" becomes "  240.00".
        int length = s.length();
        if(length < 8) {
            int spaces = 8 - s.length();
            for(int i=0; i<spaces; i++) {
                s = " " + s;
            }
        }
        return s;
    }

    /**
     * Show customer details while check out
     */
    public void showCustomerDetails(String action) {
        // Two modes share one dialog. "start" shows only the phone field, and its button just
        // stores customerPhone. In "end" mode the phone is prefilled when known. Any action other
        // than "start" makes the button save the sale and print, or show "Printer not connected."
        // when there is no printer task. Name, cash and biller fields are hidden in both known
        // modes, so their values come from hidden inputs.
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // The keyboard stays hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setContentView(R.layout.popup_customerdetails);

        LayoutParams params = new LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = DisplayConfig.screenWidth / 2;
        params.height = LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText etName = (EditText)dialog.findViewById(R.id.etCustomerName);
        final EditText etPhone = (EditText)dialog.findViewById(R.id.etCustomerPhone);
        final EditText etCash = (EditText)dialog.findViewById(R.id.etCashTendered);
        final EditText etBiller = (EditText)dialog.findViewById(R.id.etBillerName);
        final Button printButton = (Button)dialog.findViewById(R.id.btnPrint);
        final Button cancelButton = (Button)dialog.findViewById(R.id.btnCancel);

        if(action != null && action.equalsIgnoreCase("start")) {
            etName.setVisibility(View.GONE);
            etCash.setVisibility(View.GONE);
            etBiller.setVisibility(View.GONE);
            printButton.setText("Submit");
        } else if(action != null && action.equalsIgnoreCase("end")) {
            etName.setVisibility(View.GONE);
            etCash.setVisibility(View.GONE);
            etBiller.setVisibility(View.GONE);
            if(!customerPhone.equalsIgnoreCase("")) {
                etPhone.setText(customerPhone);
            }
        }

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(action != null && action.equalsIgnoreCase("start")) {
                    customerPhone = etPhone.getText().toString();
                } else {
                    customerPhone = etPhone.getText().toString();
                    // The phone is stored before the printer check, so it is kept even when
                    // printing is refused.
                    if (printerTask == null){
                        showAlertDialog(l(),"Alert!","Printer not connected.","Ok","","");
                        return;
                    }
                    customerName = etName.getText().toString();
                    customerPhone = etPhone.getText().toString();
                    billerName = etBiller.getText().toString();
                    if (!etCash.getText().toString().equalsIgnoreCase("")){
                        // Cash tendered is parsed only when its field has text.
                        cashTendered=Double.parseDouble(etCash.getText().toString());
                    }
                    // Generate the bill number and save the sale with its items
                    billNumber = DateUtils.currentTimestampId();
                    // The sale is saved before printBill because printBill empties the cart and
                    // zeroes the totals this call reads. It runs on the thread that handled the
                    // click.
                    new PosDataAccess().insertSale(billNumber, billNumber, customerName, customerPhone, ""+totalAmount, ""+savings, ""+totalAmount, scannedItems, scannedItems.size(), totalQty, discountAmount, subTotal);
                    printBill();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * recalculate total amount
     */
    public void recalculateTotals() {
        // Rebuilds all three totals from zero on each call from the current cart, so a coupon
        // reduction made earlier to totalAmount is replaced by the plain sum. Example: 2 at 100.0
        // and 1 at 50.5 give quantity 3, items 2 and a total shown as "  250.50".
        totalQty=0;
        totalAmount=0.0;
        savings=0.0;
        for (int i=0;i<scannedItems.size();i++){
            totalQty+=scannedItems.get(i).quantity;
            // savings and sellingPrice are parsed on every pass, so each entry must hold numeric
            // text for both.
            savings+= Double.parseDouble(scannedItems.get(i).savings);
            totalAmount+=scannedItems.get(i).quantity* Double.parseDouble(scannedItems.get(i).sellingPrice);
        }

        totalView.setText("  "+String.format("%.2f",totalAmount));
        totalItemsView.setText("  "+ scannedItems.size());
        totalQtyView.setText("  "+ totalQty);
    }
    /**
     * Scanned Items Adapter
     */
    public class ItemAdapter extends BaseAdapter {

        /**
         * Holds the same list object it was built with, scannedItems, so deletes and quantity
         * changes made here change the cart directly.
         */
        private LayoutInflater inflater;
        private ArrayList<Product2> items;

        public ItemAdapter(Context context,ArrayList<Product2> items){
            this.items=items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reports 0 instead of failing when the list is missing.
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

            // Reuses a recycled row view when one is given, then rebinds every field and listener
            // for the current position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem, parent, false);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.ivImage);
            ImageView delete=(ImageView)convertView.findViewById(R.id.ivDelete);
            ImageView plus=(ImageView)convertView.findViewById(R.id.ivPlus);
            ImageView minus=(ImageView)convertView.findViewById(R.id.ivMinus);
            final TextView itemName=(TextView)convertView.findViewById(R.id.tvItemName);
            final TextView qty=(TextView)convertView.findViewById(R.id.tvQty);
            final TextView price=(TextView)convertView.findViewById(R.id.tvPrice);
            final TextView discount=(TextView)convertView.findViewById(R.id.tvDisAmount);
            final TextView hsn = (TextView)convertView.findViewById(R.id.tvHsnCode);
            final TextView cgst = (TextView)convertView.findViewById(R.id.tvCGst);
            final TextView sgst = (TextView)convertView.findViewById(R.id.tvSGst);
            final TextView mrp = (TextView)convertView.findViewById(R.id.tvMrp);

            try {

                itemName.setText(items.get(position).name);
                price.setText(items.get(position).sellingPrice);
                qty.setText(items.get(position).quantity +"");
                hsn.setText(items.get(position).hsnCode);
                cgst.setText(items.get(position).cgst);
                sgst.setText(items.get(position).sgst);
                mrp.setText(items.get(position).mrp);

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the adapter's list and this row's position to the confirmation
                        // dialog.
                        showDeleteItemDialog(items,position);
                    }
                });

                plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the current quantity from the row's text, adds one, writes it to
                        // the item and the row, then recomputes totals.
                        items.get(position).quantity = (Integer.parseInt(qty.getText().toString()) + 1);
                        qty.setText(items.get(position).quantity + "");
                        recalculateTotals();
                        notifyDataSetChanged();
                    }
                });

                minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Quantity stops at 1; removing the item is done through the delete
                        // button.
                        if (Integer.parseInt(qty.getText().toString()) > 1){
                            items.get(position).quantity = (Integer.parseInt(qty.getText().toString()) - 1);
                            qty.setText(items.get(position).quantity+"");
                        }

                        recalculateTotals();
                        notifyDataSetChanged();
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }
            return convertView;
        }
    }

    public void switchFlashlight(View view) {
    }

    @Override
    public void t() {
        super.t();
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

    @Override
    public void v() {
        super.v();
        scannerView.b();
        // Closes the printer connection and drops the task so a later print does not use a stale
        // socket.
        if(printerTask != null) {
            try {
                printerTask.stopConnection();
                printerTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showProgress(final String message) {
        // Posted through runOnUiThread with an empty title, so it can be called from any thread.
        l().runOnUiThread(new ProgressRunnable(message, ""));
    }

    public void searchBarcode(final String barcode){

        // Looks up a given code the same way as the barcode entry dialog: one match is added,
        // several open the picker, none shows a toast. A null code does nothing.
        if(barcode != null) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Product2> products = new PosDataAccess().getProductByCode(barcode);
                l().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (products != null && products.size() > 0) {
                            if (products.size() == 1) {
                                addScannedItem(products.get(0));
                            } else {
                                showProductSearch(products);
                            }
                        }
                        else Toast.makeText(l(),"Invalid Barcode Scan",Toast.LENGTH_SHORT).show();

                    }
                });
            }
        }).start();
    }
}
}
