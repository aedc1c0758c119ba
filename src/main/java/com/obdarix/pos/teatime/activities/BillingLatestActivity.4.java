package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.listeners.BillingListener;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.StringUtils;
import java.util.ArrayList;

/**
 * Billing screen that keeps up to five bills open at once in tabs. Each tab has its own items,
 * phone and gender, and the customer popup opens and closes a tab's bill.
 */
public class BillingLatestActivity extends BaseActivity implements View.OnClickListener , BillingListener , DataCallback {
    public static String usbPrefix = "USB:";
    /**
     * Shared across tabs like the totals below.
     */
    int totalQuantity;
    private Preferences settings;

    AutoCompleteTextView nameInput, phoneInput;

    /**
     * One set of totals serves all five tabs. A sale saves whatever these hold when it is
     * submitted, whichever tab is current.
     */
    private double subTotal = 0;
    private double discountAmount = 0;
    private double grossTotal, cardTotal;
    double grandTotal;

    /**
     * A null value means no printer is connected, and finishing a bill is refused until one is.
     */
    PrintTask printTask = null;

    // Bill tab currently shown (1 to 5)
    private int currentTab = 1;


    // Shows the progress dialog, or updates its message when it is already showing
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
                // A dialog that was dismissed is replaced with a new one rather than reused.
                if (progressDialog3 == null || (progressDialog3 != null && !progressDialog3.isShowing())) {
                    progressDialog3 = ProgressDialog.show(BillingLatestActivity.this, title, message);
                } else if (progressDialog3 == null || (progressDialog3 != null && progressDialog3.isShowing())) {
                    progressDialog3.setMessage(message);
                }
            } catch (Exception e) {
                // Dropping the reference makes the next run try to create a fresh dialog.
                progressDialog3 = null;
            }
        }

    }

    /**
     * Item lists for tabs 1 to 5, chosen by currentTab when a bill is saved and printed.
     */
    private ArrayList<Product2> tab1Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab2Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab3Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab4Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab5Items = new ArrayList<Product2>();

    private int paymentMode = 0;

    /**
     * billCustomerMobile holds the tab 1 phone; tabs 2 to 5 use customerPhoneTabN below.
     * billCustomerName is shared by every tab.
     */
    private String billCustomerName = "", billCustomerMobile = "", address = "Visakhapatnam", billNumber = "";
    private String billerName = "";
    private String gstNo = "", cardNo = "";

    private String customerPhoneTab2 = "", customerPhoneTab3 = "", customerPhoneTab4 = "", customerPhoneTab5 = "";

    /**
     * Per-tab click flags. At most one of each male/female pair is true, and a repeated click on
     * the already chosen option does nothing.
     */
    private boolean maleSelectedTab1 = false, femaleSelectedTab1 = false, maleSelectedTab2 = false, femaleSelectedTab2 = false,
            maleSelectedTab3 = false, femaleSelectedTab3 = false, maleSelectedTab4 = false, femaleSelectedTab4 = false, maleSelectedTab5 = false,
            femaleSelectedTab5 = false;

    // Gender chosen per tab: 1 = male, 0 = female, -1 = none
    private int genderTab1 = -1, genderTab2 = -1, genderTab3 = -1, genderTab4 = -1, genderTab5 = -1;
    /**
     * Set when tab 1 is opened through the customer popup, in the same way as the tab 2 to 5 flags
     * below.
     */
    private boolean initialized = false;

    /**
     * Each is set when its tab is opened with state "start"; nothing shown here clears them.
     */
    private boolean secondTabActive = false, thirdTabActive = false, fourthTabActive = false, fifthTabActive = false;


    /**
     * Customer popup for one bill tab. "start" (any case) opens a bill and asks only for the
     * phone. "end" closes it: it asks for phone and gender, stores the sale and prints the
     * invoice. A null or other tabState sets up neither mode and leaves every field visible; its
     * submit follows the "end" path.
     */
    public void showCustomerDialog(final String tabState, final String tabName) {

        final Dialog customerDialog = new Dialog(BillingLatestActivity.this);
        customerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        customerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        customerDialog.setContentView(R.layout.popup_customerdetails);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(customerDialog.getWindow().getAttributes());
        // The dialog takes half the stored screen size; for example, 1280x800 gives 640x400. If a
        // size was never stored, the default 0 makes that side 0.
        lp.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lp.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        customerDialog.getWindow().setAttributes(lp);

        // Back and outside taps are ignored, so the buttons are the only way out.
        customerDialog.setCancelable(false);
        customerDialog.setCanceledOnTouchOutside(false);

        final EditText customerName = (EditText) customerDialog.findViewById(R.id.etCustomerName);
        final EditText customerPhone = (EditText) customerDialog.findViewById(R.id.etCustomerPhone);
        final EditText cashTendered = (EditText) customerDialog.findViewById(R.id.etCashTendered);
        final EditText billerName = (EditText) customerDialog.findViewById(R.id.etBillerName);

        final LinearLayout ll_gender = (LinearLayout) customerDialog.findViewById(R.id.llGender);
        final LinearLayout llMale = (LinearLayout) customerDialog.findViewById(R.id.llMale);
        final LinearLayout llFemale = (LinearLayout) customerDialog.findViewById(R.id.llFemale);
        final ImageView ivMale = (ImageView) customerDialog.findViewById(R.id.ivMale);
        final ImageView ivFemale = (ImageView) customerDialog.findViewById(R.id.ivFemale);


        final Button printBill = (Button) customerDialog.findViewById(R.id.btnPrint);
        Button cancel = (Button) customerDialog.findViewById(R.id.btnCancel);

        if (tabState != null && tabState.equalsIgnoreCase("start")) {
            if (tabName != null && tabName.equalsIgnoreCase("tab1")) {
                initialized = true;
            } else if (tabName != null && tabName.equalsIgnoreCase("tab2")) {
                secondTabActive = true;
            } else if (tabName != null && tabName.equalsIgnoreCase("tab3")) {
                thirdTabActive = true;
            } else if (tabName != null && tabName.equalsIgnoreCase("tab4")) {
                fourthTabActive = true;
            } else if (tabName != null && tabName.equalsIgnoreCase("tab5")) {
                fifthTabActive = true;
            }
            // This reset uses currentTab, not tabName, so currentTab must already point at the tab
            // being opened. Only the click flags are cleared; genderTabN is left as it was.
            switch (currentTab) {
                case 1:
                    maleSelectedTab1 = false;
                    femaleSelectedTab1 = false;
                    break;
                case 2:
                    maleSelectedTab2 = false;
                    femaleSelectedTab2 = false;
                    break;
                case 3:

                    maleSelectedTab3 = false;
                    femaleSelectedTab3 = false;
                    break;
                case 4:
                    maleSelectedTab4 = false;
                    femaleSelectedTab4 = false;
                    break;
                case 5:

                    maleSelectedTab5 = false;
                    femaleSelectedTab5 = false;
                    break;
                default:
                    break;
            }
            // Opening a bill shows only the phone field.
            customerName.setVisibility(View.GONE);
            cashTendered.setVisibility(View.GONE);
            billerName.setVisibility(View.GONE);

            ll_gender.setVisibility(View.GONE);
            printBill.setText("Submit");

        } else if (tabState != null && tabState.equalsIgnoreCase("end")) {

            // The dialog is not cancelable and Cancel is hidden here. It can therefore close only
            // through a submit that gets past validation and the printer check.
            cancel.setVisibility(View.GONE);

            // These fields stay hidden, so the name and biller values read on submit come from
            // fields the user cannot edit in this mode.
            customerName.setVisibility(View.GONE);
            cashTendered.setVisibility(View.GONE);
            billerName.setVisibility(View.GONE);

            ll_gender.setVisibility(View.VISIBLE);

            // This pre-fills the phone saved when the bill was opened and marks the radio for the
            // stored gender. A value of -1 leaves both images as the layout has them. Because
            // genderTabN survives from this tab's previous bill, that choice is shown and saved
            // unless the user picks again.
            switch (currentTab) {
                case 1:
                    customerPhone.setText(billCustomerMobile);
                    if (genderTab1 == 0) {
                        ivMale.setImageResource(R.mipmap.ic_radio_button_off);
                        ivFemale.setImageResource(R.mipmap.ic_radio_button_on);
                    } else if (genderTab1 == 1) {
                        ivMale.setImageResource(R.mipmap.ic_radio_button_on);
                        ivFemale.setImageResource(R.mipmap.ic_radio_button_off);
                    }
                    break;
                case 2:
                    customerPhone.setText(customerPhoneTab2);
                    if (genderTab2 == 0) {
                        ivMale.setImageResource(R.mipmap.ic_radio_button_off);
                        ivFemale.setImageResource(R.mipmap.ic_radio_button_on);
                    } else if (genderTab2 == 1) {
                        ivMale.setImageResource(R.mipmap.ic_radio_button_on);
                        ivFemale.setImageResource(R.mipmap.ic_radio_button_off);
                    }
                    break;
                case 3:

                    customerPhone.setText(customerPhoneTab3);
                    if (genderTab3 == 0) {
                        ivMale.setImageResource(R.mipmap.ic_radio_button_off);
                        ivFemale.setImageResource(R.mipmap.ic_radio_button_on);
                    } else if (genderTab3 == 1) {
                        ivMale.setImageResource(R.mipmap.ic_radio_button_on);
                        ivFemale.setImageResource(R.mipmap.ic_radio_button_off);
                    }
                    break;
                case 4:
                    customerPhone.setText(customerPhoneTab4);
                    if (genderTab4 == 0) {
                        ivMale.setImageResource(R.mipmap.ic_radio_button_off);
                        ivFemale.setImageResource(R.mipmap.ic_radio_button_on);
                    } else if (genderTab4 == 1) {
                        ivMale.setImageResource(R.mipmap.ic_radio_button_on);
                        ivFemale.setImageResource(R.mipmap.ic_radio_button_off);
                    }

                    break;
                case 5:
                    customerPhone.setText(customerPhoneTab5);
                    if (genderTab5 == 0) {
                        ivMale.setImageResource(R.mipmap.ic_radio_button_off);
                        ivFemale.setImageResource(R.mipmap.ic_radio_button_on);
                    } else if (genderTab5 == 1) {
                        ivMale.setImageResource(R.mipmap.ic_radio_button_on);
                        ivFemale.setImageResource(R.mipmap.ic_radio_button_off);
                    }
                    break;
                default:
                    break;
            }

        }

        llMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A currentTab outside 1 to 5 returns before the images change, so the display
                // never shows a choice that was not stored.
                switch (currentTab) {

                    case 1:
                        if (!maleSelectedTab1) {
                            maleSelectedTab1 = true;
                            femaleSelectedTab1 = false;
                            genderTab1 = 1;
                        } else {
                            return;
                        }
                        break;
                    case 2:
                        if (!maleSelectedTab2) {
                            maleSelectedTab2 = true;
                            femaleSelectedTab2 = false;
                            genderTab2 = 1;
                        } else {
                            return;
                        }
                        break;
                    case 3:

                        if (!maleSelectedTab3) {
                            maleSelectedTab3 = true;
                            femaleSelectedTab3 = false;
                            genderTab3 = 1;
                        } else {
                            return;
                        }
                        break;
                    case 4:
                        if (!maleSelectedTab4) {
                            maleSelectedTab4 = true;
                            femaleSelectedTab4 = false;
                            genderTab4 = 1;
                        } else {
                            return;
                        }
                        break;
                    case 5:
                        if (!maleSelectedTab5) {
                            maleSelectedTab5 = true;
                            femaleSelectedTab5 = false;
                            genderTab5 = 1;
                        } else {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                ivMale.setImageResource(R.mipmap.ic_radio_button_on);
                ivFemale.setImageResource(R.mipmap.ic_radio_button_off);
            }
        });

        // Mirror of the male handler, storing 0 for female.
        llFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (currentTab) {

                    case 1:
                        if (!femaleSelectedTab1) {
                            femaleSelectedTab1 = true;
                            maleSelectedTab1 = false;
                            genderTab1 = 0;
                        } else {
                            return;
                        }
                        break;
                    case 2:
                        if (!femaleSelectedTab2) {

                            femaleSelectedTab2 = true;
                            maleSelectedTab2 = false;
                            genderTab2 = 0;
                        } else {
                            return;
                        }
                        break;
                    case 3:
                        if (!femaleSelectedTab3) {

                            femaleSelectedTab3 = true;
                            maleSelectedTab3 = false;
                            genderTab3 = 0;
                        } else {
                            return;
                        }
                        break;
                    case 4:
                        if (!femaleSelectedTab4) {
                            femaleSelectedTab4 = true;
                            maleSelectedTab4 = false;
                            genderTab4 = 0;
                        } else {
                            return;
                        }
                        break;
                    case 5:
                        if (!femaleSelectedTab5) {
                            femaleSelectedTab5 = true;
                            maleSelectedTab5 = false;
                            genderTab5 = 0;
                        } else {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                ivFemale.setImageResource(R.mipmap.ic_radio_button_on);
                ivMale.setImageResource(R.mipmap.ic_radio_button_off);
            }
        });

        printBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opening a bill only records the phone. An empty entry skips validation and
                // always writes to billCustomerMobile, the tab 1 field, whatever tab is current.
                // The tab 2 to 5 fields then keep their earlier number.
                if (tabState != null && tabState.equalsIgnoreCase("start")) {

                    if (customerPhone.length() > 0) {
                        // The check runs on the trimmed text, but the untrimmed text is what gets
                        // stored.
                        if (!isValidNumber(customerPhone.getText().toString().trim())) {
                            Toast.makeText(BillingLatestActivity.this, "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        switch (currentTab) {
                            case 1:
                                billCustomerMobile = customerPhone.getText().toString();
                                break;
                            case 2:
                                customerPhoneTab2 = customerPhone.getText().toString();
                                break;
                            case 3:
                                customerPhoneTab3 = customerPhone.getText().toString();
                                break;
                            case 4:
                                customerPhoneTab4 = customerPhone.getText().toString();
                                break;
                            case 5:
                                customerPhoneTab5 = customerPhone.getText().toString();
                                break;
                        }
                    } else {
                        billCustomerMobile = customerPhone.getText().toString();
                    }
                } else {
                    // Closing a bill: a non-empty phone must pass validation; an empty one is
                    // accepted as is.
                    if (customerPhone.length() > 0) {
                        if (!isValidNumber(customerPhone.getText().toString().trim())) {
                            Toast.makeText(BillingLatestActivity.this, "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // This assignment comes before the printer check, so the typed number is
                        // kept in the tab 1 field even when the printer alert stops the bill.
                        billCustomerMobile = customerPhone.getText().toString();

                        // Without a print task nothing is saved and the dialog stays open, because
                        // the return skips the dismiss.
                        if (printTask == null) {
                            showAlert(BillingLatestActivity.this, "Alert!", "Printer not connected.", "Ok", "", "");
                            return;
                        }

                        billCustomerName = customerName.getText().toString();
                        billCustomerMobile = customerPhone.getText().toString();
                        BillingLatestActivity.this.billerName = billerName.getText().toString();

                        // A blank field leaves cardTotal at whatever value an earlier bill set.
                        if (!cashTendered.getText().toString().equalsIgnoreCase("")) {
                            cardTotal = StringUtils.toDouble(cashTendered.getText().toString());
                        }

                        // The bill number is prefix + series + epoch milliseconds. For example,
                        // "TT" + "A" + 1234567890123 gives "TTA1234567890123". A missing setting
                        // adds "". Numbers stay distinct only while no two bills share a
                        // millisecond with the same prefix and series.
                        billNumber = settings.getString(Preferences.BILL_PREFIX, "") + settings.getString(Preferences.BILL_SERIES, "") + System.currentTimeMillis();
                        // The sale is stored before the invoice is printed. Tab 1 uses
                        // billCustomerMobile and tabs 2 to 5 use their own phone field. Name,
                        // totals, quantity, discount and payment data are shared by all tabs.
                        switch (currentTab) {
                            case 1:
                                // Amounts go in as text through string concatenation, so 250.0
                                // becomes "250.0".
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, billCustomerMobile, grossTotal + "", grandTotal + "", grossTotal + "", tab1Items, tab1Items.size(), totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, paymentMode, genderTab1);
                                printInvoice(tab1Items, billCustomerMobile, billCustomerName, address);
                                break;
                            case 2:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab2, grossTotal + "", grandTotal + "", grossTotal + "", tab2Items, tab2Items.size(), totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, paymentMode, genderTab2);
                                printInvoice(tab2Items, customerPhoneTab2, billCustomerName, address);
                                break;
                            case 3:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab3, grossTotal + "", grandTotal + "", grossTotal + "", tab3Items, tab3Items.size(), totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, paymentMode, genderTab3);
                                printInvoice(tab3Items, customerPhoneTab3, billCustomerName, address);
                                break;
                            case 4:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab4, grossTotal + "", grandTotal + "", grossTotal + "", tab4Items, tab4Items.size(), totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, paymentMode, genderTab4);
                                printInvoice(tab4Items, customerPhoneTab4, billCustomerName, address);
                                break;
                            case 5:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab5, grossTotal + "", grandTotal + "", grossTotal + "", tab5Items, tab5Items.size(), totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, paymentMode, genderTab5);
                                printInvoice(tab5Items, customerPhoneTab5, billCustomerName, address);
                                break;
                        }

                    } else {
                        billCustomerMobile = customerPhone.getText().toString();

                        if (printTask == null) {
                            showAlert(BillingLatestActivity.this, "Alert!", "Printer not connected.", "Ok", "", "");
                            return;
                        }

                        billCustomerName = customerName.getText().toString();
                        billCustomerMobile = customerPhone.getText().toString();
                        BillingLatestActivity.this.billerName = billerName.getText().toString();

                        if (!cashTendered.getText().toString().equalsIgnoreCase("")) {
                            cardTotal = StringUtils.toDouble(cashTendered.getText().toString());
                        }

                        billNumber = settings.getString(Preferences.BILL_PREFIX, "") + settings.getString(Preferences.BILL_SERIES, "") + System.currentTimeMillis();
                        switch (currentTab) {
                            case 1:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, billCustomerMobile, (grossTotal + ""), (grandTotal + ""), (grossTotal + ""), tab1Items, tab1Items.size(),
                                        totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, paymentMode,genderTab1);
                                printInvoice(tab1Items, billCustomerMobile, billCustomerName, address);
                                break;
                            case 2:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab2, (grossTotal + ""), (grandTotal + ""), (grossTotal + ""), tab2Items, tab2Items.size(),
                                        totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, paymentMode,genderTab2);
                                printInvoice(tab2Items, customerPhoneTab2, billCustomerName, address);
                                break;
                            case 3:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab3, (grossTotal + ""), (grandTotal + ""), (grossTotal + ""), tab3Items, tab3Items.size(),
                                        totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, paymentMode,genderTab3);
                                printInvoice(tab3Items, customerPhoneTab3, billCustomerName, address);
                                break;
                            case 4:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab4, (grossTotal + ""), (grandTotal + ""), (grossTotal + ""), tab4Items, tab4Items.size(),
                                        totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, paymentMode,genderTab4);
                                printInvoice(tab4Items, customerPhoneTab4, billCustomerName, address);
                                break;
                            case 5:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab5, (grossTotal + ""), (grandTotal + ""), (grossTotal + ""), tab5Items, tab5Items.size(),
                                        totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, paymentMode,genderTab5);
                                printInvoice(tab5Items, customerPhoneTab5, billCustomerName, address);
                                break;
                        }
                    }
                }
                // This is reached only when no check above returned, so failed validation keeps
                // the dialog open.
                customerDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customerDialog.dismiss();
            }
        });

        customerDialog.show();

    }

}
