/*
 * Runs a point-of-sale billing screen. Camera scans or typed barcodes are matched against a
 * product catalog that a background thread loads, copies of the matching products fill the cart
 * list, and the totals are recomputed after every change. Checkout opens a socket to the printer
 * in an AsyncTask. Once it connects, a customer-details dialog records the sale through
 * PosDataAccess, and printBill then writes the receipt line by line through the shared PrintWriter
 * and clears the cart. The cart, catalog, totals and printer connection are fields shared by the
 * dialogs, the list adapter and the connection callbacks, and printWriter is set only when a
 * connection succeeds, so printing must follow a completed connect.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Activity;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.obdarix.pos.teatime.config.DisplayConfig;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.NetworkUtil;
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
 * Activity that also receives decoded results from the ZXing scanner view; the torch callbacks do
 * nothing.
 */
public class BillingActivity extends Activity implements
        DecoratedBarcodeView.TorchListener, ZXingScannerView.ResultHandler {
    /**
     * Static, so it refers to the search field of the most recently created instance; it is
     * assigned in onCreate.
     */
    public static EditText searchField;
    /**
     * Each entry is a fresh copy of a catalog product, so editing its quantity or coupon never
     * touches the catalog. Scanning a barcode that is already in the cart removes the earlier
     * entry and appends a new copy, so any edited quantity or coupon starts over.
     */
    public ArrayList<Product2> cartItems = null;
    /**
     * Default host, replaced in onCreate by the printer address saved in Preferences when one
     * exists.
     */
    String printerAddress = "10.0.0.254";
    /**
     * Non-null once checkout has started a connect task; set back to null on a connection error or
     * after a disconnect, and printBill and the print button test it before writing.
     */
    PrinterConnection printerConnection = null;
    /**
     * Assigned only in onPrinterConnected from the connection's writer; every receipt line is sent
     * through it.
     */
    private PrintWriter printWriter;
    private Socket socket;
    private String printerName = "";
    private ListView itemsList;
    private ItemListAdapter itemsAdapter;
    /**
     * Replaced as a whole by the thread in loadCatalog; both barcode paths search it from start to
     * end.
     */
    private ArrayList<Product2> catalogItems;
    private TextView noDataView, totalItemsView, totalAmountView, checkOutView, totalQtyView;
    private ProgressDialog progressDialog;
    /**
     * grandTotal comes from updateTotals, subTotal and taxAmount are built inside printBill, and
     * cashTendered comes from the customer dialog. All except cashTendered are reset to zero after
     * a print.
     */
    private double subTotal = 0.0, taxAmount = 0.0, grandTotal = 0.0, cashTendered = 0.0;
    private Button scanQrButton, switchFlashlightButton, enterCodeButton;

    /**
     * Recomputed from the cart by updateTotals and printed as "Tot Qty" on the receipt.
     */
    int totalQty = 0;
    double discountTotal = 0.0;

    private String customerName = "", customerPhone = "", customerAddress = "Karnataka";
    private String billNo = "", billerName = "";
    private Preferences userSession;
    private RelativeLayout backLayout;

    private ZXingScannerView scannerView;
    /**
     * Set by onPause so that onResume restarts the camera only after a pause; onCreate starts it
     * the first time.
     */
    private boolean cameraStopped = false;

    /**
     * Empties the current list at once, then a worker thread assigns the list returned by
     * PosDataAccess. Until that thread finishes, scans search the empty list and end with "Invalid
     * Barcode Scan".
     */
    private void loadCatalog() {
        catalogItems.clear();
        new Thread(new Runnable() {

            @Override
            public void run() {
                PosDataAccess posDataAccess = new PosDataAccess();
                catalogItems = posDataAccess.getProductsWithItems();
            }
        }).start();
    }

    public void switchFlashlight(View view) {

    }

    /**
     * Checked once in onCreate to hide the flashlight button on devices without a camera flash.
     */
    private boolean hasFlashlight() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Returns exactly n characters, cutting long text and padding short text with trailing spaces,
     * so the receipt columns line up. For example, "Tea" with n = 5 becomes "Tea  ", and "Masala
     * Chai" with n = 6 becomes "Masala". A null s throws.
     */
    public String padRight(String s, int n) {
        if (s.length() >= n) {
            s = s.substring(0, n);
        } else {
            int p = n - s.length();
            for (int i = 0; i < p; i++) {
                s = s + " ";
            }
        }
        return s;
    }

    /**
     * Shows a non-cancelable dialog half the screen wide. An empty ok or cancel label hides that
     * button. The action string decides what OK does beyond closing the dialog.
     */
    public void showAlertDialog(Context context, String title,
                                String description, String ok, String cancel, final String action) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = DisplayConfig.screenWidth / 2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);
        tvDesc.setText(description);
        final TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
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
                // Only "printsuccess" leaves the billing screen: it opens OptionsActivity and
                // finishes this one. Any other action just closes the dialog.
                if (action.equalsIgnoreCase("printsuccess")) {
                    Intent intent = new Intent(BillingActivity.this, OptionsActivity.class);
                    startActivity(intent);
                    finish();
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
        if (!(dialog.isShowing())) {
            dialog.show();
        }

    }

    /**
     * Edits the cart entry in place. The item passed in is the same object held in cartItems, so
     * the adapter refresh and updateTotals see the new quantity. A quantity of 0 is stored as 1
     * before the dialog appears.
     */
    public void showItemDialog(final Product2 item) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_item_dialog);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = DisplayConfig.screenWidth / 2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText code = (EditText) dialog
                .findViewById(R.id.etCouponCode);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.ivImage);
        ImageView plus = (ImageView) dialog.findViewById(R.id.iv_plus);
        ImageView minus = (ImageView) dialog.findViewById(R.id.iv_minus);
        TextView itemName = (TextView) dialog.findViewById(R.id.tvItemName);
        TextView amount = (TextView) dialog.findViewById(R.id.tvAmount);
        final TextView qty = (TextView) dialog.findViewById(R.id.tvQty);

        Button submit = (Button) dialog.findViewById(R.id.btnSubmit);
        Button scanother = (Button) dialog.findViewById(R.id.btnScanOther);
        // If couponCode is null, equalsIgnoreCase throws and the empty catch skips setting the
        // coupon field, leaving the name, price and quantity already shown.
        try {
            itemName.setText(item.name);
            amount.setText("Rs " + item.price);
            if (item.quantity == 0) {
                item.quantity = 1;
                qty.setText(item.quantity + "");
            } else {
                qty.setText(item.quantity + "");
            }
            if (item.couponCode.equalsIgnoreCase("")) {
                code.setHint("Enter Coupon Code (Optional)");
            } else {
                code.setText(item.couponCode);
            }

        } catch (Exception e) {
        }
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus and minus start from the number currently shown and set item.quantity at
                // once.
                item.quantity = Integer.parseInt(qty.getText().toString()) + 1;
                qty.setText(item.quantity + "");
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses the stored quantity before decrementing, so from 1 a click gives
                // 0 and later clicks do nothing; the quantity never goes below zero.
                if (item.quantity != 0) {
                    item.quantity = Integer.parseInt(qty.getText().toString()) - 1;
                    qty.setText(item.quantity + "");
                }
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit accepts the quantity only when it is non-zero. A zero keeps
                // the dialog open and shows a toast.
                if (item.quantity != 0) {
                    item.quantity = item.quantity;
                    if (!code.getText().toString().trim()
                            .equalsIgnoreCase("")) {
                        item.couponCode = code.getText().toString().trim();
                        // couponPrice is the parsed price plus the fixed amount, formatted to two
                        // decimals; a price of "45.5" gives "545.50". A price that does not parse
                        // throws here.
                        item.couponPrice = ""
                                + String.format("%.2f", Double.parseDouble(item.price) + 500.0);
                    }
                    // The row is refreshed before the dialog closes, and the totals are then
                    // recomputed from the updated quantity.
                    itemsAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                    updateTotals();
                } else {
                    Toast.makeText(BillingActivity.this, " Qunatity should not be Zero", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Closing here keeps any change made by plus or minus, because those buttons write
        // item.quantity straight away; only a typed coupon is dropped.
        scanother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Right-aligns to exactly six characters for the HSN column, cutting longer codes. For
     * example, "1234" becomes "  1234".
     */
    public String padLeftTo6(String s) {
        if (s.length() >= 6) {
            s = s.substring(0, 6);
        } else {
            int p = 6 - s.length();
            for (int i = 0; i < p; i++) {
                s = " " + s;
            }
        }
        return s;
    }


    /**
     * Right-aligns to at least three characters for the quantity column. Longer text is not cut,
     * so a quantity of 1000 widens its row by one character.
     */
    public String padLeftTo3(String s) {
        if (s.length() < 3) {
            int p = 3 - s.length();
            for (int i = 0; i < p; i++) {
                s = " " + s;
            }
        }
        return s;
    }

    /**
     * Right-aligns to at least eight characters for the rate and amount columns. For example,
     * "45.50" becomes "   45.50"; longer text is kept whole.
     */
    public String padLeftTo8(String s) {
        if (s.length() < 8) {
            int p = 8 - s.length();
            for (int i = 0; i < p; i++) {
                s = " " + s;
            }
        }
        return s;
    }

    /**
     * Recomputes the item count, total quantity and grandTotal from the current cart. For example,
     * 2 × "45.50" plus 1 × "20" gives 111.00. Every price and discount must parse as a
     * double.
     */
    public void updateTotals() {
        totalQty = 0;
        grandTotal = 0;
        discountTotal = 0;
        // Starts from zero each time, so calling it repeatedly never double-counts. A null
        // cartItems would throw, so it relies on onCreate having created the list.
        for (int i = 0; i < cartItems.size(); i++) {
            totalQty = totalQty + cartItems.get(i).quantity;
            // The discounts are summed for the sale record only; grandTotal does not subtract
            // them.
            discountTotal = discountTotal
                    + Double.parseDouble(cartItems
                    .get(i).discount);
            grandTotal = grandTotal
                    + (((double) cartItems
                    .get(i).quantity * Double
                    .parseDouble(cartItems
                            .get(i).price)));
        }
        // The two leading spaces match the other places that write totalAmountView.
        totalAmountView.setText("  "
                + String.format("%.2f", grandTotal));
        totalItemsView.setText("  " + cartItems.size());
        totalQtyView.setText("  " + totalQty);
    }

    /**
     * Writes the whole receipt through printWriter in a fixed order: init bytes, shop header,
     * customer block, item table, totals, user name and footer. It then reports the result and
     * clears the bill. Only printerConnection is checked, so printWriter must already have been
     * set by onPrinterConnected.
     */
    public void printBill() {
        if (printerConnection == null) {
            showAlertDialog(this, "Alert!", "Printer not connected.", "Ok",
                    "", "");
        } else {
            // Two line feeds, written between sections and three times after the footer.
            String endLine = new String(new byte[]{0x0A, 0x0A});
            String init = new String(new byte[]{0x8, 0x03, 0x06});
            String bold = new String(new byte[]{0x01});
            String noBold = new String(new byte[]{0x02});


            // The init bytes go out before any text.
            printerConnection.writeLine(init, printWriter);

            String line = "             Example General Store             \n        12 Sample Street, Example Town,        \n             EXAMPLE CITY - 000000             ";
            printerConnection.writeLine(line, printWriter);
            printerConnection.writeLine(endLine, printWriter);
            line = "GSTIN: 00AAAAA0000A0Z0           PH #0000000000";
            printerConnection.writeLine(line, printWriter);
            printerConnection.writeLine(endLine, printWriter);
            line = "                    Invoice                    ";

            printerConnection.writeLine(line, printWriter);
            line = "-----------------------------------------------\n";
            printerConnection.writeLine(line, printWriter);

            // Two columns: an 8-character label with a value padded to 14 on the left, then the
            // bill number padded to 13 or the date and time on the right. For example,
            // customerName "Walk-in" prints as "Walk-in" followed by seven spaces.
            line = "Name  : " + padRight(customerName, 14) + " Bill No : " + padRight(billNo, 13) + "\n" +
                    "Mobile: " + padRight(customerPhone, 14) + " Date    : "
                    + DateUtils.currentDate() + "\n" +
                    "Add   : " + padRight(customerAddress, 14) + " Time    : "
                    + DateUtils.currentHourMinute() + "\n";
            printerConnection.writeLine(line, printWriter);
            line = "-----------------------------------------------\n";
            printerConnection.writeLine(line, printWriter);
            line = "      ITEM           HSN  QTY   RATE    AMOUNT\n";
            printerConnection.writeLine(line, printWriter);
            line = "-----------------------------------------------\n";
            printerConnection.writeLine(line, printWriter);
            // Each row adds quantity × price to subTotal. subTotal goes back to zero only at the
            // end of this method, so each bill sums only its own rows. For example, 2 × "45.50"
            // adds 91.00 and prints rate "   45.50" and amount "   91.00".
            for (int i = 0; i < cartItems.size(); i++) {
                subTotal = subTotal
                        + (((double) cartItems.get(i).quantity * Double
                        .parseDouble(cartItems.get(i).price)));
                String itemName = padRight(cartItems.get(i).name, 17);
                String hsn = padLeftTo6(cartItems.get(i).hsnCode);
                String qty = padLeftTo3(cartItems
                        .get(i).quantity + "");
                String rate = padLeftTo8(String
                        .format("%.2f",
                                Double.parseDouble(cartItems
                                        .get(i).price)));
                String value = padLeftTo8(String
                        .format("%.2f",
                                ((double) cartItems.get(i).quantity * Double
                                        .parseDouble(cartItems
                                                .get(i).price))));
                // Each row is name 17 + HSN 6 + qty 3 + rate 8 + amount 8 with four single spaces,
                // 46 characters before the newline, provided the qty and amounts stay within their
                // widths.
                line = itemName + " " + hsn + " " + qty + " " + rate
                        + " " + value + "\n";
                printerConnection.writeLine(line, printWriter);
            }
            line = "-----------------------------------------------\n";
            printerConnection.writeLine(line, printWriter);

            // Tot Items counts the cart entries, not the units. totalQty comes from the last
            // updateTotals call.
            line = "Tot Items : "
                    + cartItems.size()
                    + "       SubTotal :       "
                    + String.format("%.2f", subTotal)
                    + "\n"
                    + "Tot Qty   : "
                    + totalQty
                    + "\n";
            printerConnection.writeLine(line, printWriter);
            // Tax is 18% of subTotal. A subTotal of 111.00 gives 19.98, and the total line prints
            // 130.98.
            taxAmount = (subTotal / 100) * 18;
            line = "                 Tax (18%)           "
                    + String.format("%.2f", taxAmount);
            printerConnection.writeLine(line, printWriter);
            printerConnection.writeLine(endLine, printWriter);
            line = "                 TOTAL AMOUNT (Rs.)  "
                    + String.format("%.2f", (subTotal + taxAmount)) + "\n";
            printerConnection.writeLine(line, printWriter);

            line = "-----------------------------------------------\n";
            printerConnection.writeLine(line, printWriter);


            // Falls back to an empty string when no user name is stored in Preferences.
            line = "User Name             : " + userSession
                    .getString(Preferences.KEY_USER_NAME, "") + "\n";
            printerConnection.writeLine(line, printWriter);
            line = "-----------------------------------------------\n";
            printerConnection.writeLine(line, printWriter);

            line = "     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n";
            printerConnection.writeLine(line, printWriter);
            line = "           Thank you !! Visit Again !!         ";
            printerConnection.writeLine(line, printWriter);

            printerConnection.writeLine(endLine, printWriter);
            printerConnection.writeLine(endLine, printWriter);

            printerConnection.writeLine(endLine, printWriter);

            // checkError flushes the writer and reports whether an error has occurred on it. Both
            // outcomes pass "printsuccess", so OK returns to OptionsActivity either way.
            if (printWriter.checkError()) {
                showAlertDialog(this, "Alert!", "Printer not connected.", "Ok", "", "printsuccess");
            } else {
                showAlertDialog(this, "Success!",
                        "Records saved and Printing done successfully.", "Ok", "", "printsuccess");
            }
            // Resets every total and the bill number and empties the cart, so the next bill starts
            // from zero. The adapter still holds the same, now empty, list.
            grandTotal = 0;
            taxAmount = 0;
            subTotal = 0;
            totalQty = 0;
            discountTotal = 0;
            billNo = "";
            totalItemsView.setText("0");
            totalQtyView.setText("0");
            totalAmountView.setText("0.0");
            cartItems.clear();
            itemsList.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opened by onPrinterConnected once the socket is ready. Print stores the typed details,
     * creates a bill number, records the sale and then prints. Because the sale is inserted before
     * printBill runs, it stays stored even if printing later fails.
     */
    public void showCustomerDetails() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = DisplayConfig.screenWidth / 2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);


        final EditText name = (EditText) dialog
                .findViewById(R.id.etCustomerName);
        final EditText phone = (EditText) dialog
                .findViewById(R.id.etCustomerPhone);
        final EditText cash = (EditText) dialog
                .findViewById(R.id.etCashTendered);
        final EditText biller = (EditText) dialog
                .findViewById(R.id.etBillerName);
        Button print = (Button) dialog.findViewById(R.id.btnPrint);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the printer check, so a missing connection ends in the
                // alert rather than leaving this form open.
                dialog.dismiss();
                if (printerConnection == null) {
                    showAlertDialog(BillingActivity.this, "Alert!",
                            "Printer not connected.",
                            "Ok", "", "");
                } else {
                    customerName = name.getText().toString();
                    customerPhone = phone.getText().toString();
                    billerName = biller.getText().toString();
                    // An empty cash field, or text that is not a number, leaves cashTendered at its
                    // previous value.
                    if (!cash.getText().toString().equalsIgnoreCase("")) {
                        try {
                            cashTendered = Double.parseDouble(cash
                                    .getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // The timestamp-based bill number fills the first two insertSale arguments and
                    // is printed in the customer block.
                    billNo = DateUtils.currentTimestampId();

                    PosDataAccess posDataAccess = new PosDataAccess();
                    posDataAccess.insertSale(billNo, billNo, customerName, customerPhone,
                            grandTotal + "", discountTotal + "", grandTotal + "",
                            cartItems, cartItems.size(), totalQty, 0.0, subTotal);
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

    /**
     * Reuses the customer-details layout as a barcode entry form by hiding the phone, cash and
     * biller fields and relabelling the name field. Submit matches the text the same way
     * handleResult matches a camera scan.
     */
    public void showBarcodeEntry() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = DisplayConfig.screenWidth / 2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText name = (EditText) dialog
                .findViewById(R.id.etCustomerName);
        final EditText phone = (EditText) dialog
                .findViewById(R.id.etCustomerPhone);
        TextView ddd = (TextView) dialog.findViewById(R.id.tvHeadertext);
        final EditText cash = (EditText) dialog
                .findViewById(R.id.etCashTendered);
        final EditText biller = (EditText) dialog
                .findViewById(R.id.etBillerName);
        Button print = (Button) dialog.findViewById(R.id.btnPrint);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        cancel.setVisibility(View.VISIBLE);

        phone.setVisibility(View.GONE);
        cash.setVisibility(View.GONE);
        biller.setVisibility(View.GONE);

        name.setHint("Enter Barcode");
        ddd.setText("Please enter barcode");
        print.setText("Submit");
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty input only shows a toast. The dialog is dismissed at the end in both
                // cases.
                if (!name.getText().toString().equalsIgnoreCase("")) {
                    boolean duplicate = false, isExists = false;

                    // Every catalog product whose barcode equals the trimmed input, ignoring case,
                    // is copied into the cart, so duplicate catalog barcodes would add more than
                    // one entry.
                    for (int i = 0; i < catalogItems.size(); i++) {
                        if (catalogItems.get(i).barcode.equalsIgnoreCase(name
                                .getText().toString().trim())) {
                            Product2 item = new Product2();
                            item.name = catalogItems.get(i).name;
                            item.hsnCode = catalogItems.get(i).hsnCode;
                            item.price = catalogItems.get(i).price;
                            item.id = catalogItems.get(i).id;
                            item.discount = catalogItems.get(i).discount;
                            item.description = catalogItems.get(i).description;
                            item.barcode = catalogItems.get(i).barcode;
                            item.image = catalogItems.get(i).image;
                            item.barcode = catalogItems.get(i).barcode;
                            item.discountPercent = catalogItems.get(i).discountPercent;
                            item.category = catalogItems.get(i).category;
                            item.unit = catalogItems.get(i).unit;
                            // An earlier cart entry with the same barcode is removed before the
                            // copy is appended. A rescan therefore moves the item to the end with
                            // its fields freshly copied, and the alert below fires.
                            if (cartItems.size() > 0) {
                                for (int j = 0; j < cartItems.size(); j++) {
                                    if (cartItems.get(j).barcode
                                            .equalsIgnoreCase(item.barcode)) {
                                        cartItems.remove(j);
                                        duplicate = true;
                                    }
                                }
                            }
                            cartItems.add(item);
                            isExists = true;

                        }
                    }
                    if (duplicate) {
                        showAlertDialog(BillingActivity.this, "Alert!",
                                "This item is already scanned.", "Ok", "", "");
                    }
                    // A new adapter is built over the same cartItems list on every match attempt,
                    // then the totals are recomputed.
                    if (cartItems.size() > 0) {
                        itemsList.setVisibility(View.VISIBLE);
                        noDataView.setVisibility(View.GONE);
                        itemsAdapter = new ItemListAdapter(BillingActivity.this,
                                cartItems);
                        itemsList.setAdapter(itemsAdapter);
                        updateTotals();
                    } else {
                        totalAmountView.setText("  "
                                + String.format("%.2f", grandTotal));
                        itemsList.setVisibility(View.GONE);
                        noDataView.setVisibility(View.VISIBLE);
                    }
                    // Shown whenever nothing matched, even if the cart still holds earlier items.
                    if (!isExists) {
                        Toast.makeText(BillingActivity.this, "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(BillingActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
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
     * Reached from onSocketReady on the UI thread. onSocketReady passes the connection's host in
     * the name slot; the host and port parameters are not stored. Storing the writer here is what
     * lets printBill write.
     */
    public void onPrinterConnected(String host, Socket s, String name,
                                   int port, PrintWriter printWriter) {
        this.printerName = name;
        this.printWriter = printWriter;
        this.socket = s;
        Log.i("PrintWriter", "" + printWriter);
        Log.i("SocketOut", s + "'");
        showCustomerDetails();
    }

    /**
     * Posts to the UI thread, so the connection task may call it from any thread.
     */
    public void showWaitMessage(String message) {
        runOnUiThread(new ProgressDialogRunnable(message, ""));
    }

    /**
     * Also sets progressDialog to null, so the next showWaitMessage creates a new dialog instead
     * of updating a dismissed one.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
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
     * Clearing printerConnection makes printBill and the print button report "Printer not
     * connected" until checkout starts a new connection.
     */
    public void showPrinterError(String message) {
        showAlertDialog(BillingActivity.this, "Alert!",
                "Please try again... Printer not connected.", "Ok", "", "");
        printerConnection = null;
    }

    /**
     * YES removes the entry at the given position from the list the adapter shows, which is
     * cartItems, then recomputes the totals, refreshes the list and switches to the empty view
     * when nothing is left.
     */
    public void confirmDeleteItem(final ArrayList<Product2> list,
                                  final int position) {
        final Dialog dialog = new Dialog(BillingActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = DisplayConfig.screenWidth / 2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Alert!");
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);
        tvDesc.setText("Are you sure,you want to delete this item?");
        TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvCancel.setText("NO");
        tvOk.setText("YES");
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                list.remove(position);
                updateTotals();
                itemsAdapter.notifyDataSetChanged();
                if (list.size() == 0) {
                    itemsList.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    itemsList.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * super.onBackPressed runs first, then any open printer socket is closed and the connection is
     * dropped.
     */
    public void onBackPressed() {
        super.onBackPressed();

        if (printerConnection != null) {
            try {
                printerConnection.disconnect();
                printerConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The camera is started first. catalogItems must exist before loadCatalog, because loadCatalog
     * calls clear() on it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_layout);
        scannerView = (ZXingScannerView) findViewById(R.id.zsvScanner);
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        catalogItems = new ArrayList<Product2>();
        cartItems = new ArrayList<Product2>();
        userSession = new Preferences(this);
        printerAddress = userSession.getString(Preferences.PRINTER_IP, printerAddress);

        loadCatalog();

        itemsList = (ListView) findViewById(R.id.lvItemsList);
        scanQrButton = (Button) findViewById(R.id.btnScanQR);
        searchField = (EditText) findViewById(R.id.etSearch);
        noDataView = (TextView) findViewById(R.id.tvNodata);
        checkOutView = (TextView) findViewById(R.id.tvCheckOut);
        totalAmountView = (TextView) findViewById(R.id.tvTotal);
        totalItemsView = (TextView) findViewById(R.id.tvTotalItems);
        totalQtyView = (TextView) findViewById(R.id.tvTotalQty);
        switchFlashlightButton = (Button) findViewById(R.id.switch_flashlight);
        enterCodeButton = (Button) findViewById(R.id.btnEnterCode);
        backLayout = (RelativeLayout) findViewById(R.id.rlBack);

        // Devices without a camera flash never see the flashlight button.
        if (!hasFlashlight()) {
            switchFlashlightButton.setVisibility(View.GONE);
        }

        totalAmountView.setText(grandTotal + "");

        // Closes any printer socket before returning to OptionsActivity. FLAG_ACTIVITY_CLEAR_TOP
        // clears the activities above an existing OptionsActivity in the task.
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (printerConnection != null) {
                    try {
                        printerConnection.disconnect();
                        printerConnection = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(BillingActivity.this, OptionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

        checkOutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checkout needs at least one cart item. Any earlier connection is closed and a
                // new task is created, because an AsyncTask instance can be executed only once.
                if (cartItems != null && cartItems.size() > 0) {
                    if (printerAddress != null) {
                        if (printerConnection != null) {
                            try {
                                printerConnection.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        printerConnection = new PrinterConnection(
                                printerAddress, BillingActivity.this);
                        printerConnection.setHost(printerAddress);
                        // Runs onPreExecute (wait dialog), then connectSocket in the background,
                        // then onPostExecute, onSocketReady and onPrinterConnected, which opens
                        // the customer dialog.
                        printerConnection.execute(new Void[0]);
                    }
                } else {
                    showAlertDialog(BillingActivity.this, "Alert!",
                            "Please scan at least one item barcode.", "Ok", "",
                            "");
                }
            }
        });

        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row position indexes cartItems directly, because the adapter's getItem
                // returns null.
                showItemDialog(cartItems.get(position));
            }
        });

        enterCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBarcodeEntry();
            }
        });

    }

    /**
     * Stops the camera and closes any printer socket when the activity is destroyed.
     */
    protected void onDestroy() {
        super.onDestroy();
        scannerView.stopCamera();
        if (printerConnection != null) {
            try {
                printerConnection.disconnect();
                printerConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the camera whenever the screen leaves the foreground and records that it must be
     * restarted.
     */
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
        cameraStopped = true;
    }

    protected void onResume() {
        super.onResume();
        if (cameraStopped) {
            scannerView.startCamera();
            cameraStopped = false;
        }
        // Registers this activity as the result handler again on every resume.
        scannerView.resumeCameraPreview(this);
    }

    @Override
    public void onTorchOn() {

    }

    @Override
    public void onTorchOff() {

    }

    @Override
    public void handleResult(Result result) {

        // The string from result.getText() is the value matched against catalog barcodes below.
        Log.e("handler", result.getText());
        Log.e("handler", result.getBarcodeFormat().toString());
        // The preview is resumed before matching, so a further scan can arrive while this result
        // is handled.
        scannerView.resumeCameraPreview(this);

        boolean duplicate = false, isExists = false;

        // Same matching as showBarcodeEntry, except that the scanned text is compared without
        // trimming.
        for (int i = 0; i < catalogItems.size(); i++) {
            if (catalogItems.get(i).barcode.equalsIgnoreCase(result.getText())) {
                Product2 item = new Product2();
                item.name = catalogItems.get(i).name;
                item.hsnCode = catalogItems.get(i).hsnCode;
                item.price = catalogItems.get(i).price;
                item.id = catalogItems.get(i).id;
                item.discount = catalogItems.get(i).discount;
                item.description = catalogItems.get(i).description;
                item.barcode = catalogItems.get(i).barcode;
                item.image = catalogItems.get(i).image;
                item.barcode = catalogItems.get(i).barcode;
                item.discountPercent = catalogItems.get(i).discountPercent;
                item.category = catalogItems.get(i).category;
                item.unit = catalogItems.get(i).unit;
                if (cartItems.size() > 0) {
                    for (int j = 0; j < cartItems.size(); j++) {
                        // Removing the older entry for the barcode keeps at most one cart entry
                        // per barcode; the new copy is added below.
                        if (cartItems.get(j).barcode.equalsIgnoreCase(item.barcode)) {
                            cartItems.remove(j);
                            duplicate = true;
                        }
                    }
                }
                cartItems.add(item);
                isExists = true;

            }
        }
        if (duplicate) {
            showAlertDialog(BillingActivity.this, "Alert!",
                    "This item is already scanned.", "Ok", "", "");
        }
        if (cartItems.size() > 0) {
            itemsList.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            itemsAdapter = new ItemListAdapter(BillingActivity.this,
                    cartItems);
            itemsList.setAdapter(itemsAdapter);
            updateTotals();
        } else {
            totalAmountView.setText("  "
                    + String.format("%.2f", grandTotal));
            itemsList.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
        if (!isExists) {
            Toast.makeText(BillingActivity.this, "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the cart rows from the list passed in, which is cartItems itself, so removals and
     * quantity edits appear after notifyDataSetChanged. getItem and getItemId return fixed values,
     * so callers look rows up in cartItems by position.
     */
    public class ItemListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        ArrayList<Product2> items;
        /**
         * A single holder field that each getView call reassigns from the row it is binding.
         */
        private ItemViewHolder holder;

        public ItemListAdapter(Context context, ArrayList<Product2> cartitems) {
            this.items = cartitems;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a row and caches its views in a holder tag only when no recycled view is given;
         * otherwise it reuses the tagged holder. Any binding exception is logged and the row is
         * still returned.
         */
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem, parent,
                        false);
                holder = new ItemViewHolder();
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.ivImage);
                holder.deleteView = (ImageView) convertView
                        .findViewById(R.id.ivDelete);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.tvItemName);
                holder.qtyView = (TextView) convertView
                        .findViewById(R.id.tvQty);

                holder.priceView = (TextView) convertView
                        .findViewById(R.id.tvPrice);
                holder.discountView = (TextView) convertView
                        .findViewById(R.id.tvDisAmount);

                holder.hsnView = (TextView) convertView
                        .findViewById(R.id.tvHsnCode);
                convertView.setTag(holder);

            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            try {
                holder.nameView.setText(items.get(position).name);
                holder.priceView.setText("Rs " + items.get(position).price);
                holder.qtyView.setText("" + items.get(position).quantity);
                holder.hsnView.setText("" + items.get(position).hsnCode);
                // A new listener is set on every bind, because recycled rows change position and
                // the delete must target the row's current position.
                holder.deleteView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDeleteItem(items, position);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * A null list makes size() throw, which is caught and reported as zero rows.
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
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public class ItemViewHolder {
            TextView nameView, qtyView, priceView, discountView,
                    hsnView;
            ImageView imageView, deleteView;

        }
    }

    /**
     * Updates the message of a dialog that is already showing; otherwise it creates and shows a
     * new ProgressDialog. If creating or updating it throws, progressDialog is set to null.
     */
    class ProgressDialogRunnable implements Runnable {
        private String message;
        private String title;

        public ProgressDialogRunnable(String message, String title) {
            this.message = message;
            this.title = title;
        }

        @Override
        public void run() {
            try {
                if (progressDialog != null
                        && (progressDialog == null || progressDialog.isShowing())) {
                    if (progressDialog == null
                            || (progressDialog != null && progressDialog
                            .isShowing())) {
                        progressDialog.setMessage(message);
                    }
                } else {
                    progressDialog = ProgressDialog.show(BillingActivity.this,
                            title, message);
                }
            } catch (Exception e) {
                progressDialog = null;
            }
        }
    }

    /**
     * Opens a TCP socket to the printer host on port 9100 in the background, then reports to the
     * activity on the UI thread. The task result is the socket, or null when the connection fails.
     */
    public class PrinterConnection extends AsyncTask {
        public Socket socket = null;
        /**
         * Both flags are set by connectSocket: connected becomes true on success, and both become
         * false on an exception.
         */
        public boolean available = true;
        public boolean connected = false;
        /**
         * Text of the last connection exception, passed to showPrinterError.
         */
        String lastError = "";
        private PrintWriter writer = null;
        private BufferedReader reader = null;
        private String host = null;
        private int port = 9100;
        private Context context;

        public PrinterConnection(String host, Context context) {
            this.host = host;
            this.port = 9100;
            this.context = context;
        }

        /**
         * Resets the port to 9100 along with the host.
         */
        public void setHost(String host) {
            this.host = host;
            this.port = 9100;
        }

        /**
         * Null text is skipped. Every other string, including the raw control-byte strings, is
         * handed to NetworkUtil with the writer passed in rather than this object's own writer.
         */
        public void writeLine(String text, PrintWriter printWriter) {
            if (text != null) {
                // Android refuses socket use on the UI thread.
                NetworkUtil.sendOffMainThread(text, printWriter);
            }
        }

        /**
         * Runs on the UI thread before doInBackground and shows the wait dialog.
         */
        protected void onPreExecute() {
            showWaitMessage("Please wait...");
            super.onPreExecute();
        }

        /**
         * Runs on the background thread. On success it wraps the socket's streams in a writer and
         * a reader. On an unknown host or an I/O error it records lastError, and the socket stays
         * null if the constructor threw.
         */
        protected Socket connectSocket(Void... string) {
            try {
                socket = new Socket(this.host, this.port);
                Log.i("SocketConnection", "" + socket);
                writer = new PrintWriter(socket.getOutputStream());
                reader = new BufferedReader(new InputStreamReader(
                        socket.getInputStream()));
                connected = true;

            } catch (UnknownHostException e) {
                connected = false;
                available = false;
                e.printStackTrace();
                lastError = "UnknownHostException: " + e.toString();
                Log.e("Exception",
                        "UnknownHostException: " + e.getMessage());
            } catch (IOException e) {
                connected = false;
                available = false;
                e.printStackTrace();
                lastError = "IOException: " + e.toString();
                Log.e("Exception", "IOException: " + e.getMessage());
            }

            return socket;
        }

        /**
         * Returns 1 after closing a connected socket. It returns 0 when there is no socket or it
         * is not connected, and also when close throws, in which case the printer error alert is
         * shown.
         */
        public int disconnect() {

            if (socket != null) {
                if (socket.isConnected()) {
                    try {
                        socket.close();

                        // wait until the socket reports closed
                        while (!socket.isClosed()) {

                        }
                        // Reached only after isClosed reports true.
                        return 1;

                    } catch (IOException e) {

                        showPrinterError(lastError);
                        return 0;
                    }
                }

            }

            return 0;
        }

        /**
         * Runs on the UI thread with doInBackground's return value.
         */
        @Override
        protected void onPostExecute(Object result) {
            onSocketReady((Socket) result);
        }

        /**
         * Hides the wait dialog first. A non-null socket leads to onPrinterConnected; a null
         * socket, or any exception thrown while handling it, shows the printer error.
         */
        protected void onSocketReady(Socket s) {

            hideProgress();
            try {
                if (s != null) {
                    onPrinterConnected(lastError, socket, this.host, this.port,
                            writer);
                } else {
                    showPrinterError(lastError);
                }

            } catch (Exception e) {

                showPrinterError(lastError);
            }
        }

        /**
         * Checkout calls execute with an empty Void array, which arrives here as params, so the
         * cast to Void[] holds.
         */
        @Override
        protected Object doInBackground(Object... params) {
            return connectSocket((Void[]) params);
        }

    }
}
