/*
 * Shows the orders of one store, received as a StoreOrders in the "object" intent extra, under
 * that store's name and address. setupContent builds the screen inside the base layout and fills
 * the list through the inner OrderAdapter. A tapped row opens OrderDetailsActivity with that order
 * plus the store's name and address. The adapter and the click handler hold the same orders list
 * taken from the store, so a list position indexes that list directly.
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
import com.obdarix.pos.teatime.model.Order;
import com.obdarix.pos.teatime.model.StoreOrders;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import java.io.Serializable;
import java.util.ArrayList;

public class AllOrdersActivity extends BaseActivity {

	private LinearLayout contentLayout, storeDetailsLayout;
	private WebServiceClient webService;
	private TextView storeNameText, addressText, noDataText;
	private Preferences preferences;
	private ArrayList<Order> orders;
	private StoreOrders store;
	private OrderAdapter orderAdapter;
	private ListView ordersListView;

	@Override
	public void setupContent() {
		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.VISIBLE);
		setDrawerEnabled(false);
		arrowTitleView.setText("All Orders");
		// This is the same layout AllStoresActivity inflates; this screen uses its list for orders
		// rather than stores.
		contentLayout = (LinearLayout) inflater.inflate(R.layout.activity_allstores, null);

		ordersListView = (ListView) contentLayout.findViewById(R.id.lvAllStores);
		noDataText = (TextView) contentLayout.findViewById(R.id.tvNodata);
		storeNameText = (TextView) contentLayout.findViewById(R.id.tvStoreName);
		addressText = (TextView) contentLayout.findViewById(R.id.tvAddress);
		storeDetailsLayout = (LinearLayout) contentLayout.findViewById(R.id.llStodeDetails);
		// The store details section is made visible here because this screen describes a single
		// store.
		storeDetailsLayout.setVisibility(View.VISIBLE);
		webService = new WebServiceClient(this, this);
		preferences = new Preferences(this);
		// If the extra is absent, store stays null and neither the list nor the no-data text is
		// toggled. If the extra holds some other type, the failed cast is caught below and the
		// result is the same.
		try {
			if (getIntent().hasExtra("object")) {
				store = (StoreOrders) getIntent().getExtras().get("object");
			}
			if (store != null) {
				storeNameText.setText(store.storeName);
				addressText.setText(store.address);
				orders = store.orders;
				// A null or empty orders list shows the no-data text instead of an empty list.
				if (orders != null && orders.size() > 0) {
					ordersListView.setVisibility(View.VISIBLE);
					noDataText.setVisibility(View.GONE);
					orderAdapter = new OrderAdapter(AllOrdersActivity.this, orders);
					ordersListView.setAdapter(orderAdapter);
				} else {
					ordersListView.setVisibility(View.GONE);
					noDataText.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Rows exist only after the adapter is set, which needs a non-null store and a non-empty
		// orders list, so both are set whenever this runs.
		ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(AllOrdersActivity.this, OrderDetailsActivity.class);
				// The Order is passed whole as a Serializable extra, and the store fields travel
				// as separate extras.
				intent.putExtra("object", (Serializable) orders.get(arg2));
				intent.putExtra("storename", store.storeName);
				intent.putExtra("address", store.address);
				startActivity(intent);
			}
		});

		baseMiddleLayout.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Lists orders using the listitem_all_orders row. A row shows the order's store name, its
	 * date, and a short summary of its items.
	 */
	public class OrderAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<Order> orders;
		private OrderViewHolder holder;

		public OrderAdapter(Context context, ArrayList<Order> data) {
			this.orders = data;
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, since the orders carry no id used here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A newly inflated row gets an OrderViewHolder stored in its tag, and a recycled row
			// reuses that holder, so findViewById runs once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_all_orders, parent, false);
				holder = new OrderViewHolder();
				holder.storeNameText = (TextView) convertView.findViewById(R.id.tvStoreName);
				holder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
				holder.itemsText = (TextView) convertView.findViewById(R.id.tvItems);
				holder.moreText = (TextView) convertView.findViewById(R.id.tvMore);

				convertView.setTag(holder);
			} else {
				holder = (OrderViewHolder) convertView.getTag();
			}

			try {
				// The store name is shown with one leading space.
				holder.storeNameText.setText(" "+orders.get(position).storeName);
				holder.dateText.setText(orders.get(position).orderDate);
				// Builds the items summary. Three items [Tea, Cake, Juice] give "Tea ..." and "
				// +2 more". One item gives just "Tea" with an empty "more" text. No items leaves
				// both texts empty.
				String itemsData = "", moreItems = "";
				for (int i = 0; i < orders.get(position).items.size(); i++) {
					if (i == 0) {
						itemsData = itemsData + orders.get(position).items.get(i).name;
					} else {
						// From the second item on, the summary is rebuilt from the first item's
						// name. Every pass past index 0 therefore gives the same result.
						itemsData = orders.get(position).items.get(0).name + " ...";
						moreItems = "   +" + (orders.get(position).items.size() - 1) + " more";
					}
				}
				holder.itemsText.setText(itemsData);
				holder.moreText.setText(moreItems);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		public class OrderViewHolder {
			TextView storeNameText, dateText, itemsText, moreText;
		}
	}
}
