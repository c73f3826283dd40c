/*
 * A ToggleButton that sets one of the app fonts from its textStyle attribute through
 * TextStyleHelper after the framework constructor; the one-argument constructor delegates to the
 * two-argument one with null attributes.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class CustomFontToggleButton extends ToggleButton {

    public CustomFontToggleButton(Context context) {
        this(context, null);
    }

    public CustomFontToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextStyleHelper.applyTextStyle(this, attrs);
    }

    public CustomFontToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextStyleHelper.applyTextStyle(this, attrs);
    }

}
