/*
 * Part of the expandable-list stand-in (see ExpandableRecyclerAdapter): the child row holder.
 */
package lib.expandable.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a child row.
 */
public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
