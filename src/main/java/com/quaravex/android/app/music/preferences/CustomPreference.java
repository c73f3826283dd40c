/*
 * A plain Preference that, after the framework binds its row, gives both the title and summary
 * text views the app's regular font from AppConstants.UiResources.
 */
package com.quaravex.android.app.music.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.config.constants.AppConstants;

public class CustomPreference extends Preference {

    public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context) {
        super(context);
    }

    /**
     * The base class fills in the texts first; only the typeface is changed afterwards.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);

        // Only the title is checked for null, so a row layout that has a title must also have a
        // summary.
        if (titleView != null) {
            titleView.setTypeface(AppConstants.UiResources.fontRegular);
            summaryView.setTypeface(AppConstants.UiResources.fontRegular);
        }
    }

}
