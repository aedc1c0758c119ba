/*
 * Shows a product options menu inside the BaseActivity frame and routes each choice to another
 * screen. setupContent hides the standard header, shows the back-arrow header, turns off the
 * drawer, inflates the options layout, registers this activity as click listener on the four
 * option rows and then adds the layout to baseMiddleLayout. onClick maps each row to an Intent,
 * adding a "from" extra where the target screen needs a mode, and the back row closes the screen.
 */
package com.obdarix.pos.teatime.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdarix.pos.teatime.R;

import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

public class OptionsProductMngtActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout contentView;
    private LinearLayout productStatusLayout, priceChangeLayout, allBillsLayout, stockUpdateLayout;
    private Preferences prefs;
    private WebServiceClient apiClient;
    /**
     * Reused across clicks; every branch that starts a screen assigns a new Intent first, so no
     * extras carry over from an earlier click.
     */
    Intent intent;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rlBack:
                finish();
                break;

            case R.id.llProductactInAct:
                // The "from" extra picks ProductManagementActivity's mode: "active" shows its
                // submit button and makes each row's icon toggle the status, while "pchange" falls
                // into its non-"active" branch, where tapping a row opens PriceChangingAtivity.
                intent = new Intent(this, ProductManagementActivity.class);
                intent.putExtra("from", "active");
                startActivity(intent);
                break;

            case R.id.llPriceChange:
                intent = new Intent(this, ProductManagementActivity.class);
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
        // The plain header is replaced by the back-arrow header, whose title is set from the
        // product management string.
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_product_management);


        setDrawerEnabled(false);
        // Inflated without a parent, so the layout params are supplied when it is added to
        // baseMiddleLayout.
        contentView = (RelativeLayout) inflater.inflate(R.layout.activity_product_options, null);

        productStatusLayout = (LinearLayout) contentView.findViewById(R.id.llProductactInAct);
        priceChangeLayout = (LinearLayout) contentView.findViewById(R.id.llPriceChange);
        allBillsLayout = (LinearLayout) contentView.findViewById(R.id.llAllBills);
        stockUpdateLayout = (LinearLayout) contentView.findViewById(R.id.llStockUpdate);


        apiClient = new WebServiceClient(this, this);
        prefs = new Preferences(this);

        productStatusLayout.setOnClickListener(this);
        priceChangeLayout.setOnClickListener(this);
        allBillsLayout.setOnClickListener(this);
        stockUpdateLayout.setOnClickListener(this);


        baseMiddleLayout.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
