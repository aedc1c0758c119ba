/*
 * Drives an expandable list where each StockItem group lists its StockBatch children, and lets the
 * user post a stock adjustment for one batch. Tapping a batch's Update button opens a dialog;
 * tapping its reason row opens a popup listing brands through BrandSpinnerAdapter, and picking one
 * writes the brand name into the dialog and its id into brandId. Submit checks the inputs, then
 * hands them with the stored user, branch, company, organization and terminal ids to
 * WebServiceClient.updateStock, whose outcome arrives through the BillingListener. Dialog, popup
 * and item listener communicate through the reasonText, reasonLayout, dropdownWindow and brandId
 * fields.
 */
package com.obdarix.pos.teatime.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.activities.BaseActivity;
import com.obdarix.pos.teatime.activities.StockUpdateActivity;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.StockBatch;
import com.obdarix.pos.teatime.model.StockItem;
import com.obdarix.pos.teatime.util.NetworkUtil;

import java.util.ArrayList;

public class StockBatchAdapter extends BaseExpandableListAdapter {

    private Context context;
    private Preferences prefs;
    private ArrayList<StockItem> stockGroups;
    /**
     * A separate copy of the brand list passed in, so the dropdown is unaffected by later changes
     * to the caller's list.
     */
    private ArrayList<Item> brands = new ArrayList<>();
    private WebServiceClient presenter;
    private BillingListener callback;
    private String storeCode = "";
    /**
     * Set each time a dialog opens and read later by the popup and its click listener, so they
     * refer to the most recently opened dialog.
     */
    private TextView reasonText;
    private LinearLayout reasonLayout;
    private PopupWindow dropdownWindow;
    private int selectedIndex = 0;
    private Handler handler = new Handler();
    /**
     * Brand id sent with each update; it starts as "0" and afterwards holds the id of the last
     * brand picked.
     */
    private String brandId = "0";

    public StockBatchAdapter(Context context, ArrayList<StockItem> stockGroups, ArrayList<Item> brands,
                             BillingListener callback, String storeId) {

        this.context = context;
        this.stockGroups = stockGroups;
        this.brands.addAll(brands);
        prefs = new Preferences(context);

        this.callback = callback;
        // The client reports to the same callback the adapter was given, so the hosting screen
        // receives the replies to updateStock.
        presenter = new WebServiceClient(context, callback);
        storeCode = storeId;
    }

    /**
     * Sizes the popup to reasonLayout's current width, so it may only be called after
     * showStockUpdateDialog has set reasonLayout and the row has been laid out; the reason row's
     * tap handler meets this by calling it from a tap on that row.
     */
    public PopupWindow createReasonPopup() {
        final PopupWindow window = new PopupWindow(context);
        ListView reasonListView = new ListView(context);

        reasonListView.setDividerHeight(0);

        reasonListView.setAdapter(new BrandSpinnerAdapter(context, brands));
        reasonListView.setOnItemClickListener(new ReasonDropdownItemClickListener());

        window.setFocusable(true);
        window.setWidth(reasonLayout.getWidth());
        window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(reasonListView);

        return window;
    }

    public void showStockUpdateDialog(final String batch, final int stockItemId, String stockItem,
                                      String presentStock) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_stockupdate);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        // Back presses and outside taps cannot close the dialog, so it closes only through the
        // cross icon or a submit that passes the checks.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView stockItemName = (TextView) dialog.findViewById(R.id.tvProductName);
        TextView batchNo = (TextView) dialog.findViewById(R.id.tvBatchNo);
        TextView presentStockTxt = (TextView) dialog.findViewById(R.id.tvPresentStock);
        reasonText = (TextView) dialog.findViewById(R.id.tvReason);
        final EditText noOfUnits = (EditText) dialog.findViewById(R.id.etNoofUnits);
        final EditText mrp = (EditText) dialog.findViewById(R.id.etMRP);
        reasonLayout = (LinearLayout) dialog.findViewById(R.id.llReason);
        ImageView cancel = (ImageView) dialog.findViewById(R.id.ivCross);
        Button submit = (Button) dialog.findViewById(R.id.btnPrint);
        // The layout's button is reused here and relabelled for this dialog.
        submit.setText("Submit");

        stockItemName.setText(stockItem);
        batchNo.setText(batch);
        presentStockTxt.setText(presentStock);

        reasonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no brands the tap does nothing, so no reason can be chosen from the
                // dropdown.
                if (brands != null && brands.size() > 0) {

                    dropdownWindow = createReasonPopup();
                    dropdownWindow.showAsDropDown(view, 0, 0);
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in the order units, reason, MRP and stop at the first empty one with
                // a toast; the reason check passes once reasonText holds any text, which the
                // dropdown supplies.
                if (noOfUnits.getText().length() == 0) {
                    Toast.makeText(context, "Please Enter no of units", Toast.LENGTH_SHORT).show();
                } else if (reasonText.getText().length() == 0) {
                    Toast.makeText(context, "Please select reason for stock adjust", Toast.LENGTH_SHORT).show();
                } else if (mrp.getText().length() == 0) {
                    Toast.makeText(context, "Please enter MRP", Toast.LENGTH_SHORT).show();
                } else {

                    // Without a network the no-internet alert appears instead of a request; either
                    // way the dialog then closes and the entered values are discarded.
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        // The progress indicator appears only when updateStock returns true; the
                        // result itself comes back later through the BillingListener.
                        if (presenter.updateStock(prefs.getString(Preferences.USER_ID, ""),
                                prefs.getString(Preferences.BRANCH_ID, ""),
                                prefs.getString(Preferences.COMPANY_ID, ""),
                                prefs.getString(Preferences.ORGANIZATION_ID, ""),
                                prefs.getString(Preferences.TERMINAL_ID, ""), stockItemId, storeCode, batch,
                                noOfUnits.getText().toString().trim(),
                                brandId, mrp.getText().toString().trim())) {
                            ((BaseActivity) context).showProgress("Please wait...");
                        }
                    } else {
                        ((BaseActivity) context).showNoInternetAlert();
                    }

                    dialog.dismiss();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return stockGroups.get(groupPosition).batches.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // Row views are looked up again on every bind rather than cached, and the Update listener
        // is replaced each time so a recycled row acts on its current batch.
        final StockBatch batch = (StockBatch) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.listitem_level1, null);
        }

        TextView batchNo = (TextView) convertView.findViewById(R.id.tvBatchNo);
        TextView presentStock = (TextView) convertView.findViewById(R.id.tvPresentStock);
        TextView rate = (TextView) convertView.findViewById(R.id.tvRate);
        Button update = (Button) convertView.findViewById(R.id.btnUpdate);

        // batchNo, presentStock and rate are dereferenced directly, so a batch with any of them
        // null throws here.
        batchNo.setText(batch.batchNo.toString());
        presentStock.setText(batch.presentStock.toString());
        rate.setText(batch.rate.toString());

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The batch is captured per bind, while the group's productId and name are read
                // from stockGroups by position at tap time.
                showStockUpdateDialog(batch.batchNo,
                        stockGroups.get(groupPosition).productId,
                        stockGroups.get(groupPosition).name,
                        batch.presentStock);
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return stockGroups.get(groupPosition).batches.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return stockGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return stockGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        StockItem group = (StockItem) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item_ressublist1, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.tv_item_sublist);
        TextView stockTextView = (TextView) convertView
                .findViewById(R.id.tvPresentStock);

        LinearLayout stock = (LinearLayout) convertView
                .findViewById(R.id.llBatches);
        // The batches section is shown only for groups that have at least one batch.
        stock.setVisibility(stockGroups.get(groupPosition).batches.size() > 0
                ? View.VISIBLE : View.GONE);

        lblListHeader.setText(group.name);
        stockTextView.setText("Present Stock : " + group.presentStock);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they stay stable only while stockGroups and each batch list
        // keep their order.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @SuppressWarnings("rawtypes")
    public class ReasonDropdownItemClickListener implements AdapterView.OnItemClickListener {
        String sName = "DogsDropdownOnItemClickListener.java";

        @Override
        public void onItemClick(AdapterView<?> av, View v, final int position, long id) {
            StockUpdateActivity activity = (StockUpdateActivity) v.getContext();

            Animation ai = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
            ai.setDuration(10L);
            v.startAnimation(ai);

            // The popup closes before the choice is applied; position indexes brands directly
            // because the popup's BrandSpinnerAdapter shows that same list in the same order.
            dropdownWindow.dismiss();

            // The chosen brand's id goes to brandId for the next submit, and its name fills the
            // dialog's reason field that the submit check requires.
            brandId = String.valueOf(brands.get(position).id);
            reasonText.setText(brands.get(position).name);
            reasonText.setTextColor(context.getResources().getColor(R.color.black));
        }
    }
}
