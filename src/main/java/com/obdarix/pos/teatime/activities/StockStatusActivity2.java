/*
 * Shows the batches of one stock item, passed in the "object" extra, as a list inside the base
 * layout, with the arrow header shown and the drawer locked. When the extra is missing or holds no
 * batches, a no-data message replaces the list.
 */
package com.obdarix.pos.teatime.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.StockStatusAdapter2;
import com.obdarix.pos.teatime.model.StockItem;

public class StockStatusActivity2 extends BaseActivity {
	
	private TextView noDataView;
	private StockItem stockData;
	private LinearLayout stockLayout;
	private ListView stockListView;
	
	@Override
    public void setupContent() {

		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.VISIBLE);
		arrowTitleView.setText(R.string.text_stockstatus);
		// Locked closed, so the drawer cannot be swiped open on this detail screen.
		setDrawerEnabled(false);
		
		
		stockLayout = (LinearLayout) inflater.inflate(R.layout.activity_stockstatus, null);
		stockListView = (ListView) stockLayout.findViewById(R.id.lvStockList); 
		noDataView = (TextView) stockLayout.findViewById(R.id.tvNodata);
		
		if (getIntent().hasExtra("object")){
			// The extra is cast to StockItem, so the caller must put an object of that type, which
			// an Intent carries only as Serializable or Parcelable.
			stockData = (StockItem)getIntent().getExtras().get("object");
		}

		// Whenever stockData is present, its batches list must be non-null, since size() is called
		// on it.
		if (stockData != null && stockData.batches.size()>0) {
			stockListView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			StockStatusAdapter2 adapter = new StockStatusAdapter2(this, stockData.batches);
			stockListView.setAdapter(adapter);
		}
		else {
			stockListView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}

		if (stockData != null) {
			int stockSize = stockData.batches.size();


		}

		// Nothing shows until the inflated layout is added here, filling the base middle
		// container.
		baseMiddleLayout.addView(stockLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	
}
