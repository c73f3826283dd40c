/*
 * Computes per-item grid offsets from the adapter position, taking the column as position modulo
 * the span count, which matches the layout when each item fills one span.
 */
package app.ui.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A decorator that adds half the spacing between the columns of a {@link GridLayoutManager}
 * and the full spacing above every item after the first row.
 */
public class GridItemDecoration extends SpacingItemDecoration {
    public GridItemDecoration(int spacing) {
        super(spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);

        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            int columnSpacing = getSpacing() / 2;
            // Example with spanCount 3 and spacing 16: positions 0, 1 and 2 get right 8, left and
            // right 8, and left 8; positions 3 and later also get top 16.
            int columnIndex = position % spanCount;
            // With spanCount 1 every item is column 0 and so gets only a right offset.
            if (columnIndex == 0) {
                outRect.right = columnSpacing;
            } else if (columnIndex == spanCount - 1) {
                outRect.left = columnSpacing;
            } else {
                outRect.right = columnSpacing;
                outRect.left = columnSpacing;
            }

            if (position >= spanCount) {
                outRect.top = getSpacing();
            }
        }
    }
}
