package com.obdarix.pos.teatime.activities;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.data.SyncWriter;
import com.obdarix.pos.teatime.listener.BillingListener;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.util.StringUtils;
import java.util.ArrayList;

/**
 * Billing screen with five independent carts, one per tab. It receives service results through
 * onEvent and adds barcode scans to the cart of the active tab.
 */
public class BillingLatestActivity extends BaseActivity implements View.OnClickListener,
        BillingListener, DataCallback {

    private ListView listTab1;
    private ListView listTab2;
    private ListView listTab3;
    private ListView listTab4;
    private ListView listTab5;

    private TextView emptyCartView;
    private TextView tab2TotalBillText;

    private TextView emptyTab2;

    private TextView tab3TotalBillText;
    private TextView emptyTab3;

    private TextView tab4TotalBillText;
    private TextView emptyTab4;

    private TextView tab5TotalBillText;
    private TextView emptyTab5;
    private Preferences settings;
    private MasterData masters;
    AutoCompleteTextView nameInput;
    AutoCompleteTextView phoneInput;
    AutoCompleteTextView addressField;
    public ArrayList<Product2> cartItems2 = null;
    public ArrayList<Bill> bills = null;

    private BillingAdapter adapterTab1;
    private CartAdapter adapterTab2;
    private CartItemAdapterV3 adapterTab3;
    private CartItemAdapterV2 adapterTab4;
    private CartItemAdapter adapterTab5;
    private TextView subTotalText;

    /**
     * Selects which cart scanItem edits. Valid values are 1 to 5; any other value makes scanItem
     * do nothing.
     */
    private int currentTab = 1;
    private double billAmount = 0.0;
    /**
     * Each cart keeps the most recently scanned product at index 0, because scanItem always
     * inserts there.
     */
    private ArrayList<Product2> tab1Items = new ArrayList<>();
    /**
     * These three flags are fields, not locals, so their values carry from one scanItem call to
     * the next.
     */
    private boolean duplicateFound = false;
    private boolean alreadyScanned = false;
    private boolean offerMatched = false;
    private ArrayList<Product2> tab2Items = new ArrayList<>();
    private ArrayList<Product2> tab3Items = new ArrayList<>();
    private ArrayList<Product2> tab4Items = new ArrayList<>();
    private ArrayList<Product2> tab5Items = new ArrayList<>();

    /**
     * Shows the shared progress dialog or updates its text. It is posted with runOnUiThread
     * because the dialog may only be touched on the UI thread.
     */
    class ProgressDialogRunnable implements Runnable {

        private String message;
        private String title;

        public ProgressDialogRunnable(String message, String title) {
            this.message = message;
            this.title = title;
        }

        public void run() {

            try {
                // A dialog that exists but is no longer showing is replaced by a new one rather
                // than reused.
                if (progressDialog3 == null
                        || (progressDialog3 != null && !progressDialog3
                        .isShowing())) {
                    progressDialog3 = ProgressDialog.show(
                            BillingLatestActivity.this, title, message);
                } else if (progressDialog3 == null
                        || (progressDialog3 != null && progressDialog3
                        .isShowing())) {
                    progressDialog3.setMessage(message);
                }
            } catch (Exception e) {
                // If show or setMessage fails, the reference is dropped so the next call builds a
                // fresh dialog.
                progressDialog3 = null;
            }
        }
    }

    /**
     * Dispatches service results by type. On failure, the data field is read as the error text
     * instead of the payload.
     */
    @Override
    public void onEvent(ServiceResponse response) {

        switch (response.type) {

            case WS_GET_ALLBILLS:
                // On failure the earlier bills list is kept unchanged.
                if (!response.failed) {
                    bills = (ArrayList<Bill>) response.data;
                }
                break;
            case WS_GET_BILLDETAILS:
                if (!response.failed) {
                    // The progress dialog is hidden on both outcomes before printing or alerting,
                    // so it never sits on top of either.
                    hideProgress();
                    Bill bill = (Bill) response.data;
                    // A successful response with no bill hides the progress but prints nothing.
                    if (bill != null) {
                        printInvoice(bill);
                    }
                } else {
                    hideProgress();
                    showAlert(this, "Alert!", (String) response.data, "OK", "", "");
                }
                break;

            case WS_PROGRESS_MASTERS:


                if (!response.failed) {
                    masters = (MasterData) response.data;
                    // The masters version is stored before the batch write starts, so it is saved
                    // even if writing fails.
                    settings.save(Preferences.KEY_MASTERS_VERSION, masters.version);
                    if (masters != null) {
                        // The batch write runs off the UI thread. Hiding the progress and the
                        // alert are posted back to the UI thread because dialogs cannot be shown
                        // from the worker.
                        new Thread(new Runnable() {
                            public void run() {
                                new SyncWriter().writeBatch(masters);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        hideProgress();
                                        showAlert(BillingLatestActivity.this, "Success!", "Masters Synced Successfully.", "Ok", "", "");
                                    }
                                });
                            }
                        }).start();

                    }
                }
                break;
            case WS_SAVE_SALES:
                if (!response.failed) {
                    // This list holds the bills the server accepted. Only these are removed from
                    // the local store.
                    ArrayList<Bill> postBills = (ArrayList<Bill>) response.data;

                    if (postBills != null && postBills.size() > 0) {
                        for (int i = 0; i < postBills.size(); i++) {
                            // The bill is captured as final so the worker thread below can read
                            // it.
                            final Bill bill = (Bill) postBills.get(i);
                            // Each bill is deleted on its own thread. These threads are not
                            // awaited, so the success alert can appear before the local deletes
                            // finish.
                            new Thread(new Runnable() {
                                public void run() {


                                    new PosDataAccess().deleteSale(bill.billNo);
                                }

                            }).start();

                        }
                        hideProgress();
                        showAlert(this, "Success!", "Orders Synced Successfully.", "Ok", "", "");


                    }
                } else {

                    // The failure alert is shown first and the progress is hidden after it. Both
                    // run on the thread that delivered the event.
                    showAlert(this, "Alert!", (String) response.data, "Ok", "", "");
                    hideProgress();
                }


                break;
            default:
                break;
        }
    }

    /**
     * The call is posted to the UI thread, so callers on worker threads can use it. The dialog
     * title is always empty.
     */
    @Override
    public void showProgress(String text) {

        runOnUiThread(new ProgressDialogRunnable(text, ""));
    }


    // Adds the scanned product to the cart of the current tab, carrying over the quantity of an earlier scan
    public void scanItem(Product2 item, Promo promo) {
        // All five cases follow the same steps and differ only in their list, adapter and views. A
        // change to one case usually needs the same change in the other four.
        switch (currentTab) {

            case 1:
                if (tab1Items.size() > 0) {

                    for (int i = 0; i < tab1Items.size(); i++) {

                        // A repeat scan is matched by both id and code, with the code compared
                        // ignoring case. The stored line's code must be non-null.
                        if ((tab1Items.get(i).id == item.id)
                                && tab1Items.get(i).code
                                .equalsIgnoreCase(item.code)) {
                            duplicateFound = true;
                            alreadyScanned = true;
                            // The new scan replaces the old line and takes over its quantity
                            // instead of starting again.
                            item.quantity = tab1Items.get(i).quantity;

                            double qnty = tab1Items.get(i).quantity;
                            double price = StringUtils.toDouble(tab1Items.get(i).price);
                            // The amount is the old quantity times the old line's price, stored as
                            // text. For example, quantity 3 at price "12.50" gives "37.5".
                            item.amount = (qnty * price) + "";


                            // The old line is removed so that only one line per product remains
                            // after the new one is inserted.
                            tab1Items.remove(i);
                        }
                    }
                }
                // The scanned item always goes to the top, so tab1Items.get(0) below refers to
                // this item.
                tab1Items.add(0, item);


                // Offers and the editable duplicate dialog apply only while stock is above zero.
                if (item.stock > 0) {

                    if (!alreadyScanned) {
                        // When promo is non-null, its active, buyGet and flat fields must be
                        // non-null, because they are compared directly.
                        if (promo != null && promo.active.equalsIgnoreCase("N")) {
                            if (promo.buyGet.equalsIgnoreCase("N")) {
                                String offer = "";
                                // A flat value of "Y" means the discount is shown in rupees, and
                                // "N" means a percentage. Any other value shows no dialog.
                                if (promo.flat.equalsIgnoreCase("Y")) {
                                    offer = "There is " + promo.discountValue
                                            + "Rs flat discount on this product."
                                            + "Do you want to avail it?";
                                    // A discount offer allows a quantity from 0 up to the
                                    // product's maxQuantity.
                                    showQuantityDialog(offer,
                                            tab1Items, item,
                                            0, item.maxQuantity,
                                            promo);

                                } else if (promo.flat.equalsIgnoreCase("N")) {
                                    offer = "There is " + promo.discountValue
                                            + "% discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab1Items, item,
                                            0, item.maxQuantity,
                                            promo);
                                }
                            } else {

                                // A buy/get offer is offered when any line in this cart already
                                // has exactly promo.buyQty units.
                                for (int i = 0; i < tab1Items.size(); i++) {
                                    if (item.stock > 0
                                            && tab1Items.get(i).quantity == promo.buyQty) {
                                        offerMatched = true;
                                    }

                                }
                                if (offerMatched) {
                                    String offer = "Buy " + promo.buyQty
                                            + " get " + promo.getQty
                                            + " offer on this product."
                                            + "Do you want to avail it?";

                                    // For buy/get offers, the quantity cap is promo.buyQty instead
                                    // of maxQuantity.
                                    showQuantityDialog(offer,
                                            tab1Items, item,
                                            0, promo.buyQty,
                                            promo);
                                }
                            }
                        }
                    } else {
                        // The repeat scan is edited through the top line, which is the item just
                        // inserted and carrying the old quantity.
                        showDuplicateScanDialog(
                                "This item is already scanned.",
                                tab1Items, tab1Items.get(0),
                                0, item.maxQuantity,
                                promo);
                    }
                } else {
                    if (alreadyScanned) {
                        // With no stock, the duplicate dialog gets a cap of 0 and no promo, so no
                        // quantity can be added and no offer applied.
                        showDuplicateScanDialog(
                                "This item is already scanned.",
                                tab1Items, tab1Items.get(0),
                                0, 0,
                                null);
                    }


                }
                if (tab1Items.size() > 0) {
                    listTab1.setVisibility(ListView.VISIBLE);
                    emptyCartView.setVisibility(TextView.GONE);
                    // The adapter is rebuilt on every scan so it picks up this scan's promo.
                    adapterTab1 = new BillingAdapter(this, tab1Items, promo);
                    listTab1.setAdapter(adapterTab1);
                    // Other carts' adapters and all tab totals are refreshed after this cart
                    // changes.
                    refreshAdapters();
                    refreshTabTotals();
                } else {
                    // The total uses the default locale with two decimals, for example 45.5
                    // becomes "  45.50".
                    subTotalText.setText("  "
                            + String.format("%.2f", billAmount));
                    listTab1.setVisibility(ListView.GONE);
                    emptyCartView.setVisibility(TextView.VISIBLE);
                }

                if (!duplicateFound) {
                    Toast.makeText(this, "Invalid Barcode Scan",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case 2:
                if (tab2Items.size() > 0) {

                    for (int i = 0; i < tab2Items.size(); i++) {

                        // Same matching rule as cart 1: id and case-insensitive code.
                        if ((tab2Items.get(i).id == item.id)
                                && tab2Items.get(i).code
                                .equalsIgnoreCase(item.code)) {
                            duplicateFound = true;
                            alreadyScanned = true;
                            item.quantity = tab2Items.get(i).quantity;

                            double qnty = tab2Items.get(i).quantity;
                            double price = StringUtils.toDouble(tab2Items.get(i).price);
                            // Same example as cart 1: 3 units at "12.50" gives "37.5".
                            item.amount = (qnty * price) + "";


                            tab2Items.remove(i);
                        }
                    }
                }
                // Top insertion keeps tab2Items.get(0) pointing at this scan for the dialogs
                // below.
                tab2Items.add(0, item);

                if (item.stock > 0) {

                    if (!alreadyScanned) {
                        if (promo != null && promo.active.equalsIgnoreCase("N")) {
                            if (promo.buyGet.equalsIgnoreCase("N")) {
                                String offer = "";
                                if (promo.flat.equalsIgnoreCase("Y")) {
                                    offer = "There is " + promo.discountValue
                                            + "Rs flat discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab2Items, item,
                                            0, item.maxQuantity,
                                            promo);

                                } else if (promo.flat.equalsIgnoreCase("N")) {
                                    offer = "There is " + promo.discountValue
                                            + "% discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab2Items, item,
                                            0, item.maxQuantity,
                                            promo);
                                }
                            } else {

                                // The buy/get check scans only this cart's lines.
                                for (int i = 0; i < tab2Items.size(); i++) {
                                    if (item.stock > 0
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
                        showDuplicateScanDialog(
                                "This item is already scanned.",
                                tab2Items, tab2Items.get(0),
                                0, item.maxQuantity,
                                promo);
                    }
                } else {
                    if (alreadyScanned) {
                        showDuplicateScanDialog(
                                "This item is already scanned.",
                                tab2Items, tab2Items.get(0),
                                0, 0,
                                null);
                    }


                }
                if (tab2Items.size() > 0) {
                    listTab2.setVisibility(ListView.VISIBLE);
                    emptyTab2.setVisibility(TextView.GONE);
                    // Cart 2 uses CartAdapter. Each tab binds its own adapter class.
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

            case 3:
                if (tab3Items.size() > 0) {

                    for (int i = 0; i < tab3Items.size(); i++) {


                        // In this case the amount is computed before the quantity is copied. The
                        // order does not matter, because both read the old line.
                        if (tab3Items.get(i).id == item.id
                                && tab3Items.get(i).code
                                .equalsIgnoreCase(item.code)) {
                            duplicateFound = true;
                            alreadyScanned = true;

                            double qnty = tab3Items.get(i).quantity;
                            double price = StringUtils.toDouble(tab3Items.get(i).price);
                            item.amount = (qnty * price) + "";


                            item.quantity = tab3Items.get(i).quantity;
                            tab3Items.remove(i);
                        }
                    }
                }
                // Top insertion keeps tab3Items.get(0) pointing at this scan.
                tab3Items.add(0, item);

                if (item.stock > 0) {

                    if (!alreadyScanned) {
                        if (promo != null && promo.active.equalsIgnoreCase("N")) {
                            if (promo.buyGet.equalsIgnoreCase("N")) {
                                String offer = "";
                                if (promo.flat.equalsIgnoreCase("Y")) {
                                    offer = "There is " + promo.discountValue
                                            + "Rs flat discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab3Items, item,
                                            0, item.maxQuantity,
                                            promo);

                                } else if (promo.flat.equalsIgnoreCase("N")) {
                                    offer = "There is " + promo.discountValue
                                            + "% discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab3Items, item,
                                            0, item.maxQuantity,
                                            promo);
                                }
                            } else {

                                // Only cart 3's lines count toward the buy/get match.
                                for (int i = 0; i < tab3Items.size(); i++) {
                                    if (item.stock > 0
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
                        showDuplicateScanDialog(
                                "This item is already scanned.",
                                tab3Items, tab3Items.get(0),
                                0, item.maxQuantity,
                                promo);
                    }
                } else {
                    if (alreadyScanned) {
                        showDuplicateScanDialog(
                                "This item is already scanned.",
                                tab3Items, tab3Items.get(0),
                                0, 0,
                                null);
                    }


                }
                if (tab3Items.size() > 0) {
                    listTab3.setVisibility(ListView.VISIBLE);
                    emptyTab3.setVisibility(TextView.GONE);
                    // Cart 3 binds CartItemAdapterV3 with this scan's promo.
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

            case 4:
                if (tab4Items.size() > 0) {

                    for (int i = 0; i < tab4Items.size(); i++) {


                        // Same order as cart 3: the amount comes from the old line, then the
                        // quantity is copied.
                        if (tab4Items.get(i).id == item.id
                                && tab4Items.get(i).code
                                .equalsIgnoreCase(item.code)) {
                            duplicateFound = true;
                            alreadyScanned = true;

                            double qnty = tab4Items.get(i).quantity;
                            double price = StringUtils.toDouble(tab4Items.get(i).price);
                            item.amount = (qnty * price) + "";

                            item.quantity = tab4Items.get(i).quantity;
                            tab4Items.remove(i);
                        }
                    }
                }
                // Top insertion keeps tab4Items.get(0) pointing at this scan.
                tab4Items.add(0, item);

                if (item.stock > 0) {

                    if (!alreadyScanned) {
                        if (promo != null && promo.active.equalsIgnoreCase("N")) {
                            if (promo.buyGet.equalsIgnoreCase("N")) {
                                String offer = "";
                                if (promo.flat.equalsIgnoreCase("Y")) {
                                    offer = "There is " + promo.discountValue
                                            + "Rs flat discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab4Items, item,
                                            0, item.maxQuantity,
                                            promo);

                                } else if (promo.flat.equalsIgnoreCase("N")) {
                                    offer = "There is " + promo.discountValue
                                            + "% discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab4Items, item,
                                            0, item.maxQuantity,
                                            promo);
                                }
                            } else {

                                for (int i = 0; i < tab4Items.size(); i++) {
                                    if (item.stock > 0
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
                        showDuplicateScanDialog(
                                "This item is already scanned.",
                                tab4Items, tab4Items.get(0),
                                0, item.maxQuantity,
                                promo);
                    }
                } else {
                    if (alreadyScanned) {
                        showDuplicateScanDialog(
                                "This item is already scanned.",
                                tab4Items, tab4Items.get(0),
                                0, 0,
                                null);
                    }


                }
                if (tab4Items.size() > 0) {
                    listTab4.setVisibility(ListView.VISIBLE);
                    emptyTab4.setVisibility(TextView.GONE);
                    // Cart 4 binds CartItemAdapterV2 with this scan's promo.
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

            case 5:
                if (tab5Items.size() > 0) {

                    for (int i = 0; i < tab5Items.size(); i++) {

                        // Same matching rule as the other carts.
                        if (tab5Items.get(i).id == item.id
                                && tab5Items.get(i).code
                                .equalsIgnoreCase(item.code)) {
                            duplicateFound = true;
                            alreadyScanned = true;
                            item.quantity = tab5Items.get(i).quantity;


                            double qnty = tab5Items.get(i).quantity;
                            double price = StringUtils.toDouble(tab5Items.get(i).price);
                            item.amount = (qnty * price) + "";

                            tab5Items.remove(i);
                        }
                    }
                }
                // Top insertion keeps tab5Items.get(0) pointing at this scan.
                tab5Items.add(0, item);

                if (item.stock > 0) {

                    if (!alreadyScanned) {
                        if (promo != null && promo.active.equalsIgnoreCase("N")) {
                            if (promo.buyGet.equalsIgnoreCase("N")) {
                                String offer = "";
                                if (promo.flat.equalsIgnoreCase("Y")) {
                                    offer = "There is " + promo.discountValue
                                            + "Rs flat discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab5Items, item,
                                            0, item.maxQuantity,
                                            promo);

                                } else if (promo.flat.equalsIgnoreCase("N")) {
                                    offer = "There is " + promo.discountValue
                                            + "% discount on this product."
                                            + "Do you want to avail it?";
                                    showQuantityDialog(offer,
                                            tab5Items, item,
                                            0, item.maxQuantity,
                                            promo);
                                }
                            } else {

                                for (int i = 0; i < tab5Items.size(); i++) {
                                    if (item.stock > 0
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
                        showDuplicateScanDialog(
                                "This item is already scanned.",
                                tab5Items, tab5Items.get(0),
                                0, item.maxQuantity,
                                promo);
                    }
                } else {
                    if (alreadyScanned) {
                        showDuplicateScanDialog(
                                "This item is already scanned.",
                                tab5Items, tab5Items.get(0),
                                0, 0,
                                null);
                    }


                }
                if (tab5Items.size() > 0) {
                    listTab5.setVisibility(ListView.VISIBLE);
                    emptyTab5.setVisibility(TextView.GONE);
                    // Cart 5 binds CartItemAdapter with this scan's promo.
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

            // A currentTab outside 1 to 5 leaves every cart and view unchanged.
            default:
                break;
        }
    }

}
