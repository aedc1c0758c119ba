/*
 * Runs a point-of-sale billing screen that keeps up to five carts side by side as tabs. Every way
 * of adding a product goes lookupBarcode → loadItemDetails → scanItem, and the product lands at
 * the top of the current tab's list: scanner keystrokes, the barcode and product-name search
 * dialogs, the multi-match picker and the carry bag options all take this path. refreshTabTotals
 * fills shared fields such as billAmount, totalQuantity and discountAmount from whichever tab is
 * current, so checkout, the dialogs and printing always act on the visible tab. Checkout runs the
 * promo dialog, then the payment dialog, then the end-of-bill customer dialog. That last step
 * saves the sale with insertSaleDetailed and prints it through a socket that PrintTask opens; the
 * OK on the success alert clears or closes the tab. onEvent handles web-service replies for master
 * data sync, sales upload clean-up and bill lookups, and showBillNumberDialog reprints past bills
 * from the server or the local database.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.obdarix.pos.teatime.adapters.CheckableProductAdapter;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.adapters.ProductSearchAdapter;
import com.obdarix.pos.teatime.adapters.ProductSelectAdapter;
import com.obdarix.pos.teatime.adapters.SelectableProductAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.data.SyncWriter;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.model.Stock;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.Logger;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.util.StringUtils;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.printer.driver.UsbPrintDriver;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import static com.obdarix.pos.teatime.util.StringUtils.toDouble;

/**
 * Overrides onClick, onEvent, showProgress, hideProgress, onItemsLoaded and onBillsLoaded, and
 * builds its screen in setupContent. Most dialogs here take their width, and many their height, as
 * half of SCREEN_WIDTH and SCREEN_HEIGHT read from Preferences with a default of 0. Per-tab state
 * is kept in parallel fields named by tab number rather than in one object per tab.
 */
public class BillingLatestActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {

    public static String usbPrefix = "USB:";
    public static int printerIndex;

    /**
     * Fetched once in setupContent with UsbPrintDriver.getInstance, which then resets it and sets
     * normal mode, alignment, print mode and underline. The invoice text written by this class
     * goes through printTask and printWriter, not through this driver.
     */
    UsbPrintDriver printer;
    /**
     * Shared by ProgressDialogRunnable, ProgressMessageRunnable and hideProgress. It is null
     * before the first progress dialog, after hideProgress, and after showing or updating a dialog
     * has thrown.
     */
    public ProgressDialog progressDialog3;

    private TextView tvTab3;
    private TextView tvTab4;
    private TextView tvTab5;

    /**
     * Root view inflated from activity_dynamic_new in setupContent and attached to
     * baseMiddleLayout; the tab headers, containers and toolbar actions are all looked up inside
     * it.
     */
    private LinearLayout contentView;
    /**
     * Containers of the five carts. selectTab makes the chosen one visible and the other four
     * GONE, and tabs 2 to 5 are hidden again when they are printed or removed.
     */
    private LinearLayout tab1Container;
    private LinearLayout tab2Container;
    private LinearLayout tab3Container;
    private LinearLayout tab4Container;
    private LinearLayout tab5Container;

    /**
     * Tab 1's header and summary labels. Tabs 2 to 5 have their own sets further down, with
     * numbered names, bound in setupContent from ids that end in the tab number.
     */
    private TextView tab1Title;
    private TextView dateText;
    private TextView subTotalText;
    private TextView tvCheckOut1;
    private TextView itemCountText;
    private TextView qtyText;
    private TextView emptyTab1;
    private TextView discountText;

    /**
     * One list view per tab; each gets its adapter when scanItem builds one for that tab.
     */
    private ListView listTab1;
    private ListView listTab2;
    private ListView listTab3;
    private ListView listTab4;
    private ListView listTab5;

    private TextView tvBillerName2;
    private TextView tvDateTime2;
    private Toolbar toolbar;
    private RelativeLayout backLayout2;

    /**
     * Toolbar action areas bound in setupContent; every click on them is routed through onClick by
     * view id.
     */
    private LinearLayout addCarryBagLayout;
    private LinearLayout changePriceLayout;
    private LinearLayout refundLayout;
    private LinearLayout cancelOrderLayout;
    private LinearLayout printLastReceiptLayout;
    private LinearLayout newTabLayout;
    private LinearLayout searchByProductLayout;
    private LinearLayout searchByBarcodeLayout;

    /**
     * Created in setupContent before anything below it reads from it. Dialogs read their size from
     * it, and printing reads the shop header, GSTIN, footer lines, user name and printer host from
     * it.
     */
    private Preferences settings;
    /**
     * Source of barcode suggestions for showBarcodeDialog; reloadAll replaces it with the result
     * of getProductsWithItems.
     */
    private ArrayList<Product2> cartItems;
    /**
     * Source of product-name suggestions for showProductNameDialog; reloadAll replaces it with the
     * result of getActiveProductsWithCode.
     */
    private ArrayList<Product2> payments;
    /**
     * Locally stored sales from getAllSales; showBillNumberDialog uses them as reprint
     * suggestions, either alone or appended to the server bills.
     */
    private ArrayList<Bill> bills2;
    /**
     * Built in setupContent with this activity as both context and listener, so the replies to
     * requestMasterData and getBillDetails arrive in onEvent.
     */
    private WebServiceClient billingHelper;
    private ImageView ivBack;
    /**
     * Writer on the printer socket, handed over by setSocketAndWriter once a PrintTask has
     * connected. Both printInvoice methods write through it and then ask it for checkError.
     */
    private PrintWriter printWriter;
    /**
     * The connected printer socket, stored next to printWriter by setSocketAndWriter.
     */
    private Socket socket;
    private TextView tvTab1;
    private TextView tvTab2;

    /**
     * Tab 5 summary labels. tab5AmountText is bound to the quantity view, and refreshTabTotals
     * writes the unit count into it.
     */
    private TextView tab5ItemCountText;
    private TextView tab5AmountText;
    private TextView emptyTab5;
    private TextView tab5DiscountText;

    /**
     * One adapter per tab, each a different inner class with the same row behaviour. scanItem
     * replaces the current tab's adapter on every scan; showAlert, showDeleteConfirmDialog and the
     * two quantity dialogs then notify it.
     */
    private BillingAdapter adapterTab1;
    private CartAdapter adapterTab2;
    private CartItemAdapterV3 adapterTab3;
    private CartItemAdapterV2 adapterTab4;
    private CartItemAdapter adapterTab5;

    /**
     * Tab 2 summary labels. tab2AmountText is bound to the discount view and shows discountAmount.
     */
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

    /**
     * Tab 4 summary labels. tab4AmountText is bound to the quantity view tvTotalQty4 and receives
     * totalQuantity, while tab4DiscountText shows discountAmount.
     */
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

    /**
     * Last master data received in onEvent. lookupBarcode copies stock and expiryDate from its
     * items onto each scanned product; while masters is null, products keep the stock and expiry
     * returned by getProductByCode.
     */
    private MasterData masters;

    /**
     * Autocomplete fields of the product-name, barcode and bill-number dialogs. Each field is
     * looked up again and rebound every time its dialog opens.
     */
    AutoCompleteTextView productSearchView;
    AutoCompleteTextView barcodeSearchView;
    AutoCompleteTextView customerSearchView;

    /**
     * Filled by onItemsLoaded and null until the first call. The barcode and product-name
     * suggestion clicks read the chosen product from it at the clicked position.
     */
    public ArrayList<Product2> cartItems2 = null;
    /**
     * Filled by onBillsLoaded; the bill-number suggestion click reads the bill number from this
     * list at the clicked position.
     */
    public ArrayList<Bill> pendingPayments = null;
    /**
     * Server bills from the WS_GET_ALLBILLS reply. showBillNumberDialog appends bills2 to it
     * before it builds the suggestions.
     */
    public ArrayList<Bill> bills = null;

    /**
     * Adapter of the bill-number field. It stays at its previous value, possibly null, when
     * neither bills nor bills2 has entries, and the text watcher checks it for null before
     * filtering.
     */
    ProductSearchAdapter billSuggestionAdapter = null;

    /**
     * Running sum of quantity × price over printed rows. Both printInvoice methods add to it, and
     * the OK of their result alert puts it back to 0 through the PrintDone and LastPrintDone
     * actions.
     */
    private double subTotal = 0;
    private double discount = 0;
    /**
     * Bill-level promo discount set by Next in showPromoDialog. It is one value for all tabs:
     * refreshTabTotals subtracts it from the gross, new invoices print it, and both the payment
     * dialog's close icon and PrintDone set it back to 0.
     */
    private double discountAmount = 00;
    /**
     * Sum of row quantities of the current tab, recomputed by refreshTabTotals. It is stored with
     * the sale and printed as Tot Qty on new invoices.
     */
    int totalQuantity = 0;

    /**
     * Fallback passed to getString whenever Preferences.PRINTER_IP is read. Each print path stores
     * the value it gets back here, so a later read falls back to the last host used.
     */
    String printerAddress = "192.168.1.150";
    /**
     * Null until a print path starts a connection. onPrinterNotConnected and onDestroy set it back
     * to null. Every print path checks it and shows Printer not connected instead of writing when
     * it is null.
     */
    PrintTask printTask = null;
    /**
     * Receives the printer host from setSocketAndWriter.
     */
    private String deviceName = "";

    /**
     * The visible tab, 1 to 5. Every per-tab switch in this class reads it, so totals, scans,
     * dialogs and printing always act on the tab selected last.
     */
    private int currentTab = 1;
    /**
     * Number of open tabs. onClick refuses to add a tab when it is 5 and refuses to remove one
     * when it is 1; adding, removing and printing tabs 2 to 5 move it by one.
     */
    private int tabCount = 1;
    /**
     * The current tab's gross minus discountAmount, as left by refreshTabTotals. Checkout asks for
     * promos eligible at this amount, and the payment dialog shows it and checks the cash received
     * against it.
     */
    private double billAmount = 0;
    /**
     * Sum of quantity × price over the current tab before any bill discount. It is passed twice to
     * insertSaleDetailed when the sale is saved.
     */
    private double grossTotal = 0;
    /**
     * Amount the customer handed over. It comes from the cash step of the payment dialog, or from
     * the customer dialog's cash field when that field has text, and new invoices print it as Cash
     * Given.
     */
    private double cardTotal = 0;
    /**
     * Change due: cash received minus billAmount. The cash step of the payment dialog computes it
     * and shows it when it is not negative.
     */
    private double balanceAmount = 00;
    /**
     * Sum of the rows' netPrice strings for the current tab, from refreshTabTotals; it is stored
     * with the sale.
     */
    double grandTotal = 0;

    /**
     * Tab 1's cart. In all five carts the newest or re-scanned row is kept at index 0, and the
     * adapters tint that row.
     */
    private ArrayList<Product2> tab1Items = new ArrayList<>();

    /**
     * Per-scan flags. duplicateFound gates the invalid barcode toast in scanItem, alreadyScanned
     * marks a product already present in the cart, and offerMatched marks a buy-get promo whose
     * buy quantity some row has reached. loadItemDetails resets all three before each scan.
     */
    private boolean duplicateFound = false;
    private boolean alreadyScanned = false;
    private boolean offerMatched = false;

    /**
     * Carts of tabs 2 to 5. resetTabContent replaces them with new empty lists; printing and tab
     * removal clear them.
     */
    private ArrayList<Product2> tab2Items = new ArrayList<>();
    private ArrayList<Product2> tab3Items = new ArrayList<>();
    private ArrayList<Product2> tab4Items = new ArrayList<>();
    private ArrayList<Product2> tab5Items = new ArrayList<>();

    /**
     * Promos eligible for the current bill. Each checkout reloads them for billAmount, and
     * showPromoDialog and showItemPickerDialog list them.
     */
    private ArrayList<Promo> billLines = new ArrayList<>();
    /**
     * Payment modes, loaded by reloadAll and again each time showPaymentOptionsDialog opens. A
     * row's lowStock flag marks it as the chosen one, its stockId is the payment id and its
     * batchNo is the payment code such as CASH.
     */
    private ArrayList<Stock> cartLines = new ArrayList<>();

    /**
     * Id of the chosen promo. Zero means none is chosen, and Next refuses to continue.
     */
    private int selectedPromoId = 0;
    /**
     * Index into billLines of the chosen promo. It is read only while selectedPromoId is above zero.
     */
    private int selectedItemPosition = 0;
    /**
     * stockId of the payment row last chosen in the payment dialog.
     */
    private int selectedPaymentId = 0;

    /**
     * Customer name, and the phone of tab 1. billCustomerMobile also receives whatever number is
     * typed in the end-of-bill dialog, whichever tab is current.
     */
    private String billCustomerName = "";
    private String billCustomerMobile = "";
    /**
     * Fixed text printed in the Add row of new invoices; nothing in this class changes it.
     */
    private String address = "Visakhapatnam";
    /**
     * Built at print time from BILL_PREFIX, BILL_SERIES and System.currentTimeMillis. It is
     * printed on the invoice and cleared when the printed tab is reset.
     */
    private String billNumber = "";
    private String billerName = "";
    /**
     * Holds the batchNo of the chosen payment row, which the payment dialog compares with CASH,
     * CC, DC and PTM. It is passed on to insertSaleDetailed with the sale.
     */
    private String gstNo = "";
    /**
     * Transaction number typed for card or Paytm payments; it is stored with the sale.
     */
    private String cardNo = "";
    /**
     * Phone numbers of tabs 2 to 5, saved when the start dialog is submitted. Those tabs' sales
     * and invoices use them.
     */
    private String customerPhoneTab2 = "";
    private String customerPhoneTab3 = "";
    private String customerPhoneTab4 = "";
    private String customerPhoneTab5 = "";

    private boolean tab1Loaded = false;
    /**
     * Radio state of the gender choice for each tab. The click handlers use these flags to ignore
     * a click on the option already chosen, and the start dialog clears them.
     */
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
     * Gender of each tab, stored with the sale: -1 before any choice, 1 after male, 0 after
     * female. PrintDone puts the printed tab back to -1.
     */
    private int genderTab1 = -1;
    private int genderTab2 = -1;
    private int genderTab3 = -1;
    private int genderTab4 = -1;
    private int genderTab5 = -1;

    // Initial printer modes
    /**
     * In setupContent, optionByte goes to setAlignment, modeByte to setPrintMode and statusByte to
     * setUnderline.
     */
    private byte modeByte = 0x00;
    private byte optionByte = 0x00;
    private byte statusByte = 0x00;

    /**
     * Per-tab marks that the start customer dialog has been shown. showCustomerDialog sets them,
     * and setupContent and resetTabContent skip the prompt while a mark is set. PrintDone clears
     * the printed tab's mark, and removing a tab clears that tab's mark.
     */
    private boolean initialized = false;
    private boolean secondTabActive = false;
    private boolean tab3Saved = false;
    private boolean fourthTabActive = false;
    private boolean fifthTabActive = false;

    /**
     * Collects the keys typed since the last Enter in dispatchKeyEvent, and also holds the barcode
     * picked in the barcode and product-name dialogs. It is emptied after each lookup and whenever
     * those dialogs open.
     */
    String scannedCode = "";
    /**
     * The payment mode chosen in the payment dialog. Each selection sets one flag and clears the
     * other three, and Back clears all four.
     */
    boolean cashSelected = false;
    boolean creditCardSelected = false;
    boolean debitCardSelected = false;
    boolean paytmSelected = false;

    /**
     * Fetches the item's promo on a worker thread and hands the item and the promo to scanItem on
     * the UI thread. The flags are reset before the thread starts. duplicateFound is set to true,
     * so the invalid barcode toast at the end of scanItem does not show on this path.
     */
    private void loadItemDetails(final Product2 item) {
        alreadyScanned = false;
        offerMatched = false;
        duplicateFound = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new PosDataAccess is created for each lookup, keyed by the item's promo id.
                final Promo promo = new PosDataAccess().getPromo(item.promoId);
                // scanItem changes lists, adapters and views, so it is posted back to the UI
                // thread.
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
     * Highlights the chosen header with btncolor, leaves only that tab's container visible and
     * then recomputes the totals for it. billAmount, totalQuantity, grossTotal and grandTotal are
     * shared fields, so this refresh is what makes them describe the newly visible tab. An id
     * outside 1 to 5 returns early and changes nothing.
     */
    private void selectTab(int tabId) {
        switch (tabId) {
            case 1:
                // currentTab is set first, so refreshTabTotals at the end of this method reads the
                // new tab's list and writes to its labels.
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

        refreshTabTotals();
    }





    /**
     * Prepares an empty cart for a tab being opened. It shows the start customer dialog if that
     * tab has not had one, puts the name from PREF_KEY and the current date and time in the
     * header, gives the tab a new empty list and writes zero totals. showTabDialog calls it before
     * it makes the tab visible and selects it.
     */
    private void resetTabContent(int tabId) {

        switch (tabId) {

            case 1:
                if (!initialized) {
                    showCustomerDialog("start", "tab1");
                }
                // Tab 1
                tab1Title.setText(settings.getString(Preferences.PREF_KEY, ""));
                dateText.setText(DateUtils.currentDateTime());

                // The tab's list field gets a new empty list. An adapter built earlier still
                // refers to the old list until scanItem builds a new adapter for this tab.
                tab1Items = new ArrayList<>();
                if (tab1Items != null && tab1Items.size() > 0) {
                    adapterTab1 = new BillingAdapter(BillingLatestActivity.this, tab1Items, null);
                    listTab1.setAdapter(adapterTab1);
                }
                // Only the label text is zeroed here; the shared total fields keep their values
                // until selectTab runs refreshTabTotals for this tab.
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

        // Accepts 10 to 13 characters that contain no Latin letters; digits, spaces and signs all
        // pass. 0123456789 passes, 12345 fails on length, and 98765abcde fails on its letters. The
        // callers trim the text before passing it in.
        return !Pattern.matches(".*[a-zA-Z].*", s) && (s.length() >= 10 && s.length() <= 13);
    }
    //===============================================================================================


    private void reloadAll()     // Method to load all the data from the local database
    {
        // Loads the suggestion, sales and payment mode lists from the local database on a worker
        // thread, each with its own PosDataAccess. The fields are reassigned to the returned lists
        // with no callback. A reader on the UI thread therefore sees the emptied lists until the
        // thread has finished, and the new lists after that.
        cartItems.clear();
        bills2.clear();
        cartLines.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                cartItems = new PosDataAccess().getProductsWithItems();
                payments = new PosDataAccess().getActiveProductsWithCode();
                bills2 = new PosDataAccess().getAllSales();
                cartLines = new PosDataAccess().getPaymentModes();

            }
        }).start();
    }



    /**
     * Fits text to a fixed receipt column, cutting it to length or padding it on the right with
     * spaces. Tea fitted to 5 becomes Tea followed by two spaces, and Masala fitted to 3 becomes
     * Mas. A null str throws NullPointerException at str.length().
     */
    public String padOrTruncate(String str, int length) {
        int len = str.length();
        if (len >= length) {
            return str.substring(0, length);
        } else {
            int padding = length - str.length();
            for (int i = 0; i < padding; i++) {
                str += " ";
            }
            return str;
        }
    }

    /**
     * Posted by showProgress through runOnUiThread, since a ProgressDialog must be created on the
     * UI thread. It opens a new dialog when none is showing and otherwise replaces the message of
     * the one already on screen.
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
                if (progressDialog3 == null || (progressDialog3 != null && !progressDialog3.isShowing())) {
                    progressDialog3 = ProgressDialog.show(BillingLatestActivity.this, title, message);
                } else if (progressDialog3 == null || (progressDialog3 != null && progressDialog3.isShowing())) {
                    progressDialog3.setMessage(message);
                }

            } catch (Exception e) {
                // If show or setMessage throws, the reference is dropped, so the next run opens a
                // fresh dialog.
                progressDialog3 = null;
            }
        }

    }

    /**
     * Shows the shared alert and runs the given action only when the positive button is pressed;
     * the negative button just dismisses. An empty caption hides its button, so callers pass an
     * empty string to get one button. Back and outside touches cannot close this dialog, so at
     * least one caption must be non-empty.
     */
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
        lWindowParams.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lWindowParams.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        dialog.getWindow().setAttributes(lWindowParams);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        // set the custom dialog components - text and buttons
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);
        tvDesc.setText(message);

        TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);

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
                // Actions are matched ignoring case. An unknown action, including the empty
                // string, falls through to the plain dismiss at the end.
                if (action.equalsIgnoreCase("ItemSelected")) {
                    // only the dialog is dismissed
                } else if (action.equalsIgnoreCase("PrintDone")) {
                    switch (currentTab) {
                        case 1:
                            // subTotal must go back to 0 here, because the next printInvoice adds
                            // its rows to whatever subTotal holds.
                            billAmount = 0.0;
                            discount = 0;
                            subTotal = 0;
                            totalQuantity = 0;
                            grandTotal = 0;
                            discountAmount = 0;
                            cardTotal = 0.0;
                            billNumber = "";
                            billCustomerName = "";
                            billCustomerMobile = "";
                            genderTab1 = -1;
                            itemCountText.setText("0");
                            qtyText.setText("0");
                            subTotalText.setText("0.0");
                            discountText.setText("0.0");
                            // Cleared so that the start dialog opened just below records itself
                            // again by setting it back to true.
                            initialized = false;
                            tab1Title.setText(settings.getString(Preferences.USER_NAME,
                                    ""));
                            dateText.setText(DateUtils.currentDateTime());
                            tab1Items.clear();
                            // setItems points tab 1's adapter at the emptied list and notifies it.
                            // adapterTab1 exists here, since tab 1 had to hold a scanned row for a
                            // bill to be printed from it.
                            adapterTab1.setItems(tab1Items);

                            listTab1.setVisibility(View.GONE);
                            emptyTab1.setVisibility(View.VISIBLE);
                            // Tab 1 stays open, so the next customer is prompted at once. The
                            // dialog is dismissed before returning, because the return skips the
                            // shared dismiss at the end.
                            showCustomerDialog("start", "tab1");
                            dialog.dismiss();
                            return;

                        case 2:
                            // Tabs 2 to 5 are closed after printing rather than reset. The shared
                            // totals, the tab's gender and prompt flag and its list are cleared,
                            // and its header and container are hidden.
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
                            tvTab2.setVisibility(View.GONE);
                            tab2Container.setVisibility(View.GONE);
                            // selectTab(1) also runs refreshTabTotals, which refills the shared
                            // totals from tab 1's cart.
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
                            tvTab3.setVisibility(View.GONE);
                            tab3Container.setVisibility(View.GONE);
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
                            tvTab4.setVisibility(View.GONE);
                            tab4Container.setVisibility(View.GONE);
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
                            tvTab5.setVisibility(View.GONE);
                            tab5Container.setVisibility(View.GONE);
                            selectTab(1);
                            tabCount--;
                            break;
                    }
                } else if (action.equalsIgnoreCase("Exit")) {
                    // Exit comes from onBackPressed and from the back icon while any cart still
                    // has rows.
                    finish();
                } else if (action.equalsIgnoreCase("LastPrintDone")) {
                    // LastPrintDone comes from the reprint path. It leaves every tab as it was and
                    // only zeroes the accumulated subTotal and discount.
                    subTotal = 0;
                    discount = 0;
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

        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Reprints a bill that was stored locally or fetched from the server, through printTask and
     * printWriter. Customer, number, date and time come from the bill itself, and the shop header
     * comes from SHOP_NAME, SHOP_ADDRESS, GSTIN and PHONE. Each row is printed from its stored
     * price, discount and netPrice, and the result alert's OK runs LastPrintDone.
     */
    public void printInvoice(Bill bill) {
        String message = "";
        String title = "";
        String action = "";

        // printTask is null when no connection was started or the last one failed; in that case
        // nothing is written and only the alert is shown.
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

            printTask.writeData(initCommand, printWriter);

            String headLine = "" + settings.getString(Preferences.SHOP_NAME, "").toUpperCase() + "\n";
            printTask.writeData(headLine, printWriter);

            String Address = "" + settings.getString(Preferences.SHOP_ADDRESS, "") + "\n\n";

            printTask.writeData(Address, printWriter);

            // The GSTIN is fitted to 16 characters, so the phone after it starts at the same
            // column on every receipt.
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

            // Each line pairs a left field fitted to 18 characters with a right field fitted to
            // 10, which keeps the right-hand labels in one column. Longer values are cut, and a
            // null field throws in padOrTruncate.
            String customerDetails = "Name:" + padOrTruncate(bill.customerName, nameSpace)
                    + " Mobile:" + padOrTruncate(bill.customerMobile, mobSpace) + "\n"
                    + "Bill:" + padOrTruncate(bill.billNumber, nameSpace)
                    + " Date  :" + padOrTruncate(bill.billDate, mobSpace) + "\n"
                    + "Add :" + padOrTruncate(address, nameSpace)
                    + " Time  :" + padOrTruncate(bill.billTime, mobSpace) + "\n";

            printTask.writeData(customerDetails, printWriter);

            printTask.writeData("-----------------------------------------------\n", printWriter);

            // Column headings
            billItems += "      ITEM           HSN  QTY   RATE    AMOUNT\n";
            printTask.writeData(billItems, printWriter);

            printTask.writeData("-----------------------------------------------\n", printWriter);

            if (bill.items != null) {
                for (int i = 0; i < bill.items.size(); i++) {

                    // subTotal grows by quantity × price for every row, discounted or not. Rows of
                    // 2 × 50 and 1 × 30 add 130 to it.
                    subTotal += ((bill.items.get(i).quantity)
                            * StringUtils.toDouble(bill.items.get(i).price));

                    // Rows with a positive discount print the rate with the discount added back
                    // and an extra Discount line; other rows print the plain price. The discount
                    // text must not be null, because equalsIgnoreCase is called on it.
                    if (!bill.items.get(i).discount.equalsIgnoreCase("") && StringUtils.toDouble(bill.items.get(i).discount) > 0) {
                        // ITEM column
                        billItems = padOrTruncate(bill.items.get(i).name, n) + "  ";

                        // The HSN column is six characters wide and right-aligned by padToSix;
                        // longer codes are cut to their first six characters.
                        String SubTot = bill.items.get(i).hsnCode;

                        SubTot = padToSix(SubTot);

                        // Quantity is right-aligned in three characters. padToThree never cuts, so
                        // a four-digit quantity pushes the rest of the line to the right.
                        String qtyColumn = padToThree("" + bill.items.get(i).quantity);
                        billItems += SubTot + " " + qtyColumn + " "; // Format HSN and QTY

                        // Rate is printed with the discount added back
                        String rateAfterDiscount = padToEight(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).price) + StringUtils.toDouble(bill.items.get(i).discount)));
                        billItems += rateAfterDiscount + " "; // Format RATE

                        // AMOUNT prints the stored netPrice rather than a product computed here.
                        // With price 90, discount 10 and netPrice 180, the row shows rate 100.00
                        // and amount 180.00.
                        String rateColumn = padToEight(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).netPrice)));
                        billItems += rateColumn + "\n"; // Format AMOUNT

                        // SGST line: the rate with a percent sign in five characters, then the
                        // price less that percentage as raw double text in eight, then the tax
                        // amount to two places. Price 100 with sgst 9 prints 91.0 and 9.00.
                        String SGSTTax_temp = padOrTruncate(bill.items.get(i).sgst + "%", 5);
                        String SGSTCost_temp = padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).price) - ((StringUtils.toDouble(bill.items.get(i).price) * (StringUtils.toDouble(bill.items.get(i).sgst) / 100)))), 8);
                        String SGSTAmount_temp = padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).price) * ((StringUtils.toDouble(bill.items.get(i).sgst)) / 100)), 8);

                        String SGST = "SGST    : " + SGSTTax_temp + "   " + SGSTCost_temp + "  " + SGSTAmount_temp + "\n";

                        String CGSTTax_temp = padOrTruncate(bill.items.get(i).cgst + "%", 5);
                        String CGSTCost_temp = padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).price) - ((StringUtils.toDouble(bill.items.get(i).price) * (StringUtils.toDouble(bill.items.get(i).sgst) / 100)))), 8);
                        // The CGST amount is price × cgst / 100, formatted to two places and
                        // fitted to eight characters.
                        String CGSTAmount_temp = padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).price) * ((StringUtils.toDouble(bill.items.get(i).cgst)) / 100)), 8);

                        String CGST = "CGST    : " + CGSTTax_temp + "   " + CGSTCost_temp + "  " + CGSTAmount_temp + "\n";

                        // The discount is formatted to two places and then fitted to five
                        // characters, so 5 prints as 5.00 and 123.45 prints as 123.4.
                        String Discount = "Discount: " + padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).discount)), 5) + "\n";

                        billItems = billItems + SGST + CGST + Discount;

                    } else {
                        // ITEM column
                        billItems = padOrTruncate(bill.items.get(i).name, n) + "  ";

                        String SubTot = bill.items.get(i).hsnCode;

                        SubTot = padToSix(SubTot);

                        String qtyColumn = padToThree("" + bill.items.get(i).quantity);
                        billItems += SubTot + " " + qtyColumn + " "; // Format HSN and QTY

                        // Without a discount the RATE column is the plain price; AMOUNT is still
                        // the stored netPrice.
                        String rateColumn1 = padToEight(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).price)));
                        billItems += rateColumn1 + " "; // Format RATE

                        String rateColumn = padToEight(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).netPrice)));
                        billItems += rateColumn + "\n"; // Format AMOUNT

                        String SGSTTax_temp = padOrTruncate(bill.items.get(i).sgst + "%", 5);
                        String SGSTCost_temp = padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).price) - ((StringUtils.toDouble(bill.items.get(i).price) * (StringUtils.toDouble(bill.items.get(i).sgst) / 100)))), 8);
                        String SGSTAmount_temp = padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).price) * ((StringUtils.toDouble(bill.items.get(i).sgst)) / 100)), 8);

                        String SGST = "SGST    : " + SGSTTax_temp + "   " + SGSTCost_temp + "  " + SGSTAmount_temp + "\n";

                        String CGSTTax_temp = padOrTruncate(bill.items.get(i).cgst + "%", 5);
                        String CGSTCost_temp = padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).price) - ((StringUtils.toDouble(bill.items.get(i).price) * (StringUtils.toDouble(bill.items.get(i).sgst) / 100)))), 8);
                        String CGSTAmount_temp = padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).price) * ((StringUtils.toDouble(bill.items.get(i).cgst)) / 100)), 8);

                        String CGST = "CGST    : " + CGSTTax_temp + "   " + CGSTCost_temp + "  " + CGSTAmount_temp + "\n";

                        billItems = billItems + SGST +  CGST;
                    }

                    // Each item block is written in a single call, once all of its lines are
                    // built.
                    printTask.writeData(billItems, printWriter);

                }
            }

            printTask.writeData("-----------------------------------------------\n", printWriter);

            // Tot Items counts the rows in bill.items, while Tot Qty prints the bill's own
            // totalQty rather than a sum made here.
            String totalItems = "" + bill.items.size();
            String subTotalD = String.format("%.2f", subTotal);
            String totalQtyD = "" + bill.totalQty;
            // The Discount row prints bill.totalDiscount, not the discount field.
            String discountD = String.format("%.2f", StringUtils.toDouble(bill.totalDiscount));

            // Format totals
            int mainSpace = 5;       // For total row
            // The item count and quantity are fitted to five characters; the amounts printed after
            // them are not padded.
            String containValues = "Tot Items : " + padOrTruncate(totalItems, mainSpace) + "  "
                    + "SubTotal :   " + (subTotalD) + "\n"
                    + "Tot Qty   : " + padOrTruncate(totalQtyD, mainSpace) + "  "
                    + "Discount :   " + discountD + "\n";

            printTask.writeData(containValues, printWriter);

            // 18% of the sub total
            discount = (double) (subTotal / 100);
            discount = (double) (discount * 18);

            printTask.writeData(newLine, printWriter);

            // givenCash is printed as stored on the bill, with no formatting.
            String totalRate = "           Cash Given (Rs.) :   " + bill.givenCash + "\n";
            printTask.writeData(totalRate, printWriter);

            // The total is the accumulated subTotal minus bill.totalDiscount, not the 18% figure above.
            // A subTotal of 500.00 with bill.totalDiscount "20" prints 480.00.
            String totalAmount = "            TOTAL AMOUNT (Rs.)  " + String.format("%.2f", subTotal - StringUtils.toDouble(bill.totalDiscount)) + "\n";
            printTask.writeData(totalAmount, printWriter);

            // The user name printed is the one signed in on this device now, not one stored with
            // the bill.
            String UserName = "User Name             : " + settings.getString(Preferences.USER_NAME, "") + "\n";
            printTask.writeData(UserName, printWriter);

            printTask.writeData("-----------------------------------------------\n", printWriter);

            // Two footer lines are read from Preferences, and three extra blank lines follow the
            // second one.
            String ThanksNote = "" + settings.getString(Preferences.FOOTER_LINE1, "") + "\n";

            printTask.writeData(ThanksNote, printWriter);

            String OddMinutes = "" + settings.getString(Preferences.FOOTER_LINE2, "") + "\n";
            String PageBreak = OddMinutes + "\n\n\n";

            printTask.writeData(PageBreak, printWriter);

            printTask.writeData("-----------------------------------------------\n", printWriter);

            // checkError flushes the writer and reports whether any write on it has failed. It is
            // called twice, once to pick the message and once to pick the title.
            message = printWriter.checkError() ? "Printer not connected." : "Records saved and Printing done successfully.";
            title = printWriter.checkError() ? "Alert!" : "Success!";
            action = "LastPrintDone";
        }
        showAlert(this, title, message, "Ok", "", action);
    }

    /**
     * Routes each web-service reply by its type. Success branches cast response.data to the list,
     * bill or master data that request returns; error branches show response.data as a message
     * string. Types not listed are ignored.
     */
    @Override
    public void onEvent(ServiceResponse response) {

        switch (response.type) {

            // Server bills kept for the bill-number suggestions; an error reply leaves the
            // previous list in place.
            case WS_GET_ALLBILLS:
                if (!response.isError) {
                    bills = (ArrayList<Bill>) response.data;
                }
                break;
            // Reply to getBillDetails from the reprint dialog: the progress dialog is closed and
            // the bill goes straight to printInvoice. A null bill prints nothing.
            case WS_GET_BILLDETAILS:
                if (!response.isError) {
                    hideProgress();
                    Bill bill = (Bill) response.data;
                    if (bill != null) {
                        printInvoice(bill);
                    }
                } else {
                    hideProgress();
                    showAlert(this, "Alert!", (String) response.data, "OK", "", "");
                }
                break;

            // Reply to requestMasterData from setupContent. The version is saved, the whole batch
            // is written to the local database on a worker thread, and the outcome is shown back
            // on the UI thread.
            case WS_PROGRESS_MASTERS:


                if (!response.isError) {
                    masters = (MasterData) response.data;
                    settings.save(Preferences.KEY_MASTERS_VERSION, masters.version);
                    if (masters != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                // writeBatch runs off the UI thread, and its boolean result picks
                                // the success or the failure alert.
                                final boolean written = new SyncWriter().writeBatch(masters);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        hideProgress();
                                        showAlert(BillingLatestActivity.this, written ? "Success!" : "Alert!", written
                                                ? "Masters Synced Successfully." : "Masters sync failed. Please try again.", "Ok", "", "");
                                    }
                                });
                            }
                        }).start();

                    }
                }
                break;
            // Reply after sales were posted: the local sale behind each returned bill is deleted
            // by key, each on its own thread. The success alert is shown right away, without
            // waiting for those deletes to finish.
            case WS_SAVE_SALES:
                if (!response.isError) {
                    ArrayList<Bill> postBills = (ArrayList<Bill>) response.data;

                    // With a null or empty list nothing is deleted and no alert is shown.
                    if (postBills != null && postBills.size() > 0) {
                        for (int i = 0; i < postBills.size(); i++) {
                            final Bill bill = (Bill) postBills.get(i);
                            new Thread(new Runnable() {
                                public void run() {


                                    new PosDataAccess().deleteSale(bill.key);
                                }

                            }).start();

                        }
                        hideProgress();
                        showAlert(this, "Success!", "Orders Synced Successfully.", "Ok", "", "");


                    }
                } else {

                    showAlert(this, "Alert!", (String) response.data, "Ok", "", "");
                    hideProgress();
                }


                break;
            default:
                break;
        }
    }

    /**
     * Posts ProgressDialogRunnable with an empty title, so this can be called from any thread.
     */
    @Override
    public void showProgress(String text) {

        runOnUiThread(new ProgressDialogRunnable(text, ""));
    }

    // Adds the scanned product to the cart of the current tab, carrying over the quantity of an earlier scan
    public void scanItem(Product2 item, Promo promo) {
        switch (currentTab) {

            case 1:
                if (tab1Items.size() > 0) {

                    // A match needs the same id and the same barcode, compared ignoring case. The
                    // matching row is removed, so only the new object stays for that product.
                    for (int i = 0; i < tab1Items.size(); i++) {

                        if ((tab1Items.get(i).id == item.id)
                                && tab1Items.get(i).barcode
                                .equalsIgnoreCase(item.barcode)) {
                            duplicateFound = true;
                            alreadyScanned = true;
                            // The new object takes over the old row's quantity, and netPrice is
                            // reset to quantity × price: quantity 2 at price 50 gives netPrice
                            // 100.0.
                            item.quantity = tab1Items.get(i).quantity;

                            double qnty = tab1Items.get(i).quantity;
                            double price = StringUtils.toDouble(tab1Items.get(i).price);
                            item.netPrice = (qnty * price) + "";


                            tab1Items.remove(i);
                        }
                    }
                }
                // The product is added even when it has no stock; only the dialogs below depend on
                // stock.
                tab1Items.add(0, item);


                if (StringUtils.toDouble(item.stock) > 0) {

                    // A first scan may offer the product's own promo; a re-scan instead asks
                    // whether to add one more unit.
                    if (!alreadyScanned) {
                        // When promo is non-null, its isBillPromo, buyGet and flatDiscount fields must be
                        // non-null, because they are compared directly.
                        if (promo != null && promo.isBillPromo.equalsIgnoreCase("N")) {
                            // buyGet N means a price promo: value is rupees off when flatDiscount
                            // is Y and a percentage when it is N. Any other flatDiscount shows no
                            // dialog.
                            if (promo.buyGet.equalsIgnoreCase("N")) {
                                String offer = "";
                                if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                                    // The offer text is joined without spaces, so value 10 reads:
                                    // There is 10Rs flat discount on this product.Do you want to
                                    // avail it?
                                    offer = "There is " + promo.value
                                            + "Rs flat discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab1Items, item,
                                            0, item.maxQuantity,
                                            promo);

                                } else if (promo.flatDiscount.equalsIgnoreCase("N")) {
                                    offer = "There is " + promo.value
                                            + "% discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab1Items, item,
                                            0, item.maxQuantity,
                                            promo);
                                }
                            } else {

                                // Buy-get promo: the offer appears only if some row in the cart
                                // already holds exactly promo.buyQty units, and the dialog is
                                // given promo.buyQty as its type.
                                for (int i = 0; i < tab1Items.size(); i++) {
                                    if (StringUtils.toDouble(item.stock) > 0
                                            && tab1Items.get(i).quantity == promo.buyQty) {
                                        offerMatched = true;
                                    }

                                }
                                if (offerMatched) {
                                    String offer = "Buy " + promo.buyQty
                                            + " get " + promo.getQty
                                            + " offer on this product."
                                            + "Do you want to avail it?";

                                    showQuantityDialog(offer,
                                            tab1Items, item,
                                            0, promo.buyQty,
                                            promo);
                                }
                            }
                        }
                    } else {
                        // tab1Items.get(0) is the object just inserted, so the add dialog works on
                        // the row now at the top of the cart.
                        showQuantityAddDialog(
                                "This item is already scanned.",
                                tab1Items, tab1Items.get(0),
                                0, item.maxQuantity,
                                promo);
                    }
                } else {
                    // With no stock, a first scan shows no dialog. A re-scan still offers to add,
                    // but with type 0 and no promo.
                    if (alreadyScanned) {
                        showQuantityAddDialog(
                                "This item is already scanned.",
                                tab1Items, tab1Items.get(0),
                                0, 0,
                                null);
                    }


                }
                // The adapter is rebuilt on every scan with this scan's promo, which its plus
                // button later hands to the offer dialog. The totals are then recomputed for this
                // tab.
                if (tab1Items.size() > 0) {
                    listTab1.setVisibility(ListView.VISIBLE);
                    emptyTab1.setVisibility(TextView.GONE);
                    adapterTab1 = new BillingAdapter(this, tab1Items, promo);
                    listTab1.setAdapter(adapterTab1);
                    refreshAdapters();
                    refreshTabTotals();
                } else {
                    subTotalText.setText("  "
                            + String.format("%.2f", billAmount));
                    listTab1.setVisibility(ListView.GONE);
                    emptyTab1.setVisibility(TextView.VISIBLE);
                }

                // loadItemDetails sets duplicateFound to true before it calls scanItem, so on that
                // path this toast does not show.
                if (!duplicateFound) {
                    Toast.makeText(this, "Invalid Barcode Scan",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            // Same steps as tab 1, on tab2Items with a CartAdapter and tab 2's labels.
            case 2:
                if (tab2Items.size() > 0) {

                    for (int i = 0; i < tab2Items.size(); i++) {

                        if ((tab2Items.get(i).id == item.id)
                                && tab2Items.get(i).barcode
                                .equalsIgnoreCase(item.barcode)) {
                            duplicateFound = true;
                            alreadyScanned = true;
                            item.quantity = tab2Items.get(i).quantity;

                            double qnty = tab2Items.get(i).quantity;
                            double price = StringUtils.toDouble(tab2Items.get(i).price);
                            item.netPrice = (qnty * price) + "";


                            tab2Items.remove(i);
                        }
                    }
                }
                // As in tab 1, the product goes to the top of the cart whether or not it has
                // stock.
                tab2Items.add(0, item);

                if (StringUtils.toDouble(item.stock) > 0) {

                    if (!alreadyScanned) {
                        if (promo != null && promo.isBillPromo.equalsIgnoreCase("N")) {
                            if (promo.buyGet.equalsIgnoreCase("N")) {
                                String offer = "";
                                if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                                    offer = "There is " + promo.value
                                            + "Rs flat discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab2Items, item,
                                            0, item.maxQuantity,
                                            promo);

                                } else if (promo.flatDiscount.equalsIgnoreCase("N")) {
                                    offer = "There is " + promo.value
                                            + "% discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab2Items, item,
                                            0, item.maxQuantity,
                                            promo);
                                }
                            } else {

                                for (int i = 0; i < tab2Items.size(); i++) {
                                    if (StringUtils.toDouble(item.stock) > 0
                                            && tab2Items.get(i).quantity == promo.buyQty) {
                                        offerMatched = true;
                                    }

                                }
                                if (offerMatched) {
                                    String offer = "Buy " + promo.buyQty
                                            + " get " + promo.getQty
                                            + " offer on this product."
                                            + "Do you want to avail it?";

                                    showQuantityDialog(offer,
                                            tab2Items, item,
                                            0, promo.buyQty,
                                            promo);
                                }
                            }
                        }
                    } else {
                        showQuantityAddDialog(
                                "This item is already scanned.",
                                tab2Items, tab2Items.get(0),
                                0, item.maxQuantity,
                                promo);
                    }
                } else {
                    if (alreadyScanned) {
                        showQuantityAddDialog(
                                "This item is already scanned.",
                                tab2Items, tab2Items.get(0),
                                0, 0,
                                null);
                    }


                }
                if (tab2Items.size() > 0) {
                    listTab2.setVisibility(ListView.VISIBLE);
                    emptyTab2.setVisibility(TextView.GONE);
                    // Tab 2's new adapter also keeps this scan's promo for its offer prompt.
                    adapterTab2 = new CartAdapter(this, tab2Items, promo);
                    listTab2.setAdapter(adapterTab2);
                    refreshAdapters();
                    refreshTabTotals();
                } else {
                    tab2TotalBillText.setText("  "
                            + String.format("%.2f", billAmount));
                    listTab2.setVisibility(ListView.GONE);
                    emptyTab2.setVisibility(TextView.VISIBLE);
                }

                if (!duplicateFound) {
                    Toast.makeText(this, "Invalid Barcode Scan",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            // Same steps as tab 1, on tab3Items with a CartItemAdapterV3. Here netPrice is worked
            // out before the quantity is copied, using the old row's values, so the result is the
            // same.
            case 3:
                if (tab3Items.size() > 0) {

                    for (int i = 0; i < tab3Items.size(); i++) {


                        if (tab3Items.get(i).id == item.id
                                && tab3Items.get(i).barcode
                                .equalsIgnoreCase(item.barcode)) {
                            duplicateFound = true;
                            alreadyScanned = true;

                            double qnty = tab3Items.get(i).quantity;
                            double price = StringUtils.toDouble(tab3Items.get(i).price);
                            item.netPrice = (qnty * price) + "";


                            item.quantity = tab3Items.get(i).quantity;
                            tab3Items.remove(i);
                        }
                    }
                }
                tab3Items.add(0, item);

                if (StringUtils.toDouble(item.stock) > 0) {

                    if (!alreadyScanned) {
                        if (promo != null && promo.isBillPromo.equalsIgnoreCase("N")) {
                            if (promo.buyGet.equalsIgnoreCase("N")) {
                                String offer = "";
                                if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                                    offer = "There is " + promo.value
                                            + "Rs flat discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab3Items, item,
                                            0, item.maxQuantity,
                                            promo);

                                } else if (promo.flatDiscount.equalsIgnoreCase("N")) {
                                    offer = "There is " + promo.value
                                            + "% discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab3Items, item,
                                            0, item.maxQuantity,
                                            promo);
                                }
                            } else {

                                for (int i = 0; i < tab3Items.size(); i++) {
                                    if (StringUtils.toDouble(item.stock) > 0
                                            && tab3Items.get(i).quantity == promo.buyQty) {
                                        offerMatched = true;
                                    }

                                }
                                if (offerMatched) {
                                    String offer = "Buy " + promo.buyQty
                                            + " get " + promo.getQty
                                            + " offer on this product."
                                            + "Do you want to avail it?";

                                    showQuantityDialog(offer,
                                            tab3Items, item,
                                            0, promo.buyQty,
                                            promo);
                                }
                            }
                        }
                    } else {
                        showQuantityAddDialog(
                                "This item is already scanned.",
                                tab3Items, tab3Items.get(0),
                                0, item.maxQuantity,
                                promo);
                    }
                } else {
                    if (alreadyScanned) {
                        showQuantityAddDialog(
                                "This item is already scanned.",
                                tab3Items, tab3Items.get(0),
                                0, 0,
                                null);
                    }


                }
                if (tab3Items.size() > 0) {
                    listTab3.setVisibility(ListView.VISIBLE);
                    emptyTab3.setVisibility(TextView.GONE);
                    adapterTab3 = new CartItemAdapterV3(this, tab3Items,
                            promo);
                    listTab3.setAdapter(adapterTab3);
                    refreshAdapters();
                    refreshTabTotals();
                } else {
                    tab3TotalBillText.setText("  "
                            + String.format("%.2f", billAmount));
                    listTab3.setVisibility(ListView.GONE);
                    emptyTab3.setVisibility(TextView.VISIBLE);
                }

                if (!duplicateFound) {
                    Toast.makeText(this, "Invalid Barcode Scan",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            // Same steps as tab 1, on tab4Items with a CartItemAdapterV2 and tab 4's labels.
            case 4:
                if (tab4Items.size() > 0) {

                    for (int i = 0; i < tab4Items.size(); i++) {


                        if (tab4Items.get(i).id == item.id
                                && tab4Items.get(i).barcode
                                .equalsIgnoreCase(item.barcode)) {
                            duplicateFound = true;
                            alreadyScanned = true;

                            double qnty = tab4Items.get(i).quantity;
                            double price = StringUtils.toDouble(tab4Items.get(i).price);
                            item.netPrice = (qnty * price) + "";

                            item.quantity = tab4Items.get(i).quantity;
                            tab4Items.remove(i);
                        }
                    }
                }
                tab4Items.add(0, item);

                if (StringUtils.toDouble(item.stock) > 0) {

                    if (!alreadyScanned) {
                        if (promo != null && promo.isBillPromo.equalsIgnoreCase("N")) {
                            if (promo.buyGet.equalsIgnoreCase("N")) {
                                String offer = "";
                                if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                                    offer = "There is " + promo.value
                                            + "Rs flat discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab4Items, item,
                                            0, item.maxQuantity,
                                            promo);

                                } else if (promo.flatDiscount.equalsIgnoreCase("N")) {
                                    offer = "There is " + promo.value
                                            + "% discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab4Items, item,
                                            0, item.maxQuantity,
                                            promo);
                                }
                            } else {

                                for (int i = 0; i < tab4Items.size(); i++) {
                                    if (StringUtils.toDouble(item.stock) > 0
                                            && tab4Items.get(i).quantity == promo.buyQty) {
                                        offerMatched = true;
                                    }

                                }
                                if (offerMatched) {
                                    String offer = "Buy " + promo.buyQty
                                            + " get " + promo.getQty
                                            + " offer on this product."
                                            + "Do you want to avail it?";

                                    showQuantityDialog(offer,
                                            tab4Items, item,
                                            0, promo.buyQty,
                                            promo);
                                }
                            }
                        }
                    } else {
                        showQuantityAddDialog(
                                "This item is already scanned.",
                                tab4Items, tab4Items.get(0),
                                0, item.maxQuantity,
                                promo);
                    }
                } else {
                    if (alreadyScanned) {
                        showQuantityAddDialog(
                                "This item is already scanned.",
                                tab4Items, tab4Items.get(0),
                                0, 0,
                                null);
                    }


                }
                if (tab4Items.size() > 0) {
                    listTab4.setVisibility(ListView.VISIBLE);
                    emptyTab4.setVisibility(TextView.GONE);
                    adapterTab4 = new CartItemAdapterV2(this, tab4Items,
                            promo);
                    listTab4.setAdapter(adapterTab4);
                    refreshAdapters();
                    refreshTabTotals();
                } else {
                    tab4TotalBillText.setText("  "
                            + String.format("%.2f", billAmount));
                    listTab4.setVisibility(ListView.GONE);
                    emptyTab4.setVisibility(TextView.VISIBLE);
                }

                if (!duplicateFound) {
                    Toast.makeText(this, "Invalid Barcode Scan",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            // Same steps as tab 1, on tab5Items with a CartItemAdapter and tab 5's labels.
            case 5:
                if (tab5Items.size() > 0) {

                    for (int i = 0; i < tab5Items.size(); i++) {

                        if (tab5Items.get(i).id == item.id
                                && tab5Items.get(i).barcode
                                .equalsIgnoreCase(item.barcode)) {
                            duplicateFound = true;
                            alreadyScanned = true;
                            item.quantity = tab5Items.get(i).quantity;


                            double qnty = tab5Items.get(i).quantity;
                            double price = StringUtils.toDouble(tab5Items.get(i).price);
                            item.netPrice = (qnty * price) + "";

                            tab5Items.remove(i);
                        }
                    }
                }
                tab5Items.add(0, item);

                if (StringUtils.toDouble(item.stock) > 0) {

                    if (!alreadyScanned) {
                        if (promo != null && promo.isBillPromo.equalsIgnoreCase("N")) {
                            if (promo.buyGet.equalsIgnoreCase("N")) {
                                String offer = "";
                                if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                                    offer = "There is " + promo.value
                                            + "Rs flat discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab5Items, item,
                                            0, item.maxQuantity,
                                            promo);

                                } else if (promo.flatDiscount.equalsIgnoreCase("N")) {
                                    offer = "There is " + promo.value
                                            + "% discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab5Items, item,
                                            0, item.maxQuantity,
                                            promo);
                                }
                            } else {

                                for (int i = 0; i < tab5Items.size(); i++) {
                                    if (StringUtils.toDouble(item.stock) > 0
                                            && tab5Items.get(i).quantity == promo.buyQty) {
                                        offerMatched = true;
                                    }

                                }
                                if (offerMatched) {
                                    String offer = "Buy " + promo.buyQty
                                            + " get " + promo.getQty
                                            + " offer on this product."
                                            + "Do you want to avail it?";

                                    showQuantityDialog(offer,
                                            tab5Items, item,
                                            0, promo.buyQty,
                                            promo);
                                }
                            }
                        }
                    } else {
                        showQuantityAddDialog(
                                "This item is already scanned.",
                                tab5Items, tab5Items.get(0),
                                0, item.maxQuantity,
                                promo);
                    }
                } else {
                    if (alreadyScanned) {
                        showQuantityAddDialog(
                                "This item is already scanned.",
                                tab5Items, tab5Items.get(0),
                                0, 0,
                                null);
                    }


                }
                if (tab5Items.size() > 0) {
                    listTab5.setVisibility(ListView.VISIBLE);
                    emptyTab5.setVisibility(TextView.GONE);
                    adapterTab5 = new CartItemAdapter(this, tab5Items, promo);
                    listTab5.setAdapter(adapterTab5);
                    refreshAdapters();
                    refreshTabTotals();
                } else {
                    tab5TotalBillText.setText("  "
                            + String.format("%.2f", billAmount));
                    listTab5.setVisibility(ListView.GONE);
                    emptyTab5.setVisibility(TextView.VISIBLE);
                }

                if (!duplicateFound) {
                    Toast.makeText(this, "Invalid Barcode Scan",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * One dialog serves both ends of a bill. With tabState start it asks only for the phone and
     * marks the tab named by tabName as prompted. With end it asks for phone and gender, then
     * saves the sale and prints it. Phones and gender choices are stored for the tab that is
     * current when the user clicks.
     */
    public void showCustomerDialog(final String tabState, final String tabName) {

        final Dialog customerDialog = new Dialog(BillingLatestActivity.this);
        customerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The soft keyboard starts hidden; it appears only when the user taps the phone field.
        customerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        customerDialog.setContentView(R.layout.popup_customerdetails);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(customerDialog.getWindow().getAttributes());
        lp.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lp.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        customerDialog.getWindow().setAttributes(lp);

        // Back and outside touches do nothing, so only the buttons close this dialog. In end mode
        // Cancel is hidden, and a failed check or a missing printer leaves the dialog open.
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

        // start: records that the named tab's prompt has been shown and clears the radio flags.
        // The name, cash, biller and gender fields are hidden, leaving only the phone.
        if (tabState != null && tabState.equalsIgnoreCase("start")) {
            if (tabName != null && tabName.equalsIgnoreCase("tab1")) {
                initialized = true;
            } else if (tabName != null && tabName.equalsIgnoreCase("tab2")) {
                secondTabActive = true;
            } else if (tabName != null && tabName.equalsIgnoreCase("tab3")) {
                tab3Saved = true;
            } else if (tabName != null && tabName.equalsIgnoreCase("tab4")) {
                fourthTabActive = true;
            } else if (tabName != null && tabName.equalsIgnoreCase("tab5")) {
                fifthTabActive = true;
            }
            // The radio flags cleared are those of currentTab, not of the tab named by tabName.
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
            customerName.setVisibility(View.GONE);
            cashTendered.setVisibility(View.GONE);
            billerName.setVisibility(View.GONE);

            ll_gender.setVisibility(View.GONE);
            // In start mode the button only saves the phone.
            printBill.setText("Submit");

        } else if (tabState != null && tabState.equalsIgnoreCase("end")) {

            // end: Cancel is hidden, the phone is prefilled from the current tab, and the radio
            // images follow the tab's stored gender; with gender -1 neither image is changed.
            cancel.setVisibility(View.GONE);

            customerName.setVisibility(View.GONE);
            cashTendered.setVisibility(View.GONE);
            billerName.setVisibility(View.GONE);

            ll_gender.setVisibility(View.VISIBLE);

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

        // Male sets the current tab's gender to 1 and switches the radio images. A second click on
        // the option already chosen returns early and changes nothing.
        llMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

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

        // Female mirrors the male handler, with gender 0.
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

        // The button validates any phone that was typed, then either saves it (start) or records
        // and prints the bill (end).
        printBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (tabState != null && tabState.equalsIgnoreCase("start")) {

                    // An empty phone is allowed and skips validation. A non-empty one must pass
                    // isValidNumber after trimming, but the untrimmed text is what gets stored.
                    if (customerPhone.length() > 0) {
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
                        // With no phone, only billCustomerMobile is set to the empty text,
                        // whichever tab is current.
                        billCustomerMobile = customerPhone.getText().toString();
                    }
                } else {
                    // end: validation comes before the printer check, so a bad number is reported
                    // first. When printTask is null, the alert shows and the dialog stays open.
                    if (customerPhone.length() > 0) {
                        if (!isValidNumber(customerPhone.getText().toString().trim())) {
                            Toast.makeText(BillingLatestActivity.this, "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        billCustomerMobile = customerPhone.getText().toString();

                        if (printTask == null) {
                            showAlert(BillingLatestActivity.this, "Alert!", "Printer not connected.", "Ok", "", "");
                            return;
                        }

                        // Name, biller and cash are read from fields that are hidden in both modes
                        // of this dialog.
                        billCustomerName = customerName.getText().toString();
                        billCustomerMobile = customerPhone.getText().toString();
                        BillingLatestActivity.this.billerName = billerName.getText().toString();

                        // cardTotal keeps the amount from the payment dialog unless the hidden
                        // cash field has text.
                        if (!cashTendered.getText().toString().equalsIgnoreCase("")) {
                            cardTotal = StringUtils.toDouble(cashTendered.getText().toString());
                        }

                        // The bill number is BILL_PREFIX, then BILL_SERIES, then the current time
                        // in milliseconds; the same value goes in as the first two arguments of
                        // insertSaleDetailed.
                        billNumber = settings.getString(Preferences.BILL_PREFIX, "") + settings.getString(Preferences.BILL_SERIES, "") + System.currentTimeMillis();
                        // The sale is inserted on the UI thread and printed right after. For tabs
                        // 2 to 5, both use the phone saved by the start dialog; the number typed
                        // here is kept only in billCustomerMobile.
                        switch (currentTab) {
                            case 1:
                                // The current tab's list, row count, totalQuantity,
                                // discountAmount, subTotal, payment code, transaction number,
                                // cardTotal, promo id and gender go with the sale. grossTotal is
                                // passed twice, with grandTotal between the two.
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, billCustomerMobile, grossTotal + "", grandTotal + "", grossTotal + "", tab1Items, tab1Items.size(), totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, selectedPromoId, genderTab1);
                                printInvoice(tab1Items, billCustomerMobile, billCustomerName, address);
                                break;
                            case 2:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab2, grossTotal + "", grandTotal + "", grossTotal + "", tab2Items, tab2Items.size(), totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, selectedPromoId, genderTab2);
                                printInvoice(tab2Items, customerPhoneTab2, billCustomerName, address);
                                break;
                            case 3:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab3, grossTotal + "", grandTotal + "", grossTotal + "", tab3Items, tab3Items.size(), totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, selectedPromoId, genderTab3);
                                printInvoice(tab3Items, customerPhoneTab3, billCustomerName, address);
                                break;
                            case 4:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab4, grossTotal + "", grandTotal + "", grossTotal + "", tab4Items, tab4Items.size(), totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, selectedPromoId, genderTab4);
                                printInvoice(tab4Items, customerPhoneTab4, billCustomerName, address);
                                break;
                            case 5:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab5, grossTotal + "", grandTotal + "", grossTotal + "", tab5Items, tab5Items.size(), totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, selectedPromoId, genderTab5);
                                printInvoice(tab5Items, customerPhoneTab5, billCustomerName, address);
                                break;
                        }

                    } else {
                        // Same save and print as above, without phone validation.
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
                                        totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, selectedPromoId,genderTab1);
                                printInvoice(tab1Items, billCustomerMobile, billCustomerName, address);
                                break;
                            case 2:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab2, (grossTotal + ""), (grandTotal + ""), (grossTotal + ""), tab2Items, tab2Items.size(),
                                        totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, selectedPromoId,genderTab2);
                                printInvoice(tab2Items, customerPhoneTab2, billCustomerName, address);
                                break;
                            case 3:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab3, (grossTotal + ""), (grandTotal + ""), (grossTotal + ""), tab3Items, tab3Items.size(),
                                        totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, selectedPromoId,genderTab3);
                                printInvoice(tab3Items, customerPhoneTab3, billCustomerName, address);
                                break;
                            case 4:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab4, (grossTotal + ""), (grandTotal + ""), (grossTotal + ""), tab4Items, tab4Items.size(),
                                        totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, selectedPromoId,genderTab4);
                                printInvoice(tab4Items, customerPhoneTab4, billCustomerName, address);
                                break;
                            case 5:
                                new PosDataAccess().insertSaleDetailed(billNumber, billNumber, billCustomerName, customerPhoneTab5, (grossTotal + ""), (grandTotal + ""), (grossTotal + ""), tab5Items, tab5Items.size(),
                                        totalQuantity, discountAmount, subTotal, gstNo, cardNo, cardTotal, selectedPromoId,genderTab5);
                                printInvoice(tab5Items, customerPhoneTab5, billCustomerName, address);
                                break;
                        }
                    }
                }
                // Reached after a start submit or after a bill was sent to print; the early
                // returns above keep the dialog on screen.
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

    /**
     * Callback with the rows for the suggestion dropdowns. They are copied into a new list, which
     * the barcode and product-name dialogs read by clicked position.
     */
    @Override
    public void onItemsLoaded(ArrayList<Product2> items, String tag) {
        cartItems2 = new ArrayList<Product2>();
        cartItems2.addAll(items);

    }

    /**
     * Called from PrintTask.handleConnection after a successful connect. It swaps in the new
     * writer and socket that the next printInvoice uses, and devicename receives the printer host.
     */
    public void setSocketAndWriter(String name, Socket socket, String devicename, int mode, PrintWriter printerwriter)
    {
        this.deviceName = devicename;
        this.printWriter = printerwriter;
        this.socket = socket;
        Log.i("PrintWriter", ""+printWriter);
        Log.i("SocketOut", socket+"'");
    }

    /**
     * Asks whether a re-scanned product should get one more unit. Add removes the row at position,
     * updates product and puts it back at index 0 with netPrice = quantity × price; Don't Add
     * leaves the cart as it is. tvCancel carries the Add label and tvOk the Don't Add label, and
     * the clicks go to llAdd and llDontAdd.
     */
    public void showQuantityAddDialog(String message, ArrayList<Product2> list, Product2 product, int position, int type, Promo promo) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_quantityadd);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Alert!");

        TextView tvDesc = dialog.findViewById(R.id.tvDesc);
        tvDesc.setVisibility(View.VISIBLE);
        tvDesc.setText(message);

        TextView tvOk = dialog.findViewById(R.id.tvOk);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);

        LinearLayout llDontAdd = dialog.findViewById(R.id.llDontAdd);
        LinearLayout llAdd = dialog.findViewById(R.id.llAdd);
        LinearLayout llBottom = dialog.findViewById(R.id.llBottom);
        // The shared bottom bar is hidden; only the Add and Don't Add areas take clicks.
        llBottom.setVisibility(View.GONE);
        tvCancel.setText("Add");
        tvOk.setText("Don't Add");


        llAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // From scanItem, position is 0 and product is the row just inserted there, so this
                // removes the object and re-adds the same one.
                list.remove(position);
                if (product!=null) {
                    // A promo is applied only when its isBillPromo is "N"; for any other value, or
                    // no promo, the quantity just goes up by one.
                    if (promo != null && promo.isBillPromo.equalsIgnoreCase("N")) {
                        if (promo.buyGet.equalsIgnoreCase("Y")) {
                            // promo gives free items on top of the quantity
                            product.offerFlag = "Y";
                            product.quantity = product.quantity + promo.getQty;
                        } else if (promo.buyGet.equalsIgnoreCase("N")) {
                            // promo gives a flat ("Y") or percentage ("N") discount
                            product.offerFlag = "N";
                            double discount = 0.0;
                            double price;
                            // Worked example with mrp "200" and value "15": the flat case
                            // gives discount 15 and price 185; the percentage case gives discount
                            // 30 and price 170.
                            if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                                discount = StringUtils.toDouble(promo.value);
                                price = StringUtils.toDouble(product.mrp) - discount;
                            } else if (!promo.flatDiscount.equalsIgnoreCase("N")) {
                                // A flatDiscount other than "Y" or "N" leaves discount at 0.0
                                // and sets price to 0.0, so the line amount comes out as 0.
                                price = 0.0;
                            } else {
                                discount = StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.value) / 100.0);
                                price = StringUtils.toDouble(product.mrp) - discount;
                            }
                            product.price = "" + price;
                            product.discount = "" + discount;
                            // A price promo also adds one unit, like the no-promo branch below.
                            product.quantity++;
                        }
                        product.appliedPromoCode = promo.promoCode;
                        product.buyQuantity = promo.buyQty;
                        product.freeQuantity = promo.getQty;
                    } else {
                        product.quantity++;
                    }
                    // netPrice uses the new quantity and price: after the flat example above, 3
                    // units at price 185.0 give 555.0.
                    product.netPrice = "" + (product.quantity * StringUtils.toDouble(product.price));
                    list.add(0, product);
                }
                // Totals are recomputed first, then only the current tab's adapter is told to
                // redraw.
                refreshTabTotals();
                switch (currentTab)
                {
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

    /**
     * Lets the user choose between several products that share a scanned code. The search and
     * close controls are hidden, so picking a row or pressing back are the only ways out. A pick
     * goes through loadItemDetails unless the product has expired.
     */
    public void showProductSearchDialog(final ArrayList<Product2> list) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout llClose = dialog.findViewById(R.id.llClose);
        ListView productListView = dialog.findViewById(R.id.lvItemsSearch);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        LinearLayout llSearch = dialog.findViewById(R.id.llSearch);
        llSearch.setVisibility(View.GONE);
        ProductSelectAdapter productAdapter = new ProductSelectAdapter(this, list);
        productListView.setAdapter(productAdapter);
        final EditText searchInput = dialog.findViewById(R.id.etSearch);
        searchInput.setVisibility(View.GONE);
        llClose.setVisibility(View.GONE);
        searchInput.setHint(getResources().getString(R.string.text_searchproduct));
        tvTitle.setText(getResources().getString(R.string.text_selectproduct));
        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                dialog.dismiss();
            }
        });

        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Expired means today is on or after the product's expiryDate. The alert then has
                // only its negative OK button, which just dismisses, and the picker stays open for
                // another choice.
                if(!DateUtils.isOnOrAfter(DateUtils.currentDate(),list.get(position).expiryDate)) {
                    loadItemDetails(list.get(position));
                    dialog.dismiss();
                }else {
                    showAlert(BillingLatestActivity.this,"Alert!","This item is Expired.Please scan other","","OK","");
                }
            }
        });
        dialog.show();
    }

    /**
     * Confirms removal of the row at position in the given list. YES removes it, recomputes
     * totals, redraws the current tab's adapter and switches to the empty text once nothing is
     * left. The list and position come from the adapter row, so the list is the current tab's
     * cart.
     */
    public void showDeleteConfirmDialog(final ArrayList<Product2> list, final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lp.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvDesc = dialog.findViewById(R.id.tvDesc);
        tvTitle.setText("Alert!");
        tvDesc.setText("Are you sure,you want to delete this item?");
        TextView tvOk = dialog.findViewById(R.id.tvOk);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        tvCancel.setText("NO");
        tvOk.setText("YES");
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The row is removed before refreshTabTotals, so the new totals already leave it
                // out.
                list.remove(position);
                refreshTabTotals();
                switch (currentTab)
                {
                    case 1:
                        adapterTab1.notifyDataSetChanged();

                        if (list.size()==0){
                            listTab1.setVisibility(View.GONE);
                            emptyTab1.setVisibility(View.VISIBLE);

                        }else {
                            listTab1.setVisibility(View.VISIBLE);
                            emptyTab1.setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                        adapterTab2.notifyDataSetChanged();
                        if (list.size()==0){
                            listTab2.setVisibility(View.GONE);
                            emptyTab2.setVisibility(View.VISIBLE);

                        }else {
                            listTab2.setVisibility(View.VISIBLE);
                            emptyTab2.setVisibility(View.GONE);
                        }
                        break;
                    case 3:
                        adapterTab3.notifyDataSetChanged();
                        if (list.size()==0){
                            listTab3.setVisibility(View.GONE);
                            emptyTab3.setVisibility(View.VISIBLE);

                        }else {
                            listTab3.setVisibility(View.VISIBLE);
                            emptyTab3.setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        adapterTab4.notifyDataSetChanged();
                        if (list.size()==0){
                            listTab4.setVisibility(View.GONE);
                            emptyTab4.setVisibility(View.VISIBLE);

                        }else {
                            listTab4.setVisibility(View.VISIBLE);
                            emptyTab4.setVisibility(View.GONE);
                        }
                        break;
                    case 5:
                        adapterTab5.notifyDataSetChanged();
                        if (list.size()==0){
                            listTab5.setVisibility(View.GONE);
                            emptyTab5.setVisibility(View.VISIBLE);

                        }else {
                            listTab5.setVisibility(View.VISIBLE);
                            emptyTab5.setVisibility(View.GONE);
                        }
                        break;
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
     * Lets the user choose one of items. The chosen name is shown in textView, and its id is kept
     * as selectedPromoId.
     */
    public void showItemPickerDialog(final ArrayList<Promo> items, final TextView textView) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lp.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);
        // Unlike the other dialogs, this one can be closed by touching outside it, which leaves
        // selectedPromoId unchanged.
        dialog.setCanceledOnTouchOutside(true);
        LinearLayout llClose = dialog.findViewById(R.id.llClose);
        final ListView productListView = dialog.findViewById(R.id.lvItemsSearch);
        final TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        LinearLayout llSearch = dialog.findViewById(R.id.llSearch);
        llSearch.setVisibility(View.VISIBLE);
        SelectableProductAdapter productAdapter = new SelectableProductAdapter(this, items);
        productListView.setAdapter(productAdapter);
        final EditText searchInput = dialog.findViewById(R.id.etSearch);
        searchInput.setVisibility(View.GONE);
        searchInput.setHint(getResources().getString(R.string.text_searchproduct));
        tvTitle.setText(getResources().getString(R.string.text_selectproduct));
        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                dialog.dismiss();
            }
        });

        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pick is stored in selectedPromoId and selectedItemPosition, which Next in
                // showPromoDialog reads; the rows' selected flags are left unchanged.
                textView.setText(items.get(position).name);
                selectedPromoId = items.get(position).id;
                selectedItemPosition = position;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Prints a new bill from the cart rows. The header comes from STORE_NAME, STORE_ADDRESS, GSTIN
     * and PHONE, and the customer block uses the current date and time. Each row block is priced
     * from mrp, and the totals come from the fields subTotal, totalQuantity, discountAmount and
     * cardTotal. The result alert's OK runs PrintDone, which resets or closes the tab.
     */
    public void printInvoice(ArrayList<Product2> list, String customerPhone, String customerName, String customerAddress) {
        String message;
        final String title;
        final String recordAction;
        // With no connection, only the alert is shown. Its action is empty, so OK just dismisses
        // and the cart stays as it is.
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

            printTask.writeData(printerInit, printWriter);

            String body = "        " + settings.getString(Preferences.STORE_NAME, "").toUpperCase() + "\n";
            printTask.writeData(body, printWriter);

            body = settings.getString(Preferences.STORE_ADDRESS, "") + "\n\n";
            printTask.writeData(body, printWriter);

            // GSTIN is fitted to 16 characters, so the phone lands in the same column every time.
            body = "GSTIN: " + padOrTruncate(settings.getString(Preferences.GSTIN, ""), 16) + "     PH #" + settings.getString(Preferences.PHONE, "") + "\n\n";
            printTask.writeData(body, printWriter);

            printTask.writeData(nextLine, printWriter);

            body = "                    Invoice                    ";
            printTask.writeData(body, printWriter);
            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);

            // The customer name is fitted to 18 characters and the phone to 10. The bill number
            // comes from the customer dialog, and date and time from DateUtils.currentDate and
            // currentHourMinute, each fitted to 10.
            body = "Name:" + padOrTruncate(customerName, 18) + " Mobile:" + padOrTruncate(customerPhone, 10) + "\n" +
                    "Bill:" + padOrTruncate(billNumber, 18) + " Date  :" + padOrTruncate(DateUtils.currentDate(), 10) + "\n" +
                    "Add :" + padOrTruncate(customerAddress, 18) + " Time  :" + padOrTruncate(DateUtils.currentHourMinute(), 10) + "\n";
            printTask.writeData(body, printWriter);

            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);

            body = "      ITEM           HSN  QTY   RATE    AMOUNT\n";
            printTask.writeData(body, printWriter);

            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);

            // subTotal is a field, and this loop adds quantity × price for each row to whatever value it
            // already holds.
            for (int b = 0; b < list.size(); b++) {
                subTotal = subTotal + (list.get(b).quantity * toDouble(list.get(b).price));
                // A row gets the reduced amount and an extra Discount line only when discount is
                // non-empty and parses above zero. For example, quantity=2, mrp=50, discount=5 prints 100 − 10 =
                // 90.00.
                if (!list.get(b).discount.equalsIgnoreCase("") && toDouble(list.get(b).discount) > 0) {

                    body = padOrTruncate(list.get(b).name, 16) + "  " + padToSix(list.get(b).hsnCode) + " " + padToThree("" + list.get(b).quantity) + " " + padToEight(String.format("%.2f", toDouble(list.get(b).mrp))) + " " + padToEight(String.format("%.2f", ((list.get(b).quantity * toDouble(list.get(b).mrp)) - (list.get(b).quantity * toDouble(list.get(b).discount)))))
                            + "\n"
                            + "SGST    : " + padOrTruncate(list.get(b).sgst + "%", 5) + "   " + padOrTruncate("" + (toDouble(list.get(b).mrp) - (toDouble(list.get(b).mrp) * (toDouble(list.get(b).sgst) / 100))), 8) + "  " + padOrTruncate("" + String.format("%.2f", (toDouble(list.get(b).mrp) * (toDouble(list.get(b).sgst) / 100))), 8)
                            + "\n"
                            + "CGST    : " + padOrTruncate(list.get(b).cgst + "%", 5) + "   " + padOrTruncate("" + (toDouble(list.get(b).mrp) - (toDouble(list.get(b).mrp) * (toDouble(list.get(b).sgst) / 100))), 8) + "  " + padOrTruncate("" + String.format("%.2f", (toDouble(list.get(b).mrp) * (toDouble(list.get(b).cgst) / 100))), 8)
                            + "\n"
                            + "Discount: " + padOrTruncate(String.format("%.2f", toDouble(list.get(b).discount)), 5)
                            + "\n";


                } else {
                    // Rows with no positive discount print quantity × mrp with no Discount line. For example, quantity=3,
                    // mrp=20 prints 60.00.
                    body = padOrTruncate(list.get(b).name, 16) + "  " + padToSix(list.get(b).hsnCode) + " " + padToThree("" + list.get(b).quantity) + " " + padToEight(String.format("%.2f", toDouble(list.get(b).mrp))) + " " + padToEight(String.format("%.2f", (list.get(b).quantity * toDouble(list.get(b).mrp))))
                            + "\n"
                            + "SGST    : " + padOrTruncate(list.get(b).sgst + "%", 5) + "   " + padOrTruncate("" + (toDouble(list.get(b).mrp) - (toDouble(list.get(b).mrp) * (toDouble(list.get(b).sgst) / 100))), 8) + "  " + padOrTruncate("" + String.format("%.2f", (toDouble(list.get(b).mrp) * (toDouble(list.get(b).sgst) / 100))), 8)
                            + "\n"
                            + "CGST    : " + padOrTruncate(list.get(b).cgst + "%", 5) + "   " + padOrTruncate("" + (toDouble(list.get(b).mrp) - (toDouble(list.get(b).mrp) * (toDouble(list.get(b).sgst) / 100))), 8) + "  " + padOrTruncate("" + String.format("%.2f", (toDouble(list.get(b).mrp) * (toDouble(list.get(b).cgst) / 100))), 8)
                            + "\n";
                }


                printTask.writeData(body, printWriter);

            }

            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);

            // Tot Qty prints the totalQuantity field and Discount prints discountAmount, both as
            // left by the last refreshTabTotals rather than recounted from list.
            body = "Tot Items : " + padOrTruncate("" + list.size(), 5) + "       SubTotal :   " + String.format("%.2f", subTotal) + "\n"
                    + "Tot Qty   : " + padOrTruncate("" + totalQuantity, 5) + "       Discount :   " + String.format("%.2f", discountAmount) + "\n";
            printTask.writeData(body, printWriter);
            discount = (((subTotal / 100) * 18));
            printTask.writeData(nextLine, printWriter);
            // cardTotal is printed as Java's double text, for example 500.0, without two-place
            // formatting.
            body = "                Cash Given (Rs.) :   " + cardTotal + "\n";
            printTask.writeData(body, printWriter);
            // The total is subTotal less discountAmount: rows worth 130 with a discount of 10
            // print 120.00.
            body = "              TOTAL AMOUNT (Rs.) :   " + String.format("%.2f", subTotal - discountAmount) + "\n";
            printTask.writeData(body, printWriter);
            body = "User Name             : " + settings.getString(Preferences.USER_NAME, "") + "\n";
            printTask.writeData(body, printWriter);

            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);


            // The footer keys here are FOOTER_LINE_1 and FOOTER_LINE_2, not the FOOTER_LINE1 and
            // FOOTER_LINE2 used by the reprint path.
            body = settings.getString(Preferences.FOOTER_LINE_1, "") + "\n";
            printTask.writeData(body, printWriter);
            body = settings.getString(Preferences.FOOTER_LINE_2, "") + "\n\n\n\n";
            printTask.writeData(body, printWriter);


            body = "-----------------------------------------------\n";
            printTask.writeData(body, printWriter);
            message = printWriter.checkError() ? "Printer not connected." : "Records saved and Printing done successfully.";
            title = printWriter.checkError() ? "Alert!" : "Success!";
            // PrintDone is sent whenever printTask was non-null, so the alert's OK clears the tab
            // even when checkError reported a failure.
            recordAction = "PrintDone";
        }
        showAlert(BillingLatestActivity.this, title, message, "Ok", "", recordAction);
    }

    /**
     * Offers an item promo for p: Apply (llAdd) applies it and Cancel (llDontAdd) only closes. As
     * in showQuantityAddDialog, the Apply label sits on tvCancel and the Cancel label on tvOk.
     */
    public void showQuantityDialog(String message, final ArrayList<Product2> list, final Product2 p, final int itemIndex, final int type, final Promo promo) {
        final Dialog dialog = new Dialog(BillingLatestActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        dialog.setContentView(R.layout.dialog_quantityadd);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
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

        llBottom.setVisibility(View.GONE);

        cancel.setText("Apply");
        ok.setText("Cancel");

        llAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The promo changes p only when p and promo are both non-null and promo.isBillPromo equals
                // "N", ignoring case. The totals refresh below runs either way.
                if (p != null && promo != null && promo.isBillPromo.equalsIgnoreCase("N")) {
                    /*apply the promo to the selected product*/
                    if (promo.buyGet.equalsIgnoreCase("Y")) {
                        // When promo.buyGet is "Y", the promo adds promo.getQty to p.quantity and leaves the price
                        // fields unchanged.
                        p.offerFlag = "Y";
                        p.quantity += promo.getQty;
                    } else if (promo.buyGet.equalsIgnoreCase("N")) {
                        p.offerFlag = "N";
                        double disc = 0;
                        final double rate;
                        // When flatDiscount is "Y", value is a flat deduction: mrp=200, value=10 gives rate 190. When flatDiscount
                        // is "N", value is a percentage: mrp=200, value=10 gives disc 20 and rate 180.
                        if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                            disc = toDouble(promo.value);
                            rate = toDouble(p.mrp) - disc;
                        } else if (promo.flatDiscount.equalsIgnoreCase("N")) {
                            disc = toDouble(p.mrp) * (toDouble(promo.value) / 100);
                            rate = toDouble(p.mrp) - disc;
                        } else {
                            // For any other flatDiscount, rate is 0 and disc stays 0, so p.price becomes "0.0".
                            rate = 0;
                        }

                        // These fields are stored as Double.toString text, for example "180.0".
                        // p.netPrice is quantity × rate.
                        p.price = "" + rate;
                        p.discount = "" + disc;
                        p.netPrice = "" + (p.quantity * toDouble(p.price));
                    }

                    // buyQuantity and freeQuantity are stored for both kinds of promo; the
                    // adapters' plus and minus buttons use them when offerFlag is Y.
                    p.buyQuantity = promo.buyQty;
                    p.freeQuantity = promo.getQty;
                }
                // Totals and the current tab's adapter are refreshed even when nothing was
                // applied.
                refreshTabTotals();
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

    /**
     * Copies the bills for the bill-number dropdown; its click handler reads the bill number from
     * this list at the clicked position.
     */
    @Override
    public void onBillsLoaded(ArrayList<Bill> items, String apiName) {
        pendingPayments = new ArrayList<>();
        pendingPayments.addAll(items);

    }

    /**
     * Confirms adding or removing a tab. YES on add opens the first hidden tab among 2 to 5: it is
     * reset, counted and selected. YES on remove closes the current tab, if it is 2 to 5, and
     * clears its cart, then selects tab 1. With any other action YES only dismisses.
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
                    // Tabs are opened in order 2, 3, 4, 5, so after tab 3 is removed the next add
                    // reopens tab 3 even while tab 4 is open.
                    if (tvTab1.getVisibility() != View.GONE) {
                        // open the first hidden tab and select it
                        if (tvTab2.getVisibility() == View.GONE) {
                            // The tab is reset, counted, shown and selected in that order;
                            // selectTab then recomputes the totals from the new empty list.
                            resetTabContent(2);
                            tabCount++;
                            tvTab2.setVisibility(View.VISIBLE);
                            selectTab(2);
                        } else {
                            if (tvTab3.getVisibility() == View.GONE) {
                                resetTabContent(3);
                                tabCount++;
                                tvTab3.setVisibility(View.VISIBLE);
                                selectTab(3);
                            } else {
                                if (tvTab4.getVisibility() == View.GONE) {
                                    resetTabContent(4);
                                    tabCount++;
                                    tvTab4.setVisibility(View.VISIBLE);
                                    selectTab(4);
                                } else {
                                    if (tvTab5.getVisibility() == View.GONE) {
                                        resetTabContent(5);
                                        tabCount++;
                                        tvTab5.setVisibility(View.VISIBLE);
                                        selectTab(5);
                                    }
                                }
                            }
                        }
                        // The return keeps the tab just added selected instead of falling through
                        // to selectTab(1).
                        return;
                    } else {
                        // When tab 1's header is hidden, tab 1 is reset and shown, and tabCount
                        // starts again at 1.
                        resetTabContent(1);
                        tabCount = 1;
                        tvTab1.setVisibility(View.VISIBLE);
                    }


                } else if (action.equalsIgnoreCase("remove")) {

                    // Remove clears the tab's list and prompt flag but keeps its phone and gender.
                    // Tab 1 has no case here, and onClick never offers remove while tab 1 is
                    // current.
                    switch (currentTab) {
                        case 2:
                            tabCount--;
                            secondTabActive = false;
                            tab2Items.clear();
                            tvTab2.setVisibility(View.GONE);
                            tab2Container.setVisibility(View.GONE);
                            break;
                        case 3:
                            tabCount--;
                            tab3Saved = false;
                            tab3Items.clear();
                            tvTab3.setVisibility(View.GONE);
                            tab3Container.setVisibility(View.GONE);
                            break;
                        case 4:
                            tabCount--;
                            fourthTabActive = false;
                            tab4Items.clear();
                            tvTab4.setVisibility(View.GONE);
                            tab4Container.setVisibility(View.GONE);
                            break;
                        case 5:
                            tabCount--;
                            fifthTabActive = false;
                            tab5Items.clear();
                            tvTab5.setVisibility(View.GONE);
                            tab5Container.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    return;
                }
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

    /**
     * Collects hardware key presses, such as a scanner typing a code and then Enter, into
     * scannedCode, and runs lookupBarcode when Enter arrives. Every key-down appends
     * getUnicodeChar as a char; keys with no character append a zero char, which trim removes only
     * when it sits at either end.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i("Billing", "dispatchKeyEvent: " + event.toString());
            char pressedKey = (char) event.getUnicodeChar();
            scannedCode += pressedKey;
        }

        // The Enter key's own character is appended before this check, so it is trimmed off
        // before the lookup. The buffer is then emptied for the next scan.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            lookupBarcode(scannedCode.trim());
            scannedCode = "";
        }
        // The event still goes to super, so the focused view gets its normal key handling.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Right-aligns a code in six characters: 1234 becomes two spaces then 1234, and 12345678 is
     * cut to 123456. A null id throws.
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
     * Right-aligns text in three characters: 5 becomes two spaces then 5. Longer text is returned
     * whole, not cut.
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
     * Right-aligns text in eight characters for the RATE and AMOUNT columns: 12.50 gets three
     * leading spaces. Longer text is returned whole, not cut.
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
            try {
                if (progressDialog3 != null && progressDialog3.isShowing()) {
                    progressDialog3.setMessage(message);
                } else {
                    progressDialog3 = ProgressDialog.show(BillingLatestActivity.this, title, message);
                }
            } catch (Exception e) {
                // A failed show or update drops the reference, so the next run opens a new dialog.
                progressDialog3 = null;
            }
        }
    }

    /**
     * Builds the screen. It inflates the layout, binds every view, creates settings and the list
     * fields, starts the local reload, prompts for the first customer, and asks the server for
     * master data when online. It then wires the click listeners, sets up the USB printer driver
     * and finally attaches the layout. settings and the lists must exist before reloadAll and
     * showCustomerDialog, which read them.
     */
    @Override
    public void setupContent() {
        // headerLayout, headerArrowLayout, inflater and baseMiddleLayout are inherited; the shared
        // header is hidden and this layout's toolbar becomes the action bar.
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        contentView = (LinearLayout) inflater.inflate(R.layout.activity_dynamic_new, null);

        toolbar = (Toolbar) contentView.findViewById(R.id.app_bar);
        backLayout2 = (RelativeLayout) contentView.findViewById(R.id.rlBack);
        ivBack = (ImageView) contentView.findViewById(R.id.ivBack);
        setSupportActionBar(toolbar);// Setting toolbar as the ActionBar with setSupportActionBar() call

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar is used without a null check right after the toolbar was set as the
        // action bar.
        ab.setDisplayHomeAsUpEnabled(true);

        searchByBarcodeLayout = (LinearLayout) contentView.findViewById(R.id.llSearchbyBarcode);
        searchByProductLayout = (LinearLayout) contentView.findViewById(R.id.llSearchbyProduct);
        newTabLayout = (LinearLayout) contentView.findViewById(R.id.llNewTab);
        printLastReceiptLayout = (LinearLayout) contentView.findViewById(R.id.llPrintLstRcpt);
        cancelOrderLayout = (LinearLayout) contentView.findViewById(R.id.llCancelOrder);
        refundLayout = (LinearLayout) contentView.findViewById(R.id.llRefund);
        changePriceLayout = (LinearLayout) contentView.findViewById(R.id.llChangePrice);
        addCarryBagLayout = (LinearLayout) contentView.findViewById(R.id.llAddCarryBag);

        tvTab1 = (TextView) contentView.findViewById(R.id.tvTab1);
        tvTab2 = (TextView) contentView.findViewById(R.id.tvTab2);
        tvTab3 = (TextView) contentView.findViewById(R.id.tvTab3);
        tvTab4 = (TextView) contentView.findViewById(R.id.tvTab4);
        tvTab5 = (TextView) contentView.findViewById(R.id.tvTab5);

        tab1Container = (LinearLayout) contentView.findViewById(R.id.llBilling1);
        tab2Container = (LinearLayout) contentView.findViewById(R.id.llBilling2);
        tab3Container = (LinearLayout) contentView.findViewById(R.id.llBilling3);
        tab4Container = (LinearLayout) contentView.findViewById(R.id.llBilling4);
        tab5Container = (LinearLayout) contentView.findViewById(R.id.llBilling5);

        // Tab 1's views come from ids without a number, while tabs 2 to 5 use ids ending in the
        // tab number; each set is looked up inside its own container.
        tab1Title = (TextView) tab1Container.findViewById(R.id.tvBillerName);
        dateText = (TextView) tab1Container.findViewById(R.id.tvDateTime);
        subTotalText = (TextView) tab1Container.findViewById(R.id.tvTotal);
        emptyTab1 = (TextView) tab1Container.findViewById(R.id.tvNodata);
        itemCountText = (TextView) tab1Container.findViewById(R.id.tvTotalItems);
        qtyText = (TextView) tab1Container.findViewById(R.id.tvTotalQty);
        tvCheckOut1 = (TextView) tab1Container.findViewById(R.id.tvCheckOut);
        discountText = (TextView) tab1Container.findViewById(R.id.tvDiscount);
        listTab1 = (ListView) tab1Container.findViewById(R.id.lvItemsList);

        tvBillerName2 = (TextView) tab2Container.findViewById(R.id.tvBillerName2);
        tvDateTime2 = (TextView) tab2Container.findViewById(R.id.tvDateTime2);
        tab2TotalBillText = (TextView) tab2Container.findViewById(R.id.tvTotal2);
        emptyTab2 = (TextView) tab2Container.findViewById(R.id.tvNodata2);
        tab2ItemCountText = (TextView) tab2Container.findViewById(R.id.tvTotalItems2);
        tab2QtyText = (TextView) tab2Container.findViewById(R.id.tvTotalQty2);
        tvCheckOut2 = (TextView) tab2Container.findViewById(R.id.tvCheckOut2);
        tab2AmountText = (TextView) tab2Container.findViewById(R.id.tvDiscount2);
        listTab2 = (ListView) tab2Container.findViewById(R.id.lvItemsList2);

        tvBillerName3 = (TextView) tab3Container.findViewById(R.id.tvBillerName3);
        tvDateTime3 = (TextView) tab3Container.findViewById(R.id.tvDateTime3);
        tab3TotalBillText = (TextView) tab3Container.findViewById(R.id.tvTotal3);
        emptyTab3 = (TextView) tab3Container.findViewById(R.id.tvNodata3);
        tab3ItemCountText = (TextView) tab3Container.findViewById(R.id.tvTotalItems3);
        tab3QtyText = (TextView) tab3Container.findViewById(R.id.tvTotalQty3);
        tvCheckOut3 = (TextView) tab3Container.findViewById(R.id.tvCheckOut3);
        tab3AmountText = (TextView) tab3Container.findViewById(R.id.tvDiscount3);
        listTab3 = (ListView) tab3Container.findViewById(R.id.lvItemsList3);


        tvBillerName4 = (TextView) tab4Container.findViewById(R.id.tvBillerName4);
        tvDateTime4 = (TextView) tab4Container.findViewById(R.id.tvDateTime4);
        tab4TotalBillText = (TextView) tab4Container.findViewById(R.id.tvTotal4);
        emptyTab4 = (TextView) tab4Container.findViewById(R.id.tvNodata4);
        tab4ItemCountText = (TextView) tab4Container.findViewById(R.id.tvTotalItems4);
        // For tabs 4 and 5, the AmountText fields are bound to the quantity views and the
        // DiscountText fields to the discount views.
        tab4AmountText = (TextView) tab4Container.findViewById(R.id.tvTotalQty4);
        tvCheckOut4 = (TextView) tab4Container.findViewById(R.id.tvCheckOut4);
        tab4DiscountText = (TextView) tab4Container.findViewById(R.id.tvDiscount4);
        listTab4 = (ListView) tab4Container.findViewById(R.id.lvItemsList4);

        tvBillerName5 = (TextView) tab5Container.findViewById(R.id.tvBillerName5);
        tvDateTime5 = (TextView) tab5Container.findViewById(R.id.tvDateTime5);
        tab5TotalBillText = (TextView) tab5Container.findViewById(R.id.tvTotal5);
        emptyTab5 = (TextView) tab5Container.findViewById(R.id.tvNodata5);
        tab5ItemCountText = (TextView) tab5Container.findViewById(R.id.tvTotalItems5);
        tab5AmountText = (TextView) tab5Container.findViewById(R.id.tvTotalQty5);
        tvCheckOut5 = (TextView) tab5Container.findViewById(R.id.tvCheckOut5);
        tab5DiscountText = (TextView) tab5Container.findViewById(R.id.tvDiscount5);
        listTab5 = (ListView) tab5Container.findViewById(R.id.lvItemsList5);


        // settings is created after the views but before anything below that reads from it.
        settings = new Preferences(this);
        // These lists must exist before reloadAll, because it clears them first.
        cartItems = new ArrayList<Product2>();
        bills2 = new ArrayList<Bill>();
        cartLines = new ArrayList<>();
        billingHelper = new WebServiceClient(this, this);
        tab1Title.setText(settings.getString(Preferences.BILLER_NAME, ""));
        dateText.setText(DateUtils.currentDateTime());
        reloadAll();

        // On the first build initialized is false, so the tab 1 start prompt opens as soon as the
        // screen is ready.
        if (!initialized) {
            showCustomerDialog("start", "tab1");
        }

        // Master data is requested only when online; the reply arrives in onEvent as
        // WS_PROGRESS_MASTERS and is written to the local database there.
        if (NetworkUtil.isOnline(this)) {
            billingHelper.requestMasterData(settings.getString(Preferences.USER_ID, ""), settings.getString(Preferences.STATE_ID, ""), settings.getString(Preferences.COMPANY_ID, ""), settings.getString(Preferences.STORE_ID, ""), settings.getString(Preferences.TERMINAL_ID, ""));
        }


        searchByBarcodeLayout.setOnClickListener(this);
        searchByProductLayout.setOnClickListener(this);
        newTabLayout.setOnClickListener(this);
        printLastReceiptLayout.setOnClickListener(this);
        cancelOrderLayout.setOnClickListener(this);
        refundLayout.setOnClickListener(this);
        changePriceLayout.setOnClickListener(this);
        tvTab1.setOnClickListener(this);
        tvTab2.setOnClickListener(this);
        tvTab3.setOnClickListener(this);
        tvTab4.setOnClickListener(this);
        tvTab5.setOnClickListener(this);
        // tvCheckOut1 has the id tvCheckOut, which is the id onClick matches for tab 1's checkout.
        tvCheckOut1.setOnClickListener(this);
        tvCheckOut2.setOnClickListener(this);
        tvCheckOut3.setOnClickListener(this);
        tvCheckOut4.setOnClickListener(this);
        tvCheckOut5.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        addCarryBagLayout.setOnClickListener(this);
        backLayout2.setOnClickListener(this);

        // The USB driver is reset and set to normal mode, then given the alignment, print mode and
        // underline held in the three byte fields.
        printer = UsbPrintDriver.getInstance();
        printer.resetPrinter();
        printer.setNormalMode();
        printer.setAlignment(optionByte);
        printer.setPrintMode(modeByte);
        printer.setUnderline(statusByte);
        // The layout is attached last, after all views and listeners are in place.
        baseMiddleLayout.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Resolves a code to products on a worker thread and overlays stock and expiry from masters.
     * Back on the UI thread, one unexpired match goes to loadItemDetails and an expired one raises
     * an alert. Several matches open the picker, and none shows Invalid Barcode Scan. A null code
     * does nothing, and scannedCode is emptied once the result has been handled.
     */
    public void lookupBarcode(final String barcode) {
        if (barcode != null) {
            Thread thread = new Thread(new Runnable() {
                public void run() {

                    final ArrayList<Product2> list = new PosDataAccess().getProductByCode(barcode);
                    // Stock and expiry come with the master data this screen downloads on start.
                    for (int i = 0; masters != null && i < masters.items.size(); i++) {
                        // Every master item is compared with every match by id; a match copies
                        // stock and expiryDate, so the last master entry with that id wins.
                        for (Product2 product : list) {
                            if (product.id == masters.items.get(i).id) {
                                product.stock = masters.items.get(i).stock;
                                product.expiryDate = masters.items.get(i).expiryDate;
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {

                        public void run() {

                            if (list != null && list.size() > 0) {
                                if (list.size() == 1) {
                                    // isOnOrAfter(today, expiryDate) returning true means expired,
                                    // so a product that expires today is refused.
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
                            scannedCode = "";
                        }

                    });

                }
            });
            thread.start();
        }
    }

    /**
     * Reported by PrintTask when the connection fails or closing it fails. Setting printTask to
     * null makes the next print attempt show Printer not connected instead of writing.
     */
    public void onPrinterNotConnected(String message) {
        showAlert(this, "Alert!", "Please try again... Printer not connected.", "Ok", "", "");
        printTask = null;
    }

    /**
     * Reuses the customer details layout for manual barcode entry: every field except the
     * autocomplete and the two buttons is hidden, and the field accepts numbers only. Suggestions
     * come from cartItems filtered by barcode. Picking one puts its name in the field and its
     * barcode in scannedCode, and Submit looks that code up.
     */
    public void showBarcodeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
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
        this.barcodeSearchView = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);
        barcodeSearchView.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button printBill = (Button) dialog.findViewById(R.id.btnPrint);
        Button cdCancel = (Button) dialog.findViewById(R.id.btnCancel);
        cdCancel.setVisibility(View.VISIBLE);
        etCustomerPhone.setVisibility(View.GONE);
        cashTendered.setVisibility(View.GONE);
        billerName.setVisibility(View.GONE);
        tvOr.setVisibility(View.GONE);
        barcodeSearchView.setVisibility(View.VISIBLE);
        etCustomerName.setVisibility(View.GONE);
        etCustomerName.setHint("Enter Barcode");
        barcodeSearchView.setHint("Enter Barcode");
        tvHeader.setText("Please enter barcode");
        printBill.setText("Submit");
        // scannedCode is emptied when the dialog opens, so keys captured earlier by
        // dispatchKeyEvent cannot be submitted from here.
        scannedCode = "";
        final ProductFilterAdapter adapter = new ProductFilterAdapter(this, cartItems, this, "barcode");
        barcodeSearchView.setAdapter(adapter);
        barcodeSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
                // The clicked position indexes cartItems2, the list filled by onItemsLoaded, not
                // cartItems.
                barcodeSearchView.setText(cartItems2.get(pos).name);
                scannedCode = cartItems2.get(pos).barcode;
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        });
        barcodeSearchView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing filters the suggestions; text set by a completion is skipped so that it
                // does not filter again.
                if (barcodeSearchView.isPerformingCompletion()) {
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
                // Only picking a suggestion sets scannedCode. Text typed without a pick is ignored
                // and shows the toast instead.
                if (scannedCode.length() > 0) {
                    lookupBarcode(scannedCode);
                } else
                    Toast.makeText(BillingLatestActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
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

    /**
     * Works like showBarcodeDialog, but suggestions come from payments filtered by name and the
     * field keeps its normal text input. Submit still looks up the picked product's barcode.
     */
    public void showProductNameDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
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
        this.productSearchView = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);

        Button printBill = (Button) dialog.findViewById(R.id.btnPrint);
        Button cdCancel = (Button) dialog.findViewById(R.id.btnCancel);
        cdCancel.setVisibility(View.VISIBLE);
        etCustomerName.setVisibility(View.GONE);
        etCustomerPhone.setVisibility(View.GONE);
        cashTendered.setVisibility(View.GONE);
        billerName.setVisibility(View.GONE);
        productSearchView.setVisibility(View.VISIBLE);
        tvOr.setVisibility(View.GONE);
        etCustomerName.setHint("Enter Barcode");
        tvHeader.setText("Search by product name");
        printBill.setText("Submit");
        scannedCode = "";
        final ProductFilterAdapter adapter = new ProductFilterAdapter(this, payments, this, "name");
        this.productSearchView.setAdapter(adapter);
        this.productSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
                productSearchView.setText(cartItems2.get(pos).name);
                scannedCode = cartItems2.get(pos).barcode;
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        });
        productSearchView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (productSearchView.isPerformingCompletion()) {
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
                // As in the barcode dialog, only a picked suggestion fills scannedCode. Typed text
                // alone shows the toast.
                if (!scannedCode.equalsIgnoreCase(""))
                    lookupBarcode(scannedCode);
                else
                    Toast.makeText(BillingLatestActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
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

    /**
     * Runs on the UI thread. The dialog is dismissed if it is showing, and the field is set to
     * null either way, so the next showProgress opens a new dialog.
     */
    @Override
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progressDialog3 != null && progressDialog3.isShowing()) {
                        progressDialog3.dismiss();
                    }
                    progressDialog3 = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for confirmation with the Exit action while any of the five carts has rows; when all
     * are empty, back leaves as usual.
     */
    @Override
    public void onBackPressed() {
        if(tab1Items.size()>0 || tab2Items.size()>0 ||tab3Items.size()>0 || tab4Items.size()>0 ||tab5Items.size()>0){
            showAlert(this,getResources().getString(R.string.text_Alert),"Are you sure ,You want to Exit",getResources().getString(R.string.text_Yes),getResources().getString(R.string.text_No),"Exit");
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Routes clicks from the toolbar, the tab headers and the checkout buttons by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvTab1:
                selectTab(1);
                break;
            case R.id.tvTab2:
                selectTab(2);
                break;
            case R.id.tvTab3:
                selectTab(3);
                break;
            case R.id.tvTab4:
                selectTab(4);
                break;
            case R.id.tvTab5:
                selectTab(5);
                break;
            case R.id.llSearchbyBarcode:
                showBarcodeDialog();
                break;
            case R.id.llSearchbyProduct:
                showProductNameDialog();
                break;
            case R.id.ivBack:
                if(tab1Items.size()>0 || tab2Items.size()>0 ||tab3Items.size()>0 || tab4Items.size()>0 ||tab5Items.size()>0){
                    showAlert(this,getResources().getString(R.string.text_Alert),"Are you sure ,You want to Exit",getResources().getString(R.string.text_Yes),getResources().getString(R.string.text_No),"Exit");
                }else {
                    finish();
                }
                break;
            case R.id.llCancelOrder:
                // Removing is refused while tab 1 is current or only one tab is open, so tab 1
                // itself is never removed.
                if(tabCount==1 || currentTab==1) {
                    showAlert(this, getResources().getString(R.string.text_Alert), "You cannot delete first tab", "", getResources().getString(R.string.text_ok), "");
                } else {
                    showTabDialog("remove");
                }
                break;
            case R.id.llNewTab:
                // Adding is refused once five tabs are open.
                if(tabCount==5){
                    showAlert(this, getResources().getString(R.string.text_Alert), "You cannot add more than 5 tabs", "", getResources().getString(R.string.text_ok), "");
                }else{
                    showTabDialog("add");
                }
                break;
            case R.id.llAddCarryBag:
                showCarryBagDialog();
                break;
            case R.id.llRefund:

                break;
            case R.id.llChangePrice:

                break;
            case R.id.llPrintLstRcpt:
                showBillNumberDialog();
                break;
            // Checkout for tab 1. billLines is cleared, then the promos eligible at the current
            // billAmount are fetched on a worker thread, and the checks run back on the UI thread.
            // The cart must have rows and every row a non-zero quantity; then the promo dialog
            // opens if any promo applies, and otherwise the payment dialog.
            case R.id.tvCheckOut:

                billLines.clear();
                Thread billLinesThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // billLines is reassigned on the worker thread and read only inside the
                        // runnable posted to the UI thread after that.
                        billLines =  new PosDataAccess().getEligiblePromos(billAmount);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(tab1Items!=null && tab1Items.size()>0){

                                    boolean isQtyFilledForAllTab1Items = true;

                                    for(int i=0;i<tab1Items.size();i++){
                                        // A zero quantity in any row blocks the bill, and the
                                        // alert shows only an OK that dismisses.
                                        if(tab1Items.get(i).quantity==0){
                                            isQtyFilledForAllTab1Items = false;
                                            break;
                                        }
                                    }
                                    if(isQtyFilledForAllTab1Items) {
                                        if (billLines != null && billLines.size() > 0) {
                                            showPromoDialog();
                                        } else {
                                            showPaymentOptionsDialog();
                                        }
                                    } else {
                                        showAlert(BillingLatestActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlert(BillingLatestActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                });
                billLinesThread.start();

                break;
            // Same checkout on tab2Items. billAmount belongs to the current tab, which is tab 2,
            // since only the visible container's checkout can be tapped.
            case R.id.tvCheckOut2:
                billLines.clear();
                Thread billLinesThread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billLines =  new PosDataAccess().getEligiblePromos(billAmount);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tab2Items!=null && tab2Items.size()>0){

                                    boolean isQtyFilledForAllTab2Items = true;

                                    for(int i=0;i<tab2Items.size();i++){
                                        if(tab2Items.get(i).quantity==0){
                                            isQtyFilledForAllTab2Items = false;
                                            break;
                                        }
                                    }
                                    if(isQtyFilledForAllTab2Items) {
                                        if (billLines != null && billLines.size() > 0) {
                                            showPromoDialog();
                                        } else {
                                            showPaymentOptionsDialog();
                                        }
                                    } else {
                                        showAlert(BillingLatestActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlert(BillingLatestActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                });
                billLinesThread2.start();
                break;
            // Same checkout on tab3Items.
            case R.id.tvCheckOut3:
                billLines.clear();
                Thread billLinesThread3 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billLines =  new PosDataAccess().getEligiblePromos(billAmount);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tab3Items!=null && tab3Items.size()>0){

                                    boolean isQtyFilledForAllTab2Items = true;

                                    for(int i=0;i<tab3Items.size();i++){
                                        if(tab3Items.get(i).quantity==0){
                                            isQtyFilledForAllTab2Items = false;
                                            break;
                                        }
                                    }
                                    if(isQtyFilledForAllTab2Items) {
                                        if (billLines != null && billLines.size() > 0) {
                                            showPromoDialog();
                                        } else {
                                            showPaymentOptionsDialog();
                                        }
                                    } else {
                                        showAlert(BillingLatestActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlert(BillingLatestActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                });
                billLinesThread3.start();
                break;
            // Same checkout on tab4Items.
            case R.id.tvCheckOut4:
                billLines.clear();

                Thread billLinesThread4 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billLines =  new PosDataAccess().getEligiblePromos(billAmount);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tab4Items!=null && tab4Items.size()>0){

                                    boolean isQtyFilledForAllTab2Items = true;

                                    for(int i=0;i<tab4Items.size();i++){
                                        if(tab4Items.get(i).quantity==0){
                                            isQtyFilledForAllTab2Items = false;
                                            break;
                                        }
                                    }
                                    if(isQtyFilledForAllTab2Items) {
                                        if (billLines != null && billLines.size() > 0) {
                                            showPromoDialog();
                                        } else {
                                            showPaymentOptionsDialog();
                                        }
                                    } else {
                                        showAlert(BillingLatestActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlert(BillingLatestActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                });
                billLinesThread4.start();

                break;
            // Same checkout on tab5Items.
            case R.id.tvCheckOut5:
                billLines.clear();
                Thread billLinesThread5 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billLines =  new PosDataAccess().getEligiblePromos(billAmount);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tab5Items!=null && tab5Items.size()>0){

                                    boolean isQtyFilledForAllTab2Items = true;

                                    for(int i=0;i<tab5Items.size();i++){
                                        if(tab5Items.get(i).quantity==0){
                                            isQtyFilledForAllTab2Items = false;
                                            break;
                                        }
                                    }
                                    if(isQtyFilledForAllTab2Items) {
                                        if (billLines != null && billLines.size() > 0) {
                                            showPromoDialog();
                                        } else {
                                            showPaymentOptionsDialog();
                                        }
                                    } else {
                                        showAlert(BillingLatestActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlert(BillingLatestActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                });
                billLinesThread5.start();
                break;
        }
    }

    /**
     * Closes the printer socket through printTask when one exists; an exception while closing is
     * only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printTask != null) {
            try {
                printTask.closeSocket();
                printTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reprint dialog built on the coupon layout. The user types or picks a bill number, and Print
     * fetches that bill and prints it with printInvoice(Bill). Online, it starts a PrintTask and
     * asks the server, and the bill arrives in onEvent as WS_GET_BILLDETAILS. Offline, it reads
     * the sale from the local database and prints it at once.
     */
    public void showBillNumberDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_couponcodes);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ((settings.getInt(Preferences.SCREEN_WIDTH, 0)) / 2);
        lp.height = ((settings.getInt(Preferences.SCREEN_HEIGHT, 0)) / 2);
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button btnNext = (Button) dialog.findViewById(R.id.btnNext);
        final Button btnSkip = (Button) dialog.findViewById(R.id.btnSkip);
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.ivClose);
        ListView lvPromosList = (ListView) dialog
                .findViewById(R.id.lvPromosList);
        final TextView tvPromoName = (TextView) dialog
                .findViewById(R.id.tvPromoName);
        TextView tvHeadertext = (TextView) dialog.findViewById(R.id.tvHeadertext);
        LinearLayout llCouponCodes = (LinearLayout) dialog.findViewById(R.id.llCouponCodes);
        customerSearchView = (AutoCompleteTextView) dialog.findViewById(R.id.actBillNum);
        tvHeadertext.setText("Bill Number/Mobile Number");
        btnSkip.setVisibility(View.VISIBLE);
        btnNext.setText("Print");
        btnSkip.setText("View All");
        customerSearchView.setVisibility(View.VISIBLE);
        customerSearchView.setHint(R.string.searchbybillnum);
        // Suggestions come from the server bills with the local ones appended, or from the local
        // ones alone; with neither, the adapter field keeps its previous value.
        if(bills!=null && bills.size()>0){
            if(bills2!=null && bills2.size()>0){
                bills.addAll(bills2);
            }
            billSuggestionAdapter = new ProductSearchAdapter(this, bills, this, "name");}
        else if(bills2!=null && bills2.size()>0){

            billSuggestionAdapter = new ProductSearchAdapter(this, bills2, this, "name");
        }
        customerSearchView.setAdapter(billSuggestionAdapter);
        customerSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The picked bill number is read from pendingPayments at the clicked position.
                customerSearchView.setText(pendingPayments.get(position).billNumber);
            }
        });
        customerSearchView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (customerSearchView.isPerformingCompletion()) {
                    // On selection of a value the performCompletion() method
                    // will trigger onTextChanged so just ignore
                    return;
                }

                if (billSuggestionAdapter != null)
                    billSuggestionAdapter.getFilter().filter(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input shows an alert and keeps the dialog open.
                if(!customerSearchView.getText().toString().trim().equalsIgnoreCase("")){
                    if (NetworkUtil.isNetworkAvailable(BillingLatestActivity.this)) {
                        // The printer host is read again from Preferences each time, falling back
                        // to the last value held.
                        printerAddress = settings.getString(Preferences.PRINTER_IP, printerAddress);
                        if (printerAddress != null) {
                            printTask = new PrintTask(printerAddress, BillingLatestActivity.this);
                            printTask.setHost(printerAddress);
                            printTask.execute(new Void[0]);
                            Logger.logInfo("Printer", "Connected on " + printerAddress);

                        }
                        boolean nStatus = billingHelper.getBillDetails(settings.getString(Preferences.USER_ID, ""),
                                settings.getString(Preferences.STATE_ID, ""),
                                settings.getString(Preferences.OUTLET_ID, ""),
                                settings.getString(Preferences.DEVICE_ID, ""),
                                settings.getString(Preferences.COMPANY_ID, ""),
                                customerSearchView.getText().toString());
                        // The progress message appears only when getBillDetails reports the
                        // request as started.
                        if (nStatus) {
                            showProgress("Fetching Bill Details...");
                        }
                    }else{

                        // Offline, the lookup uses the trimmed text on the UI thread, and no
                        // PrintTask is started here. Printing therefore works only if an earlier
                        // connection is still set; otherwise printInvoice shows Printer not
                        // connected. A missing sale prints nothing.
                        Bill searchedBill = new PosDataAccess().getSaleByBillNo(customerSearchView.getText().toString().trim());

                        if (searchedBill != null) {
                            printInvoice(searchedBill);

                        }
                    }
                    dialog.dismiss();
                }else{
                    showAlert(BillingLatestActivity.this, "Alert!",
                            "Please enter bill number.", "Ok", "", "");
                }


            }
        });
        // This listener is replaced just below: the text was set to View All above, so the View
        // All handler is the one that stays.
        btnSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if(btnSkip.getText().toString().equalsIgnoreCase("View All")){
            btnSkip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // View All closes this dialog and opens ViewAllBillsActivity.
                    Intent intent=new Intent(BillingLatestActivity.this,ViewAllBillsActivity.class);
                    startActivity(intent);

                }
            });
        }
        dialog.show();
    }

    /**
     * Offers two carry bag sizes. Each choice closes the dialog and passes a fixed code to
     * lookupBarcode, so a bag goes into the cart the same way a scanned product does, with the
     * same stock, expiry and promo handling.
     */
    public void showCarryBagDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_carrybag);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (settings.getInt(Preferences.SCREEN_WIDTH,0) / 2);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);
        TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        LinearLayout llBigCarryBag = (LinearLayout) dialog.findViewById(R.id.llBigCarryBag);
        LinearLayout llSmallCarryBag = (LinearLayout) dialog.findViewById(R.id.llSmallCarryBag);
        LinearLayout llBottom = (LinearLayout) dialog
                .findViewById(R.id.llBottom);

        tvTitle.setText("Alert!");
        tvDesc.setTextColor(getResources().getColor(R.color.black));
        tvDesc.setText("Carry Bag Options");
        llBigCarryBag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                lookupBarcode("1000000000002");
            }
        });
        llSmallCarryBag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                lookupBarcode("1000000000001");
            }
        });
        tvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Recomputes the shared totals from the current tab's cart and writes them to that tab's
     * labels. For rows 2 × 50 (netPrice 100.0) and 1 × 30 (netPrice 30.0) with discountAmount 10,
     * it gives totalQuantity 3, grossTotal 130, billAmount 120 and grandTotal 130, and the label
     * reads Total Bill : 120.00. The other tabs' labels are left alone.
     */
    public void refreshTabTotals() {
        // grandTotal is reset before the switch; the other totals are reset inside each case.
        grandTotal = 0;
        switch (currentTab) {
            case 1:
                totalQuantity = 0;
                billAmount = 0;
                for (int i = 0; i < tab1Items.size(); i++) {
                    totalQuantity += tab1Items.get(i).quantity;
                    grandTotal += StringUtils
                            .toDouble(tab1Items.get(i).netPrice);
                    billAmount += (tab1Items.get(i).quantity * StringUtils
                            .toDouble(tab1Items.get(i).price));
                }
                // grossTotal keeps the undiscounted sum, and billAmount then becomes that sum
                // minus the one shared discountAmount.
                grossTotal = billAmount;
                billAmount = grossTotal - discountAmount;

                subTotalText.setText("Total Bill : "
                        + String.format("%.2f", billAmount));

                // The item count is the number of rows, not the number of units.
                itemCountText.setText("  " + tab1Items.size());
                qtyText.setText("  " + totalQuantity);

                discountText.setText("  "
                        + String.format("%.2f", discountAmount));

                break;
            case 2:
                totalQuantity = 0;
                billAmount = 0;
                for (int i = 0; i < tab2Items.size(); i++) {
                    totalQuantity += tab2Items.get(i).quantity;
                    grandTotal += StringUtils
                            .toDouble(tab2Items.get(i).netPrice);
                    billAmount += (tab2Items.get(i).quantity * StringUtils
                            .toDouble(tab2Items.get(i).price));
                }
                grossTotal = billAmount;
                billAmount = grossTotal - discountAmount;

                tab2TotalBillText.setText("Total Bill : "
                        + String.format("%.2f", billAmount));

                tab2ItemCountText.setText("  " + tab2Items.size());
                tab2QtyText.setText("  " + totalQuantity);
                tab2AmountText.setText("  " + String.format("%.2f",
                        discountAmount));
                break;
            case 3:
                totalQuantity = 0;
                billAmount = 0;
                for (int i = 0; i < tab3Items.size(); i++) {
                    totalQuantity += tab3Items.get(i).quantity;
                    grandTotal += StringUtils
                            .toDouble(tab3Items.get(i).netPrice);
                    billAmount += (tab3Items.get(i).quantity * StringUtils
                            .toDouble(tab3Items.get(i).price));
                }
                grossTotal = billAmount;
                billAmount = grossTotal - discountAmount;

                tab3TotalBillText.setText("Total Bill : "
                        + String.format("%.2f", billAmount));

                tab3ItemCountText.setText("  " + tab3Items.size());
                tab3QtyText.setText("  " + totalQuantity);
                tab3AmountText.setText("  " + String.format("%.2f",
                        discountAmount));
                break;
            case 4:
                totalQuantity = 0;
                billAmount = 0;
                for (int i = 0; i < tab4Items.size(); i++) {
                    totalQuantity += tab4Items.get(i).quantity;
                    grandTotal += StringUtils
                            .toDouble(tab4Items.get(i).netPrice);
                    billAmount += (tab4Items.get(i).quantity * StringUtils
                            .toDouble(tab4Items.get(i).price));
                }
                grossTotal = billAmount;
                billAmount = grossTotal - discountAmount;

                tab4TotalBillText.setText("Total Bill : "
                        + String.format("%.2f", billAmount));

                tab4ItemCountText.setText("  " + tab4Items.size());
                // Tab 4's unit count goes into tab4AmountText, which is bound to the quantity
                // view.
                tab4AmountText.setText("  " + totalQuantity);
                tab4DiscountText.setText("  " + String.format("%.2f",
                        discountAmount));
                break;
            case 5:
                totalQuantity = 0;
                billAmount = 0;
                for (int i = 0; i < tab5Items.size(); i++) {
                    totalQuantity += tab5Items.get(i).quantity;
                    grandTotal += StringUtils
                            .toDouble(tab5Items.get(i).netPrice);
                    billAmount += (tab5Items.get(i).quantity * StringUtils
                            .toDouble(tab5Items.get(i).price));
                }
                grossTotal = billAmount;
                billAmount = grossTotal - discountAmount;

                tab5TotalBillText.setText("Total Bill : "
                        + String.format("%.2f", billAmount));

                tab5ItemCountText.setText("  " + tab5Items.size());
                tab5AmountText.setText("  " + totalQuantity);
                tab5DiscountText.setText("  " + String.format("%.2f",
                        discountAmount));
                break;
        }
    }

    /**
     * Lets the user choose one eligible bill promo from billLines before payment. Tapping a row
     * marks it and records its id and position, and the promo name area opens showItemPickerDialog
     * as a second way to choose. Next applies the promo and opens payment, Skip opens payment with
     * no new discount, and the close icon clears the choice and ends checkout.
     */
    public void showPromoDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_couponcodes);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ((settings.getInt(Preferences.SCREEN_WIDTH, 0)) / 2);
        lp.height = ((settings.getInt(Preferences.SCREEN_HEIGHT, 0)) / 2);
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button btnNext = (Button) dialog.findViewById(R.id.btnNext);
        Button btnSkip = (Button) dialog.findViewById(R.id.btnSkip);
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.ivClose);
        ListView lvPromosList = (ListView) dialog
                .findViewById(R.id.lvPromosList);
        final TextView tvPromoName = (TextView) dialog
                .findViewById(R.id.tvPromoName);
        LinearLayout llCouponCodes = (LinearLayout) dialog.findViewById(R.id.llCouponCodes);
        // The choice is reset every time the dialog opens, so Next refuses until a promo is picked
        // again.
        selectedPromoId = 0;
        selectedItemPosition = 0;
        final SelectableProductAdapter promoAdapter = new SelectableProductAdapter(
                this, billLines);
        lvPromosList.setAdapter(promoAdapter);

        lvPromosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // Only the tapped row keeps selected set to true, and the adapter redraws to show
                // it.
                for (int index = 0; index < billLines.size(); index++) {
                    if (index == i) {
                        billLines.get(index).selected = true;
                        selectedPromoId = billLines.get(i).id;
                        selectedItemPosition = i;
                    } else {
                        billLines.get(index).selected = false;
                    }
                }
                promoAdapter.notifyDataSetChanged();
            }
        });
        llCouponCodes.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if(billLines.size()>0)
                    showItemPickerDialog(billLines,tvPromoName);
            }
        });
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing clears selectedPromoId but leaves any discountAmount from an earlier
                // Next in place.
                selectedPromoId = 0;
                dialog.dismiss();
            }
        });
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A promo only applies when billAmount is strictly above its eligMinAmount.
                // Otherwise Next still recalculates the totals and opens payment options, just
                // with no new discount.
                if (selectedPromoId > 0) {
                    if (billAmount > StringUtils.toDouble(billLines
                            .get(selectedItemPosition).eligMinAmount)) {
                        if (billLines.get(
                                selectedItemPosition).flatDiscount
                                .equalsIgnoreCase("Y")) {
                            // Flat promo: the discount is the fixed value, capped at
                            // maxDiscount. A flatDiscount other than "Y" or "N" leaves
                            // discountAmount unchanged.
                            discountAmount = StringUtils
                                    .toDouble(billLines.get(
                                            selectedItemPosition).value);
                            // Flat value capped at maxDiscount: value 100 with maxDiscount 75
                            // gives 75, and value 50 stays 50.
                            if (!(discountAmount <= StringUtils
                                    .toDouble(billLines.get(
                                            selectedItemPosition).maxDiscount))) {
                                discountAmount = StringUtils
                                        .toDouble(billLines
                                                .get(
                                                        selectedItemPosition).maxDiscount);
                            }
                            billAmount = billAmount - discountAmount;
                        } else if (billLines.get(
                                selectedItemPosition).flatDiscount
                                .equalsIgnoreCase("N")) {
                            // Percentage discount, capped at the promo's maximum
                            discountAmount = (billAmount * (StringUtils
                                    .toDouble(billLines
                                            .get(selectedItemPosition).value) / 100));
                            // Example: billAmount 1000, value 10 and maxDiscount 50 give 100,
                            // which is over the cap, so discountAmount becomes 50 and billAmount
                            // 950.
                            if (!(discountAmount <= StringUtils
                                    .toDouble(billLines
                                            .get(selectedItemPosition).maxDiscount))) {
                                discountAmount = StringUtils
                                        .toDouble(billLines
                                                .get(
                                                        selectedItemPosition).maxDiscount);
                            }
                            billAmount = billAmount - discountAmount;
                        }
                    }
                    // refreshTabTotals recomputes billAmount from the cart as gross minus
                    // discountAmount, so the payment dialog sees that figure; when discountAmount
                    // started at 0, it matches the subtraction above.
                    refreshTabTotals();
                    showPaymentOptionsDialog();
                    dialog.dismiss();
                } else {
                    Toast.makeText(
                            BillingLatestActivity.this,
                            "Please select a promo code to proceed further",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showPaymentOptionsDialog();
            }
        });
        dialog.show();
    }

    /**
     * Opens a plain TCP connection to the printer host on a fixed port in the background and hands
     * the socket and writer to the activity on the UI thread. A failed connect ends in
     * onPrinterNotConnected, which sets printTask to null. Print calls made before onPostExecute
     * use whatever printWriter held before.
     */
    public class PrintTask extends AsyncTask {
        String errorMessage = "";
        private Context context;
        public Socket socket = null;
        private PrintWriter writer = null;
        private BufferedReader reader = null;
        private String host = null;
        /**
         * The port is fixed; the constructor and setHost both set it to 9100.
         */
        private int port = 9100;
        public boolean connected = false;
        public boolean succeeded = true;

        public PrintTask(String printerAddress, Context context) {
            this.host = printerAddress;
            this.port = 9100;
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns 1 after closing a connected socket, and 0 when there was none or closing failed;
         * a failure is reported through onPrinterNotConnected.
         */
        public int closeSocket() {
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                    while (!socket.isClosed()) {}
                    return 1;
                } catch (IOException e) {
                    onPrinterNotConnected(errorMessage);
                    return 0;
                }
            }
            return 0;
        }

        /**
         * Runs on the background thread. On UnknownHostException or IOException the socket field
         * keeps its previous value, null for a new task, and errorMessage holds the exception
         * text.
         */
        protected Socket connectSocket(Void... voids) {
            try {
                socket = new Socket(host, port);
                Log.i("SocketConnection", socket + "");

                // The writer wraps the socket's output stream without auto-flush; the checkError
                // calls in the print methods are what flush it.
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

        public void setHost(String hostIpAddress) {
            this.host = hostIpAddress;
            this.port = 9100;
        }

        public void writeData(String s, PrintWriter writer) {
            if (s != null) {
                // Android refuses socket use on the UI thread.
                NetworkUtil.sendOffMainThread(s, writer);
            }
        }

        /**
         * Runs on the UI thread from onPostExecute. A non-null socket means success and the
         * activity takes over the writer; a null socket or any exception is reported as not
         * connected.
         */
        protected void handleConnection(Socket socket) {
            try {
                if (socket != null) {
                    // The task's own socket field and writer are passed together with the host,
                    // and the port fills the mode argument.
                    setSocketAndWriter(errorMessage, this.socket, host, port, writer);
                } else {
                    onPrinterNotConnected(errorMessage);
                }
            } catch (Exception e) {
                onPrinterNotConnected(errorMessage);
            }
        }

        /**
         * The params array is cast to Void[]; the print paths call execute with an empty Void
         * array.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return connectSocket((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleConnection((Socket) result);
        }
    }

    /**
     * Method to view payment popup
     */
    public void showPaymentOptionsDialog() {

        // Payment step of checkout. The payment modes load from the local database on a worker
        // thread, and the listeners are attached once they arrive, so the dialog first shows with
        // Submit hidden. Submit works in two clicks: the first checks the cash amount or
        // transaction number and turns the button into Print Bill. The second starts a PrintTask
        // and opens the end-of-bill customer dialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_payment_optons);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        int width = settings.getInt(Preferences.SCREEN_WIDTH, 0);
        int height = settings.getInt(Preferences.SCREEN_HEIGHT, 0);
        lp.width = width / 2;
        lp.height = height / 2;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final EditText cashReceivedEditText = (EditText) dialog.findViewById(R.id.etCashReceived);
        final EditText transactionNumEditText = (EditText) dialog.findViewById(R.id.etTransactionNum);
        final TextView billAmountTextView = (TextView) dialog.findViewById(R.id.tvBillAmount);
        final TextView balanceAmountTextView = (TextView) dialog.findViewById(R.id.tvBalanceAmount);
        final TextView cashGivenTextView = (TextView) dialog.findViewById(R.id.tvCashGiven);
        final TextView headertext = (TextView) dialog.findViewById(R.id.tvHeadertext);
        final LinearLayout cashLayout = (LinearLayout) dialog.findViewById(R.id.llCash);
        final LinearLayout creditCardLayout = (LinearLayout) dialog.findViewById(R.id.llCreditCard);
        final LinearLayout debitCardLayout = (LinearLayout) dialog.findViewById(R.id.lldebitCard);
        final LinearLayout paytmLayout = (LinearLayout) dialog.findViewById(R.id.llPatym);
        final LinearLayout cashOptionLayout = (LinearLayout) dialog.findViewById(R.id.llCashOption);
        final LinearLayout billAmountLayout = (LinearLayout) dialog.findViewById(R.id.llBillAmount);
        final LinearLayout balanceAmountLayout = (LinearLayout) dialog.findViewById(R.id.llBalanceAmount);
        final LinearLayout cashGivenLayout = (LinearLayout) dialog.findViewById(R.id.llCashGiven);
        final LinearLayout enterCashLayout = (LinearLayout) dialog.findViewById(R.id.llEnterCash);
        final LinearLayout enterTransNoLayout = (LinearLayout) dialog.findViewById(R.id.llEnterTransNo);
        final LinearLayout paymentOptionsLayout = (LinearLayout) dialog.findViewById(R.id.llPaymentOptions);
        final ListView paymentOptionsList = (ListView) dialog.findViewById(R.id.lvPaymentOptns);
        final ImageView closeImage = (ImageView) dialog.findViewById(R.id.ivClose);
        final Button submitButton = (Button) dialog.findViewById(R.id.btnSubmit);
        final Button backButton = (Button) dialog.findViewById(R.id.btnBack);



        submitButton.setText("Submit");
        submitButton.setVisibility(View.GONE);

        // The amount shown is billAmount when the dialog opens, after any promo from
        // showPromoDialog.
        billAmountTextView.setText( ""+ String.format("%.2f", billAmount));


        //*************** close icon of payment popup: reset and dismiss ********************//
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing drops the promo: selectedPromoId and discountAmount go back to 0, and
                // the totals are recomputed without the discount.
                selectedPromoId = 0;
                discountAmount = 0;
                refreshTabTotals();
                dialog.dismiss();
            }
        });


        /**
         * running the thread to fetch the payment options
         * **/
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // cartLines is reassigned here, and its adapter is built on the UI thread right
                // after, so taps index the same list the adapter shows.
                cartLines = new PosDataAccess().getPaymentModes();
                BillingLatestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final CheckableProductAdapter paymentAdapter;
                        paymentAdapter = new CheckableProductAdapter(BillingLatestActivity.this, cartLines);
                        paymentOptionsList.setAdapter(paymentAdapter);

                        paymentOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
                                for (int i = 0; i < cartLines.size(); i++) {
                                    if (i == pos) {
                                        // lowStock serves as the checked flag of a payment row:
                                        // true for the tapped row and false for all others.
                                        cartLines.get(i).lowStock = true;
                                        selectedPaymentId = cartLines.get(pos).stockId;

                                        // The payment code decides the next screen: CASH asks for
                                        // the amount received, while CC, DC and PTM ask for a
                                        // transaction number.
                                        gstNo = cartLines.get(pos).batchNo;
                                        if (gstNo.equalsIgnoreCase("CASH")) {
                                            cashSelected = true;
                                            creditCardSelected = false;
                                            debitCardSelected = false;
                                            paytmSelected = false;
                                            paymentOptionsLayout.setVisibility(View.GONE);
                                            cashOptionLayout.setVisibility(View.VISIBLE);
                                            enterCashLayout.setVisibility(View.VISIBLE);
                                            enterTransNoLayout.setVisibility(View.GONE);
                                        } else if (gstNo.equalsIgnoreCase("CC") || gstNo.equalsIgnoreCase("DC") || gstNo.equalsIgnoreCase("PTM")) {
                                            if (gstNo.equalsIgnoreCase("CC")){
                                                cashSelected = false;
                                                creditCardSelected = true;
                                                debitCardSelected = false;
                                                paytmSelected = false;
                                            }else if (gstNo.equalsIgnoreCase("DC")) {
                                                cashSelected = false;
                                                creditCardSelected = false;
                                                debitCardSelected = true;
                                                paytmSelected = false;
                                            }else if (gstNo.equalsIgnoreCase("PTM")){
                                                cashSelected = false;
                                                creditCardSelected = false;
                                                debitCardSelected = false;
                                                paytmSelected = true;
                                            }
                                            paymentOptionsLayout.setVisibility(View.GONE);
                                            cashOptionLayout.setVisibility(View.VISIBLE);
                                            enterCashLayout.setVisibility(View.GONE);
                                            enterTransNoLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            // unknown payment code: leave the popup layout as it is
                                            continue;
                                        }
                                        // Both known kinds of code end here: the list is hidden
                                        // and Back and Submit appear.
                                        billAmountLayout.setVisibility(View.VISIBLE);
                                        balanceAmountLayout.setVisibility(View.GONE);
                                        cashGivenLayout.setVisibility(View.GONE);
                                        paymentOptionsList.setVisibility(View.GONE);
                                        backButton.setVisibility(View.VISIBLE);
                                        submitButton.setVisibility(View.VISIBLE);
                                    } else
                                        cartLines.get(i).lowStock = false;
                                }
                                paymentAdapter.notifyDataSetChanged();
                            }
                        });

                        /**
                         * Method to select cash mode of payment
                         * **/

                        cashLayout.setOnClickListener(new View.OnClickListener() {
                            // The fixed mode buttons set the same flags and layouts as the list
                            // rows, without touching gstNo or selectedPaymentId.
                            @Override
                            public void onClick(View view) {
                                cashSelected = true;
                                creditCardSelected = false;
                                debitCardSelected = false;
                                paytmSelected = false;

                                paymentOptionsLayout.setVisibility(View.GONE);
                                cashOptionLayout.setVisibility(View.VISIBLE);
                                enterCashLayout.setVisibility(View.VISIBLE);
                                enterTransNoLayout.setVisibility(View.GONE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                            }
                        });

                        /**
                         * Method to select Credit Card mode of payment
                         * **/
                        creditCardLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cashSelected = false;
                                creditCardSelected = true;
                                debitCardSelected = false;
                                paytmSelected = false;

                                paymentOptionsLayout.setVisibility(View.GONE);
                                cashOptionLayout.setVisibility(View.VISIBLE);
                                enterCashLayout.setVisibility(View.GONE);
                                enterTransNoLayout.setVisibility(View.VISIBLE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                            }
                        });

                        /**
                         * Method to select Debit Card mode of payment
                         * **/
                        debitCardLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cashSelected = false;
                                creditCardSelected = false;
                                debitCardSelected = true;
                                paytmSelected = false;

                                paymentOptionsLayout.setVisibility(View.GONE);
                                cashOptionLayout.setVisibility(View.VISIBLE);
                                enterCashLayout.setVisibility(View.GONE);
                                enterTransNoLayout.setVisibility(View.VISIBLE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                            }
                        });

                        /**
                         * Method to select Paytm mode of payment
                         * **/
                        paytmLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cashSelected = false;
                                creditCardSelected = false;
                                debitCardSelected = false;
                                paytmSelected = true;

                                paymentOptionsLayout.setVisibility(View.GONE);
                                cashOptionLayout.setVisibility(View.VISIBLE);
                                enterCashLayout.setVisibility(View.GONE);
                                enterTransNoLayout.setVisibility(View.VISIBLE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                            }
                        });

                        /**
                         * Method for back button
                         * **/

                        backButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Back returns to the list, clears the chosen mode and empties
                                // both inputs, so Submit has to validate again.
                                cashSelected = false;
                                creditCardSelected = false;
                                debitCardSelected = false;
                                paytmSelected = false;

                                paymentOptionsLayout.setVisibility(View.VISIBLE);
                                paymentOptionsList.setVisibility(View.VISIBLE);
                                cashOptionLayout.setVisibility(View.GONE);
                                enterCashLayout.setVisibility(View.GONE);
                                enterTransNoLayout.setVisibility(View.GONE);
                                billAmountLayout.setVisibility(View.VISIBLE);
                                balanceAmountLayout.setVisibility(View.GONE);
                                cashGivenLayout.setVisibility(View.GONE);
                                backButton.setVisibility(View.GONE);
                                submitButton.setVisibility(View.GONE);
                                cashReceivedEditText.setText("");
                                transactionNumEditText.setText("");
                            }
                        });

                        /***
                         * Method for the submit / print bill button
                         */
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Submit does nothing until a mode is chosen, and the button text
                                // tells which of its two steps is due.
                                if (cashSelected || creditCardSelected || debitCardSelected || paytmSelected ) {
                                    if (submitButton.getText().toString().equalsIgnoreCase("Print Bill")) {
                                        // Second step: the printer host is read, a PrintTask
                                        // starts connecting in the background, and the end-of-bill
                                        // customer dialog opens; the print itself happens later,
                                        // from that dialog.
                                        printerAddress = settings.getString(Preferences.PRINTER_IP, printerAddress);
                                        if (printerAddress != null) {
                                            printTask = new PrintTask(printerAddress, BillingLatestActivity.this);

                                            printTask.setHost(printerAddress);

                                            printTask.execute(new Void[0]);

                                            Logger.logInfo("Printer", "Connected on " + printerAddress);
                                        }
                                        showCustomerDialog("end","");
                                        dialog.dismiss();
                                    } else {
                                        if (cashSelected) {
                                            if (cashReceivedEditText.getText().toString().equalsIgnoreCase("")) {
                                                Toast.makeText(BillingLatestActivity.this, "Please enter amount received", Toast.LENGTH_SHORT).show();

                                            } else {
                                                // First step for cash: the amount received must
                                                // cover billAmount. With billAmount 480, receiving
                                                // 500 gives a balance of 20.00 and switches the
                                                // button to Print Bill; 450 gives -30, a toast, and
                                                // the button stays Submit.
                                                cardTotal = StringUtils.toDouble(cashReceivedEditText.getText().toString().trim());
                                                balanceAmount = StringUtils.toDouble(cashReceivedEditText.getText().toString().trim() ) -  billAmount;
                                                if (balanceAmount >= 0.0) {
                                                    submitButton.setText("Print Bill");
                                                    backButton.setVisibility(View.GONE);
                                                    cashLayout.setVisibility(View.GONE);
                                                    cashOptionLayout.setVisibility(View.VISIBLE);
                                                    billAmountLayout.setVisibility(View.VISIBLE);
                                                    balanceAmountLayout.setVisibility(View.VISIBLE);
                                                    cashGivenLayout.setVisibility(View.VISIBLE);
                                                    cashGivenTextView.setText("" + cashReceivedEditText.getText().toString());
                                                    enterCashLayout.setVisibility(View.GONE);
                                                    enterTransNoLayout.setVisibility(View.GONE);
                                                    balanceAmountTextView.setText("" + String.format("%.2f", balanceAmount));

                                                } else {
                                                    submitButton.setText("Submit");
                                                    Toast.makeText(BillingLatestActivity.this, "Please enter amount greater than bill amount", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } else if (creditCardSelected || debitCardSelected  || paytmSelected) {
                                            if (transactionNumEditText.getText().toString().equalsIgnoreCase("")) {
                                                Toast.makeText(BillingLatestActivity.this, "Please enter transaction number", Toast.LENGTH_SHORT).show();

                                            } else {

                                                // First step for card or Paytm: any non-empty
                                                // transaction number is accepted and stored in
                                                // cardNo, and cardTotal is left as it was.
                                                cardNo = transactionNumEditText.getText().toString();
                                                submitButton.setText("Print Bill");

                                                backButton.setVisibility(View.GONE);
                                                cashLayout.setVisibility(View.GONE);
                                                cashOptionLayout.setVisibility(View.VISIBLE);
                                                billAmountLayout.setVisibility(View.VISIBLE);
                                                balanceAmountLayout.setVisibility(View.GONE);
                                                cashGivenLayout.setVisibility(View.GONE);
                                                enterCashLayout.setVisibility(View.GONE);
                                                enterTransNoLayout.setVisibility(View.GONE);
                                                // Here the bill amount is shown as plain double
                                                // text, for example 480.0.
                                                billAmountTextView.setText("" + billAmount);
                                            }
                                        }
                                    }
                                } else {
                                    Toast.makeText(BillingLatestActivity.this, "Please select any of the payment options", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
        thread.start();
        dialog.show();
    }

    /**
     * Tells every tab's existing adapter to redraw; adapters that have not been built yet are
     * skipped.
     */
    public void refreshAdapters() {
        if (adapterTab1 != null) adapterTab1.notifyDataSetChanged();
        if (adapterTab2 != null) adapterTab2.notifyDataSetChanged();
        if (adapterTab3 != null) adapterTab3.notifyDataSetChanged();
        if (adapterTab4 != null) adapterTab4.notifyDataSetChanged();
        if (adapterTab5 != null) adapterTab5.notifyDataSetChanged();
    }

    /**
     * Row adapter for tab 5. Each row shows the product's fields and handles delete, plus and
     * minus. Plus and minus write quantity and netPrice straight into the Product2 in the cart and
     * then call refreshTabTotals. listener holds the Promo of the scan that built the adapter and
     * is only passed on to showQuantityDialog.
     */
    public class CartItemAdapter extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;
        private Promo listener;

        public CartItemAdapter(Context context, ArrayList<Product2> items, Promo billingListener) {
            listener = billingListener;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            try {
                return items.size();
            } catch (Exception e) {
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position is its own view type, so a recycled view only comes back to the row it was
         * built for, and the tint and listeners set in getView stay with that row.
         */
        @Override
        public int getViewTypeCount() {

            return getCount();
        }

        @Override
        public int getItemViewType(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                view = inflater.inflate(R.layout.listitem_products, parent, false);
            }

            // Row 0 holds the latest scan and is tinted; the other rows keep the layout's
            // background.
            if (position == 0) {
                view.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }

            final ImageView deleteButton = (ImageView) view.findViewById(R.id.ivDelete);

            final ImageView plusButton = (ImageView) view.findViewById(R.id.ivPlus);
            final ImageView minusButton = (ImageView) view.findViewById(R.id.ivMinus);
            TextView itemNameTv = (TextView) view.findViewById(R.id.tvItemName);
            final TextView qtyTv = (TextView) view.findViewById(R.id.tvQty);
            final EditText qtyEt = (EditText) view.findViewById(R.id.etQuantity);
            TextView priceTv = (TextView) view.findViewById(R.id.tvPrice);
            TextView hsnCodeTv = (TextView) view.findViewById(R.id.tvHsnCode);
            TextView cGstTv = (TextView) view.findViewById(R.id.tvCGst);
            TextView sGstTv = (TextView) view.findViewById(R.id.tvSGst);
            TextView mrpTv = (TextView) view.findViewById(R.id.tvMrp);
            TextView discountTv = (TextView) view.findViewById(R.id.tvDiscount);
            TextView codeTv = (TextView) view.findViewById(R.id.tvCode);
            TextView batchNumTv = (TextView) view.findViewById(R.id.tvBatchNum);
            final TextView netPriceTv = (TextView) view.findViewById(R.id.tvNetPrice);

            try {
                final Product2 product2 = items.get(position);
                itemNameTv.setText(product2.name);
                priceTv.setText(product2.price);
                qtyTv.setText("" + product2.quantity);
                qtyEt.setText("" + product2.quantity);
                hsnCodeTv.setText(product2.hsnCode);
                cGstTv.setText(product2.cgst);
                sGstTv.setText(product2.sgst);
                mrpTv.setText(product2.mrp);
                discountTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.discount)));
                codeTv.setText(product2.barcode);
                batchNumTv.setText(product2.batchNo);
                netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.netPrice)));

                deleteButton.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // Removal goes through the confirm dialog with this adapter's list and the
                        // position captured when the row was bound.
                        showDeleteConfirmDialog(items, position);
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Items with an offer step by a whole offer bundle, or prompt to apply the offer.

                        if (product2.offerFlag.equalsIgnoreCase("Y")) {
                            // When quantity equals position + 1 the dialog is shown and quantity and netPrice are left
                            // unchanged; the redraw and refreshTabTotals below still run. A null offerFlag
                            // throws before either branch is chosen.
                            if (product2.quantity == position + 1) {
                                String offerInfo = "Buy " + product2.buyQuantity + " get " + product2.freeQuantity + " offer on this product." +
                                        "Do you want to avail it?";
                                showQuantityDialog(offerInfo, items, product2, 0, product2.buyQuantity, listener);
                            } else {
                                // The step reads the number back from qtyTv rather than from quantity, so
                                // text that is not a plain integer throws NumberFormatException
                                // here, outside the try in getView. With buyQuantity 2, freeQuantity 1 and qtyTv
                                // showing 3, quantity becomes 6.
                                product2.quantity = Integer.parseInt(qtyTv.getText().toString()) + (product2.buyQuantity + product2.freeQuantity);
                                // Integer division runs before the multiply, so netPrice is price times the
                                // count of whole buyQuantity + freeQuantity groups in quantity. With quantity 6, buyQuantity 2, freeQuantity 1 and price 10: 6
                                // / 3 = 2 and netPrice is "20.0"; quantity 7 also gives "20.0". A buyQuantity + freeQuantity of 0
                                // throws ArithmeticException.
                                product2.netPrice = "" + product2.quantity / (product2.buyQuantity + product2.freeQuantity) * StringUtils.toDouble(product2.price);
                            }
                        } else {
                            // Plain rows step up by one from the number shown in qtyTv.
                            product2.quantity = Integer.parseInt(qtyTv.getText().toString()) + 1;
                            // netPrice is built by string concatenation of quantity times price, so it holds
                            // Double's own text such as "30.0"; it is parsed back and cut to two
                            // places only for display.
                            product2.netPrice = "" + product2.quantity * StringUtils.toDouble(product2.price);
                        }
                        qtyTv.setText("" + product2.quantity);
                        netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.netPrice)));
                        refreshTabTotals();

                    }
                });

                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The step only happens while the shown number is above 1; at 1 or below
                        // nothing changes, but totals are still refreshed. For an offer item the
                        // drop is a whole buyQuantity + freeQuantity group, so 3 with buyQuantity 2 and freeQuantity 1 goes to 0.
                        if (Integer.parseInt(qtyTv.getText().toString()) > 1) {
                            if (product2.offerFlag.equalsIgnoreCase("Y")) {
                                product2.quantity = Integer.parseInt(qtyTv.getText().toString()) - (product2.buyQuantity + product2.freeQuantity);
                                // Same group rule as the plus step: quantity 6 with buyQuantity 2 and freeQuantity 1 drops to
                                // 3, and netPrice becomes one group's price.
                                product2.netPrice = "" + product2.quantity / (product2.buyQuantity + product2.freeQuantity) * StringUtils.toDouble(product2.price);
                            } else {
                                product2.quantity = Integer.parseInt(qtyTv.getText().toString()) - 1;
                                product2.netPrice = "" + product2.quantity * StringUtils.toDouble(product2.price);
                            }
                            qtyTv.setText("" + product2.quantity);
                            netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.netPrice)));
                        }
                        refreshTabTotals();
                    }
                });
                qtyEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            } catch (
                    Exception e) {
                // An exception while binding is logged, and the row is returned as far as it was
                // filled.
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Row adapter for tab 4, with the same row behaviour as CartItemAdapter.
     */
    public class CartItemAdapterV2 extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;
        private Promo listener;

        public CartItemAdapterV2(Context context, ArrayList<Product2> items, Promo billingListener) {
            listener = billingListener;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            try {
                return items.size();
            } catch (Exception e) {
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One view type per position, as in CartItemAdapter, so views are never reused across
         * rows.
         */
        @Override
        public int getViewTypeCount() {

            return getCount();
        }

        @Override
        public int getItemViewType(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                view = inflater.inflate(R.layout.listitem_products, parent, false);
            }

            if (position == 0) {
                view.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }

            final ImageView deleteButton = (ImageView) view.findViewById(R.id.ivDelete);

            final ImageView plusButton = (ImageView) view.findViewById(R.id.ivPlus);
            final ImageView minusButton = (ImageView) view.findViewById(R.id.ivMinus);
            TextView itemNameTv = (TextView) view.findViewById(R.id.tvItemName);
            final TextView qtyTv = (TextView) view.findViewById(R.id.tvQty);
            final EditText qtyEt = (EditText) view.findViewById(R.id.etQuantity);
            TextView priceTv = (TextView) view.findViewById(R.id.tvPrice);
            TextView hsnCodeTv = (TextView) view.findViewById(R.id.tvHsnCode);
            TextView cGstTv = (TextView) view.findViewById(R.id.tvCGst);
            TextView sGstTv = (TextView) view.findViewById(R.id.tvSGst);
            TextView mrpTv = (TextView) view.findViewById(R.id.tvMrp);
            TextView discountTv = (TextView) view.findViewById(R.id.tvDiscount);
            TextView codeTv = (TextView) view.findViewById(R.id.tvCode);
            TextView batchNumTv = (TextView) view.findViewById(R.id.tvBatchNum);
            final TextView netPriceTv = (TextView) view.findViewById(R.id.tvNetPrice);

            try {
                final Product2 product2 = items.get(position);
                itemNameTv.setText(product2.name);
                priceTv.setText(product2.price);
                qtyTv.setText("" + product2.quantity);
                qtyEt.setText("" + product2.quantity);
                hsnCodeTv.setText(product2.hsnCode);
                cGstTv.setText(product2.cgst);
                sGstTv.setText(product2.sgst);
                mrpTv.setText(product2.mrp);
                discountTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.discount)));
                codeTv.setText(product2.barcode);
                batchNumTv.setText(product2.batchNo);
                netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.netPrice)));

                deleteButton.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        showDeleteConfirmDialog(items, position);
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Items with an offer step by a whole offer bundle, or prompt to apply the offer.

                        if (product2.offerFlag.equalsIgnoreCase("Y")) {
                            // The offer prompt shows when quantity equals position + 1; otherwise
                            // the row steps by a whole group.
                            if (product2.quantity == position + 1) {
                                String offerInfo = "Buy " + product2.buyQuantity + " get " + product2.freeQuantity + " offer on this product." +
                                        "Do you want to avail it?";
                                showQuantityDialog(offerInfo, items, product2, 0, product2.buyQuantity, listener);
                            } else {
                                product2.quantity = Integer.parseInt(qtyTv.getText().toString()) + (product2.buyQuantity + product2.freeQuantity);
                                // Integer division first: quantity 6 with buyQuantity 2, freeQuantity 1 and price 10 gives netPrice
                                // "20.0", and quantity 7 gives the same.
                                product2.netPrice = "" + product2.quantity / (product2.buyQuantity + product2.freeQuantity) * StringUtils.toDouble(product2.price);
                            }
                        } else {
                            // Plain rows add one unit, and netPrice becomes quantity × price: 4
                            // units at price 25 give 100.0.
                            product2.quantity = Integer.parseInt(qtyTv.getText().toString()) + 1;
                            product2.netPrice = "" + product2.quantity * StringUtils.toDouble(product2.price);
                        }
                        qtyTv.setText("" + product2.quantity);
                        netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.netPrice)));
                        refreshTabTotals();

                    }
                });

                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Minus acts only while the shown number is above 1; the totals are
                        // refreshed either way.
                        if (Integer.parseInt(qtyTv.getText().toString()) > 1) {
                            if (product2.offerFlag.equalsIgnoreCase("Y")) {
                                product2.quantity = Integer.parseInt(qtyTv.getText().toString()) - (product2.buyQuantity + product2.freeQuantity);
                                // Drops one whole buyQuantity + freeQuantity group; quantity 6 with buyQuantity 2 and freeQuantity 1 becomes 3.
                                product2.netPrice = "" + product2.quantity / (product2.buyQuantity + product2.freeQuantity) * StringUtils.toDouble(product2.price);
                            } else {
                                product2.quantity = Integer.parseInt(qtyTv.getText().toString()) - 1;
                                product2.netPrice = "" + product2.quantity * StringUtils.toDouble(product2.price);
                            }
                            qtyTv.setText("" + product2.quantity);
                            netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.netPrice)));
                        }
                        refreshTabTotals();
                    }
                });
                qtyEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            } catch (
                    Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Row adapter for tab 3, with the same row behaviour as CartItemAdapter.
     */
    public class CartItemAdapterV3 extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;
        private Promo listener;

        public CartItemAdapterV3(Context context, ArrayList<Product2> p, Promo billingListener) {
            listener = billingListener;
            items = p;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            try {
                return items.size();
            } catch (Exception e) {
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One view type per position, so each row keeps its own view and listeners.
         */
        @Override
        public int getViewTypeCount() {

            return getCount();
        }

        @Override
        public int getItemViewType(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                view = inflater.inflate(R.layout.listitem_products, parent, false);
            }

            if (position == 0) {
                view.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }

            final ImageView deleteButton = (ImageView) view.findViewById(R.id.ivDelete);

            final ImageView plusButton = (ImageView) view.findViewById(R.id.ivPlus);
            final ImageView minusButton = (ImageView) view.findViewById(R.id.ivMinus);
            TextView itemNameTv = (TextView) view.findViewById(R.id.tvItemName);
            final TextView qtyTv = (TextView) view.findViewById(R.id.tvQty);
            final EditText qtyEt = (EditText) view.findViewById(R.id.etQuantity);
            TextView priceTv = (TextView) view.findViewById(R.id.tvPrice);
            TextView hsnCodeTv = (TextView) view.findViewById(R.id.tvHsnCode);
            TextView cGstTv = (TextView) view.findViewById(R.id.tvCGst);
            TextView sGstTv = (TextView) view.findViewById(R.id.tvSGst);
            TextView mrpTv = (TextView) view.findViewById(R.id.tvMrp);
            TextView discountTv = (TextView) view.findViewById(R.id.tvDiscount);
            TextView codeTv = (TextView) view.findViewById(R.id.tvCode);
            TextView batchNumTv = (TextView) view.findViewById(R.id.tvBatchNum);
            final TextView netPriceTv = (TextView) view.findViewById(R.id.tvNetPrice);

            try {
                final Product2 product2 = items.get(position);
                itemNameTv.setText(product2.name);
                priceTv.setText(product2.price);
                qtyTv.setText("" + product2.quantity);
                qtyEt.setText("" + product2.quantity);
                hsnCodeTv.setText(product2.hsnCode);
                cGstTv.setText(product2.cgst);
                sGstTv.setText(product2.sgst);
                mrpTv.setText(product2.mrp);
                discountTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.discount)));
                codeTv.setText(product2.barcode);
                batchNumTv.setText(product2.batchNo);
                netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.netPrice)));

                deleteButton.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        showDeleteConfirmDialog(items, position);
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Items with an offer step by a whole offer bundle, or prompt to apply the offer.

                        if (product2.offerFlag.equalsIgnoreCase("Y")) {
                            // The offer prompt shows when quantity equals position + 1, passing
                            // the adapter's promo on to showQuantityDialog.
                            if (product2.quantity == position + 1) {
                                String offerInfo = "Buy " + product2.buyQuantity + " get " + product2.freeQuantity + " offer on this product." +
                                        "Do you want to avail it?";
                                showQuantityDialog(offerInfo, items, product2, 0, product2.buyQuantity, listener);
                            } else {
                                product2.quantity = Integer.parseInt(qtyTv.getText().toString()) + (product2.buyQuantity + product2.freeQuantity);
                                // Integer division first: quantity 6 with buyQuantity 2, freeQuantity 1 and price 10 gives netPrice
                                // "20.0", and quantity 7 gives the same.
                                product2.netPrice = "" + product2.quantity / (product2.buyQuantity + product2.freeQuantity) * StringUtils.toDouble(product2.price);
                            }
                        } else {
                            // Plain rows add one unit, and netPrice becomes quantity × price.
                            product2.quantity = Integer.parseInt(qtyTv.getText().toString()) + 1;
                            product2.netPrice = "" + product2.quantity * StringUtils.toDouble(product2.price);
                        }
                        qtyTv.setText("" + product2.quantity);
                        netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.netPrice)));
                        refreshTabTotals();

                    }
                });

                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Minus acts only while the shown number is above 1: offer rows drop one
                        // whole group, plain rows one unit.
                        if (Integer.parseInt(qtyTv.getText().toString()) > 1) {
                            if (product2.offerFlag.equalsIgnoreCase("Y")) {
                                product2.quantity = Integer.parseInt(qtyTv.getText().toString()) - (product2.buyQuantity + product2.freeQuantity);
                                // Drops one whole buyQuantity + freeQuantity group; quantity 6 with buyQuantity 2 and freeQuantity 1 becomes 3.
                                product2.netPrice = "" + product2.quantity / (product2.buyQuantity + product2.freeQuantity) * StringUtils.toDouble(product2.price);
                            } else {
                                product2.quantity = Integer.parseInt(qtyTv.getText().toString()) - 1;
                                product2.netPrice = "" + product2.quantity * StringUtils.toDouble(product2.price);
                            }
                            qtyTv.setText("" + product2.quantity);
                            netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.netPrice)));
                        }
                        refreshTabTotals();
                    }
                });
                qtyEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            } catch (
                    Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Row adapter for tab 2, with the same row behaviour as the others. Here getItemId,
     * getItemViewType and getViewTypeCount come after getView.
     */
    public class CartAdapter extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;
        private Promo listener;

        public CartAdapter(Context ctx, ArrayList<Product2> items, Promo listener) {
            this.listener = listener;
            this.items = items;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            try {
                return items.size();
            } catch (Exception ex) {
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = null;
            // convertView is only non-null for this same position, because each position has its
            // own view type.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.listitem_products, parent, false);
            } else {
                vi = convertView;
            }

            if (position == 0) {
                vi.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }
            final ImageView ivDelete = (ImageView) vi.findViewById(R.id.ivDelete);
            final ImageView ivPlus = (ImageView) vi.findViewById(R.id.ivPlus);
            final ImageView ivMinus = (ImageView) vi.findViewById(R.id.ivMinus);

            final EditText textQty = (EditText) vi.findViewById(R.id.etQuantity);
            final TextView textItem = (TextView) vi.findViewById(R.id.tvItemName);

            final TextView tvQty = (TextView) vi.findViewById(R.id.tvQty);
            final TextView tvPrice = (TextView) vi.findViewById(R.id.tvPrice);

            final TextView tvHSNCode = (TextView) vi.findViewById(R.id.tvHsnCode);
            final TextView tvCGst = (TextView) vi.findViewById(R.id.tvCGst);
            final TextView tvSGst = (TextView) vi.findViewById(R.id.tvSGst);
            final TextView tvMrp = (TextView) vi.findViewById(R.id.tvMrp);
            final TextView tvDiscount = (TextView) vi.findViewById(R.id.tvDiscount);
            final TextView tvCode = (TextView) vi.findViewById(R.id.tvCode);
            final TextView tvBatchNum = (TextView) vi.findViewById(R.id.tvBatchNum);

            final TextView tvNetPrice = (TextView) vi.findViewById(R.id.tvNetPrice);

            try {
                final Product2 product = items.get(position);
                textItem.setText(product.name);
                tvPrice.setText(product.price);
                tvQty.setText(product.quantity + "");
                textQty.setText(product.quantity + "");
                tvHSNCode.setText(product.hsnCode);
                tvCGst.setText(product.cgst);
                tvSGst.setText(product.sgst);
                tvMrp.setText(product.mrp);
                tvDiscount.setText(String.format("%.2f", StringUtils.toDouble(product.discount)) + "");
                tvCode.setText(product.barcode);
                tvBatchNum.setText(product.batchNo);
                tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");

                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteConfirmDialog(items, position);
                    }
                });

                ivPlus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (product.offerFlag.equalsIgnoreCase("Y")) {

                            // The buy-get prompt shows when quantity equals position + 1;
                            // otherwise the row steps by one whole group.
                            if (product.quantity == position + 1) {
                                // ask whether the buy/get offer should be applied
                                showQuantityDialog("Buy " + product.buyQuantity + " get " + product.freeQuantity + " offer on this product." + "Do you want to avail it?", items, product, 0, product.buyQuantity, listener);
                            } else {
                                // Offer rows step by a whole group read from tvQty: 3 shown with
                                // buyQuantity 2 and freeQuantity 1 becomes 6, and netPrice is 6 /
                                // 3 = 2 groups × price.
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) + product.buyQuantity + product.freeQuantity;
                                product.netPrice = (product.quantity / (product.buyQuantity + product.freeQuantity)) * StringUtils.toDouble(product.price) + "";
                            }
                        } else {
                            // Plain rows add one unit: 2 shown at price 40 becomes 3 with netPrice
                            // 120.0.
                            product.quantity = Integer.parseInt(tvQty.getText().toString()) + 1;
                            product.netPrice = (product.quantity * StringUtils.toDouble(product.price)) + "";
                        }
                        tvQty.setText(product.quantity + "");
                        tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");
                        refreshTabTotals();
                    }
                });

                ivMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Minus acts only above 1; offer rows drop one group and plain rows one
                        // unit, and totals are recomputed either way.
                        if (Integer.parseInt(tvQty.getText().toString()) > 1) {
                            if (product.offerFlag.equalsIgnoreCase("Y")) {
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) - (product.buyQuantity + product.freeQuantity);
                                product.netPrice = (product.quantity / (product.buyQuantity + product.freeQuantity)) * StringUtils.toDouble(product.price) + "";
                            } else {
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) - 1;
                                product.netPrice = (product.quantity * StringUtils.toDouble(product.price)) + "";
                            }

                            tvQty.setText(product.quantity + "");
                            tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");
                        }
                        refreshTabTotals();
                    }
                });

                textQty.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();

            }
            return vi;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Returns the row count, so that each position can have its own view type.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }
    }

    /**
     * Row adapter for tab 1. It is the only adapter with setItems, which showAlert uses after
     * PrintDone to point it at the emptied list.
     */
    public class BillingAdapter extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;
        private Promo listener;

        public BillingAdapter(Context ctx, ArrayList<Product2> items, Promo listener) {
            this.items = items;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.listener = listener;
        }

        /**
         * A null list is ignored and the current one kept.
         */
        public void setItems(ArrayList<Product2> items) {
            if (items != null) {
                this.items = items;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            try {
                return items.size();
            } catch (Exception ex) {
            }

            return 0;
        }


        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            View vi = null;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.listitem_products, parent, false);
            } else {
                vi = convertView;
            }
            // Row 0 holds the latest scan and is tinted sky blue.
            if (position == 0) {
                vi.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }
            final ImageView ivDelete = (ImageView) vi.findViewById(R.id.ivDelete);
            final ImageView ivPlus = (ImageView) vi.findViewById(R.id.ivPlus);
            final ImageView ivMinus = (ImageView) vi.findViewById(R.id.ivMinus);

            final EditText textQty = (EditText) vi.findViewById(R.id.etQuantity);
            final TextView textItem = (TextView) vi.findViewById(R.id.tvItemName);

            final TextView tvQty = (TextView) vi.findViewById(R.id.tvQty);
            final TextView tvPrice = (TextView) vi.findViewById(R.id.tvPrice);

            final TextView tvHSNCode = (TextView) vi.findViewById(R.id.tvHsnCode);
            final TextView tvCGst = (TextView) vi.findViewById(R.id.tvCGst);
            final TextView tvSGst = (TextView) vi.findViewById(R.id.tvSGst);
            final TextView tvMrp = (TextView) vi.findViewById(R.id.tvMrp);
            final TextView tvDiscount = (TextView) vi.findViewById(R.id.tvDiscount);
            final TextView tvCode = (TextView) vi.findViewById(R.id.tvCode);
            final TextView tvBatchNum = (TextView) vi.findViewById(R.id.tvBatchNum);

            final TextView tvNetPrice = (TextView) vi.findViewById(R.id.tvNetPrice);

            try {
                final Product2 product = items.get(position);
                textItem.setText(product.name);
                tvPrice.setText(product.price);
                tvQty.setText(product.quantity + "");
                textQty.setText(product.quantity + "");
                tvHSNCode.setText(product.hsnCode);
                tvCGst.setText(product.cgst);
                tvSGst.setText(product.sgst);
                tvMrp.setText(product.mrp);
                tvDiscount.setText(String.format("%.2f", StringUtils.toDouble(product.discount)) + "");
                tvCode.setText(product.barcode);
                tvBatchNum.setText(product.batchNo);
                tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");

                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteConfirmDialog(items, position);
                    }
                });

                ivPlus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (product.offerFlag.equalsIgnoreCase("Y")) {

                            // The buy-get prompt shows when quantity equals position + 1, with the
                            // promo this adapter was built with.
                            if (product.quantity == position + 1) {
                                // ask whether the buy/get offer should be applied
                                showQuantityDialog("Buy " + product.buyQuantity + " get " + product.freeQuantity + " offer on this product." + "Do you want to avail it?", items, product, 0, product.buyQuantity, listener);
                            } else {
                                // Offer rows step by a whole group, and netPrice counts whole
                                // groups only: 6 units in groups of 3 at price 10 give 20.0.
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) + product.buyQuantity + product.freeQuantity;
                                product.netPrice = (product.quantity / (product.buyQuantity + product.freeQuantity)) * StringUtils.toDouble(product.price) + "";
                            }
                        } else {
                            // Plain rows add one unit, and netPrice becomes quantity × price.
                            product.quantity = Integer.parseInt(tvQty.getText().toString()) + 1;
                            product.netPrice = (product.quantity * StringUtils.toDouble(product.price)) + "";
                        }
                        tvQty.setText(product.quantity + "");
                        tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");
                        refreshTabTotals();
                    }
                });

                ivMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Minus acts only while the shown number is above 1, and refreshTabTotals
                        // runs after every click.
                        if (Integer.parseInt(tvQty.getText().toString()) > 1) {
                            if (product.offerFlag.equalsIgnoreCase("Y")) {
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) - (product.buyQuantity + product.freeQuantity);
                                product.netPrice = (product.quantity / (product.buyQuantity + product.freeQuantity)) * StringUtils.toDouble(product.price) + "";
                            } else {
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) - 1;
                                product.netPrice = (product.quantity * StringUtils.toDouble(product.price)) + "";
                            }


                            tvQty.setText(product.quantity + "");
                            tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");
                        }
                        refreshTabTotals();
                    }
                });

                textQty.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();

            }
            return vi;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Returns the row count, so each position is its own view type and rows never share views.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }
    }
}
