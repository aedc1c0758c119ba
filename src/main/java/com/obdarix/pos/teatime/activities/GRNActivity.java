/*
 * Fetches goods receipt notes for the stored user, state, company, store and device IDs and lists
 * them, or shows a no-data text when none come back. setupContent sends the request with this
 * activity as listener. The reply arrives in onEvent, which fills grnItems, and the click handler
 * reads that same list to open GRNDetailsActivity with the tapped note.
 */
package com.obdarix.pos.teatime.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.GrnAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.obdarix.pos.teatime.model.GoodsReceiptNote;
import com.obdarix.pos.teatime.util.NetworkUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class GRNActivity extends BaseActivity implements BillingListener {

    private LinearLayout rootLayout;
    private Preferences prefs2;
    private TextView noDataText;
    private ListView grnList;
    private WebServiceClient apiClient;
    /**
     * Null until a successful WS_GET_GRNDETAILS reply; the list only has rows, and so only
     * receives clicks, after it is set.
     */
    private ArrayList<GoodsReceiptNote> grnItems;

    @Override
    public void setupContent() {
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_grn_inven);
        setDrawerEnabled(false);

        rootLayout = (LinearLayout) inflater.inflate(
                R.layout.activity_grninventory, null);

        grnList=(ListView)rootLayout.findViewById(R.id.lvGRNList);
        noDataText = (TextView)rootLayout.findViewById(R.id.tvNodata);
        apiClient = new WebServiceClient(this, this);
        prefs2 = new Preferences(this);

        // Without a network no request is made, so the list stays empty and no progress dialog
        // appears.
        if (NetworkUtil.isNetworkAvailable(this)) {

            // Missing preference values are sent as empty strings.
            boolean success = apiClient
                    .requestGrnDetails(prefs2.getString(Preferences.USER_ID, ""),
                            prefs2.getString(Preferences.STATE_ID, ""),
                            prefs2.getString(Preferences.COMPANY_ID, ""),
                            prefs2.getString(Preferences.STORE_ID, ""),
                            prefs2.getString(Preferences.DEVICE_ID, ""));

            // The dialog is shown only when the client reports the request as started; onEvent
            // hides it.
            if (success) {
                showProgress("Please wait...");
            }
        } else {
            showNoInternetAlert();
        }

        grnList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent gnDetailsIntent=new Intent(GRNActivity.this,GRNDetailsActivity.class);
                // The position indexes grnItems directly because the adapter was built from that
                // same list; the cast selects the Serializable overload of putExtra.
                gnDetailsIntent.putExtra("Object",(Serializable) grnItems.get(i));
                startActivity(gnDetailsIntent);
            }
        });

        baseMiddleLayout.addView(rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }



    @Override
    public void onEvent(ServiceResponse response) {
        // The base class sees every response before this screen handles its own type.
        super.onEvent(response);
        switch (response.type) {
            case WS_GET_GRNDETAILS:
                if (!response.isError) {
                    grnItems = (ArrayList<GoodsReceiptNote>)response.data;
                    // A null or empty list shows the no-data text instead of the list.
                    if (grnItems != null && grnItems.size() > 0) {
                        grnList.setVisibility(View.VISIBLE);

                        noDataText.setVisibility(View.GONE);
                        grnList.setAdapter(new GrnAdapter(this, grnItems));
                    }
                    else {
                        grnList.setVisibility(View.GONE);
                        noDataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On error, data holds the message text rather than a list.
                    showAlert(this, "Alert", (String)response.data, "OK", "", "");
                }
                // Runs for both success and error, closing the dialog opened in setupContent.
                hideProgress();
                break;

        }
    }
}
