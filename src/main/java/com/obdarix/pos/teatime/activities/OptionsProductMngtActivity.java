package com.obdarix.pos.teatime.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdarix.pos.teatime.R;

import pos.base.app.core.api.ApiClient;
import pos.base.app.core.common.Prefs;

/**
 * Options menu for product management. Each row opens a screen, and the "from" extra tells that
 * screen which mode to start in.
 */
public class OptionsProductMngtActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout contentView;
    private LinearLayout productStatusLayout, priceChangeLayout, allBillsLayout, stockUpdateLayout;
    private Prefs prefs;
    private ApiClient apiClient;
    Intent intent;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rlBack:
                finish();
                break;

            case R.id.llProductactInAct:
                intent = new Intent(this, ProductManagementActivity.class);
                // ProductManagementActivity compares this value with equalsIgnoreCase("active") to
                // show the submit button and the status toggles.
                intent.putExtra("from", "active");
                startActivity(intent);
                break;

            case R.id.llPriceChange:
                intent = new Intent(this, ProductManagementActivity.class);
                // ProductManagementActivity checks for "active" only, so any other value, this one
                // included, opens it in price-change mode.
                intent.putExtra("from", "pchange");
                startActivity(intent);
                break;

            case R.id.llAllBills:
                intent = new Intent(this, ViewAllBillsActivity.class);
                startActivity(intent);
                break;

            case R.id.llStockUpdate:
                intent = new Intent(this,StoreOrderingActivity.class);
                intent.putExtra("from", "update");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void setupContent() {
        menuView.setVisibility(View.GONE);
        backView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.text_product_management);


        setMenuEnabled(false);
        // Inflated without a parent, so the layout params are supplied when it is added to
        // contentLayout.
        contentView = (RelativeLayout) layoutInflater.inflate(R.layout.activity_product_options, null);

        productStatusLayout = (LinearLayout) contentView.findViewById(R.id.llProductactInAct);
        priceChangeLayout = (LinearLayout) contentView.findViewById(R.id.llPriceChange);
        allBillsLayout = (LinearLayout) contentView.findViewById(R.id.llAllBills);
        stockUpdateLayout = (LinearLayout) contentView.findViewById(R.id.llStockUpdate);


        apiClient = new ApiClient(this, this);
        prefs = new Prefs(this);

        productStatusLayout.setOnClickListener(this);
        priceChangeLayout.setOnClickListener(this);
        allBillsLayout.setOnClickListener(this);
        stockUpdateLayout.setOnClickListener(this);


        contentLayout.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
