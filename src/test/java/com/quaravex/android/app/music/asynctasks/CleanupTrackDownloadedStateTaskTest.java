package com.quaravex.android.app.music.asynctasks;

import static com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProviderTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import app.cache.database.tables.DownloadStatus;

import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CleanupTrackDownloadedStateTaskTest {

    @Test
    public void turnsDoneTracksWhoseFileIsGoneBackToNew() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        File kept = File.createTempFile("kept", ".mp3");
        resolver.insert(UserUniqueContentProvider.CONTENT_URI, track(1, "Gone", DownloadStatus.DONE, "/nowhere/gone.mp3"));
        resolver.insert(UserUniqueContentProvider.CONTENT_URI, track(2, "Kept", DownloadStatus.DONE, kept.getPath()));

        CleanupTrackDownloadedStateTask task = new CleanupTrackDownloadedStateTask(activity);
        task.execute();
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        try (Cursor cursor = resolver.query(UserUniqueContentProvider.CONTENT_URI, null, null, null, "_id ASC")) {
            cursor.moveToNext();
            assertEquals(DownloadStatus.NEW.toString(), cursor.getString(cursor.getColumnIndex("state")));
            assertNull(cursor.getString(cursor.getColumnIndex("localfileUri")));
            cursor.moveToNext();
            assertEquals(DownloadStatus.DONE.toString(), cursor.getString(cursor.getColumnIndex("state")));
            assertEquals(kept.getPath(), cursor.getString(cursor.getColumnIndex("localfileUri")));
        }
    }
}
