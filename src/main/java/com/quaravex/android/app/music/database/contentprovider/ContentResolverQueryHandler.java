/*
 * Runs content resolver operations one at a time on a single worker thread shared by every
 * instance, then posts each outcome to the main thread. An SQLiteFullException stops the
 * operation, and only onDatabaseFull is reported, with token -1. The listener is read when the
 * result is delivered, not when the operation starts, so the listener set at delivery time
 * receives the callback. Updates and bulk inserts both report their row count through
 * onBulkInsertComplete.
 */
package com.quaravex.android.app.music.database.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * {@link ContentQueryHandler} over a {@link ContentResolver}. All handlers share one worker
 * thread, so operations run in the order they were started.
 */
public class ContentResolverQueryHandler implements ContentQueryHandler {

    /**
     * Static, so all handlers in the process share one queue. The thread is a daemon, so it never
     * keeps the JVM from exiting.
     */
    private static final Executor WORKER = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "ContentQueryWorker");
        thread.setDaemon(true);
        return thread;
    });

    private final ContentResolver resolver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because setListener may run on any thread while the posted callbacks read the field
     * on the main thread.
     */
    private volatile ContentCallbacks.ContentCallbackListener listener;

    public ContentResolverQueryHandler(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void setListener(ContentCallbacks.ContentCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void startQuery(Context context, final int token, final Object cookie, final Uri uri, final String[] projection,
                           final String selection, final String[] selectionArgs, final String orderBy) {
        WORKER.execute(() -> {
            final Cursor cursor;
            try {
                // The Cursor local is final so the posted lambda can capture it; it is assigned
                // only when the query returns.
                cursor = resolver.query(uri, projection, selection, selectionArgs, orderBy);
                if (cursor != null) {
                    // Fills the cursor window here rather than on the main thread.
                    cursor.getCount();
                }
            } catch (SQLiteFullException e) {
                // When the database is full, no onQueryComplete follows; the listener instead
                // receives the query's selection and arguments inside a QueryResult.
                reportDatabaseFull(selection, selectionArgs);
                return;
            }
            post(() -> {
                // Reading the field once means the null check and the call use the same listener,
                // even if setListener runs in between.
                final ContentCallbacks.ContentCallbackListener l = listener;
                if (l != null) {
                    l.onQueryComplete(token, cookie, cursor);
                } else if (cursor != null) {
                    cursor.close();
                }
            });
        });
    }

    @Override
    public void startInsert(Context context, final int token, final Object cookie, final Uri uri, final ContentValues values) {
        WORKER.execute(() -> {
            final Uri result;
            try {
                result = resolver.insert(uri, values);
            } catch (SQLiteFullException e) {
                // Inserts have no selection, so the QueryResult gets a null selection and empty
                // arguments.
                reportDatabaseFull(null, null);
                return;
            }
            post(() -> {
                final ContentCallbacks.ContentCallbackListener l = listener;
                if (l != null) {
                    l.onInsertComplete(token, cookie, result);
                }
            });
        });
    }

    @Override
    public void startUpdate(Context context, final int token, final Object cookie, final Uri uri, final ContentValues values,
                            final String selection, final String[] selectionArgs) {
        WORKER.execute(() -> {
            final int count;
            try {
                count = resolver.update(uri, values, selection, selectionArgs);
            } catch (SQLiteFullException e) {
                reportDatabaseFull(selection, selectionArgs);
                return;
            }
            // An update reports through the same callback as a bulk insert; only the caller's
            // token tells the two apart.
            postCount(token, cookie, count);
        });
    }

    @Override
    public void startBulkInsert(Context context, final int token, final Object cookie, final Uri uri, final ContentValues[] values) {
        WORKER.execute(() -> {
            final int count;
            try {
                count = resolver.bulkInsert(uri, values);
            } catch (SQLiteFullException e) {
                reportDatabaseFull(null, null);
                return;
            }
            postCount(token, cookie, count);
        });
    }

    private void postCount(final int token, final Object cookie, final int count) {
        post(() -> {
            final ContentCallbacks.ContentCallbackListener l = listener;
            if (l != null) {
                l.onBulkInsertComplete(token, cookie, count);
            }
        });
    }

    /**
     * The original token and cookie are not passed on, so a listener can identify the failed
     * operation only by its selection.
     */
    private void reportDatabaseFull(String selection, String[] selectionArgs) {
        final ContentQueries.QueryResult result = new ContentQueries.QueryResult(selection, selectionArgs);
        post(() -> {
            final ContentCallbacks.ContentCallbackListener l = listener;
            if (l != null) {
                l.onDatabaseFull(-1, result);
            }
        });
    }

    /**
     * A main-looper handler runs its runnables in the order they were posted, and the single
     * worker posts them in completion order, so callbacks arrive in the order the operations were
     * started.
     */
    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
