/*
 * Backs a searchable list of Bill entries that shows each bill's name and narrows as text is
 * typed. allProducts keeps a copy of the starting list for matching, while products holds the
 * subset now shown. Once the ProductFilter has matched a query, the new subset replaces products,
 * goes to the DataCallback along with searchKey, and the list is refreshed.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.model.Bill;

import java.util.ArrayList;

public class ProductSearchAdapter extends BaseAdapter implements Filterable {

    // Declare Variables
    private LayoutInflater inflater;
    private ArrayList<Bill> products;
    /**
     * Filled once in the constructor; queries always search this copy, so clearing a query brings
     * back entries an earlier query hid.
     */
    private ArrayList<Bill> allProducts = new ArrayList<>();
    private ViewHolder viewHolder;
    private Context context;

    private ProductFilter filter;
    private DataCallback listener;
    private String searchKey;

    public ProductSearchAdapter(Context context, ArrayList<Bill> products, DataCallback listener, String searchKey) {
        this.products = products;
        this.context = context;
        this.listener = listener;
        this.searchKey = searchKey;
        allProducts.addAll(products);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return products.size();
    }

    @Override
    public Filter getFilter() {

        if (filter == null) {
            filter = new ProductFilter();
        }

        return filter;
    }

    public Object getItem(int position) {
        return products.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int pos, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_prodsearch, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.ivSelect);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.tvItemName);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            // Any exception while setting the name is swallowed without logging and the row is
            // returned as it stands.
            viewHolder.nameText.setText(products.get(pos).name);
        } catch (Exception e) {
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView nameText;
        ImageView selectIcon;
    }

    private class ProductFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults result = new FilterResults();

            if (charSequence != null && charSequence.length() > 0) {
                ArrayList<Bill> filterList = new ArrayList<>();

                // Case-insensitive substring test on name: query "ch" keeps a bill named "Masala
                // Chai" because "masala chai" contains "ch".
                for (Bill item : allProducts) {
                    if (item.name.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        filterList.add(item);
                    }
                }
                result.count = filterList.size();
                result.values = filterList;
            } else {
                // Null or empty text yields the full copy, so products becomes allProducts itself.
                result.count = allProducts.size();
                result.values = allProducts;
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // searchKey plays no part in matching here and is only forwarded to the callback.
            products = (ArrayList<Bill>) filterResults.values;
            listener.onBillsLoaded(products, searchKey);
            notifyDataSetChanged();
        }
    }
}
