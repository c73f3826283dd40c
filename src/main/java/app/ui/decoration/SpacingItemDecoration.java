package app.ui.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base item decoration that clears the item offsets and keeps the spacing used by its subclasses.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    /**
     * A constructor that requires the spacing to be used in the item decoration calculations.
     *
     * @param spacing The spacing to be used in all the item decoration calculations.
     */
    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    protected int getSpacing() {
        return spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Offsets are reset first so a recycled Rect never carries values from an earlier item;
        // subclasses call this before setting their own sides.
        outRect.set(0, 0, 0, 0);
        // Every subclass reads the layout manager, so a missing one fails here instead of being
        // silently treated as no spacing.
        if (parent.getLayoutManager() == null) {
            throw new RuntimeException("LayoutManager is null");
        }
    }
}
