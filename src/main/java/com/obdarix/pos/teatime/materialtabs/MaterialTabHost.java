package com.obdarix.pos.teatime.materialtabs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stands in for a material tab library that is not served: a horizontal row of tabs. Clicking a
 * tab tells its listener (onTabSelected, or onTabReselected for the current tab, after
 * onTabUnselected on the one left). The child views are the tabs, so removeViewAt followed by
 * notifyDataSetChanged drops a tab.
 */
public class MaterialTabHost extends LinearLayout {

    private int primaryColor = Color.WHITE;
    private int accentColor = Color.BLACK;
    private int textColor = Color.BLACK;
    private int selectedPosition = 0;

    public MaterialTabHost(Context context) {
        this(context, null);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(getContext(), this);
    }

    public void addTab(MaterialTab tab) {
        addView(tab.getView(), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        notifyDataSetChanged();
    }

    private MaterialTab getCurrentTab() {
        View view = getChildAt(selectedPosition);
        return view == null ? null : (MaterialTab) view.getTag();
    }

    public void setPrimaryColor(int color) {
        primaryColor = color;
        notifyDataSetChanged();
    }

    public void setAccentColor(int color) {
        accentColor = color;
        notifyDataSetChanged();
    }

    public void setTextColor(int color) {
        textColor = color;
        notifyDataSetChanged();
    }

    /**
     * Marks the tab at position as current without telling the listeners.
     */
    public void setSelectedNavigationItem(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Redraws the tabs after tabs were added or removed; a selection past the last tab moves to it.
     */
    public void notifyDataSetChanged() {
        if (selectedPosition >= getChildCount()) {
            selectedPosition = Math.max(0, getChildCount() - 1);
        }
        for (int i = 0; i < getChildCount(); i++) {
            ((MaterialTab) getChildAt(i).getTag()).applyColors(primaryColor, accentColor, textColor, i == selectedPosition);
        }
    }

    void onTabClicked(MaterialTab tab) {
        int position = tab.getPosition();
        if (position < 0) {
            return;
        }
        MaterialTab previous = getCurrentTab();
        if (position == selectedPosition && previous == tab) {
            if (tab.getTabListener() != null) {
                tab.getTabListener().onTabReselected(tab);
            }
            return;
        }
        setSelectedNavigationItem(position);
        if (previous != null && previous.getTabListener() != null) {
            previous.getTabListener().onTabUnselected(previous);
        }
        if (tab.getTabListener() != null) {
            tab.getTabListener().onTabSelected(tab);
        }
    }
}
