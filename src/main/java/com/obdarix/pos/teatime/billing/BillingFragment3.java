/*
 * Runs one billing tab of a point-of-sale screen. Products are added by barcode or by name, listed
 * with quantities that can be edited, totalled, optionally discounted by a promo, paid for, saved
 * as a sale and printed on a USB receipt printer. Each lookup against PosDataAccess runs on a new
 * worker thread and posts its result back with runOnUiThread; addScannedProduct merges the product
 * into scannedItems and recalculateTotals refreshes the summary views. Checkout walks a fixed
 * chain of dialogs: the coupon dialog (only when eligible promos exist), then payment, then the
 * customer dialog in "end" mode, whose submit saves the sale and calls printReceipt. printReceipt
 * clears the bill's totals and lines for the next customer, and the totals fields are shared by
 * every one of these steps.
 */
package com.obdarix.pos.teatime.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.activities.BillingActivityNew;
import com.obdarix.pos.teatime.activities.OptionsActivity;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.adapters.ProductSelectAdapter;
import com.obdarix.pos.teatime.adapters.SelectableProductAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.materialtabs.MaterialTab;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.StringUtils;
import com.printer.driver.UsbPrintDriver;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the toolbar layouts registered in onCreateView, routed by view id
 * in onClick, and as a DataCallback whose onItemsLoaded replaces searchResults. The name-search
 * dialog indexes searchResults by suggestion position. The casts to BillingActivityNew in onClick
 * and showAlertDialog require the hosting activity to be of that type.
 */
public class BillingFragment3 extends Fragment implements View.OnClickListener, DataCallback {


    /**
     * Inflated once in onCreateView and returned as the fragment's view. Every summary view and
     * toolbar layout is found inside it.
     */
    private LinearLayout rootLayout;

    /**
     * Rebuilt by addScannedProduct over scannedItems itself rather than over a copy, so the
     * adapter and the fragment share one list. showDeleteConfirm removes from that list and then
     * notifies this adapter.
     */
    private ProductAdapter productAdapter;
    /**
     * Supplies the user name that is shown and printed, and the stored screen width and height
     * from which every dialog here is sized. Each dialog takes a third of the width, and a third
     * of the height except the payment dialog, which takes half.
     */
    private Preferences prefs;

    private TextView billerNameView;
    private TextView dateTimeView;
    private TextView totalView;
    private TextView noDataView;
    private TextView totalItemsView;
    private TextView totalQtyView;
    private TextView checkOutView;
    private TextView discountView;


    private ListView itemsList;

    private LinearLayout searchBarcodeLayout;
    private LinearLayout searchProductLayout;
    private LinearLayout newTabLayout;
    private LinearLayout printLastReceiptLayout;
    private LinearLayout cancelOrderLayout;
    private LinearLayout refundLayout;
    private LinearLayout changePriceLayout;

    /**
     * Lines of the current bill. It is null until onCreateView creates it, and printReceipt later
     * clears it in place rather than replacing it. addScannedProduct drops any earlier entry with
     * the same id before appending, so each product id appears once.
     */
    public ArrayList<Product2> scannedItems = null;

    /**
     * Replaced with a fresh list on each onItemsLoaded call and null before the first call. The
     * name-search dialog reads it by the position of the picked suggestion.
     */
    public ArrayList<Product2> searchResults = null;
    /**
     * Reassigned from worker threads by loadProducts and by the checkout handler, so code has to
     * read the field at the moment it needs it. showCouponDialog reads it directly.
     */
    private ArrayList<Promo> promos = new ArrayList<>();
    /**
     * Filled in place, never reassigned after onCreateView, so the ProductFilterAdapter built
     * later in showProductSearchDialog sees the same list object.
     */
    private ArrayList<Product2> allProducts;
    /**
     * Summed line by line (quantity times price) inside printReceipt and zeroed again at the end
     * of that method.
     */
    private double subTotal = 0.00;
    private double tax = 0.00;
    /**
     * Bill-level promo discount chosen in the coupon dialog, capped at the promo's maxDiscount.
     * recalculateTotals subtracts it from total on every run, so it stays applied while quantities
     * change. It is zeroed after printing.
     */
    private double discount = 0.00;
    /**
     * Sum of quantity times price over scannedItems, minus discount, as rebuilt by
     * recalculateTotals. It feeds promo eligibility, the payment balance and the saved sale.
     */
    private double total = 0.00;
    /**
     * Parsed from the cash field of the customer dialog, and only when that field is not empty, so
     * an earlier value stays otherwise.
     */
    private double cashTendered = 0.00;
    /**
     * Cash received minus total, computed in the payment dialog. It must be zero or more before
     * the dialog moves on to "Print Bill".
     */
    private double balance = 0.00;
    /**
     * Sum of quantities over all lines, rebuilt from zero by each recalculateTotals call.
     */
    int totalQty = 0;
    /**
     * Sum of each line's taxPercent, counted once per line whatever its quantity: lines with "5"
     * and "12" give 17.0 whether their quantities are 1 or 10.
     */
    double totalTax = 0.00;
    private String customerName = "";
    private String customerPhone = "";
    private String customerAddress = "Karnataka";
    /**
     * Set from DateUtils.currentTimestampId when the final customer dialog is submitted. It is
     * passed as both id arguments of insertSale, printed on the receipt, and cleared after
     * printing.
     */
    private String billNumber = "";
    private String billerName = "";
    /**
     * A value of 0 means no promo is chosen, and the coupon dialog's Next button refuses to
     * continue while it is 0. It is reset each time the coupon dialog opens and when that dialog
     * is closed.
     */
    private int selectedPromoId = 0;
    /**
     * Position in promos of the chosen promo. Next reads the promo's terms through this index, so
     * it must stay in step with selectedPromoId.
     */
    private int selectedPromoIndex = 0;

    /**
     * Both flags are fields set at the start of each addScannedProduct call and read later on the
     * UI thread once the promo lookup is done.
     */
    private boolean itemFound = false;
    private boolean duplicateScan = false;

    private boolean dirty = false;
    private boolean ready = false;
    private boolean searchActive = false;
    private boolean maleSelected = false;
    private boolean femaleSelected = false;
    /**
     * 1 after the male option is tapped, 0 after the female option, and -1 while neither has been
     * tapped. Tapping the option that is already selected changes nothing.
     */
    private int genderCode = -1;
    /**
     * Fetched from UsbPrintDriver.getInstance and set up in the customer dialog's submit handler
     * before printReceipt is called. printReceipt writes through this field, so it has to be
     * assigned before printReceipt runs.
     */
    UsbPrintDriver printer;
    /**
     * These three bytes start at 0 and are handed to the printer setup calls in the customer
     * dialog.
     */
    private byte printAlignment = 0;
    private byte printFontSize = 0;
    private byte printLineSpacing = 0;
    /**
     * Barcode of the suggestion picked in the name-search dialog, and empty until one is picked.
     * Submit looks up by this code, never by the typed text.
     */
    String selectedProductCode = "";
    /**
     * Reassigned each time a search dialog opens, so it always points at the widget of the dialog
     * opened last.
     */
    AutoCompleteTextView productNameInput;
    /**
     * At most one of the four payment flags is true. Tapping a payment option sets its own flag
     * and clears the other three, and Back clears all four.
     */
    boolean isCashPayment = false;
    boolean isCardPayment = false;
    boolean isDebitPayment = false;
    boolean isPaytmPayment = false;

    /**
     * Takes one product found by a lookup and adds it to the bill. The product's promo is fetched
     * off the UI thread; then, on the UI thread, the line price is adjusted for an item-level
     * promo, any earlier line with the same id is replaced, the list is rebound and the totals are
     * recomputed. The product object itself is stored, so later quantity edits change it directly.
     */
    private void addScannedProduct(final Product2 product) {
        duplicateScan = false;
        itemFound = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread because it is a data lookup. The result is captured by
                // the UI-thread runnable below, which is why it is read only after runOnUiThread.
                Promo promo = new PosDataAccess().getPromo(product.promoId);
                // getActivity is called when the worker finishes, and every view change below has
                // to happen on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only promos whose isBillPromo is "N" change the line here. With any other
                        // promo, or none, price and discount stay as loaded.
                        if (promo != null) {
                            if (promo.isBillPromo.equalsIgnoreCase("N")) {
                                double discountAmount = 0.00;
                                double amount = 0.00;
                                // "Y" is a flat amount off, "N" a percentage of the MRP
                                if (promo.flatDiscount.equalsIgnoreCase("Y")) {
                                    // Worked example: with mrp "200" and value "20", the discount
                                    // is 20.0 and the price is 180.0.
                                    discountAmount = StringUtils.toDouble(promo.value);
                                    amount = StringUtils.toDouble(product.mrp) - discountAmount;
                                } else if (promo.flatDiscount.equalsIgnoreCase("N")) {
                                    // Worked example: with mrp "200" and value "10", the discount
                                    // is 200 * 0.10 = 20.0 and the price is 180.0.
                                    discountAmount = StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.value) / 100);
                                    amount = StringUtils.toDouble(product.mrp) - discountAmount;
                                }
                                // Both are stored as strings through concatenation, so 180.0
                                // becomes "180.0". recalculateTotals later reads the price back
                                // with Double.parseDouble.
                                product.price = amount + "";
                                product.discount = discountAmount + "";
                            }
                        }
                        // Drops an earlier line with the same product id before appending. A
                        // re-scan therefore replaces the old line, and the quantity typed on it is
                        // lost: a line at quantity 3 comes back with the newly loaded product's
                        // quantity.
                        if (scannedItems.size() > 0) {
                            for (int i = 0; i < scannedItems.size(); i++) {
                                if (scannedItems.get(i).id == product.id) {
                                    itemFound = true;
                                    duplicateScan = true;
                                    scannedItems.remove(i);
                                }
                            }
                        }
                        // Appending at the end means a re-scanned product moves to the bottom of
                        // the list.
                        scannedItems.add(product);
                        if (duplicateScan) {
                            showAlertDialog(getActivity(), "Alert!", "This item is already scanned.", "Ok", "", "");
                        }

                        if (scannedItems.size() > 0) {
                            itemsList.setVisibility(View.VISIBLE);
                            noDataView.setVisibility(View.GONE);
                            // A new adapter is built over the same scannedItems list on every add,
                            // and the fields then point at it for later delete and quantity edits.
                            productAdapter = new ProductAdapter(getActivity(), scannedItems);

                            itemsList.setAdapter(productAdapter);
                            // Must run after the add, because it rebuilds every total from
                            // scannedItems.
                            recalculateTotals();
                        } else {
                            totalView.setText("  " + String.format("%.2f", total));
                            itemsList.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                        }

                        if (!itemFound) {
                            Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }
        }).start();
    }

    /**
     * Fetches products and promos on a worker thread. allProducts is filled in place on the UI
     * thread, while promos is pointed at a new list when the worker finishes, so code should read
     * promos when it needs it and not keep an earlier reference. This runs from onCreateView while total is still
     * 0.00, so these promos are the ones eligible for an empty bill; checkout asks again with the
     * real total.
     */
    private void loadProducts() {
        // Clearing first keeps a second call from doubling the product list. The promos list is
        // cleared here too, but the worker replaces the field with a new list anyway.
        allProducts.clear();
        promos.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new worker thread. If the result is null, allProducts stays empty and
                // the name search has nothing to filter.
                final ArrayList<Product2> loaded = new PosDataAccess().getProductsWithItems();
                promos = new PosDataAccess().getEligiblePromos(total);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            allProducts.addAll(loaded);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Accepts 10 to 13 characters with no letter in them. "1234567890" and "+911234567890" pass,
     * while "abcdefghij" and any 9-character number fail. Mixed text such as "12345abc90" fails,
     * since any letter is rejected.
     */
    private boolean isValidMobile(String phone) {
        // Callers trim the text before calling, so outer spaces don't count toward the length,
        // while inner spaces and symbols do: "98 7654 3210" has 12 characters, no letter, and
        // passes.
        return !Pattern.matches(".*[a-zA-Z].*", phone) && phone.length() >= 10 && phone.length() <= 13;
    }

    /**
     * Builds the tab. It inflates the layout, binds the views, creates the empty lists and the
     * preferences, opens the customer dialog in "start" mode to take a phone number, wires up
     * checkout and the toolbar, and starts the product load. The order matters because the dialog
     * sizing needs prefs and loadProducts needs allProducts to exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_billing, null);

        billerNameView = (TextView) rootLayout.findViewById(R.id.tvBillerName);
        dateTimeView = (TextView) rootLayout.findViewById(R.id.tvDateTime);
        totalView = (TextView) rootLayout.findViewById(R.id.tvTotal);
        noDataView = (TextView) rootLayout.findViewById(R.id.tvNodata);
        totalItemsView = (TextView) rootLayout.findViewById(R.id.tvTotalItems);
        totalQtyView = (TextView) rootLayout.findViewById(R.id.tvTotalQty);
        checkOutView = (TextView) rootLayout.findViewById(R.id.tvCheckOut);
        discountView = (TextView) rootLayout.findViewById(R.id.tvDiscount);


        itemsList = (ListView) rootLayout.findViewById(R.id.lvItemsList);

        searchBarcodeLayout = (LinearLayout) rootLayout.findViewById(R.id.llSearchbyBarcode);
        searchProductLayout = (LinearLayout) rootLayout.findViewById(R.id.llSearchbyProduct);
        newTabLayout = (LinearLayout) rootLayout.findViewById(R.id.llNewTab);
        printLastReceiptLayout = (LinearLayout) rootLayout.findViewById(R.id.llPrintLstRcpt);
        cancelOrderLayout = (LinearLayout) rootLayout.findViewById(R.id.llCancelOrder);
        refundLayout = (LinearLayout) rootLayout.findViewById(R.id.llRefund);
        changePriceLayout = (LinearLayout) rootLayout.findViewById(R.id.llChangePrice);

        // Both lists have to exist before loadProducts clears allProducts, and before any scan
        // appends to scannedItems.
        allProducts = new ArrayList<>();
        scannedItems = new ArrayList<>();

        // Created before showCustomerDialog on the lines below, because that dialog sizes itself
        // from the stored screen width and height.
        prefs = new Preferences(getActivity());

        billerNameView.setText(prefs.getString(Preferences.USER_NAME,""));
        dateTimeView.setText(DateUtils.currentDateTime());

        // In "start" mode only the phone field is used. Its value is kept in customerPhone and
        // filled into the "end" mode dialog at checkout.
        showCustomerDialog("start");
        // Checkout fetches the promos again with the current total on a worker thread, then checks
        // the bill on the UI thread. The bill must have at least one line and every line a
        // non-zero quantity before the coupon or payment dialog opens.
        checkOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is replaced by the worker below, so this clear only empties the old
                // list in the meantime.
                promos.clear();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        promos = new PosDataAccess().getEligiblePromos(total);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (scannedItems != null && scannedItems.size() > 0) {
                                    boolean allQtySet = true;
                                    // Stops at the first line whose quantity is 0. A quantity
                                    // field emptied by the user is stored as 0, so it blocks
                                    // checkout here.
                                    for (int i = 0; i < scannedItems.size(); i++) {
                                        if (scannedItems.get(i).quantity != 0) {
                                            continue;
                                        } else {
                                            allQtySet = false;
                                            break;
                                        }
                                    }
                                    if (allQtySet) {
                                        // The coupon dialog opens only when at least one promo
                                        // qualifies for the current total. A null or empty result
                                        // goes straight to payment.
                                        if (promos != null && promos.size() > 0) {
                                            showCouponDialog();
                                        } else {
                                            showPaymentDialog();
                                        }
                                    } else {
                                        // The OK text is empty, so that button is hidden and the
                                        // cancel button, labelled with text_ok, dismisses the
                                        // alert. The action is empty, so nothing else happens.
                                        showAlertDialog(getActivity(), getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }

                                } else {
                                    showAlertDialog(getActivity(), "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        // Runs while total is still 0.00, so the promos fetched here are those that qualify for an
        // empty bill.
        loadProducts();
        // onClick tells these layouts apart by view id.
        searchBarcodeLayout.setOnClickListener(this);
        searchProductLayout.setOnClickListener(this);
        newTabLayout.setOnClickListener(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        return rootLayout;
    }

    /**
     * Left-aligns text in a fixed-width receipt column: shorter text gets trailing spaces and
     * longer text is cut. ("Tea", 6) gives "Tea   ", and ("Masala Chai", 6) gives "Masala". A null
     * input throws NullPointerException at length().
     */
    public String padOrTruncate(String input, int length) {
        if (input.length() >= length) {
            return input.substring(0, length);
        } else {
            int paddingSize = length - input.length();
            for (int i = 0; i < paddingSize; i++) {
                input += " ";
            }
            return input;
        }
    }

    /**
     * Shows a modal message dialog. An empty button text hides that button. The action is checked
     * only when OK is pressed: "printsuccess" either leaves for OptionsActivity or closes the
     * current tab, and any other action only dismisses.
     */
    public void showAlertDialog(Context activity, String title, String desc, String okBtnText, String CancelBtnText, final String action) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // A third of the stored screen size. If those preference keys were never written, the
        // default 0 gives a width and height of 0.
        lp.width = prefs.getInt(Preferences.SCREEN_WIDTH,0)/3;
        lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT,0)/3;
        dialog.getWindow().setAttributes(lp);
        // Back and outside touches are ignored, so the dialog closes only through its buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView titleView = (TextView) dialog.findViewById(R.id.tvTitle);
        titleView.setText(title);

        TextView descView = (TextView) dialog.findViewById(R.id.tvDesc);
        descView.setText(desc);
        TextView okBtn = (TextView) dialog.findViewById(R.id.tvOk);
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.tvCancel);
        if (!okBtnText.equalsIgnoreCase("")) {
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setText(okBtnText);
        } else {
            okBtn.setVisibility(View.GONE);
        }
        if (!CancelBtnText.equalsIgnoreCase("")) {
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setText(CancelBtnText);
        } else {
            cancelBtn.setVisibility(View.GONE);
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action.equalsIgnoreCase("printsuccess")) {
                    // A count that is above 0 and also equal to 1 is simply one tab. With a single
                    // tab, the screen is left for OptionsActivity and this activity is finished;
                    // otherwise only the current tab is removed.
                    if ((((BillingActivityNew) getActivity()).pagerAdapter.getCount() > 0) && (((BillingActivityNew) getActivity()).pagerAdapter.getCount() == 1)) {
                        Intent intent = new Intent(getActivity(), OptionsActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        ((BillingActivityNew) getActivity()).pagerAdapter.removeTab(((BillingActivityNew) getActivity()).viewPager.getCurrentItem());
                    }

                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The dialog is new, so it is not showing yet and show is always reached.
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Lets the user pick one product when a barcode matches several. The search field and close
     * control are hidden, Back still cancels, and tapping a row adds that product through
     * addScannedProduct and dismisses the dialog.
     */
    public void showProductSearch(final ArrayList<Product2> products) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.getInt(Preferences.SCREEN_WIDTH,0)/3;
        lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT,0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView productsList = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleView = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText searchView = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);
        searchLayout.setVisibility(View.VISIBLE);
        // Row positions index into the same products list, which the click handler below relies
        // on.
        productsList.setAdapter(new ProductSelectAdapter(getActivity(), products));
        searchView.setVisibility(View.GONE);
        closeLayout.setVisibility(View.GONE);
        searchView.setHint(getResources().getString(R.string.text_searchproduct));
        titleView.setText(getResources().getString(R.string.text_selectproduct));
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setText("");
                dialog.dismiss();
            }
        });
        productsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addScannedProduct(products.get(position));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation before removing a bill line. products is the adapter's list, which is
     * scannedItems, so YES removes the line from the bill itself and then refreshes the totals,
     * the list and the empty view.
     */
    public void showDeleteConfirm(final ArrayList<Product2> products, final int position) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.getInt(Preferences.SCREEN_WIDTH,0)/3;
        lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT,0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView titleView = (TextView) dialog.findViewById(R.id.tvTitle);
        titleView.setText("Alert!");

        TextView descView = (TextView) dialog.findViewById(R.id.tvDesc);
        descView.setText("Are you sure,you want to delete this item?");
        TextView okBtn = (TextView) dialog.findViewById(R.id.tvOk);
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.tvCancel);
        cancelBtn.setText("NO");
        okBtn.setText("YES");

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The line is removed first, so recalculateTotals, which walks scannedItems,
                // already leaves it out. notifyDataSetChanged then redraws the shorter list.
                products.remove(position);
                recalculateTotals();
                productAdapter.notifyDataSetChanged();
                // An emptied bill swaps the list for the no-data view, as addScannedProduct does
                // in reverse.
                if (products.size() == 0) {
                    itemsList.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    itemsList.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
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
     * List adapter over the bill lines that also holds the quantity controls. It keeps the list it
     * is given without copying, so edits made through a row change the products in scannedItems.
     * getItem returns null and getItemId returns 0, so everything goes by position.
     */
    public class ProductAdapter extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;

        public ProductAdapter(Context context, ArrayList<Product2> items) {
            this.items = items;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // If items is null, size throws NullPointerException and the catch reports 0 rows.
            try {
                return items.size();
            } catch (Exception ex) {
                return 0;
            }
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }


        /**
         * Binds one bill line to a row and recycles convertView when it is given. The delete, plus
         * and minus handlers, and the text watcher, all capture this row's position and the views
         * found below.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = (View) inflater.inflate(R.layout.listitem_products, parent, false);

            final ImageView ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
            final ImageView ivPlus = (ImageView) convertView.findViewById(R.id.ivPlus);
            final ImageView ivMinus = (ImageView) convertView.findViewById(R.id.ivMinus);
            final TextView tvItemName = (TextView) convertView.findViewById(R.id.tvItemName);
            final TextView tvQty = (TextView) convertView.findViewById(R.id.tvQty);
            final EditText etQty = (EditText) convertView.findViewById(R.id.etQuantity);
            final TextView tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            final TextView tvHsn= (TextView) convertView.findViewById(R.id.tvHsnCode);
            final TextView tvCGst = (TextView) convertView.findViewById(R.id.tvCGst);
            final TextView tvSGst = (TextView) convertView.findViewById(R.id.tvSGst);
            final TextView tvMrp= (TextView) convertView.findViewById(R.id.tvMrp);
            final TextView tvDiscount = (TextView) convertView.findViewById(R.id.tvDiscount);
            final TextView tvCode = (TextView) convertView.findViewById(R.id.tvCode);
            final TextView tvBatchNo = (TextView) convertView.findViewById(R.id.tvBatchNum);

            try {
                tvItemName.setText(items.get(position).name);
                tvPrice.setText(items.get(position).price);
                tvQty.setText(items.get(position).quantity + "");
                // A recycled row still carries the watcher from the position it showed before,
                // stored as a tag under R.id.etQuantity. It is removed before setText, because
                // otherwise setText would fire it and write this row's quantity into the earlier
                // row's product.
                TextWatcher oldWatcher = (TextWatcher) etQty.getTag(R.id.etQuantity);
                if (oldWatcher != null) {
                    etQty.removeTextChangedListener(oldWatcher);
                }
                // Set while no watcher is attached, so binding a row never triggers a quantity
                // write or a recalculation.
                etQty.setText(items.get(position).quantity + "");
                tvHsn.setText(items.get(position).hsnCode);
                tvCGst.setText(items.get(position).cgst);
                tvSGst.setText(items.get(position).sgst);
                tvMrp.setText(items.get(position).mrp);
                tvDiscount.setText(items.get(position).discount);
                tvCode.setText(items.get(position).barcode);
                tvBatchNo.setText(items.get(position).batchNo);
                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through the confirmation dialog instead of removing the line at
                        // once.
                        showDeleteConfirm(items, position);
                    }
                });
                ivPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the quantity shown in tvQty rather than the model, then writes
                        // model and view. A displayed "2" becomes quantity 3. notifyDataSetChanged
                        // rebinds the row, so etQty shows the new value too.
                        items.get(position).quantity = Integer.parseInt(tvQty.getText().toString()) + 1;
                        tvQty.setText(items.get(position).quantity + "");
                        recalculateTotals();
                        notifyDataSetChanged();
                    }
                });
                ivMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The quantity never drops below 1 through this button: at 1 nothing
                        // changes, though the totals and the list are still refreshed.
                        if (Integer.parseInt(tvQty.getText().toString()) > 1) {
                            items.get(position).quantity = Integer.parseInt(tvQty.getText().toString()) - 1;
                            tvQty.setText(items.get(position).quantity + "");
                        }
                        recalculateTotals();
                        notifyDataSetChanged();
                    }
                });

                final TextWatcher qtyWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // An empty field or exactly "0" stores 0, which checkout then refuses.
                        // Other text goes through Integer.parseInt, so "007" is stored as 7 and
                        // "00" as 0.
                        if (!etQty.getText().toString().equalsIgnoreCase("") &&
                                !etQty.getText().toString().equalsIgnoreCase("0")) {
                            items.get(position).quantity = Integer.parseInt(etQty.getText().toString());
                        } else {
                            items.get(position).quantity = 0;
                        }
                        tvQty.setText(items.get(position).quantity + "");
                        // Only the totals are refreshed here, not the list, so the row is not
                        // rebound under the field being typed in.
                        recalculateTotals();
                    }
                };
                etQty.addTextChangedListener(qtyWatcher);
                etQty.setTag(R.id.etQuantity, qtyWatcher);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;
        }
    }
    /**
     * Shows the given promos in a list. Picking one writes its name into tvPromos and sets
     * selectedPromoId and selectedPromoIndex, which the coupon dialog's Next button then reads.
     * Back or an outside touch dismisses without changing the choice.
     */
    public void showPromoPicker(final ArrayList<Promo> promos, final TextView tvPromos){

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.getInt(Preferences.SCREEN_WIDTH,0)/3;
        lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT,0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView productsList = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleView = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText searchView = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);
        searchLayout.setVisibility(View.VISIBLE);
        productsList.setAdapter(new SelectableProductAdapter(getActivity(), promos));
        searchView.setVisibility(View.GONE);
        searchView.setHint(getResources().getString(R.string.text_searchproduct));
        titleView.setText(getResources().getString(R.string.text_selectproduct));
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setText("");
                dialog.dismiss();
            }
        });
        productsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored next to the id because Next reads the promo's terms through
                // the index.
                tvPromos.setText(promos.get(position).name);
                selectedPromoId = promos.get(position).id;
                selectedPromoIndex = position;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onItemsLoaded(ArrayList<Product2> products, String type) {
        // A new list is built on each call, so the dialog always reads the latest results. It
        // holds the same Product2 objects the callback received.
        searchResults = new ArrayList<>();
        searchResults.addAll(products);
    }

    @Override
    public void onBillsLoaded(ArrayList<Bill> bills, String type) {

    }




    /**
     * Rebuilds the bill totals from scannedItems and subtracts discount once. Two lines at
     * quantity 2 with price "50.0" and quantity 1 with price "30" give 2*50 + 1*30 = 130; a
     * discount of 10 leaves 120.00, and totalQty is 3. It sets view text, so it must run on the UI
     * thread.
     */
    public void recalculateTotals() {
        totalQty = 0;
        total = 0.00;
        totalTax = 0.00;
        for (int i = 0; i < scannedItems.size(); i++) {
            totalQty += scannedItems.get(i).quantity;
            // The tax and price strings go through Double.parseDouble, so a non-numeric value
            // throws NumberFormatException here.
            totalTax += Double.parseDouble(scannedItems.get(i).taxPercent);
            total = total + (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).price));
        }
        // discount is not cleared here, so once a promo is applied, later quantity changes still
        // subtract the same amount.
        total = total - discount;
        totalView.setText("Total Bill : " + String.format("%.2f", total));
        totalItemsView.setText("  " + scannedItems.size());
        totalQtyView.setText("  " + totalQty);
        discountView.setText("  " + String.format("%.2f", discount));
    }

    /**
     * Collects customer details in one of two modes. In "start" mode only the phone is shown, and
     * submit checks and keeps it. In "end" mode cancel is hidden, gender is shown and the phone is
     * filled in; submit checks it, sets up the printer, saves the sale and prints. Any other mode
     * string, including null, leaves every field visible and submits like "end".
     */
    public void showCustomerDialog(final String mode) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.getInt(Preferences.SCREEN_WIDTH,0)/3;
        lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT,0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText etCustomerName = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText etCustomerPhone = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        final EditText etCashReceived = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText etBillerName = (EditText) dialog.findViewById(R.id.etBillerName);
        final LinearLayout llGender = (LinearLayout) dialog.findViewById(R.id.llGender);
        final LinearLayout llMale = (LinearLayout) dialog.findViewById(R.id.llMale);
        final LinearLayout llFemale = (LinearLayout) dialog.findViewById(R.id.llFemale);
        final ImageView ivMale = (ImageView) dialog.findViewById(R.id.ivMale);
        final ImageView ivFemale = (ImageView) dialog.findViewById(R.id.ivFemale);
        Button submitBtn = (Button) dialog.findViewById(R.id.btnPrint);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btnCancel);
        // Name, cash and biller fields are hidden in both named modes, and gender appears only in
        // "end" mode.
        if (mode != null && mode.equalsIgnoreCase("start")) {
            etCustomerName.setVisibility(View.GONE);
            etCashReceived.setVisibility(View.GONE);
            etBillerName.setVisibility(View.GONE);
            llGender.setVisibility(View.GONE);
            submitBtn.setText("Submit");
        } else if (mode != null && mode.equalsIgnoreCase("end")) {
            cancelBtn.setVisibility(View.GONE);
            etCustomerName.setVisibility(View.GONE);
            etCashReceived.setVisibility(View.GONE);
            etBillerName.setVisibility(View.GONE);
            llGender.setVisibility(View.VISIBLE);
            // Fills in the number taken at the start of the bill, so the cashier can confirm it
            // instead of typing it again.
            if (!customerPhone.equalsIgnoreCase("")) {
                etCustomerPhone.setText(customerPhone);
            }
        }

        // The two gender options behave like a radio pair. Each click sets its own flag, clears
        // the other, sets genderCode and swaps the two radio images.
        llMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!maleSelected) {
                    maleSelected = true;
                    femaleSelected = false;
                    genderCode = 1;
                    ivMale.setImageResource(R.mipmap.ic_radio_button_on);
                    ivFemale.setImageResource(R.mipmap.ic_radio_button_off);
                }
            }
        });
        llFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!femaleSelected) {
                    femaleSelected = true;
                    maleSelected = false;
                    genderCode = 0;
                    ivFemale.setImageResource(R.mipmap.ic_radio_button_on);
                    ivMale.setImageResource(R.mipmap.ic_radio_button_off);
                }
            }
        });
        // A failed phone check returns before dismiss, so the dialog stays open for correction.
        // Otherwise the dialog is dismissed at the end of the handler.
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every mode except "start" saves and prints. The phone is optional: an entered
                // number must pass isValidMobile, and an empty one goes straight to the same
                // save-and-print steps in the else branch.
                if (mode == null || !mode.equalsIgnoreCase("start")) {
                    if (etCustomerPhone.length()>0) {
                        if (!isValidMobile(etCustomerPhone.getText().toString().trim())) {
                            Toast.makeText(getActivity(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        customerPhone = etCustomerPhone.getText().toString();

                                // Sets up the shared printer instance and feeds the paper before
                                // printReceipt writes. The printer has to be assigned here,
                                // because printReceipt uses the field.
                                printer = UsbPrintDriver.getInstance();
                                printer.resetPrinter();
                                printer.setNormalMode();
                                printer.setAlignment(printFontSize);
                                printer.setPrintMode(printAlignment);
                                printer.setUnderline(printLineSpacing);
                                printer.setCharset("GBK");
                                printer.carriageReturn();
                                printer.lineFeed();
                                printer.carriageReturn();
                                printer.lineFeed();
                                printer.carriageReturn();
                                printer.lineFeed();
                                printer.carriageReturn();
                                printer.lineFeed();

                                customerName = etCustomerName.getText().toString();
                                customerPhone = etCustomerPhone.getText().toString();
                                billerName = etBillerName.getText().toString();
                                if (!etCashReceived.getText().toString().equalsIgnoreCase("")) {
                                    cashTendered = Double.parseDouble(etCashReceived.getText().toString());
                                }
                                // A fresh id for each saved bill, which is also printed on the
                                // receipt.
                                billNumber = DateUtils.currentTimestampId();

                                // The gross amount is passed as total + discount and the net as
                                // total: with a total of 120 and a discount of 10 that is "130.0"
                                // and "120.0". The sale is stored before printReceipt runs, so the
                                // totals printReceipt later clears have already been handed over.
                                new PosDataAccess().insertSale(billNumber, billNumber, customerName, customerPhone,
                                        (total + discount) + "", totalTax + "", total + "", scannedItems, scannedItems.size(), totalQty, discount, subTotal);
                                printReceipt();

                    } else {
                        customerPhone = etCustomerPhone.getText().toString();
                        printer = UsbPrintDriver.getInstance();
                        printer.resetPrinter();
                        printer.setNormalMode();
                        printer.setAlignment(printFontSize);
                        printer.setPrintMode(printAlignment);
                        printer.setUnderline(printLineSpacing);
                        printer.setCharset("GBK");
                        printer.carriageReturn();
                        printer.lineFeed();
                        printer.carriageReturn();
                        printer.lineFeed();
                        printer.carriageReturn();
                        printer.lineFeed();
                        printer.carriageReturn();
                        printer.lineFeed();
                        customerName = etCustomerName.getText().toString();
                        customerPhone = etCustomerPhone.getText().toString();
                        billerName = etBillerName.getText().toString();
                        if (!etCashReceived.getText().toString().equalsIgnoreCase("")) {
                            cashTendered = Double.parseDouble(etCashReceived.getText().toString());
                        }
                        billNumber = DateUtils.currentTimestampId();

                        // Same save-and-print steps as the branch above, reached when no phone
                        // number was entered.
                        new PosDataAccess().insertSale(billNumber, billNumber, customerName, customerPhone,
                                (total + discount) + "", totalTax + "", total + "", scannedItems, scannedItems.size(), totalQty, discount, subTotal);
                        printReceipt();
                        }
                } else {
                    // In "start" mode a number is checked only when one is typed; an empty field
                    // is kept as an empty customerPhone.
                    if (etCustomerPhone.length()>0) {
                        if (!isValidMobile(etCustomerPhone.getText().toString().trim())) {
                            Toast.makeText(getActivity(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    customerPhone = etCustomerPhone.getText().toString();
                }
                dialog.dismiss();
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
     * Lets the user apply one bill-level promo before payment. Next requires a picked promo and
     * applies its discount only when the total is above the promo's minimum, then opens payment.
     * Skip opens payment with no new discount. The close icon dismisses without opening payment,
     * so checkout can be pressed again.
     */
    public void showCouponDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_couponcodes);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.getInt(Preferences.SCREEN_WIDTH,0)/3;
        lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT,0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final Button nextBtn = (Button) dialog.findViewById(R.id.btnNext);
        final Button skipBtn = (Button) dialog.findViewById(R.id.btnSkip);
        final ImageView close = (ImageView) dialog.findViewById(R.id.ivClose);
        final ListView promoList = (ListView) dialog.findViewById(R.id.lvPromosList);
        final TextView tvPromos = (TextView) dialog.findViewById(R.id.tvPromoName);
        final LinearLayout llPromos = (LinearLayout) dialog.findViewById(R.id.llCouponCodes);
        // The selection is reset each time the dialog opens, so Next can't reuse a promo from an
        // earlier checkout.
        selectedPromoId = 0;
        selectedPromoIndex = 0;
        // The adapter is built over the promos list the field points at now, and the click handler
        // below marks the selection on that same list.
        final SelectableProductAdapter promosAdapter = new SelectableProductAdapter(getActivity(), promos);
        promoList.setAdapter(promosAdapter);
        promoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks only the tapped promo as selected so the adapter shows a single choice,
                // and records its id and index for Next.
                for(int i =0;i<promos.size();i++){
                    if(i == position){
                        promos.get(i).selected = true;
                        selectedPromoId = promos.get(position).id;
                        selectedPromoIndex = position;
                    }else{
                        promos.get(i).selected = false;
                    }
               }
                promosAdapter.notifyDataSetChanged();
            }
        });

        llPromos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when there is at least one promo to show.
                if(promos.size()>0)
                    showPromoPicker(promos, tvPromos);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the id means a later Next without a new pick is refused.
                selectedPromoId = 0;
                dialog.dismiss();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedPromoId > 0) {
                    // The bill must be strictly above the promo's minimum. With eligMinAmount
                    // "500", a total of exactly 500.00 gets no discount, and the dialog still
                    // moves on to payment.
                    if(total > Double.parseDouble(promos.get(selectedPromoIndex).eligMinAmount)){
                        if(promos.get(selectedPromoIndex).flatDiscount.equalsIgnoreCase("Y")) {
                            // Flat discount, capped by maxDiscount: a value of "50" with
                            // maxDiscount "30" gives a discount of 30.
                            discount = Double.parseDouble(promos.get(selectedPromoIndex).value);
                            if(discount > StringUtils.toDouble(promos.get(selectedPromoIndex).maxDiscount))
                                discount = StringUtils.toDouble(promos.get(selectedPromoIndex).maxDiscount);
                            total = total - discount;
                        }else if(promos.get(selectedPromoIndex).flatDiscount.equalsIgnoreCase("N")){
                            // Percentage of the current total, capped by maxDiscount: a total of
                            // 400 with value "10" and maxDiscount "100" gives 40, and total
                            // becomes 360.
                            discount = total*(StringUtils.toDouble(promos.get(selectedPromoIndex).value) / 100);
                            if(discount > StringUtils.toDouble(promos.get(selectedPromoIndex).maxDiscount))
                                discount = StringUtils.toDouble(promos.get(selectedPromoIndex).maxDiscount);
                            total = total - discount;
                        }
                    }
                    // Rebuilds total from the line quantities and prices and subtracts discount
                    // once, so the payment dialog sees the line sum minus the discount: 400 of
                    // lines with a discount of 40 gives 360.00.
                    recalculateTotals();
                    showPaymentDialog();
                    dialog.dismiss();
                } else
                    Toast.makeText(getActivity(), "Please select a promo code to proceed further", Toast.LENGTH_SHORT).show();
            }
        });
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any discount already held in the field stays, because Skip only moves on.
                dialog.dismiss();
                showPaymentDialog();
            }
        });
        dialog.show();
    }

    /**
     * Takes payment in two presses of one button. The first press, after an option is picked,
     * checks the cash amount or the transaction number and relabels the button "Print Bill". The
     * second press opens the customer dialog in "end" mode. The button's label is the only record
     * of which step is current.
     */
    public void showPaymentDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_payment_optons);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.getInt(Preferences.SCREEN_WIDTH,0)/3;
        // This dialog is taller than the others: half the stored screen height instead of a third.
        lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT,0)/2;

        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText edCashReceived = (EditText) dialog.findViewById(R.id.etCashReceived);
        final EditText edTransactionNum = (EditText) dialog.findViewById(R.id.etTransactionNum);
        final TextView tvBillAmount = (TextView) dialog.findViewById(R.id.tvBillAmount);
        final TextView tvBalanceAmount = (TextView) dialog.findViewById(R.id.tvBalanceAmount);
        final TextView tvCashGiven = (TextView) dialog.findViewById(R.id.tvCashGiven);
        final TextView tvHeader = (TextView) dialog.findViewById(R.id.tvHeadertext);
        final LinearLayout llCash = (LinearLayout) dialog.findViewById(R.id.llCash);
        final LinearLayout llCardPayment = (LinearLayout) dialog.findViewById(R.id.llCreditCard);
        final LinearLayout llDebitPayment = (LinearLayout) dialog.findViewById(R.id.lldebitCard);
        final LinearLayout llPaytmPayment= (LinearLayout) dialog.findViewById(R.id.llPatym);
        final LinearLayout llCashOption= (LinearLayout) dialog.findViewById(R.id.llCashOption);
        final LinearLayout llBillAmount= (LinearLayout) dialog.findViewById(R.id.llBillAmount);
        final LinearLayout llBalanceAmount = (LinearLayout) dialog.findViewById(R.id.llBalanceAmount);
        final LinearLayout llCashGiven= (LinearLayout) dialog.findViewById(R.id.llCashGiven);
        final LinearLayout llEnterCash= (LinearLayout) dialog.findViewById(R.id.llEnterCash);
        final LinearLayout llEnterTransNo= (LinearLayout) dialog.findViewById(R.id.llEnterTransNo);
        final LinearLayout llPaymentOptions= (LinearLayout) dialog.findViewById(R.id.llPaymentOptions);
        final Button btnSubmit= (Button) dialog.findViewById(R.id.btnSubmit);
        final Button btnSBack= (Button) dialog.findViewById(R.id.btnBack);
        btnSubmit.setText("Submit");
        // The bill amount is shown with two decimals, e.g. 360 as "360.00".
        tvBillAmount.setText("" + String.format("%.2f",total));
        // Cash asks for the amount received; card, debit and Paytm, below, ask for a transaction
        // number instead. Each option sets its own flag and clears the other three.
        llCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCashPayment = true;
                isCardPayment = false;
                isDebitPayment = false;
                isPaytmPayment = false;
                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llEnterCash.setVisibility(View.VISIBLE);
                llEnterTransNo.setVisibility(View.GONE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                btnSBack.setVisibility(View.VISIBLE);
            }
        });
        llCardPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCashPayment = false;
                isCardPayment = true;
                isDebitPayment = false;
                isPaytmPayment = false;
                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.VISIBLE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                btnSBack.setVisibility(View.VISIBLE);
            }
        });
        llDebitPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCashPayment = false;
                isCardPayment = false;
                isDebitPayment = true;
                isPaytmPayment = false;
                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.VISIBLE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                btnSBack.setVisibility(View.VISIBLE);
            }
        });
        llPaytmPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCashPayment = false;
                isCardPayment = false;
                isDebitPayment = false;
                isPaytmPayment = true;
                llPaymentOptions.setVisibility(View.GONE);
                llCashOption.setVisibility(View.VISIBLE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.VISIBLE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                btnSBack.setVisibility(View.VISIBLE);
            }
        });
        // Back returns to the option list and empties both entry fields, so a later Submit can't
        // reuse stale input.
        btnSBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCashPayment = false;
                isCardPayment = false;
                isDebitPayment = false;
                isPaytmPayment = false;
                llPaymentOptions.setVisibility(View.VISIBLE);
                llCashOption.setVisibility(View.GONE);
                llEnterCash.setVisibility(View.GONE);
                llEnterTransNo.setVisibility(View.GONE);
                llBillAmount.setVisibility(View.VISIBLE);
                llBalanceAmount.setVisibility(View.GONE);
                llCashGiven.setVisibility(View.GONE);
                btnSBack.setVisibility(View.GONE);
                edCashReceived.setText("");
                edTransactionNum.setText("");
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((isCashPayment)||(isCardPayment)||(isDebitPayment)||(isPaytmPayment)) {
                    // The label was set to "Print Bill" by a successful first press, so this press
                    // moves on to the customer details.
                    if (btnSubmit.getText().toString().equalsIgnoreCase("Print Bill")) {
                        showCustomerDialog("end");
                        dialog.dismiss();
                    } else {
                        if (isCashPayment) {
                            if (!edCashReceived.getText().toString().equalsIgnoreCase("")) {
                                try {
                                    // The amount is trimmed and parsed. Text that is not a number
                                    // shows a toast and leaves the dialog as it is. A total of 360
                                    // with "500" received gives a balance of 140.00.
                                    balance = (Double.parseDouble(edCashReceived.getText().toString().trim())) - total;
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Exact payment is accepted, since a balance of 0 passes; "300"
                                // against 360 gives -60 and a toast.
                                if (balance >= 0) {
                                    btnSubmit.setText("Print Bill");
                                    btnSBack.setVisibility(View.GONE);
                                    llCash.setVisibility(View.GONE);
                                    llCashOption.setVisibility(View.VISIBLE);
                                    llBillAmount.setVisibility(View.VISIBLE);
                                    llBalanceAmount.setVisibility(View.VISIBLE);
                                    llCashGiven.setVisibility(View.VISIBLE);
                                    tvCashGiven.setText("" + edCashReceived.getText().toString());
                                    llEnterCash.setVisibility(View.GONE);
                                    llEnterTransNo.setVisibility(View.GONE);
                                    tvBalanceAmount.setText("" + String.format("%.2f",balance));
                                } else {
                                    btnSubmit.setText("Submit");
                                    Toast.makeText(getActivity(), "Please enter amount greater than bill amount", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Please enter amount received", Toast.LENGTH_SHORT).show();
                            }
                        } else if (isCardPayment||isDebitPayment||isPaytmPayment) {
                            // Any non-empty transaction number is accepted.
                            if (!edTransactionNum.getText().toString().equalsIgnoreCase("")) {
                                btnSubmit.setText("Print Bill");
                                btnSBack.setVisibility(View.GONE);
                                llCash.setVisibility(View.GONE);
                                llCashOption.setVisibility(View.VISIBLE);
                                llBillAmount.setVisibility(View.VISIBLE);
                                llBalanceAmount.setVisibility(View.GONE);
                                llCashGiven.setVisibility(View.GONE);
                                llEnterCash.setVisibility(View.GONE);
                                llEnterTransNo.setVisibility(View.GONE);
                                // Unlike the first display, this one uses plain concatenation, so
                                // 360 shows as "360.0".
                                tvBillAmount.setText("" + total);
                            } else {
                                Toast.makeText(getActivity(), "Please enter transaction number", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }else {
                    Toast.makeText(getActivity(), "Please select any of the payment options", Toast.LENGTH_SHORT).show();

                }
            }
        });

        dialog.show();
    }
    /**
     * Writes the receipt through the printer field, which must already be set up, then shows a
     * success alert and resets the bill. The layout is a header, a customer block, one or more
     * lines per item, a footer with totals and a closing message, in a 47-character-wide layout.
     */
    public void printReceipt(){
        String lineFeed = new String(new byte[] { 0x0A, 0x0A });
        String align = new String(new byte[] { 0x08, 0x03, 0x06 });
        byte[] bytes = { 1 };
        String s1 = new String(bytes);
        bytes = new byte[] { 2 };
        String s2 = new String(bytes);
        printer.printText(align);
        printer.printText("            Example Trading Company            \n" +
                "       100, Example Street, Sample Area,       \n" +
                "             EXAMPLE CITY - 000000             ");
        printer.printText(lineFeed);
        printer.printText("GSTIN: 00AAAAA0000A0Z0           PH #0000000000");
        printer.printText(lineFeed);
        printer.printText("                    Invoice                    ");
        printer.printText(lineFeed);
        printer.printText("-----------------------------------------------\n");

        // Left-aligned columns of 14 and 13 characters keep the right-hand labels lined up: a
        // 10-digit phone number gets 4 trailing spaces.
        String customerDetails = "Name  : " +padOrTruncate(customerName,14)
                + " Bill No : "+padOrTruncate(billNumber,13) + "\n" +
                "Mobile: "+padOrTruncate(customerPhone,14)+" Date    : "+ DateUtils.currentDate() + "\n" +
                "Add   : "+padOrTruncate(customerAddress,14)+" Time    : "+DateUtils.currentHourMinute() + "\n";
        printer.printText(customerDetails);
        printer.printText("-----------------------------------------------\n");
        // The item columns below are 17 for the name, 6 for HSN, 3 for quantity, and 8 each for
        // rate and amount, joined by single spaces: 46 characters per row.
        String heading = "      ITEM           HSN  QTY   RATE    AMOUNT\n";
        printer.printText(heading);
        printer.printText("-----------------------------------------------\n");
        String contentLine = "";
        for (int i = 0; i < scannedItems.size(); i++) {
            // Uses the line price, which already includes any item-level promo, rather than the
            // MRP.
            subTotal = subTotal + (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).price));
            // A line with a positive discount prints its amount as quantity times (MRP minus
            // discount) and adds a Discount row. With MRP "200", discount "20" and quantity 2,
            // that gives 400 - 40 = 360.00 and "Discount  : 20.00".
            if(!(scannedItems.get(i).discount.equalsIgnoreCase(""))&&(StringUtils.toDouble(scannedItems.get(i).discount) > 0.00)) {
                // The SGST row prints the rate padded to 5, then MRP minus its SGST share, then
                // the share itself: MRP 200 at "9" gives "9%   ", "182.0   " and "18.00   ".
                contentLine = padOrTruncate(scannedItems.get(i).name, 17)
                        + " " + formatHsn(scannedItems.get(i).hsnCode)
                        + " " + formatQty(scannedItems.get(i).quantity + "")
                        + " " + formatAmount(String.format("%.2f", Double.parseDouble(scannedItems.get(i).mrp)))
                        + " " + formatAmount(String.format("%.2f", (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).mrp) - (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).discount)))))
                        + "" + "\nSGST      : " + padOrTruncate(scannedItems.get(i).sgst + "%", 5) + "    " +
                        padOrTruncate((StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) *(StringUtils.toDouble(scannedItems.get(i).sgst)/100)))+"",8) +"    "+
                        padOrTruncate(String.format("%.2f",(StringUtils.toDouble(scannedItems.get(i).mrp) *(StringUtils.toDouble(scannedItems.get(i).sgst)/100)))+"",8)+
                        "\nCGST      : " + padOrTruncate(scannedItems.get(i).cgst + "%", 5) + "    " +
                        padOrTruncate((StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) *(StringUtils.toDouble(scannedItems.get(i).sgst)/100)))+"",8) +"    "+
                        padOrTruncate(String.format("%.2f",(StringUtils.toDouble(scannedItems.get(i).mrp) *(StringUtils.toDouble(scannedItems.get(i).cgst)/100)))+"",8)+
                        "\nDiscount  : " + String.format("%.2f", StringUtils.toDouble(scannedItems.get(i).discount))+ "\n";
            }else{
                contentLine = padOrTruncate(scannedItems.get(i).name, 17)
                        + " " + formatHsn(scannedItems.get(i).hsnCode)
                        + " " + formatQty(scannedItems.get(i).quantity + "")
                        + " " + formatAmount(String.format("%.2f", Double.parseDouble(scannedItems.get(i).mrp)))
                        + " " + formatAmount(String.format("%.2f", (scannedItems.get(i).quantity * Double.parseDouble(scannedItems.get(i).mrp))))
                        + "" + "\nSGST      : " + padOrTruncate(scannedItems.get(i).sgst + "%", 5) + "    " +
                        padOrTruncate((StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) *(StringUtils.toDouble(scannedItems.get(i).sgst)/100)))+"",8) +"    "+
                        padOrTruncate(String.format("%.2f",(StringUtils.toDouble(scannedItems.get(i).mrp) *(StringUtils.toDouble(scannedItems.get(i).sgst)/100)))+"",8)+
                        "\nCGST      : " + padOrTruncate(scannedItems.get(i).cgst + "%", 5) + "    " +
                        padOrTruncate((StringUtils.toDouble(scannedItems.get(i).mrp) - (StringUtils.toDouble(scannedItems.get(i).mrp) *(StringUtils.toDouble(scannedItems.get(i).sgst)/100)))+"",8) +"    "+
                        padOrTruncate(String.format("%.2f",(StringUtils.toDouble(scannedItems.get(i).mrp) *(StringUtils.toDouble(scannedItems.get(i).cgst)/100)))+"",8)+
                        "\n";
            }

            printer.printText(contentLine);
        }
        printer.printText("-----------------------------------------------\n");
        // Item count and quantity are padded to 5 so the SubTotal and Discount labels line up.
        String footerContent = "Tot Items : "+ padOrTruncate(""+scannedItems.size(), 5) +"       SubTotal :    "+String.format("%.2f",subTotal)+"\n" +
                "Tot Qty   : "+padOrTruncate(""+totalQty,5)+"       Discount :    "+String.format("%.2f",discount)+"\n";
        printer.printText(footerContent);
        tax = (subTotal / 100) * 18;
        // This local String shadows the total field, which is why the reset below writes
        // this.total. The printed figure is subTotal - discount: a subtotal of 400 and a discount
        // of 40 print as 360.00.
        String total = "                 TOTAL AMOUNT (Rs.)  " + String.format("%.2f",subTotal-discount)+"\n";
        printer.printText(total);
        printer.printText("-----------------------------------------------\n");
        String userName = "User Name             : " + prefs.getString(Preferences.USER_NAME,"")+"\n";
        printer.printText(userName);
        printer.printText("-----------------------------------------------\n");
        printer.printText("     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n");
        printer.printText("           Thank you !! Visit Again !!         ");
        printer.printText(lineFeed);
        printer.printText(lineFeed);
        printer.printText(lineFeed);
        printer.printText(lineFeed);
        printer.printText(lineFeed);
        printer.printText(lineFeed);
        // The action is empty, so OK only dismisses and the tab stays open for the next bill.
        showAlertDialog(getActivity(), "Success!", "Records saved and Printing done successfully.", "Ok", "", "");

        // Resets the bill for the next customer. scannedItems is cleared in place, so
        // productAdapter, which wraps the same list, sees it empty, and the summary views are set
        // back to zero.
        subTotal = 0.00;
        discount = 0.00;
        this.total = 0.00;
        tax = 0.00;
        totalQty = 0;
        totalTax = 0.00;
        billNumber = "";
        scannedItems.clear();
        itemsList.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        totalItemsView.setText("0");
        totalQtyView.setText("0");
        totalView.setText("0.0");
    }

    /**
     * Runs the same lookup flow as the search dialogs: one match is added at once, several open
     * the picker, and none shows a toast. A null barcode does nothing.
     */
    public void searchByBarcode(final String barcode) {
        if (barcode != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<Product2> products = new PosDataAccess().getProductByCode(barcode);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (products != null && products.size() > 0) {
                                if (products.size() == 1) {
                                    addScannedProduct(products.get(0));
                                } else {
                                    showProductSearch(products);
                                }
                            } else {
                                Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * Right-aligns an HSN code in 6 characters and keeps only the first 6 when longer: "0902"
     * becomes "  0902" and "09021010" becomes "090210".
     */
    public String formatHsn(String amount) {
        if (amount.length() >= 6) {
            return amount.substring(0, 6);
        } else {
            int paddingSize = 6 - amount.length();
            for (int i = 0; i < paddingSize; i++) {
                amount = " " + amount;
            }
            return amount;
        }
    }
    /**
     * Right-aligns a quantity in 3 characters: "2" becomes "  2". Longer values are kept whole, so
     * "1200" pushes the rest of that row one place right.
     */
    public String formatQty(String amount) {
        if (amount.length() < 3) {
            int paddingSize = 3 - amount.length();
            for (int i = 0; i < paddingSize; i++) {
                amount = " " + amount;
            }
            return amount;
        } else {
            return amount;
        }
    }
    /**
     * Right-aligns an amount in 8 characters: "360.00" becomes "  360.00". Longer values are kept
     * whole and push the row wider.
     */
    public String formatAmount(String amount) {
        if (amount.length() < 8) {
            int paddingSize = 8 - amount.length();
            for (int i = 0; i < paddingSize; i++) {
                amount = " " + amount;
            }
            return amount;
        } else {
            return amount;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llNewTab:
                // A tab is added only while there are fewer than 5. With 4 tabs, the next is named
                // "Tab5"; at 5, the click does nothing.
                if (((BillingActivityNew) getActivity()).pagerAdapter.getCount() < 5) {
                    MaterialTab tab = ((BillingActivityNew) getActivity()).tabHost.newTab().setText("Tab" + (((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1)).setTabListener((BillingActivityNew) getActivity());
                    ((BillingActivityNew) getActivity()).tabHost.addTab(tab);
                    ((BillingActivityNew) getActivity()).tabHost.setAccentColor(getResources().getColor(R.color.btncolor));
                    ((BillingActivityNew) getActivity()).tabHost.setTextColor(getResources().getColor(R.color.black));
                    ((BillingActivityNew) getActivity()).tabHost.setPrimaryColor(getResources().getColor(R.color.tab_back));
                    ((BillingActivityNew) getActivity()).tabHost.notifyDataSetChanged();
                    ((BillingActivityNew) getActivity()).pagerAdapter.setTabCount(((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1);
                    ((BillingActivityNew) getActivity()).viewPager.setCurrentItem(((BillingActivityNew) getActivity()).pagerAdapter.getCount() + 1);
                }
                break;
            case R.id.llSearchbyBarcode:
                showBarcodeDialog();
                break;
            case R.id.llSearchbyProduct:
                showProductSearchDialog();
                break;
            case R.id.llPrintLstRcpt:
                // With a single tab, the screen is left for OptionsActivity and this activity is
                // finished; with more, only the current tab is removed.
                if ((((BillingActivityNew) getActivity()).pagerAdapter.getCount() > 0) && (((BillingActivityNew) getActivity()).pagerAdapter.getCount() == 1)) {
                    Intent intent = new Intent(getActivity(), OptionsActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    ((BillingActivityNew) getActivity()).pagerAdapter.removeTab(((BillingActivityNew) getActivity()).viewPager.getCurrentItem());
                    ((BillingActivityNew) getActivity()).pagerAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Reuses the customer details layout as a name search. The other fields are hidden and the
     * autocomplete is shown, filtered over allProducts. Submit looks up the barcode of the picked
     * suggestion and adds it through the same flow as a barcode entry. Typing without picking
     * shows "Please enter barcode".
     */
    public void showProductSearchDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.getInt(Preferences.SCREEN_WIDTH,0)/3;
        lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT,0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText barcodeEdit = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText phoneEdit = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        final TextView heading = (TextView) dialog.findViewById(R.id.tvHeadertext);
        final TextView orText = (TextView) dialog.findViewById(R.id.tvOr);
        final EditText cashEdit = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText billerEdit = (EditText) dialog.findViewById(R.id.etBillerName);
        productNameInput = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);
        Button submitBtn = (Button) dialog.findViewById(R.id.btnPrint);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btnCancel);
        cancelBtn.setVisibility(View.VISIBLE);
        barcodeEdit.setVisibility(View.GONE);
        phoneEdit.setVisibility(View.GONE);
        cashEdit.setVisibility(View.GONE);
        billerEdit.setVisibility(View.GONE);
        orText.setVisibility(View.GONE);
        barcodeEdit.setHint("Enter Barcode");
        heading.setText("Search by product name");
        submitBtn.setText("Submit");
        productNameInput.setVisibility(View.VISIBLE);
        // Both are reset so a pick from an earlier dialog can't carry over into this one.
        searchActive = false;
        selectedProductCode = "";
        // Built over allProducts itself, so products that finish loading after this point are
        // still in the list being filtered.
        final ProductFilterAdapter productFilterAdapter = new ProductFilterAdapter(getActivity(), allProducts, this, "");
        productNameInput.setAdapter(productFilterAdapter);
        productNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                productNameInput.setText(searchResults.get(position).name);
                // Picking a suggestion is the only thing that sets selectedProductCode. It is
                // cleared when this dialog opens and when new text is typed, and Submit goes by it
                // rather than by the typed text.
                selectedProductCode = searchResults.get(position).barcode;
            }
        });
        productNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text changes made while the widget is completing a picked suggestion return
                // early, so picking doesn't clear the code that was just set or start another
                // filter.
                if (productNameInput.isPerformingCompletion()) {
                    return;
                }
                // Any typing drops an earlier pick, so Submit needs a fresh pick that matches the
                // text shown.
                selectedProductCode = "";
                productFilterAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedProductCode.equalsIgnoreCase("")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The lookup goes by the barcode of the picked suggestion, on a worker
                            // thread, with the result handed to the UI thread.
                            final ArrayList<Product2> products = new PosDataAccess().getProductByCode(selectedProductCode);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (products != null && products.size() > 0) {
                                        if (products.size() == 1) {
                                            addScannedProduct(products.get(0));
                                        } else {
                                            showProductSearch(products);
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        }
                    }).start();
                } else {
                    Toast.makeText(getActivity(), "Please enter barcode", Toast.LENGTH_SHORT).show();
                }
                // Dismisses as soon as the lookup starts, so the result arrives after the dialog
                // is gone.
                dialog.dismiss();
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
     * Reuses the customer details layout as a barcode prompt, with the customer-name field as the
     * barcode input. Submit starts the lookup and dismisses at once; the result then goes through
     * the same add, pick or toast flow as searchByBarcode.
     */
    public void showBarcodeDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = prefs.getInt(Preferences.SCREEN_WIDTH,0)/3;
        lp.height = prefs.getInt(Preferences.SCREEN_HEIGHT,0)/3;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText barcodeEdit = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText phoneEdit = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        final TextView heading = (TextView) dialog.findViewById(R.id.tvHeadertext);
        final TextView orText = (TextView) dialog.findViewById(R.id.tvOr);
        final EditText cashEdit = (EditText) dialog.findViewById(R.id.etCashTendered);
        final EditText billerEdit = (EditText) dialog.findViewById(R.id.etBillerName);
        productNameInput = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);
        Button submitBtn = (Button) dialog.findViewById(R.id.btnPrint);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btnCancel);
        cancelBtn.setVisibility(View.VISIBLE);
        phoneEdit.setVisibility(View.GONE);
        cashEdit.setVisibility(View.GONE);
        billerEdit.setVisibility(View.GONE);
        orText.setVisibility(View.GONE);
        barcodeEdit.setHint("Enter Barcode");
        heading.setText("Please enter barcode");
        submitBtn.setText("Submit");
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!barcodeEdit.getText().toString().equalsIgnoreCase("")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The barcode text is read on the worker thread, after the dialog has
                            // already been dismissed.
                            final ArrayList<Product2> products = new PosDataAccess().getProductByCode(barcodeEdit.getText().toString());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (products != null && products.size() > 0) {
                                        if (products.size() == 1) {
                                            addScannedProduct(products.get(0));
                                        } else {
                                            showProductSearch(products);
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "Invalid Barcode Scan", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        }
                    }).start();
                } else {
                    Toast.makeText(getActivity(), "Please enter barcode", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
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
}
