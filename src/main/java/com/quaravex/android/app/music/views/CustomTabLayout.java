/*
 * A TabLayout that marks the selected tab in bold. On each selection it sets the bold app font on
 * every TextView inside the new tab's view, and the regular app font on the tab selected before.
 * The bold face is read once at construction, while the regular one is read at each change.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.constants.AppConstants;

import com.google.android.material.tabs.TabLayout;

/**
 * TabLayout that sets the bold typeface on the text views of the selected tab and the regular one
 * on the tab selected before.
 */
public class CustomTabLayout extends TabLayout {

    private Typeface typeface;

    public CustomTabLayout(Context context) {
        super(context);
        initTypeface();
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeface();
    }

    private void initTypeface() {
        typeface = AppConstants.UiResources.fontBold;
    }

    @Override
    public void selectTab(Tab tab, boolean updateIndicator) {
        // Read before super changes the selection. It is null when the same tab is reselected, so
        // that tab is not reset to regular. It is also null when nothing was selected, because
        // position -1 makes getTabAt return null.
        Tab previous = getSelectedTabPosition() != tab.getPosition() ? getTabAt(getSelectedTabPosition()) : null;
        super.selectTab(tab, updateIndicator);

        if (previous != null) {
            setTabTypeface(previous, AppConstants.UiResources.fontRegular);
        }
        setTabTypeface(tab, typeface);
    }

    private void setTabTypeface(Tab tab, Typeface face) {
        // Takes the first child as the strip holding one view per tab in tab order, so the tab's
        // position indexes its view there.
        ViewGroup tabView = (ViewGroup) ((ViewGroup) this.getChildAt(0)).getChildAt(tab.getPosition());
        int tabChildCount = tabView.getChildCount();
        for (int i = 0; i < tabChildCount; i++) {
            View tabViewChild = tabView.getChildAt(i);
            if (tabViewChild instanceof TextView) {
                ((TextView) tabViewChild).setTypeface(face);
            }
        }
    }

}
