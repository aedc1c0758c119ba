/*
 * Feeds category names to an Android list view and highlights one row as selected. The selected
 * index comes in through the constructor and can be moved with setSelectedPosition. getView
 * compares each row's index with it to pick the selected or plain background and text color. Rows
 * are recycled through a holder kept in each view's tag.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.model.Category;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {

    private CategoryViewHolder holder;
    private LayoutInflater inflater;
    private ArrayList<Category> categories;
    private Context context;
    /**
     * Index of the highlighted row. The default of -1 matches no row, but the constructor always
     * overwrites it.
     */
    private int selectedPosition = -1;

    public CategoryAdapter(Context context, ArrayList<Category> categories, int selectedPosition) {
        this.categories = categories;
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Calling notifyDataSetChanged makes the list call getView again for visible rows, which is
     * what moves the highlight.
     */
    public void setSelectedPosition(int pos){
        selectedPosition = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view already carries its holder in its tag, so the findViewById lookup runs
        // once per inflated row, not on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_categories, parent, false);
            holder = new CategoryViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvCategory);

            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }
        // Any exception here, such as a position past the end of the list, is swallowed and the
        // row is returned showing what it last held.
        try {

            holder.nameView.setText(categories.get(position).categoryName);

            // Both branches set background and color, so a recycled row that was once selected
            // loses the highlight.
            if (selectedPosition == position) {
                holder.nameView.setBackground(context.getResources().getDrawable(R.drawable.listitem_categories_sel_bg));
                holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                holder.nameView.setBackground(context.getResources().getDrawable(R.drawable.listitem_categories_bg));
                holder.nameView.setTextColor(context.getResources().getColor(R.color.selgreen));
            }

        } catch (Exception ex) {
        }
        return convertView;

    }

    public class CategoryViewHolder {
        private TextView nameView;
    }
}
