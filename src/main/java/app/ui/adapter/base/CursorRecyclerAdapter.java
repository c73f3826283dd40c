package app.ui.adapter.base;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import com.quaravex.android.app.music.views.EmptyRecyclerView;

/**
 * <p/>
 * RecyclerView adapter for binding records from a {@link android.database.Cursor} to the UI.
 *
 *
 * @param <VH> the view holder type
 */
public abstract class CursorRecyclerAdapter<VH extends  EmptyRecyclerView.ClickViewHolder> extends EmptyRecyclerView.ItemClickAdapter<VH> {

    private Cursor cursor;
    private boolean valid;
    private int idColumn;
    private DataSetObserver observer;

    /**
     * <p>
     *     Instantiates a new {@link CursorRecyclerAdapter} object.
     * </p>
     *
     * @param context The context
     * @param cursor The database cursor
     */
    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        valid = cursor != null;
        // A null cursor gives -1, and getItemId and onBindViewHolder are guarded by valid so that
        // index is never read.
        idColumn = valid ? this.cursor.getColumnIndex("_id") : -1;
        observer = new CursorObserver();
        if (this.cursor != null) {
            // Only the initial cursor is registered here; swapCursor moves the observer to each
            // later cursor.
            this.cursor.registerDataSetObserver(observer);
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Returns 0 when the cursor is invalid, null or cannot reach the position, so callers
        // cannot tell a missing row from an id of 0.
        if (valid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return 0;
    }

    /**
     * Moves the cursor to the given position and returns it.
     *
     * @return the cursor, or null if the cursor is not valid
     */
    public Object getItem(int position) {
        if (valid && cursor != null) {
            // The move result is ignored, so the returned cursor may sit on a different row than
            // requested.
            cursor.moveToPosition(position);
            return cursor;
        }
        return null;
    }

    /**
     *
     * @return cursor object of the current adapter
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Checks if the Cursor for this adapter is set AND empty
     *
     * @return true if cursor is set and is empty false otherwise
     */
    public boolean isEmpty() {
        // A null cursor counts as not empty, so an unset adapter is not treated as an empty list.
        return cursor != null && cursor.getCount() == 0;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);
        if (!valid) {
            // Binding requires a valid cursor; after onInvalidated or a swap to null this throws
            // rather than reading stale data.
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewItem(holder, cursor);
    }

    /**
     *
     * Binds the Cursor column values to a RecyclerView.ViewHolder.
     *
     * @param holder RecyclerView holder
     * @param cursor The cursor from which to get the data
     */
    public abstract void onBindViewItem(VH holder, Cursor cursor);

    /**
     *
     * Swap in a new Cursor returning the old Cursor.
     *
     * @param newCursor the new cursor to be used
     * @return returns the previously set cursor object, or null if the cursor is unchanged
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Swapping in the same cursor does nothing and returns null, so changeCursor will not
        // close the cursor still in use.
        if (newCursor != cursor) {
            Cursor oldCursor = cursor;
            if (oldCursor != null && observer !=null) {
                // The observer is removed from the old cursor first, so its later changes no
                // longer refresh this adapter.
                oldCursor.unregisterDataSetObserver(observer);
            }
            cursor = newCursor;
            if (cursor != null) {
                if (observer != null) {
                    cursor.registerDataSetObserver(observer);
                }
                // Unlike the constructor, a new cursor without an _id column throws here.
                idColumn = newCursor.getColumnIndexOrThrow("_id");
                valid = true;
                notifyDataSetChanged();
            } else {
                idColumn = -1;
                valid = false;
                notifyDataSetChanged();
            }
            // The old cursor is handed back open; the caller owns closing it.
            return oldCursor;
        }
        return null;
    }

    /**
     *
     * <p>Change the underlying Cursor to <code>newCursor</code>. If there is an existing Cursor
     * it will be {@link Cursor#close() closed}.</p>
     *
     * <p>Unlike the {@link #swapCursor(android.database.Cursor) swapCursor()} method this method
     * will
     * close the old Cursor. Use this if you are not reusing cursors in the adapter or if you are
     * handling the Cursor lifecycle elsewhere.</p>
     *
     * @param newCursor the new cursor to be used
     */
    public void changeCursor(Cursor newCursor) {
        final Cursor oldCursor = swapCursor(newCursor);
        if (oldCursor != null) {
            // Closed only when swapCursor returned a different, non-null previous cursor.
            oldCursor.close();
        }
    }

    /**
     * custom implementation of {@link DataSetObserver} refreshes the UI accordingly on item
     * add/remove/edit
     */
    private class CursorObserver extends DataSetObserver {
        /**
         *  {@inheritDoc}
         */
        @Override
        public void onChanged() {
            super.onChanged();
            // A change on the cursor makes it usable again after an earlier invalidation.
            valid = true;
            notifyDataSetChanged();
        }

        /**
         *  {@inheritDoc}
         */
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // Marks the data unusable so onBindViewHolder refuses to bind until the cursor changes
            // or is swapped.
            valid = false;
            notifyDataSetChanged();
        }
    }
}
