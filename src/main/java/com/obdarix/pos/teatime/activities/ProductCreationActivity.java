/*
 * Shows a form for creating a new product or editing one passed in the launching intent, and sends
 * the result to a web service. setupContent builds the form and loads active categories on a
 * background thread. In edit mode it fills the fields from the product and locks most of them.
 * Taps on the category and status rows open picker dialogs that write categoryId and statusCode.
 * Submit runs validateAndSubmit, which builds or updates the product and calls
 * createOrUpdateProduct, and the reply comes back through onEvent.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ItemSearchAdapter;
import com.obdarix.pos.teatime.adapters.ItemSearchAdapter2;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.obdarix.pos.teatime.callback.ItemsCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Category;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.NetworkUtil;

import java.util.ArrayList;

/**
 * Implements three roles: a click listener for its own rows and submit button, the BillingListener
 * that receives web service replies, and the ItemsCallback handed to the category search adapter.
 */
public class ProductCreationActivity extends BaseActivity implements View.OnClickListener, BillingListener, ItemsCallback {
    private LinearLayout categoryLayout, statusLayout;
    private TextView submitView;
    private RelativeLayout formView;
    private EditText productCodeField, productNameField, productDescField, priceField, itemsPerPackField, customerPriceField, retailerPriceField;
    private EditText hsnField, cgstField, sgstField;
    private TextView categoryView, statusView;
    private WebServiceClient productService;
    private Preferences preferences;
    private Product2 product;
    /**
     * Replaced by the background thread in setupContent; until that thread finishes, this empty
     * list makes a category tap show the "No products found!" alert instead of the dialog.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    /**
     * Filled only by onItemsLoaded and cleared on every category tap; while it is non-empty,
     * category row clicks index into it instead of the full list.
     */
    private ArrayList<Category> filteredCategories = new ArrayList<>();
    /**
     * Stays 0 until a category is picked or copied from an edited product; validation checks the
     * category text, not this id.
     */
    private int categoryId = 0;
    /**
     * Sent as product.active; holds "Y" or "N" from the status dialog, or the product's own value
     * in edit mode.
     */
    private String statusCode = "";
    /**
     * Built by loadStatuses with ids 1 and 2, which showStatusDialog maps to "N" and "Y".
     */
    private ArrayList<com.obdarix.pos.teatime.model.Item> statuses = new ArrayList<>();

    @Override
    public void setupContent() {
        // Hides the normal header and shows the back-arrow header titled for adding a product,
        // with the navigation drawer disabled.
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_add_newproduct);
        setDrawerEnabled(false);

        // Inflated with no parent; it joins the screen only at the end of this method, when it is
        // added to baseMiddleLayout at full width and height.
        formView = (RelativeLayout) inflater.inflate(R.layout.activity_product_creation, null);

        productCodeField = formView.findViewById(R.id.etProductCode);
        productNameField = formView.findViewById(R.id.etProductName);
        productDescField = formView.findViewById(R.id.etProductDesc);
        priceField = formView.findViewById(R.id.etProductPrice);

        itemsPerPackField = formView.findViewById(R.id.etItemsperPack);
        customerPriceField = formView.findViewById(R.id.etCustomerPrice);
        retailerPriceField = formView.findViewById(R.id.etRetailerPrice);
        hsnField = formView.findViewById(R.id.etHsnCode);
        cgstField = formView.findViewById(R.id.etCgst);
        sgstField = formView.findViewById(R.id.etSgst);

        categoryLayout = formView.findViewById(R.id.llCategory);
        statusLayout = formView.findViewById(R.id.llStatus);

        submitView = formView.findViewById(R.id.tvSubmit);
        categoryView = formView.findViewById(R.id.tvCategory);
        statusView = formView.findViewById(R.id.tvStatus);

        // The activity is passed as both arguments; because it is the BillingListener, replies to
        // createOrUpdateProduct arrive in onEvent.
        productService = new WebServiceClient(this, this);
        preferences = new Preferences(this);

        // Without an "object" extra, product stays null and the screen works in create mode.
        if (getIntent().hasExtra("object")) {
            product = (Product2) getIntent().getExtras().get("object");
        }

        // Edit mode copies the product into the fields; create mode defaults the status to Active,
        // so a new product is sent with active "Y" unless changed.
        if (product != null)
            populateFields();
        else {
            statusCode = "Y";
            statusView.setText("Active");
        }

        // The category query runs off the main thread, and the result replaces the categories
        // field when it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                categories = new PosDataAccess().getActiveCategories();
            }
        }).start();

        loadStatuses();

        submitView.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);
        statusLayout.setOnClickListener(this);

        // Clear the field when it holds just "0"
        priceField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // matches() must match the whole text, so only exactly "0" is cleared; for example
                // "05" or "10" stays. Clearing to "" fires the watcher again, but "" does not
                // match, so it stops there.
                if (priceField.getText().toString().matches("^0")) {
                    priceField.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same rule for items per pack: a lone "0" is erased, so the count cannot start with a
        // zero digit.
        itemsPerPackField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (itemsPerPackField.getText().toString().matches("^0")) {
                    itemsPerPackField.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same lone-"0" clearing for the retailer price; the customer price field gets no such
        // watcher.
        retailerPriceField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (retailerPriceField.getText().toString().matches("^0")) {
                    retailerPriceField.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Attaching the form last means every view and listener is wired before it becomes
        // visible.
        baseMiddleLayout.addView(formView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Rebuilds the two fixed choices each call; the ids, not the names, decide the status code
     * chosen in showStatusDialog.
     */
    public void loadStatuses() {
        statuses = new ArrayList<>();
        com.obdarix.pos.teatime.model.Item i = new com.obdarix.pos.teatime.model.Item();
        i.id = 1;
        i.name = "InActive";
        statuses.add(i);

        i = new com.obdarix.pos.teatime.model.Item();
        i.id = 2;
        i.name = "Active";
        statuses.add(i);
    }

    /**
     * Numeric product fields are turned into text by concatenating with "" before they are set on
     * the fields.
     */
    public void populateFields() {
        productNameField.setText(product.name);
        productCodeField.setText(product.barcode);
        productDescField.setText(product.description);
        priceField.setText(product.price);
        hsnField.setText(product.hsnCode);
        cgstField.setText(product.cgst);
        sgstField.setText(product.sgst);
        itemsPerPackField.setText(product.itemsPerPack+"");
        customerPriceField.setText(product.cpp+"");
        retailerPriceField.setText(product.retailerPrice+"");


        // The field shows the category name looked up from local data, and categoryId is copied so
        // an unchanged category is sent back as is.
        categoryView.setText(new PosDataAccess().getCategoryName(product.categoryId));
        categoryId = product.categoryId;

        // A value other than "Y" or "N" leaves the status text as it was, yet statusCode still
        // takes that raw value.
        if (product.active.equalsIgnoreCase("Y")) {
            statusView.setText("Active");
        } else if (product.active.equalsIgnoreCase("N")) {
            statusView.setText("InActive");
        }
        statusCode = product.active;

        // Only name, description, items per pack and status stay editable; disabling the category
        // row also stops its click listener from firing.
        productCodeField.setEnabled(false);
        hsnField.setEnabled(false);
        categoryLayout.setEnabled(false);
        sgstField.setEnabled(false);
        cgstField.setEnabled(false);
        customerPriceField.setEnabled(false);
        priceField.setEnabled(false);
        retailerPriceField.setEnabled(false);
    }


    /**
     * The first empty field in the order below picks the alert message; returns true once a
     * request is attempted (even when offline), false when an alert is shown.
     */
    private boolean validateAndSubmit() {
        String msg = "";
        if (productNameField.getText().toString().length() == 0) {
            msg = "Please Enter Product Name";
        } else if (categoryView.getText().toString().length() == 0) {
            msg = "Please Select Category";
        }
        else if (hsnField.getText().toString().length() == 0) {
            msg = "Please Enter HSN Code";
        } else if (cgstField.getText().toString().length() == 0) {
            msg = "Please Enter CGST";
        } else if (sgstField.getText().toString().length() == 0) {
            msg = "Please Enter SGST";
        } else if (statusView.getText().toString().length() == 0) {
            msg = "Please Select Status";
        } else {
            // Edit mode reuses the intent's object, so its fields not set here keep their values;
            // both branches then fill the same fields.
            if (product != null) {
                product.barcode = productCodeField.getText().toString();
                product.name = productNameField.getText().toString();
                product.description = productDescField.getText().toString();
                // Price is sent as "0" whatever the price field holds.
                product.price = "0";
                // An empty field defaults to 1 pack item; "12" is parsed to 12.
                if (itemsPerPackField.getText().toString().equalsIgnoreCase(""))
                    product.itemsPerPack = 1;
                else
                    product.itemsPerPack = Integer.parseInt(itemsPerPackField.getText().toString());
            } else {
                product = new Product2();
                product.barcode = productCodeField.getText().toString();
                product.name = productNameField.getText().toString();
                product.description = productDescField.getText().toString();
                product.price ="0";
                if (itemsPerPackField.getText().toString().equalsIgnoreCase(""))
                    product.itemsPerPack = 1;
                else
                    product.itemsPerPack = Integer.parseInt(itemsPerPackField.getText().toString());
            }
            // Set after the branch, so both modes send a retailer price of "0".
            product.retailerPrice = "0";


            // Category, tax codes and status are shared by both modes and copied last.
            product.categoryId = categoryId;
            product.hsnCode = hsnField.getText().toString();
            product.cgst = cgstField.getText().toString();
            product.sgst = sgstField.getText().toString();
            product.active = statusCode;

            // The spinner appears only when createOrUpdateProduct returns true; onEvent hides it
            // when the reply arrives.
            if (NetworkUtil.isNetworkAvailable(this)) {
                if (productService.createOrUpdateProduct(preferences.getString(Preferences.KEY_USER_ID, ""), preferences.getString(Preferences.KEY_BRANCH_ID, ""), preferences.getString(Preferences.KEY_STORE_ID, ""), preferences.getString(Preferences.KEY_TERMINAL_ID, ""), preferences.getString(Preferences.KEY_CLIENT_ID, ""), product))
                    showProgress("Please wait...");
            } else {
                showNoInternetAlert();
            }
            return true;
        }
        // Reached only by the validation branches, with msg holding the first failed check.
        showAlert(this, "Alert", msg, "Ok", "", "");
        return false;
    }

    /**
     * Handles only WS_CREATE_UPDATE_PRODUCT replies; every other type is ignored.
     */
    @Override
    public void onEvent(final ServiceResponse response) {
        switch (response.type) {
            case WS_CREATE_UPDATE_PRODUCT:
                if (!response.isError) {
                    String res = (String) response.data;
                    hideProgress();
                    // Success needs both a non-error reply and non-empty string data; a null or ""
                    // result shows the generic failure alert. The success alert differs from the
                    // others by passing "Exit" as its last argument.
                    if (res != null && !res.equalsIgnoreCase("")) {
                        showAlert(this, "Alert", "Product Created or Updated Successfully", "Ok", "", "Exit");
                    } else {
                        showAlert(this, "Alert", "Something went wrong!", "Ok", "", "");
                    }
                } else {
                    // On error the reply's data is cast to String and shown directly as the alert
                    // text.
                    hideProgress();
                    String msg = (String) response.data;
                    showAlert(this, "Alert", msg, "Ok", "","");
                }
                break;
            default:
                break;
        }
    }


    /**
     * Opens a full-width dialog listing the given categories with a search box; the picked row
     * sets the category text and categoryId.
     */
    public void showCategoryDialog(final ArrayList<Category> data) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);

        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(dialog.getWindow().getAttributes());
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(wlp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout closeLayout = dialog.findViewById(R.id.llClose);
        ListView listView = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleView = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText searchField = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout searchLayout = dialog.findViewById(R.id.llSearch);
        searchLayout.setVisibility(View.VISIBLE);
        final ItemSearchAdapter adapter = new ItemSearchAdapter(this, data, this, "");
        listView.setAdapter(adapter);
        searchField.setHint(getResources().getString(R.string.text_searchcategory));
        titleView.setText(getResources().getString(R.string.text_searchcategory));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke reruns the adapter's filter on the full text typed so far.
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the search text before closing, so the adapter's filter is reset for the
                // dialog's views.
                searchField.setText("");
                dialog.dismiss();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A non-empty filtered list means the shown rows come from the search result
                if (filteredCategories != null && filteredCategories.size() > 0) {
                    // The category code, not its name, is shown, while populateFields shows the
                    // name from local data.
                    categoryView.setText(filteredCategories.get(i).code);
                    categoryId = filteredCategories.get(i).categoryId;
                } else {
                    categoryView.setText(data.get(i).code);
                    categoryId = data.get(i).categoryId;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Copies whatever list the callback delivers into filteredCategories; the status argument is
     * not used.
     */
    @Override
    public void onItemsLoaded(ArrayList<Category> categories, String status) {
        filteredCategories = new ArrayList<Category>();
        filteredCategories.addAll(categories);
    }

    /**
     * Like the category dialog, but with a fixed list and no search box; the pick sets statusCode
     * and the status text.
     */
    public void showStatusDialog(final ArrayList<com.obdarix.pos.teatime.model.Item> data) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_itemsearch);

        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(dialog.getWindow().getAttributes());
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(wlp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout closeLayout = dialog.findViewById(R.id.llClose);
        ListView listView = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleView = (TextView) dialog.findViewById(R.id.tvTitle);
        final ItemSearchAdapter2 adapter = new ItemSearchAdapter2(this, data, "");
        listView.setAdapter(adapter);
        titleView.setText("Select Status");
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Id 2 gives "Y" and id 1 gives "N"; any other id keeps the previous statusCode
                // while still showing the picked name.
                dialog.dismiss();
                // "2" is Active, "1" is InActive
                if (data.get(i).id == 2) {
                    statusCode = "Y";
                } else if (data.get(i).id == 1) {
                    statusCode = "N";
                }
                statusView.setText(data.get(i).name);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llCategory:
                // Clearing first stops a filter left from an earlier dialog from sending row
                // clicks to the wrong list.
                filteredCategories.clear();
                if (categories.size() > 0)
                    showCategoryDialog(categories);
                else
                    showAlert(this, "Alert", "No products found!", "Ok", "", "");
                break;
            case R.id.llStatus:
                // The status list is built in setupContent, so this check passes once the form
                // exists.
                if (statuses != null && statuses.size() > 0)
                    showStatusDialog(statuses);
                break;
            case R.id.tvSubmit:
                // The result is not needed here; validateAndSubmit shows its own alerts or
                // progress.
                validateAndSubmit();
                break;
            default:
                break;
        }
    }

}
