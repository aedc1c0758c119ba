/*
 * Adapts a list of StockBatch records to rows of the stock-status list layout, reusing
 * StockStatusAdapter's view holder. getView inflates a row only when no recycled view is offered
 * and caches its TextViews in a holder stored as the view's tag. Each bind then writes the batch's
 * fields into those views, with the batch number taking the product-name column.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.model.StockBatch;

import java.util.ArrayList;

/**
 * Shows one row per StockBatch of a product: batch number, present stock, average sale and units
 * sold per day, and how long the stock lasts. A batch has no stock in transit, so that column is
 * hidden.
 */
public class StockStatusAdapter2 extends BaseAdapter {

    /**
     * Shared across calls; it holds only the holder of the row being bound at that moment.
     */
    private StockStatusAdapter.StockStatusViewHolder holder;
    private LayoutInflater inflater;
    private ArrayList<StockBatch> batches;

    public StockStatusAdapter2(Context context, ArrayList<StockBatch> batches) {
        this.batches = batches;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list shows nothing.
        return batches == null ? 0 : batches.size();
    }

    @Override
    public Object getItem(int i) {
        return batches.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a new row is inflated and looked up; a recycled row already carries its holder in
        // its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_stockstatus, parent, false);
            holder = new StockStatusAdapter.StockStatusViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvProductName);
            holder.stockInTransitView = (TextView) convertView.findViewById(R.id.tvStockInTransit);
            holder.presentStockView = (TextView) convertView.findViewById(R.id.tvPresentStock);
            holder.avgSaleView = (TextView) convertView.findViewById(R.id.tvAvgSaleperDay);
            holder.avgUnitsSoldView = (TextView) convertView.findViewById(R.id.tvAvgUnitsSoldperDay);
            holder.stockLastsView = (TextView) convertView.findViewById(R.id.tvStockLastsIn);
            // Hidden once at inflation; recycled rows keep this visibility, so it need not be set
            // on every bind.
            holder.stockInTransitView.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (StockStatusAdapter.StockStatusViewHolder) convertView.getTag();
        }
        StockBatch batch = batches.get(position);
        holder.nameView.setText(batch.batchNo);
        holder.presentStockView.setText(batch.presentStock);
        holder.avgSaleView.setText(batch.avgSalePerDay);
        holder.avgUnitsSoldView.setText(batch.avgUnitsSalePerDay);
        holder.stockLastsView.setText(batch.stockLastsIn);
        return convertView;
    }
}
