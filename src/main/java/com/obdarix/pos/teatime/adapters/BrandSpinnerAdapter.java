/*
 * Shows each Item as a row holding its name, reusing row views through a holder stored in the view
 * tag. StockBatchAdapter's reason dropdown uses it to list brands, and getItem hands back the Item
 * itself while the position doubles as the id.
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

public class BrandSpinnerAdapter extends BaseAdapter {

    private ViewHolder viewHolder;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Kept by reference, so the caller's later changes to this list appear once
     * notifyDataSetChanged is called.
     */
    private ArrayList<Item> brands;

    public BrandSpinnerAdapter(Context context, ArrayList<Item> brands) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.brands = brands;
    }

    public int getCount() {

        return (brands.size());

    }

    public Object getItem(int position) {
        return brands.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means no recycled row is available, so a fresh one is inflated and
        // its holder attached as the tag; otherwise the holder saved by that earlier inflate is
        // read back.
        if (convertView == null) {

            convertView = inflater.inflate
                    (R.layout.listitem_spinner, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.brandName = (TextView) convertView.findViewById(R.id.tv_brandname);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        try {

            viewHolder.brandName.setText(brands.get(position)
                    .name);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView brandName;
    }

}
