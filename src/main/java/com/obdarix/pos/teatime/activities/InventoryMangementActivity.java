/*
 * Records a stock receipt for one product. The user identifies the product by camera scan, a typed
 * or external-scanner barcode, or by name, then enters manufacture date, batch, shelf life in
 * months, units, rate and MRP, and submits them to a web service. setupContent builds the screen,
 * loads products on a background thread and opens a dialog that sets scanMode, which decides
 * whether submit takes the barcode from the barcode field or from the last scan. Each barcode path
 * matches the loaded products case-insensitively and sets the product name and productId, or, when
 * a product came with the launching intent, binds the barcode to that product instead. Product
 * adapters report their filter results through onItemsLoaded into the shared filteredProducts
 * list, and click handlers index that list by position.
 */
package com.obdarix.pos.teatime.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.util.StringUtils;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Is its own listener for clicks, web-service replies, torch changes and adapter data. That lets
 * one onClick switch, onEvent and onItemsLoaded serve every button, request and filter on the
 * screen.
 */
public class InventoryMangementActivity extends BaseActivity implements View.OnClickListener, BillingListener, DecoratedBarcodeView.TorchListener, DataCallback {

    private RelativeLayout contentView;
    private LinearLayout productNameLayout, mfgDateLayout, expiryDateLayout, unitsReceivedLayout, scanLayout, barcodeLayout;
    private TextView productNameView, mfgDateView, submitView, expiryDateView, unitsLabel, barcodeTextView;
    private Button flashlightButton, enterCodeButton, scanBarcodeButton;
    private EditText expiryMonthsInput, unitsInput, unitsReceivedInput, displayQtyInput, rateInput;
    private DecoratedBarcodeView barcodeScannerView;
    /**
     * Sends the inventory save. Because this activity is passed as its listener, replies come back
     * through onEvent.
     */
    private WebServiceClient uploader;
    /**
     * Supplies the user, store and device ids sent with each save, and the screen height used to
     * size the barcode dialog.
     */
    private Preferences prefs;
    /**
     * Id of the product the receipt is for. Zero means none is chosen, and the barcode handlers
     * reset it to zero whenever a lookup fails or the form is cleared.
     */
    private int productId = 0;
    /**
     * Product passed in the launching intent under "Object". When it is set, barcode entry no
     * longer searches products and only attaches the barcode to this product.
     */
    private Product2 selectedProduct;
    /**
     * The GRN number stays empty unless the intent carries "grnNum". displayQuantity falls back to
     * "0" when the display-quantity field is blank at submit.
     */
    private String grnNumber = "", displayQuantity = "0";

    /**
     * Initial year, month and day handed to whichever date picker opens next; each picker
     * refreshes them to today before it is built.
     */
    private int pickerYear;
    private int pickerMonth;
    private int pickerDay;
    /**
     * Manufacture date parsed from its text. It is rebuilt only when the expiry picker opens, so
     * isExpiryAfterManufacture must not run before that.
     */
    private Calendar manufactureCalendar;
    private Calendar currentCalendar;
    private AutoCompleteTextView barcodeDialogInput, productCodeInput;
    private ImageView searchIcon;
    /**
     * Stays null until the background load in setupContent finishes. Every barcode lookup walks
     * this list.
     */
    private ArrayList<Product2> products;
    private ProductFilterAdapter productAdapter;
    /**
     * Overwritten by onItemsLoaded each time any ProductFilterAdapter created here finishes
     * filtering. Because all the adapters share it, a dialog must clear it before relying on it.
     */
    public ArrayList<Product2> filteredProducts = new ArrayList<Product2>();

    private EditText mrpInput, batchNumberInput;

    private int scanMode = -1;//scanLayout =0 , barcodeLayout=1

    /**
     * The barcode that submit sends in camera mode (scanMode 0). It is filled by the scan result,
     * the barcode dialog, the search icon, list picks and the external scanner's Enter key.
     */
    String barcode = "";
    /** What the external scanner has typed since its last Enter. */
    private String scannedCode = "";

    /**
     * Checked once in setupContent to hide the torch button on devices whose camera has no flash.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Checks the fields in a fixed order and stops at the first gap, showing one alert for it. The
     * barcode check depends on scanMode: in mode 0 the barcode field must be set, and in mode 1
     * the product-code field must have text. While scanMode is still -1 neither barcode check
     * applies. Only emptiness is tested here, so a months value that is present but not a number
     * still reaches Integer.parseInt at submit.
     */
    private boolean validateInput() {
        if (scanMode == 0 && barcode.length() == 0) {
            showAlert(this, "Alert", "Please scan or enter barcode", "Ok", "", "");
            return false;
        } else if (scanMode == 1 && productCodeInput.length() == 0) {
            showAlert(this, "Alert", "Please scan or enter barcode", "Ok", "", "");
            return false;
        } else if (productNameView.getText().toString().length() == 0) {
            showAlert(this, "Alert", "Please Select Product Name", "Ok", "", "");
            return false;
        } else if (mfgDateView.getText().toString().length() == 0) {
            showAlert(this, "Alert", "Please Select Manufacture Date", "Ok", "", "");
            return false;
        } else if (batchNumberInput.getText().toString().length() == 0) {
            showAlert(this, "Alert", "Please Enter Batch Number", "Ok", "", "");
            return false;
        } else if (expiryMonthsInput.getText().toString().length() == 0) {
            showAlert(this, "Alert", "Please Enter Expiry Months", "Ok", "", "");
            return false;
        } else if (unitsInput.getText().toString().length() == 0) {
            showAlert(this, "Alert", "Please Enter No of Units", "Ok", "", "");
            return false;
        } else if (rateInput.getText().toString().length() == 0) {
            showAlert(this, "Alert", "Please Enter Rate", "Ok", "", "");
            return false;
        } else if (mrpInput.getText().toString().length() == 0) {
            showAlert(this, "Alert", "Please Enter MRP", "Ok", "", "");
            return false;
        }
        return true;
    }

    /**
     * Handles only the save-inventory reply. Every other response type is ignored.
     */
    @Override
    public void onEvent(ServiceResponse r) {
        switch (r.type) {

            case WS_SAVE_INVENTORY:
                // On success the barcode and batch are written locally against productId before
                // the confirmation appears. The "inventory" tag goes to showAlert only on this
                // path; the error path shows the server's message text from r.data.
                if (!r.isError) {
                    new PosDataAccess().updateProductCode(barcode, batchNumberInput.getText().toString(), productId);
                    showAlert(this, "Alert", "Inventory updated successfully", "OK", "", "inventory");
                    hideProgress();
                } else {
                    hideProgress();
                    showAlert(this, "Alert", (String) r.data, "OK", "", "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a full-width, cancelable list of the given products with a search box. Typing runs the
     * adapter filter, which calls back onItemsLoaded and refills filteredProducts.
     */
    public void showProductsDialog(final ArrayList<Product2> products) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);

        //Grab the window of the dialog, and change the width
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);


        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout llClose = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView lvItems = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText etSearch = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout llSearch = (LinearLayout) dialog.findViewById(R.id.llSearch);

        llSearch.setVisibility(View.VISIBLE);
        // Passing this activity as the callback makes the filter results land in filteredProducts,
        // which the item click below reads.
        final ProductFilterAdapter adapter = new ProductFilterAdapter(this, products, this, "products");
        lvItems.setAdapter(adapter);
        etSearch.setHint(getResources().getString(R.string.text_searchproduct));
        tvTitle.setText(getResources().getString(R.string.text_selectproduct));

        // Only onTextChanged does any work. Each keystroke refilters, for example typing "te"
        // narrows the list to the matches the adapter finds for "te".
        etSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                adapter.getFilter().filter(s.toString());
            }
        });

        // Clearing the search text before dismissing keeps a closed dialog from holding an active
        // filter.
        llClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                etSearch.setText("");
                dialog.dismiss();
            }
        });

        // Positions refer to the filtered list once a filter has produced results. Before any
        // typing, filteredProducts is empty (onClick clears it), so the full products list is
        // used.
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos,
                                    long id) {

                if (filteredProducts != null && filteredProducts.size() > 0) {
                    productNameView.setText(filteredProducts.get(pos).name);
                    productId = filteredProducts.get(pos).id;
                } else {
                    productNameView.setText(products.get(pos).name);
                    productId = products.get(pos).id;
                }

                // A different product invalidates the dates, batch, shelf life and units entered
                // for the previous one, so they are cleared.
                mfgDateView.setText("");
                expiryDateView.setText("");
                batchNumberInput.setText("");
                expiryMonthsInput.setText("");
                unitsInput.setText("");
                dialog.dismiss();

            }

        });

        dialog.show();
    }

    /**
     * Receives each adapter's filter result. It replaces filteredProducts with a new list rather
     * than adding to the old one, so positions always match the latest result.
     */
    @Override
    public void onItemsLoaded(ArrayList<Product2> items, String s) {
        filteredProducts = new ArrayList<Product2>();
        filteredProducts.addAll(items);
    }

    /**
     * Builds the expiry date from the picker values, keeping today's time of day, and compares it
     * to manufactureCalendar. It returns true when both fall on the same day or the expiry is not
     * earlier, so an expiry on the manufacture day is accepted. A day earlier gives false.
     */
    public boolean isExpiryAfterManufacture(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        Date date_Expiry = cal.getTime();
        Date date_Manufacture = manufactureCalendar.getTime();

        return ((date_Manufacture.getYear() == date_Expiry.getYear()) && (date_Manufacture.getMonth() == date_Expiry.getMonth()) && (date_Manufacture.getDate() == date_Expiry.getDate())) || (!date_Expiry.before(date_Manufacture));
    }

    /**
     * Bills are not used on this screen; the method exists to satisfy DataCallback.
     */
    @Override
    public void onBillsLoaded(ArrayList<Bill> al, String s) {

    }

    /**
     * The torch button's text doubles as its state, and onClick reads it to decide between turning
     * the torch on or off.
     */
    @Override
    public void onTorchOn() {
        flashlightButton.setText(R.string.turn_off_flashlight);
    }

    @Override
    public void onTorchOff() {
        flashlightButton.setText(R.string.turn_on_flashlight);
    }

    @Override
    public void setupContent() {

        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_inventory_management);

        setDrawerEnabled(false);
        contentView = (RelativeLayout) inflater.inflate(R.layout.activity_inventorymanagement, null);
        barcodeScannerView = (DecoratedBarcodeView) contentView.findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);
        flashlightButton = (Button) contentView.findViewById(R.id.switch_flashlight);
        enterCodeButton = (Button) contentView.findViewById(R.id.btnEnterCode);
        scanBarcodeButton = (Button) contentView.findViewById(R.id.btnScanBarcode);
        unitsReceivedLayout = (LinearLayout) contentView.findViewById(R.id.llNoofUnitsRec);
        unitsReceivedInput = (EditText) contentView.findViewById(R.id.etNoofUnitsReceived);
        productNameLayout = (LinearLayout) contentView.findViewById(R.id.llProductName);
        mfgDateLayout = (LinearLayout) contentView.findViewById(R.id.llMfgDate);
        expiryDateLayout = (LinearLayout) contentView.findViewById(R.id.llExpiryDate);
        scanLayout = (LinearLayout) contentView.findViewById(R.id.llScan);
        barcodeLayout = (LinearLayout) contentView.findViewById(R.id.llBarcode);
        productNameView = (TextView) contentView.findViewById(R.id.tvProductName);
        mfgDateView = (TextView) contentView.findViewById(R.id.tvMfgDate);
        expiryDateView = (TextView) contentView.findViewById(R.id.tvExpiryDate);
        submitView = (TextView) contentView.findViewById(R.id.tvSubmit);
        unitsLabel = (TextView) contentView.findViewById(R.id.tvNoofUnits);
        barcodeTextView = (TextView) contentView.findViewById(R.id.tvBarcode);
        unitsInput = (EditText) contentView.findViewById(R.id.etNoofUnits);
        expiryMonthsInput = (EditText) contentView.findViewById(R.id.etNoofMonths);
        batchNumberInput = (EditText) contentView.findViewById(R.id.etBatchNum);
        displayQtyInput = (EditText) contentView.findViewById(R.id.etDisplayQty);
        rateInput = (EditText) contentView.findViewById(R.id.etRate);
        productCodeInput = (AutoCompleteTextView) contentView.findViewById(R.id.actProductCode);
        searchIcon = (ImageView) contentView.findViewById(R.id.ivSearch);
        mrpInput = (EditText) contentView.findViewById(R.id.etMrp);
        productCodeInput.setFocusable(true);
        if (!hasFlash()) {
            flashlightButton.setVisibility(View.GONE);

        }
        // Created before the listeners are attached, because submit uses uploader and prefs.
        uploader = new WebServiceClient(this, this);
        prefs = new Preferences(this);

        flashlightButton.setOnClickListener(this);
        productNameLayout.setOnClickListener(this);
        mfgDateLayout.setOnClickListener(this);
        expiryDateLayout.setOnClickListener(this);
        submitView.setOnClickListener(this);
        enterCodeButton.setOnClickListener(this);
        scanBarcodeButton.setOnClickListener(this);
        searchIcon.setOnClickListener(this);

        // The current date is captured once here.
        currentCalendar = Calendar.getInstance();

        // Products are read from local storage off the UI thread. The autocomplete adapter can
        // only be attached back on the UI thread once the list exists. Until then products is
        // null.
        new Thread(new Runnable() {
            public void run() {
                InventoryMangementActivity.this.products = new PosDataAccess().getProductsWithItems();
                runOnUiThread(new Runnable() {
                    public void run() {
                        productAdapter = new ProductFilterAdapter(InventoryMangementActivity.this, InventoryMangementActivity.this.products, InventoryMangementActivity.this, "products");
                        productCodeInput.setAdapter(productAdapter);
                        productCodeInput.addTextChangedListener(new TextWatcher() {

                            public void afterTextChanged(Editable s) {
                            }

                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                                // Setting text from a dropdown choice also fires onTextChanged.
                                // Returning early keeps that programmatic text from refiltering
                                // the list and replacing the choice.
                                if (productCodeInput.isPerformingCompletion()) {
                                    return;
                                }
                                productAdapter.getFilter().filter(s.toString());
                            }
                        });
                    }
                });
            }
        }).start();

        // Optional extras: a GRN number sent with the save, and a preselected product whose
        // ordered and received quantities pre-fill the form.
        if (getIntent().hasExtra("grnNum")) {
            grnNumber = getIntent().getStringExtra("grnNum");
        }

        if (getIntent().hasExtra("Object")) {
            selectedProduct = (Product2) getIntent().getExtras().get("Object");
        }

        if (selectedProduct != null) {
            fillFromSelectedProduct();
        }

        // A dropdown choice puts its barcode into the field and then resolves it the same way as
        // the search icon. The position indexes filteredProducts, which this adapter keeps current
        // through onItemsLoaded.
        productCodeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
                productCodeInput.setText(filteredProducts.get(pos).barcode);


                if (productCodeInput.length() > 0) {
                    if (selectedProduct != null) {
                        unitsInput.setText(selectedProduct.orderedQty);
                        unitsReceivedInput.setText(selectedProduct.receivedQty);
                        productId = selectedProduct.id;
                        productNameView.setText(selectedProduct.name);
                        barcode = productCodeInput.getText().toString();
                    } else {
                        boolean flag = false;
                        // The loop does not stop at the first match, so if several products share
                        // a barcode the last one in the list wins. A match clears the dates
                        // because they belonged to the earlier product.
                        for (int i = 0; i < products.size(); i++) {
                            if (products.get(i).barcode.equalsIgnoreCase(productCodeInput.getText().toString())) {
                                barcode = productCodeInput.getText().toString();
                                Product2 p = products.get(i);
                                productNameView.setText(p.name);
                                mfgDateView.setText("");
                                expiryDateView.setText("");
                                productId = p.id;
                                flag = true;

                            }
                        }
                        if (!flag) {
                            showAlert(InventoryMangementActivity.this, "Alert", "No item found with this Barcode.Please select a product", "Ok", "", "");
                        }
                    }
                } else {
                    Toast.makeText(InventoryMangementActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // The scan-options dialog cannot be dismissed without a choice, so scanMode is always set
        // before the user reaches the form.
        showScanOptionsDialog();
        baseMiddleLayout.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Pre-fills the form from the intent product. It relabels the units field as units ordered and
     * shows the received-units row, which stays hidden otherwise.
     */
    public void fillFromSelectedProduct() {
        productId = selectedProduct.id;
        productNameView.setText(selectedProduct.name);
        unitsInput.setText(selectedProduct.orderedQty + "");
        unitsLabel.setText("Units Ordered");
        unitsReceivedLayout.setVisibility(View.VISIBLE);
        unitsReceivedInput.setText(selectedProduct.receivedQty + "");
    }

    /**
     * Reuses the customer-details popup layout as a barcode prompt by hiding every customer field
     * and showing only a numeric autocomplete box. Its height is half the screen height stored in
     * preferences, with a default of 0 when none is stored. It can only be closed with Submit or
     * Cancel.
     */
    public void showBarcodeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_customerdetails);

        //Grab the window of the dialog, and change the width
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (prefs.getInt(Preferences.SCREEN_HEIGHT, 0) / 2);
        window.setAttributes(lp);


        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        EditText etCName = (EditText) dialog.findViewById(R.id.etCustomerName);
        EditText etCNumber = (EditText) dialog.findViewById(R.id.etCustomerPhone);
        TextView tvHeader = (TextView) dialog.findViewById(R.id.tvHeadertext);
        TextView tvOr = (TextView) dialog.findViewById(R.id.tvOr);
        EditText etAmountTendered = (EditText) dialog.findViewById(R.id.etCashTendered);
        EditText etBillerName = (EditText) dialog.findViewById(R.id.etBillerName);
        barcodeDialogInput = (AutoCompleteTextView) dialog.findViewById(R.id.actProductName);
        barcodeDialogInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        Button btnSubmit = (Button) dialog.findViewById(R.id.btnPrint);

        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

        btnCancel.setVisibility(View.VISIBLE);


        etCNumber.setVisibility(View.GONE);
        etAmountTendered.setVisibility(View.GONE);
        etBillerName.setVisibility(View.GONE);
        tvOr.setVisibility(View.GONE);
        barcodeDialogInput.setVisibility(View.VISIBLE);
        etCName.setVisibility(View.GONE);
        etCName.setHint("Enter Barcode");
        barcodeDialogInput.setHint("Enter Barcode");
        tvHeader.setText("Please enter barcode");
        btnSubmit.setText("Submit");

        // Created with the "barcode" mode, so its filter results also flow into filteredProducts.
        // The item click below reads the chosen barcode from that list.
        final ProductFilterAdapter filterAdapter = new ProductFilterAdapter(this, products, this, "barcode");
        barcodeDialogInput.setAdapter(filterAdapter);

        barcodeDialogInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
                barcodeDialogInput.setText(filteredProducts.get(pos).barcode);

            }
        });
        barcodeDialogInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Skips refiltering when the text was set by choosing a dropdown item, for the
                // same reason as the product-code field.
                if (barcodeDialogInput.isPerformingCompletion()) {
                    return;
                }
                filterAdapter.getFilter().filter(s.toString());
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The typed text becomes the barcode before any lookup, so it is kept and shown
                // even when no product matches. In that case the form and productId are reset and
                // the user is asked to pick a product by name.
                if (barcodeDialogInput.length() > 0) {
                    barcode = barcodeDialogInput.getText().toString();
                    if (selectedProduct != null) {
                        unitsInput.setText(selectedProduct.orderedQty);
                        unitsReceivedInput.setText(selectedProduct.receivedQty);
                        productId = selectedProduct.id;
                        productNameView.setText(selectedProduct.name);
                    } else {
                        boolean flag = false;
                        // The null check lets this path run before the background load has
                        // finished; it then finds no match and takes the not-found branch.
                        for (int i = 0; products != null && i < products.size(); i++) {
                            if (products.get(i).barcode.equalsIgnoreCase(barcodeDialogInput.getText().toString())) {
                                Product2 p = products.get(i);
                                productNameView.setText(p.name);
                                mfgDateView.setText("");
                                expiryDateView.setText("");
                                productId = p.id;
                                flag = true;

                            }
                        }
                        if (!flag) {
                            productNameView.setText("");
                            mfgDateView.setText("");
                            expiryDateView.setText("");
                            batchNumberInput.setText("");
                            expiryMonthsInput.setText("");
                            unitsInput.setText("");
                            productId = 0;

                            showAlert(InventoryMangementActivity.this, "Alert", "No item found with this Barcode.Please select a product", "Ok", "", "");
                        }
                    }
                    barcodeTextView.setVisibility(View.VISIBLE);
                    barcodeTextView.setText(barcode);
                } else {
                    Toast.makeText(InventoryMangementActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
                }

                // The dialog closes after every Submit, including an empty entry, which only shows
                // a toast.
                dialog.dismiss();

            }

        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }

        });
        dialog.show();
    }

    /**
     * Handles the result of the scanner started from onClick with request code 45, reading the
     * code from the "result" extra. A cancelled scan shows a prompt to scan again. Exceptions are
     * printed rather than thrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        try {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 45:
                        try {
                            barcode = resultIntent.getStringExtra("result");
                            barcodeTextView.setVisibility(View.VISIBLE);
                            barcodeTextView.setText(barcode);
                            // A non-empty scan is mirrored into the product-code field and then
                            // resolved like typed input. Unlike the dialog path, a failed match
                            // here leaves the earlier form values in place.
                            if (barcode.length() > 0) {
                                productCodeInput.setText(barcode);
                                if (selectedProduct != null) {
                                    unitsInput.setText(selectedProduct.orderedQty);
                                    unitsReceivedInput.setText(selectedProduct.receivedQty);
                                    productId = selectedProduct.id;
                                    productNameView.setText(selectedProduct.name);
                                } else {
                                    boolean flag = false;
                                    for (int i = 0; i < products.size(); i++) {
                                        if (products.get(i).barcode.equalsIgnoreCase(barcode)) {
                                            Product2 p = products.get(i);
                                            productNameView.setText(p.name);
                                            mfgDateView.setText("");
                                            expiryDateView.setText("");
                                            productId = p.id;
                                            flag = true;

                                        }
                                    }
                                    if (!flag) {
                                        showAlert(InventoryMangementActivity.this, "Alert", "No product is assigned to this barcode.Please select a product", "Ok", "", "");
                                    }
                                }
                            } else {
                                Toast.makeText(InventoryMangementActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            } else if (resultCode == RESULT_CANCELED) {
                try {
                    showAlert(this, "Alert!", "You Have Cancelled Scan\nPlease Press Scan to Start Again!", "Ok", "", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches every click on the form by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnScanBarcode:
                // Starting a new scan clears what depended on the old barcode. With an intent
                // product only the dates are cleared, since the product and quantities are fixed.
                // Otherwise the whole form and productId are reset.
                if (selectedProduct != null) {
                    mfgDateView.setText("");
                    expiryDateView.setText("");
                } else {
                    productNameView.setText("");
                    mfgDateView.setText("");
                    expiryDateView.setText("");
                    unitsInput.setText("");
                    rateInput.setText("");
                    mrpInput.setText("");
                    batchNumberInput.setText("");
                    expiryMonthsInput.setText("");
                    productId = 0;
                }
                // API levels above 22 launch ScannerActivity2 and older ones launch MainActivity.
                // Both use request code 45, which onActivityResult expects.
                if (Build.VERSION.SDK_INT > 22) {
                    Intent s = new Intent(this, ScannerActivity2.class);
                    startActivityForResult(s, 45);
                } else {
                    Intent s = new Intent(this, MainActivity.class);
                    startActivityForResult(s, 45);
                }
                break;
            // Manual entry resets the form by the same rules as scanning, then opens the barcode
            // prompt.
            case R.id.btnEnterCode:
                if (selectedProduct != null) {
                    mfgDateView.setText("");
                    expiryDateView.setText("");
                } else {
                    productNameView.setText("");
                    mfgDateView.setText("");
                    expiryDateView.setText("");
                    unitsInput.setText("");
                    rateInput.setText("");
                    mrpInput.setText("");
                    batchNumberInput.setText("");
                    expiryMonthsInput.setText("");
                    productId = 0;
                }
                showBarcodeDialog();
                break;
            case R.id.switch_flashlight:
                // The button text tells which action is next. onTorchOn and onTorchOff keep the
                // text in step, so a second press undoes the first.
                if (getString(R.string.turn_on_flashlight).equals(flashlightButton.getText())) {
                    barcodeScannerView.setTorchOn();
                } else {
                    barcodeScannerView.setTorchOff();
                }
                break;
            case R.id.llProductName:

                // Cleared first so the product dialog falls back to the full list until its own
                // search produces results, instead of using matches left from a barcode field.
                filteredProducts.clear();
                if (products != null && products.size() > 0) {
                    showProductsDialog(products);
                } else {
                    showAlert(this, "Alert", "No products found!", "Ok", "", "");
                }
                break;
            case R.id.ivSearch:
                // Resolves the product-code field on demand. The barcode is taken from the field
                // before matching, so a missed match still leaves it set while the form and
                // productId are cleared.
                if (productCodeInput.length() > 0) {
                    if (selectedProduct != null) {
                        unitsInput.setText(selectedProduct.orderedQty);
                        unitsReceivedInput.setText(selectedProduct.receivedQty);
                        productId = selectedProduct.id;
                        productNameView.setText(selectedProduct.name);
                        barcode = productCodeInput.getText().toString();
                    } else {
                        barcode = productCodeInput.getText().toString();
                        boolean flag = false;
                        for (int i = 0; i < products.size(); i++) {
                            if (products.get(i).barcode.equalsIgnoreCase(productCodeInput.getText().toString())) {
                                Product2 p = products.get(i);
                                productNameView.setText(p.name);
                                mfgDateView.setText("");
                                expiryDateView.setText("");
                                productId = p.id;
                                flag = true;

                            }
                        }
                        if (!flag) {
                            productNameView.setText("");
                            mfgDateView.setText("");
                            expiryDateView.setText("");
                            batchNumberInput.setText("");
                            expiryMonthsInput.setText("");
                            unitsInput.setText("");
                            productId = 0;
                            showAlert(InventoryMangementActivity.this, "Alert", "No item found with this Barcode.Please select a product", "Ok", "", "");
                        }
                    }
                } else {
                    Toast.makeText(InventoryMangementActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llMfgDate:
                // The picker opens on today and its handler writes the chosen date as dd-MM-yyyy.
                // The old expiry is cleared because it was checked against the previous
                // manufacture date.
                Calendar calender2 = Calendar.getInstance();

                pickerYear = calender2.get(Calendar.YEAR);
                pickerMonth = calender2.get(Calendar.MONTH);
                pickerDay = calender2.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog2 = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                calender2.set(Calendar.YEAR, year);
                                calender2.set(Calendar.MONTH, monthOfYear);
                                calender2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                                mfgDateView.setText(dateFormat.format(calender2.getTime()));

                                expiryDateView.setText("");
                            }
                        }, pickerYear, pickerMonth, pickerDay);
                // The maximum is read from calender2 before any date is picked, so it is the
                // moment the picker opened.
                Date currentTime = calender2.getTime();
                Long currentTimeLong = currentTime.getTime();
                // Manufacture date cannot be in the future
                datePickerDialog2.getDatePicker().setMaxDate(currentTimeLong);

                datePickerDialog2.show();
                break;
            case R.id.llExpiryDate:
                // Expiry can only be checked once a manufacture date exists.
                if (mfgDateView.length() == 0) {
                    showAlert(this, "Alert", "Please Select Manufacture Date", "Ok", "", "");
                } else {
                    // Parse the manufacture date shown as dd-MM-yyyy
                    String mfgDate[] = mfgDateView.getText().toString().trim().split("-");

                    // The three parts are day, month and year, and the one-based month text
                    // becomes Calendar's zero-based month: "03" becomes 2. When the parsed month
                    // is not above zero, the month stays at the current one. The time of day stays
                    // at the current time, matching the expiry calendar built in
                    // isExpiryAfterManufacture.
                    manufactureCalendar = Calendar.getInstance();
                    manufactureCalendar.set(Calendar.DAY_OF_MONTH, StringUtils.toInt(mfgDate[0]));
                    if (StringUtils.toInt(mfgDate[1]) > 0)
                        manufactureCalendar.set(Calendar.MONTH, StringUtils.toInt(mfgDate[1]) - 1);
                    manufactureCalendar.set(Calendar.YEAR, StringUtils.toInt(mfgDate[2]));

                    Calendar calender = Calendar.getInstance();


                    pickerYear = calender.get(Calendar.YEAR);
                    pickerMonth = calender.get(Calendar.MONTH);
                    pickerDay = calender.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    calender.set(Calendar.YEAR, year);
                                    calender.set(Calendar.MONTH, monthOfYear);
                                    calender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                                    // An accepted date is shown as dd-MM-yyyy. A rejected one
                                    // blanks the field and restores its hint so the user must pick
                                    // again.
                                    if (isExpiryAfterManufacture(year, monthOfYear, dayOfMonth)) {
                                        expiryDateView.setText(dateFormat.format(calender.getTime()));
                                    } else {
                                        expiryDateView.setText("");
                                        expiryDateView.setHint("Select Expiry Date");
                                        showAlert(InventoryMangementActivity.this, getResources().getString(R.string.text_Alert), "Expiry Date should be greater than Manufacture Date ", getResources().getString(R.string.text_ok), "", "");
                                    }
                                }
                            }, pickerYear, pickerMonth, pickerDay);

                    calender.getTime();

                    datePickerDialog.show();
                }

                break;
            // Only validated input is sent. In external-scanner mode the barcode comes from the
            // product-code field at this moment, overriding whatever a camera or key scan stored
            // earlier.
            case R.id.tvSubmit:
                if (validateInput()) {
                    if (scanMode == 1) {
                        barcode = productCodeInput.getText().toString();
                    }
                    if (displayQtyInput.getText().toString().length() > 0) {
                        displayQuantity = displayQtyInput.getText().toString().trim();
                    } else {
                        displayQuantity = "0";
                    }
                    // The expiry sent is derived from the manufacture text plus the entered shelf
                    // life in months, not taken from the expiry picker field.
                    String expiryDate = DateUtils.addMonths(mfgDateView.getText().toString(), Integer.parseInt(expiryMonthsInput.getText().toString()));
                    // Without a network, nothing is sent and a no-internet alert appears. The
                    // progress indicator is shown only when saveInventory reports it started the
                    // request, and onEvent hides it.
                    if (NetworkUtil.isNetworkAvailable(this)) {
                        if (uploader.saveInventory(prefs.getString(Preferences.USER_ID, ""), prefs.getString(Preferences.STORE_ID, ""), prefs.getString(Preferences.DEVICE_ID, ""), productId + "", mfgDateView.getText().toString().trim(), expiryDate, unitsInput.getText().toString().trim(), batchNumberInput.getText().toString(), grnNumber, barcode, displayQuantity, "N", rateInput.getText().toString().trim(), mrpInput.getText().toString().trim())) {
                            showProgress("Please wait...");
                        }
                    } else {
                        showNoInternetAlert();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys from an external scanner arrive one at a time. Characters build up in scannedCode, and
     * Enter triggers the lookup; a match becomes the barcode that submit sends.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key other than Back is consumed and returns true, so hardware keys do not reach
        // the rest of the screen while this activity is shown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_ENTER:
                // An external scanner ends the typed barcode with Enter
                String msg = "Barcode Scanned : " + scannedCode;
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                // Matching ignores case and keeps the last matching product. Units are cleared
                // along with the dates. The buffer is emptied whether or not a product matched, so
                // the next scan starts fresh.
                if (scannedCode != null) {
                    boolean flag = false;
                    for (int i = 0; i < products.size(); i++) {
                        if (products.get(i).barcode.equalsIgnoreCase(scannedCode)) {
                            Product2 p = products.get(i);
                            barcode = scannedCode;
                            productNameView.setText(p.name);
                            mfgDateView.setText("");
                            expiryDateView.setText("");
                            unitsInput.setText("");
                            productId = p.id;
                            flag = true;

                        }
                    }
                    if (!flag) {
                        showAlert(InventoryMangementActivity.this, "Alert", "No item found with this Barcode.Please select a product", "Ok", "", "");
                    }
                }
                scannedCode = "";
                break;
            default:
                // Collect the characters typed by an external scanner
                char toCharacter = (char) event.getUnicodeChar();
                if (Character.isDigit(toCharacter) || Character.isLetter(toCharacter)) {
                    scannedCode += toCharacter;
                }
                break;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets scanMode and which input block is visible. Camera mode (0) shows the scan buttons, and
     * external mode (1) shows the typed barcode field and hides the scanned-barcode label. The
     * dialog can only be closed by choosing one of the two.
     */
    public void showScanOptionsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_scan_options);

        //Grab the window of the dialog, and change the width
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);


        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout llCameraScan = (LinearLayout) dialog.findViewById(R.id.llCameraScan);
        LinearLayout llExternalScan = (LinearLayout) dialog.findViewById(R.id.llExternalScan);

        llExternalScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanLayout.setVisibility(View.GONE);
                barcodeLayout.setVisibility(View.VISIBLE);
                barcodeTextView.setVisibility(View.GONE);
                scanMode = 1;
                dialog.dismiss();
            }
        });
        llCameraScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanLayout.setVisibility(View.VISIBLE);
                barcodeLayout.setVisibility(View.GONE);
                scanMode = 0;
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
