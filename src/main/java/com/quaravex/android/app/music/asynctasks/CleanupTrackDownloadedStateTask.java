/*
 * Finds tracks stored with state DONE, checks each one's local file, and sets back to NEW, with a
 * cleared file uri, every track whose path is empty or whose file no longer exists. The
 * constructor shows a progress dialog at once. doInBackground runs cleanupTracks with the resolver
 * taken from the context, and onPostExecute dismisses the dialog. Each row is checked and updated
 * while the cursor stays open.
 */
package com.quaravex.android.app.music.asynctasks;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.cache.database.tables.DownloadStatus;
import app.log.AppLogger;
import app.util.text.TextUtil;

import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;

import de.o2.android.app.music.R;

import java.io.File;
import java.util.Locale;

/**
 * An asynctask to check if the downloaded tracks are really existing and update the state
 * in case they are not existing anymore.
 *
 */
public class CleanupTrackDownloadedStateTask extends AsyncTask<Void, Void, Void> {

    private final ContentResolver resolver;
    private ProgressDialog dialog;

    public CleanupTrackDownloadedStateTask(Context context) {
        // The dialog appears when the task is constructed, before execute is called, so
        // construction has to happen where UI can be shown.
        dialog = ProgressDialog.show(context, null,
            context.getString(R.string.please_wait));
        resolver = context.getContentResolver();
    }

    private Cursor queryDownloadedTracks(ContentResolver resolver) {
        // query only id, state and local filepath
        final String where = String.format(Locale.US, "%1$s = ?", "state");
        final String[] whereArgs = new String[]{DownloadStatus.DONE.toString()};
        final String[] projection = new String[]{
            "_id",
            "state",
            "localfileUri"};
        // The projection names the columns that cleanupTracks later looks up by name.
        return resolver.query(UserUniqueContentProvider.TRACKS_CONTENT_URI, projection, where, whereArgs, null);
    }


    protected Void doInBackground(Void... params) {
        cleanupTracks(resolver);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        dialog.dismiss();
        super.onPostExecute(result);
    }

    /**
     * The cursor is closed in finally, whether the loop ends or throws.
     */
    public void cleanupTracks(ContentResolver resolver) {
        Cursor downloadedTracks = queryDownloadedTracks(resolver);

        try {
            AppLogger.debugFormatted(R.string.cleanupTrackDownloadedStateTask_cleaningUpTracks, downloadedTracks.getCount());

            while (downloadedTracks.moveToNext()) {
                long trackId = downloadedTracks.getLong(downloadedTracks.getColumnIndex("_id"));
                String localFileUri = downloadedTracks.getString(downloadedTracks.getColumnIndex("localfileUri"));
                // Null means the file is present and the row keeps DONE; otherwise the row is
                // rewritten.
                String newState = resolveLocalState(localFileUri);
                if (newState != null) {
                    updateTrackState(resolver, trackId, newState);
                } else {
                    AppLogger.debugFormatted(R.string.cleanupTrackDownloadedStateTask_trackNoStateCleanup,
                        trackId, DownloadStatus.DONE.toString());
                }
            }
        } finally {
            downloadedTracks.close();
        }
    }

    /**
     * Returns NEW when the path is empty or names a missing file, else null. For example, a row
     * whose localfileUri points to a deleted file yields NEW, while an existing file yields null.
     */
    private String resolveLocalState(String localFileUri) {
        // check if we have a local path and if the file still exists
        if (TextUtil.isEmpty(localFileUri)) {
            return DownloadStatus.NEW.toString();
        } else {
            File localFile = new File(localFileUri);
            if (!localFile.exists()) {
                return DownloadStatus.NEW.toString();
            }
        }

        return null;
    }

    private void updateTrackState(ContentResolver resolver, long trackId, String newState) {
        ContentValues values = new ContentValues();
        values.put("state", newState);
        // resolveLocalState only returns NEW or null, and null never reaches here, so this branch
        // runs on every update and stores a null localfileUri.
        if (newState.equals(DownloadStatus.NEW.toString())) {
            String localfileUri = null;
            values.put("localfileUri", localfileUri);
        }
        final String where = String.format(Locale.US, "%1$s = ?", "_id");
        final String[] whereArgs = new String[]{Long.toString(trackId)};

        // update returns the number of rows changed; zero means no row matched the _id and is
        // logged as a failed cleanup.
        if (resolver.update(UserUniqueContentProvider.TRACKS_CONTENT_URI, values, where, whereArgs) > 0) {
            AppLogger.debugFormatted(R.string.cleanupTrackDownloadedStateTask_trackCleanup, trackId, newState);
        } else {
            AppLogger.debugFormatted(R.string.cleanupTrackDownloadedStateTask_trackCleanupFailed, trackId, newState);
        }
    }
}
