/*
 * Adds the spacing above each item of a vertical linear list after the base class has zeroed the
 * offsets and checked for a layout manager.
 */
package app.ui.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A decorator that will add a padding to the top of the items in a vertical {@link LinearLayoutManager}.
 */
public class LinearItemDecoration extends SpacingItemDecoration {
    public LinearItemDecoration(int spacing) {
        super(spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);

        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            // In a vertical list every item with a valid position gets the top spacing, the first
            // one included; horizontal lists get none, and only a view with no adapter position
            // (-1) gets left spacing.
            if (position >= 0) {
                if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {
                    outRect.top = getSpacing();
                }
            } else {
                outRect.left = getSpacing();
            }
        }
    }
}
