/*
 * A CheckBox that sets one of the app fonts from its textStyle attribute through TextStyleHelper
 * once the framework constructor has run; the one-argument constructor delegates with null
 * attributes.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CustomFontCheckBox extends CheckBox {

    public CustomFontCheckBox(Context context) {
        this(context, null);
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextStyleHelper.applyTextStyle(this, attrs);
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextStyleHelper.applyTextStyle(this, attrs);
    }

}
