/*
 * Builds the stock screen inside the base activity's middle area: it swaps the normal header for
 * the arrow header with its title, reads the items that have stock from PosDataAccess, and either
 * fills the list with a StockStatusSimpleAdapter or shows the no-data text instead.
 */
package com.obdarix.pos.teatime.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.StockStatusSimpleAdapter;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Item;

import java.util.ArrayList;

/**
 * Lists the stock of the items held on this device. Opened from the options tile and the drawer.
 */
public class StockStatusActivity extends BaseActivity {

	private TextView noDataView;
	private LinearLayout stockLayout;
	private ListView stockListView;

	@Override
	public void setupContent() {

		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.VISIBLE);
		arrowTitleView.setText(R.string.text_stockstatus);
		setDrawerEnabled(false);

		// Inflated with no parent; the layout params given to addView below make it fill the
		// middle area.
		stockLayout = (LinearLayout) inflater.inflate(R.layout.activity_stockstatus, null);
		stockListView = (ListView) stockLayout.findViewById(R.id.lvStockList);
		noDataView = (TextView) stockLayout.findViewById(R.id.tvNodata);

		ArrayList<Item> items = new PosDataAccess().getItemsWithStock();
		// An empty result hides the list, so only the no-data text shows.
		if (items.size() > 0) {
			stockListView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			stockListView.setAdapter(new StockStatusSimpleAdapter(this, items));
		} else {
			stockListView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}

		baseMiddleLayout.addView(stockLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
}
