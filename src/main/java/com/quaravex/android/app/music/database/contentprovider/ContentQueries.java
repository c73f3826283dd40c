package com.quaravex.android.app.music.database.contentprovider;

/**
 * Values handed to the listeners of a {@link ContentQueryHandler}.
 */
public final class ContentQueries {

    private ContentQueries() {
    }

    /**
     * The selection of an operation that failed because the database was full. Inserts have no
     * selection, so selection is null and selectionArgs empty for them.
     */
    public static class QueryResult {
        public String selection;
        public String[] selectionArgs;

        public QueryResult(String selection, String[] selectionArgs) {
            this.selection = selection;
            // Never null, so listeners can read selectionArgs.length without a null check.
            this.selectionArgs = selectionArgs != null ? selectionArgs : new String[0];
        }
    }
}
