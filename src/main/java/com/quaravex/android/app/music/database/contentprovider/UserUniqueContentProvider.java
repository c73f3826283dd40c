package com.quaravex.android.app.music.database.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.cache.database.DatabaseHelper;
import app.cache.database.tables.TrackColumns;
import app.credential.CredentialStore;

/**
 * The bought and downloaded tracks of the signed-in user: the table "downloadedtracks" of
 * {@link DatabaseHelper}. Every row carries the id of the user it belongs to; inserts stamp the
 * current user and queries, updates and deletes see only that user's rows. The sort order is
 * passed to SQLite as given, so callers may append a LIMIT to it. Every change is announced on
 * {@link #CONTENT_URI}.
 */
public class UserUniqueContentProvider extends ContentProvider {

    /**
     * Content uris and the MIME type in getType are both built from this authority, so changing it
     * changes every uri handed out below.
     */
    public static final String AUTHORITY = "de.o2.android.app.music.database.contentprovider";

    private static final String TABLE = "downloadedtracks";

    /** The one table; the other names below address the same rows. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    /**
     * Every alias is the same Uri object, so insert, query and notifications behave the same
     * whichever name a caller uses.
     */
    public static final Uri TRACKS_URI = CONTENT_URI;
    public static final Uri TRACKS_CONTENT_URI = CONTENT_URI;
    public static final Uri DOWNLOAD_TRACKS_URI = CONTENT_URI;
    public static final Uri DOWNLOAD_TASKS_CONTENT_URI = CONTENT_URI;
    public static final Uri WALLET_CONTENT_URI = CONTENT_URI;

    /** The column default of userId, used while no user id is stored. */
    private static final String UNKNOWN_USER = "UNKNOWN";

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database is first opened through the helper when an
        // operation calls getDatabase.
        return true;
    }

    private SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    private String currentUserId() {
        return CredentialStore.getUserId(getContext(), UNKNOWN_USER);
    }

    /**
     * The caller's clause goes in parentheses so an OR inside it cannot widen the match past the
     * user filter. The user placeholder always comes last, matching the argument userSelectionArgs
     * puts last.
     */
    private static String userSelection(String selection) {
        if (selection == null || selection.trim().isEmpty()) {
            return TrackColumns.USER_ID + " = ?";
        }
        return "(" + selection + ") AND " + TrackColumns.USER_ID + " = ?";
    }

    /**
     * Null or empty args give a one-element array holding only the user id. For example {"3002"}
     * becomes {"3002", <current user id>}.
     */
    private String[] userSelectionArgs(String[] selectionArgs) {
        final int length = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] args = new String[length + 1];
        if (length > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, length);
        }
        // Read on every call, so a change of signed-in user applies to the next operation without
        // rebuilding the provider.
        args[length] = currentUserId();
        return args;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Cursor cursor = getDatabase().query(TABLE, projection, userSelection(selection),
                userSelectionArgs(selectionArgs), null, null, sortOrder);
        // The cursor watches CONTENT_URI whatever uri was queried, so every change announced by
        // this provider reaches it.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // One directory type for every uri, since all of them address the same table.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    /**
     * A row whose _id already exists is left as it is; the result is then null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final long rowId = getDatabase().insertWithOnConflict(TABLE, null, withUser(values),
                SQLiteDatabase.CONFLICT_IGNORE);
        // insertWithOnConflict returns -1 when CONFLICT_IGNORE skips the row; no change is
        // announced then.
        if (rowId == -1) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    /**
     * Inserts all rows in one transaction and announces the change once. Returns the number of new
     * rows; rows whose _id already exists are skipped.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = getDatabase();
        int inserted = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                if (db.insertWithOnConflict(TABLE, null, withUser(row), SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    inserted++;
                }
            }
            // Without this, endTransaction rolls back every row of the call, for example when an
            // exception is thrown part way through the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A call in which every row already existed announces nothing.
        if (inserted > 0) {
            notifyChange();
        }
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = getDatabase().update(TABLE, values, userSelection(selection), userSelectionArgs(selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = getDatabase().delete(TABLE, userSelection(selection), userSelectionArgs(selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /**
     * Works on a copy, so the caller's values are left unchanged. The current user always replaces
     * any userId the caller put in.
     */
    private ContentValues withUser(ContentValues values) {
        final ContentValues row = new ContentValues(values);
        row.put(TrackColumns.USER_ID, currentUserId());
        return row;
    }
}
