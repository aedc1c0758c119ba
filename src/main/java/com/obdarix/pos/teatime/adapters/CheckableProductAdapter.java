/*
 * Shows stock records by item name, each with a radio icon drawn on when the record's lowStock
 * flag is true and off otherwise. The adapter keeps the caller's list and reads it at every bind,
 * so changes to that list appear once the list view redraws. Rows use the product search layout
 * and are recycled through a holder kept in the view's tag.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.model.Stock;

import java.util.ArrayList;

public class CheckableProductAdapter extends BaseAdapter {

    private CheckableProductViewHolder holder;
    private LayoutInflater inflater;
    ArrayList<Stock> products;

    public CheckableProductAdapter(Context context, ArrayList<Stock> products) {
        this.products = products;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list throws here and is reported as zero rows, so the list view shows nothing
        // instead of failing.
        try{
            return products.size();
        }catch(Exception ex){
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_prodsearch, parent, false);
            holder = new CheckableProductViewHolder();

            holder.checkIcon = (ImageView) convertView.findViewById(R.id.ivSelect);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvItemName);
            holder.textLayout = (LinearLayout) convertView.findViewById(R.id.llText);

            convertView.setTag(holder);
        } else {
            holder = (CheckableProductViewHolder) convertView.getTag();
        }
        try {
            // Both icon states are set on every bind because a recycled row may still show the
            // previous record's state.
            if (products.get(position).lowStock) {
                holder.checkIcon.setImageResource(R.mipmap.ic_radio_button_on);
            } else {
                holder.checkIcon.setImageResource(R.mipmap.ic_radio_button_off);
            }
            // Visibility is set on every bind, so the icon shows no matter what state a reused
            // view was left in.
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.nameView.setText(products.get(position).itemName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return convertView;

    }

    /**
     * Static, so it holds no reference to the adapter. One instance lives in each inflated row's
     * tag.
     */
    public static class CheckableProductViewHolder {
        ImageView checkIcon;
        TextView nameView;
        LinearLayout textLayout;
    }
}
