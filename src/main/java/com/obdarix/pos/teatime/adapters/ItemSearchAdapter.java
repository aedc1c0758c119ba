/*
 * Backs a searchable list of Category entries, showing each entry's code and narrowing the list as
 * the user types. The constructor copies every entry into allItems, which every filter pass
 * searches, while items holds the subset shown now. Queries run through the ItemFilter from
 * getFilter; publishing a result swaps items, reports the new list and searchMode to the
 * ItemsCallback, then refreshes the view. The searchMode string picks which fields are matched.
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
import com.obdarix.pos.teatime.callback.ItemsCallback;
import com.obdarix.pos.teatime.model.Category;

import java.util.ArrayList;

public class ItemSearchAdapter extends BaseAdapter implements Filterable {

    // Declare Variables
    private LayoutInflater inflater;
    private ArrayList<Category> items;
    /**
     * Snapshot of the list given to the constructor; later changes to the caller's list do not
     * reach it, and every query is matched against it rather than against the filtered items.
     */
    private ArrayList<Category> allItems = new ArrayList<>();
    /**
     * Uses ItemSearchAdapter2's holder type, so it relies on that class keeping the nameView and
     * selectIcon fields.
     */
    private ItemSearchAdapter2.ItemSearchViewHolder viewHolder;
    private Context context;

    private ItemFilter filter;
    private ItemsCallback listener;
    private String searchMode;

    public ItemSearchAdapter(Context context, ArrayList<Category> items, ItemsCallback listener, String searchKey) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.searchMode = searchKey;
        allItems.addAll(items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {

        // Created on first request and then reused, so all queries share one filter.
        if (filter == null) {
            filter = new ItemFilter();
        }

        return filter;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int pos, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_prodsearch, parent, false);
            viewHolder = new ItemSearchAdapter2.ItemSearchViewHolder();

            viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.ivSelect);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvItemName);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemSearchAdapter2.ItemSearchViewHolder) convertView.getTag();
        }
        try {
            viewHolder.nameView.setText(items.get(pos).code);
        } catch (Exception e) {
        }

        return convertView;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults result = new FilterResults();

            if (charSequence != null && charSequence.length() > 0) {
                ArrayList<Category> filterList = new ArrayList<>();

                // Matching is a case-insensitive substring test, done by lower-casing both sides.
                // In "barcode" mode only categoryName is checked, in "namebar" either code or
                // categoryName may match, and any other mode checks code alone. Example: query
                // "te" in namebar mode keeps an entry with code "TE01" even when its categoryName
                // lacks "te".
                for (Category item : allItems) {
                    if (searchMode.equalsIgnoreCase("barcode")) {
                        if (item.categoryName.toLowerCase().
                                contains(charSequence.toString().toLowerCase())) {
                            filterList.add(item);
                        }
                    } else if (searchMode.equalsIgnoreCase("namebar")) {
                        if (item.code.toLowerCase().
                                contains(charSequence.toString().toLowerCase()) ||
                                item.categoryName.toLowerCase().
                                        contains(charSequence.toString().toLowerCase())) {
                            filterList.add(item);
                        }
                    } else {
                        if (item.code.toLowerCase().
                                contains(charSequence.toString().toLowerCase())) {
                            filterList.add(item);
                        }
                    }
                }
                result.count = filterList.size();
                result.values = filterList;
            } else {
                result.count = allItems.size();
                result.values = allItems;
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Android calls this on the UI thread after performFiltering; the listener hears about
            // the new list before the view is told to redraw.
            items = (ArrayList<Category>) filterResults.values;
            listener.onItemsLoaded(items, searchMode);
            notifyDataSetChanged();
        }
    }
}
