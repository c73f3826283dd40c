/*
 * Part of the expandable-list stand-in (see ExpandableRecyclerAdapter): the parent item model.
 */
package lib.expandable.list.model;

import java.util.List;

/**
 * A parent row of an expandable list: the child rows it shows when expanded.
 */
public interface ExpandableItem {

    List<?> getChildItemList();

    boolean isInitiallyExpanded();
}
