/*
 * Lets the user choose a product by barcode, then asks the web service for that product's stock
 * batches and shows them in an expandable list with every group opened. setupContent builds the
 * screen and loads products and stock-adjust reasons from local data on a background thread. It
 * then wires autocomplete on the UI thread and opens a dialog that chooses camera or
 * external-scanner input. A camera scan, a dropdown pick, the search icon, the entry dialog and an
 * external scan ended by Enter each set the shared barcode field and call fetchStockBatches. That
 * call sends the barcode with ids stored in Preferences; the replies come back through onEvent,
 * which fills the list or shows a message. filteredProducts is replaced in onItemsLoaded, and both
 * dropdown click handlers read it by position.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.adapters.StockBatchAdapter;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;

import java.util.ArrayList;

public class StockUpdateActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {

    private LinearLayout scanLayout;

    private Button scanButton;
    private Button enterCodeButton;
    private AutoCompleteTextView productCodeView, productNameView;
    private ImageView searchIcon;
    private TextView barcodeText, noDataText;
    private ListView stockListView;
    private WebServiceClient presenter;
    private Preferences settings;

    /**
     * Stays -1 until the scan options dialog is answered, then 0 for camera scanning or 1 for an
     * external scanner.
     */
    private int scanMode = -1;
    /**
     * Null until the background thread in setupContent assigns it; the dropdown click handler and
     * the Enter key handler match barcodes against this list.
     */
    private ArrayList<Product2> products;
    /**
     * Starts as an empty list and is replaced by the stock-adjust reasons read on the background
     * thread; StockBatchAdapter receives it alongside each batch result.
     */
    private ArrayList<Item> batches = new ArrayList<>();
    private ProductFilterAdapter productAdapter;
    private ExpandableListView expandableStockList;
    private ExpandableListAdapter stockAdapter;
    private LinearLayout contentView, barcodeLayout;

    @Override
    public void onEvent(ServiceResponse response) {
        // Response types other than the two handled below are ignored.
        switch (response.type) {

            case WS_GET_PRODUCT_BATCHES:
                if (!response.isError) {
                    // On success the data is read as a raw list of stock rows; on error the same
                    // field is read as a message string.
                    ArrayList stockList = (ArrayList) response.data;
                    if (stockList != null && stockList.size() > 0) {
                        expandableStockList.setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.GONE);
                        // The adapter is rebuilt on every result and gets the current barcode, so
                        // the list always reflects the last product requested.
                        stockAdapter = new StockBatchAdapter(this, stockList, batches, this, barcode);
                        expandableStockList.setAdapter(stockAdapter);
                        // Expands every group so each batch is visible without a tap.
                        for (int i = 0; i < stockAdapter.getGroupCount(); i++)
                            expandableStockList.expandGroup(i);

                    } else {
                        expandableStockList.setVisibility(View.GONE);
                        noDataText.setVisibility(View.VISIBLE);
                        showAlert(this, "Alert", "No stock available for this product", "Ok", "", "");
                    }
                } else {
                    // The error branch returns early and skips the shared hideProgress below, so
                    // it has to hide the progress itself before showing the message.
                    hideProgress();
                    expandableStockList.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText((String) response.data);
                    return;
                }
                // Reached by both the non-empty and the empty success branches.
                hideProgress();
                break;

            case WS_UPDATE_STOCK:
                if (!response.isError) {
                    // On success the list is refreshed by calling fetchStockBatches again with the
                    // same barcode.
                    fetchStockBatches();
                }
                // Runs whether or not the response was an error.
                hideProgress();
                break;
        }
    }

    /**
     * Rebuilt by onItemsLoaded; the dropdown handlers index it with the clicked position, so it
     * has to hold items in the order the dropdown shows them.
     */
    public ArrayList<Product2> filteredProducts = new ArrayList<>();


    @Override
    public void onItemsLoaded(ArrayList<Product2> products, String error) {
        // A new list is made each time, so any list object handed out earlier keeps its old
        // contents.
        filteredProducts = new ArrayList<>();
        filteredProducts.addAll(products);
    }

    @Override
    public void onBillsLoaded(ArrayList<Bill> bills, String error) {

    }

    @Override
    public void setupContent() {
        // Swaps the normal header for the arrow header and locks the drawer.
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_stock_update);
        setDrawerEnabled(false);

        // Inflated without a parent; it is attached to baseMiddleLayout as the last step of this
        // method.
        contentView = (LinearLayout) inflater.inflate(R.layout.activity_stockupdate, null);

        barcodeLayout = (LinearLayout) contentView.findViewById(R.id.llBarcode);
        scanLayout = (LinearLayout) contentView.findViewById(R.id.llScan);
        scanButton = (Button) contentView.findViewById(R.id.btnScanBarcode);
        enterCodeButton = (Button) contentView.findViewById(R.id.btnEnterCode);
        productCodeView = (AutoCompleteTextView) contentView.findViewById(R.id.actProductCode);
        searchIcon = (ImageView) contentView.findViewById(R.id.ivSearch);
        barcodeText = (TextView) contentView.findViewById(R.id.tvBarcode);
        noDataText = (TextView) contentView.findViewById(R.id.tvNodata);
        stockListView = (ListView) contentView.findViewById(R.id.lvStockList);
        expandableStockList = (ExpandableListView) contentView.findViewById(R.id.expStock);
        productCodeView.setFocusable(true);

        presenter = new WebServiceClient(this, this);
        settings = new Preferences(this);

        // Database reads run off the UI thread, and the adapter work is posted back with
        // runOnUiThread because views may only be touched there. Until this finishes, products is
        // null and productCodeView has no adapter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                products = new PosDataAccess().getProductsWithItems();
                // Replaces the empty list made at field initialisation.
                batches = new PosDataAccess().getStockAdjustReasons();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        productAdapter = new ProductFilterAdapter(StockUpdateActivity.this, products, StockUpdateActivity.this, "barcode");
                        productCodeView.setAdapter(productAdapter);
                        productCodeView.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // True while the text is being filled from a chosen suggestion;
                                // returning here keeps that text from starting another filter
                                // pass.
                                if (productCodeView.isPerformingCompletion()) {
                                    return;
                                }
                                // Filtering goes through the adapter's filter, which runs with
                                // this activity as its callback.
                                productAdapter.getFilter().filter(s.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });

                    }
                });

            }
        }).start();

        // Registered at once, although the suggestions only appear after the background thread
        // sets the adapter.
        productCodeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes filteredProducts, not products, because the dropdown shows
                // the filtered list.
                productCodeView.setText(filteredProducts.get(i).barcode);
                // The text was just set to the product's barcode, so it is empty only when that
                // product's barcode is empty.
                if (productCodeView.length() > 0) {
                    boolean match = false;
                    // Matching ignores case and does not stop at the first hit; barcode keeps the
                    // field's text. Example: a product coded "AB12" and field text "ab12" match,
                    // and barcode becomes "ab12".
                    for (int k = 0; k < products.size(); k++) {
                        if (products.get(k).barcode.equalsIgnoreCase(productCodeView.getText().toString())) {
                            barcode = productCodeView.getText().toString();
                            match = true;
                        }
                    }
                    if (!match) {
                        showAlert(StockUpdateActivity.this, "Alert", "No item found with this Barcode.Please select a product", "Ok", "", "");
                    } else {
                        fetchStockBatches();
                    }
                } else {
                    Toast.makeText(StockUpdateActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
                }

            }
        });

        enterCodeButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        // The choice dialog is not cancellable, so input mode is always picked before the screen
        // is used.
        showScanOptionsDialog();
        // -1 is MATCH_PARENT for both width and height.
        baseMiddleLayout.addView(contentView, new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * Shows a full-width, wrap-height dialog with a transparent background that cannot be
     * dismissed by Back or an outside touch. Each of its two choices sets scanMode, switches the
     * visible input rows and closes it.
     */
    public void showScanOptionsDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_scan_options);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout cameraLayout = (LinearLayout) dialog.findViewById(R.id.llCameraScan);
        LinearLayout externalLayout = (LinearLayout) dialog.findViewById(R.id.llExternalScan);

        externalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // External mode hides the scan button row and shows the code field row; keys from
                // the scanner reach onKeyDown.
                scanLayout.setVisibility(View.GONE);
                barcodeLayout.setVisibility(View.VISIBLE);
                barcodeText.setVisibility(View.GONE);
                scanMode = 1;
                dialog.dismiss();
            }
        });

        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera mode shows the scan button row and hides the code field row.
                scanLayout.setVisibility(View.VISIBLE);
                barcodeLayout.setVisibility(View.GONE);
                scanMode = 0;
                dialog.dismiss();

            }
        });

        dialog.show();
    }


    /**
     * Needs network. It sends the stored user, branch, company, store and device ids, each
     * defaulting to an empty string when absent, together with the current barcode. The progress
     * indicator appears only when updateStock returns true; when it returns false nothing is
     * shown. Offline, the no-internet alert is shown instead.
     */
    public void fetchStockBatches() {
        if (NetworkUtil.isOnline(StockUpdateActivity.this)) {
            if (presenter.updateStock(settings.getString(Preferences.KEY_USER_ID, ""),
                    settings.getString(Preferences.KEY_BRANCH_ID, ""),
                    settings.getString(Preferences.KEY_COMPANY_ID, ""),
                    settings.getString(Preferences.KEY_STORE_ID, ""),
                    settings.getString(Preferences.KEY_DEVICE_ID, ""), barcode)) {
                showProgress("Please wait...");
            }
        } else {
            showNoInternetAlert();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is Activity.RESULT_OK, and 45 is the request code both scanner activities are started
        // with in onClick.
        if (resultCode == -1) {
            if (requestCode == 45) {
                try {
                    // The scanned text arrives in the "result" extra. If it is missing, barcode
                    // becomes null, length() throws, and the catch below just logs it.
                    barcode = intent.getStringExtra("result");
                    barcodeText.setVisibility(View.VISIBLE);
                    barcodeText.setText(barcode);
                    if (barcode.length() > 0) {
                        productCodeView.setText(barcode);
                        fetchStockBatches();
                    } else {
                        Toast.makeText(StockUpdateActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // 0 is Activity.RESULT_CANCELED; this branch runs for any request code, and other
                // non-OK results pass silently.
                if (resultCode == 0) {
                    showAlert(this, "Alert!", "You Have Cancelled Scan" + "\n" + "Please Press Scan to Start Again!", "Ok", "", "");
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Current product code that fetchStockBatches sends. It is set by a camera scan result, a
     * dropdown pick, the search icon and the entry dialog, and by an external scan that matches a
     * product.
     */
    String barcode = "";
    /** What the external scanner has typed since its last Enter. */
    private String scannedCode = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnScanBarcode:

                // API levels above 22 start ScannerActivity2 and older ones start MainActivity;
                // both use request code 45 so onActivityResult handles either.
                if (Build.VERSION.SDK_INT > 22) {
                    startActivityForResult(new Intent(this, ScannerActivity2.class), 45);
                } else {
                    startActivityForResult(new Intent(this, MainActivity.class), 45);

                }
                break;

            case R.id.btnEnterCode:
                showStockUpdateDialog();
                break;
            case R.id.ivSearch:
                // The search path trims the text, while the dropdown pick and the entry dialog use
                // the text as typed.
                if (productCodeView.length() > 0) {
                    barcode = productCodeView.getText().toString().trim();
                    fetchStockBatches();
                } else {
                    showAlert(this, "Alert", "Please scan or enter barcode", "Ok", "", "");
                }

                break;


        }

    }

    // An external scanner types the barcode as key presses and finishes with Enter.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the default handling so navigation keeps working; every other key is
        // consumed by the true return at the end.
        if (keyCode== KeyEvent.KEYCODE_BACK)
        {
            return super.onKeyDown(keyCode, event);
        }
        // Enter ends one external scan. The buffered code is checked against the loaded products:
        // a match fetches its batches, none shows an alert, and the buffer is emptied so the next
        // scan starts fresh.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            boolean match = false;
            // The toast shows the buffered code before it is checked.
            Toast.makeText(StockUpdateActivity.this, "Barcode Scanned : " + scannedCode, Toast.LENGTH_SHORT).show();
            if (scannedCode != null) {
                for (int k = 0; k < products.size(); k++) {
                    if (products.get(k).barcode.equalsIgnoreCase(scannedCode)) {
                        Product2 product = products.get(k);
                        match = true;
                    }
                }
                if (!match) {
                    showAlert(this, "Alert", "No item found with this Barcode.Please select a product", "Ok", "", "");
                } else {
                    barcode = scannedCode;
                    fetchStockBatches();
                }
            }
            scannedCode = "";
        } else {
            // Only letters and digits are buffered; keys whose Unicode value is neither are
            // dropped. Example: keys 1, 2 and A followed by Enter produce the code "12A".
            Character character = (char) event.getUnicodeChar();
            if (Character.isDigit(character) || Character.isLetter(character)) {
                scannedCode += character;
            }
        }
        return true;
    }




    /**
     * Reuses the popup_customerdetails layout and hides every field except the barcode
     * autocomplete. Its height is half the stored screen height, for example 1280 gives 640.
     */
    public void showStockUpdateDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = width;
        int screenHeight=settings.getInt(Preferences.KEY_SCREEN_HEIGHT,0);
        int height=screenHeight/2;
        layoutParams.height = height;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        EditText nameEditText = (EditText) dialog.findViewById(R.id.etCustomerName);
        EditText addressEditText = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        TextView textView=(TextView)dialog.findViewById(R.id.tvHeadertext);
        TextView orText=(TextView)dialog.findViewById(R.id.tvOr);
        EditText cashTendered=(EditText)dialog.findViewById(R.id.etCashTendered);
        EditText billerEdit=(EditText)dialog.findViewById(R.id.etBillerName);

        productNameView=(AutoCompleteTextView)dialog.findViewById(R.id.actProductName);
        // Numeric input, so the soft keyboard offers digits.
        productNameView.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button okButton = (Button) dialog.findViewById(R.id.btnPrint);
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        cancelButton.setVisibility(View.VISIBLE);
        addressEditText.setVisibility(View.GONE);
        cashTendered.setVisibility(View.GONE);
        billerEdit.setVisibility(View.GONE);
        orText.setVisibility(View.GONE);
        productNameView.setVisibility(View.VISIBLE);
        nameEditText.setVisibility(View.GONE);
        nameEditText.setHint("Enter Barcode");
        productNameView.setHint("Enter Barcode");
        textView.setText("Please enter barcode");
        okButton.setText("Submit");
        // A second adapter over the same products; its filtering also uses this activity as
        // callback, so the click handler below reads filteredProducts by position.
        final ProductFilterAdapter adapter = new ProductFilterAdapter(this, products, this, "barcode");
        productNameView.setAdapter(adapter);
        productNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a suggestion only fills the field; the request waits for Submit.
                productNameView.setText(filteredProducts.get(i).barcode);
            }
        });
        productNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (productNameView.isPerformingCompletion()) {
                    return;
                }
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-empty text becomes barcode without trimming, is shown in barcodeText and is
                // fetched. The dialog closes either way, including after the empty-field toast.
                if (productNameView.length() > 0) {
                    barcode = productNameView.getText().toString();
                    barcodeText.setVisibility(View.VISIBLE);
                    barcodeText.setText(barcode);
                    fetchStockBatches();
                } else {
                    Toast.makeText(StockUpdateActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


}
