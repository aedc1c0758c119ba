/*
 * Button that sets the Montserrat-Bold.ttf asset as its typeface as soon as it is constructed, for
 * example when a layout inflates it.
 */
package com.obdarix.pos.teatime.viewcomponents;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }
    private void applyFont() {
        // In the layout editor preview this is skipped, and the view keeps its default font.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "Montserrat-Bold.ttf");
            setTypeface(tf, Typeface.NORMAL);
        }
    }
}
