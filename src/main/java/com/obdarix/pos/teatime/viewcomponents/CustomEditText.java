/*
 * EditText that sets the Montserrat-Regular.ttf asset as its typeface as soon as it is
 * constructed, for example when a layout inflates it.
 */
package com.obdarix.pos.teatime.viewcomponents;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }
    private void applyFont() {
        // In the layout editor preview this is skipped, and the view keeps its default font.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "Montserrat-Regular.ttf");
            setTypeface(tf, Typeface.NORMAL);
        }
    }

}
