package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Stock;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.printer.driver.UsbPrintDriver;
import java.util.ArrayList;

/**
 * Billing screen with five parallel tab panels, each with its own item list, totals and checkout
 * view. It also searches products by barcode or by name and sets up the USB receipt printer. Web
 * service results arrive through BillingListener.
 */
public class BillingLatestActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {
    private RelativeLayout backLayout2;
    AutoCompleteTextView phoneInput;
    AutoCompleteTextView addressField;
    AutoCompleteTextView nameInput;

    public ArrayList<Product2> cartItems2 = null;
    PrintTask printTask = null;
    public static String USB_PREFIX = "USB:";

    private LinearLayout billingPanel1, billingPanel2, billingPanel3, billingPanel4, billingPanel5;
    private TextView tab1Title, dateText, subTotalText, emptyCartView, itemCountText, qtyText, tab1Extra, discountText;
    private ListView listTab1, listTab2, listTab3, listTab4, listTab5;
    private TextView fourthTabLabel, fifthTabLabel;
    private TextView tvBillerName2, tvDateTime2;
    private LinearLayout printLastReceiptLayout;
    private LinearLayout refundLayout;
    private LinearLayout changePriceLayout;
    private LinearLayout addCarryBagLayout;
    private LinearLayout cancelOrderLayout;
    private Toolbar mToolbar;
    private ImageView ivBack;
    private LinearLayout searchByBarcodeLayout, searchByProductLayout, newTabLayout;
    private TextView firstTabLabel, secondTabLabel, tab3Button;
    private LinearLayout contentView;

    private TextView tab5ItemCountText, tab5AmountText, tvCheckOut5, tab5DiscountText, tab2TotalBillText,
            emptyTab2, tab2ItemCountText, tab2QtyText, tvCheckOut2, tab2AmountText;
    private TextView tvBillerName3, tvDateTime3, tab3TotalBillText, emptyTab3, tab3ItemCountText,
            tab3QtyText, tvCheckOut3, tab3AmountText;
    private TextView tvBillerName4, tvDateTime4, tab4TotalBillText, emptyTab4, tab4ItemCountText, tab4AmountText,
            tvCheckOut4, tab4DiscountText;
    private TextView tvBillerName5, tvDateTime5, tab5TotalBillText, emptyTab5;

    private ArrayList<Product2> cartItems, payments;
    private Preferences settings;
    private WebServiceClient billingHelper;
    private ArrayList<Stock> cartLines = new ArrayList<Stock>();

    private ArrayList<Bill> bills2;

    // Initial printer modes
    private byte modeA = (byte) 0x00;
    /**
     * In setupContent, modeB goes to setAlignment, modeA to setPrintMode and modeC to
     * setUnderline.
     */
    private byte modeB = (byte) 0x00;
    private byte modeC = (byte) 0x00;

    UsbPrintDriver serialPort;
    private boolean initialized = false;

    /**
     * Product code picked in either search dialog. Submit starts a lookup only when it is
     * non-empty.
     */
    String lastMessage = "";

    // Shows the progress dialog, or updates its message when it is already showing
    class ProgressMessageRunnable implements Runnable {
        private String message;
        private String title;

        public ProgressMessageRunnable(String message, String title) {
            this.message = message;
            this.title = title;
        }

        @Override
        public void run() {
            // Must run on the UI thread, because it creates and updates a dialog. Reusing the
            // showing dialog means repeated messages change its text instead of stacking new
            // dialogs.
            try {
                if (progressDialog3 != null && progressDialog3.isShowing()) {
                    progressDialog3.setMessage(message);
                } else {
                    progressDialog3 = ProgressDialog.show(BillingLatestActivity.this, title, message);
                }
            } catch (Exception e) {
                // A failed show or update leaves the field null, so the next run builds a new
                // dialog instead of reusing the failed one.
                progressDialog3 = null;
            }
        }
    }

    @Override
    public void setupContent() {
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Inflated before any lookups below. Each tab's views are then found inside their own
        // panel instead of the whole layout.
        contentView = (LinearLayout) inflater.inflate(R.layout.activity_dynamic_new, null);

        mToolbar = (Toolbar) contentView.findViewById(R.id.app_bar);
        backLayout2 = (RelativeLayout) contentView.findViewById(R.id.rlBack);
        ivBack = (ImageView) contentView.findViewById(R.id.ivBack);
        setSupportActionBar(mToolbar);// Setting toolbar as the ActionBar with setSupportActionBar() call

        // getSupportActionBar returns the toolbar set just above, so this must come after
        // setSupportActionBar.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        searchByBarcodeLayout = (LinearLayout) contentView.findViewById(R.id.llSearchbyBarcode);
        searchByProductLayout = (LinearLayout) contentView.findViewById(R.id.llSearchbyProduct);
        newTabLayout = (LinearLayout) contentView.findViewById(R.id.llNewTab);
        printLastReceiptLayout = (LinearLayout) contentView.findViewById(R.id.llPrintLstRcpt);
        cancelOrderLayout = (LinearLayout) contentView.findViewById(R.id.llCancelOrder);
        refundLayout = (LinearLayout) contentView.findViewById(R.id.llRefund);
        changePriceLayout = (LinearLayout) contentView.findViewById(R.id.llChangePrice);
        addCarryBagLayout = (LinearLayout) contentView.findViewById(R.id.llAddCarryBag);

        firstTabLabel = (TextView) contentView.findViewById(R.id.tvTab1);
        secondTabLabel = (TextView) contentView.findViewById(R.id.tvTab2);
        tab3Button = (TextView) contentView.findViewById(R.id.tvTab3);
        fourthTabLabel = (TextView) contentView.findViewById(R.id.tvTab4);
        fifthTabLabel = (TextView) contentView.findViewById(R.id.tvTab5);

        billingPanel1 = (LinearLayout) contentView.findViewById(R.id.llBilling1);
        billingPanel2 = (LinearLayout) contentView.findViewById(R.id.llBilling2);
        billingPanel3 = (LinearLayout) contentView.findViewById(R.id.llBilling3);
        billingPanel4 = (LinearLayout) contentView.findViewById(R.id.llBilling4);
        billingPanel5 = (LinearLayout) contentView.findViewById(R.id.llBilling5);

        tab1Title = (TextView) billingPanel1.findViewById(R.id.tvBillerName);
        dateText = (TextView) billingPanel1.findViewById(R.id.tvDateTime);
        subTotalText = (TextView) billingPanel1.findViewById(R.id.tvTotal);
        emptyCartView = (TextView) billingPanel1.findViewById(R.id.tvNodata);
        itemCountText = (TextView) billingPanel1.findViewById(R.id.tvTotalItems);
        qtyText = (TextView) billingPanel1.findViewById(R.id.tvTotalQty);
        tab1Extra = (TextView) billingPanel1.findViewById(R.id.tvCheckOut);
        discountText = (TextView) billingPanel1.findViewById(R.id.tvDiscount);
        listTab1 = (ListView) billingPanel1.findViewById(R.id.lvItemsList);

        tvBillerName2 = (TextView) billingPanel2.findViewById(R.id.tvBillerName2);
        tvDateTime2 = (TextView) billingPanel2.findViewById(R.id.tvDateTime2);
        tab2TotalBillText = (TextView) billingPanel2.findViewById(R.id.tvTotal2);
        emptyTab2 = (TextView) billingPanel2.findViewById(R.id.tvNodata2);
        tab2ItemCountText = (TextView) billingPanel2.findViewById(R.id.tvTotalItems2);
        tab2QtyText = (TextView) billingPanel2.findViewById(R.id.tvTotalQty2);
        tvCheckOut2 = (TextView) billingPanel2.findViewById(R.id.tvCheckOut2);
        tab2AmountText = (TextView) billingPanel2.findViewById(R.id.tvDiscount2);
        listTab2 = (ListView) billingPanel2.findViewById(R.id.lvItemsList2);

        tvBillerName3 = (TextView) billingPanel3.findViewById(R.id.tvBillerName3);
        tvDateTime3 = (TextView) billingPanel3.findViewById(R.id.tvDateTime3);
        tab3TotalBillText = (TextView) billingPanel3.findViewById(R.id.tvTotal3);
        emptyTab3 = (TextView) billingPanel3.findViewById(R.id.tvNodata3);
        tab3ItemCountText = (TextView) billingPanel3.findViewById(R.id.tvTotalItems3);
        tab3QtyText = (TextView) billingPanel3.findViewById(R.id.tvTotalQty3);
        tvCheckOut3 = (TextView) billingPanel3.findViewById(R.id.tvCheckOut3);
        tab3AmountText = (TextView) billingPanel3.findViewById(R.id.tvDiscount3);
        listTab3 = (ListView) billingPanel3.findViewById(R.id.lvItemsList3);


        tvBillerName4 = (TextView) billingPanel4.findViewById(R.id.tvBillerName4);
        tvDateTime4 = (TextView) billingPanel4.findViewById(R.id.tvDateTime4);
        tab4TotalBillText = (TextView) billingPanel4.findViewById(R.id.tvTotal4);
        emptyTab4 = (TextView) billingPanel4.findViewById(R.id.tvNodata4);
        tab4ItemCountText = (TextView) billingPanel4.findViewById(R.id.tvTotalItems4);
        tab4AmountText = (TextView) billingPanel4.findViewById(R.id.tvTotalQty4);
        tvCheckOut4 = (TextView) billingPanel4.findViewById(R.id.tvCheckOut4);
        tab4DiscountText = (TextView) billingPanel4.findViewById(R.id.tvDiscount4);
        listTab4 = (ListView) billingPanel4.findViewById(R.id.lvItemsList4);

        tvBillerName5 = (TextView) billingPanel5.findViewById(R.id.tvBillerName5);
        tvDateTime5 = (TextView) billingPanel5.findViewById(R.id.tvDateTime5);
        tab5TotalBillText = (TextView) billingPanel5.findViewById(R.id.tvTotal5);
        emptyTab5 = (TextView) billingPanel5.findViewById(R.id.tvNodata5);
        tab5ItemCountText = (TextView) billingPanel5.findViewById(R.id.tvTotalItems5);
        tab5AmountText = (TextView) billingPanel5.findViewById(R.id.tvTotalQty5);
        tvCheckOut5 = (TextView) billingPanel5.findViewById(R.id.tvCheckOut5);
        tab5DiscountText = (TextView) billingPanel5.findViewById(R.id.tvDiscount5);
        listTab5 = (ListView) billingPanel5.findViewById(R.id.lvItemsList5);


        settings = new Preferences(this);
        cartItems = new ArrayList<Product2>();
        bills2 = new ArrayList<Bill>();
        cartLines = new ArrayList<>();
        // billingHelper must exist before the master-data request below.
        billingHelper = new WebServiceClient(this, this);
        tab1Title.setText(settings.getString(Preferences.BILLER_NAME, ""));
        dateText.setText(DateUtils.currentDateTime());
        reloadAll();

        // While initialized is false, the customer dialog opens for tab1 as soon as the screen is
        // set up.
        if (!initialized) {
            showCustomerDialog("start", "tab1");
        }

        // When offline, master data is not requested and no message is shown.
        if (NetworkUtil.isOnline(this)) {
            billingHelper.requestMasterData(settings.getString(Preferences.USER_ID, ""), settings.getString(Preferences.STORE_ID, ""), settings.getString(Preferences.COMPANY_ID, ""), settings.getString(Preferences.TERMINAL_ID, ""), settings.getString(Preferences.ACCESS_TOKEN, ""));
        }


        searchByBarcodeLayout.setOnClickListener(this);
        searchByProductLayout.setOnClickListener(this);
        newTabLayout.setOnClickListener(this);
        printLastReceiptLayout.setOnClickListener(this);
        cancelOrderLayout.setOnClickListener(this);
        refundLayout.setOnClickListener(this);
        changePriceLayout.setOnClickListener(this);
        firstTabLabel.setOnClickListener(this);
        secondTabLabel.setOnClickListener(this);
        tab3Button.setOnClickListener(this);
        fourthTabLabel.setOnClickListener(this);
        fifthTabLabel.setOnClickListener(this);
        tab1Extra.setOnClickListener(this);
        tvCheckOut2.setOnClickListener(this);
        tvCheckOut3.setOnClickListener(this);
        tvCheckOut4.setOnClickListener(this);
        tvCheckOut5.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        addCarryBagLayout.setOnClickListener(this);
        backLayout2.setOnClickListener(this);

        // The printer is reset first, so the mode settings that follow are the last ones applied.
        serialPort = UsbPrintDriver.getInstance();
        serialPort.resetPrinter();
        serialPort.setNormalMode();
        serialPort.setAlignment(modeB);
        serialPort.setPrintMode(modeA);
        serialPort.setUnderline(modeC);
        // contentView is added to the base layout only after all its views and listeners are set,
        // filling it in both directions.
        baseMiddleLayout.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void lookupBarcode(final String barcode) {
        // A null barcode is ignored without any message.
        if (barcode != null) {
            Thread thread = new Thread(new Runnable() {
                public void run() {

                    // The product query runs off the UI thread. Every view, dialog and toast call
                    // is posted back through runOnUiThread.
                    final ArrayList<Product2> list = new PosDataAccess().getProductByCode(barcode);
                    runOnUiThread(new Runnable() {

                        public void run() {

                            if (list != null && list.size() > 0) {
                                if (list.size() == 1) {
                                    // An item counts as expired on its expiry day itself, because
                                    // isOnOrAfter(today, expiry) is already true then. Only a
                                    // single match is checked here. Several matches go straight to
                                    // the search dialog.
                                    if(!DateUtils.isOnOrAfter(DateUtils.currentDate(), list.get(0).expiryDate))
                                        loadItemDetails(list.get(0));
                                    else
                                        showAlert(BillingLatestActivity.this, "Alert!", "This item is Expired." +
                                                "Please scan other", "", "OK", "");
                                } else
                                    showProductSearchDialog(list);
                            } else {
                                Toast.makeText(BillingLatestActivity.this, "Invalid Barcode Scan",
                                        Toast.LENGTH_SHORT).show();
                            }
                            // Cleared after every lookup, whether or not anything was found, so
                            // the next Submit needs a fresh pick from the suggestions. This runs
                            // on the UI thread once the query has finished.
                            lastMessage = "";
                        }

                    });

                }
            });
            thread.start();
        }
    }

    public void onPrinterNotConnected(String message) {
        showAlert(this, "Alert!", "Please try again... Printer not connected.", "Ok", "", "");
        // Clearing printTask lets the next print request start a new task.
        printTask = null;
    }

    public void showBarcodeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // The dialog is half the stored screen size, e.g. 1280 x 800 gives 640 x 400.
        layoutParams.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        layoutParams.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        dialog.getWindow().setAttributes(layoutParams);
        // Back and outside touches do not close it. Only Submit or Cancel does.
        dialog.setCancelable(false);

        dialog.setCanceledOnTouchOutside(false);
        final EditText etCustomerName = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText etCustomerPhone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        final TextView tvHeader = (TextView) dialog.findViewById(R.id.tvHeadertext);

        final TextView tvOr = (TextView) dialog.findViewById(R.id.tvOr);
        final EditText cashTendered = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText billerName = (EditText) dialog.findViewById(R.id.etBillerName);
        // The field points at this dialog's view and is replaced each time the dialog opens.
        this.phoneInput = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);
        // The barcode field brings up a numeric keyboard.
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button printBill = (Button) dialog.findViewById(R.id.btnPrint);
        Button cdCancel = (Button) dialog.findViewById(R.id.btnCancel);
        cdCancel.setVisibility(View.VISIBLE);
        etCustomerPhone.setVisibility(View.GONE);
        cashTendered.setVisibility(View.GONE);
        billerName.setVisibility(View.GONE);
        tvOr.setVisibility(View.GONE);
        // The customer-details layout is reused here. Every customer field is hidden, leaving only
        // the autocomplete box.
        phoneInput.setVisibility(View.VISIBLE);
        etCustomerName.setVisibility(View.GONE);
        etCustomerName.setHint("Enter Barcode");
        phoneInput.setHint("Enter Barcode");
        tvHeader.setText("Please enter barcode");
        printBill.setText("Submit");
        // Suggestions come from cartItems, matched by barcode.
        final ProductFilterAdapter adapter = new ProductFilterAdapter(this, cartItems, this, "barcode");
        phoneInput.setAdapter(adapter);
        phoneInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
                // pos indexes cartItems2, not the list given to the adapter. cartItems2 must
                // therefore hold the filtered rows in the same order the dropdown shows them.
                phoneInput.setText(cartItems2.get(pos).productName);
                lastMessage = cartItems2.get(pos).productCode;
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Picking a suggestion writes the product name into the field. Returning here
                // keeps that write from filtering the list again by the name.
                if (phoneInput.isPerformingCompletion()) {
                    return;
                }
                adapter.getFilter().filter(s.toString());
            }

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            public void afterTextChanged(Editable arg0) {
            }
        });
        printBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only picking a suggestion sets lastMessage. Text typed without a pick is ignored
                // and shows the toast instead.
                if (lastMessage.length() > 0) {
                    lookupBarcode(lastMessage);
                } else
                    Toast.makeText(BillingLatestActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
                // The dialog closes whether or not a lookup was started.
                dialog.dismiss();
            }
        });
        cdCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showProductNameDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // Same half-screen sizing as the barcode dialog.
        layoutParams.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        layoutParams.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);

        dialog.setCanceledOnTouchOutside(false);
        final EditText etCustomerName = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText etCustomerPhone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        final TextView tvHeader = (TextView) dialog.findViewById(R.id.tvHeadertext);

        final TextView tvOr = (TextView) dialog.findViewById(R.id.tvOr);
        final EditText cashTendered = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText billerName = (EditText) dialog.findViewById(R.id.etBillerName);
        // The field points at this dialog's view and is replaced each time the dialog opens.
        this.nameInput = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);

        Button printBill = (Button) dialog.findViewById(R.id.btnPrint);
        Button cdCancel = (Button) dialog.findViewById(R.id.btnCancel);
        cdCancel.setVisibility(View.VISIBLE);
        etCustomerName.setVisibility(View.GONE);
        etCustomerPhone.setVisibility(View.GONE);
        cashTendered.setVisibility(View.GONE);
        billerName.setVisibility(View.GONE);
        nameInput.setVisibility(View.VISIBLE);
        tvOr.setVisibility(View.GONE);
        // The customer-name field is hidden above, so this hint is never seen.
        etCustomerName.setHint("Enter Barcode");
        tvHeader.setText("Search by product name");
        printBill.setText("Submit");
        // Suggestions here come from payments, matched by name. A pick still passes the product
        // code to lookupBarcode, so both dialogs share one lookup path.
        final ProductFilterAdapter adapter = new ProductFilterAdapter(this, payments, this, "name");
        this.nameInput.setAdapter(adapter);
        this.nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
                // As in the barcode dialog, pos indexes cartItems2, which must match the order of
                // the dropdown.
                nameInput.setText(cartItems2.get(pos).productName);
                lastMessage = cartItems2.get(pos).productCode;
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the picked name written into the field from filtering the list again.
                if (nameInput.isPerformingCompletion()) {
                    return;
                }
                adapter.getFilter().filter(s.toString());
            }

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            public void afterTextChanged(Editable arg0) {
            }
        });
        printBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in the barcode dialog, only a picked suggestion fills lastMessage. Typed text
                // alone shows the toast.
                if (!lastMessage.equalsIgnoreCase(""))
                    lookupBarcode(lastMessage);
                else
                    Toast.makeText(BillingLatestActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
                // The dialog closes whether or not a lookup was started.
                dialog.dismiss();
            }
        });
        cdCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
