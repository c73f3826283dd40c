/*
 * Stand-in for an expandable RecyclerView adapter library (the shape of
 * com.bignerdranch.android:expandablerecyclerview 2.1.x, which is built on the old support
 * RecyclerView and cannot attach to the androidx one). Only the members HelpListAdapter uses:
 * parent and child view holders, and expand/collapse on a parent's click. Compiled as main code
 * (pom: build-helper add-source stubs/java-lib).
 */
package lib.expandable.list;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import lib.expandable.list.model.ExpandableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows parents and, below each expanded parent, its children in one flat list.
 */
public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ParentViewHolder.ExpandCollapseListener {

    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;

    /** A parent row and whether its children are shown. */
    private static final class ParentWrapper {
        final ExpandableItem item;
        boolean expanded;

        ParentWrapper(ExpandableItem item) {
            this.item = item;
        }
    }

    /** ParentWrapper for parent rows, the child object for child rows. */
    private final List<Object> flatItems = new ArrayList<>();

    public ExpandableRecyclerAdapter(List<? extends ExpandableItem> parents) {
        for (ExpandableItem parent : parents) {
            ParentWrapper wrapper = new ParentWrapper(parent);
            flatItems.add(wrapper);
            if (parent.isInitiallyExpanded()) {
                wrapper.expanded = true;
                flatItems.addAll(childrenOf(parent));
            }
        }
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int position, ExpandableItem parentListItem);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int position, Object childListItem);

    @Override
    public int getItemCount() {
        return flatItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (flatItems.get(position) instanceof ParentWrapper) ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            PVH holder = onCreateParentViewHolder(viewGroup);
            holder.setExpandCollapseListener(this);
            return holder;
        }
        return onCreateChildViewHolder(viewGroup);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = flatItems.get(position);
        if (item instanceof ParentWrapper) {
            ParentWrapper wrapper = (ParentWrapper) item;
            PVH parentHolder = (PVH) holder;
            parentHolder.setExpanded(wrapper.expanded);
            onBindParentViewHolder(parentHolder, position, wrapper.item);
        } else {
            onBindChildViewHolder((CVH) holder, position, item);
        }
    }

    @Override
    public void onParentExpanded(int position) {
        if (position < 0 || position >= flatItems.size() || !(flatItems.get(position) instanceof ParentWrapper)) {
            return;
        }
        ParentWrapper wrapper = (ParentWrapper) flatItems.get(position);
        if (!wrapper.expanded) {
            wrapper.expanded = true;
            List<?> children = childrenOf(wrapper.item);
            flatItems.addAll(position + 1, children);
            notifyItemRangeInserted(position + 1, children.size());
        }
    }

    @Override
    public void onParentCollapsed(int position) {
        if (position < 0 || position >= flatItems.size() || !(flatItems.get(position) instanceof ParentWrapper)) {
            return;
        }
        ParentWrapper wrapper = (ParentWrapper) flatItems.get(position);
        if (wrapper.expanded) {
            wrapper.expanded = false;
            int count = childrenOf(wrapper.item).size();
            for (int i = 0; i < count; i++) {
                flatItems.remove(position + 1);
            }
            notifyItemRangeRemoved(position + 1, count);
        }
    }

    private static List<?> childrenOf(ExpandableItem parent) {
        List<?> children = parent.getChildItemList();
        return (children != null) ? children : new ArrayList<>();
    }
}
