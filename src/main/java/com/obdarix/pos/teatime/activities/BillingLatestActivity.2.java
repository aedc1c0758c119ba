package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.listener.BillingListener;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.StringUtils;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Billing screen with up to five tabs, each with its own item list, gender value and totals views.
 * Shared fields such as subTotal, discount and billNumber are reset after printing.
 */
public class BillingLatestActivity extends BaseActivity implements
        View.OnClickListener, BillingListener, DataCallback {
    public static String USB_DEVICE_PREFIX = "USB:";

    private LinearLayout billingPanel2;
    private LinearLayout billingPanel3;
    private LinearLayout billingPanel4;
    private LinearLayout billingPanel5;
    private TextView secondTabLabel;
    private TextView tab3Button;
    private TextView fourthTabLabel;
    private TextView fifthTabLabel;
    private ListView listTab1;
    private Preferences settings;
    private TextView tab1Title;
    private TextView itemCountText;
    private TextView qtyText;
    private TextView subTotalText;
    private TextView discountText;
    private TextView dateText;
    private TextView emptyCartView;

    private TextView tab2ItemCountText;
    private TextView tab2QtyText;
    private TextView tab2AmountText;
    private TextView tab3ItemCountText;
    private TextView tab3QtyText;
    private TextView tab3AmountText;
    private TextView tab4ItemCountText;
    private TextView tab4AmountText;
    private TextView tab4DiscountText;
    private TextView tab5ItemCountText;
    private TextView tab5AmountText;
    private TextView tab5DiscountText;

    private BillingAdapter adapterTab1;

    private PrintWriter printWriter;

    AutoCompleteTextView primaryAutoComplete;
    AutoCompleteTextView secondaryAutoComplete;

    /**
     * These totals are shared by all tabs and by printInvoice. Every PrintDone branch resets them,
     * and LastPrintDone resets subTotal and discount.
     */
    private double subTotal = 0, discount = 0, discountAmount = 0;
    int totalQuantity = 0;

    PrintTask printTask = null;

    /**
     * Chooses which tab's state the PrintDone branch clears. The switch handles 1 to 5.
     */
    private int currentTab = 1;
    /**
     * Lowered by one each time tab 2, 3, 4 or 5 is closed after printing.
     */
    private int tabCount = 1;
    private double billAmount = 0.0;
    private double cardTotal = 0.0;
    double grandTotal = 0;
    private ArrayList<Product2> tab1Items = new ArrayList<>();
    private ArrayList<Product2> tab2Items = new ArrayList<>();
    private ArrayList<Product2> tab3Items = new ArrayList<>();
    private ArrayList<Product2> tab4Items = new ArrayList<>();
    private ArrayList<Product2> tab5Items = new ArrayList<>();

    private String billCustomerName = "";
    private String billCustomerMobile = "";
    private String address = "Visakhapatnam";
    private String billNumber = "";


    /**
     * Each tab's value is set back to -1 when that tab is reset after printing.
     */
    private int genderTab1 = -1;
    private int genderTab2 = -1;
    private int genderTab3 = -1;
    private int genderTab4 = -1;
    private int genderTab5 = -1;

    private boolean initialized = false;
    private boolean secondTabActive = false;
    private boolean tab3Saved = false;
    private boolean fourthTabActive = false;
    private boolean fifthTabActive = false;

    @Override
    public void showAlert(Context context, String title, String message,
                          String positiveButtonCaption, String negativeButtonCaption, final String action) {

        // custom dialog
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);

        // dialog takes half of the stored screen size
        WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
        lWindowParams.copyFrom(dialog.getWindow().getAttributes());
        // Width and height are half of the stored screen size. A stored width of 1280 gives 640,
        // and with nothing stored the default 0 gives 0.
        lWindowParams.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lWindowParams.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        dialog.getWindow().setAttributes(lWindowParams);

        // Neither back nor an outside tap closes the dialog, so one of the two buttons must be
        // used.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        // set the custom dialog components - text and buttons
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);
        tvDesc.setText(message);

        TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);

        // An empty caption hides its button. A null caption throws here, so callers pass ""
        // instead.
        if (!positiveButtonCaption.equalsIgnoreCase("")) {
            tvOk.setVisibility(View.VISIBLE);
            tvOk.setText(positiveButtonCaption);
        } else {
            tvOk.setVisibility(View.GONE);
        }

        if (!negativeButtonCaption.equalsIgnoreCase("")) {
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setText(negativeButtonCaption);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Actions are matched ignoring case. An action that matches no branch simply
                // dismisses the dialog.
                if (action.equalsIgnoreCase("ItemSelected")) {
                    // only the dialog is dismissed
                } else if (action.equalsIgnoreCase("PrintDone")) {
                    // The branch follows currentTab. A value outside 1 to 5 resets nothing and
                    // only dismisses.
                    switch (currentTab) {
                        case 1:
                            billAmount = 0.0;
                            discount = 0;
                            subTotal = 0;
                            totalQuantity = 0;
                            grandTotal = 0;
                            discountAmount = 0;
                            cardTotal = 0.0;
                            billNumber = "";
                            billCustomerName = "";
                            // Only tab 1 also clears the customer mobile. The other tabs leave it
                            // as it was.
                            billCustomerMobile = "";
                            genderTab1 = -1;
                            itemCountText.setText("0");
                            qtyText.setText("0");
                            subTotalText.setText("0.0");
                            discountText.setText("0.0");
                            // Clearing initialized marks tab 1 as a fresh bill before the customer
                            // dialog reopens.
                            initialized = false;
                            tab1Title.setText(settings.getString(Preferences.USER_NAME,
                                    ""));
                            dateText.setText(DateUtils.currentDateTime());
                            tab1Items.clear();
                            adapterTab1.setItems(tab1Items);

                            listTab1.setVisibility(View.GONE);
                            emptyCartView.setVisibility(View.VISIBLE);
                            // Tab 1 is never hidden. Instead it is emptied in place and the
                            // customer dialog is reopened to start the next bill.
                            showCustomerDialog("start", "tab1");
                            dialog.dismiss();
                            // Tab 1 returns early, so it dismisses the dialog itself. The dismiss
                            // at the end of onClick is not reached on this path.
                            return;

                        case 2:
                            billAmount = 0.0;
                            discount = 0;
                            subTotal = 0;
                            totalQuantity = 0;
                            grandTotal = 0;
                            discountAmount = 0;
                            cardTotal = 0.0;
                            billNumber = "";
                            billCustomerName = "";
                            genderTab2 = -1;
                            secondTabActive = false;
                            tab2ItemCountText.setText("0");
                            tab2QtyText.setText("0");
                            tab2AmountText.setText("0.0");
                            tab2Items.clear();
                            secondTabLabel.setVisibility(View.GONE);
                            billingPanel2.setVisibility(View.GONE);
                            // Closing tabs 2 to 5 hides their label and panel, returns to tab 1
                            // and lowers tabCount by one.
                            selectTab(1);
                            tabCount--;
                            break;

                        case 3:
                            billAmount = 0.0;
                            discount = 0;
                            subTotal = 0;
                            totalQuantity = 0;
                            grandTotal = 0;
                            discountAmount = 0;
                            cardTotal = 0.0;
                            billNumber = "";
                            billCustomerName = "";
                            tab3Saved = false;
                            genderTab3 = -1;
                            tab3ItemCountText.setText("0");
                            tab3QtyText.setText("0");
                            tab3AmountText.setText("0.0");
                            tab3Items.clear();
                            tab3Button.setVisibility(View.GONE);
                            billingPanel3.setVisibility(View.GONE);
                            selectTab(1);
                            tabCount--;
                            break;

                        case 4:
                            billAmount = 0.0;
                            discount = 0;
                            subTotal = 0;
                            totalQuantity = 0;
                            grandTotal = 0;
                            discountAmount = 0;
                            cardTotal = 0.0;
                            billNumber = "";
                            billCustomerName = "";
                            genderTab4 = -1;
                            tab4ItemCountText.setText("0");
                            tab4AmountText.setText("0.0");
                            tab4DiscountText.setText("0.0");
                            tab4Items.clear();
                            fourthTabActive = false;
                            fourthTabLabel.setVisibility(View.GONE);
                            billingPanel4.setVisibility(View.GONE);
                            selectTab(1);
                            tabCount--;
                            break;

                        case 5:
                            billAmount = 0.0;
                            discount = 0;
                            subTotal = 0;
                            totalQuantity = 0;
                            grandTotal = 0;
                            discountAmount = 0;
                            cardTotal = 0.0;
                            billNumber = "";
                            billCustomerName = "";
                            genderTab5 = -1;
                            fifthTabActive = false;
                            tab5ItemCountText.setText("0");
                            tab5AmountText.setText("0.0");
                            tab5DiscountText.setText("0.0");
                            tab5Items.clear();
                            fifthTabLabel.setVisibility(View.GONE);
                            billingPanel5.setVisibility(View.GONE);
                            selectTab(1);
                            tabCount--;
                            break;
                    }
                } else if (action.equalsIgnoreCase("Exit")) {
                    finish();
                } else if (action.equalsIgnoreCase("LastPrintDone")) {
                    // printInvoice accumulates into subTotal and overwrites discount, so both are
                    // cleared once the success alert is confirmed. Otherwise the next receipt's
                    // SubTotal would start from this one's.
                    subTotal = 0;
                    discount = 0;
                }

                dialog.dismiss();
            }
        });

        // Cancel only dismisses, whatever the action, so no state is reset.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The show call is skipped if this dialog is already on screen.
        if (!dialog.isShowing())
            dialog.show();
    }

    public void printInvoice(Bill bill) {
        String message = "";
        String title = "";
        String action = "";

        // Without a print task nothing is sent to the printer. The action stays "", so the alert's
        // OK button only dismisses it.
        if (printTask == null) {
            title = "Alert!";
            message = "Printer not connected.";
        } else {
            String billItems = "";
            byte b1[] = new byte[]{10};
            String newLine = new String(b1);

            byte b2[] = new byte[]{0x08, 0x03, 0x06};
            String initCommand = new String(b2);

            byte b3[] = new byte[]{0x01};
            String boldCommand = new String(b3);

            byte b4[] = new byte[]{0x02};
            String italicCommand = new String(b4);

            // The init command goes out first so the header and every later line print under it.
            printTask.writeData(initCommand, printWriter);

            String headLine = "" + settings.getString(Preferences.SHOP_NAME, "").toUpperCase() + "\n";
            printTask.writeData(headLine, printWriter);

            String Address = "" + settings.getString(Preferences.SHOP_ADDRESS, "") + "\n\n";

            printTask.writeData(Address, printWriter);

            // GSTIN is fixed to 16 characters so the phone number starts at the same column on
            // every receipt.
            String tempGstin = padOrTruncate(settings.getString(Preferences.GSTIN, ""), 16);

            String gstin = "GSTIN: " + tempGstin + "     PH #" + settings.getString(Preferences.PHONE, "") + "\n\n";

            printTask.writeData(gstin, printWriter);


            printTask.writeData(newLine, printWriter);


            printTask.writeData("                    Invoice                    ", printWriter);

            printTask.writeData("-----------------------------------------------\n", printWriter);

            // Format space for alignment
            int nameSpace = 18;      // For Name and Address
            int mobSpace = 10;       // For Mobile and Date
            int n = 16;              // For item name length

            // Fixed widths keep the two columns aligned: 18 characters for name, bill number and
            // address, 10 for mobile, date and time.
            String customerDetails = "Name:" + padOrTruncate(bill.customerName, nameSpace)
                    + " Mobile:" + padOrTruncate(bill.mobile, mobSpace) + "\n"
                    + "Bill:" + padOrTruncate(bill.billNumber, nameSpace)
                    + " Date  :" + padOrTruncate(bill.date, mobSpace) + "\n"
                    + "Add :" + padOrTruncate(address, nameSpace)
                    + " Time  :" + padOrTruncate(bill.time, mobSpace) + "\n";

            printTask.writeData(customerDetails, printWriter);

            printTask.writeData("-----------------------------------------------\n", printWriter);

            // Column headings
            billItems += "      ITEM           HSN  QTY   RATE    AMOUNT\n";
            printTask.writeData(billItems, printWriter);

            printTask.writeData("-----------------------------------------------\n", printWriter);

            if (bill.items != null) {
                for (int i = 0; i < bill.items.size(); i++) {

                    // This adds into the subTotal field rather than a local and the field is never
                    // cleared here, so the printed SubTotal includes whatever the field held
                    // before; the "LastPrintDone" alert resets it. For example, quantity 2 at rate
                    // "45.50" adds 91.0.
                    subTotal += ((bill.items.get(i).quantity)
                            * StringUtils.toDouble(bill.items.get(i).rate));

                    // The discounted layout is used only when discount is non-empty and parses
                    // above zero. A null discount string would throw here.
                    if (!bill.items.get(i).discount.equalsIgnoreCase("") && StringUtils.toDouble(bill.items.get(i).discount) > 0) {
                        // ITEM column
                        billItems = padOrTruncate(bill.items.get(i).name, n) + "  ";

                        String SubTot = bill.items.get(i).hsnCode;

                        SubTot = padToSix(SubTot);

                        String qtyColumn = padToThree("" + bill.items.get(i).quantity);
                        billItems += SubTot + " " + qtyColumn + " "; // Format HSN and QTY

                        // Rate is printed with the discount added back
                        String rateAfterDiscount = padToEight(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).rate) + StringUtils.toDouble(bill.items.get(i).discount)));
                        billItems += rateAfterDiscount + " "; // Format RATE

                        String rateColumn = padToEight(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).amount)));
                        billItems += rateColumn + "\n"; // Format AMOUNT

                        String SGSTTax_temp = padOrTruncate(bill.items.get(i).sgstPercent + "%", 5);
                        String SGSTCost_temp = padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).rate) - ((StringUtils.toDouble(bill.items.get(i).rate) * (StringUtils.toDouble(bill.items.get(i).sgstPercent) / 100)))), 8);
                        String SGSTAmount_temp = padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).rate) * ((StringUtils.toDouble(bill.items.get(i).cgstPercent)) / 100)), 8);

                        String SGST = "SGST    : " + SGSTTax_temp + "   " + SGSTCost_temp + "  " + SGSTAmount_temp + "\n";

                        String CGSTTax_temp = padOrTruncate(bill.items.get(i).cgstPercent + "%", 5);
                        String CGSTCost_temp = padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).rate) - ((StringUtils.toDouble(bill.items.get(i).rate) * (StringUtils.toDouble(bill.items.get(i).sgstPercent) / 100)))), 8);
                        String CGSTAmount_temp = padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).rate) * ((StringUtils.toDouble(bill.items.get(i).sgstPercent)) / 100)), 8);

                        String CGST = "CGST    : " + CGSTTax_temp + "   " + CGSTCost_temp + "  " + CGSTAmount_temp + "\n";

                        String Discount = "Discount: " + padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).discount)), 5) + "\n";

                        // Only the discounted branch appends a Discount line. Both branches emit
                        // the same SGST and CGST lines.
                        billItems = billItems + SGST + CGST + Discount;

                    } else {
                        // ITEM column
                        billItems = padOrTruncate(bill.items.get(i).name, n) + "  ";

                        String SubTot = bill.items.get(i).hsnCode;

                        SubTot = padToSix(SubTot);

                        String qtyColumn = padToThree("" + bill.items.get(i).quantity);
                        billItems += SubTot + " " + qtyColumn + " "; // Format HSN and QTY

                        String rateColumn1 = padToEight(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).rate)));
                        billItems += rateColumn1 + " "; // Format RATE

                        String rateColumn = padToEight(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).amount)));
                        billItems += rateColumn + "\n"; // Format AMOUNT

                        String SGSTTax_temp = padOrTruncate(bill.items.get(i).sgstPercent + "%", 5);
                        String SGSTCost_temp = padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).rate) - ((StringUtils.toDouble(bill.items.get(i).rate) * (StringUtils.toDouble(bill.items.get(i).sgstPercent) / 100)))), 8);
                        String SGSTAmount_temp = padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).rate) * ((StringUtils.toDouble(bill.items.get(i).cgstPercent)) / 100)), 8);

                        String SGST = "SGST    : " + SGSTTax_temp + "   " + SGSTCost_temp + "  " + SGSTAmount_temp + "\n";

                        String CGSTTax_temp = padOrTruncate(bill.items.get(i).cgstPercent + "%", 5);
                        String CGSTCost_temp = padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).rate) - ((StringUtils.toDouble(bill.items.get(i).rate) * (StringUtils.toDouble(bill.items.get(i).sgstPercent) / 100)))), 8);
                        String CGSTAmount_temp = padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).rate) * ((StringUtils.toDouble(bill.items.get(i).sgstPercent)) / 100)), 8);

                        String CGST = "CGST    : " + CGSTTax_temp + "   " + CGSTCost_temp + "  " + CGSTAmount_temp + "\n";

                        billItems = billItems + SGST +  CGST;
                    }

                    // Each item is written as soon as it is built, since billItems is reassigned
                    // at the start of every iteration.
                    printTask.writeData(billItems, printWriter);

                }
            }

            printTask.writeData("-----------------------------------------------\n", printWriter);

            // bill.items is read here without the null check used for the loop above.
            String totalItems = "" + bill.items.size();
            // SubTotal is the sum of quantity times rate. It is not the sum of the AMOUNT column,
            // so the two can differ.
            String subTotalD = String.format("%.2f", subTotal);
            String totalQtyD = "" + bill.totalQuantity;
            // The Discount row prints bill.discount, not the discount field.
            String discountD = String.format("%.2f", StringUtils.toDouble(bill.discount));

            // Format totals
            int mainSpace = 5;       // For total row
            String containValues = "Tot Items : " + padOrTruncate(totalItems, mainSpace) + "  "
                    + "SubTotal :   " + (subTotalD) + "\n"
                    + "Tot Qty   : " + padOrTruncate(totalQtyD, mainSpace) + "  "
                    + "Discount :   " + discountD + "\n";

            printTask.writeData(containValues, printWriter);

            // 18% of the sub total
            discount = (double) (subTotal / 100);
            discount = (double) (discount * 18);

            printTask.writeData(newLine, printWriter);

            String totalRate = "           Cash Given (Rs.) :   " + bill.cashGiven + "\n";
            printTask.writeData(totalRate, printWriter);

            // The total is the accumulated subTotal minus bill.discount, not the 18% figure above.
            // A subTotal of 500.00 with bill.discount "20" prints 480.00.
            String totalAmount = "            TOTAL AMOUNT (Rs.)  " + String.format("%.2f", subTotal - StringUtils.toDouble(bill.discount)) + "\n";
            printTask.writeData(totalAmount, printWriter);

            String UserName = "User Name             : " + settings.getString(Preferences.USER_NAME, "") + "\n";
            printTask.writeData(UserName, printWriter);

            printTask.writeData("-----------------------------------------------\n", printWriter);

            String ThanksNote = "" + settings.getString(Preferences.FOOTER_LINE1, "") + "\n";

            printTask.writeData(ThanksNote, printWriter);

            String OddMinutes = "" + settings.getString(Preferences.FOOTER_LINE2, "") + "\n";
            // Three extra line breaks follow the second footer line before the closing separator.
            String PageBreak = OddMinutes + "\n\n\n";

            printTask.writeData(PageBreak, printWriter);

            printTask.writeData("-----------------------------------------------\n", printWriter);

            message = "Records saved and Printing done successfully.";
            title = "Success!";
            action = "LastPrintDone";
        }
        // An empty negative caption hides the cancel button, leaving OK as the only way to close
        // the alert.
        showAlert(this, title, message, "Ok", "", action);
    }

    /**
     * Shows the progress dialog, or updates its message if one is already showing.
     * ProgressDialog.show must run on the UI thread, so this is meant to be posted there.
     */
    class ProgressDialogRunnable implements Runnable {
        private String title, message;

        /**
         * The argument order is message first, then title.
         */
        public ProgressDialogRunnable(String message, String title) {
            this.message = message;
            this.title = title;
        }

        @Override
        public void run() {
            try {
                if (progressDialog3 == null
                        || (progressDialog3 != null && !progressDialog3
                        .isShowing())) {
                    progressDialog3 = ProgressDialog.show(
                            BillingLatestActivity.this, title, message);
                } else if (progressDialog3 != null
                        && progressDialog3.isShowing()) {
                    progressDialog3.setMessage(message);
                }
            } catch (Exception e) {
                // On any failure the reference is dropped, so the next run creates a new dialog
                // instead of updating a broken one.
                progressDialog3 = null;
            }
        }
    }
}
