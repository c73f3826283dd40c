/*
 * An AppCompatTextView that sets one of the app fonts from its textStyle attribute through
 * TextStyleHelper after the superclass constructor; the one-argument constructor delegates to the
 * two-argument one with null attributes.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextStyleHelper.applyTextStyle(this, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextStyleHelper.applyTextStyle(this, attrs);
    }

}
