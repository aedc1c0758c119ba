/*
 * Builds the screen that creates a promotion or edits an existing one, either for one product
 * (promoScope 1) or for a whole bill (promoScope 2). setupContent inflates the form, builds the
 * fixed option lists and reads an optional Promo from the intent extra "Object". It then loads
 * products on a background thread and, back on the UI thread, wires the barcode search and fills
 * the form from that Promo. onClick switches scope, opens the pickers and dialogs and, on the
 * bottom row, runs validateInput before calling savePromo or updatePromo. Fields such as dateMode,
 * discountFlag, productMrp, selectedDayCodes and selectedProductId carry choices from dialogs and
 * watchers to validation and the request, and onEvent shows the result.
 */
package com.obdarix.pos.teatime.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.util.StringUtils;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements View.OnClickListener for every form row, BillingListener so onEvent can take web
 * service responses, and DataCallback, whose onItemsLoaded keeps the product list it is given.
 */
public class PromosActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {
    private ConstraintLayout rootView;
    private LinearLayout promoOnProductLayout,promoOnBillLayout,promoTypeLayout,selectedDaysLayout,dateRangeLayout,fromDateLayout,toDateLayout,productNameLayout,
            discountTypeLayout,offerLayout,quantityLayout,promoStatusLayout,bottomLayout;
    private TextView promoTypeText,selectedDaysText,fromDateText,toDateText,productNameText,discountTypeText,promoStatusText,fromDateLabel,toDateLabel;
    private EditText offerEdit,quantityEdit;
    /**
     * Day entries ticked in the days dialog, in the order they were ticked. The submit button
     * joins them into selectedDayNames and selectedDayCodes. Replaced with an empty list whenever
     * the scope is switched.
     */
    private ArrayList<Item> selectedItems;
    private ImageView promoOnProductImage,promoOnBillImage;
    /**
     * Fixed option lists built by loadPromoTypes and loadDays. The Item objects in dayOptions are
     * reused each time the days dialog opens, so their selected flags carry over from one opening
     * to the next.
     */
    private ArrayList<Item> promoTypeOptions,dayOptions;
    /**
     * Every product returned by PosDataAccess.getProductsWithItems, assigned on the loader thread;
     * it stays null until that load finishes.
     */
    private ArrayList<Product2> products;
    /**
     * Barcode filter adapter for productCodeView, created only once the product load has
     * completed.
     */
    private ProductFilterAdapter productAdapter;
    /**
     * fromCalendar holds the chosen from date and seeds both date pickers. maxCalendar holds the
     * chosen to date and caps the from picker; it is null while no to date is set.
     */
    private Calendar fromCalendar,maxCalendar;
    /**
     * The last time picker opened; replaced on every from or to time click.
     */
    private TimePickerDialog timePicker;
    /**
     * Start values handed to the date and time pickers, refreshed just before each picker opens.
     */
    private int pickerFromYear, pickerFromMonth, pickerFromDay, pickerToYear,pickerToMonth,pickerToDay,pickerHour,pickerMinute;
    /**
     * timeSuffix is appended to an accepted to time and stays empty in this class.
     * selectedDayCodes and selectedDayNames are parallel comma lists of day ids and names, such as
     * "2,4" and "Monday,Wednesday". discountFlag is "Y" for a flat amount and "N" for a
     * percentage.
     */
    private String timeSuffix,selectedDayCodes,selectedDayNames,discountFlag;
    /**
     * The product list last passed to onItemsLoaded; the suggestion list and the product dialog
     * read the tapped row from it by position.
     */
    public ArrayList<Product2> productList;
    /**
     * selectedProductId is 0 until a product is chosen. dateMode is the promo type id: 1 General,
     * 2 From and To Dates, 3 From and To Time, 4 Selected Days. promoScope is 1 for a product
     * promo and 2 for a bill promo. editingPromoId is 0 while creating and holds the Promo id
     * while editing.
     */
    private int selectedProductId,dateMode,promoScope,editingPromoId;
    private AutoCompleteTextView productCodeView;
    private ArrayList<Item> discountTypeOptions,statusOptions;
    /**
     * Bill-only inputs, shown only in bill scope and checked only by the bill branch of
     * validateInput.
     */
    private EditText promoCodeEdit,minimumBillEdit,maximumDiscountEdit;
    private LinearLayout promoCodeLayout,minimumBillLayout,maximumDiscountLayout;
    /**
     * Read for the user, branch, store, device and client ids that go with each request.
     */
    private Preferences labelResolver;
    /**
     * Sends savePromo for new promos and updatePromo for edits.
     */
    private WebServiceClient promoRequest;
    /**
     * The Promo passed in the intent extra "Object"; null when a new promo is being created.
     */
    private Promo promoToEdit;
    /**
     * MRP of the chosen product, used as the upper limit for a flat offer on a product promo. It
     * is 0 when no product is chosen or after switching to bill scope.
     */
    private double productMrp;

    /**
     * Sets up a new promo's defaults: product scope, General type, flat discount, no product and
     * nothing being edited.
     */
    public  PromosActivity(){
        timeSuffix = "";
        selectedDayNames = "";
        discountFlag = "Y";
        selectedItems = new ArrayList<>();
        productList = new ArrayList<>();
        selectedProductId = 0;
        dateMode =1;
        promoScope =1;
        editingPromoId = 0;
        productMrp = 0;
    }

    /**
     * Builds the form and wires every listener. The option lists and the Promo extra are read
     * before the product loader starts, because its UI step uses both, and the text watchers are
     * attached before that UI step runs, since it is posted to the UI thread and runs only after
     * this method returns.
     */
    @Override
    public void setupContent() {
        // Swaps the standard header for the back-arrow header titled for promo creation and locks
        // the navigation drawer; these views and setDrawerEnabled are inherited from BaseActivity.
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_promo_creation);
        setDrawerEnabled(false);

        // The form is inflated without a parent here and added to baseMiddleLayout only at the end
        // of this method, after all lookups and listeners.
        rootView = (ConstraintLayout) inflater.inflate(R.layout.activity_promos, null);
        promoOnProductLayout = (LinearLayout)rootView.findViewById(R.id.llPromoOnProduct);
        promoOnBillLayout = (LinearLayout)rootView.findViewById(R.id.llPromoOnBill);
        promoTypeLayout = (LinearLayout)rootView.findViewById(R.id.llTypeofPromo);
        selectedDaysLayout = (LinearLayout)rootView.findViewById(R.id.llSelectedDays);
        dateRangeLayout = (LinearLayout)rootView.findViewById(R.id.llTypeofPromoDates);
        fromDateLayout = (LinearLayout)rootView.findViewById(R.id.llFromDate);
        toDateLayout = (LinearLayout)rootView.findViewById(R.id.llToDate);
        productNameLayout = (LinearLayout)rootView.findViewById(R.id.llProductName);
        discountTypeLayout = (LinearLayout)rootView.findViewById(R.id.llDiscountType);
        offerLayout = (LinearLayout)rootView.findViewById(R.id.llOffer);
        quantityLayout = (LinearLayout)rootView.findViewById(R.id.llQuantity);
        promoStatusLayout = (LinearLayout)rootView.findViewById(R.id.llPromoStatus);
        bottomLayout = (LinearLayout)rootView.findViewById(R.id.llBottom);
        promoCodeLayout = (LinearLayout)rootView.findViewById(R.id.llPromoCode);
        minimumBillLayout = (LinearLayout)rootView.findViewById(R.id.llMinimumBillAmount);
        maximumDiscountLayout = (LinearLayout)rootView.findViewById(R.id.llMaximumDiscountAmount);
        promoTypeText = (TextView)rootView.findViewById(R.id.tvPromoType);
        selectedDaysText = (TextView)rootView.findViewById(R.id.tvSelectedDays);
        fromDateText = (TextView)rootView.findViewById(R.id.tvFromDate);
        toDateText = (TextView)rootView.findViewById(R.id.tvToDate);
        // The code field gets its suggestion adapter only after the products have loaded; before
        // that, typing in it offers nothing.
        productCodeView = (AutoCompleteTextView)rootView.findViewById(R.id.actProductCode);
        productNameText = (TextView)rootView.findViewById(R.id.tvProductName);
        discountTypeText = (TextView)rootView.findViewById(R.id.tvDiscountType);
        promoStatusText = (TextView)rootView.findViewById(R.id.tvPromoStatus);
        minimumBillEdit = (EditText) rootView.findViewById(R.id.etMinimumBillAmount);
        maximumDiscountEdit = (EditText)rootView.findViewById(R.id.etMaximumDiscountAmount);
        promoCodeEdit = (EditText)rootView.findViewById(R.id.etPromoCode);
        offerEdit = (EditText)rootView.findViewById(R.id.etOffer);
        quantityEdit = (EditText)rootView.findViewById(R.id.etQuantity);
        promoOnProductImage = (ImageView)rootView.findViewById(R.id.ivPromoOnProduct);
        promoOnBillImage = (ImageView)rootView.findViewById(R.id.ivPromoOnBill);
        fromDateLabel = (TextView)rootView.findViewById(R.id.tvFromDateText);
        toDateLabel = (TextView)rootView.findViewById(R.id.tvToDateText);
        // The activity is passed as both arguments; onEvent below handles the WS_SAVE_PROMO and
        // WS_UPDATE_PROMO responses.
        promoRequest = new WebServiceClient(this,this);
        labelResolver = new Preferences(this);

        // These lists must exist before the loader's UI step, which maps stored day codes to names
        // through dayOptions.
        loadPromoTypes();
        loadDays();
        loadDiscountTypes();
        loadStatuses();

        // A Serializable Promo under the key "Object" switches the screen to edit mode; without it
        // the form starts empty.
        if (getIntent().hasExtra("Object")){
            promoToEdit = (Promo) getIntent().getSerializableExtra("Object");
        }
        // Starts at the current date and time; the from date picker opens on it and the to date
        // picker takes its minimum from it.
        fromCalendar = Calendar.getInstance();

        // Every row shares onClick, which dispatches on the view id.
        promoOnProductLayout.setOnClickListener(this);
        promoOnBillLayout.setOnClickListener(this);
        promoTypeLayout.setOnClickListener(this);
        fromDateLayout.setOnClickListener(this);
        toDateLayout.setOnClickListener(this);
        selectedDaysLayout.setOnClickListener(this);
        productNameLayout.setOnClickListener(this);
        discountTypeLayout.setOnClickListener(this);
        promoStatusLayout.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);

        // The product query runs off the UI thread; all work that touches views or needs the
        // loaded products is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PosDataAccess pdAccess = new PosDataAccess();
                products = pdAccess.getProductsWithItems();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The "barcode" mode adapter backs the code suggestions; this activity is
                        // also passed as its DataCallback, so onItemsLoaded can refill
                        // productList.
                        productAdapter = new ProductFilterAdapter(PromosActivity.this, products, PromosActivity.this, "barcode");
                        productCodeView.setAdapter(productAdapter);
                        productCodeView.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // A change caused by picking a suggestion is not filtered again;
                                // only typed text goes to the filter.
                                if (productCodeView.isPerformingCompletion()) {
                                    return;
                                }
                                productAdapter.getFilter().filter(s.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable edit) {
                            }
                        });

                        // Edit mode: sets the scope row and visibility to match the stored promo,
                        // then fills every field. Because this runs after setupContent returns,
                        // the amount watchers below are already attached and react to each
                        // setText.
                        if (promoToEdit != null){
                            editingPromoId = promoToEdit.id;
                            // isBillPromo "Y" selects bill scope, showing promo code, minimum bill
                            // and maximum discount and hiding product and quantity; any other
                            // value selects product scope.
                            if (promoToEdit.isBillPromo.equalsIgnoreCase("Y")){
                                promoScope = 2;
                                promoOnProductImage.setBackgroundResource(R.mipmap.ic_pay_uncheck);
                                promoOnBillImage.setBackgroundResource(R.mipmap.ic_pay_check);
                                productNameLayout.setVisibility(View.GONE);
                                maximumDiscountLayout.setVisibility(View.VISIBLE);
                                minimumBillLayout.setVisibility(View.VISIBLE);
                                promoCodeLayout.setVisibility(View.VISIBLE);
                                quantityLayout.setVisibility(View.GONE);
                            }
                            else {
                                promoScope = 1;
                                promoOnProductImage.setBackgroundResource(R.mipmap.ic_pay_check);
                                promoOnBillImage.setBackgroundResource(R.mipmap.ic_pay_uncheck);
                                productNameLayout.setVisibility(View.VISIBLE);
                                maximumDiscountLayout.setVisibility(View.GONE);
                                minimumBillLayout.setVisibility(View.GONE);
                                promoCodeLayout.setVisibility(View.GONE);
                                quantityLayout.setVisibility(View.VISIBLE);
                            }
                            // Both date sections are hidden first; the promoType switch below
                            // shows the one the stored type needs.
                            selectedDaysLayout.setVisibility(View.GONE);
                            dateRangeLayout.setVisibility(View.GONE);
                            // Looks up the stored product by id among the loaded products; if none
                            // matches, selectedProductId and productMrp stay 0.
                            for (int i =0;i<products.size();i++){
                                if (products != null && products.get(i).id == promoToEdit.productId){
                                    selectedProductId = products.get(i).id;
                                    // The label shows name and MRP, and productMrp takes the
                                    // parsed MRP, so the flat offer check that fires when
                                    // offerEdit is filled below compares against this product.
                                    productNameText.setText(products.get(i).name+"( MRP : "+products.get(i).mrp+" )");
                                    productMrp = StringUtils.toDouble(products.get(i).mrp);
                                }
                            }
                            // The offer watchers check the discount type and the product's MRP, so
                            // both are set before the amounts are filled in.
                            discountFlag = promoToEdit.flatDiscount;
                            // Order matters here: setting the offer clears the minimum bill, and
                            // setting the minimum bill clears the maximum discount, through their
                            // watchers, so the three are filled offer first, then minimum bill,
                            // then maximum discount.
                            offerEdit.setText(promoToEdit.value);
                            minimumBillEdit.setText(promoToEdit.eligMinAmount);
                            maximumDiscountEdit.setText(promoToEdit.maxDiscount);
                            promoCodeEdit.setText(promoToEdit.promoCode);
                            // qty is joined to an empty string to turn the number into text for
                            // the field.
                            quantityEdit.setText(""+promoToEdit.qty);
                            if (promoToEdit.flatDiscount.equalsIgnoreCase("Y")){
                                discountTypeText.setText("Flat Off");
                            }
                            else {
                                discountTypeText.setText("Percentage Off");
                            }

                            // A null status, or any value other than "Y", shows In-Active.
                            if (promoToEdit.active != null && promoToEdit.active.equalsIgnoreCase("Y")){
                                promoStatusText.setText("Active");
                            }
                            else {
                                promoStatusText.setText("In-Active");
                            }

                            // promoType sets both the label and dateMode. Types 2 and 3 put the
                            // stored dates or times into the two range fields, while types 1 and 4
                            // clear them and reset the calendars.
                            switch (promoToEdit.promoType) {
                                case 1:
                                    promoTypeText.setText("General");
                                    dateMode = 1;
                                    dateRangeLayout.setVisibility(View.GONE);
                                    selectedDaysLayout.setVisibility(View.GONE);
                                    fromDateText.setText("");
                                    toDateText.setText("");
                                    // Resetting fromCalendar to now and clearing maxCalendar
                                    // removes any earlier range from the limits of later pickers.
                                    fromCalendar = Calendar.getInstance();
                                    maxCalendar = null;
                                    fromDateLabel.setText(getResources().getString(R.string.text_from_date));
                                    toDateLabel.setText(getResources().getString(R.string.text_to_date));
                                    fromDateText.setHint(getResources().getString(R.string.text_selectdate));
                                    toDateText.setHint(getResources().getString(R.string.text_selectdate));
                                    break;
                                case 2:
                                    promoTypeText.setText("From and To Dates");
                                    dateMode = 2;
                                    dateRangeLayout.setVisibility(View.VISIBLE);
                                    selectedDaysLayout.setVisibility(View.GONE);
                                    // Only the texts are restored here; fromCalendar and
                                    // maxCalendar keep their current values, and the date pickers
                                    // open from those.
                                    fromDateText.setText(promoToEdit.fromDate);
                                    toDateText.setText(promoToEdit.toDate);
                                    fromDateLabel.setText(getResources().getString(R.string.text_from_date));
                                    toDateLabel.setText(getResources().getString(R.string.text_to_date));
                                    fromDateText.setHint(getResources().getString(R.string.text_selectdate));
                                    toDateText.setHint(getResources().getString(R.string.text_selectdate));
                                    break;
                                case 3:
                                    promoTypeText.setText("From and To Time");
                                    dateMode = 3;
                                    dateRangeLayout.setVisibility(View.VISIBLE);
                                    selectedDaysLayout.setVisibility(View.GONE);
                                    // The range rows are relabelled for times, and onClick reads
                                    // these labels to decide between a time picker and a date
                                    // picker.
                                    fromDateText.setText(promoToEdit.fromTime);
                                    toDateText.setText(promoToEdit.toTime);
                                    fromDateLabel.setText(getResources().getString(R.string.text_fromtime));
                                    toDateLabel.setText(getResources().getString(R.string.text_totime));
                                    fromDateText.setHint(getResources().getString(R.string.text_selecttime));
                                    toDateText.setHint(getResources().getString(R.string.text_selecttime));
                                    break;
                                case 4:
                                    promoTypeText.setText("Selected Days");
                                    dateMode = 4;
                                    dateRangeLayout.setVisibility(View.GONE);
                                    selectedDaysLayout.setVisibility(View.VISIBLE);
                                    fromDateText.setText("");
                                    toDateText.setText("");
                                    fromCalendar = Calendar.getInstance();
                                    maxCalendar = null;
                                    fromDateLabel.setText(getResources().getString(R.string.text_from_date));
                                    toDateLabel.setText(getResources().getString(R.string.text_to_date));
                                    fromDateText.setHint(getResources().getString(R.string.text_selectdate));
                                    toDateText.setHint(getResources().getString(R.string.text_selectdate));

                                    // map the stored day codes back to their day names
                                    selectedDayCodes = promoToEdit.specificDays;
                                    if (selectedDayCodes != null && !selectedDayCodes.equalsIgnoreCase("")){
                                        // Each code is matched against the Item ids in dayOptions.
                                        // For specificDays "2,4" the names become
                                        // "Monday,Wednesday" in the stored order; a code with no
                                        // matching id adds nothing.
                                        String list[] = selectedDayCodes.split(",");
                                        for (int i=0;i<list.length;i++){
                                            for (int j=0;j<dayOptions.size();j++){
                                                if (list[i].equalsIgnoreCase(String.valueOf(dayOptions.get(j).id))){
                                                    if (selectedDayNames.equalsIgnoreCase("")){
                                                        selectedDayNames = dayOptions.get(j).name;
                                                    }
                                                    else {
                                                        selectedDayNames = selectedDayNames+","+dayOptions.get(j).name;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    selectedDaysText.setText(selectedDayNames);
                                    break;
                            }
                        }
                    }
                });
            }
        }).start();

        // Picking a suggestion puts the name of the product at that position of productList into
        // the code field.
        productCodeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                productCodeView.setText(productList.get(pos).name);
                // The toast appears only when that name leaves the field empty.
                if (productCodeView.length() <= 0){
                    Toast.makeText(PromosActivity.this, "Please enter barcode", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The offer checks run after every edit. A rejected value empties the field, and the empty
        // text that follows passes through every branch with no further action, so the watcher
        // does not loop.
        offerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the offer clears the minimum bill, whose own watcher then clears
                // the maximum discount, so both must be entered again after the offer.
                minimumBillEdit.setText("");
                // String.matches must match the whole text, so "^0" catches exactly "0"; a first
                // digit of 0 empties the field at once.
                if (offerEdit.getText().toString().matches("^0")) {
                    offerEdit.setText("");
                }else if (offerEdit.getText().toString().equalsIgnoreCase("")){ }
                else if (StringUtils.toDouble(offerEdit.getText().toString()) == 0){
                    offerEdit.setText("");
                }else if (discountFlag.equalsIgnoreCase("N") && StringUtils.toDouble(offerEdit.getText().toString()) > 100){
                    offerEdit.setText("");
                    showAlert(PromosActivity.this, getResources().getString(R.string.text_Alert), "% Off should not be greater than 100.", getResources().getString(R.string.text_Ok),
                            "", "");
                }else if (discountFlag.equalsIgnoreCase("Y") && StringUtils.toDouble(offerEdit.getText().toString()) > productMrp &&
                promoScope == 1){
                    offerEdit.setText("");
                    showAlert(PromosActivity.this, getResources().getString(R.string.text_Alert), "Flat Off should not be greater than product MRP.", getResources().getString(R.string.text_Ok),
                            "", "");
                }
            }
        });

        minimumBillEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the minimum bill clears the maximum discount, so the maximum
                // discount has to be entered after the minimum bill.
                maximumDiscountEdit.setText("");
                if (minimumBillEdit.getText().toString().matches("^0")) {
                    minimumBillEdit.setText("");
                }
                else if (!minimumBillEdit.getText().toString().equalsIgnoreCase("")) {
                    if (StringUtils.toDouble(minimumBillEdit.getText().toString()) == 0) {
                        minimumBillEdit.setText("");
                    }
                }
            }
        });

        maximumDiscountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (maximumDiscountEdit.getText().toString().matches("^0")) {
                    maximumDiscountEdit.setText("");
                }else if (maximumDiscountEdit.getText().toString().equalsIgnoreCase("")){ }
                else if (StringUtils.toDouble(maximumDiscountEdit.getText().toString()) == 0){
                    maximumDiscountEdit.setText("");
                }else if (discountFlag.equalsIgnoreCase("Y") && !minimumBillEdit.getText().toString().equalsIgnoreCase("") &&
                StringUtils.toDouble(maximumDiscountEdit.getText().toString()) > StringUtils.toDouble(offerEdit.getText().toString())){
                    maximumDiscountEdit.setText("");
                    showAlert(PromosActivity.this, getResources().getString(R.string.text_Alert), "Maximum discount should be less than or equal to offer amount in Flat Off.",
                            getResources().getString(R.string.text_Ok), "", "");
                }
            }
        });

        quantityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Quantity follows the same zero rule and has no upper limit.
                if (quantityEdit.getText().toString().matches("^0")) {
                    quantityEdit.setText("");
                }
                else if (!quantityEdit.getText().toString().equalsIgnoreCase("")) {
                    if (StringUtils.toDouble(quantityEdit.getText().toString()) == 0) {
                        quantityEdit.setText("");
                    }
                }
            }
        });
        // Adds the finished form to the base layout, filling it in both directions.
        baseMiddleLayout.addView(rootView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Dispatches by view id: the two scope rows reset the form, the middle rows open pickers or
     * dialogs, and the bottom row validates and sends the request.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.llPromoOnProduct:
                // Product scope: shows the product and quantity rows, hides the bill-only rows,
                // and resets type, dates, days, discount type and amounts to a new promo's
                // defaults.
                promoScope = 1;
                promoOnProductImage.setBackgroundResource(R.mipmap.ic_pay_check);
                promoOnBillImage.setBackgroundResource(R.mipmap.ic_pay_uncheck);
                productNameLayout.setVisibility(View.VISIBLE);
                maximumDiscountLayout.setVisibility(View.GONE);
                minimumBillLayout.setVisibility(View.GONE);
                promoCodeLayout.setVisibility(View.GONE);
                quantityLayout.setVisibility(View.VISIBLE);
                selectedDaysLayout.setVisibility(View.GONE);
                dateRangeLayout.setVisibility(View.GONE);
                promoTypeText.setText("General");
                fromDateText.setText("");
                toDateText.setText("");
                selectedDaysText.setText("");
                productNameText.setText("");
                discountTypeText.setText("Flat Off");
                dateMode = 1;
                discountFlag = "Y";
                selectedDayCodes = "";
                selectedItems = new ArrayList<>();
                selectedDaysText.setText("");
                offerEdit.setText("");
                quantityEdit.setText("");
                minimumBillEdit.setText("");
                maximumDiscountEdit.setText("");
                break;
            case R.id.llPromoOnBill:
                // Bill scope: the same reset, and productMrp goes to 0 because no product limits a
                // bill offer; the product row is hidden and the promo code, minimum bill and
                // maximum discount rows are shown.
                promoScope = 2;
                productMrp = 0;
                promoOnProductImage.setBackgroundResource(R.mipmap.ic_pay_uncheck);
                promoOnBillImage.setBackgroundResource(R.mipmap.ic_pay_check);
                productNameLayout.setVisibility(View.GONE);
                maximumDiscountLayout.setVisibility(View.VISIBLE);
                minimumBillLayout.setVisibility(View.VISIBLE);
                promoCodeLayout.setVisibility(View.VISIBLE);
                quantityLayout.setVisibility(View.GONE);
                selectedDaysLayout.setVisibility(View.GONE);
                dateRangeLayout.setVisibility(View.GONE);
                promoTypeText.setText("General");
                fromDateText.setText("");
                toDateText.setText("");
                selectedDaysText.setText("");
                productNameText.setText("");
                discountTypeText.setText("Flat Off");
                dateMode = 1;
                discountFlag = "Y";
                selectedDayCodes = "";
                selectedItems = new ArrayList<>();
                selectedDaysText.setText("");
                offerEdit.setText("");
                quantityEdit.setText("");
                minimumBillEdit.setText("");
                maximumDiscountEdit.setText("");
                break;
            case R.id.llTypeofPromo:
                showPromoTypeDialog(promoTypeOptions);
                break;
            case R.id.llFromDate:
                // The from row's label decides the mode: the From Date label opens a date picker,
                // and the time labels set for promo type 3 open a time picker.
                if (fromDateLabel.getText().toString().equalsIgnoreCase(getResources().getString(R.string.text_from_date))){
                    try {
                        // The picker opens on fromCalendar, which is today until a from date is
                        // chosen.
                        pickerFromYear = fromCalendar.get(Calendar.YEAR);
                        pickerFromMonth = fromCalendar.get(Calendar.MONTH);
                        pickerFromDay = fromCalendar.get(Calendar.DAY_OF_MONTH);
                        // The listener writes the picked day into fromCalendar itself, so the to
                        // picker's minimum follows the from date.
                        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Only year, month and day are replaced, so fromCalendar keeps the
                                // time of day it was created with.
                                fromCalendar.set(Calendar.YEAR,year);
                                fromCalendar.set(Calendar.MONTH,monthOfYear);
                                fromCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);

                                // The date is shown as two-digit day, two-digit month and
                                // four-digit year joined by dashes; Locale.US keeps the digits in
                                // ASCII whatever the device locale.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                                fromDateText.setText(sdf.format(fromCalendar.getTime()));
                            }
                        }, pickerFromYear, pickerFromMonth, pickerFromDay);

                        // The earliest from date is the current moment, and when a to date exists
                        // it is also the latest, so the from date cannot pass the to date.
                        dialog.getDatePicker().setMinDate(Calendar.getInstance().getTime().getTime());
                        if (maxCalendar != null){
                            dialog.getDatePicker().setMaxDate(maxCalendar.getTime().getTime());
                        }
                        dialog.setTitle("");
                        dialog.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else {
                    // A separate calendar reads the current time, so maxCalendar keeps only the
                    // chosen to date.
                    Calendar nowCalendar = Calendar.getInstance();
                    // The time picker opens at the current hour and minute with a 12-hour display,
                    // but its callback still gives the hour as 0 to 23.
                    pickerHour = nowCalendar.get(Calendar.HOUR_OF_DAY);
                    pickerMinute = nowCalendar.get(Calendar.MINUTE);
                    timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                        @Override

                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Minutes under 10 get a leading zero, so 9 h 5 min becomes "9:05" and
                            // 14 h 30 min "14:30"; the hour is not padded.
                            if (minute < 10){
                                fromDateText.setText(hourOfDay+":0"+minute+"");
                            }
                            else {
                                fromDateText.setText(hourOfDay+":"+minute+"");
                            }
                            // A new from time clears the to time, so the later-than check in the
                            // to picker is made again against the new value.
                            toDateText.setText("");
                        }
                    }, pickerHour, pickerMinute, false);
                    timePicker.setTitle("");
                    timePicker.show();
                }
                break;
            case R.id.llToDate:
                // A to value can only be picked after a from value; the alert wording follows the
                // label, date or time.
                if (fromDateText.getText().toString().equalsIgnoreCase("")) {
                    showAlert(PromosActivity.this, "Alert", toDateLabel.getText().toString().equalsIgnoreCase(getResources().getString(R.string.text_to_date)) ?
                            "Please Select From Date First." : "Please Select From Time First.", "Ok", "", "");
                }else {
                    // The to row's label picks a date picker or a time picker in the same way as
                    // the from row.
                    if (toDateLabel.getText().toString().equalsIgnoreCase(getResources().getString(R.string.text_to_date)))
                    {
                        try {
                            // The to date picker opens on the from date.
                            pickerToYear = fromCalendar.get(Calendar.YEAR);
                            pickerToMonth = fromCalendar.get(Calendar.MONTH);
                            pickerToDay = fromCalendar.get(Calendar.DAY_OF_MONTH);
                            DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // A fresh Calendar takes the chosen day and is kept as
                                    // maxCalendar, so the from picker is capped by it.
                                    maxCalendar = Calendar.getInstance();
                                    maxCalendar.set(Calendar.YEAR, year);
                                    maxCalendar.set(Calendar.MONTH, monthOfYear);
                                    maxCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                                    toDateText.setText(sdf.format(maxCalendar.getTime()));
                                }
                            }, pickerToYear, pickerToMonth, pickerToDay);
                            // The earliest to date is one hour, 1000 * 60 * 60 = 3,600,000 ms,
                            // after fromCalendar, whose time of day is included in that moment.
                            dialog.getDatePicker().setMinDate(fromCalendar.getTime().getTime() + (1000 * 60 * 60));
                            dialog.setTitle("");
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        Calendar nowCalendar = Calendar.getInstance();
                        pickerHour = nowCalendar.get(Calendar.HOUR_OF_DAY);
                        pickerMinute = nowCalendar.get(Calendar.MINUTE);
                        timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                            @Override

                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // the to time is accepted only when it is later than the from time
                                String timeList[] = fromDateText.getText().toString().split(" ");
                                // The from text has no space, so timeList[0] is the whole "H:MM"
                                // string, which is split into hour and minute. With a from of
                                // "9:05", a to of 10:00 passes the hour test, 9:10 passes the
                                // minute test, and 9:05 or 8:59 are rejected with an alert.
                                if (timeList.length > 0){
                                    String myList[] = timeList[0].split(":");
                                    if (myList.length > 0){
                                        if (StringUtils.toInt(myList[0]) < hourOfDay){
                                            if (minute < 10){
                                                // timeSuffix is appended to the accepted time; it is
                                                // empty here, so the text stays H:MM like the from
                                                // time.
                                                toDateText.setText(hourOfDay+":0"+minute+""+timeSuffix);
                                            }
                                            else {
                                                toDateText.setText(hourOfDay+":"+minute+""+timeSuffix);
                                            }
                                        }else if (StringUtils.toInt(myList[0]) == hourOfDay && StringUtils.toInt(myList[1]) < minute){
                                            if (minute < 10){
                                                toDateText.setText(hourOfDay+":0"+minute+""+timeSuffix);
                                            }
                                            else {
                                                toDateText.setText(hourOfDay+":"+minute+""+timeSuffix);
                                            }
                                        }else {
                                            toDateText.setText("");
                                            showAlert(PromosActivity.this, getResources().getString(R.string.text_Alert), "To time should greater than start time", getResources().getString(R.string.text_Ok),
                                                    "", "");
                                        }
                                    }else {
                                        toDateText.setText("");
                                        showAlert(PromosActivity.this, getResources().getString(R.string.text_Alert), "To time should greater than start time", getResources().getString(R.string.text_Ok),
                                                "", "");
                                    }
                                }
                            }
                        }, pickerHour, pickerMinute, false);
                        timePicker.setTitle("");
                        timePicker.show();
                    }
                }
                break;
            // The current label text is passed so the dialog opens with the days already chosen
            // marked.
            case R.id.llSelectedDays:
                showDaysDialog(dayOptions,selectedDaysText.getText().toString());
                break;
            case R.id.llProductName:
                // Emptying productList makes the dialog read taps from the full list by position
                // until a search fills productList again.
                productList.clear();
                showProductDialog(products);
                break;
            case R.id.llDiscountType:
                showDiscountTypeDialog(discountTypeOptions);
                break;
            case R.id.llPromoStatus:
                showStatusDialog(statusOptions);
                break;
            // The request is sent only after validateInput passes. A new promo sends every form
            // value; an edit sends the stored promo's id, product, quantity, product promo id and
            // bill flag, with only the status taken from the form.
            case R.id.llBottom:
                if (validateInput()){
                    boolean sendreq = false;
                    if (editingPromoId == 0) {
                        // The five ids come from Preferences, with "" as the default for any key
                        // that is not set.
                        sendreq = promoRequest.savePromo(labelResolver.getString(Preferences.KEY_USER_ID, ""), labelResolver.getString(Preferences.KEY_BRANCH_ID, ""), labelResolver.getString(Preferences.KEY_STORE_ID, ""),
                                labelResolver.getString(Preferences.KEY_DEVICE_ID, ""), labelResolver.getString(Preferences.KEY_CLIENT_ID, ""),editingPromoId,promoScope,dateMode,selectedProductId,promoCodeEdit.getText().toString(),
                                fromDateText.getText().toString(),toDateText.getText().toString(),selectedDayCodes,quantityEdit.getText().toString(),discountFlag
                                ,offerEdit.getText().toString(),minimumBillEdit.getText().toString(),maximumDiscountEdit.getText().toString(),promoStatusText.getText().toString());
                    }
                    else {
                        // In edit mode the update is sent only while the Promo from the intent is
                        // present.
                        if (promoToEdit != null){
                            sendreq = promoRequest.updatePromo(labelResolver.getString(Preferences.KEY_USER_ID, ""), labelResolver.getString(Preferences.KEY_BRANCH_ID, ""), labelResolver.getString(Preferences.KEY_STORE_ID, ""),
                                    labelResolver.getString(Preferences.KEY_DEVICE_ID, ""), labelResolver.getString(Preferences.KEY_CLIENT_ID, ""),promoToEdit.id,promoToEdit.productId,""+promoToEdit.qty,promoStatusText.getText().toString(),promoToEdit.prodPromoId,promoToEdit.isBillPromo);
                        }
                    }
                   // The progress indicator appears only when the client reports that it sent the
                   // request; onEvent hides it again.
                   if (sendreq){
                       showProgress("Please wait...");
                   }
                }
                break;
        }
    }

    /**
     * Returns true only when every required field for the current scope is filled; otherwise it
     * shows one alert with the first missing item, checked top to bottom. Product promos need the
     * range or days for their type, then product, discount type, offer, quantity and status; bill
     * promos need the same range checks, then promo code, discount type, offer, minimum bill,
     * maximum discount and status.
     */
    private boolean validateInput(){
        String strMsg = "";
        boolean isValid = false;
        // Scope 1 is a product promo; any other value takes the bill branch.
        if (promoScope == 1){
            if (!promoTypeText.getText().toString().equalsIgnoreCase("")){
                // Range checks by dateMode: 2 needs both dates, 3 needs both times, 4 needs at
                // least one day, and 1 needs none.
                if (dateMode == 2 && fromDateText.getText().toString().equalsIgnoreCase("")){
                    strMsg = "Please select from date.";
                }else if (dateMode == 2 && toDateText.getText().toString().equalsIgnoreCase("")){
                    strMsg = "Please select to date.";
                }else if (dateMode == 3 && fromDateText.getText().toString().equalsIgnoreCase("")){
                    strMsg = "Please select from time.";
                }else if (dateMode == 3 && toDateText.getText().toString().equalsIgnoreCase("")){
                    strMsg = "Please select to time.";
                }else if (dateMode == 4 && selectedDaysText.getText().toString().equalsIgnoreCase("")){
                    strMsg = "Please select specific days.";
                }else {
                    // After the range, the product label, discount type label, offer, quantity and
                    // status are checked in that order, and the first empty one sets the message.
                    if (!productNameText.getText().toString().equalsIgnoreCase("")){
                        if (!discountTypeText.getText().toString().equalsIgnoreCase("")){
                            if (!offerEdit.getText().toString().equalsIgnoreCase("")){
                                if (!quantityEdit.getText().toString().equalsIgnoreCase("")){
                                  if (!promoStatusText.getText().toString().equalsIgnoreCase("")){
                                      isValid = true;
                                  }else {
                                      strMsg = "Please select promo status.";
                                  }
                                }else {
                                    strMsg = "Please enter quantity.";
                                }
                            }else {
                                strMsg = "Please enter offer amount.";
                            }
                        }else {
                            strMsg = "Please select discount type.";
                        }
                    }else {
                        strMsg = "Please select product.";
                    }
                }
            }else {
                strMsg = "Please select promo type.";
            }
        }
        else {
            if (!promoTypeText.getText().toString().equalsIgnoreCase("")){
                if (dateMode == 2 && fromDateText.getText().toString().equalsIgnoreCase("")){
                    strMsg = "Please select from date.";
                }else if (dateMode == 2 && toDateText.getText().toString().equalsIgnoreCase("")){
                    strMsg = "Please select to date.";
                }else if (dateMode == 3 && fromDateText.getText().toString().equalsIgnoreCase("")){
                    strMsg = "Please select from time.";
                }else if (dateMode == 3 && toDateText.getText().toString().equalsIgnoreCase("")){
                    strMsg = "Please select to time.";
                }else if (dateMode == 4 && selectedDaysText.getText().toString().equalsIgnoreCase("")){
                    strMsg = "Please select specific days.";
                }else {
                    // The bill branch checks the promo code where the product branch checks the
                    // product.
                    if (!promoCodeEdit.getText().toString().equalsIgnoreCase("")){
                        if (!discountTypeText.getText().toString().equalsIgnoreCase("")){
                            if (!offerEdit.getText().toString().equalsIgnoreCase("")){
                                if (!minimumBillEdit.getText().toString().equalsIgnoreCase("")){
                                   // For a flat offer the minimum bill must be at least the offer:
                                   // an offer of 50 with a minimum bill of 40 fails with the
                                   // message below, while 50 or more goes on to the maximum
                                   // discount.
                                   if (StringUtils.toDouble(minimumBillEdit.getText().toString()) >= StringUtils.toDouble(offerEdit.getText().toString()) && discountFlag.equalsIgnoreCase("Y")){
                                       if (!maximumDiscountEdit.getText().toString().equalsIgnoreCase("")){
                                           if (!promoStatusText.getText().toString().equalsIgnoreCase("")){
                                               isValid = true;
                                           }else {
                                               strMsg = "Please select promo status.";
                                           }
                                       }else {
                                           strMsg = "Please enter maximum discount amount.";
                                       }
                                   }else if (!discountFlag.equalsIgnoreCase("N")){
                                       strMsg = "Minimum bill amount should be greater offer amount.";
                                   }else if (!maximumDiscountEdit.getText().toString().equalsIgnoreCase("")){
                                       if (!promoStatusText.getText().toString().equalsIgnoreCase("")){
                                           isValid = true;
                                       }else {
                                           strMsg = "Please select promo status.";
                                       }
                                   }else {
                                       strMsg = "Please enter maximum discount amount.";
                                   }
                                }else {
                                    strMsg = "Please enter minimum bill amount.";
                                }
                            }else {
                                strMsg = "Please enter offer amount.";
                            }
                        }else {
                            strMsg = "Please select discount type.";
                        }
                    }else {
                        strMsg = "Please enter promo code.";
                    }
                }
            }else {
                strMsg = "Please select promo type.";
            }
        }
        // One alert covers every failure, using the message chosen above.
        if (!isValid){
            showAlert(PromosActivity.this, "Alert", strMsg, "Ok", "", "");
        }
        return isValid;
    }

    /**
     * The promo type dialog is built from this list, so its choices are ids 1 and 2.
     */
    private void loadPromoTypes(){
        promoTypeOptions = new ArrayList<>();
        Item iPromo1 = new Item();
        iPromo1.name = "General";
        iPromo1.id = 1;
        promoTypeOptions.add(iPromo1);

        Item iPromo2 = new Item();
        iPromo2.name = "From and To Dates";
        iPromo2.id =2;
        promoTypeOptions.add(iPromo2);
    }

    /**
     * The flag on each entry becomes discountFlag when chosen: "Y" for a flat amount, "N" for a
     * percentage.
     */
    private void loadDiscountTypes(){
        discountTypeOptions = new ArrayList<>();
        Item iDiscount1 = new Item();
        iDiscount1.name = "Flat off";
        iDiscount1.id =1;
        iDiscount1.flag = "Y";
        discountTypeOptions.add(iDiscount1);

        Item iDiscount2 = new Item();
        iDiscount2.name = "Percentage off";
        iDiscount2.id =2;
        iDiscount2.flag = "N";
        discountTypeOptions.add(iDiscount2);
    }

    /**
     * The chosen name itself becomes the status text, and that text is what the request sends.
     */
    private void loadStatuses(){
        statusOptions = new ArrayList<>();
        Item iStatus1 = new Item();
        iStatus1.name = "Active";
        iStatus1.id =1;
        statusOptions.add(iStatus1);

        Item iStatus2 = new Item();
        iStatus2.name = "In-Active";
        iStatus2.id =2;
        statusOptions.add(iStatus2);
    }

    /**
     * Ids 1 to 7, Sunday first, are the day codes written to selectedDayCodes and read back from a
     * promo's specificDays.
     */
    private void loadDays(){
        dayOptions = new ArrayList<>();
        Item ido1 = new Item();
        ido1.name = "Sunday";
        ido1.id =1;
        dayOptions.add(ido1);

        Item ido2 = new Item();
        ido2.name = "Monday";
        ido2.id =2;
        dayOptions.add(ido2);

        Item ido3 = new Item();
        ido3.name = "Tuesday";
        ido3.id =3;
        dayOptions.add(ido3);

        Item ido4 = new Item();
        ido4.name = "Wednesday";
        ido4.id =4;
        dayOptions.add(ido4);

        Item ido5 = new Item();
        ido5.name = "Thursday";
        ido5.id =5;
        dayOptions.add(ido5);

        Item ido6 = new Item();
        ido6.name = "Friday";
        ido6.id =6;
        dayOptions.add(ido6);

        Item ido7 = new Item();
        ido7.name = "Saturday";
        ido7.id =7;
        dayOptions.add(ido7);
    }

    /**
     * Handles both promo responses the same way: on success a fixed message and the tag
     * "PromoSaved" go to showAlert, on error the response data is shown as the message, and the
     * progress indicator is hidden in both cases.
     */
    @Override
    public void onEvent(ServiceResponse response) {
        String msg = "";
        String tag = "";
        // Any other response type falls through the switch with no action.
        switch (response.type) {
            case WS_SAVE_PROMO:
                if (!response.isError) {
                    // The success wording follows editingPromoId, created when it is 0 and updated
                    // otherwise.
                    if (editingPromoId == 0){
                        msg = "Promo Created Successfully.";
                    }
                    else {
                        msg = "Promo Updated Successfully.";
                    }
                    tag = "PromoSaved";
                } else {
                    // The error payload is cast to String to become the alert message.
                    msg = (String) response.data;
                }
                showAlert(this, "Alert", msg, "Ok", "", tag);
                hideProgress();
                break;
            case WS_UPDATE_PROMO:
                if (!response.isError) {
                    msg = "Promo Updated Successfully.";
                    tag = "PromoSaved";
                } else {
                    msg = (String) response.data;
                }
                showAlert(this, "Alert", msg, "Ok", "", tag);
                hideProgress();
                break;
        }
    }

    /**
     * Single-choice dialog for the promo type. It reuses the product search popup with the search
     * row hidden and closes on a tap outside, on the close row, or after a choice.
     */
    public void showPromoTypeDialog(final ArrayList<Item> list) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);

        // Copies the dialog window's attributes, then widens them to the full screen width with a
        // height that wraps the content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // The popup_productssearch views are shared by every dialog here; each one hides or shows
        // the search and submit rows it needs.
        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView listView = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText searchView = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);

        searchLayout.setVisibility(View.GONE);
        // The empty third argument is the adapter's search text.
        final OptionAdapter adapter = new OptionAdapter(this, list, "");
        listView.setAdapter(adapter);
        searchView.setHint(getResources().getString(R.string.text_selectpromotype));
        titleText.setText(getResources().getString(R.string.text_selectpromotype));

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setText("");
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The label takes the chosen name before the dialog closes, and dateMode follows
                // the id.
                promoTypeText.setText(list.get(position).name);
                dialog.dismiss();
                // Types 1 and 4 also reset fromCalendar to now and drop maxCalendar, so no earlier
                // range limits later pickers; type 2 keeps both as they are.
                if (list.get(position).id == 1){
                    dateMode = 1;
                    dateRangeLayout.setVisibility(View.GONE);
                    selectedDaysLayout.setVisibility(View.GONE);
                    fromDateText.setText("");
                    toDateText.setText("");
                    fromCalendar = Calendar.getInstance();
                    maxCalendar = null;
                }
                else if (list.get(position).id == 2){
                    dateMode = 2;
                    dateRangeLayout.setVisibility(View.VISIBLE);
                    selectedDaysLayout.setVisibility(View.GONE);
                    fromDateText.setText("");
                    toDateText.setText("");
                }
                else if (list.get(position).id == 3){
                    dateMode = 3;
                    dateRangeLayout.setVisibility(View.VISIBLE);
                    selectedDaysLayout.setVisibility(View.GONE);
                    fromDateText.setText("");
                    toDateText.setText("");
                    fromDateLabel.setText(getResources().getString(R.string.text_fromtime));
                    toDateLabel.setText(getResources().getString(R.string.text_totime));
                    fromDateText.setHint(getResources().getString(R.string.text_selecttime));
                    toDateText.setHint(getResources().getString(R.string.text_selecttime));
                    // Type 3 returns here to keep the time labels and hints; every other type
                    // falls through to restore the date labels below, which turns the range rows
                    // back into date pickers in onClick.
                    return;
                }
                else {
                    dateMode = 4;
                    dateRangeLayout.setVisibility(View.GONE);
                    selectedDaysLayout.setVisibility(View.VISIBLE);
                    fromDateText.setText("");
                    toDateText.setText("");
                    fromCalendar = Calendar.getInstance();
                    maxCalendar = null;
                }
                fromDateLabel.setText(getResources().getString(R.string.text_from_date));
                toDateLabel.setText(getResources().getString(R.string.text_to_date));
                fromDateText.setHint(getResources().getString(R.string.text_selectdate));
                toDateText.setHint(getResources().getString(R.string.text_selectdate));
            }
        });
        dialog.show();
    }

    /**
     * Single-choice dialog for flat or percentage discount, with the search and submit rows
     * hidden.
     */
    public void showDiscountTypeDialog(final ArrayList<Item> list) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView listView = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView submitText = (TextView) dialog.findViewById(R.id.tvSubmit);
        final EditText searchView = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);

        searchLayout.setVisibility(View.GONE);
        submitText.setVisibility(View.GONE);
        final OptionAdapter adapter = new OptionAdapter(this, list, "");
        listView.setAdapter(adapter);
        searchView.setHint(getResources().getString(R.string.text_selectpromotype));
        titleText.setText(getResources().getString(R.string.text_selectdiscounttype));

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setText("");
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                discountTypeText.setText(list.get(position).name);
                // The chosen flag switches the offer limit between productMrp and 100, so the
                // offer is cleared, which in turn clears the minimum bill and the maximum discount
                // through their watchers.
                discountFlag = list.get(position).flag;
                offerEdit.setText("");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Single-choice dialog whose chosen name becomes the status text sent with the request.
     */
    public void showStatusDialog(final ArrayList<Item> list) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView listView = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView submitText = (TextView) dialog.findViewById(R.id.tvSubmit);
        final EditText searchView = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);

        searchLayout.setVisibility(View.GONE);
        submitText.setVisibility(View.GONE);
        final OptionAdapter adapter = new OptionAdapter(this, list, "");
        listView.setAdapter(adapter);
        searchView.setHint(getResources().getString(R.string.text_selectpromotype));
        titleText.setText(getResources().getString(R.string.text_selectstatus));

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setText("");
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                promoStatusText.setText(list.get(position).name);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Multi-choice dialog for the days of a Selected Days promo. alreadyselected is the comma list
     * of names from the days label; each matching Item is marked and added to selectedItems, so
     * the dialog opens showing the current choice.
     */
    public void showDaysDialog(final ArrayList<Item> list, String alreadyselected) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView listView = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView submitText = (TextView) dialog.findViewById(R.id.tvSubmit);
        final EditText searchView = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);

        searchLayout.setVisibility(View.GONE);
        // Unlike the single-choice dialogs, this one keeps its submit row, because taps only
        // toggle days and the label changes only on submit.
        submitText.setVisibility(View.VISIBLE);

        if (!alreadyselected.equalsIgnoreCase("")){
            String list_string[] = alreadyselected.split(",");
            for (int i =0;i<list_string.length;i++){
                for (int j =0;j<list.size();j++){
                    // Names are compared exactly, case included.
                    if (list.get(j).name.equals(list_string[i])){
                        list.get(j).selected = true;
                        if (!selectedItems.contains(list.get(j))){
                            selectedItems.add(list.get(j));
                        }
                    }
                }
            }
        }
        // The adapter is built after the marking, so its first draw already highlights the current
        // days.
        final OptionAdapter adapter = new OptionAdapter(this, list, "");
        listView.setAdapter(adapter);
        searchView.setHint(getResources().getString(R.string.text_selectpromotype));
        titleText.setText(getResources().getString(R.string.text_selectpromotype));
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setText("");
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A tap toggles a day in or out of selectedItems and flips its selected flag;
                // notifyDataSetChanged redraws the rows so the highlight follows.
                if (!selectedItems.contains(list.get(position))){
                    selectedItems.add(list.get(position));
                    list.get(position).selected = true;
                }
                else {
                    selectedItems.remove(list.get(position));
                    list.get(position).selected = false;
                }
                adapter.notifyDataSetChanged();
            }
        });

        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submit rebuilds the names and codes in selectedItems order: ticking Wednesday
                // then Monday gives "Wednesday,Monday" and "4,2".
                selectedDayNames = "";
                if (selectedItems != null && selectedItems.size() > 0){
                    for (int i =0;i< selectedItems.size();i++){
                        if (selectedDayNames.equalsIgnoreCase("")){
                            selectedDayNames = selectedItems.get(i).name;
                            selectedDayCodes = String.valueOf(selectedItems.get(i).id);
                        }
                        else
                            {
                            selectedDayNames = selectedDayNames +","+ selectedItems.get(i).name;
                            selectedDayCodes = selectedDayCodes + "," + selectedItems.get(i).id;
                        }
                    }
                }
               // The label shows the names, while selectedDayCodes holds the ids that savePromo
               // sends.
               selectedDaysText.setText(selectedDayNames);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Searchable product picker over finalList. Typed text goes to the adapter's filter on each
     * change; a tap stores the product's name with its MRP, its id, and its MRP as the flat offer
     * limit.
     */
    public void showProductDialog(final ArrayList<Product2> finalList) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCancelable(true);
        // A tap outside does not close this dialog; the close row, the cross and the back key do.
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout closeLayout = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView listView = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView submitText = (TextView) dialog.findViewById(R.id.tvSubmit);
        final EditText searchView = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = (LinearLayout) dialog.findViewById(R.id.llSearch);
        ImageView crossImage = (ImageView) dialog.findViewById(R.id.ivCross);

        // Only this dialog shows the search row.
        searchLayout.setVisibility(View.VISIBLE);
        submitText.setVisibility(View.GONE);
        // Built with the activity as its DataCallback and no mode string, unlike the barcode
        // adapter in setupContent.
        final ProductFilterAdapter adapter = new ProductFilterAdapter(this, finalList, this, "");
        listView.setAdapter(adapter);
        searchView.setHint(getResources().getString(R.string.text_searchproduct));
        titleText.setText(getResources().getString(R.string.text_selectproduct));
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every change in the search box refilters the dialog's adapter.
                adapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setText("");
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // productList holds the filtered results once a search was made
                if (productList != null && productList.size() > 0){
                    // The label joins name and MRP; a product named Masala Tea with MRP 120 shows
                    // "Masala Tea( MRP : 120 )".
                    productNameText.setText(productList.get(position).name+"( MRP : "+ productList.get(position).mrp+" )");
                    selectedProductId = productList.get(position).id;
                    productMrp = StringUtils.toDouble(productList.get(position).mrp);
                }
                else
                    {
                   productNameText.setText(finalList.get(position).name+"( MRP : "+ finalList.get(position).mrp+" )");
                   selectedProductId = finalList.get(position).id;
                   productMrp = StringUtils.toDouble(finalList.get(position).mrp);
                }
                dialog.dismiss();
            }
        });
        crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing through the cross drops the MRP cap to 0 only when no product has
                // been chosen. An earlier product choice and its MRP stay.
                dialog.dismiss();
                if (selectedProductId == 0){
                    productMrp = 0;
                }
            }
        });
        dialog.show();
    }

    /**
     * Replaces productList with a new list holding the received products, so clearing productList
     * later leaves the list passed in untouched.
     */
    @Override
    public void onItemsLoaded(ArrayList<Product2> list, String barcode) {
        productList = new ArrayList<Product2>();
        productList.addAll(list);
    }

    /**
     * This screen makes no bill lookups, so this callback has no work.
     */
    @Override
    public void onBillsLoaded(ArrayList<Bill> list, String barcode) {

    }

    /**
     * Adapter for the fixed option lists. It shows each Item's name and highlights entries whose
     * selected flag is set; it reads the list it was given, so flags set by the days dialog show
     * up on redraw.
     */
    class OptionAdapter extends BaseAdapter {

        private ArrayList<Item> items,originalItems;
        private LayoutInflater inflater;
        private Context context;
        private String searchText;

        public OptionAdapter(Context context, ArrayList<Item> items,String searchText) {
            this.items = items;
            this.context = context;
            this.searchText = searchText;
            originalItems = new ArrayList<>();;
            originalItems.addAll(items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the row id.
            return i;
        }

        /**
         * Holder of the row being bound, reassigned on every getView call.
         */
        private ViewHolder holder;

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            // A new row is inflated only when no recycled view is offered; its child views are
            // cached in a ViewHolder stored as the view's tag.
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_prodsearch, viewGroup, false);
                holder = new ViewHolder();
                holder.checkIcon = (ImageView) view.findViewById(R.id.ivSelect);
                holder.nameText = (TextView) view.findViewById(R.id.tvItemName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                holder.nameText.setText(items.get(position).name);
                // The background is reset to white first because a recycled row may still carry
                // the gray of a selected item.
                view.setBackgroundColor(getResources().getColor(R.color.white));
                // selected entries are highlighted
                if (items.get(position).selected){
                    view.setBackgroundColor(getResources().getColor(R.color.light_gray));
                }
            } catch (Exception e) {
            }

            return view;
        }

        /**
         * Caches a row's icon and name views so findViewById runs once per inflated row.
         */
        public class ViewHolder {
            ImageView checkIcon;
            TextView nameText;
        }
    }
}
