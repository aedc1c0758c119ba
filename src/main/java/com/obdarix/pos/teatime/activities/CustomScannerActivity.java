/*
 * Runs the point-of-sale checkout screen: a camera barcode scanner and a manual-entry dialog both
 * match codes against a product list loaded in the background and add copies of matching products
 * to the current bill (scannedItems), which a ListView shows through ItemsAdapter. Totals are
 * recomputed by updateTotals after every change to the bill. Checkout runs a fixed chain: the
 * checkout text starts a PrinterTask, whose background connect hands the socket and writer to
 * onPrinterReady, which opens the customer dialog; its Print button stores the sale and then calls
 * printReceipt. printReceipt streams the formatted receipt through PrinterTask.writeText and
 * clears the bill afterwards.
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
import android.view.KeyEvent;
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
import com.obdarix.pos.teatime.api.Preferences;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.obdarix.pos.teatime.callback.MessageCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Implements TorchListener so onTorchOn and onTorchOff keep the flashlight button label in step
 * with the torch state, which switchFlashlight later reads, and MessageCallback so each decoded
 * barcode text arrives in onMessage.
 */
public class CustomScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener, MessageCallback
{
    private CaptureManager captureHelper;
    private DecoratedBarcodeView barcodeView;
    private BarcodeView barcodeSurface;
    private Button flashlightButton, enterCodeButton, scanQrButton;
    private ListView itemsList;
    private TextView noDataText, checkOutText, totalText, totalItemsText, totalQtyText;
    private RelativeLayout backLayout;
    public static EditText searchField;
    private ItemsAdapter adapter;
    /**
     * Product catalogue used for barcode lookup; marked volatile because loadProducts replaces the
     * whole list from a background thread while the UI thread reads it.
     */
    private volatile ArrayList<Product2> products;
    /**
     * Lines of the current bill; the adapter, updateTotals, confirmDelete and printReceipt all
     * work on this same list object, and printReceipt clears it after printing.
     */
    public ArrayList<Product2> scannedItems = null;
    private ProgressDialog progressDialog;
    private Preferences prefs;
    /**
     * Writer and socket handed over by onPrinterReady from the connected PrinterTask; printReceipt
     * writes the receipt through this writer.
     */
    private PrintWriter printWriter;
    private Socket socket;
    /**
     * Fallback host, used by onCreate only when the preferences hold no printer address.
     */
    String printerHost = "192.168.16.7";
    /**
     * Null means no usable printer connection; onPrinterError and the close paths set it back to
     * null, and printReceipt and the Print button refuse to continue while it is null.
     */
    PrinterTask printerTask = null;
    private String printerName = "";
    /**
     * Built up line by line inside printReceipt and reset to zero at its end, so every print
     * starts from zero.
     */
    private double subTotal = 0.00;
    private double tax = 0.00;
    /**
     * Sum of quantity times price over the bill, set by updateTotals and passed to insertSale as
     * the sale amount.
     */
    private double total = 0.00;
    private double cashTendered = 0.00;
    int totalQuantity = 0;
    double totalDiscount = 0.00;
    private String customerName = "";
    private String customerPhone = "";
    /**
     * Default value printed on the receipt's Add line; no dialog in this class changes it.
     */
    private String customerState = "Karnataka";
    /**
     * Set to a timestamp id when Print is pressed, used as the sale key and receipt number, and
     * cleared after printing.
     */
    private String billNo = "";
    private String billerName = "";

    /**
     * Requires products to be non-null, which onCreate ensures before calling. The old list is
     * emptied at once, and the fresh list from PosDataAccess appears only when the thread
     * finishes, so scans made before then find no match.
     */
    private void loadProducts() {
        products.clear();
        new Thread(new Runnable() {
            public void run() {
                PosDataAccess da = new PosDataAccess();
                // Replaces the reference rather than filling the existing list, so readers see
                // either the emptied list or the complete new one.
                products = da.getProductsWithItems();
            }
        }).start();
    }

    /**
     * Decides in onCreate whether the flashlight button is shown at all.
     */
    private boolean hasFlashlight() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Cuts or space-fills s to exactly n characters so receipt columns line up, e.g.
     * padRight("Tea", 5) gives "Tea  " and padRight("Chamomile", 5) gives "Chamo". A null s
     * throws.
     */
    public String padRight(String s, int n) {
        if (s.length() >= n)
            return s.substring(0, n);
        else {
            int padding = n - s.length();
            for (int i = 0; i < padding; i++) {
                s += " ";
            }
        }
        return s;
    }

    /**
     * Shows a non-cancelable message dialog reusing the shared dialog layout; both buttons only
     * dismiss it, so the caller gets no result back.
     */
    public void showAlertDialog(Context context, String title, String message, String btnleft, String btnRight, String templateId) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvtitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvdesc = (TextView) dialog.findViewById(R.id.tvDesc);
        TextView tvPrint = (TextView) dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvtitle.setText(title);
        tvdesc.setText(message);
        // An empty label hides that button, which is how callers get a single "Ok" button by
        // passing "" for btnRight.
        if (!btnleft.equalsIgnoreCase("")) {
            tvPrint.setVisibility(View.VISIBLE);
            tvPrint.setText(btnleft);
        } else {
            tvPrint.setVisibility(View.GONE);
        }
        if (!btnRight.equalsIgnoreCase("")) {
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setText(btnRight);
        } else {
            tvCancel.setVisibility(View.GONE);
        }

        tvPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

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
     * Edits the given bill line in place, so changes land directly in scannedItems; Submit then
     * refreshes the list and totals.
     */
    public void showItemDialog(final Product2 item) {
        final Dialog dialog = new Dialog(CustomScannerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_item_dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText couponCode = (EditText) dialog.findViewById(R.id.etCouponCode);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.ivImage);
        final ImageView add = (ImageView) dialog.findViewById(R.id.iv_plus);
        final ImageView minus = (ImageView) dialog.findViewById(R.id.iv_minus);

        final TextView itemName = (TextView) dialog.findViewById(R.id.tvItemName);
        final TextView amount = (TextView) dialog.findViewById(R.id.tvAmount);
        final TextView quantity = (TextView) dialog.findViewById(R.id.tvQty);

        Button quantityUpdate = (Button) dialog.findViewById(R.id.btnSubmit);
        Button scanAnotherItem = (Button) dialog.findViewById(R.id.btnScanOther);
        // Any exception here, such as a null couponCode, silently skips the rest of the field
        // setup, but the listeners below are still attached.
        try {
            itemName.setText(item.name);
            amount.setText("Rs " + item.price);
            // A line whose quantity is still 0 is raised to 1 as soon as the dialog opens, so a
            // newly scanned item counts as one unit.
            if (item.quantity == 0) {
                item.quantity = 1;
                quantity.setText("" + item.quantity);
            } else {
                quantity.setText("" + item.quantity);
            }

            if (item.couponCode.equalsIgnoreCase("")) {
                couponCode.setHint("Enter Coupon Code (Optional)");
            } else {
                couponCode.setText(item.couponCode);
            }
        } catch (Exception e) {

        }

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the shown number rather than item.quantity, then writes the result to
                // both, keeping the text and the model equal.
                item.quantity = Integer.parseInt(quantity.getText().toString()) + 1;
                quantity.setText(item.quantity + "");
            }
        });

        // Plus and minus write straight into item.quantity, so closing with Scan Another keeps the
        // new quantity in the list data although updateTotals is not run until Submit.
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check stops decreasing at 0, so the count can reach 0 but not go below it.
                if (item.quantity != 0) {
                    item.quantity = Integer.parseInt(quantity.getText().toString()) - 1;
                    quantity.setText(item.quantity + "");
                }
            }
        });

        quantityUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero quantity is rejected with a toast and the dialog stays open; otherwise
                // the list is refreshed and the totals are recomputed.
                if (item.quantity != 0) {
                    if (!couponCode.getText().toString().trim().equalsIgnoreCase("")) {
                        item.couponCode = couponCode.getText().toString().trim();
                        // couponAmount is the price plus 500 formatted to two decimals, e.g. price
                        // "120" gives "620.00"; a non-numeric price makes parseDouble throw here.
                        item.couponAmount = (String.format("%.2f", Double.parseDouble(item.price) + 500.00)) + "";

                    }
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                    updateTotals();
                } else {
                    Toast.makeText(CustomScannerActivity.this, " Qunatity should not be Zero", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only closes the dialog; no totals are recomputed.
        scanAnotherItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();


    }

    /**
     * Handles one decoded barcode: every catalogue entry whose barcode matches case-insensitively
     * is copied into a new bill line, and then the list view and totals are rebuilt.
     */
    @Override
    public void onMessage(String message) {
        if (message != null) {
            Toast.makeText(CustomScannerActivity.this, "Scanned: " + message, Toast.LENGTH_LONG).show();
            // Restarts the camera preview so the next code can be read while this one is being
            // processed.
            barcodeSurface.resume();
            // The copy takes catalogue fields but not quantity or coupon data, so the bill line
            // starts from Product2's own defaults for those.
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).barcode.equalsIgnoreCase(message)) {
                    Product2 item = new Product2();
                    item.name = products.get(i).name;
                    item.hsnCode = products.get(i).hsnCode;
                    item.price = products.get(i).price;
                    item.id = products.get(i).id;
                    item.discount = products.get(i).discount;
                    item.taxRate = products.get(i).taxRate;
                    item.barcode = products.get(i).barcode;
                    item.unit = products.get(i).unit;
                    item.category = products.get(i).category;
                    item.stock = products.get(i).stock;
                    item.image = products.get(i).image;
                    item.description = products.get(i).description;
                    // A repeated code removes the earlier line and warns, and the fresh copy is
                    // then appended, so the line moves to the end and loses any quantity or coupon
                    // set earlier.
                    if (scannedItems.size() > 0) {
                        for (int j = 0; j < scannedItems.size(); j++) {
                            if (scannedItems.get(j).barcode.equalsIgnoreCase(item.barcode)) {
                                scannedItems.remove(j);
                                showAlertDialog(CustomScannerActivity.this, "Alert!", "This item is already scanned.", "Ok", "", "");
                            }
                        }
                    }
                    scannedItems.add(item);
                }
            }

            if (scannedItems.size() > 0) {
                itemsList.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.GONE);
                // A new adapter is built on every scan; it wraps scannedItems itself, so later
                // notifyDataSetChanged calls from other dialogs refer to this latest adapter.
                adapter = new ItemsAdapter(CustomScannerActivity.this, scannedItems);
                itemsList.setAdapter(adapter);
                updateTotals();
            } else {
                // Reached when the bill is still empty, e.g. the first scan matched nothing; the
                // total text shows the last computed total.
                totalText.setText("  " + String.format("%.2f", total));
                itemsList.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called through onSocketReady once the connection exists; it keeps the socket and writer for
     * printReceipt and continues the checkout chain by asking for customer details.
     */
    public void onPrinterReady(String msg, Socket sok, String s, int n, PrintWriter out) {
        this.printerName = s;
        this.printWriter = out;
        this.socket = sok;
        Log.i("PrintWriter", out + "");
        Log.i("SocketOut", sok + "'");
        showCustomerDialog();
    }

    /**
     * Asks before removing the line at index from arrayList, which is the adapter's list and
     * therefore scannedItems.
     */
    public void confirmDelete(final ArrayList<Product2> arrayList, final int index) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvtitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvdesc = (TextView) dialog.findViewById(R.id.tvDesc);
        TextView tvPrint = (TextView) dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvtitle.setText("Alert!");
        tvdesc.setText("Are you sure,you want to delete this item?");
        tvCancel.setText("No");
        tvPrint.setText("YES");

        tvPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Removes first, then recomputes totals and refreshes the list so the view and the
                // totals show the shorter bill; an emptied bill switches back to the no-data text.
                arrayList.remove(index);
                updateTotals();
                adapter.notifyDataSetChanged();
                if (arrayList == null || arrayList.size() == 0) {
                    itemsList.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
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
     * Nulling printerTask makes the Print button and printReceipt refuse to print until checkout
     * connects again.
     */
    public void onPrinterError(String msg) {
        showAlertDialog(CustomScannerActivity.this, "Alert!", "Please try again... Printer not connected.", "Ok", "", "");
        printerTask = null;
    }

    @Override
    public void onTorchOn() {
        flashlightButton.setText(R.string.turn_off_flashlight);
    }

    /**
     * Right-aligns s in a fixed 6-character column or cuts it to 6, e.g. "0902" becomes "  0902"
     * and "12345678" becomes "123456". Used for the HSN column.
     */
    public String padLeft(String s) {
        if (s.length() >= 6) {
            return s.substring(0, 6);
        } else {
            int padding = 6 - s.length();
            for (int i = 0; i < padding; i++) {
                s = " " + s;
            }
        }
        return s;
    }

    /**
     * Recomputes everything from scannedItems instead of adjusting running values, e.g. lines of 2
     * x "50.00" and 1 x "30" give total 130.00, quantity 3 and 2 items. A price or discount string
     * that is not numeric makes parseDouble throw.
     */
    public void updateTotals() {
        total = 0.00;
        totalQuantity = 0;
        totalDiscount = 0.00;
        for (int i = 0; i < scannedItems.size(); i++) {
            totalQuantity = totalQuantity + scannedItems.get(i).quantity;
            totalDiscount = totalDiscount + Double.parseDouble(scannedItems.get(i).discount);
            total = total + (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).price));
        }
        totalText.setText("  " + String.format("%.2f", total));
        totalItemsText.setText("  " + scannedItems.size());
        totalQtyText.setText("  " + totalQuantity);

    }

    @Override
    public void onTorchOff() {
        flashlightButton.setText(R.string.turn_on_flashlight);
    }

    /**
     * Left-pads to at least 3 characters without cutting, e.g. "7" becomes "  7" while "1234"
     * stays as is and widens its row.
     */
    public String padQuantity(String s) {
        if (s.length() < 3) {
            int padding = 3 - s.length();
            for (int i = 0; i < padding; i++) {
                s = " " + s;
            }
        }
        return s;
    }

    /**
     * Writes the whole receipt through the current printerTask using the writer stored by
     * onPrinterReady, then clears the bill.
     */
    public void printReceipt() {

        if (printerTask == null) {
            showAlertDialog(CustomScannerActivity.this, "Alert!", "Printer not connected.", "Ok", "", "");
            return;
        }
        // Raw byte sequences written to the printer as strings; newLine is written between receipt
        // blocks.
        String newLine = new String(new byte[]{10, 10});
        String bold = new String(new byte[]{8, 3, 6});
        new String(new byte[]{1});
        new String(new byte[]{2});
        printerTask.writeText(bold, printWriter);
        String address = "          Example Supermarket Outlet           \n       123, Example Street, Sample Area,       \n            EXAMPLE CITY - 000000              ";
        printerTask.writeText(address, printWriter);
        printerTask.writeText(newLine, printWriter);
        printerTask.writeText("GSTIN: 00AAAAA0000A0Z0           PH #0000000000", printWriter);
        printerTask.writeText(newLine, printWriter);
        printerTask.writeText("                    Invoice                    ", printWriter);
        printerTask.writeText("-----------------------------------------------\n", printWriter);
        // Customer name, phone and state are cut or padded to 14 characters so the Bill No, Date
        // and Time labels start in the same column on each row.
        String s0 = "Name  : " + padRight(customerName, 14) + " Bill No : " + padRight(billNo, 13) + "\n"
                + "Mobile: " + padRight(customerPhone, 14) + " Date    : " + DateUtils.currentDate() + "\n"
                + "Add   : " + padRight(customerState, 14) + " Time    : " + DateUtils.currentHourMinute() + "\n";
        printerTask.writeText(s0, printWriter);
        printerTask.writeText("-----------------------------------------------\n", printWriter);
        printerTask.writeText("      ITEM           HSN  QTY   RATE    AMOUNT\n", printWriter);
        printerTask.writeText("-----------------------------------------------\n", printWriter);

        // Adds each line's amount to the subTotal field, which relies on it being zero on entry;
        // the reset at the end of this method keeps that true.
        for (int i = 0; i < scannedItems.size(); i++) {
            subTotal = subTotal + (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).price));

            Double totalPrice = scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).price);
            // Item row columns are 17 + 6 + 3 + 8 + 8 characters with single spaces between, 46
            // characters before the newline; longer names are cut to 17.
            String line = padRight(scannedItems.get(i).name, 17) + " "
                    + padLeft(scannedItems.get(i).hsnCode) + " "
                    + padQuantity(scannedItems.get(i).quantity + "") + " "
                    + padPrice(String.format("%.2f", Double.parseDouble(scannedItems.get(i).price))) + " "
                    + padPrice(String.format("%.2f", totalPrice)) + "\n";

            printerTask.writeText(line, printWriter);
        }
        printerTask.writeText("-----------------------------------------------\n", printWriter);
        // totalQuantity is the value from the last updateTotals call, not recomputed here.
        String itms = "Tot Items : " + scannedItems.size() + "       SubTotal :       " + String.format("%.2f", subTotal) + "\nTot Qty   : " + totalQuantity + "\n";
        printerTask.writeText(itms, printWriter);

        // Tax is a flat 18 percent of subTotal, e.g. 1000.00 gives 180.00 and a printed total of
        // 1180.00.
        tax = (subTotal / 100) * 18;
        String tx = "                 Tax (18%)           " + String.format("%.2f", tax);
        printerTask.writeText(tx, printWriter);
        printerTask.writeText(newLine, printWriter);

        String subtotal = "                 TOTAL AMOUNT (Rs.)  " + String.format("%.2f", subTotal + tax) + "\n";
        printerTask.writeText(subtotal, printWriter);
        printerTask.writeText("-----------------------------------------------\n", printWriter);

        // The user name comes from the stored preferences, not from the biller name typed in the
        // customer dialog.
        String user = "User Name             : " + prefs.getString(Preferences.USER_NAME, "") + "\n";
        printerTask.writeText(user, printWriter);
        printerTask.writeText("-----------------------------------------------\n", printWriter);

        printerTask.writeText("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n", printWriter);
        printerTask.writeText("           Thank you !! Visit Again !!         ", printWriter);
        printerTask.writeText(newLine, printWriter);
        printerTask.writeText(newLine, printWriter);
        printerTask.writeText(newLine, printWriter);
        // The sale is already stored, so the bill is cleared below whether or not the printer took it.
        if (printWriter.checkError()) {
            showAlertDialog(CustomScannerActivity.this, "Alert!", "Printer not connected.", "Ok", "", "");
        } else {
            showAlertDialog(CustomScannerActivity.this, "Success!", "Printing done successfully.", "Ok", "", "");
        }
        // Resets the bill state and the on-screen totals so the next customer starts from an empty
        // bill.
        subTotal = 0.00;
        total = 0.00;
        tax = 0.00;
        totalQuantity = 0;
        totalDiscount = 0.00;
        billNo = "";
        totalItemsText.setText("0");
        totalQtyText.setText("0");
        totalText.setText("0.0");
        scannedItems.clear();
        itemsList.setVisibility(View.GONE);
        noDataText.setVisibility(View.VISIBLE);

    }

    /**
     * Left-pads a formatted amount to 8 characters without cutting, e.g. "45.00" becomes "
     * 45.00"; amounts longer than 8 characters push the row wider.
     */
    public String padPrice(String s) {
        if (s.length() < 8) {
            int padding = 8 - s.length();
            for (int i = 0; i < padding; i++) {
                s = " " + s;
            }
        }
        return s;
    }

    /**
     * Collects customer details after the printer connects; Print stores the sale and then prints,
     * while Cancel only closes the dialog and leaves the connection open.
     */
    public void showCustomerDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText custName = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText custPhone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        final EditText cashAmount = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText billerName = (EditText) dialog.findViewById(R.id.etBillerName);
        Button print = (Button) dialog.findViewById(R.id.btnPrint);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog is dismissed before the printer check, so a lost connection ends with
                // only the alert.
                dialog.dismiss();
                if (printerTask == null) {
                    showAlertDialog(CustomScannerActivity.this, "Alert!", "Printer not connected.", "Ok", "", "");
                    return;
                }

                customerName = custName.getText().toString();
                customerPhone = custPhone.getText().toString();
                // The local EditText named billerName hides the field, so the field is reached
                // through CustomScannerActivity.this.
                CustomScannerActivity.this.billerName = billerName.getText().toString();
                // An empty cash field, or text that is not a number, keeps the previous cashTendered.
                if (!cashAmount.getText().toString().equalsIgnoreCase("")) {
                    try {
                        cashTendered = Double.parseDouble(cashAmount.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // The timestamp id serves as both bill id arguments of insertSale and as the
                // printed bill number.
                billNo = DateUtils.currentTimestampId();
                PosDataAccess da = new PosDataAccess();
                // The sale is stored before any printing, using the totals from the last
                // updateTotals and the subTotal field as it stands at that moment.
                da.insertSale(billNo, billNo, customerName, customerPhone, total + "", totalDiscount + "", total + "", scannedItems, scannedItems.size(), totalQuantity, 0.00, subTotal);
                printReceipt();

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
     * Reuses the customer-details layout for manual entry: the name field becomes the barcode
     * input and the other inputs and Cancel are hidden.
     */
    public void showBarcodeEntryDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        final EditText custName = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText custPhone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        TextView custName1 = (TextView) dialog.findViewById(R.id.tvHeadertext);
        final EditText cashAmount = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText billerName = (EditText) dialog.findViewById(R.id.etBillerName);
        Button print = (Button) dialog.findViewById(R.id.btnPrint);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        cancel.setVisibility(View.GONE);
        custPhone.setVisibility(View.GONE);
        cashAmount.setVisibility(View.GONE);
        billerName.setVisibility(View.GONE);
        custName.setHint("Enter Bar Code");
        custName1.setText("Please enter barcode");
        print.setText("Submit");
        print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input skips the lookup; the dialog closes in every case.
                if (!custName.getText().toString().equalsIgnoreCase("")) {
                    for (int i = 0; i < products.size(); i++) {
                        // Same matching and duplicate replacement as onMessage, except the typed
                        // text is trimmed before comparing.
                        if (products.get(i).barcode.equalsIgnoreCase(custName.getText().toString().trim())) {
                            Product2 item = new Product2();
                            item.name = products.get(i).name;
                            item.hsnCode = products.get(i).hsnCode;
                            item.price = products.get(i).price;
                            item.id = products.get(i).id;
                            item.discount = products.get(i).discount;
                            item.taxRate = products.get(i).taxRate;
                            item.barcode = products.get(i).barcode;
                            item.unit = products.get(i).unit;
                            item.category = products.get(i).category;
                            item.stock = products.get(i).stock;
                            item.image = products.get(i).image;
                            item.description = products.get(i).description;
                            if (scannedItems.size() > 0) {
                                for (int j = 0; j < scannedItems.size(); j++) {
                                    if (scannedItems.get(j).barcode.equalsIgnoreCase(item.barcode)) {
                                        scannedItems.remove(j);
                                        showAlertDialog(CustomScannerActivity.this, "Alert!", "This item is already scanned.", "Ok", "", "");
                                    }
                                }
                            }
                            scannedItems.add(item);
                        }
                    }
                    if (scannedItems.size() > 0) {
                        itemsList.setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.GONE);
                        adapter = new ItemsAdapter(CustomScannerActivity.this, scannedItems);
                        itemsList.setAdapter(adapter);
                        updateTotals();
                    } else {
                        totalText.setText("  " + String.format("%.2f", total));
                        itemsList.setVisibility(View.GONE);
                        noDataText.setVisibility(View.VISIBLE);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posted to the UI thread so it can be called from any thread; the text is passed as the
     * message and the title is left empty.
     */
    public void showProgress(String s) {
        runOnUiThread(new ProgressRunnable(s, ""));
    }

    /**
     * Runs on the UI thread and always clears progressDialog, so the next showProgress builds a
     * new dialog.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * super.onBackPressed finishes the screen; the printer socket is then closed so it does not
     * outlive the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (printerTask != null) {
            try {
                printerTask.close();
                printerTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wires the views, starts the scanner and the catalogue load, and attaches the back,
     * manual-entry, checkout and list-item handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setTorchListener(this);
        barcodeSurface = (BarcodeView) barcodeView.findViewById(R.id.zxing_barcode_surface);
        flashlightButton = (Button) findViewById(R.id.switch_flashlight);
        enterCodeButton = (Button) findViewById(R.id.btnEnterCode);
        itemsList = (ListView) findViewById(R.id.lvItemsList);
        scanQrButton = (Button) findViewById(R.id.btnScanQR);
        searchField = (EditText) findViewById(R.id.etSearch);
        noDataText = (TextView) findViewById(R.id.tvNodata);
        checkOutText = (TextView) findViewById(R.id.tvCheckOut);
        totalText = (TextView) findViewById(R.id.tvTotal);
        totalItemsText = (TextView) findViewById(R.id.tvTotalItems);
        totalQtyText = (TextView) findViewById(R.id.tvTotalQty);
        backLayout = (RelativeLayout) findViewById(R.id.rlBack);

        // if the device does not have flashlight in its camera,
        // then remove the switch flashlight button...
        if (!hasFlashlight()) {
            flashlightButton.setVisibility(View.GONE);
        }

        captureHelper = new CaptureManager(this, barcodeView) {
            // A scan is handed to onMessage and the next scan is started, instead of closing the
            // screen with the result.
            @Override
            protected void returnResult(BarcodeResult rawResult) {
                onMessage(rawResult.getText());
                // Starts the next decode, so the camera keeps scanning after each result.
                decode();
            }
        };
        captureHelper.initializeFromIntent(getIntent(), savedInstanceState);
        captureHelper.decode();
        // Both lists are created here, before any scan result or dialog can reach onMessage or the
        // entry dialog, and products must exist before loadProducts calls clear on it.
        products = new ArrayList<Product2>();
        scannedItems = new ArrayList<Product2>();
        prefs = new Preferences(CustomScannerActivity.this);
        // The stored printer address wins; the field default is used only when the preference is
        // missing.
        printerHost = prefs.getString(Preferences.PRINTER_IP, printerHost);
        loadProducts();
        totalText.setText(total + "");

        // Closes any open printer connection before returning to OptionsActivity; CLEAR_TOP
        // removes activities above an existing OptionsActivity from the back stack.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (printerTask != null) {
                    try {
                        printerTask.close();
                        printerTask = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(CustomScannerActivity.this, OptionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        enterCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBarcodeEntryDialog();
            }
        });



        // Checkout needs at least one bill line; it closes any earlier connection and starts a new
        // PrinterTask, and the rest of the flow continues in onPrinterReady or onPrinterError.
        checkOutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (scannedItems != null && scannedItems.size() > 0) {
                    if (printerHost != null) {
                        if (printerTask != null) {
                            printerTask.close();
                        }
                        printerTask = new PrinterTask(printerHost, CustomScannerActivity.this);
                        printerTask.setHost(printerHost);
                        // keep the task that actually connects, so it can be closed later
                        printerTask = new PrinterTask(printerHost, CustomScannerActivity.this);
                        // Starts connect on a background thread; onPreExecute shows the progress
                        // dialog first.
                        printerTask.execute(new Void[0]);
                    }
                } else {
                    showAlertDialog(CustomScannerActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                }


            }
        });

        // Uses the position as an index into scannedItems because ItemsAdapter.getItem returns
        // null.
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showItemDialog(scannedItems.get(i));
            }
        });
    }

    /**
     * Stops the capture manager and closes the printer connection when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureHelper.onDestroy();
        // searchField is static, so it is cleared here so it does not keep the destroyed screen's
        // view reachable.
        searchField = null;
        if (printerTask != null) {
            try {
                printerTask.close();
                printerTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The scanner view gets the key first, and only keys it does not handle go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * The capture manager must follow the activity lifecycle to release the camera on pause and
     * reopen it on resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        captureHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureHelper.onSaveInstanceState(outState);
    }

    /**
     * Chooses the action by comparing the button label, which onTorchOn and onTorchOff keep
     * matching the torch state.
     */
    public void switchFlashlight(View view) {
        if (getString(R.string.turn_on_flashlight).equals(flashlightButton.getText())) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
    }

    /**
     * Shows a progress dialog with the given text, or updates the message of one already showing;
     * it runs on the UI thread through runOnUiThread.
     */
    class ProgressRunnable implements Runnable {
        private String title;
        private String message;

        public ProgressRunnable(String message, String title) {
            this.message = message;
            this.title = title;
        }

        public void run() {
            try {
                // A missing or hidden dialog is replaced with a new one; a dialog already showing
                // only gets its message changed.
                if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
                    progressDialog = ProgressDialog.show(CustomScannerActivity.this, title, message);
                } else {
                    if (progressDialog != null && ((progressDialog != null && progressDialog.isShowing()) || progressDialog == null)) {
                        progressDialog.setMessage(message);
                    }
                }
            } catch (Exception ex) {
                // A failure to show leaves progressDialog null, so the next call tries again from
                // scratch.
                progressDialog = null;
            }
        }
    }

    /**
     * List adapter over the same list object it is given, not a copy, so changes to scannedItems
     * appear after notifyDataSetChanged.
     */
    public class ItemsAdapter extends BaseAdapter {

        ArrayList<Product2> items;
        private LayoutInflater inflater;
        /**
         * One holder field is shared across all rows and reassigned on every getView call, so it
         * only refers to the row being bound at that moment.
         */
        private ItemViewHolder holder;

        public ItemsAdapter(Context context, ArrayList<Product2> items) {
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public class ItemViewHolder {
            TextView itemNameText, qtyText, priceText, disAmountText, hsnText;
            ImageView imageView, deleteView;
        }

        /**
         * A null list is treated as empty: the exception is swallowed and 0 is returned.
         */
        @Override
        public int getCount() {
            int count = 0;
            try {
                count = items.size();
            } catch (Exception e) {
            }
            return count;
        }

        /**
         * Returns null for every position, which is why the item click handler reads scannedItems
         * directly.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates the row layout only when there is no view to recycle, and keeps the looked-up
         * child views in the tag for reuse.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.listitem, parent, false);
                holder = new ItemViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.ivImage);
                holder.deleteView = (ImageView) view.findViewById(R.id.ivDelete);
                holder.itemNameText = (TextView) view.findViewById(R.id.tvItemName);
                holder.qtyText = (TextView) view.findViewById(R.id.tvQty);
                holder.priceText = (TextView) view.findViewById(R.id.tvPrice);
                holder.disAmountText = (TextView) view.findViewById(R.id.tvDisAmount);
                holder.hsnText = (TextView) view.findViewById(R.id.tvHsnCode);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemViewHolder) view.getTag();
            }
            try {
                holder.itemNameText.setText(items.get(position).name);
                holder.priceText.setText("Rs " + items.get(position).price);
                holder.qtyText.setText(items.get(position).quantity + "");
                holder.hsnText.setText(items.get(position).hsnCode + "");

                // The delete listener is replaced on each bind so it captures the row's current
                // position, which confirmDelete uses as the index to remove.
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDelete(items, position);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Opens a raw socket to the printer host in the background and reports the result back to the
     * activity on the UI thread.
     */
    public class PrinterTask extends AsyncTask {
        String errorMessage = "";
        public Socket socket = null;
        private PrintWriter writer = null;
        private BufferedReader reader = null;
        private String host = null;
        /**
         * Port 9100 is fixed; the constructor and setHost both reset it.
         */
        private int port = 9100;
        public boolean connected = false;
        public boolean succeeded = true;
        private Context context;

        public PrinterTask(String s, Context c) {
            this.host = s;
            this.port = 9100;
            this.context = c;
        }

        /**
         * Returns 1 once a connected socket has been closed, or 0 when there was no connected
         * socket or closing threw, in which case onPrinterError runs and the activity drops its
         * task reference.
         */
        public int close() {
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                    // Spins until the socket reports closed before returning 1.
                    while (!socket.isClosed()) {
                    }
                    return 1;
                } catch (IOException e) {
                    onPrinterError(errorMessage);
                }
            }
            return 0;
        }

        /**
         * On success the socket, writer and reader are set and connected becomes true; on an
         * unknown host or I/O failure the flags turn false and errorMessage records the exception.
         */
        protected Socket connect(Void... v) {
            try {
                socket = new Socket(this.host, this.port);
                Log.i("SocketConnection", socket + "");
                this.writer = new PrintWriter(socket.getOutputStream());
                this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                connected = true;
            } catch (UnknownHostException e) {
                connected = false;
                succeeded = false;
                e.printStackTrace();
                this.errorMessage = "UnknownHostException: " + e.toString();
                Log.e("Exception","UnknownHostException: " + e.getMessage());
            } catch (IOException e) {
                connected = false;
                succeeded = false;
                e.printStackTrace();
                this.errorMessage = "IOException: " + e.toString();
                Log.e("Exception","IOException: " + e.getMessage());
            }
            // If the Socket constructor throws, socket stays null, which onSocketReady treats as
            // failure; a socket that was created but whose stream setup failed is still returned.
            return socket;
        }

        public void setHost(String newhost) {
            this.host = newhost;
            this.port = 9100;
        }

        /**
         * A null string is skipped; any other string is sent with the given writer through
         * NetworkUtil.
         */
        public void writeText(String s, PrintWriter writer) {
            if (s != null) {
                // Android refuses socket use on the UI thread.
                NetworkUtil.sendOffMainThread(s, writer);
            }
        }

        /**
         * Hides the progress dialog first, then continues to onPrinterReady for a non-null socket
         * or to onPrinterError otherwise; an exception thrown by onPrinterReady also ends in
         * onPrinterError.
         */
        protected void onSocketReady(Socket s) {
            hideProgress();
            try {
                if (s != null) {
                    onPrinterReady(errorMessage, socket, this.host, this.port, writer);
                } else {
                    onPrinterError(errorMessage);
                }
            } catch (Exception e) {
                onPrinterError(errorMessage);
            }
        }

        /**
         * Runs on the AsyncTask background thread, so the blocking connect does not hold up the
         * UI.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return connect((Void[]) objects);
        }

        /**
         * Runs on the UI thread with the socket returned by connect, which may be null.
         */
        @Override
        protected void onPostExecute(Object obj) {
            onSocketReady((Socket) obj);
        }

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog is up while the
         * connection is attempted.
         */
        @Override
        protected void onPreExecute() {
            showProgress("Please wait...");
            super.onPreExecute();
        }
    }
}
