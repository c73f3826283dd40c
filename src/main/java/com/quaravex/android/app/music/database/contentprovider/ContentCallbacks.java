package com.quaravex.android.app.music.database.contentprovider;

import android.database.Cursor;
import android.net.Uri;

/**
 * Callbacks of a {@link ContentQueryHandler}. They run on the main thread.
 */
public final class ContentCallbacks {

    private ContentCallbacks() {
    }

    /**
     * A handler has one listener for all its operations, so the listener must tell results apart
     * by token.
     */
    public interface ContentCallbackListener {

        /** A query finished; the listener closes the cursor, which may be null. */
        void onQueryComplete(int token, Object cookie, Cursor cursor);

        /** An insert finished; uri is null when the row was already there. */
        void onInsertComplete(int token, Object cookie, Uri uri);

        /** A bulk insert or an update finished with the number of rows it changed. */
        void onBulkInsertComplete(int token, Object cookie, int result);

        /**
         * The database or the disk is full. token is -1 and cookie a {@link ContentQueries.QueryResult}
         * with the selection of the failed operation.
         */
        void onDatabaseFull(int token, Object cookie);

        /**
         * ContentResolverQueryHandler never calls this; it reports updates through
         * onBulkInsertComplete.
         */
        void onOperationComplete(int token, Object cookie, int result, Object data);
    }
}
