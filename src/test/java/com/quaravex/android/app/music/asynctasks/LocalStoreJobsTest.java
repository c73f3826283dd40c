/*
 * Runs a DownloadTask on its own, without the app's screens or DownloadService, against a stub
 * server started before and stopped after each test on port 8089. The task is pointed at a remote
 * path the server does not know, the result is caught through the listener, and the status must be
 * ERROR_OTHER.
 */
package com.quaravex.android.app.music.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The track download's error path that the wallet jobs do not take: a file the server does not know. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreJobsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The request URL below is built from getBaseUrl, so it follows this server rather than
        // repeating the port.
        server = StubServer.start(8089);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s, idling the main looper each round so callbacks posted to the main
        // thread are delivered; sleeping 5 ms gives the task's worker thread time to progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checked once more after the loop, so a timeout fails with this message rather than
        // silently.
        assertTrue("not done within 10 s", condition.getAsBoolean());
    }

    @Test
    public void downloadTaskReportsAnUnknownFile() throws Exception {
        DownloadRequest request = new DownloadRequest();
        // The local file is created empty; only the remote path differs from a normal download.
        request.setLocalFileUri(File.createTempFile("track", ".wav").getPath());
        request.setRemoteFileUri(server.getBaseUrl() + "/media/download/expired.wav");
        // A one-element array lets the anonymous listener store the result, since a captured local
        // must be effectively final.
        final DownloadResult[] result = {null};
        new DownloadTask(7, new DownloadTask.DownloadTaskListener() {
            public void onDownloadProgress(long trackId, int percent) {
            }

            public void onDownloadComplete(long trackId, DownloadResult downloadResult) {
                result[0] = downloadResult;
            }

            public void onDownloadCanceled(long trackId) {
            }

            public void acquireWakeLock(long trackId) {
            }
        }).execute(request);
        // Only onDownloadComplete sets the result; progress, cancel and wake-lock calls are
        // ignored.
        await(() -> result[0] != null);
        assertEquals(DownloadResultStatus.ERROR_OTHER, result[0].getStatus());
    }
}
