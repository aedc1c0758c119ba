package com.obdarix.pos.teatime.activities;

import android.app.ProgressDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductSearchAdapter;
import com.obdarix.pos.teatime.api.BillingListener;
import com.obdarix.pos.teatime.api.WebServiceClient;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.model.Stock;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.util.DateUtils;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Billing screen with up to five bill tabs. Each tab has its own item list, adapter, total labels
 * and customer-dialog flag.
 */
public class BillingLatestActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {

    /**
     * Static, so the value is shared by every instance of this activity.
     */
    public static String usbPrefix = "USB:";
    /**
     * Static, so the index is shared across instances.
     */
    public static int printerIndex;

    com.b.a.c printer;
    public ProgressDialog progressDialog3;

    private TextView tvTab3;
    private TextView tvTab4;
    private TextView tvTab5;

    private LinearLayout tabsLayout;
    private LinearLayout tab1Container;
    private LinearLayout tab2Container;
    private LinearLayout tab3Container;
    private LinearLayout tab4Container;
    private LinearLayout tab5Container;

    private TextView tab1Title;
    private TextView dateText;
    private TextView subTotalText;
    private TextView tvCheckOut1;
    private TextView itemCountText;
    private TextView qtyText;
    private TextView emptyTab1;
    private TextView discountText;

    private ListView listTab1;
    private ListView listTab2;
    private ListView listTab3;
    private ListView listTab4;
    private ListView listTab5;

    private TextView tvBillerName2;
    private TextView tvDateTime2;
    private Toolbar toolbar;
    private RelativeLayout rl_billing_main;

    private LinearLayout addCarryBagLayout;
    private LinearLayout changePriceLayout;
    private LinearLayout refundLayout;
    private LinearLayout cancelOrderLayout;
    private LinearLayout printLastReceiptLayout;
    private LinearLayout newTabLayout;
    private LinearLayout searchByProductLayout;
    private LinearLayout searchByBarcodeLayout;

    private Preferences settings;
    private ArrayList<Product2> cartItems;
    private ArrayList<Product2> payments;
    private ArrayList<Bill> bills2;
    private WebServiceClient billingHelper;
    private ImageView ivBack;
    private PrintWriter printWriter;
    private Socket socket;
    private TextView tvTab1;
    private TextView tvTab2;

    private TextView tab5ItemCountText;
    private TextView tab5AmountText;
    private TextView emptyTab5;
    private TextView tab5DiscountText;

    private BillingAdapter adapterTab1;
    private CartAdapter adapterTab2;
    private CartItemAdapterV3 adapterTab3;
    private CartItemAdapterV2 adapterTab4;
    private CartItemAdapter adapterTab5;

    private TextView tab2TotalBillText;
    private TextView tvCheckOut2;
    private TextView tab2ItemCountText;
    private TextView tab2QtyText;
    private TextView emptyTab2;
    private TextView tab2AmountText;

    private TextView tvBillerName3;
    private TextView tvDateTime3;
    private TextView tab3TotalBillText;
    private TextView tvCheckOut3;
    private TextView tab3ItemCountText;
    private TextView tab3QtyText;
    private TextView emptyTab3;
    private TextView tab3AmountText;

    private TextView tvBillerName4;
    private TextView tvDateTime4;
    private TextView tab4TotalBillText;
    private TextView tvCheckOut4;
    private TextView tab4ItemCountText;
    private TextView tab4AmountText;
    private TextView emptyTab4;
    private TextView tab4DiscountText;

    private TextView tvBillerName5;
    private TextView tvDateTime5;
    private TextView tab5TotalBillText;
    private TextView tvCheckOut5;

    private MasterData masters;

    AutoCompleteTextView productSearchView;
    AutoCompleteTextView barcodeSearchView;
    AutoCompleteTextView customerSearchView;

    public ArrayList<Product2> cartItems2 = null;
    public ArrayList<Bill> pendingPayments = null;
    public ArrayList<Bill> bills = null;

    ProductSearchAdapter billSuggestionAdapter = null;

    private double subTotal = 0;
    private double discount = 0;
    private double discountAmount = 00;
    int totalQuantity = 0;

    /**
     * Default printer address, used as a field value until something changes it.
     */
    String printerAddress = "192.168.1.150";
    PrintTask printTask = null;
    private String deviceName = "";

    /**
     * Tab on screen, 1 to 5. selectTab changes it and leaves it as is for any other id.
     */
    private int currentTab = 1;
    private int tabCount = 1;
    private double billAmount = 0;
    private double tab2gt = 0;
    private double cardTotal = 0;
    private double balanceAmount = 00;
    double adjustment = 0;

    private ArrayList<Product2> tab1Items = new ArrayList<>();

    private boolean duplicateFound = false;
    private boolean alreadyScanned = false;
    private boolean offerMatched = false;

    private ArrayList<Product2> tab2Items = new ArrayList<>();
    private ArrayList<Product2> tab3Items = new ArrayList<>();
    private ArrayList<Product2> tab4Items = new ArrayList<>();
    private ArrayList<Product2> tab5Items = new ArrayList<>();

    private ArrayList<Promo> billLines = new ArrayList<>();
    private ArrayList<Stock> cartLines = new ArrayList<>();

    private int paymentMode = 0;
    private int selectedItemPosition = 0;
    private int selectedPaymentId = 0;

    private String billCustomerName = "";
    private String billCustomerMobile = "";
    private String address = "Visakhapatnam";
    private String billNumber = "";
    private String billerName = "";
    private String gstNo = "";
    private String cardNo = "";
    private String cardType = "";
    private String customerNameTab3 = "";
    private String customerPhoneTab3 = "";
    private String customerNameTab4 = "";

    private boolean tab1Loaded = false;
    private boolean maleSelectedTab1 = false;
    private boolean femaleSelectedTab1 = false;
    private boolean maleSelectedTab2 = false;
    private boolean femaleSelectedTab2 = false;
    private boolean maleSelectedTab3 = false;
    private boolean femaleSelectedTab3 = false;
    private boolean maleSelectedTab4 = false;
    private boolean femaleSelectedTab4 = false;
    private boolean maleSelectedTab5 = false;
    private boolean femaleSelectedTab5 = false;

    /**
     * -1 until a gender is set for the tab.
     */
    private int genderTab1 = -1;
    private int genderTab2 = -1;
    private int genderTab3 = -1;
    private int genderTab4 = -1;
    private int genderTab5 = -1;

    private byte modeByte = 0x00;
    private byte optionByte = 0x00;
    private byte statusByte = 0x00;

    /**
     * Stays false until tab 1's customer dialog is no longer needed. While false, resetting tab 1
     * opens the dialog again.
     */
    private boolean initialized = false;
    /**
     * Plays the same role for tab 2.
     */
    private boolean secondTabActive = false;
    /**
     * Plays the same role for tab 3.
     */
    private boolean tab3Saved = false;
    /**
     * Plays the same role for tab 4.
     */
    private boolean fourthTabActive = false;
    /**
     * Plays the same role for tab 5.
     */
    private boolean fifthTabActive = false;

    String lastMessage = "";
    boolean cashSelected = false;
    boolean creditCardSelected = false;
    boolean debitCardSelected = false;
    boolean otherPaymentSelected = false;

    /**
     * Clears the scan flags on the UI thread before the lookup starts. The promo is read from the
     * local database on a worker thread, and scanItem then runs back on the UI thread, so views
     * are only touched from the UI thread.
     */
    private void loadItemDetails(final Product2 item) {
        alreadyScanned = false;
        offerMatched = false;
        duplicateFound = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new PosDataAccess is created for each lookup, keyed by the item's code.
                final Promo promo = new PosDataAccess().getSaleItems(item.code);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (item != null) {
                            scanItem(item, promo);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Highlights one tab header and shows only that tab's container, then refreshes the totals.
     * Only ids 1 to 5 are valid. Any other id returns before currentTab or the totals are touched.
     */
    private void selectTab(int tabId) {
        switch (tabId) {
            case 1:
                currentTab = 1;
                tvTab1.setBackgroundResource(R.color.btncolor);
                tvTab2.setBackgroundResource(R.color.tab_back);
                tvTab3.setBackgroundResource(R.color.tab_back);
                tvTab4.setBackgroundResource(R.color.tab_back);
                tvTab5.setBackgroundResource(R.color.tab_back);


                tab1Container.setVisibility(View.VISIBLE);
                tab2Container.setVisibility(View.GONE);
                tab3Container.setVisibility(View.GONE);
                tab4Container.setVisibility(View.GONE);
                tab5Container.setVisibility(View.GONE);
                break;

            case 2:
                currentTab = 2;
                tvTab1.setBackgroundResource(R.color.tab_back);
                tvTab2.setBackgroundResource(R.color.btncolor);
                tvTab3.setBackgroundResource(R.color.tab_back);
                tvTab4.setBackgroundResource(R.color.tab_back);
                tvTab5.setBackgroundResource(R.color.tab_back);


                tab1Container.setVisibility(View.GONE);
                tab2Container.setVisibility(View.VISIBLE);
                tab3Container.setVisibility(View.GONE);
                tab4Container.setVisibility(View.GONE);
                tab5Container.setVisibility(View.GONE);
                break;

            case 3:
                currentTab = 3;
                tvTab1.setBackgroundResource(R.color.tab_back);
                tvTab2.setBackgroundResource(R.color.tab_back);
                tvTab3.setBackgroundResource(R.color.btncolor);
                tvTab4.setBackgroundResource(R.color.tab_back);
                tvTab5.setBackgroundResource(R.color.tab_back);


                tab1Container.setVisibility(View.GONE);
                tab2Container.setVisibility(View.GONE);
                tab3Container.setVisibility(View.VISIBLE);
                tab4Container.setVisibility(View.GONE);
                tab5Container.setVisibility(View.GONE);
                break;

            case 4:
                currentTab = 4;
                tvTab1.setBackgroundResource(R.color.tab_back);
                tvTab2.setBackgroundResource(R.color.tab_back);
                tvTab3.setBackgroundResource(R.color.tab_back);
                tvTab4.setBackgroundResource(R.color.btncolor);
                tvTab5.setBackgroundResource(R.color.tab_back);


                tab1Container.setVisibility(View.GONE);
                tab2Container.setVisibility(View.GONE);
                tab3Container.setVisibility(View.GONE);
                tab4Container.setVisibility(View.VISIBLE);
                tab5Container.setVisibility(View.GONE);
                break;

            case 5:
                currentTab = 5;
                tvTab1.setBackgroundResource(R.color.tab_back);
                tvTab2.setBackgroundResource(R.color.tab_back);
                tvTab3.setBackgroundResource(R.color.tab_back);
                tvTab4.setBackgroundResource(R.color.tab_back);
                tvTab5.setBackgroundResource(R.color.btncolor);


                tab1Container.setVisibility(View.GONE);
                tab2Container.setVisibility(View.GONE);
                tab3Container.setVisibility(View.GONE);
                tab4Container.setVisibility(View.GONE);
                tab5Container.setVisibility(View.VISIBLE);
                break;

            default:
                return;
        }

        // Reached only for ids 1 to 5, after currentTab has been updated, so the totals are
        // computed for the tab now shown.
        refreshTabTotals();
    }





    /**
     * Starts a fresh bill on one tab. The header gets the biller name and the current time, and
     * every total and count label goes back to zero. Ids outside 1 to 5 change nothing.
     */
    private void resetTabContent(int tabId) {

        switch (tabId) {

            case 1:
                // The customer dialog opens only while this tab's flag is still false:
                // initialized, secondTabActive, tab3Saved, fourthTabActive or fifthTabActive, in
                // tab order.
                if (!initialized) {
                    showCustomerDialog("start", "tab1");
                }
                // Tab 1
                tab1Title.setText(settings.getString(Preferences.PREF_KEY, ""));
                dateText.setText(DateUtils.currentDateTime());

                // The tab gets a new empty list instead of clearing the old one.
                tab1Items = new ArrayList<>();
                if (tab1Items != null && tab1Items.size() > 0) {
                    adapterTab1 = new BillingAdapter(BillingLatestActivity.this, tab1Items, null);
                    listTab1.setAdapter(adapterTab1);
                }
                subTotalText.setText("Total Bill : " + "0.0");
                itemCountText.setText("  " + "0");
                qtyText.setText("  " + "0");
                discountText.setText("  " + "0.0");
                break;

            case 2:
                if (!secondTabActive) {
                    showCustomerDialog("start", "tab2");
                }

                // Tab 2
                tvBillerName2.setText(settings.getString(Preferences.PREF_KEY, ""));
                tvDateTime2.setText(DateUtils.currentDateTime());

                tab2Items = new ArrayList<>();
                if (tab2Items != null && tab2Items.size() > 0) {
                    adapterTab2 = new CartAdapter(BillingLatestActivity.this, tab2Items, null);
                    listTab2.setAdapter(adapterTab2);
                }
                tab2TotalBillText.setText("Total Bill : " + "0.0");
                tab2ItemCountText.setText("  " + "0");
                tab2QtyText.setText("  " + "0");
                tab2AmountText.setText("  " + "0.0");
                break;

            case 3:
                if (!tab3Saved) {
                    showCustomerDialog("start", "tab3");
                }

                // Tab 3
                tvBillerName3.setText(settings.getString(Preferences.PREF_KEY, ""));
                tvDateTime3.setText(DateUtils.currentDateTime());

                tab3Items = new ArrayList<>();
                if (tab3Items != null && tab3Items.size() > 0) {
                    adapterTab3 = new CartItemAdapterV3(BillingLatestActivity.this, tab3Items, null);
                    listTab3.setAdapter(adapterTab3);
                }
                tab3TotalBillText.setText("Total Bill : " + "0.0");
                tab3ItemCountText.setText("  " + "0");
                tab3QtyText.setText("  " + "0");
                tab3AmountText.setText("  " + "0.0");
                break;

            case 4:
                if (!fourthTabActive) {
                    showCustomerDialog("start", "tab4");
                }

                // Tab 4
                tvBillerName4.setText(settings.getString(Preferences.PREF_KEY, ""));
                tvDateTime4.setText(DateUtils.currentDateTime());

                tab4Items = new ArrayList<>();
                if (tab4Items != null && tab4Items.size() > 0) {
                    adapterTab4 = new CartItemAdapterV2(BillingLatestActivity.this, tab4Items, null);
                    listTab4.setAdapter(adapterTab4);
                }
                tab4TotalBillText.setText("Total Bill : " + "0.0");
                tab4ItemCountText.setText("  " + "0");
                tab4AmountText.setText("  " + "0");
                tab4DiscountText.setText("  " + "0.0");
                break;

            case 5:
                if (!fifthTabActive) {
                    showCustomerDialog("start", "tab5");
                }

                // Tab 5
                tvBillerName5.setText(settings.getString(Preferences.PREF_KEY, ""));
                tvDateTime5.setText(DateUtils.currentDateTime());

                tab5Items = new ArrayList<>();
                if (tab5Items != null && tab5Items.size() > 0) {
                    adapterTab5 = new CartItemAdapter(BillingLatestActivity.this, tab5Items, null);
                    listTab5.setAdapter(adapterTab5);
                }
                tab5TotalBillText.setText("Total Bill : " + "0.0");
                tab5ItemCountText.setText("  " + "0");
                tab5AmountText.setText("  " + "0");
                tab5DiscountText.setText("  " + "0.0");
                break;
        }
    }

    //===============================================================================================
    //===============================================================================================
    // PHONE VALIDATION
    private boolean isValidNumber(final String s) {

        return !Pattern.matches("[a-zA-Z]+", s) && (s.length() >= 10 && s.length() <= 13);
    }
    //===============================================================================================


    private void reloadAll()     // Method to load all the data from the local database
    {
        // The lists are emptied right away on the calling thread. The worker thread then assigns
        // new lists to the fields. Until it finishes, anything reading these fields sees them
        // empty.
        cartItems.clear();
        bills2.clear();
        cartLines.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each query uses its own PosDataAccess instance. The four results are assigned
                // one by one, so they can become visible at different moments.
                cartItems = new PosDataAccess().getProductsWithItems();
                payments = new PosDataAccess().getActiveProductsWithCode();
                bills2 = new PosDataAccess().getAllSales();
                cartLines = new PosDataAccess().getPaymentModes();

            }
        }).start();
    }



    /**
     * Makes a fixed-width text column. Longer text is cut and shorter text is padded on the right
     * with spaces. For example, ("Tea", 5) gives "Tea  " and ("Masala", 3) gives "Mas". A length
     * of 0 gives "". A negative length makes substring throw StringIndexOutOfBoundsException. A
     * null str throws NullPointerException.
     */
    public String padOrTruncate(String str, int length) {
        int len = str.length();
        if (len >= length) {
            return str.substring(0, length);
        } else {
            // padding is at least 1 here, because len < length.
            int padding = length - str.length();
            for (int i = 0; i < padding; i++) {
                str += " ";
            }
            return str;
        }
    }

    /**
     * Shows the shared progress dialog, or updates the message if it is already on screen. It
     * builds a dialog, so post it to the UI thread, for example with runOnUiThread.
     */
    class ProgressDialogRunnable implements Runnable {

        private String message;
        private String title;

        public ProgressDialogRunnable(String message, String title) {
            super();
            this.message = message;
            this.title = title;
        }

        @Override
        public void run() {
            try {
                // A missing or hidden dialog is replaced by a new one. The title is applied only
                // here; an open dialog keeps its old title.
                if (progressDialog3 == null || (progressDialog3 != null && !progressDialog3.isShowing())) {
                    progressDialog3 = ProgressDialog.show(BillingLatestActivity.this, title, message);
                } else if (progressDialog3 == null || (progressDialog3 != null && progressDialog3.isShowing())) {
                    progressDialog3.setMessage(message);
                }

            } catch (Exception e) {
                // If creating or updating the dialog fails, the reference is dropped, so the next
                // run builds a new dialog.
                progressDialog3 = null;
            }
        }

    }
}
