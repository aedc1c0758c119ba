/*
 * TextView that keeps its current typeface but switches it to the bold style as soon as it is
 * constructed outside the layout editor.
 */
package com.obdarix.pos.teatime.viewcomponents;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewBold extends TextView {

    public CustomTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }
    private void applyFont() {
        if (!isInEditMode()) {
            // The loaded typeface is not applied; the current one is made bold
            Typeface.createFromAsset(getContext().getAssets(), "Montserrat-Regular.ttf");
            // getTypeface() returns the typeface the view holds at this point, including one the
            // super constructor set from the layout attributes.
            setTypeface(getTypeface(), Typeface.BOLD);
        }
    }

}
