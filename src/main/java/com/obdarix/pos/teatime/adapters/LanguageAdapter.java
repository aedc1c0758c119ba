/*
 * Shows languages with a check icon on the row at selectedPosition and an unchecked icon on the
 * others. setLanguages replaces the list and redraws it. No method in the class changes the
 * selected index, so it stays as given to the constructor. Rows are recycled through a holder kept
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
import com.obdarix.pos.teatime.model.Language;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {

    private LanguageViewHolder holder;
    private LayoutInflater inflater;
    private ArrayList<Language> languages;
    private Context context;
    /**
     * Index of the checked row. The constructor always overwrites the 0 default, and an index
     * outside the list checks no row.
     */
    private int selectedPosition = 0;

    public LanguageAdapter(Context context, ArrayList<Language> languages, int selectedPosition) {
        this.languages = languages;
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps the reference rather than copying the list. The selected index is left as it was, so
     * it now points into the new list.
     */
    public void setLanguages(ArrayList<Language> languages){
        this.languages = languages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int i) {
        return languages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_language, parent, false);
            holder = new LanguageViewHolder();

            holder.checkIcon = (ImageView) convertView.findViewById(R.id.ivSelect);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvLanguageName);

            convertView.setTag(holder);
        } else {
            holder = (LanguageViewHolder) convertView.getTag();
        }
        try {

            // Both icons are set explicitly so a recycled row does not keep the previous row's
            // check.
            if (selectedPosition == position) {
                holder.checkIcon.setImageResource(R.mipmap.ic_pay_check);
            } else {
                holder.checkIcon.setImageResource(R.mipmap.ic_pay_uncheck);
            }
            holder.nameView.setText(languages.get(position).name);

        } catch (Exception ex) {
        }
        return convertView;

    }

    public static class LanguageViewHolder {
        ImageView checkIcon;
        TextView nameView;
    }
}
