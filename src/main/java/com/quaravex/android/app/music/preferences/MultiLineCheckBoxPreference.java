package com.quaravex.android.app.music.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.config.constants.AppConstants;

import de.o2.android.app.music.R;

public class MultiLineCheckBoxPreference extends CheckBoxPreference {

    /**
     * A CheckBoxPreference whose bound row lets the title wrap over several lines in the app's
     * regular font, and whose checkbox uses the green checkbox drawable.
     */
    public MultiLineCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        // The base class binds the title and the checked state first; the styling here is applied
        // on top of it.
        super.onBindView(view);

        TextView textView = (TextView) view.findViewById(android.R.id.title);
        if (textView != null) {
            // Turning single-line off lets a long title wrap instead of being cut off.
            textView.setSingleLine(false);
            textView.setTypeface(AppConstants.UiResources.fontRegular);
        }
        // Unlike the title, the checkbox is used without a null check, so the row layout must
        // contain android.R.id.checkbox.
        CheckBox checkboxView = (CheckBox) view.findViewById(android.R.id.checkbox);
        checkboxView.setButtonDrawable(R.drawable.checkbox_green);
    }

    public MultiLineCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
