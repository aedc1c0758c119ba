/*
 * Shows one order passed in through the launching intent, lets the user pick a new status for it
 * and sends that status to the web service. setupContent fills the store, address, order id and
 * item list, then requests the status list; that reply and the later save reply both come back
 * through onEvent. Tapping the status row opens a dialog over the fetched list, whose choice is
 * kept in selectedStatusId, and tapping the bottom bar submits it together with ids read from
 * Preferences. Quantities typed in the item rows are written straight into the order's Product2
 * objects, so the order that is saved carries them.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.Order;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import java.util.ArrayList;

public class OrderDetailsActivity extends BaseActivity implements View.OnClickListener, BillingListener {

    private ListView itemsList;
    private RelativeLayout contentLayout;
    private TextView storeNameView2, addressView, orderIdView, orderStatusView;
    private LinearLayout orderStatusLayout, bottomLayout;
    private OrderedItemsAdapter itemsAdapter;
    private Order order;
    private WebServiceClient presenter;
    private Preferences preferences;
    /**
     * Filled only by a successful WS_GET_STATUSLIST reply; until then it is null and tapping the
     * status row shows an alert instead of the dialog.
     */
    private ArrayList<Item> statusList;
    /**
     * Default to empty so the store and address views get blank text when the intent lacks these
     * extras.
     */
    private String storeName = "", address = "";


    @Override
    public void setupContent() {
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        setDrawerEnabled(false);
        arrowTitleView.setText("Order Details");

        // Inflated without a parent and added to baseMiddleLayout at the end of this method, after
        // the click listeners are set.
        contentLayout = (RelativeLayout) inflater.inflate(R.layout.activity_orderdetails, null);

        itemsList = (ListView) contentLayout.findViewById(R.id.lvAllStores);
        storeNameView2 = (TextView) contentLayout.findViewById(R.id.tvStoreName);
        addressView = (TextView) contentLayout.findViewById(R.id.tvAddress);
        orderIdView = (TextView) contentLayout.findViewById(R.id.tvOrderId);
        orderStatusView = (TextView) contentLayout.findViewById(R.id.tvOrderStatus);
        orderStatusLayout = (LinearLayout) contentLayout.findViewById(R.id.llOrderStatus);
        bottomLayout = (LinearLayout) contentLayout.findViewById(R.id.llBottom);

        presenter = new WebServiceClient(this, this);
        preferences = new Preferences(this);
        // A failure anywhere in this block is only printed; the listeners below are still
        // attached, so the screen stays usable with whatever was filled in before the failure.
        try {
            if (getIntent().hasExtra("object"))
                order = (Order) getIntent().getExtras().get("object");
            if (getIntent().hasExtra("storename"))
                storeName = getIntent().getExtras().getString("storename");
            if (getIntent().hasExtra("address"))
                address = getIntent().getExtras().getString("address");


            // Without an order the header views keep their layout text, but the status list
            // request below is still made.
            if (order != null) {
                storeNameView2.setText(storeName);
                addressView.setText(address);
                orderIdView.setText("" + order.orderId);

                // A null or empty item list leaves the ListView without an adapter, so no rows are
                // shown.
                if (order.items != null && order.items.size() > 0) {
                    itemsAdapter = new OrderedItemsAdapter(OrderDetailsActivity.this, order.items);
                    itemsList.setAdapter(itemsAdapter);
                }
            }

            if (NetworkUtil.isNetworkAvailable(this)) {
                // getStatusList returns whether a request went out; the progress message is shown
                // only then, and onEvent hides it when the reply arrives.
                if (presenter.getStatusList()) {
                    showProgress("Getting order status list....");
                }
            } else
                showNoInternetAlert();

        } catch (Exception e) {
            e.printStackTrace();
        }

        orderStatusLayout.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
        baseMiddleLayout.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Id of the status picked in the dialog; 0 means nothing has been picked, so the save check
     * also rejects a status whose id is 0.
     */
    private int selectedStatusId = 0;

    /**
     * Callback from WebServiceClient for both requests this screen makes, told apart by
     * event.type; event.data holds the result on success or the message text on error.
     */
    @Override
    public void onEvent(ServiceResponse event) {
        switch (event.type) {
            case WS_GET_STATUSLIST:
                if (!event.isError) {
                    statusList = (ArrayList<Item>) event.data;
                    hideProgress();
                } else {
                    String message = (String) event.data;
                    // On a failed fetch statusList keeps its earlier value, so a first failure
                    // leaves it null.
                    showAlert(OrderDetailsActivity.this, getResources().getString(R.string.text_Alert), message, "OK", "", "");
                }
                hideProgress();
                break;
            case WS_SAVE_STORE_ORDER_STATUS:
                if (!event.isError) {
                    // The last argument tags this alert as "status" where the error alerts pass an
                    // empty tag; what the tag triggers is decided inside showAlert.
                    showAlert(OrderDetailsActivity.this, "Alert", "Order status updated successfully", "OK", "", "status");
                    hideProgress();
                } else {
                    hideProgress();
                    showAlert(OrderDetailsActivity.this, "Alert", (String) event.data, "OK", "", "");
                }
                break;
        }
    }

    /**
     * Builds a full-width, cancelable dialog on the product-search layout with its search bar
     * hidden, listing the statuses in the order given.
     */
    public void showStatusPopup(final ArrayList<com.obdarix.pos.teatime.model.Item> list) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout llClose = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView lvItems = (ListView) dialog.findViewById(R.id.lvItemsSearch);
        TextView titleView = (TextView) dialog.findViewById(R.id.tvTitle);
        final EditText etSearch = (EditText) dialog.findViewById(R.id.etSearch);
        LinearLayout llSearch = (LinearLayout) dialog.findViewById(R.id.llSearch);
        // Only the search row is hidden; the hint set below and the text clearing on close still
        // act on the hidden field.
        llSearch.setVisibility(View.GONE);
        lvItems.setAdapter(new StatusAdapter(OrderDetailsActivity.this, list));
        etSearch.setHint(getResources().getString(R.string.text_searchitem));
        titleView.setText("Select Status");

        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
                dialog.dismiss();

            }
        });
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes list directly because StatusAdapter shows the same list
                // without sorting or filtering; for example tapping the third row takes
                // list.get(2).id.
                orderStatusView.setText(list.get(position).name);
                selectedStatusId = list.get(position).id;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Row adapter for the status dialog; each row shows only the item's name.
     */
    public class StatusAdapter extends BaseAdapter {
        private ArrayList<Item> items;
        private Context context;
        private LayoutInflater inflater;
        /**
         * Reassigned on each getView call, either fresh for a new row or taken from a recycled
         * row's tag, so it is valid only within that call.
         */
        private ViewHolder holder;
        private String selectedLabel;

        public StatusAdapter(Context context, ArrayList<Item> items) {
            this.items = items;
            this.context = context;
            this.selectedLabel = selectedLabel;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Returns the position as the id; the dialog's click handler works from the position,
            // not from this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry their ViewHolder as the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_prodsearch,
                        parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tvItemName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                holder.nameView.setText(items.get(position).name);

            } catch (Exception e) {
            }

            return convertView;
        }

        public class ViewHolder {
            TextView nameView;
        }
    }

    /**
     * Handles the two tappable areas whose listeners setupContent attaches.
     */
    @Override
    public void onClick(View v) {
        String message = "";
        switch (v.getId()) {
            case R.id.llOrderStatus:
                if (statusList != null && statusList.size() > 0)
                    showStatusPopup(statusList);
                else {
                    message = "No status list found!";
                    showAlert(this, "Alert", message, "Ok", "", "");
                }

                break;
            case R.id.llBottom:
                // Requires a status picked in the dialog first; the network check comes next so no
                // request is made offline.
                if (selectedStatusId != 0) {
                    if (NetworkUtil.isNetworkAvailable(OrderDetailsActivity.this)) {
                        // The user, state, vendor, store and device ids come from Preferences with
                        // empty defaults, and the whole order is sent, including quantities edited
                        // in the item rows.
                        if (presenter.saveOrderStatus(preferences.getString(Preferences.USER_ID, ""), preferences.getString(Preferences.STATE_ID, ""), preferences.getString(Preferences.VENDOR_ID, ""), preferences.getString(Preferences.STORE_ID, ""), preferences.getString(Preferences.DEVICE_ID, ""), order, selectedStatusId)) {
                            showProgress("Saving Stores Orders....");
                        }
                    } else
                        showNoInternetAlert();
                } else {
                    message = "Please Select Order Status";
                    showAlert(this, "Alert", message, "Ok", "", "");
                }
                break;


        }
    }

    /**
     * Lists the ordered products with an editable quantity each; it holds the same list object as
     * order.items, so edits made here reach the order.
     */
    public class OrderedItemsAdapter extends BaseAdapter {
        private ArrayList<Product2> items;
        private Context context;
        private LayoutInflater inflater;

        public OrderedItemsAdapter(Context context, ArrayList<Product2> items) {
            this.items = items;
            this.context = context;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // A new row is inflated on every call and convertView is ignored, so each row gets
            // exactly one TextWatcher and a watcher never writes to another row's position.
            final View rootView = inflater.inflate(R.layout.listitem_ordered_items,
                    parent, false);
            TextView tvsName = (TextView) rootView.findViewById(R.id.tvItemName);
            final EditText etscan = (EditText) rootView.findViewById(R.id.etQty);
            TextView tvMeasurement = (TextView) rootView.findViewById(R.id.tvMeasurement);
            tvsName.setText(items.get(position).name);
            // Filled before the watcher is attached, so the initial text is not written back.
            // quantity is an int, so it is passed as text to select the CharSequence overload of setText.
            etscan.setText(String.valueOf(items.get(position).quantity));

            etscan.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Every keystroke that parses overwrites the shared Product2.quantity; clearing the field
                    // stores 0, and text that is not a valid int keeps the previous value.
                    try {
                        items.get(position).quantity = s.length() == 0 ? 0 : Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Maps unit codes case-insensitively: "g" shows Kilograms, "l" Liters, "u" Units; any
            // other code leaves the layout's own text.
            if (items.get(position).unit.equalsIgnoreCase("g"))
                tvMeasurement.setText("Kilograms");
            else if (items.get(position).unit.equalsIgnoreCase("l"))
                tvMeasurement.setText("Liters");
            else if (items.get(position).unit.equalsIgnoreCase("u"))
                tvMeasurement.setText("Units");

            return rootView;
        }
    }
}
