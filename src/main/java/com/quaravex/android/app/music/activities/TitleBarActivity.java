package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.config.constants.AppConstants;

import de.o2.android.app.music.R;

/**
 * This class is responsible for the title bar.
 */
public abstract class TitleBarActivity extends AppCompatActivity {

    /**
     * The textSpan which contains the new font for the title of the actionbar
     */
    private final FontSpan titleSpan = new FontSpan();

    /**
     * This method sets a text through a spannable string to the action bar title
     *
     * @param title The title of the action bar
     * @return A spannable string that contains the title of the action bar
     */

    @SuppressWarnings("WeakerAccess")
    protected CharSequence applyTitleSpan(CharSequence title) {
        // Null passes through so the action bar can be cleared.
        if (title == null) {
            return null;
        }
        Spannable spannable = new SpannableString(title);
        // The span covers the whole title.
        spannable.setSpan(titleSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onStart() {
        super.onStart();

        // The default title is used only when the action bar still shows the app name; any other
        // title set before onStart is kept.
        CharSequence title = getString(R.string.actionbar_title);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            CharSequence actionBarTitle = actionBar.getTitle();
            if (!getString(R.string.app_name).equals(actionBarTitle)) {
                title = actionBarTitle;
            }
            // Each call wraps the title in a new spannable but reuses one FontSpan instance.
            actionBar.setTitle(applyTitleSpan(title));
        }
    }

    /**
     * Help class which describes the individual text fonts for the action bar
     * title
     */
    private static class FontSpan extends MetricAffectingSpan {
        /**
         * The regular typeface
         */
        private Typeface regularTypeface = AppConstants.UiResources.fontRegular;
        /**
         * The bold typeface
         */
        private Typeface boldTypeface = AppConstants.UiResources.fontBold;

        public FontSpan() {
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // A bold paint keeps bold through the custom bold face; anything else, including no
            // typeface, gets the regular face.
            if (tp.getTypeface() != null && tp.getTypeface().getStyle() == Typeface.BOLD) {
                tp.setTypeface(boldTypeface);
            } else {
                tp.setTypeface(regularTypeface);
            }
            // Subpixel positioning is added to the existing flags, not replacing them.
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Measuring must pick the same typeface as drawing or text widths would not match.
            if (paint.getTypeface() != null && paint.getTypeface().getStyle() == Typeface.BOLD) {
                paint.setTypeface(boldTypeface);
            } else {
                paint.setTypeface(regularTypeface);
            }
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
