package com.quaravex.android.app.music.database.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Runs content resolver operations in the background and reports them to one
 * {@link ContentCallbacks.ContentCallbackListener} on the main thread. The token and cookie of
 * each call come back with its callback.
 */
public interface ContentQueryHandler {

    /**
     * Holds one listener at a time, and a later call replaces it. In ContentResolverQueryHandler,
     * results that arrive while it is null are dropped.
     */
    void setListener(ContentCallbacks.ContentCallbackListener listener);

    void startQuery(Context context, int token, Object cookie, Uri uri, String[] projection,
                    String selection, String[] selectionArgs, String orderBy);

    void startInsert(Context context, int token, Object cookie, Uri uri, ContentValues values);

    /**
     * Reports its changed-row count through onBulkInsertComplete.
     */
    void startUpdate(Context context, int token, Object cookie, Uri uri, ContentValues values,
                     String selection, String[] selectionArgs);

    void startBulkInsert(Context context, int token, Object cookie, Uri uri, ContentValues[] values);
}
