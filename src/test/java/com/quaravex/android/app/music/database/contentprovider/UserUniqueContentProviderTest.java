/*
 * Tests UserUniqueContentProvider through the ContentResolver. Rows are scoped to the user id held
 * in CredentialStore, and inserts notify observers registered on the base CONTENT_URI. Sort orders
 * reach SQLite unchanged, and a failed update on a full database reaches a ContentQueryHandler's
 * listener. Recorder captures the last callback with its token, cookie, bulk count and looper,
 * waitFor idles the main looper until a callback has fired, and closeDatabase resets the database
 * after each test.
 */
package com.quaravex.android.app.music.database.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.cache.database.DatabaseHelper;
import app.cache.database.DatabaseReset;
import app.cache.database.tables.DownloadStatus;
import app.credential.CredentialStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserUniqueContentProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Builds a track row keyed by walletId as _id, with articleId walletId + 1000; for example,
     * track(1, ...) gives articleId 1001. A null localFile is stored as NULL.
     */
    public static ContentValues track(long walletId, String title, DownloadStatus state, String localFile) {
        ContentValues values = new ContentValues();
        values.put("_id", walletId);
        values.put("articleId", walletId + 1000);
        values.put("type", "track");
        values.put("title", title);
        values.put("thumbnailUrl", "");
        values.put("state", state.toString());
        values.put("localfileUri", localFile);
        return values;
    }

    /**
     * Queries WALLET_CONTENT_URI with no selection, so only the provider's own user scoping limits
     * the rows; sortOrder is passed through as given.
     */
    private List<String> titles(String sortOrder) {
        List<String> titles = new ArrayList<>();
        try (Cursor cursor = resolver.query(UserUniqueContentProvider.WALLET_CONTENT_URI, null, null, null, sortOrder)) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            }
        }
        return titles;
    }

    /** Records the last callback of a query handler. */
    private static class Recorder implements ContentCallbacks.ContentCallbackListener {
        /**
         * An array so waitFor can poll the same flag that the callback sets.
         */
        final boolean[] done = {false};
        Looper looper;
        int token;
        /**
         * Stays -1 unless onBulkInsertComplete reports a row count.
         */
        int count = -1;
        Object cookie;

        private void record(int token, Object cookie) {
            // The thread's looper is recorded to show which thread the callback ran on.
            this.looper = Looper.myLooper();
            this.token = token;
            this.cookie = cookie;
            done[0] = true;
        }

        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            record(token, cookie);
        }

        public void onInsertComplete(int token, Object cookie, Uri uri) {
            record(token, cookie);
        }

        public void onBulkInsertComplete(int token, Object cookie, int result) {
            count = result;
            record(token, cookie);
        }

        public void onDatabaseFull(int token, Object cookie) {
            record(token, cookie);
        }

        public void onOperationComplete(int token, Object cookie, int result, Object data) {
            record(token, cookie);
        }
    }

    private static void waitFor(boolean[] flag) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. On timeout it returns without failing, and the
        // assertions that follow then fail on the unset fields.
        for (int i = 0; i < 500 && !flag[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @After
    public void closeDatabase() throws Exception {
        DatabaseReset.reset();
    }

    @Test
    public void keepsEachUsersRowsApartAndNotifiesObserversOfTheBaseUri() throws Exception {
        final List<Uri> changes = new ArrayList<>();
        resolver.registerContentObserver(UserUniqueContentProvider.CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        Recorder recorder = new Recorder();
        ContentQueryHandler handler = new ContentResolverQueryHandler(resolver);
        handler.setListener(recorder);

        CredentialStore.setUserId(context, "alice");
        // The bulk insert runs through the handler, and its completion returns as
        // onBulkInsertComplete with the inserted count.
        handler.startBulkInsert(context, 1, null, UserUniqueContentProvider.DOWNLOAD_TRACKS_URI, new ContentValues[]{
                track(1, "Alice one", DownloadStatus.NEW, null), track(2, "Alice two", DownloadStatus.NEW, null)});
        waitFor(recorder.done);
        // The callback must arrive on the main looper, not on the thread that ran the insert.
        assertEquals(Looper.getMainLooper(), recorder.looper);
        assertEquals(2, recorder.count);
        // The insert went to DOWNLOAD_TRACKS_URI, but the observer on CONTENT_URI must be told
        // with CONTENT_URI itself.
        assertTrue(changes.contains(UserUniqueContentProvider.CONTENT_URI));

        // After the user switch, only the new user's row is visible, and an update of the first
        // user's _id 1 matches nothing and returns 0.
        CredentialStore.setUserId(context, "bob");
        resolver.insert(UserUniqueContentProvider.CONTENT_URI, track(3, "Bob one", DownloadStatus.NEW, null));
        assertEquals(List.of("Bob one"), titles(null));
        ContentValues done1 = new ContentValues();
        done1.put("state", DownloadStatus.DONE.toString());
        assertEquals(0, resolver.update(UserUniqueContentProvider.CONTENT_URI, done1, "_id = ?", new String[]{"1"}));

        CredentialStore.setUserId(context, "alice");
        // Switching back shows the first user's two rows, untouched by the other user's update.
        assertEquals(List.of("Alice two", "Alice one"), titles("_id DESC"));
        // The sort order goes to SQLite as given, LIMIT included.
        assertEquals(List.of("Alice one"), titles("_id ASC LIMIT 1"));
    }

    @Test
    public void aFullDatabaseIsReportedWithTheSelectionThatFailed() throws Exception {
        resolver.insert(UserUniqueContentProvider.CONTENT_URI, track(5, "Short", DownloadStatus.NEW, null));
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Caps the file at its current page count times page size, so any growth fails.
        db.setMaximumSize(db.getPageSize() * DatabaseUtils.longForQuery(db, "PRAGMA page_count", null));
        ContentValues longTitle = new ContentValues();
        // A title of 1 << 20 characters, 1,048,576 in all, cannot fit in the capped file, so the
        // update fails with a full-database error.
        longTitle.put("title", new String(new char[1 << 20]).replace('\0', 'x'));
        Recorder recorder = new Recorder();
        ContentQueryHandler handler = new ContentResolverQueryHandler(resolver);
        handler.setListener(recorder);

        handler.startUpdate(context, 2, null, UserUniqueContentProvider.CONTENT_URI, longTitle, "_id = ?", new String[]{"5"});
        waitFor(recorder.done);

        // The listener receives token -1 instead of the 2 passed to startUpdate, and its cookie is
        // a QueryResult carrying the failed update's selection and arguments.
        assertEquals(-1, recorder.token);
        ContentQueries.QueryResult result = (ContentQueries.QueryResult) recorder.cookie;
        assertEquals("_id = ?", result.selection);
        assertEquals(List.of("5"), List.of(result.selectionArgs));
    }
}
