package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.listener.BillingListener;
import java.io.PrintWriter;
import java.util.ArrayList;

import static com.obdarix.pos.teatime.util.StringUtils.toDouble;

public class BillingLatestActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {
    public static String usbPrefix = "USB:";

    private TextView tab3Button;
    private TextView fourthTabLabel;
    private TextView fifthTabLabel;
    private LinearLayout billingPanel2;
    private LinearLayout billingPanel3;
    private LinearLayout billingPanel4;
    private LinearLayout billingPanel5;
    private Preferences settings;

    private PrintWriter printWriter;

    private TextView firstTabLabel;

    private TextView secondTabLabel;
    private BillingAdapter adapterTab1;

    private CartAdapter adapterTab2;
    private CartItemAdapterV3 adapterTab3;
    private CartItemAdapterV2 adapterTab4;
    private CartItemAdapter adapterTab5;

    private TextView tab4ItemCountText;
    public ArrayList<Product2> cartItems2 = null;

    public ArrayList<Bill> pendingPayments = null;
    private double subTotal = 0, discount = 0, discountAmount = 0;
    int totalQuantity = 0;
    PrintTask printTask = null;

    private int currentTab = 1;
    private int tabCount = 1;
    private double cardTotal = 0.00f;
    private ArrayList<Product2> tab2Items = new ArrayList<>();
    private ArrayList<Product2> tab3Items = new ArrayList<>();
    private ArrayList<Product2> tab4Items = new ArrayList<>();
    private ArrayList<Product2> tab5Items = new ArrayList<>();
    private String billNumber = "";

    private boolean secondTabActive = false;
    private boolean tab3Saved = false;
    private boolean fourthTabActive = false;
    private boolean fifthTabActive = false;
    String lastMessage = "";
    AutoCompleteTextView nameInput, phoneInput, addressField;

    public void printInvoice(ArrayList<Product2> list, String customerPhone, String customerName, String customerAddress) {
        String message;
        final String title;
        final String recordAction;
        if (printTask == null) {
            message = "Printer not connected.";
            title = "Alert!";
            recordAction = "";
        } else {
            //printing
            byte[] arrayOfByte = {10};
            String nextLine = new String(arrayOfByte);

            byte[] arrayOfByte1 = new byte[]{8, 3, 6};
            String printerInit = new String(arrayOfByte1);

            byte[] arrayOfByte2 = {1};
            String boldOn = new String(arrayOfByte2);
            byte[] arrayOfByte3 = {2};
            String boldOff = new String(arrayOfByte3);

            // The first write sends printerInit on its own, before any text, so the printer gets
            // it ahead of the store header.
            printTask.writeData(printerInit, printWriter);

            String body = "        " + settings.getString(Preferences.STORE_NAME, "").toUpperCase() + "\n";
            printTask.writeData(body, printWriter);

            body = settings.getString(Preferences.STORE_ADDRESS, "") + "\n\n";
            printTask.writeData(body, printWriter);

            body = "GSTIN: " + padOrTruncate(settings.getString(Preferences.GSTIN, ""), 16) + "     PH #" + settings.getString(Preferences.PHONE, "") + "\n\n";
            printTask.writeData(body, printWriter);

            printTask.writeData(nextLine, printWriter);

            // This title has no trailing newline. It is exactly 47 characters, the same width as
            // the dash rule written after it.
            body = "                    Invoice                    ";
            printTask.writeData(body, printWriter);
            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);

            body = "Name:" + padOrTruncate(customerName, 18) + " Mobile:" + padOrTruncate(customerPhone, 10) + "\n" +
                    "Bill:" + padOrTruncate(billNumber, 18) + " Date  :" + padOrTruncate(DateUtils.currentDate(), 10) + "\n" +
                    "Add :" + padOrTruncate(customerAddress, 18) + " Time  :" + padOrTruncate(DateUtils.currentHourMinute(), 10) + "\n";
            printTask.writeData(body, printWriter);

            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);

            // Each item row is built as 16 + 2 + 6 + 1 + 3 + 1 + 8 + 1 + 8 = 46 characters, the
            // same width as this header, so the columns line up.
            body = "      ITEM           HSN  QTY   RATE    AMOUNT\n";
            printTask.writeData(body, printWriter);

            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);

            // subTotal is a field, and this loop adds u × h for each row to whatever value it
            // already holds.
            for (int b = 0; b < list.size(); b++) {
                subTotal = subTotal + (list.get(b).u * toDouble(list.get(b).h));
                // A row gets the reduced amount and an extra Discount line only when r is
                // non-empty and parses above zero. For example, u=2, i=50, r=5 prints 100 − 10 =
                // 90.00.
                if (!list.get(b).r.equalsIgnoreCase("") && toDouble(list.get(b).r) > 0) {

                    body = padOrTruncate(list.get(b).e, 16) + "  " + padToSix(list.get(b).j) + " " + padToThree("" + list.get(b).u) + " " + padToEight(String.format("%.2f", toDouble(list.get(b).i))) + " " + padToEight(String.format("%.2f", ((list.get(b).u * toDouble(list.get(b).i)) - (list.get(b).u * toDouble(list.get(b).r)))))
                            + "\n"
                            + "SGST    : " + padOrTruncate(list.get(b).m + "%", 5) + "   " + padOrTruncate("" + (toDouble(list.get(b).i) - (toDouble(list.get(b).i) * (toDouble(list.get(b).m) / 100))), 8) + "  " + padOrTruncate("" + String.format("%.2f", (toDouble(list.get(b).i) * (toDouble(list.get(b).l) / 100))), 8)
                            + "\n"
                            + "CGST    : " + padOrTruncate(list.get(b).l + "%", 5) + "   " + padOrTruncate("" + (toDouble(list.get(b).i) - (toDouble(list.get(b).i) * (toDouble(list.get(b).m) / 100))), 8) + "  " + padOrTruncate("" + String.format("%.2f", (toDouble(list.get(b).i) * (toDouble(list.get(b).m) / 100))), 8)
                            + "\n"
                            + "Discount: " + padOrTruncate(String.format("%.2f", toDouble(list.get(b).r)), 5)
                            + "\n";


                } else {
                    // Rows with no positive r print u × i with no Discount line. For example, u=3,
                    // i=20 prints 60.00.
                    body = padOrTruncate(list.get(b).e, 16) + "  " + padToSix(list.get(b).j) + " " + padToThree("" + list.get(b).u) + " " + padToEight(String.format("%.2f", toDouble(list.get(b).i))) + " " + padToEight(String.format("%.2f", (list.get(b).u * toDouble(list.get(b).i))))
                            + "\n"
                            + "SGST    : " + padOrTruncate(list.get(b).m + "%", 5) + "   " + padOrTruncate("" + (toDouble(list.get(b).i) - (toDouble(list.get(b).i) * (toDouble(list.get(b).m) / 100))), 8) + "  " + padOrTruncate("" + String.format("%.2f", (toDouble(list.get(b).i) * (toDouble(list.get(b).l) / 100))), 8)
                            + "\n"
                            + "CGST    : " + padOrTruncate(list.get(b).l + "%", 5) + "   " + padOrTruncate("" + (toDouble(list.get(b).i) - (toDouble(list.get(b).i) * (toDouble(list.get(b).m) / 100))), 8) + "  " + padOrTruncate("" + String.format("%.2f", (toDouble(list.get(b).i) * (toDouble(list.get(b).m) / 100))), 8)
                            + "\n";
                }


                printTask.writeData(body, printWriter);

            }

            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);

            body = "Tot Items : " + padOrTruncate("" + list.size(), 5) + "       SubTotal :   " + String.format("%.2f", subTotal) + "\n"
                    + "Tot Qty   : " + padOrTruncate("" + totalQuantity, 5) + "       Discount :   " + String.format("%.2f", discountAmount) + "\n";
            printTask.writeData(body, printWriter);
            discount = (((subTotal / 100) * 18));
            printTask.writeData(nextLine, printWriter);
            // cardTotal goes through Double.toString, so 500 prints as "500.0" rather than with
            // the two decimals used elsewhere.
            body = "                Cash Given (Rs.) :   " + cardTotal + "\n";
            printTask.writeData(body, printWriter);
            // The printed total is subTotal minus discountAmount, formatted to two decimals.
            body = "              TOTAL AMOUNT (Rs.) :   " + String.format("%.2f", subTotal - discountAmount) + "\n";
            printTask.writeData(body, printWriter);
            body = "User Name             : " + settings.getString(Preferences.USER_NAME, "") + "\n";
            printTask.writeData(body, printWriter);

            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);


            body = settings.getString(Preferences.FOOTER_LINE_1, "") + "\n";
            printTask.writeData(body, printWriter);
            body = settings.getString(Preferences.FOOTER_LINE_2, "") + "\n\n\n\n";
            printTask.writeData(body, printWriter);


            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);
            message = "Records saved and Printing done successfully.";
            title = "Success!";
            recordAction = "PrintDone";
        }
        // The alert is shown on both paths. recordAction is "PrintDone" only after a print and
        // empty when printTask is null.
        showAlert(BillingLatestActivity.this, title, message, "Ok", "", recordAction);
    }

    public void showQuantityDialog(String message, final ArrayList<Product2> list, final Product2 p, final int itemIndex, final int type, final Promo promo) {
        final Dialog dialog = new Dialog(BillingLatestActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        dialog.setContentView(R.layout.dialog_quantityadd);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // The dialog width is half of the stored SCREEN_WIDTH. If none is stored, the default 0
        // gives a width of 0.
        layoutParams.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tv = dialog.findViewById(R.id.tvTitle);
        tv.setText("Alert!");

        TextView tvDescription = dialog.findViewById(R.id.tvDesc);
        tvDescription.setVisibility(View.VISIBLE);

        tvDescription.setText(message);

        TextView ok = dialog.findViewById(R.id.tvOk);
        TextView cancel = dialog.findViewById(R.id.tvCancel);
        LinearLayout llDontAdd = dialog.findViewById(R.id.llDontAdd);
        LinearLayout llAdd = dialog.findViewById(R.id.llAdd);
        LinearLayout llBottom = dialog.findViewById(R.id.llBottom);

        // Clicks are handled on llAdd and llDontAdd. tvOk and tvCancel only receive text, inside
        // the hidden llBottom.
        llBottom.setVisibility(View.GONE);

        cancel.setText("Apply");
        ok.setText("Cancel");

        llAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The promo changes p only when p and promo are both non-null and promo.g equals
                // "N", ignoring case. The totals refresh below runs either way.
                if (p != null && promo != null && promo.g.equalsIgnoreCase("N")) {
                    /*apply the promo to the selected product*/
                    if (promo.l.equalsIgnoreCase("Y")) {
                        // When promo.l is "Y", the promo adds promo.n to p.u and leaves the price
                        // fields unchanged.
                        p.H = "Y";
                        p.u += promo.n;
                    } else if (promo.l.equalsIgnoreCase("N")) {
                        p.H = "N";
                        double disc = 0;
                        final double rate;
                        // When f is "Y", d is a flat deduction: i=200, d=10 gives rate 190. When f
                        // is "N", d is a percentage: i=200, d=10 gives disc 20 and rate 180.
                        if (promo.f.equalsIgnoreCase("Y")) {
                            disc = toDouble(promo.d);
                            rate = toDouble(p.i) - disc;
                        } else if (promo.f.equalsIgnoreCase("N")) {
                            disc = toDouble(p.i) * (toDouble(promo.d) / 100);
                            rate = toDouble(p.i) - disc;
                        } else {
                            // For any other f, rate is 0 and disc stays 0, so p.h becomes "0.0".
                            rate = 0;
                        }

                        // These fields are stored as Double.toString text, for example "180.0".
                        // p.s is u × rate.
                        p.h = "" + rate;
                        p.r = "" + disc;
                        p.s = "" + (p.u * toDouble(p.h));
                    }

                    p.I = promo.m;
                    p.J = promo.n;
                }
                refreshTabTotals();
                // Only the adapter of the current tab is notified. A null adapter is skipped.
                switch (currentTab) {
                    case 1:
                        if (adapterTab1 != null) {
                            adapterTab1.notifyDataSetChanged();
                        }
                        break;
                    case 2:
                        if (adapterTab2 != null) {
                            adapterTab2.notifyDataSetChanged();
                        }
                        break;
                    case 3:
                        if (adapterTab3 != null) {
                            adapterTab3.notifyDataSetChanged();
                        }
                        break;
                    case 4:
                        if (adapterTab4 != null) {
                            adapterTab4.notifyDataSetChanged();
                        }
                        break;
                    case 5:
                        if (adapterTab5 != null) {
                            adapterTab5.notifyDataSetChanged();
                        }
                        break;
                }
            }
        });
        llDontAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBillsLoaded(ArrayList<Bill> items, String apiName) {
        // Each call replaces the list with a fresh copy of items, and apiName is not used. A null
        // items list throws in addAll.
        pendingPayments = new ArrayList<>();
        pendingPayments.addAll(items);

    }

    /**
     * The action is matched against "add" or "remove", ignoring case. For any other value the
     * description keeps its layout text, and YES only dismisses the dialog.
     */
    public void showTabDialog(final String action) {
        final Dialog dialog = new Dialog(BillingLatestActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        layoutParams.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tv = dialog.findViewById(R.id.tvTitle);
        tv.setText("Alert!");

        TextView tvDescription = dialog.findViewById(R.id.tvDesc);
        if (action.equalsIgnoreCase("add")) {
            final String message = "Are you sure, you want to add a tab?";
            tvDescription.setText(message);
        } else if (action.equalsIgnoreCase("remove")) {
            final String message = "Are you sure, you want to delete a tab?";
            tvDescription.setText(message);
        }
        TextView ok = dialog.findViewById(R.id.tvOk);
        TextView cancel = dialog.findViewById(R.id.tvCancel);

        cancel.setText("NO");
        ok.setText("YES");

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (action.equalsIgnoreCase("add")) {
                    // With tab 1 visible, "add" reveals the first hidden tab in order 2 to 5,
                    // clears it and selects it. When all five are visible, nothing changes.
                    if (firstTabLabel.getVisibility() != View.GONE) {
                        // open the first hidden tab and select it
                        if (secondTabLabel.getVisibility() == View.GONE) {
                            resetTabContent(2);
                            tabCount++;
                            secondTabLabel.setVisibility(View.VISIBLE);
                            selectTab(2);
                        } else {
                            if (tab3Button.getVisibility() == View.GONE) {
                                resetTabContent(3);
                                tabCount++;
                                tab3Button.setVisibility(View.VISIBLE);
                                selectTab(3);
                            } else {
                                if (fourthTabLabel.getVisibility() == View.GONE) {
                                    resetTabContent(4);
                                    tabCount++;
                                    fourthTabLabel.setVisibility(View.VISIBLE);
                                    selectTab(4);
                                } else {
                                    if (fifthTabLabel.getVisibility() == View.GONE) {
                                        resetTabContent(5);
                                        tabCount++;
                                        fifthTabLabel.setVisibility(View.VISIBLE);
                                        selectTab(5);
                                    }
                                }
                            }
                        }
                        // This return skips selectTab(1), so the newly opened tab stays selected.
                        return;
                    } else {
                        // When tab 1 is hidden, it is cleared and shown, tabCount restarts at 1,
                        // and tab 1 is selected below.
                        resetTabContent(1);
                        tabCount = 1;
                        firstTabLabel.setVisibility(View.VISIBLE);
                    }


                } else if (action.equalsIgnoreCase("remove")) {

                    // Only tabs 2 to 5 can be removed. On tab 1 nothing is removed, but tab 1 is
                    // still reselected.
                    switch (currentTab) {
                        case 2:
                            tabCount--;
                            secondTabActive = false;
                            tab2Items.clear();
                            secondTabLabel.setVisibility(View.GONE);
                            billingPanel2.setVisibility(View.GONE);
                            break;
                        case 3:
                            tabCount--;
                            tab3Saved = false;
                            tab3Items.clear();
                            tab3Button.setVisibility(View.GONE);
                            billingPanel3.setVisibility(View.GONE);
                            break;
                        case 4:
                            tabCount--;
                            fourthTabActive = false;
                            tab4Items.clear();
                            fourthTabLabel.setVisibility(View.GONE);
                            billingPanel4.setVisibility(View.GONE);
                            break;
                        case 5:
                            tabCount--;
                            fifthTabActive = false;
                            tab5Items.clear();
                            fifthTabLabel.setVisibility(View.GONE);
                            billingPanel5.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    return;
                }
                // Tab 1 is selected after any "remove" and after re-showing tab 1.
                selectTab(1);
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

    class ProgressDialogRunnable implements Runnable {

        private String message, title;

        public ProgressDialogRunnable(String message,
                                      String title) {
            this.message = message;
            this.title = title;

        }

        @Override
        public void run() {
            try {
                // A new dialog is created when none exists or the current one is not showing.
                // Otherwise only the message of the showing dialog is replaced.
                if (progressDialog == null
                        || (progressDialog != null && !progressDialog
                        .isShowing())) {
                    progressDialog = ProgressDialog.show(
                            BillingLatestActivity.this, title, message);
                } else if (progressDialog == null
                        || (progressDialog != null && progressDialog
                        .isShowing())) {
                    progressDialog.setMessage(message);
                }

            } catch (Exception e) {
                // Any failure while showing drops the reference, so the next run creates a new
                // dialog.
                progressDialog = null;
            }

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i("Billing", "dispatchKeyEvent: " + event.toString());
            char pressedKey = (char) event.getUnicodeChar();
            lastMessage += pressedKey;
        }

        // The Enter key's own character is appended before this check, so lookupBarcode receives
        // the buffered text including that character. The buffer is then emptied for the next
        // scan.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            lookupBarcode(lastMessage);
            lastMessage = "";
        }
        // The event is still passed on, so focused views receive the same keys.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Left-pads to 6 characters or cuts to the first 6. For example, "12" becomes "    12" and
     * "ABCDEFGH" becomes "ABCDEF". A null id throws.
     */
    public String padToSix(String id) {
        if (id.length() >= 6) {
            return id.substring(0, 6);
        }
        int i = 6 - id.length();
        for (int j = 0; j < i; j++) {
            id = " " + id;
        }
        return id;
    }

    /**
     * Left-pads to at least 3 characters and never truncates. For example, "7" becomes "  7",
     * while "1234" is returned unchanged and widens the row.
     */
    public String padToThree(String id) {
        if (id.length() < 3) {
            int i = 3 - id.length();
            for (int j = 0; j < i; j++) {
                id = " " + id;
            }
        }
        return id;
    }

    /**
     * Left-pads to at least 8 characters and never truncates. For example, "1234.50" becomes "
     * 1234.50", while longer text is returned unchanged.
     */
    public String padToEight(String id) {
        if (id.length() < 8) {
            int i = 8 - id.length();
            for (int j = 0; j < i; j++) {
                id = " " + id;
            }
        }
        return id;
    }
}
