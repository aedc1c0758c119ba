/*
 * Shows the products picked so far, each with name, batch, expiry, a unit quantity, three prices
 * and a cancel icon. setProducts swaps in a new list. Tapping a row's cancel icon removes that
 * product from the held list and passes the list to the DataCallback tagged "refresh". The adapter
 * does not call notifyDataSetChanged there, so any redraw is left to the listener. Rows are
 * recycled through a holder kept in each view's tag.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.model.Product2;

import java.util.ArrayList;

public class SelectProductsAdapter extends BaseAdapter {

    private SelectProductsViewHolder holder;
    private LayoutInflater inflater;
    private ArrayList<Product2> products;
    private Context context;
    private DataCallback listener;
    private String mode;

    public SelectProductsAdapter(Context context, ArrayList<Product2> products, DataCallback listener, String mode) {
        this.products = products;
        this.context = context;
        this.listener = listener;
        this.mode = mode;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Takes the caller's list by reference, so later cancel taps remove from this same list.
     */
    public void setProducts(ArrayList<Product2> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_selproducts, parent, false);
            holder = new SelectProductsViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.batchNoView = (TextView) convertView.findViewById(R.id.tvBatchNo);
            holder.expiryView = (TextView) convertView.findViewById(R.id.tvExpiryDate);
            holder.qtyView = (TextView) convertView.findViewById(R.id.tvQty);
            holder.priceView = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.retailerPriceView = (TextView) convertView.findViewById(R.id.tvRetailerPrice);
            holder.customerPriceView = (TextView) convertView.findViewById(R.id.tvCustomerPrice);
            holder.cancelIcon = (ImageView) convertView.findViewById(R.id.ivCancel);

            convertView.setTag(holder);
        } else {
            holder = (SelectProductsViewHolder) convertView.getTag();
        }
        // Quantity example: stock "2.5" and itemsPerPack 3 give 7.5, which is shown as 7. A
        // stock that does not parse leaves the quantity blank.
        try {
            holder.nameView.setText("" + products.get(position).name);
            holder.batchNoView.setText("" + products.get(position).batchNo);
            holder.expiryView.setText("" + products.get(position).expiryDate);
            // Quantity is stock times items per pack, truncated to a whole number
            String qty = "";
            // The inner catch stops a stock value that does not parse from aborting the rest of
            // the row, so the prices and the cancel listener are still set.
            try {
                qty = "" + (int) (Double.parseDouble(products.get(position).stock) * products.get(position).itemsPerPack);
            } catch (Exception ignored) {
            }
            holder.qtyView.setText(qty);
            holder.priceView.setText("" + products.get(position).price);
            holder.retailerPriceView.setText("" + products.get(position).retailerPrice);
            holder.customerPriceView.setText("" + products.get(position).cpp);

            // A new listener is attached on each bind and replaces the one from the row's earlier
            // use, so it captures the position of the current bind.
            holder.cancelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removing by index shifts each later product down one place; cancelling index
                    // 1 of three moves the old index 2 to 1.
                    products.remove(position);
                    // The listener receives the list as it stands after the removal.
                    listener.onItemsLoaded(products, "refresh");
                }
            });
        } catch (Exception ex) {
        }
        return convertView;

    }

    public static class SelectProductsViewHolder {
        TextView nameView;
        TextView batchNoView;
        TextView expiryView;
        TextView qtyView;
        TextView priceView;
        TextView retailerPriceView;
        TextView customerPriceView;
        ImageView cancelIcon;
    }
}
