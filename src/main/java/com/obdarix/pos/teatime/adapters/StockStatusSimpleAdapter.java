/*
 * Shows items with their name and present stock, adding a unit word chosen per row from the item's
 * unit code. The adapter reads the caller's list at each bind and recycles rows through a holder
 * kept in each view's tag.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.model.Item;

import java.util.ArrayList;

public class StockStatusSimpleAdapter extends BaseAdapter {

    private StockStatusSimpleViewHolder holder;
    private LayoutInflater inflater;
    private Context context;
    ArrayList<Item> items;


    public StockStatusSimpleAdapter(Context context, ArrayList<Item> items) {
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
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_stockstatus1, parent, false);
            holder = new StockStatusSimpleViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvItemName);
            holder.presentStockView = (TextView) convertView.findViewById(R.id.tvPresentStock);

            convertView.setTag(holder);
        } else {
            holder = (StockStatusSimpleViewHolder) convertView.getTag();
        }
        try {
            holder.nameView.setText(items.get(position).name);
            // The codes "g", "l" and "u", in any case, become Kilograms, Liters and Units. With
            // any other code the stock figure is shown without a unit word.
            if(items.get(position).uom.equalsIgnoreCase("g")){
                // An inStock of 12 with code "G" reads "12 Kilograms"; the number is printed as
                // stored, with no conversion.
                holder.presentStockView.setText(items.get(position).inStock + " Kilograms");
            }else if(items.get(position).uom.equalsIgnoreCase("l")) {
                holder.presentStockView.setText(items.get(position).inStock + " Liters");
            }else if(items.get(position).uom.equalsIgnoreCase("u")){
                holder.presentStockView.setText(items.get(position).inStock + " Units");
            }else{
                holder.presentStockView.setText(items.get(position).inStock + "");
            }


        } catch (Exception ex) {
            // A null unit code throws in the comparisons and ends here after the name is set, so
            // the stock text keeps what the recycled row last showed.
            ex.printStackTrace();
        }
        return convertView;

    }

    /**
     * Static holder stored in each row's tag, so the lookups by id run once per inflated row.
     */
    public static class StockStatusSimpleViewHolder {
        TextView nameView;
        TextView presentStockView;
    }
}
