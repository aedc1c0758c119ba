/*
 * Backs a product search list that can be narrowed in two ways. filter narrows synchronously by
 * name and edits the displayed list in place. getFilter returns an Android Filter that matches by
 * barcode or name depending on searchMode, builds a new list off the UI thread, then swaps it in
 * and hands it to the DataCallback. Both start from allProducts, a copy taken at construction, so
 * matches always come from the full set rather than the last result. Rows show only the product
 * name.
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
import com.obdarix.pos.teatime.model.Product2;

import java.util.ArrayList;
import java.util.Locale;

public class ProductFilterAdapter extends BaseAdapter implements Filterable{

    private ProductViewHolder holder;
    private LayoutInflater inflater;
    /**
     * Full product set, copied once in the constructor and not changed afterwards by this class;
     * every search starts from it.
     */
    private ArrayList<Product2> allProducts = new ArrayList<Product2>();
    /**
     * Starts as the caller's own list, so filter's clear and add calls change that list too. This
     * lasts until publishResults replaces the reference with a list built by the Filter.
     */
    private ArrayList<Product2> filteredProducts;
    private Context context;
    private DataCallback listener;
    private ProductFilter filter;
    private String searchMode;

    public ProductFilterAdapter(Context context, ArrayList<Product2> products, DataCallback listener,String searchMode) {
        this.filteredProducts = products;
        this.context = context;
        this.listener = listener;
        this.searchMode = searchMode;
        allProducts.addAll(products);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * With products "Green Tea" and "Milk", the text "TEA" is lowercased to "tea" and only "Green
     * Tea" remains; an empty string restores both. This path ignores searchMode and always matches
     * on the name. A null argument throws before anything is cleared.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        filteredProducts.clear();
        if (charText.length() == 0) {
            filteredProducts.addAll(allProducts);
        } else {
            for (Product2 product : allProducts) {
                if (product.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                    filteredProducts.add(product);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredProducts.size();
    }

    @Override
    public Filter getFilter() {
        // Created on first request and then reused, so every caller shares one filter object.
        if (filter == null) {
            filter = new ProductFilter();
        }

        return filter;    }

    @Override
    public Object getItem(int i) {
        return filteredProducts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_prodsearch, parent, false);
            holder = new ProductViewHolder();

            holder.selectIcon = (ImageView) convertView.findViewById(R.id.ivSelect);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvItemName);

            convertView.setTag(holder);
        } else {
            holder = (ProductViewHolder) convertView.getTag();
        }
        try {

            holder.nameView.setText(filteredProducts.get(position).name);

        } catch (Exception ex) {
        }
        return convertView;

    }

    public static class ProductViewHolder {
        ImageView selectIcon;
        TextView nameView;
    }

    private class ProductFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // A null or empty constraint returns a copy of allProducts, so the published list
            // never shares its object with allProducts.
            if (charSequence != null && charSequence.length() > 0) {
                // A fresh list per call keeps the worker-thread matching apart from
                // filteredProducts, which the UI thread reads while drawing.
                ArrayList<Product2> tempList = new ArrayList<Product2>();

                // match on barcode or on name, depending on the search mode
                for (Product2 product : allProducts) {
                    // Barcode matching is used when searchMode equals "barcode" ignoring case; any
                    // other value matches on the name.
                    if(searchMode.equalsIgnoreCase("barcode")){
                        // Substring match with both sides lowercased, so the query "a12" matches
                        // the barcode "XA123".
                        if (product.barcode.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            tempList.add(product);
                        }
                    }else {
                        if (product.name.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            tempList.add(product);
                        }
                    }
                }
                filterResults.count = tempList.size();
                filterResults.values = tempList;
            } else {
                filterResults.count = allProducts.size();
                filterResults.values = new ArrayList<Product2>(allProducts);
            }
            return filterResults;
        }

        /**
         * Notify about filtered list to ui
         * @param constraint text
         * @param results filtered result
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering. Replacing the reference, instead of
            // copying into it, is what detaches the displayed list from the caller's list from the
            // first published result onward.
            filteredProducts = (ArrayList<Product2>) results.values;

            // The listener gets the same list object the adapter now displays, together with the
            // mode that produced it.
            listener.onItemsLoaded(filteredProducts, searchMode);

            notifyDataSetChanged();
        }
    }
}
