package com.obdarix.pos.teatime.activities;

import android.content.Context;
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

import pos.base.app.core.api.ApiClient;
import pos.base.app.core.api.ResponseListener;
import pos.base.app.core.common.Prefs;
import pos.base.app.core.common.ServiceResponse;
import pos.base.app.core.database.DbHelper;
import pos.base.app.core.model.Masters;
import pos.base.app.core.model.Product;
import pos.base.app.core.utils.NetworkUtil;

/**
 * Lists store products in one of two modes set by the "from" extra. "active" allows toggling
 * status and submitting; any other value makes whole rows clickable instead.
 */
public class ProductManagementActivity extends BaseActivity implements ResponseListener, View.OnClickListener {

    private LinearLayout rootLayout, headerLayout;
    private TextView submitButton;
    private ListView productList;
    private Prefs prefs;
    private ApiClient apiClient;
    private ProductAdapter productAdapter;
    private ArrayList<Product> products;
    Masters masters;
    private String source = "";

    @Override
    public void onResponse(ServiceResponse response) {
        super.onResponse(response);
        switch (response.serviceMethod) {
            case WS_GET_STOREPRODUCTS:
                if (!response.isError) {
                    // Unchecked cast: the reply data is taken to be a list of Product. This field
                    // stays null until the first successful fetch.
                    products = (ArrayList) response.data;
                    // A null or empty list hides the header and the submit button but leaves the
                    // previous adapter and list visibility unchanged.
                    if (products != null && products.size() > 0) {
                        productList.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.VISIBLE);
                        if (source.equalsIgnoreCase("active")) {
                            submitButton.setVisibility(View.VISIBLE);
                        } else {
                            submitButton.setVisibility(View.GONE);
                        }
                        // The adapter keeps this same list object, so status flags changed on its
                        // rows are the ones counted in onClick.
                        productAdapter = new ProductAdapter(this, products, source);
                        productList.setAdapter(productAdapter);
                    } else {
                        submitButton.setVisibility(View.GONE);
                        headerLayout.setVisibility(View.GONE);
                    }
                    hideLoader();
                } else {
                    hideLoader();
                    submitButton.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                }
                break;

            case WS_SAVE_STOREPRODUCTS_STATUS:
                if (!response.isError) {
                    hideLoader();
                    showCustomDialog(this, "Success!", "Products Status Updated Successfully." , "Ok", "", "active");
                } else {
                    showCustomDialog(this, "Alert", (String) response.data, "OK", "", "");
                    hideLoader();
                }
                break;

            case WS_PROGRESS_MASTERS:
                if (!response.isError) {
                    masters=(Masters)response.data;
                    if(masters!=null)
                    {
                        // The masters timestamp is saved before the sync thread starts, and only
                        // when the masters object is present.
                        prefs.putValue(Prefs.MASTERS_LAST_UPDATED,masters.lastUpdated);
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
                // Submit proceeds only if at least one product has isStatusChanged set, but the
                // whole list is sent.
                int count = 0;
                try {
                    // If no fetch has succeeded, products is null; the catch below swallows the
                    // exception and the tap does nothing.
                    for (int i = 0; i < products.size(); i++) {
                        if (products.get(i).isStatusChanged)
                            count++;
                    }

                    if (count > 0) {
                        if(NetworkUtil.isNetworkAvailable(this)) {
                            // The loader is shown only when the call reports it was started.
                            // Missing prefs values are sent as empty strings.
                            if (apiClient.saveStoreProductsStatus(prefs.getStringValue(Prefs.USER_ID, ""),prefs.getStringValue(Prefs.STORE_ID, ""), prefs.getStringValue(Prefs.LOCATION_ID, ""),
                                    prefs.getStringValue(Prefs.DEVICE_ID, ""), prefs.getStringValue(Prefs.ACCESS_TOKEN, ""), products)) {
                                showLoader("Please wait...");
                            }
                        }else
                        {
                            showNoNetworkAlert();
                        }
                    } else {
                        showCustomDialog(this, getResources().getString(R.string.text_Alert),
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
        menuView.setVisibility(View.GONE);
        backView.setVisibility(View.VISIBLE);
        setMenuEnabled(false);
        rootLayout = (LinearLayout) layoutInflater.inflate(R.layout.activity_product_management, null);

        productList=(ListView)rootLayout.findViewById(R.id.lvProList);
        submitButton=(TextView)rootLayout.findViewById(R.id.tvSubmint);
        headerLayout=(LinearLayout) rootLayout.findViewById(R.id.llHeader);

        prefs=new Prefs(this);
        apiClient=new ApiClient(this,this);

        try {
            // Without a "from" extra, source stays "" and the title and submit visibility are left
            // as the layout defines them.
            if (getIntent().hasExtra("from")) {
                source = getIntent().getStringExtra("from");
                if(source.equalsIgnoreCase("active"))
                {
                    submitButton.setVisibility(View.VISIBLE);
                    titleView.setText("Product Active/Inactive");
                }else {
                    submitButton.setVisibility(View.GONE);
                    titleView.setText("Price Change");
                }
            }
        }catch (Exception e){e.printStackTrace();}

        // Products are fetched every time the screen is built; with no network only the alert is
        // shown and the list stays empty.
        if(NetworkUtil.isNetworkAvailable(this)) {
            if (apiClient.getStoreProducts(prefs.getStringValue(Prefs.USER_ID, ""),prefs.getStringValue(Prefs.STORE_ID, ""), prefs.getStringValue(Prefs.LOCATION_ID, ""), prefs.getStringValue(Prefs.DEVICE_ID, ""), prefs.getStringValue(Prefs.ACCESS_TOKEN, ""))) {
                showLoader("Please wait...Getting products");
            }
        }else
        {
            showNoNetworkAlert();
        }

        submitButton.setOnClickListener(this);
        contentLayout.addView(rootLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    class ProductAdapter extends BaseAdapter {
        Context context;
        ArrayList<Product> items;
        private LayoutInflater inflater;
        private ViewHolder holder;
        private String mode = "";

        public ProductAdapter(Context context, ArrayList<Product> bl, String mode) {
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
            // Rows are recycled. Views are looked up once per new row and kept in the tag, and
            // every field is rebound below.
            if (convertView == null) {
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
            // An exception here, such as a null status or a failed category lookup, leaves the row
            // partly showing values from the product it last displayed.
            try {
                holder.nameText.setText(items.get(position).name);
                holder.categoryText.setText(new DbHelper().getFieldValue("name", "ctg", "ctg_id", "" + items.get(position).categoryId).toUpperCase());
                holder.priceText.setText(""+items.get(position).price);

                holder.selectIcon.setVisibility(View.VISIBLE);
                // Only "Y" (any case) shows as checked; any other value shows as unchecked.
                if (items.get(position).status.equalsIgnoreCase("Y")) {
                    holder.selectIcon.setImageResource(R.mipmap.check);
                } else {
                    holder.selectIcon.setImageResource(R.mipmap.uncheck);
                }

                // show the category name only on the first row of each category
                if (position > 0) {
                    // This only works if the list arrives grouped by category; otherwise a
                    // category name appears again at each new run.
                    if (items.get(position).categoryId == (items.get(position - 1).categoryId)) {
                        holder.categoryText.setVisibility(View.GONE);
                    } else {
                        holder.categoryText.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.categoryText.setVisibility(View.VISIBLE);
                }

                // Listeners are set on every bind so a recycled row acts on its current position,
                // not the one it was created for.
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
}
