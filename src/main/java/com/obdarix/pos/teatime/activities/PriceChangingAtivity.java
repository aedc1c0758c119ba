package com.obdarix.pos.teatime.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;

import pos.base.app.core.api.ApiClient;
import pos.base.app.core.api.ResponseListener;
import pos.base.app.core.common.Prefs;
import pos.base.app.core.common.ServiceResponse;
import pos.base.app.core.database.DbHelper;
import pos.base.app.core.model.Product;

/**
 * Shows the product passed in the "object" extra and takes a new price; the save result comes back
 * through onResponse.
 */
public class PriceChangingAtivity extends BaseActivity implements ResponseListener {

    private RelativeLayout contentView;
    private TextView nameView, categoryView, priceView,submitView;
    EditText newPriceInput;
    Prefs prefs;
    ApiClient apiClient;
    Product product;

    @Override
    public void setupContent() {
        menuView.setVisibility(View.GONE);
        backView.setVisibility(View.VISIBLE);
        titleView.setText("Price Changing");
        setMenuEnabled(false);
        contentView = (RelativeLayout) layoutInflater.inflate(R.layout.activity_price_change, null);

        nameView = (TextView) contentView.findViewById(R.id.tvItemName);
        categoryView = (TextView) contentView.findViewById(R.id.tvProductCategory);
        priceView = (TextView) contentView.findViewById(R.id.tvPrice);
        submitView = (TextView) contentView.findViewById(R.id.tvSubmit);
        newPriceInput = (EditText) contentView.findViewById(R.id.etNewPrice);

        prefs=new Prefs(this);
        apiClient=new ApiClient(this,this);

        // Fields are filled in order name, category, price. A failure at any step skips the rest,
        // so the category lookup failing leaves the price blank.
        try {
            if (getIntent().hasExtra("object")) {
                product = (Product) getIntent().getExtras().get("object");
                nameView.setText(product.name);
                // The category name is read from the local "ctg" table by ctg_id. A null result
                // throws on toUpperCase and is caught above.
                categoryView.setText(new DbHelper().getFieldValue("name","ctg", "ctg_id", "" + product.categoryId).toUpperCase());
                priceView.setText(product.price);
            }
        }catch (Exception e){e.printStackTrace();}

        newPriceInput.addTextChangedListener(new PriceTextWatcher(this));
        submitView.setOnClickListener(new SubmitPriceListener(this));

        contentLayout.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onResponse(ServiceResponse response) {
        switch (response.serviceMethod) {
            // Only the price-save reply is handled; other service methods are ignored. Unlike
            // ProductManagementActivity, super.onResponse is not called.
            case WS_SAVE_PRODUCT_PRICE:
                if (!response.isError) {
                    hideLoader();
                    // The "price" tag is passed with the success dialog; the error dialog passes
                    // an empty tag and shows response.data as a String.
                    showCustomDialog(this, "Alert", product.name + " Price Changed Successfully ", "OK", "", "price");
                } else {
                    showCustomDialog(this, "Alert", (String) response.data, "OK", "", "");
                    hideLoader();
                }
                break;
        }
    }
}
