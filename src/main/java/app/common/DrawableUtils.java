package app.common;

import android.widget.TextView;

/**
 * Drawable helpers for the item views.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * Shows the state icon left of the view's text (buttons keep texts such as "3x" or "42%").
     */
    public static void setDrawable(TextView view, int drawableId) {
        // Only the left slot is set; passing 0 for top, right and bottom clears those drawables.
        view.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
    }
}
