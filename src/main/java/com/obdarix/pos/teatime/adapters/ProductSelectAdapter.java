/*
 * Shows chosen products as rows holding the name with batch number, the quantity, the unit price
 * and the line amount. The adapter reads the caller's list at each bind and derives the amount
 * from quantity and price for each row. Rows are recycled through a holder kept in each view's
 * tag.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.model.Product2;

import java.util.ArrayList;

public class ProductSelectAdapter extends BaseAdapter{

    private ProductSelectViewHolder holder;
    private LayoutInflater inflater;

    ArrayList<Product2> products;

    public ProductSelectAdapter(Context context, ArrayList<Product2> products) {
        this.products = products;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list throws here and is reported as zero rows instead of failing.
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
            convertView = inflater.inflate(R.layout.listitem_product_select, parent, false);
            holder = new ProductSelectViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvItemName);
            holder.qtyView = (TextView) convertView.findViewById(R.id.tvQty);
            holder.priceView = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.amountView = (TextView) convertView.findViewById(R.id.tvAmount);

            convertView.setTag(holder);
        } else {
            holder = (ProductSelectViewHolder) convertView.getTag();
        }
        try {
            // Name and batch are joined with " - ", so name Green Tea with batch B7 reads "Green
            // Tea - B7".
            holder.nameView.setText("" + products.get(position).name + " - " + products.get(position).batchNo);
            holder.priceView.setText("" + products.get(position).price);
            holder.qtyView.setText("" + products.get(position).quantity);
            // Amount is quantity times unit price, two decimals
            holder.amountView.setText("" + String.format("%.2f", ((double)products.get(position).quantity * Double.parseDouble(products.get(position).price))));

        } catch (Exception ex) {
            // A price that does not parse as a number lands here. The amount is blanked so a
            // recycled row does not show another product's total, while fields set before the
            // failure keep their new values.
            ex.printStackTrace();
            holder.amountView.setText("");
        }
        return convertView;

    }

    public static class ProductSelectViewHolder {
        TextView nameView;
        TextView qtyView;
        TextView priceView;
        TextView amountView;
    }
}
