/*
 * Lists items by name for a search screen and adds a unit word chosen once for the whole list by
 * the measure type given to the constructor. getView reads the caller's items list directly, while
 * allItems takes a copy of its contents at construction. Rows are recycled through a holder kept
 * in each view's tag.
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
import com.obdarix.pos.teatime.model.Item;

import java.util.ArrayList;

public class ItemSearchAdapter2 extends BaseAdapter{

    private ItemSearchViewHolder holder;
    private LayoutInflater inflater;
    /**
     * Snapshot of the items present at construction; later changes to the caller's list do not
     * reach it.
     */
    private ArrayList<Item> allItems = new ArrayList<Item>();
    /**
     * The caller's list itself, not a copy, so getCount and getView see its current contents.
     */
    private ArrayList<Item> items;
    private Context context;
    private String measureType;

    public ItemSearchAdapter2(Context context, ArrayList<Item> items, String measureType) {
        this.items = items;
        this.context = context;
        this.measureType = measureType;
        allItems.addAll(items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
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
            convertView = inflater.inflate(R.layout.listitem_itemsearch, parent, false);
            holder = new ItemSearchViewHolder();

            holder.selectIcon = (ImageView) convertView.findViewById(R.id.ivSelect);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvItemName);

            convertView.setTag(holder);
        } else {
            holder = (ItemSearchViewHolder) convertView.getTag();
        }
        try {

            // The measure type is compared ignoring case. "g" appends " grams", "l" appends " ml",
            // and any other value shows the bare name; an item named 250 with type "G" reads "250
            // grams". A null measure type throws here, the catch below swallows it, and the row
            // keeps its old text.
            if (measureType.equalsIgnoreCase("g")) {
                holder.nameView.setText("" + items.get(position).name + " grams");
            }else if(measureType.equalsIgnoreCase("l")){
                holder.nameView.setText("" + items.get(position).name + " ml");
            }else {
                holder.nameView.setText(items.get(position).name);
            }
            // The select icon is made visible on every bind of a row.
            holder.selectIcon.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
        }
        return convertView;

    }

    public static class ItemSearchViewHolder {
        ImageView selectIcon;
        TextView nameView;
    }
}
