/*
 * An ImageView that takes the width or height offered by its parent and derives the other side
 * from the drawable's intrinsic aspect ratio. The base side comes from the baseDimension
 * attribute, width by default, and can be changed later through the setter. With no base side, no
 * drawable, or a negative intrinsic size, measuring falls back to ImageView. When debug logging is
 * on, each measure pass logs the specs, base side and result through the error log, led by the set
 * prefix.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.log.AppLogger;

import de.o2.android.app.music.R;

/**
 *
 * An ImageView that maps its size to the given dimension keeping the aspect ratio of the
 * attached drawable.
 *
 */
public class ResizableImageView extends ImageView {

    /**
     * Values of baseDimension: 0 turns the resizing off, while 1 and 2 choose which side is taken
     * from the parent.
     */
    static final int BASE_DIMENSION_NONE = 0;

    static final int BASE_DIMENSION_WIDTH = 1;

    static final int BASE_DIMENSION_HEIGHT = 2;

    private int baseDimension;

    private String debugLogPrefix;

    private boolean debugLogEnabled;

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ResizableImageView);
        // Width is the base side when the attribute is absent.
        baseDimension = ta.getInt(R.styleable.ResizableImageView_baseDimension, BASE_DIMENSION_WIDTH);
        ta.recycle();
    }

    private String getBaseDimensionString() {
        switch (baseDimension) {
        case BASE_DIMENSION_NONE:
            return "none";
        case BASE_DIMENSION_WIDTH:
            return "width";
        case BASE_DIMENSION_HEIGHT:
            return "height";
        default:
            return "invalid";
        }
    }

    public int getBaseDimension() {
        return baseDimension;
    }

    public String getDebugLogPrefix() {
        return debugLogPrefix;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int width;
        int height;
        if ((baseDimension != BASE_DIMENSION_NONE) && (drawable != null)) {
            // Drawables without an intrinsic size, such as plain colors, report -1 and take the
            // ImageView path below.
            if ((drawable.getIntrinsicWidth() >= 0) && (drawable.getIntrinsicHeight() >= 0)) {
                switch (baseDimension) {
                case BASE_DIMENSION_WIDTH:
                    width = MeasureSpec.getSize(widthMeasureSpec);
                    // The spec's size is taken whatever its mode. For example, width 300 with a
                    // 400 by 200 drawable gives ceil(300 * 200 / 400) = 150; any fraction is
                    // rounded up.
                    height = (int) Math.ceil(width * ((float) drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth());
                    break;
                case BASE_DIMENSION_HEIGHT:
                    height = MeasureSpec.getSize(heightMeasureSpec);
                    // For example, height 100 with a 400 by 200 drawable gives width ceil(100 *
                    // 400 / 200) = 200.
                    width = (int) Math.ceil(height * ((float) drawable.getIntrinsicWidth()) / drawable.getIntrinsicHeight());
                    break;
                default:
                    // Reached for any stored base value other than none, width or height, which
                    // gives a 0 by 0 view.
                    height = 0;
                    width = 0;
                }
                setMeasuredDimension(width, height);
                // The string resource acts as the format, filled with the prefix, both specs, the
                // base side name, the intrinsic size and the result.
                if (debugLogEnabled) {
                    AppLogger.errorFormatted(R.string.resizeableImageView_intrinsic,
                            debugLogPrefix,
                            MeasureSpec.toString(widthMeasureSpec),
                            MeasureSpec.toString(heightMeasureSpec),
                            getBaseDimensionString(),
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            width,
                            height);
                }
            } else {
                if (debugLogEnabled) {
                    AppLogger.errorFormatted(R.string.resizeableImageView_super,
                            debugLogPrefix,
                            MeasureSpec.toString(widthMeasureSpec),
                            MeasureSpec.toString(heightMeasureSpec),
                            getBaseDimensionString(),
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            if (debugLogEnabled) {
                // The message resource depends on which check failed: no base side, or no
                // drawable.
                AppLogger.errorFormatted((baseDimension == BASE_DIMENSION_NONE) ? R.string.resizeableImageView_baseDimension_none : R.string.resizeableImageView_drawable_null,
                        debugLogPrefix,
                        MeasureSpec.toString(widthMeasureSpec),
                        MeasureSpec.toString(heightMeasureSpec),
                        getBaseDimensionString());
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setBaseDimension(int baseDimension) {
        this.baseDimension = baseDimension;
    }

    public void setDebugLogEnabled(boolean debugLogEnabled) {
        this.debugLogEnabled = debugLogEnabled;
    }

    public void setDebugLogPrefix(String debugLogPrefix) {
        this.debugLogPrefix = debugLogPrefix;
    }

}
