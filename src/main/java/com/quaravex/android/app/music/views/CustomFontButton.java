/*
 * A Button that takes one of the app fonts from its textStyle attribute through TextStyleHelper
 * and can widen the gaps between letters. Each setText stores the unspaced text.
 * setTextViewLetterSpacing then rebuilds the shown text from that copy: it puts a non-breaking
 * space between each pair of characters and scales those spaces horizontally.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomFontButton extends Button {

    /**
     * Spacing factor, 0 by default; it only affects the text once setTextViewLetterSpacing is
     * called.
     */
    private float letterSpacing = 0.0f;
    private CharSequence text = "";

    public CustomFontButton(Context context) {
        this(context, null);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextStyleHelper.applyTextStyle(this, attrs);
        // Keeps the unspaced text (the inflated one here, later each setText), so spacing is always
        // rebuilt from this copy and never from already-spaced text.
        text = super.getText();
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextStyleHelper.applyTextStyle(this, attrs);
        text = super.getText();
    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        this.text = super.getText();
    }

    public float getCustomLetterSpacing() {
        return this.letterSpacing;
    }

    public void setTextViewLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        applyLetterSpacing();
    }

    private void applyLetterSpacing() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            builder.append(String.valueOf(text.charAt(i)));
            if (i + 1 < text.length()) {
                builder.append("\u00A0");
            }
        }
        SpannableString finalText = new SpannableString(builder.toString());
        // scale the inserted non-breaking spaces to the letter spacing
        if (builder.toString().length() > 1) {
            for (int i = 1; i < builder.toString().length(); i += 2) {
                // The spaces sit at the odd indices. For example, "abc" becomes 5 characters with
                // spaces at 1 and 3; a spacing of 4 scales each space by (4 + 1) / 10 = 0.5, and a
                // spacing of 9 keeps its full width.
                finalText.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Calls super directly so the overridden setText does not replace the stored unspaced text
        // with the spaced one.
        super.setText(finalText, BufferType.SPANNABLE);
    }

}
