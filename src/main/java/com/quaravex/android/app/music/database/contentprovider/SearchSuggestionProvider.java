package com.quaravex.android.app.music.database.contentprovider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import app.log.AppLogger;
import app.music.presenters.MusicService;

import com.quaravex.android.app.music.communication.response.SearchSuggestionResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The search view's suggestions (res/xml/searchable.xml): the server's suggestions for the typed
 * prefix, the label as first line and the artist as second. The suggestion itself, as JSON, is
 * the intent's extra data, which SearchResultsActivity reads to open its item. The search view
 * queries on a background thread, so the request runs synchronously.
 */
public class SearchSuggestionProvider extends ContentProvider {

    /**
     * The order must match the row arrays built in query.
     */
    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};

    @Override
    public boolean onCreate() {
        // Nothing to set up, because every query builds its own MatrixCursor.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // The typed text arrives as the first selection argument. If it is missing or blank, an
        // empty cursor is returned and no request is made.
        String term = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
        if (term == null || term.trim().isEmpty()) {
            return cursor;
        }
        try {
            // The term is trimmed before sending, so " abc" and "abc" make the same request.
            ArrayList<SearchSuggestionResponse> suggestions = new MusicService().searchSuggestions(term.trim());
            if (suggestions != null) {
                for (int i = 0; i < suggestions.size(); i++) {
                    SearchSuggestionResponse suggestion = suggestions.get(i);
                    // The list position serves as _ID, so ids are unique only within this cursor.
                    cursor.addRow(new Object[]{i, suggestion.getLabel(), suggestion.getArtistName(), suggestion.toGson()});
                }
            }
        } catch (IOException e) {
            // Only IOException is caught; the cursor is returned with whatever rows were already
            // added.
            AppLogger.errorThrowable("SearchSuggestionProvider", e);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type the search framework expects for suggestion rows.
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
