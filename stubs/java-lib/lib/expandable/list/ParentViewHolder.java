/*
 * Part of the expandable-list stand-in (see ExpandableRecyclerAdapter): the parent row holder.
 */
package lib.expandable.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a parent row; a click on the row toggles its children once
 * setMainItemClickToExpand has been called.
 */
public class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /** Told by the holder when the user expands or collapses its row. */
    interface ExpandCollapseListener {
        void onParentExpanded(int position);

        void onParentCollapsed(int position);
    }

    private ExpandCollapseListener expandCollapseListener;
    private boolean expanded;

    public ParentViewHolder(View itemView) {
        super(itemView);
    }

    /** Makes a click anywhere on the row expand or collapse it. */
    public void setMainItemClickToExpand() {
        itemView.setOnClickListener(this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Called after the state changed; {@code expanded} is the state before the click.
     */
    public void onExpansionToggled(boolean expanded) {
    }

    void setExpandCollapseListener(ExpandCollapseListener listener) {
        this.expandCollapseListener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        boolean wasExpanded = expanded;
        setExpanded(!wasExpanded);
        onExpansionToggled(wasExpanded);
        if (expandCollapseListener != null) {
            if (wasExpanded) {
                expandCollapseListener.onParentCollapsed(position);
            } else {
                expandCollapseListener.onParentExpanded(position);
            }
        }
    }
}
