package com.obdarix.pos.teatime.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;

import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.NetworkUtil;

/**
 * Shows the product passed in the "object" extra and takes a new price; the save result comes back
 * through onEvent.
 */
public class PriceChangingAtivity extends BaseActivity implements BillingListener {

    private RelativeLayout contentView;
    private TextView nameView, categoryView, priceView,submitView;
    EditText newPriceInput;
    Preferences prefs;
    WebServiceClient apiClient;
    Product2 product;

    @Override
    public void setupContent() {
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText("Price Changing");
        setDrawerEnabled(false);
        contentView = (RelativeLayout) inflater.inflate(R.layout.activity_price_change, null);

        nameView = (TextView) contentView.findViewById(R.id.tvItemName);
        categoryView = (TextView) contentView.findViewById(R.id.tvProductCategory);
        priceView = (TextView) contentView.findViewById(R.id.tvPrice);
        submitView = (TextView) contentView.findViewById(R.id.tvSubmit);
        newPriceInput = (EditText) contentView.findViewById(R.id.etNewPrice);

        prefs=new Preferences(this);
        apiClient=new WebServiceClient(this,this);

        // Fields are filled in order name, category, price. A failure at any step skips the rest;
        // a category with no local row leaves only the category blank.
        try {
            if (getIntent().hasExtra("object")) {
                product = (Product2) getIntent().getExtras().get("object");
                nameView.setText(product.name);
                // The category name is read from the local "ctg" table by ctg_id. A null result
                // leaves the category text empty.
                String categoryName = PosDataAccess.getCategoryName(product.categoryId);
                categoryView.setText(categoryName != null ? categoryName.toUpperCase() : "");
                priceView.setText(product.price);
            }
        }catch (Exception e){e.printStackTrace();}

        newPriceInput.addTextChangedListener(new PriceTextWatcher(this));
        submitView.setOnClickListener(new SubmitPriceListener(this));

        baseMiddleLayout.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onEvent(ServiceResponse response) {
        switch (response.type) {
            // Only the price-save reply is handled; other service methods are ignored. Unlike
            // ProductManagementActivity, super.onEvent is not called.
            case WS_SAVE_PRODUCT_PRICE:
                if (!response.isError) {
                    hideProgress();
                    // The "price" tag is passed with the success dialog; the error dialog passes
                    // an empty tag and shows response.data as a String.
                    showAlert(this, "Alert", product.name + " Price Changed Successfully ", "OK", "", "price");
                } else {
                    showAlert(this, "Alert", (String) response.data, "OK", "", "");
                    hideProgress();
                }
                break;
        }
    }

    /**
     * Lets the price be submitted only while the entered text is a price above zero.
     */
    static class PriceTextWatcher implements TextWatcher {
        private PriceChangingAtivity activity;

        PriceTextWatcher(PriceChangingAtivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            activity.submitView.setEnabled(parsePrice(s.toString()) > 0);
        }
    }

    /**
     * Sends the entered price for the product; the reply arrives in onEvent.
     */
    static class SubmitPriceListener implements View.OnClickListener {
        private PriceChangingAtivity activity;

        SubmitPriceListener(PriceChangingAtivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            String price = activity.newPriceInput.getText().toString().trim();
            if (parsePrice(price) <= 0) {
                activity.showAlert(activity, "Alert", "Please enter a valid price", "OK", "", "");
            } else if (NetworkUtil.isNetworkAvailable(activity)) {
                if (activity.apiClient.saveProductPrice(activity.prefs.getStringValue(Preferences.USER_ID, ""), activity.prefs.getStringValue(Preferences.LOCATION_ID, ""),
                        activity.prefs.getStringValue(Preferences.VENDOR_ID, ""), activity.prefs.getStringValue(Preferences.STORE_ID, ""),
                        activity.prefs.getStringValue(Preferences.DEVICE_ID, ""), activity.product.id, price)) {
                    activity.showProgress("Please wait...");
                }
            } else {
                activity.showNoInternetAlert();
            }
        }
    }

    static double parsePrice(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
