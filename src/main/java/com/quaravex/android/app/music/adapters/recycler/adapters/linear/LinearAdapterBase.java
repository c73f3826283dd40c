/*
 * Keeps a settable integer section offset on top of the click-aware list adapter. No code in this
 * class reads or changes the value itself.
 */
package com.quaravex.android.app.music.adapters.recycler.adapters.linear;

import com.quaravex.android.app.music.views.EmptyRecyclerView;

public abstract class LinearAdapterBase<VH extends EmptyRecyclerView.ClickViewHolder> extends EmptyRecyclerView.ItemClickAdapter<VH> {

    private int sectionOffset;

    public int getSectionOffset() {
        return sectionOffset;
    }

    public void setSectionOffset(int sectionOffset) {
        this.sectionOffset = sectionOffset;
    }
}
