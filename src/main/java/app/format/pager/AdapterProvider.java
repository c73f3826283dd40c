/*
 * Declares one method for objects that hand out a RecyclerView adapter.
 */
package app.format.pager;

import androidx.recyclerview.widget.RecyclerView;

public interface AdapterProvider {
    RecyclerView.Adapter getAdapter();
}
