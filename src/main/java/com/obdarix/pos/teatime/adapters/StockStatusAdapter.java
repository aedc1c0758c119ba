/*
 * Shows a stock status table with one row per stock item: name, stock in transit, present stock,
 * average sales per day, average units sold per day and how long the stock lasts. Values are
 * written as text exactly as the fields hold them, with no unit or rounding. The adapter reads the
 * caller's list at each bind and recycles rows through a holder kept in the view's tag.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.model.StockItem;

import java.util.ArrayList;

public class StockStatusAdapter extends BaseAdapter{

    private StockStatusViewHolder holder;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The caller's list, held by reference; getCount reads its size on every call.
     */
    ArrayList<StockItem> items;


    public StockStatusAdapter(Context context, ArrayList<StockItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list throws here and is reported as zero rows.
        try{
            return items.size();
        }catch(Exception ex){
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        // An index outside the list throws IndexOutOfBoundsException.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_stockstatus, parent, false);
            holder = new StockStatusViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvProductName);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.dynamic_layout);
            holder.stockInTransitView = (TextView) convertView.findViewById(R.id.tvStockInTransit);
            holder.presentStockView = (TextView) convertView.findViewById(R.id.tvPresentStock);
            holder.avgSaleView = (TextView) convertView.findViewById(R.id.tvAvgSaleperDay);
            holder.avgUnitsSoldView = (TextView) convertView.findViewById(R.id.tvAvgUnitsSoldperDay);
            holder.stockLastsView = (TextView) convertView.findViewById(R.id.tvStockLastsIn);

            convertView.setTag(holder);
        } else {
            holder = (StockStatusViewHolder) convertView.getTag();
        }
        try {
            holder.nameView.setText(items.get(position).name);
            // Concatenating with "" turns each field into text. If a field is an int, setText(int)
            // would otherwise read it as a string resource id.
            holder.stockInTransitView.setText(""+items.get(position).stockIntransit);
            holder.presentStockView.setText(""+items.get(position).presentStock);
            holder.avgSaleView.setText(""+items.get(position).avgSalePerDay);
            holder.avgUnitsSoldView.setText(""+items.get(position).avgUnitsSalePerDay);
            holder.stockLastsView.setText(""+items.get(position).stockLastsIn);

        } catch (Exception ex) {
            // The stack trace is printed, and fields set before the failure keep their new values.
            ex.printStackTrace();
        }
        return convertView;

    }

    public static class StockStatusViewHolder {
        TextView nameView;
        TextView stockInTransitView;
        TextView presentStockView;
        TextView avgSaleView;
        TextView avgUnitsSoldView;
        TextView stockLastsView;
        LinearLayout layout;
    }
}
