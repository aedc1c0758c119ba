package com.obdarix.pos.teatime.materialtabs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stands in for a material tab library that is not served: one tab of a MaterialTabHost, a label
 * over an indicator bar. Its position is its place among the host's child views.
 */
public class MaterialTab {

    private final MaterialTabHost host;
    private final LinearLayout view;
    private final TextView label;
    private final View indicator;
    private MaterialTabListener listener;

    MaterialTab(Context context, MaterialTabHost host) {
        this.host = host;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setTag(this);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        view.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        indicator = new View(context);
        view.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (3 * context.getResources().getDisplayMetrics().density)));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialTab.this.host.onTabClicked(MaterialTab.this);
            }
        });
    }

    public MaterialTab setText(CharSequence text) {
        label.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    MaterialTabListener getTabListener() {
        return listener;
    }

    /**
     * The tab's index in its host, or -1 once its view has been removed.
     */
    public int getPosition() {
        return host.indexOfChild(view);
    }

    View getView() {
        return view;
    }

    void applyColors(int primaryColor, int accentColor, int textColor, boolean selected) {
        view.setBackgroundColor(primaryColor);
        label.setTextColor(textColor);
        indicator.setBackgroundColor(accentColor);
        indicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
