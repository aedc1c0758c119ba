/*
 * Fetches orders for all stores from the web service and lists each store by name and address. A
 * tapped store opens AllOrdersActivity, which shows that store's orders. setupContent sends the
 * request only when a network is available, building it from ids saved in Preferences. The reply
 * comes back through onEvent, which keeps the list in stores. Both StoreAdapter and the row click
 * handler read that list by position.
 */
package com.obdarix.pos.teatime.activities;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.model.StoreOrders;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import java.io.Serializable;
import java.util.ArrayList;

public class AllStoresActivity extends BaseActivity implements BillingListener {

	private LinearLayout contentLayout;
	private WebServiceClient webService;
	private TextView noDataText;
	private Preferences preferences;
	private ArrayList<StoreOrders> stores;
	private StoreAdapter storeAdapter;
	private ListView storesListView;

	@Override
	public void onEvent(ServiceResponse response) {
		// Only the all-store-orders reply is handled, and every other response type is ignored.
		switch (response.type) {

		case WS_GET_ALL_STORE_ORDERS:
			if (!response.isError) {
				// On success the response data is treated as a list of StoreOrders.
				stores = (ArrayList<StoreOrders>) response.data;
				// A null or empty list hides the list and shows the no-data text.
				if (stores != null && stores.size() > 0) {
					storesListView.setVisibility(View.VISIBLE);
					noDataText.setVisibility(View.GONE);
					storeAdapter = new StoreAdapter(AllStoresActivity.this, stores);
					storesListView.setAdapter(storeAdapter);
				} else {
					storesListView.setVisibility(View.GONE);
					noDataText.setVisibility(View.VISIBLE);
				}
				hideProgress();
			} else {
				// On error, response.data holds a message string. It replaces the no-data text and
				// is also shown in an alert.
				storesListView.setVisibility(View.GONE);
				noDataText.setVisibility(View.VISIBLE);
				String data = (String) response.data;
				noDataText.setText(data);
				showAlert(AllStoresActivity.this, getResources().getString(R.string.text_Alert), data, "OK", "", "");
			}
			hideProgress();
			break;
		default:
			break;
		}
	}

	@Override
	public void setupContent() {
		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.VISIBLE);
		setDrawerEnabled(false);
		arrowTitleView.setText("All Stores");
		contentLayout = (LinearLayout) inflater.inflate(R.layout.activity_allstores, null);

		storesListView = (ListView) contentLayout.findViewById(R.id.lvAllStores);
		noDataText = (TextView) contentLayout.findViewById(R.id.tvNodata);
		webService = new WebServiceClient(this, this);
		preferences = new Preferences(this);
		// Each id falls back to an empty string when missing from Preferences. The progress
		// indicator appears only if getAllStoreOrders returns true.
		if (NetworkUtil.isNetworkAvailable(AllStoresActivity.this)) {
			if (webService.getAllStoreOrders(preferences.getString(Preferences.USER_ID, ""), preferences.getString(Preferences.STATE_ID, ""), preferences.getString(Preferences.COMPANY_ID, ""), preferences.getString(Preferences.STORE_ID, ""),
					preferences.getString(Preferences.DEVICE_ID, ""))) {
				showProgress("Getting All Stores Orders....");
			}
		} else {
			showNoInternetAlert();
		}

		// Taps can only happen after onEvent set an adapter from a non-empty stores list.
		storesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(AllStoresActivity.this, AllOrdersActivity.class);
				// The whole StoreOrders, including its orders, goes under the "object" key that
				// AllOrdersActivity reads.
				intent.putExtra("object", (Serializable) stores.get(arg2));
				startActivity(intent);
			}
		});

		baseMiddleLayout.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Lists stores with the listitem_allstores row, showing each store's name and address.
	 */
	public class StoreAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<StoreOrders> stores;
		private StoreViewHolder holder;

		public StoreAdapter(Context context, ArrayList<StoreOrders> data) {
			this.stores = data;
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return stores.size();
		}

		@Override
		public Object getItem(int position) {
			return stores.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A newly inflated row gets a StoreViewHolder in its tag, and a recycled row reuses
			// the holder from its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_allstores, parent, false);
				holder = new StoreViewHolder();
				holder.storeNameText = (TextView) convertView.findViewById(R.id.tvStoreName);
				holder.addressText = (TextView) convertView.findViewById(R.id.tvAddress);

				convertView.setTag(holder);
			} else {
				holder = (StoreViewHolder) convertView.getTag();
			}

			try {
				holder.storeNameText.setText(stores.get(position).storeName);
				holder.addressText.setText(stores.get(position).address);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		public class StoreViewHolder {
			TextView storeNameText, addressText;
		}
	}
}
