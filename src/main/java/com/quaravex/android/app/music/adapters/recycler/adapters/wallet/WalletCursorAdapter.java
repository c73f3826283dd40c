/*
 * Feeds wallet rows from a cursor into a RecyclerView, inflating each row as a WallItemView. On
 * every bind it hands the row the weakly held click listener and the adapter itself as progress
 * source, then binds the cursor row. The adapter tracks one download at a time: onItemUpdated
 * records its id and percent, and rows read them back through isDownloading and
 * getDownloadProgress. onItemUpdated does not refresh any row itself, so new values appear on the
 * next bind.
 */
package com.quaravex.android.app.music.adapters.recycler.adapters.wallet;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.adapter.base.BindableViewHolder;
import app.ui.adapter.base.CursorRecyclerAdapter;

import de.o2.android.app.music.R;

import java.lang.ref.WeakReference;

public class WalletCursorAdapter extends CursorRecyclerAdapter<WalletCursorAdapter.WalletItemViewHolder>
        implements WallItemView.WalletProgressListener {

    private WeakReference<View.OnClickListener> viewClickListener;
    /** The row whose download last reported progress, and that progress in percent. */
    private long downloadingId = -1;
    private int downloadProgress;

    public WalletCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public int getItemCount() {
        // A null cursor gives an empty list instead of an exception.
        return getCursor() != null ? getCursor().getCount() : 0;
    }

    /**
     * Overwrites the single tracked download, so the previous id stops matching in isDownloading.
     */
    public void onItemUpdated(long articleId, int progress) {
        downloadingId = articleId;
        downloadProgress = progress;
    }

    @Override
    public boolean isDownloading(long id) {
        return id == downloadingId;
    }

    @Override
    public int getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * Only a weak reference is kept. The caller must hold its own strong reference, or rows stop
     * getting a listener once it is collected.
     */
    public void setOnItemClickListener(View.OnClickListener onClickListener) {
        viewClickListener = new WeakReference<>(onClickListener);
    }

    @Override
    public WalletItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The cast requires the root element of wallet_item to be a WallItemView.
        WallItemView view = (WallItemView) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.wallet_item, parent, false);
        return new WalletItemViewHolder(view);
    }

    @Override
    public void onBindViewItem(WalletItemViewHolder viewHolder, Cursor data) {
        // Both listeners are set before bind, because bind reads them while wiring the buttons and
        // the progress display.
        viewHolder.setOnViewClickListener(viewClickListener);
        viewHolder.setOnRequestWalletProgress(this);
        viewHolder.bind(data);
    }

    public static class WalletItemViewHolder extends BindableViewHolder<Cursor, WallItemView> {

        public WalletItemViewHolder(WallItemView view) {
            super(view);
        }

        @Override
        public void bind(Cursor data) {
            getBinder().bind(data);
        }

        public void setOnViewClickListener(WeakReference<View.OnClickListener> viewClickListener) {
            ((WallItemView) getBinder()).setOnViewClickListener(viewClickListener);
        }

        public void setOnRequestWalletProgress(WallItemView.WalletProgressListener listener) {
            ((WallItemView) getBinder()).setOnRequestWalletProgress(listener);
        }

    }

}
