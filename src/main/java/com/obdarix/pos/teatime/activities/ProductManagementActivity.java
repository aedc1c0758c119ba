/*
 * Lists the store's products fetched from the web service and lets the user either toggle each
 * product's active status and submit the changes, or open a product's price change screen. The
 * "from" extra read in setupContent sets source, which picks the title, the submit button's
 * visibility and the adapter's mode. setupContent starts the fetch, and the reply reaches onEvent,
 * which builds a ProductAdapter over the returned list. In "active" mode ToggleStatusListener
 * edits the Product2 objects in that list in place, and onClick sends the same list back. In any
 * other mode RowClickListener hands the row's product to PriceChangingAtivity.
 */
package com.obdarix.pos.teatime.activities;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;

import java.util.ArrayList;

import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.data.SyncWriter;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.NetworkUtil;

public class ProductManagementActivity extends BaseActivity implements BillingListener, View.OnClickListener {

    /**
     * This headerLayout hides BaseActivity's field of the same name and refers to the list's
     * column header (llHeader); the base header is reached as super.headerLayout in setupContent.
     */
    private LinearLayout rootLayout, headerLayout;
    private TextView submitButton;
    private ListView productList;
    private Preferences prefs;
    private WebServiceClient apiClient;
    private ProductAdapter productAdapter;
    private ArrayList<Product2> products;
    MasterData masters;
    /**
     * Stays "" when no "from" extra arrives, and then counts as not "active": the title is not
     * set, and rows open the price screen instead of toggling.
     */
    private String source = "";

    @Override
    public void onEvent(ServiceResponse response) {
        // BaseActivity's handler sees every response before the cases below.
        super.onEvent(response);
        switch (response.type) {
            case WS_GET_STOREPRODUCTS:
                if (!response.isError) {
                    // Each successful fetch replaces the list and builds a new adapter, so status
                    // toggles made on the earlier list are dropped.
                    products = (ArrayList) response.data;
                    if (products != null && products.size() > 0) {
                        productList.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.VISIBLE);
                        if (source.equalsIgnoreCase("active")) {
                            submitButton.setVisibility(View.VISIBLE);
                        } else {
                            submitButton.setVisibility(View.GONE);
                        }
                        productAdapter = new ProductAdapter(this, products, source);
                        productList.setAdapter(productAdapter);
                    } else {
                        // An empty or null list hides the submit button and column header but
                        // leaves the list view's visibility as it was.
                        submitButton.setVisibility(View.GONE);
                        headerLayout.setVisibility(View.GONE);
                    }
                    hideProgress();
                } else {
                    hideProgress();
                    submitButton.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                }
                break;

            case WS_SAVE_STOREPRODUCTS_STATUS:
                if (!response.isError) {
                    hideProgress();
                    // The "active" tag is passed to showAlert, the way PriceChangingAtivity passes
                    // "price".
                    showAlert(this, "Success!", "Products Status Updated Successfully." , "Ok", "", "active");
                } else {
                    showAlert(this, "Alert", (String) response.data, "OK", "", "");
                    hideProgress();
                }
                break;

            case WS_PROGRESS_MASTERS:
                if (!response.isError) {
                    masters=(MasterData)response.data;
                    if(masters!=null)
                    {
                        // The masters version is stored here; the batch write itself runs later on
                        // a new thread instead of inside onEvent.
                        prefs.putValue(Preferences.MASTERS_LAST_UPDATED,masters.version);
                        // SyncRunnable reads this.masters when its thread runs, not the value at
                        // construction.
                        new Thread(new SyncRunnable(this)).start();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSubmint:
                int count = 0;
                try {
                    // If no fetch has succeeded, products is null; nothing is counted and the
                    // alert below is shown.
                    for (int i = 0; products != null && i < products.size(); i++) {
                        if (products.get(i).isStatusChanged)
                            count++;
                    }

                    if (count > 0) {
                        if(NetworkUtil.isNetworkAvailable(this)) {
                            // The whole list is sent, unchanged products included. The progress
                            // dialog is shown only when the client reports the request as started,
                            // and the reply arrives in onEvent as WS_SAVE_STOREPRODUCTS_STATUS.
                            if (apiClient.saveStoreProductsStatus(prefs.getStringValue(Preferences.USER_ID, ""),prefs.getStringValue(Preferences.LOCATION_ID, ""), prefs.getStringValue(Preferences.VENDOR_ID, ""),
                                    prefs.getStringValue(Preferences.STORE_ID, ""), prefs.getStringValue(Preferences.DEVICE_ID, ""), products)) {
                                showProgress("Please wait...");
                            }
                        }else
                        {
                            showNoInternetAlert();
                        }
                    } else {
                        showAlert(this, getResources().getString(R.string.text_Alert),
                                "Please change at least one product status",
                                getResources().getString(R.string.text_Ok),
                                "",
                                "");
                    }
                }catch (Exception e){e.printStackTrace();}
                break;
        }
    }

    @Override
    public void setupContent() {
        // super is needed because this class's own headerLayout field names the list header.
        super.headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        setDrawerEnabled(false);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.activity_product_management, null);

        productList=(ListView)rootLayout.findViewById(R.id.lvProList);
        submitButton=(TextView)rootLayout.findViewById(R.id.tvSubmint);
        headerLayout=(LinearLayout) rootLayout.findViewById(R.id.llHeader);

        prefs=new Preferences(this);
        apiClient=new WebServiceClient(this,this);

        try {
            // "active" gives the status-toggle screen; any other value, such as "pchange", gives
            // the price change screen.
            if (getIntent().hasExtra("from")) {
                source = getIntent().getStringExtra("from");
                if(source.equalsIgnoreCase("active"))
                {
                    submitButton.setVisibility(View.VISIBLE);
                    arrowTitleView.setText("Product Active/Inactive");
                }else {
                    submitButton.setVisibility(View.GONE);
                    arrowTitleView.setText("Price Change");
                }
            }
        }catch (Exception e){e.printStackTrace();}

        // Without a network, no request is made and the list stays empty; the result of a started
        // fetch arrives in onEvent as WS_GET_STOREPRODUCTS.
        if(NetworkUtil.isNetworkAvailable(this)) {
            if (apiClient.getStoreProducts(prefs.getStringValue(Preferences.USER_ID, ""),prefs.getStringValue(Preferences.LOCATION_ID, ""), prefs.getStringValue(Preferences.VENDOR_ID, ""), prefs.getStringValue(Preferences.STORE_ID, ""), prefs.getStringValue(Preferences.DEVICE_ID, ""))) {
                showProgress("Please wait...Getting products");
            }
        }else
        {
            showNoInternetAlert();
        }

        submitButton.setOnClickListener(this);
        baseMiddleLayout.addView(rootLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    class ProductAdapter extends BaseAdapter {
        Context context;
        ArrayList<Product2> items;
        private LayoutInflater inflater;
        /**
         * One field shared by all rows: each getView call sets it, from a new holder or the
         * recycled view's tag, before using it.
         */
        private ViewHolder holder;
        private String mode = "";

        public ProductAdapter(Context context, ArrayList<Product2> bl, String mode) {
            this.items = bl;
            this.context = context;
            this.mode = mode;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A new row is inflated only when no recycled view is given; its child views are
                // looked up once and kept in the tag.
                convertView = inflater.inflate(R.layout.listite_product_management, parent, false);
                holder = new ViewHolder();

                holder.selectIcon = (ImageView) convertView.findViewById(R.id.ivSelect);
                holder.nameText = (TextView) convertView.findViewById(R.id.tvProName);
                holder.priceText = (TextView) convertView.findViewById(R.id.tvPrice);
                holder.categoryText = (TextView) convertView.findViewById(R.id.tvCatName);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                holder.nameText.setText(items.get(position).name);
                // The category name comes from the local database on every bind of the row. If a
                // step here throws, the empty catch returns the row with only the fields set
                // before it.
                holder.categoryText.setText(PosDataAccess.getCategoryName(items.get(position).categoryId).toUpperCase());
                holder.priceText.setText(""+items.get(position).price);

                holder.selectIcon.setVisibility(View.VISIBLE);
                if (items.get(position).active.equalsIgnoreCase("Y")) {
                    holder.selectIcon.setImageResource(R.mipmap.check);
                } else {
                    holder.selectIcon.setImageResource(R.mipmap.uncheck);
                }

                // show the category name only on the first row of each category
                if (position > 0) {
                    // Each row is compared with the one above it, so headers follow list order:
                    // categories 1, 1, 2, 1 give visible, hidden, visible, visible.
                    if (items.get(position).categoryId == (items.get(position - 1).categoryId)) {
                        holder.categoryText.setVisibility(View.GONE);
                    } else {
                        holder.categoryText.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.categoryText.setVisibility(View.VISIBLE);
                }

                // A new listener is set on every bind, replacing the one from the row's earlier
                // position. In "active" mode only the icon reacts; otherwise the whole row does.
                if (mode.equalsIgnoreCase("active")) {
                    holder.selectIcon.setOnClickListener(new ToggleStatusListener(this, position));
                } else {
                    convertView.setOnClickListener(new RowClickListener(this,position));
                }
            }
            catch (Exception e){}
            return convertView;
        }

        public class ViewHolder {
            ImageView selectIcon;
            TextView nameText, priceText, categoryText;
        }
    }

    /**
     * Writes the synced masters to the database, then closes the progress dialog.
     */
    static class SyncRunnable implements Runnable {
        private ProductManagementActivity activity;

        SyncRunnable(ProductManagementActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            new SyncWriter().writeBatch(activity.masters);
            activity.hideProgress();
        }
    }

    /**
     * Flips the row's product between "Y" and "N". isStatusChanged is true while the status
     * differs from the one fetched, so flipping twice leaves nothing to submit.
     */
    static class ToggleStatusListener implements View.OnClickListener {
        private ProductAdapter adapter;
        private int position;

        ToggleStatusListener(ProductAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Product2 product = adapter.items.get(position);
            // The comparison ignores case, so "y" also turns to "N", and any value other than "Y"
            // turns to "Y".
            product.active = product.active.equalsIgnoreCase("Y") ? "N" : "Y";
            product.isStatusChanged = !product.isStatusChanged;
            // The redraw calls getView again, which picks the check or uncheck image from the new
            // value.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the price change screen for the row's product.
     */
    static class RowClickListener implements View.OnClickListener {
        private ProductAdapter adapter;
        private int position;

        RowClickListener(ProductAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(adapter.context, PriceChangingAtivity.class);
            // PriceChangingAtivity reads this product back from the "object" extra and fills its
            // fields from it.
            intent.putExtra("object", adapter.items.get(position));
            adapter.context.startActivity(intent);
        }
    }
}
