/*
 * A RecyclerView that trades places with an empty view when its adapter has no items, and with a
 * loading view while loading is set. An observer registered on the current adapter reruns the
 * empty check on data changes, and setAdapter and setLoading rerun it too. It also offers a view
 * holder and adapter pair that passes item clicks from each holder, through the adapter, to one
 * listener along with position and item id.
 */
package com.quaravex.android.app.music.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

/**
 *
 * A RecyclerView that supports an empty view.
 *
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;
    private View loadingView;
    /**
     * While true, the empty view stays hidden even when the adapter has no items.
     */
    private boolean loading;

    /**
     * Every change, removals included, refreshes the empty state.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            refreshEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshEmptyState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            refreshEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshEmptyState();
        }

    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing when no empty view is set; the list is hidden while the empty view shows, and
     * also while the loading view shows.
     */
    private void updateVisibility(boolean show) {
        if (emptyView != null) {
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Reads as show || (loading && loadingView != null). For example, with show false and
            // loading true, the list stays GONE only if a loading view exists; otherwise it
            // becomes VISIBLE.
            setVisibility(show || loading && loadingView != null ? View.GONE : View.VISIBLE);
        }
    }

    private void refreshEmptyState() {
        if ((emptyView != null) && (getAdapter() != null)) {
            final boolean shouldBeEmpty = getAdapter().getItemCount() == 0;
            // Passes false while loading, so the empty view is hidden and the list's visibility
            // follows the loading state.
            updateVisibility(!loading && shouldBeEmpty);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            // The list is hidden or shown here even without an empty view. The refresh below may
            // hide it again when loading ends on an empty adapter.
            setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        refreshEmptyState();
    }

    @Override
    public void setAdapter(Adapter newAdapter) {
        final Adapter oldAdapter = getAdapter();
        // Unregistering first keeps the old adapter from refreshing this view after it has been
        // replaced.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }

        super.setAdapter(newAdapter);

        if (newAdapter != null) {
            newAdapter.registerAdapterDataObserver(dataObserver);
        }

        // Also runs for a null adapter, in which case refreshEmptyState does nothing.
        refreshEmptyState();
    }

    public void setEmptyView(View emptyView) {
        // Only stored; visibility follows at the next setAdapter, setLoading or data change.
        this.emptyView = emptyView;
    }

    public void setLoadingView(ProgressBar loadingView) {
        this.loadingView = loadingView;
    }

    /**
     *
     * A ViewHolder for the EmptyRecyclerView that supports item clicks.
     *
     */
    public abstract static class ClickViewHolder extends ViewHolder implements View.OnClickListener {

        private ViewHolderClickListener clickListener;

        public ClickViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        public void setOnItemClickListener(ViewHolderClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            // Clicks are dropped while the holder has no adapter position, such as after its item
            // was removed or before a pending update is laid out.
            if (this.clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                this.clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        public interface ViewHolderClickListener {
            void onItemClick(View v, int position);
        }

    }

    /**
     *
     * An Adapter for the EmptyRecyclerView that supports item clicks.
     *
     */
    public abstract static class ItemClickAdapter<VH extends ClickViewHolder> extends Adapter<VH> implements ClickViewHolder.ViewHolderClickListener {

        private AdapterItemClickListener clickListener;

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // Subclasses that override this must call super, or clicks on their holders are never
            // forwarded to the adapter's listener.
            if (holder != null) {
                holder.setOnItemClickListener(this);
            }
        }

        public void setOnItemClickListener(AdapterItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onItemClick(View v, int position) {
            if (this.clickListener != null) {
                // Adds the adapter itself and the id from getItemId, which stays NO_ID unless a
                // subclass overrides getItemId.
                this.clickListener.onItemClick(this, v, position, getItemId(position));
            }
        }

        public interface AdapterItemClickListener {
            void onItemClick(Adapter adapter, View v, int position, long id);
        }

    }

}
