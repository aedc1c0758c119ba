/*
 * Runs one billing tab of a point-of-sale screen: scanned or typed codes add products to a bill,
 * the bill is totalled, an optional promo comes off, a payment method is chosen, and a receipt
 * goes over a socket to a network printer. Product and promo lookups use PosDataAccess on new
 * threads, and results come back through runOnUiThread before any list or view changes. Fields
 * such as scannedItems, totalAmount, discount, printerConnection and printWriter carry state from
 * one dialog to the next. Checkout runs in this order: coupon dialog, payment dialog,
 * PrinterConnection task, the "end" customer dialog, then insertSale and printBill, which resets
 * the bill.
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
import android.support.v4.app.g;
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
 * Registered as the result handler of its own ZXingScannerView through the a_2 interface, so
 * decoded scans arrive in a(n). ItemAdapter, ProgressRunnable and PrinterConnection are inner
 * classes, so they read and write this instance's fields and call its methods directly.
 */
public class ScannerFragment3 extends g implements ZXingScannerView.a_2 {

    /**
     * Static, so it is shared by every instance of this class, and each built view overwrites it
     * with its own search box.
     */
    public static EditText searchEditText;
    /**
     * Assigned in the view-building method and again in restartScanner; the overrides t, u and v
     * all call into it.
     */
    public ZXingScannerView scannerView;
    /**
     * Line items of the current bill. ItemAdapter keeps this same list object, so rows deleted or
     * re-quantified through it change the bill directly. printBill clears it after a receipt is
     * sent.
     */
    public ArrayList<Product2> scannedItems = null;
    /**
     * Host given to PrinterConnection on a Print Bill press. It is only set here, and the port is
     * fixed inside PrinterConnection.
     */
    String printerAddress = "10.0.0.254";
    /**
     * Created on a Print Bill press; showPrinterError, the back handler and v set it back to null.
     * The "end" customer dialog records and prints the sale only while it is non-null.
     */
    PrinterConnection printerConnection = null;
    private String printerName = "";
    /**
     * Sum of quantity times MRP, built up row by row inside printBill and zeroed at its end.
     */
    private double subTotal = 0.0;
    private double tax = 0.0;
    /**
     * Bill-level promo amount set by the coupon dialog's Next button. It is printed in the totals
     * block and passed to insertSale, then zeroed by printBill; item-level promo savings are not
     * part of it.
     */
    private double discount = 0.0;
    /**
     * Set by recalcTotals to the sum of quantity times price, then lowered by the coupon dialog.
     * Any recalcTotals call between the coupon step and printing rebuilds it from item prices
     * alone and so drops the bill-level discount.
     */
    private double totalAmount = 0.0;
    /**
     * Read from the end dialog's cash field, and only when that field is not empty.
     */
    private double cashTendered = 0.0;
    /**
     * Cash received minus totalAmount, worked out in the payment dialog; a negative value keeps
     * the dialog on its Submit stage.
     */
    private double balanceAmount = 0.0;
    /**
     * Sum of all item quantities, rebuilt by recalcTotals and printed as the total quantity.
     */
    int totalQuantity = 0;
    /**
     * Sum of every item's itemDiscount, rebuilt by recalcTotals and passed to insertSale.
     */
    double totalItemDiscount = 0.0;
    private String customerName = "";
    /**
     * Kept across bills because printBill does not clear it, so the next end dialog prefills the
     * last phone number.
     */
    private String customerPhone = "";
    private String customerState = "Karnataka";
    /**
     * Set from DateUtils.currentTimestampId just before insertSale, used for both ids passed there
     * and printed on the receipt, then cleared by printBill.
     */
    private String billNumber = "";
    private String billerName = "";
    /**
     * Bill-level promos eligible for the current total. Background threads in loadProducts and the
     * checkout handler replace the whole list object, and the coupon dialog indexes into whichever
     * list is current.
     */
    private ArrayList<Promo> promoCodes = new ArrayList<>();
    /**
     * Zero means no promo has been picked. The coupon dialog's Next button needs a value above
     * zero, and showCouponCodes resets it to zero each time it opens.
     */
    private int selectedPromoId = 0;
    /**
     * Position of the picked promo in promoCodes; Next reads the promo's type, value, minimum and
     * cap through it.
     */
    private int selectedPromoIndex = 0;
    /**
     * Per-add flags, reset at the start of each add. duplicateScanned turns true when an earlier
     * entry for the same product is replaced, and that triggers the already-scanned alert.
     */
    private boolean itemAdded = false;
    private boolean duplicateScanned = false;
    private boolean scanPending = false;
    private boolean scanLocked = false;
    /**
     * Payment method from the last option row tapped in the payment dialog. Each row's handler
     * sets its own flag and clears the other three, so at most one is true.
     */
    boolean cashSelected = false;
    boolean cardSelected = false;
    boolean debitSelected = false;
    boolean paytmSelected = false;
    private RelativeLayout rootLayout, backLayout;
    private Preferences preferences;
    /**
     * Product catalogue matched against scanned barcodes. loadProducts empties it and a background
     * thread later swaps in a new list, so a scan that arrives before the load finishes finds no
     * match.
     */
    private ArrayList<Product2> allProducts;
    private ListView itemsList;
    private TextView noDataText, totalText, checkOutText, totalItemsText, totalQtyText;
    private ImageView deleteTabView;
    private Button scanQrButton, flashlightButton, enterCodeButton;
    private ProgressDialog progressDialog;
    /**
     * Rebuilt on scannedItems after every add; delete and quantity changes call
     * notifyDataSetChanged on the existing adapter instead.
     */
    private ItemAdapter itemsAdapter;
    /**
     * Writer for the printer socket, handed over from PrinterConnection in onPrinterConnected;
     * printBill sends every receipt line through it.
     */
    private PrintWriter printWriter;
    private Socket printerSocket;

    /**
     * Adds a product chosen by typed code or from the product list. Unlike the scanner path, it
     * keeps the passed object itself rather than a copy, so a promo price written below changes
     * that object. The promo lookup runs on a new thread, and all list and view work is posted
     * back to the UI thread.
     */
    private void addScannedItem(Product2 item) {
        duplicateScanned = false;
        itemAdded = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; the lookup key is whatever promoId the product row
                // carries.
                Promo promo = new PosDataAccess().getPromo(item.promoId);

                l().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A promo applies only when its status is "N". Type "Y" is a flat amount
                        // off MRP and type "N" a percentage of MRP: with MRP "200" and value "10",
                        // "Y" gives discount 10 and price 190, while "N" gives discount 20 and
                        // price 180. A matching promo of any other type leaves both at 0.0, which
                        // sets the price to "0.0".
                        if (promo != null && promo.status.equalsIgnoreCase("N")) {
                            double discount = 0.0, netPrice = 0.0;
                            if (promo.discountType.equalsIgnoreCase("Y")) {
                                discount = StringUtils.toDouble(promo.value);
                                netPrice = StringUtils.toDouble(item.mrp) - StringUtils.toDouble(promo.value);
                            } else if (promo.discountType.equalsIgnoreCase("N")) {
                                discount = StringUtils.toDouble(item.mrp) * (StringUtils.toDouble(promo.value) / 100);
                                netPrice = StringUtils.toDouble(item.mrp) - (StringUtils.toDouble(item.mrp) * (StringUtils.toDouble(promo.value) / 100));
                            }
                            // Stored back as strings because recalcTotals and printBill parse
                            // price and discount from strings.
                            item.price = "" + netPrice;
                            item.discount = "" + discount;
                        }

                        // Duplicates are matched by id here. An earlier entry with the same id is
                        // removed, so its quantity changes are dropped, and the new object is
                        // appended at the end of the list.
                        if (scannedItems.size() > 0) {
                            for (int x = 0; x < scannedItems.size(); x++) {
                                if (scannedItems.get(x).id == item.id) {
                                    itemAdded = true;
                                    duplicateScanned = true;
                                    scannedItems.remove(x);
                                }
                            }
                        }

                        scannedItems.add(item);

                        if (duplicateScanned) {
                            showAlert(l(), "Alert!", "This item is already scanned.", "Ok", "", "");
                        }

                        // A new ItemAdapter is set on every add, then recalcTotals refreshes the
                        // total, item count and quantity labels.
                        if (scannedItems.size() > 0) {
                            itemsList.setVisibility(View.VISIBLE);
                            noDataText.setVisibility(View.GONE);
                            itemsAdapter = new ItemAdapter(l(), scannedItems);
                            itemsList.setAdapter(itemsAdapter);
                            recalcTotals();
                        } else {
                            totalText.setText("  " + String.format("%.2f", totalAmount));
                            itemsList.setVisibility(View.GONE);
                            noDataText.setVisibility(View.VISIBLE);
                        }

                        if (!itemAdded) {
                            Toast.makeText(l(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Clears both lists on the calling thread, then fills them from PosDataAccess on a new thread
     * by assigning new list objects to the fields rather than adding into the cleared ones.
     * promoCodes is fetched with the totalAmount of that moment, which is 0.0 when called from the
     * view-building method; checkout fetches it again with the real total.
     */
    private void loadProducts() {
        allProducts.clear();
        promoCodes.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                allProducts = new PosDataAccess().getProductsWithItems();

                promoCodes = new PosDataAccess().getEligiblePromos(totalAmount);
            }
        }).start();
    }

    /**
     * The flashlight button is hidden on devices that report no camera-flash feature through
     * PackageManager.
     */
    private boolean hasFlashlight() {
        return l().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Builds the scanner screen: inflates the layout, registers this object as scan handler,
     * starts the catalogue load, looks up the views, wires the back, checkout, delete-tab and
     * enter-code controls, and opens the "start" customer dialog before returning the root view.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.scanner_layout, null);
        scannerView = (ZXingScannerView) rootLayout.findViewById(R.id.zsvScanner);
        // Makes this object's a(n) the receiver of decoded scan results.
        scannerView.setResultHandler(this);
        scannerView.a();

        // allProducts must exist before loadProducts, which calls clear on it first; scannedItems
        // must exist before any scan result or add reaches it.
        allProducts = new ArrayList<>();
        scannedItems = new ArrayList<>();
        preferences = new Preferences(l());
        loadProducts();

        itemsList = (ListView) rootLayout.findViewById(R.id.lvItemsList);
        scanQrButton = (Button) rootLayout.findViewById(R.id.btnScanQR);
        searchEditText = (EditText) rootLayout.findViewById(R.id.etSearch);
        noDataText = (TextView) rootLayout.findViewById(R.id.tvNodata);
        checkOutText = (TextView) rootLayout.findViewById(R.id.tvCheckOut);
        totalText = (TextView) rootLayout.findViewById(R.id.tvTotal);
        totalItemsText = (TextView) rootLayout.findViewById(R.id.tvTotalItems);
        totalQtyText = (TextView) rootLayout.findViewById(R.id.tvTotalQty);
        flashlightButton = (Button) rootLayout.findViewById(R.id.switch_flashlight);
        enterCodeButton = (Button) rootLayout.findViewById(R.id.btnEnterCode);
        deleteTabView = (ImageView) rootLayout.findViewById(R.id.ivDeleteTab);
        backLayout = (RelativeLayout) rootLayout.findViewById(R.id.rlBack);

        if (!hasFlashlight()) {
            flashlightButton.setVisibility(View.GONE);
        }

        // Shows "0.0" at first because totalAmount starts at zero; later updates use two decimals
        // with leading spaces.
        totalText.setText("" + totalAmount);

        // Closes any open printer connection, then builds an intent for OptionsActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an OptionsActivity already on the
        // back stack, and passes it to a.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (printerConnection != null) {
                    try {
                        printerConnection.close();
                        printerConnection = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(l(), OptionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                a(intent);
            }
        });

        // Reloads the promos eligible for the current totalAmount on a new thread, then on the UI
        // thread: an empty bill gets an alert, a bill with eligible promos goes to the coupon
        // dialog, and any other bill goes straight to payment options.
        checkOutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promoCodes.clear();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        promoCodes = new PosDataAccess().getEligiblePromos(totalAmount);

                        l().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (scannedItems != null && scannedItems.size() > 0) {
                                    // A null result from getEligiblePromos is treated the same as
                                    // an empty list.
                                    if (promoCodes != null && promoCodes.size() > 0) {
                                        showCouponCodes();
                                    } else
                                        showPaymentOptions();
                                } else {
                                    showAlert(l(), "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        // With exactly one tab open, leaving means going to OptionsActivity and finishing the tab
        // activity; with more tabs only the current tab is removed.
        deleteTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((ActivityDynamicTabs) l()).tabsAdapter.getCount() > 0 && ((ActivityDynamicTabs) l()).tabsAdapter.getCount() == 1) {
                    Intent intent = new Intent(l(), OptionsActivity.class);
                    a(intent);
                    l().finish();
                } else {
                    ((ActivityDynamicTabs) l()).removeCurrentTab();
                }
            }
        });

        // The "start" dialog asks only for a phone number and keeps it in customerPhone until the
        // end of the sale.
        showCustomerDetails("start");

        enterCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBarcodeEntry();
            }
        });

        // -1 is MATCH_PARENT for both width and height, so the root fills its parent.
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        return rootLayout;
    }

    /**
     * Pads s with trailing spaces to exactly n characters, or cuts it to its first n:
     * padRight("Tea", 5) gives "Tea  " and padRight("Masala chai", 5) gives "Masal". Receipt
     * columns rely on this fixed width to stay aligned.
     */
    public String padRight(String s, int n) {
        if (s.length() >= n) {
            s = s.substring(0, n);
            return s;
        } else {
            int diff = n - s.length();
            for (int i = 0; i < diff; i++) {
                s += " ";
            }
            return s;
        }
    }

    /**
     * Shows a non-cancelable message dialog at half the screen width; an empty button label hides
     * that button. The only action string acted on is "printsuccess", which makes OK leave the
     * finished tab; any other action just dismisses.
     */
    public void showAlert(Context context, String title, String desc,
                          String positiveButton, String negativeButton, final String action) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Colour 0 is fully transparent, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // Half of DisplayConfig.screenWidth, e.g. 1280 gives a width of 640; the same sizing is
        // used by every dialog here.
        layoutParams.width = DisplayConfig.screenWidth / 2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView titleTv = (TextView) dialog.findViewById(R.id.tvTitle);
        titleTv.setText(title);
        TextView desctv = (TextView) dialog.findViewById(R.id.tvDesc);
        desctv.setText(desc);
        TextView ok = (TextView) dialog.findViewById(R.id.tvOk);
        final TextView cancel = (TextView) dialog.findViewById(R.id.tvCancel);

        if (!positiveButton.equalsIgnoreCase("")) {
            ok.setVisibility(View.VISIBLE);
            ok.setText(positiveButton);
        } else {
            ok.setVisibility(View.GONE);
        }
        if (!negativeButton.equalsIgnoreCase("")) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(negativeButton);
        } else {
            cancel.setVisibility(View.GONE);
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With one tab left, goes back to OptionsActivity and finishes the tab activity;
                // with more, removes the view at the pager's current index from tabLayout.
                if (action.equalsIgnoreCase("printsuccess")) {
                    if (((ActivityDynamicTabs) l()).tabsAdapter.getCount() > 0 && ((ActivityDynamicTabs) l()).tabsAdapter.getCount() == 1) {
                        Intent intent = new Intent(l(), OptionsActivity.class);
                        a(intent);
                        l().finish();
                    } else {
                        ((ActivityDynamicTabs) l()).tabLayout.removeViewAt(((ActivityDynamicTabs) l()).viewPager.getCurrentItem());
                    }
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

        if (!dialog.isShowing())
            dialog.show();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        d(true);
    }

    /**
     * Handles a decoded scan. The text from result.a() is compared, ignoring case, with each
     * catalogue barcode; on the first match a new Product2 is filled from the catalogue entry and
     * added the same way as in addScannedItem. A barcode with no match changes nothing and shows
     * no message.
     */
    @Override
    public void a(n result) {
        Log.e("handler", result.a());
        Log.e("handler", result.d().toString());

        scannerView.a(this);

        for (int i = 0; i < allProducts.size(); i++) {
            if (allProducts.get(i).barcode.equalsIgnoreCase(result.a())) {
                itemAdded = true;
                duplicateScanned = false;
                // A fresh copy, so a promo price applied below never changes the catalogue entry
                // in allProducts, and a later scan of the same barcode starts again from catalogue
                // prices.
                final Product2 item = new Product2();
                item.name = allProducts.get(i).name;
                item.hsnCode = allProducts.get(i).hsnCode;
                item.price = allProducts.get(i).price;
                item.mrp = allProducts.get(i).mrp;
                item.id = allProducts.get(i).id;
                item.itemDiscount = allProducts.get(i).itemDiscount;
                item.category = allProducts.get(i).category;
                item.barcode = allProducts.get(i).barcode;
                item.brand = allProducts.get(i).brand;
                item.code = allProducts.get(i).code;
                item.cgst = allProducts.get(i).cgst;
                item.sgst = allProducts.get(i).sgst;
                item.igst = allProducts.get(i).igst;
                item.promoId = allProducts.get(i).promoId;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Promo promo = new PosDataAccess().getPromo(item.promoId);
                        l().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same promo rule as addScannedItem: with MRP "50" and a
                                // percentage promo of value "20", the discount is 10 and the price
                                // 40.
                                if (promo != null && promo.status.equalsIgnoreCase("N")) {
                                    double discount = 0.0, netPrice = 0.0;
                                    if (promo.discountType.equalsIgnoreCase("Y")) {
                                        discount = StringUtils.toDouble(promo.value);
                                        netPrice = StringUtils.toDouble(item.mrp) - StringUtils.toDouble(promo.value);
                                    } else if (promo.discountType.equalsIgnoreCase("N")) {
                                        discount = StringUtils.toDouble(item.mrp) * (StringUtils.toDouble(promo.value) / 100);
                                        netPrice = StringUtils.toDouble(item.mrp) - (StringUtils.toDouble(item.mrp) * (StringUtils.toDouble(promo.value) / 100));
                                    }
                                    item.price = "" + netPrice;
                                    item.discount = "" + discount;
                                }

                                // Duplicates are matched by barcode, ignoring case, rather than by
                                // id; the replaced entry's quantity changes are lost.
                                if (scannedItems.size() > 0) {
                                    for (int x = 0; x < scannedItems.size(); x++) {
                                        if (scannedItems.get(x).barcode.equalsIgnoreCase(item.barcode)) {
                                            itemAdded = true;
                                            duplicateScanned = true;
                                            scannedItems.remove(x);
                                        }
                                    }
                                }

                                scannedItems.add(item);

                                if (duplicateScanned) {
                                    showAlert(l(), "Alert!", "This item is already scanned.", "Ok", "", "");
                                }

                                if (scannedItems.size() > 0) {
                                    itemsList.setVisibility(View.VISIBLE);
                                    noDataText.setVisibility(View.GONE);
                                    itemsAdapter = new ItemAdapter(l(), scannedItems);
                                    itemsList.setAdapter(itemsAdapter);
                                    recalcTotals();
                                } else {
                                    totalText.setText("  " + String.format("%.2f", totalAmount));
                                    itemsList.setVisibility(View.GONE);
                                    noDataText.setVisibility(View.VISIBLE);
                                }

                                if (!itemAdded) {
                                    Toast.makeText(l(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();

                // Stops after the first catalogue match, so a barcode shared by several products
                // adds only the first one.
                break;
            }
        }
    }

    /**
     * Receives the host, socket and writer from PrinterConnection; printBill later writes every
     * line through the stored writer.
     */
    public void onPrinterConnected(String error, Socket twoWaySocket, String host, int port, PrintWriter outWriter) {
        printerName = host;
        printWriter = outWriter;
        printerSocket = twoWaySocket;

        Log.i("PrintWriter", "" + outWriter);
        Log.i("SocketOut", twoWaySocket + "'");
        showCustomerDetails("end");
    }

    /**
     * Lists several products that share a typed code. The search field and close control are
     * hidden, so the dialog closes by back press or by picking a row; picking passes that row's
     * own object to addScannedItem.
     */
    public void showProductSearch(final ArrayList<Product2> items) {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_productssearch);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth / 2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView list = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView headerTV = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText searchText = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);

        searchLayout.setVisibility(View.VISIBLE);

        list.setAdapter(new ProductSelectAdapter(l(), items));

        searchText.setVisibility(View.GONE);
        closeLayout.setVisibility(View.GONE);

        searchText.setHint(m().getString(R.string.text_searchproduct));
        headerTV.setText(m().getString(R.string.text_selectproduct));

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText.setText("");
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
     * Asks before removing a row. YES removes position from items, which is the same list as
     * scannedItems because the adapter was built on it, then refreshes totals and rows and
     * switches to the empty view once the last row is gone.
     */
    public void confirmDelete(final ArrayList<Product2> items, final int position) {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth / 2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView headerText = (TextView) dialog.findViewById(R.id.tvTitle);
        headerText.setText("Alert!");
        TextView descriptionText = (TextView) dialog.findViewById(R.id.tvDesc);
        descriptionText.setText("Are you sure,you want to delete this item?");
        TextView ok = (TextView) dialog.findViewById(R.id.tvOk);
        final TextView cancel = (TextView) dialog.findViewById(R.id.tvCancel);

        cancel.setText("NO");
        ok.setText("YES");

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Removal comes before recalcTotals so the new totals leave out the deleted row.
                items.remove(position);

                recalcTotals();

                itemsAdapter.notifyDataSetChanged();

                if (items.size() == 0) {
                    itemsList.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    itemsList.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);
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
     * Lets the cashier pick one promo; the pick writes its name into the given view and stores its
     * id and index for the coupon dialog. Unlike the product list, a touch outside also closes it.
     */
    public void showPromoPicker(final ArrayList<Promo> items, final TextView view) {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_productssearch);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth / 2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView list = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView headerTV = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText searchText = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);

        searchLayout.setVisibility(View.VISIBLE);

        list.setAdapter(new SelectableProductAdapter(l(), items));

        searchText.setVisibility(View.GONE);

        searchText.setHint(m().getString(R.string.text_searchproduct));
        headerTV.setText(m().getString(R.string.text_selectproduct));

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText.setText("");
                dialog.dismiss();
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                view.setText(items.get(position).name);
                selectedPromoId = items.get(position).id;
                // An index into items; the coupon dialog reads promoCodes with it, which is the
                // same list in this file's only call.
                selectedPromoIndex = position;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Writes the receipt line by line through printerConnection.writeText and printWriter: header,
     * customer block, one group of lines per item, totals, total amount, user name and footer,
     * then reports the outcome and resets the bill. In this file it is only called from the end
     * dialog once printerConnection is non-null.
     */
    public void printBill() {
        if (printerConnection == null) {
            showAlert(l(), "Alert!", "Printing done Successful.", "Ok", "", "");
        } else {
            String newLine = new String(new byte[]{10, 10});

            String controlBytes = new String(new byte[]{8, 3, 6});
            new String(new byte[]{1});
            new String(new byte[]{2});

            printerConnection.writeText(controlBytes, printWriter);
            printerConnection.writeText("             Sunrise General Store             \n        12,Example Street, Sample Area,        \n             SAMPLE CITY - 000000              ", printWriter);
            printerConnection.writeText(newLine, printWriter);
            printerConnection.writeText("GSTIN: 00AAAAA0000A0Z0           PH #0000000000", printWriter);
            printerConnection.writeText(newLine, printWriter);
            printerConnection.writeText("                    Invoice                    ", printWriter);
            printerConnection.writeText("-----------------------------------------------\n", printWriter);
            // Name, phone and state are padded or cut to 14 characters and the bill number to 13,
            // keeping the right-hand column aligned; date and time come from DateUtils when the
            // receipt is written.
            String customerDetailstext = "Name  : " + padRight(customerName, 14) + " Bill No : " + padRight(billNumber, 13) + "\n"
                    + "Mobile: " + padRight(customerPhone, 14) + " Date    : " + DateUtils.currentDate() + "\n"
                    + "Add   : " + padRight(customerState, 14) + " Time    : " + DateUtils.currentHourMinute() + "\n";
            printerConnection.writeText(customerDetailstext, printWriter);

            printerConnection.writeText("-----------------------------------------------\n", printWriter);
            printerConnection.writeText("      ITEM           HSN  QTY   RATE    AMOUNT\n", printWriter);
            printerConnection.writeText("-----------------------------------------------\n", printWriter);

            // subTotal grows by quantity times MRP for each row, so after the loop it holds the
            // pre-promo value of the bill: rows of 2 x 100 and 1 x 50 give 250. MRP goes through
            // Double.parseDouble, so non-numeric text throws.
            for (int i = 0; i < scannedItems.size(); i++) {
                String textToprint = "";
                subTotal += scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).mrp);
                // Rows with a positive discount print an amount net of it plus a Discount line:
                // quantity 2, MRP "100" and discount "10" print rate 100.00 and amount 180.00. An
                // empty or zero discount prints quantity times MRP.
                if (!scannedItems.get(i).discount.equalsIgnoreCase("") && StringUtils.toDouble(scannedItems.get(i).discount) > 0) {
                    // Item row: name padded to 17, HSN right-aligned in 6, quantity right-aligned
                    // in 3, rate and amount right-aligned in 8, one space apart. In the tax lines
                    // the last column is MRP times the rate over 100, e.g. 9.0 for MRP 100 and
                    // sgst "9".
                    textToprint = padRight(scannedItems.get(i).name, 17) + " "
                            + padToSix(scannedItems.get(i).hsnCode) + " "
                            + padToThree("" + scannedItems.get(i).quantity) + " "
                            + padToEight(String.format("%.2f", Double.parseDouble(scannedItems.get(i).mrp))) + " "
                            + padToEight(String.format("%.2f", (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).mrp)) - (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).discount)))) + "\n"
                            + "SGST      : " + padRight(scannedItems.get(i).sgst + "%", 5) + "    "
                            + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100))), 8) + "    "
                            + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100)), 8) + "\n"
                            + "CGST      : " + padRight(scannedItems.get(i).cgst + "%", 5) + "    "
                            + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100))), 8) + "    "
                            + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).cgst) / 100)), 8) + "\n"
                            + "Discount  : " + padRight(scannedItems.get(i).discount, 5) +"\n";
                } else {
                    textToprint = padRight(scannedItems.get(i).name, 17) + " "
                            + padToSix(scannedItems.get(i).hsnCode) + " "
                            + padToThree("" + scannedItems.get(i).quantity) + " "
                            + padToEight(String.format("%.2f", Double.parseDouble(scannedItems.get(i).mrp))) + " "
                            + padToEight(String.format("%.2f", scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).mrp))) + "\n"
                            + "SGST      : " + padRight(scannedItems.get(i).sgst + "%", 5) + "    "
                            + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100))), 8) + "    "
                            + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100)), 8) + "\n"
                            + "CGST      : " + padRight(scannedItems.get(i).cgst + "%", 5) + "    "
                            + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).sgst) / 100))), 8) + "    "
                            + padRight("" + (StringUtils.toDouble(scannedItems.get(i).mrp) * (StringUtils.toDouble(scannedItems.get(i).cgst) / 100)), 8) + "\n";
                }

                printerConnection.writeText(textToprint, printWriter);
            }
            printerConnection.writeText("-----------------------------------------------\n", printWriter);

            // Discount in this block is the bill-level promo from the coupon dialog, not the item
            // discounts.
            String billNumbertext = "Tot Items : " + padRight("" + scannedItems.size(), 5) + "       " + "SubTotal :    " + String.format("%.2f", subTotal) + "\n"
                    + "Tot Qty   : " + padRight("" + totalQuantity, 5) + "       " + "Discount :    " + String.format("%.2f", discount) + "\n";
            printerConnection.writeText(billNumbertext, printWriter);

            tax = (subTotal / 100) * 18;

            printerConnection.writeText(newLine, printWriter);
            // totalAmount already has the item promos and the bill-level promo set in the coupon
            // dialog taken off.
            String textToPrint = "                 TOTAL AMOUNT (Rs.)  "  + String.format("%.2f", totalAmount) + "\n";
            printerConnection.writeText(textToPrint, printWriter);
            printerConnection.writeText("-----------------------------------------------\n", printWriter);
            String userText = "User Name             : " + preferences.getString(Preferences.KEY_USER_NAME, "") + "\n";
            printerConnection.writeText(userText, printWriter);
            printerConnection.writeText("-----------------------------------------------\n", printWriter);
            printerConnection.writeText("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n", printWriter);
            printerConnection.writeText("           Thank you !! Visit Again !!         ", printWriter);
            printerConnection.writeText(newLine, printWriter);
            printerConnection.writeText(newLine, printWriter);
            printerConnection.writeText(newLine, printWriter);

            // PrintWriter.checkError flushes and reports whether the writer has met an error. Both
            // alerts carry "printsuccess", so OK closes the tab or returns to OptionsActivity
            // either way.
            if (printWriter.checkError()) {
                showAlert(l(), "Alert!", "Printer not connected.", "Ok", "", "printsuccess");
            } else {
                showAlert(l(), "Success!", "Records saved and Printing done successfully.", "Ok", "", "printsuccess");
            }

            // Resets the bill for the next sale; customerName and customerPhone are kept.
            totalAmount = 0.0;
            tax = 0.0;
            discount = 0.0;
            subTotal = 0.0;
            totalQuantity = 0;
            totalItemDiscount = 0.0;
            billNumber = "";
            totalItemsText.setText("0");
            totalQtyText.setText("0");
            totalText.setText("0.0");
            scannedItems.clear();
            itemsList.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the customer-details layout as a single code box: the name field takes the code and
     * the other inputs are hidden. Submit looks the code up on a new thread; one match is added
     * directly, several open the product list, none shows a toast. The dialog closes on Submit
     * whether or not a code was typed.
     */
    public void showBarcodeEntry() {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_customerdetails);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth / 2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText customerNameText = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText customerPhoneText = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        TextView headerText = (TextView) dialog.findViewById(R.id.tvHeadertext);
        EditText cashtenderedText = (EditText) dialog.findViewById(R.id.etCashTendered);
        EditText billerText = (EditText) dialog.findViewById(R.id.etBillerName);
        Button printBtn = (Button) dialog.findViewById(R.id.btnPrint);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btnCancel);

        cancelBtn.setVisibility(View.VISIBLE);
        customerPhoneText.setVisibility(View.GONE);
        cashtenderedText.setVisibility(View.GONE);
        billerText.setVisibility(View.GONE);
        customerNameText.setHint("Enter Barcode");
        headerText.setText("Please enter barcode");
        printBtn.setText("Submit");

        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!customerNameText.getText().toString().equalsIgnoreCase("")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<Product2> list = new PosDataAccess().getProductByCode(customerNameText.getText().toString());
                            l().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (list != null && list.size() > 0) {
                                        if (list.size() == 1)
                                            addScannedItem(list.get(0));
                                        else
                                            showProductSearch(list);
                                    } else {
                                        Toast.makeText(l(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }).start();
                } else {
                    Toast.makeText(l(), "Please enter barcode", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Posts to the UI thread so any thread may call it. Nulling the field makes the next
     * showProgress build a new dialog instead of updating a dismissed one.
     */
    public void dismissProgress() {
        l().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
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
     * Two-stage payment dialog driven by the submit button's own label: "Submit" checks the chosen
     * method and, for cash, the amount received; "Print Bill" starts the printer connection. Each
     * of the four method rows sets its flag and shows either the cash entry or the
     * transaction-number entry.
     */
    public void showPaymentOptions() {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_payment_optons);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth / 2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText cashReceivedText = (EditText) dialog.findViewById(R.id.etCashReceived);
        EditText transactionNumberText = (EditText) dialog.findViewById(R.id.etTransactionNum);
        final TextView billAmount = (TextView) dialog.findViewById(R.id.tvBillAmount);
        final TextView balanceAmountText = (TextView) dialog.findViewById(R.id.tvBalanceAmount);
        final TextView cashGivenText = (TextView) dialog.findViewById(R.id.tvCashGiven);
        TextView headerText = (TextView) dialog.findViewById(R.id.tvHeadertext);

        LinearLayout cashLayout = (LinearLayout) dialog.findViewById(R.id.llCash);
        LinearLayout creditLayout = (LinearLayout) dialog.findViewById(R.id.llCreditCard);
        LinearLayout debitLayout = (LinearLayout) dialog.findViewById(R.id.lldebitCard);
        LinearLayout paytmLayout = (LinearLayout) dialog.findViewById(R.id.llPatym);
        final LinearLayout cashOptionsLayout = (LinearLayout) dialog.findViewById(R.id.llCashOption);
        final LinearLayout billLayout = (LinearLayout) dialog.findViewById(R.id.llBillAmount);
        final LinearLayout balanceLayout = (LinearLayout) dialog.findViewById(R.id.llBalanceAmount);
        final LinearLayout cashGivenLayout = (LinearLayout) dialog.findViewById(R.id.llCashGiven);
        final LinearLayout enterCashLayout = (LinearLayout) dialog.findViewById(R.id.llEnterCash);
        final LinearLayout enterTransactionLayout = (LinearLayout) dialog.findViewById(R.id.llEnterTransNo);
        final LinearLayout paymentLayout = (LinearLayout) dialog.findViewById(R.id.llPaymentOptions);
        final Button submitButton = (Button) dialog.findViewById(R.id.btnSubmit);
        submitButton.setText("Submit");

        // Shows totalAmount at open time, already lowered by any coupon applied before.
        billAmount.setText("" + totalAmount);

        cashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cashSelected = true;
                cardSelected = false;
                debitSelected = false;
                paytmSelected = false;

                paymentLayout.setVisibility(View.GONE);
                cashOptionsLayout.setVisibility(View.VISIBLE);
                enterCashLayout.setVisibility(View.VISIBLE);
                enterTransactionLayout.setVisibility(View.GONE);
                billLayout.setVisibility(View.VISIBLE);
                balanceLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);
            }
        });

        creditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cashSelected = false;
                cardSelected = true;
                debitSelected = false;
                paytmSelected = false;

                paymentLayout.setVisibility(View.GONE);
                cashOptionsLayout.setVisibility(View.VISIBLE);
                enterCashLayout.setVisibility(View.GONE);
                enterTransactionLayout.setVisibility(View.VISIBLE);
                billLayout.setVisibility(View.VISIBLE);
                balanceLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);
            }
        });

        debitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cashSelected = false;
                cardSelected = false;
                debitSelected = true;
                paytmSelected = false;

                paymentLayout.setVisibility(View.GONE);
                cashOptionsLayout.setVisibility(View.VISIBLE);
                enterCashLayout.setVisibility(View.GONE);
                enterTransactionLayout.setVisibility(View.VISIBLE);
                billLayout.setVisibility(View.VISIBLE);
                balanceLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);
            }
        });

        paytmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cashSelected = false;
                cardSelected = false;
                debitSelected = false;
                paytmSelected = true;

                paymentLayout.setVisibility(View.GONE);
                cashOptionsLayout.setVisibility(View.VISIBLE);
                enterCashLayout.setVisibility(View.GONE);
                enterTransactionLayout.setVisibility(View.VISIBLE);
                billLayout.setVisibility(View.VISIBLE);
                balanceLayout.setVisibility(View.GONE);
                cashGivenLayout.setVisibility(View.GONE);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires one of the four method flags to have been set by a row tap.
                if (cashSelected || cardSelected || debitSelected || paytmSelected) {
                    // The label marks the stage; this branch is the second press, after the amount
                    // checks have passed.
                    if (submitButton.getText().toString().equalsIgnoreCase("Print Bill")) {
                        // printerAddress is only set at its declaration, so a connection is
                        // attempted on every press; the payment dialog closes at once while the
                        // task shows its own progress dialog.
                        if (printerAddress != null) {
                            printerConnection = new PrinterConnection(printerAddress, l());
                            printerConnection.setHost(printerAddress);
                            // The stored instance is the one that runs. Its result comes back
                            // through onPostExecute, and on success onPrinterConnected opens the
                            // "end" customer dialog.
                            printerConnection.execute(new Void[0]);
                        }
                        dialog.dismiss();
                    } else {
                        // Card, debit and the fourth method need no amount, so the first press
                        // moves straight to the Print Bill stage with the bill amount shown.
                        if (!cashSelected) {
                            submitButton.setText("Print Bill");
                            cashLayout.setVisibility(View.GONE);
                            cashOptionsLayout.setVisibility(View.VISIBLE);
                            billLayout.setVisibility(View.VISIBLE);
                            balanceLayout.setVisibility(View.GONE);
                            cashGivenLayout.setVisibility(View.GONE);
                            enterCashLayout.setVisibility(View.GONE);
                            enterTransactionLayout.setVisibility(View.GONE);
                            billAmount.setText("" + totalAmount);
                        } else if (cashSelected) {
                            if (!cashReceivedText.getText().toString().equalsIgnoreCase("")) {
                                try {
                                    // Example: 600 received against a 470 total gives a balance of
                                    // 130, shown with the cash given; 400 gives -70 and stays on
                                    // Submit with a toast. Text that is not a number is caught and
                                    // the amount is asked for again.
                                    balanceAmount = Double.parseDouble(cashReceivedText.getText().toString().trim()) - totalAmount;
                                } catch (NumberFormatException e) {
                                    Toast.makeText(l(), "Please enter amount received", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (balanceAmount >= 0) {
                                    submitButton.setText("Print Bill");
                                    cashLayout.setVisibility(View.GONE);
                                    cashOptionsLayout.setVisibility(View.VISIBLE);
                                    billLayout.setVisibility(View.GONE);
                                    balanceLayout.setVisibility(View.VISIBLE);
                                    cashGivenLayout.setVisibility(View.VISIBLE);
                                    cashGivenText.setText("" + cashReceivedText.getText().toString());
                                    enterCashLayout.setVisibility(View.GONE);
                                    enterTransactionLayout.setVisibility(View.GONE);
                                    balanceAmountText.setText("" + balanceAmount);
                                } else {
                                    submitButton.setText("Submit");
                                    Toast.makeText(l(), "Please enter amount greater than bill amount", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(l(), "Please enter amount received", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(l(), "Please select any of the payment options", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Offers bill-level promos before payment. Next applies the picked promo to totalAmount only
     * when the total is strictly above its minimum bill amount, and moves on to payment either
     * way; Skip moves on with no change.
     */
    public void showCouponCodes() {
        // Reset on every opening so Next cannot reuse a pick from an earlier checkout.
        selectedPromoId = 0;
        selectedPromoIndex = 0;
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_couponcodes);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth / 2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button next = (Button) dialog.findViewById(R.id.btnNext);
        Button skip = (Button) dialog.findViewById(R.id.btnSkip);
        final TextView promoNameText = (TextView) dialog.findViewById(R.id.tvPromoName);
        LinearLayout couponsLayout = (LinearLayout) dialog.findViewById(R.id.llCouponCodes);

        couponsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only while promoCodes has entries.
                if (promoCodes.size() > 0)
                    showPromoPicker(promoCodes, promoNameText);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedPromoId > 0) {
                    // A total equal to the minimum does not qualify: with minBillAmount "500",
                    // 500.00 gets no promo and 500.01 does. minBillAmount goes through
                    // Double.parseDouble, so non-numeric text throws.
                    if (totalAmount > Double.parseDouble(promoCodes.get(selectedPromoIndex).minBillAmount)) {
                        if (promoCodes.get(selectedPromoIndex).discountType.equalsIgnoreCase("Y")) {
                            discount = Double.parseDouble(promoCodes.get(selectedPromoIndex).value);
                            // Flat type: value "50" on a total of 470 leaves 420.
                            totalAmount = totalAmount - discount;
                        } else if (promoCodes.get(selectedPromoIndex).discountType.equalsIgnoreCase("N")) {
                            // Percentage type: value "10" on a total of 500 gives 50, and a
                            // maxDiscount of "30" brings it down to 30, leaving 470.
                            discount = totalAmount * (StringUtils.toDouble(promoCodes.get(selectedPromoIndex).value) / 100);

                            // percentage discounts are capped at the promo's maximum
                            if (!(discount <= StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount))) {
                                discount = StringUtils.toDouble(promoCodes.get(selectedPromoIndex).maxDiscount);
                            }
                            totalAmount = totalAmount - discount;
                        }
                    }

                    showPaymentOptions();
                    dialog.dismiss();
                } else {
                    Toast.makeText(l(), "Please select a promo code to proceed further", Toast.LENGTH_SHORT).show();
                }
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showPaymentOptions();
            }
        });

        dialog.show();
    }

    /**
     * Repeats the scanner setup from the view-building method: finds the view again in rootLayout,
     * registers this object as handler and calls a() on it. rootLayout must already be inflated.
     */
    public void restartScanner() {
        scannerView = (ZXingScannerView) rootLayout.findViewById(R.id.zsvScanner);
        scannerView.setResultHandler(this);
        scannerView.a();
    }

    /**
     * Nulling printerConnection makes the end dialog refuse to print and lets the next Print Bill
     * press build a new connection. The alert text is fixed; the error argument is not shown.
     */
    public void showPrinterError(String error) {
        showAlert(l(), "Alert!", "Please try again... Printer not connected.", "Ok", "", "");
        printerConnection = null;
    }

    /**
     * Rebuilds quantity, item discount and totalAmount from scannedItems and writes them to the
     * labels. Example: price "90" x 2 and price "50" x 1 give totalAmount 230.00, quantity 3 and 2
     * items. price and itemDiscount go through Double.parseDouble, so an empty or non-numeric
     * string throws.
     */
    public void recalcTotals() {
        totalQuantity = 0;
        totalAmount = 0.0;
        totalItemDiscount = 0.0;
        for (int i = 0; i < scannedItems.size(); i++) {
            totalQuantity = totalQuantity + scannedItems.get(i).quantity;
            totalItemDiscount += Double.parseDouble(scannedItems.get(i).itemDiscount);
            totalAmount += scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).price);
        }

        totalText.setText("  " + String.format("%.2f", totalAmount));
        totalItemsText.setText("  " + scannedItems.size());
        totalQtyText.setText("  " + totalQuantity);
    }

    /**
     * One dialog with two uses chosen by mode. "start" shows only the phone field under a Submit
     * label and saves the phone. Any other mode, "end" or null included, saves the phone on the
     * button press and then records and prints the sale if a printer connection exists.
     */
    public void showCustomerDetails(final String mode) {
        final Dialog dialog = new Dialog(l());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setContentView(R.layout.popup_customerdetails);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = DisplayConfig.screenWidth / 2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText customerNameText = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText customerPhoneText = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        EditText cashtenderedText = (EditText) dialog.findViewById(R.id.etCashTendered);
        EditText billerText = (EditText) dialog.findViewById(R.id.etBillerName);
        final Button printBtn = (Button) dialog.findViewById(R.id.btnPrint);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btnCancel);

        if (mode != null && mode.equalsIgnoreCase("start")) {
            customerNameText.setVisibility(View.GONE);
            cashtenderedText.setVisibility(View.GONE);
            billerText.setVisibility(View.GONE);
            printBtn.setText("Submit");
        } else if (mode != null && mode.equalsIgnoreCase("end")) {
            customerNameText.setVisibility(View.GONE);
            cashtenderedText.setVisibility(View.GONE);
            billerText.setVisibility(View.GONE);

            if (!customerPhone.equalsIgnoreCase("")) {
                customerPhoneText.setText(customerPhone);
            }
        }

        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (mode != null && mode.equalsIgnoreCase("start")) {
                    customerPhone = customerPhoneText.getText().toString();
                } else {
                    customerPhone = customerPhoneText.getText().toString();

                    if (printerConnection == null) {
                        showAlert(l(), "Alert!", "Printer not connected.", "Ok", "", "");
                    } else {
                        customerName = customerNameText.getText().toString();
                        customerPhone = customerPhoneText.getText().toString();
                        billerName = billerText.getText().toString();

                        // Only a non-empty field is parsed; non-numeric text throws from
                        // Double.parseDouble.
                        if (!cashtenderedText.getText().toString().equalsIgnoreCase("")) {
                            cashTendered = Double.parseDouble(cashtenderedText.getText().toString());
                        }

                        billNumber = DateUtils.currentTimestampId();

                        // The sale is recorded before printBill writes anything, so it is stored
                        // even when printing later reports an error; totals and scannedItems are
                        // passed before printBill resets them.
                        new PosDataAccess().insertSale("" + billNumber, "" + billNumber, customerName, customerPhone,
                                "" + totalAmount, "" + totalItemDiscount, "" + totalAmount, scannedItems, scannedItems.size(), totalQuantity, discount, subTotal);

                        printBill();
                    }
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Right-aligns s in 6 characters with leading spaces, or keeps only its first 6: "1234"
     * becomes "  1234" and "12345678" becomes "123456".
     */
    public String padToSix(String s) {
        if (s.length() >= 6) {
            s = s.substring(0, 6);
            return s;
        } else {
            int diff = 6 - s.length();
            for (int i = 0; i < diff; i++) {
                s = " " + s;
            }
            return s;
        }
    }

    /**
     * Left-pads to 3 characters but never cuts: "2" gives "  2", while "1000" stays "1000" and
     * pushes the rest of its row to the right.
     */
    public String padToThree(String s) {
        if (s.length() < 3) {
            int diff = 3 - s.length();
            for (int i = 0; i < diff; i++) {
                s = " " + s;
            }
            return s;
        }
        return s;
    }

    /**
     * Left-pads to 8 characters without cutting: "90.00" gives "   90.00", and a longer amount
     * such as "123456.00" is kept whole.
     */
    public String padToEight(String s) {
        if (s.length() < 8) {
            int diff = 8 - s.length();
            for (int i = 0; i < diff; i++) {
                s = " " + s;
            }
            return s;
        }
        return s;
    }

    /**
     * Posts a ProgressRunnable with an empty title to the UI thread, so it can be called from
     * PrinterConnection.onPreExecute or from any background thread.
     */
    public void showProgress(String msg) {
        l().runOnUiThread(new ProgressRunnable(msg, ""));
    }

    public void switchFlashlight(View view) {
    }

    /**
     * Same lookup and outcome as the enter-code dialog's Submit, for a code given by the caller;
     * null is ignored.
     */
    public void searchBarcode(final String barcode) {
        if (barcode != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<Product2> list = new PosDataAccess().getProductByCode(barcode);
                    l().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (list != null && list.size() > 0) {
                                if (list.size() == 1)
                                    addScannedItem(list.get(0));
                                else
                                    showProductSearch(list);
                            } else {
                                Toast.makeText(l(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Calls the superclass t, then scannerView.a(this), the same call made at the start of scan
     * handling.
     */
    @Override
    public void t() {
        super.t();
        scannerView.a(this);
    }

    /**
     * Calls b() and c() on the scanner view, but only when one has been assigned.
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
     * Calls scannerView.b(), then closes and drops any printer connection in the same way as the
     * back control.
     */
    @Override
    public void v() {
        super.v();
        scannerView.b();
        if (printerConnection != null) {
            try {
                printerConnection.close();
                printerConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Run on the UI thread through showProgress. If a progress dialog is already showing it only
     * updates the message; otherwise it shows a new one with ProgressDialog.show. Any exception
     * leaves progressDialog null so the next call starts afresh.
     */
    class ProgressRunnable implements Runnable {
        private String message;
        private String title;

        public ProgressRunnable(String msg, String ttl) {
            message = msg;
            title = ttl;
        }

        public void run() {
            try {
                // Both conditions reduce to a non-null progressDialog that is showing.
                if (progressDialog != null && (progressDialog == null || progressDialog.isShowing())) {
                    if (progressDialog == null || (progressDialog != null && progressDialog.isShowing()))
                        progressDialog.setMessage(message);
                } else {
                    progressDialog = ProgressDialog.show(l(), title, message);
                }
            } catch (Exception e) {
                progressDialog = null;
            }
        }
    }

    /**
     * Row adapter for the bill list that holds the very list it is given, so edits made through it
     * change scannedItems. Rows are bound straight from items by position.
     */
    public class ItemAdapter extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;

        public ItemAdapter(Context context, ArrayList<Product2> scanedItems) {
            items = scanedItems;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Any failure reading the list, such as a null list, reports zero rows.
         */
        @Override
        public int getCount() {
            try {
                return items.size();
            } catch (Exception e) {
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
        public View getView(final int position, View view, ViewGroup viewGroup) {

            // A recycled row view is reused when given; only a null view is inflated.
            if (view == null)
                view = inflater.inflate(R.layout.listitem, viewGroup, false);

            ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
            ImageView deleteView = (ImageView) view.findViewById(R.id.ivDelete);
            ImageView plusView = (ImageView) view.findViewById(R.id.ivPlus);
            ImageView minusView = (ImageView) view.findViewById(R.id.ivMinus);
            TextView nameText = (TextView) view.findViewById(R.id.tvItemName);
            final TextView qtyText = (TextView) view.findViewById(R.id.tvQty);
            TextView priceText = (TextView) view.findViewById(R.id.tvPrice);
            TextView discountAmountText = (TextView) view.findViewById(R.id.tvDisAmount);

            TextView hsnCodeTV = (TextView) view.findViewById(R.id.tvHsnCode);
            TextView cgstTv = (TextView) view.findViewById(R.id.tvCGst);
            TextView sgstTv = (TextView) view.findViewById(R.id.tvSGst);
            TextView mrpTv = (TextView) view.findViewById(R.id.tvMrp);

            try {
                nameText.setText(items.get(position).name);
                priceText.setText(items.get(position).price);
                qtyText.setText("" + items.get(position).quantity);

                hsnCodeTV.setText(items.get(position).hsnCode);
                cgstTv.setText(items.get(position).cgst);
                sgstTv.setText(items.get(position).sgst);
                mrpTv.setText(items.get(position).mrp);

                // Each listener captures this row's position, so rows must be rebound after a
                // removal; confirmDelete and the quantity buttons call notifyDataSetChanged for
                // that.
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDelete(items, position);
                    }
                });

                plusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The new quantity is the text shown in the row plus one, so "3" becomes
                        // 4, then totals and rows are refreshed.
                        items.get(position).quantity = Integer.parseInt(qtyText.getText().toString()) + 1;
                        qtyText.setText("" + items.get(position).quantity);
                        recalcTotals();
                        notifyDataSetChanged();
                    }
                });

                minusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Quantity never drops below 1; at 1 a press only refreshes the totals,
                        // and the delete icon is the way to remove a row.
                        if (Integer.parseInt(qtyText.getText().toString()) > 1) {
                            items.get(position).quantity = Integer.parseInt(qtyText.getText().toString()) - 1;
                            qtyText.setText("" + items.get(position).quantity);
                        }
                        recalcTotals();
                        notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * AsyncTask that opens a socket to the printer off the UI thread. onPreExecute shows the
     * progress dialog, doInBackground connects, and onPostExecute dismisses it and either hands
     * the socket and writer to onPrinterConnected or calls showPrinterError.
     */
    public class PrinterConnection extends AsyncTask {
        String errorMessage = "";
        public Socket socket = null;
        private PrintWriter writer = null;
        private BufferedReader reader = null;
        private String host = null;
        /**
         * The constructor and setHost both set 9100, so every connection uses that port.
         */
        private int port = 9100;
        public boolean connected = false;
        public boolean succeeded = true;
        private Context context;

        public PrinterConnection(String host, Context context) {
            this.host = host;
            this.port = 9100;
            this.context = context;
        }

        /**
         * Opens the socket, then wraps its output in a PrintWriter and its input in a
         * BufferedReader. On UnknownHostException or IOException the flags are cleared and
         * errorMessage is set. It returns the socket field, which stays null when the Socket
         * constructor itself fails, and onConnectResult treats null as failure.
         */
        protected Socket connect(Void... params) {
            try {
                socket = new Socket(host, port);
                Log.i("SocketConnection", "" + socket);
                writer = new PrintWriter(socket.getOutputStream());
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                connected = true;
            } catch (UnknownHostException e) {
                connected = false;
                succeeded = false;
                e.printStackTrace();
                errorMessage = "UnknownHostException: " + e.toString();
                Log.e("Exception", "UnknownHostException: " + e.getMessage());
            } catch (IOException e) {
                connected = false;
                succeeded = false;
                e.printStackTrace();
                errorMessage = "IOException: " + e.toString();
                Log.e("Exception", "IOException: " + e.getMessage());
            }
            return socket;
        }

        /**
         * Replaces the host and puts the port back to 9100.
         */
        public void setHost(String val) {
            this.host = val;
            this.port = 9100;
        }

        /**
         * Null text is skipped; printBill passes the outer printWriter, which onPrinterConnected
         * took from this task's writer.
         */
        public void writeText(String str, PrintWriter writer) {
            if (str != null) {
                // Android refuses socket use on the UI thread.
                NetworkUtil.sendOffMainThread(str, writer);
            }
        }

        /**
         * Closes a connected socket and returns 1 once isClosed reports true. It returns 0 when
         * there is no connected socket, or when close throws, which also shows the printer alert.
         */
        public int close() {
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                    while (true) {
                        if (socket.isClosed()) {
                            return 1;
                        }
                    }
                } catch (IOException e) {
                    showPrinterError(errorMessage);
                    return 0;
                }
            }
            return 0;
        }

        /**
         * Runs from onPostExecute on the UI thread. The progress dialog is dismissed first in
         * every case; a non-null socket goes to onPrinterConnected, and a null one or any
         * exception thrown while handing it over goes to showPrinterError.
         */
        protected void onConnectResult(Socket result) {
            dismissProgress();

            try {
                if (result != null) {
                    onPrinterConnected(errorMessage, socket, host, port, writer);
                } else {
                    showPrinterError(errorMessage);
                }
            } catch (Exception e) {
                showPrinterError(errorMessage);
            }
        }

        /**
         * Forwards the params array to connect, which does not read its parameters.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return connect((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onConnectResult((Socket) result);
        }

        /**
         * Shows "Please wait..." before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {
            showProgress("Please wait...");
            super.onPreExecute();
        }
    }
}
