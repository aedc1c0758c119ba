/*
 * Adapts a list of Product2 records to rows of the product-select layout, reusing
 * ProductSelectAdapter's view holder. Each new row caches its four TextViews in a holder kept as
 * its tag. Each bind writes the name, sold count, price and date into them, with the date going
 * into the amount column.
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

/**
 * Shows the top sold products of the sales report: name, number of items sold, product price and,
 * for the daily list, the sale date.
 */
public class TrendProductsAdapter extends BaseAdapter {

    private ProductSelectAdapter.ProductSelectViewHolder holder;
    private LayoutInflater inflater;

    ArrayList<Product2> products;

    public TrendProductsAdapter(Context context, ArrayList<Product2> products) {
        this.products = products;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int i) {
        return products.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row skips inflation and findViewById and reads its holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_product_select, parent, false);
            holder = new ProductSelectAdapter.ProductSelectViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvItemName);
            holder.qtyView = (TextView) convertView.findViewById(R.id.tvQty);
            holder.priceView = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.amountView = (TextView) convertView.findViewById(R.id.tvAmount);

            convertView.setTag(holder);
        } else {
            holder = (ProductSelectAdapter.ProductSelectViewHolder) convertView.getTag();
        }
        Product2 product = products.get(position);
        holder.nameView.setText(product.name);
        // Concatenating with an empty string turns the count into text; a plain int passed to
        // setText would be taken as a string resource id.
        holder.qtyView.setText("" + product.noOfItemSold);
        holder.priceView.setText(product.price);
        // The amount column of this layout carries the sale date.
        holder.amountView.setText(product.date);
        return convertView;
    }
}
