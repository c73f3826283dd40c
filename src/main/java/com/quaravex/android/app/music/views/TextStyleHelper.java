/*
 * Sets a text view's typeface from the android textStyle attribute in its attribute set, mapping
 * each of the four styles to one of the app's fonts; the custom font widgets call it from their
 * constructors. Any other value is logged as an error, and the typeface is left unchanged.
 */
package com.quaravex.android.app.music.views;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.config.constants.AppConstants;
import app.log.AppLogger;

public final class TextStyleHelper {

    /**
     * One attribute only, so its value is read at index 0 of the styled array.
     */
    private static int[] textStyleAttrs = {android.R.attr.textStyle};

    public static void applyTextStyle(TextView view, AttributeSet attrs) {
        // apply the text style only when not in edit mode
        if (!view.isInEditMode()) {
            TypedArray styleArray = view.getContext().obtainStyledAttributes(attrs, textStyleAttrs);
            try {
                // set the typeface according to the text style - the default font is regular
                int textStyle = styleArray.getInt(0, 0);
                // For example, bold|italic has value 3 and selects the medium font, while an
                // absent attribute reads as 0 and selects the regular font.
                if (textStyle == Typeface.NORMAL) {
                    view.setTypeface(AppConstants.UiResources.fontRegular);
                } else if (textStyle == Typeface.BOLD) {
                    view.setTypeface(AppConstants.UiResources.fontBold, Typeface.BOLD);
                } else if (textStyle == Typeface.ITALIC) {
                    view.setTypeface(AppConstants.UiResources.fontLight, Typeface.ITALIC);
                } else if (textStyle == Typeface.BOLD_ITALIC) {
                    view.setTypeface(AppConstants.UiResources.fontMedium, Typeface.BOLD_ITALIC);
                } else {
                    AppLogger.error("textStyle attribute value " + textStyle + " is not supported!");
                }
            } finally {
                // Recycled in finally, so the array is returned even if setting the typeface
                // throws.
                styleArray.recycle();
            }
        }
    }

}
