package com.quaravex.android.app.music.asynctasks;

import static com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProviderTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.cache.database.DatabaseReset;
import app.cache.database.tables.DownloadStatus;
import app.credential.CredentialStore;
import app.music.presenters.AuthService;
import app.music.presenters.WalletPresenter;
import app.network.callback.ResultListener;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import stubserver.StubServer;

/** Jobs on the local store: wallet sync, cleanup, track download, file migration and the app report. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track paths are cut to 127 characters; a device's /storage/emulated/0 is that short.
        ShadowEnvironment.setExternalStoragePublicDirectory(Files.createTempDirectory("sd"));
        server = StubServer.start(8089);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        DatabaseReset.reset();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("not done within 10 s", condition.getAsBoolean());
    }

    private String localFileOf(long walletId) {
        try (Cursor cursor = resolver.query(UserUniqueContentProvider.CONTENT_URI, null, "_id = ?",
                new String[]{String.valueOf(walletId)}, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("localfileUri"));
        }
    }

    private static ResultListener listener(final boolean[] done) {
        return new ResultListener() {
            public void onSuccess(int resultCode, Bundle resultData, String tag) {
                done[0] = true;
            }

            public void onFailure(int resultCode, Bundle resultData, String tag) {
            }
        };
    }

    private int rowCount() {
        try (Cursor cursor = resolver.query(UserUniqueContentProvider.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void walletSyncStoresTheSignedInUsersItemsUnderTheirUuid() throws Exception {
        Request signIn = new Request.Builder().url(server.getBaseUrl() + "/signin").post(new FormBody.Builder()
                .add("msisdn", "491550001234").add("password", "orchard42")
                .add("redirect", server.getRedirectPrefix()).build()).build();
        String refreshToken;
        try (Response response = new OkHttpClient.Builder().followRedirects(false).build().newCall(signIn).execute()) {
            refreshToken = HttpUrl.get(response.header("Location")).queryParameter("refreshToken");
        }
        final boolean[] loggedIn = {false};
        new AuthService().loginWithRefreshToken("491550001234", refreshToken, listener(loggedIn));
        await(() -> loggedIn[0]);
        assertEquals("5f0c2a8e-1d3b-4c7a-9e21-0b6d4f8a7c13", CredentialStore.getUserId(context, null));

        new WalletPresenter().loadAllWalletItems(listener(new boolean[1]), false);
        // Four wallet items, three album and four audiobook tracks.
        await(() -> rowCount() == 11 && MmmsApplication.getInstance().getSessionManager().getPrimaryTrack(3001) != null);
        assertEquals(9001, MmmsApplication.getInstance().getSessionManager().getPrimaryTrack(3001).getWalletId());
        CredentialStore.setUserId(context, "someone else");
        assertEquals(0, rowCount());
    }

    @Test
    public void cleanupTurnsDoneTracksWhoseFileIsGoneBackToNew() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File kept = File.createTempFile("kept", ".mp3");
        resolver.insert(UserUniqueContentProvider.CONTENT_URI, track(1, "Gone", DownloadStatus.DONE, "/nowhere/gone.mp3"));
        resolver.insert(UserUniqueContentProvider.CONTENT_URI, track(2, "Kept", DownloadStatus.DONE, kept.getPath()));

        CleanupTrackDownloadedStateTask task = new CleanupTrackDownloadedStateTask(activity);
        task.execute();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        try (Cursor cursor = resolver.query(UserUniqueContentProvider.CONTENT_URI, null, null, null, "_id ASC")) {
            cursor.moveToNext();
            assertEquals(DownloadStatus.NEW.toString(), cursor.getString(cursor.getColumnIndex("state")));
            assertNull(cursor.getString(cursor.getColumnIndex("localfileUri")));
            cursor.moveToNext();
            assertEquals(DownloadStatus.DONE.toString(), cursor.getString(cursor.getColumnIndex("state")));
        }
        assertEquals(kept.getPath(), localFileOf(2));
    }

    @Test
    public void downloadTaskFetchesTheTrackIntoArtistAlbumFolder() throws Exception {
        DownloadRequest request = new DownloadRequest();
        request.setTrackId(7);
        request.setRemoteFileUri(server.getBaseUrl() + "/media/preview/3001.wav");
        request.setAlbumArtist("Nova Lindqvist");
        request.setAlbumTitle("Glass Harbour");
        request.setTrackNumber(1);
        request.setTitle("Glass Harbour");
        List<Integer> progress = new ArrayList<>();
        DownloadResult result = download(request, progress);

        assertEquals(DownloadResultStatus.OK, result.getStatus());
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        assertEquals(new File(music, "Nova Lindqvist/Glass Harbour/01 Glass Harbour.wav"), result.getFile());
        assertEquals(44 + 22050 * 2, result.getFile().length());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void downloadTaskReportsAnUnknownFileAndUnmountedStorage() throws Exception {
        DownloadRequest request = new DownloadRequest();
        request.setLocalFileUri(File.createTempFile("track", ".wav").getPath());
        request.setRemoteFileUri(server.getBaseUrl() + "/media/download/expired.wav");
        assertEquals(DownloadResultStatus.ERROR_OTHER, download(request, new ArrayList<>()).getStatus());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(DownloadResultStatus.ERROR_EXTERNAL_STORAGE_NOT_WRITABLE, download(request, new ArrayList<>()).getStatus());
    }

    private static DownloadResult download(DownloadRequest request, final List<Integer> progress) throws Exception {
        final DownloadResult[] result = {null};
        new DownloadTask(7, new DownloadTask.DownloadTaskListener() {
            public void onDownloadProgress(long trackId, int percent) {
                progress.add(percent);
            }

            public void onDownloadComplete(long trackId, DownloadResult downloadResult) {
                result[0] = downloadResult;
            }

            public void onDownloadCanceled(long trackId) {
            }

            public void acquireWakeLock(long trackId) {
            }
        }).execute(request);
        await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void migrationMovesATrackFileIntoItsArtistAlbumFolder() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File old = new File(music, "old/3001.mp3");
        old.getParentFile().mkdirs();
        new FileOutputStream(old).close();
        resolver.insert(UserUniqueContentProvider.CONTENT_URI, track(9, "Glass Harbour", DownloadStatus.DONE, old.getPath()));
        long articleId = 3001;
        android.content.ContentValues article = new android.content.ContentValues();
        article.put("articleId", articleId);
        resolver.update(UserUniqueContentProvider.CONTENT_URI, article, "_id = ?", new String[]{"9"});

        final Integer[] errors = {null};
        MigrateMusicFilesTask.MigrationListener listener = new MigrateMusicFilesTask.MigrationListener() {
            public void onProgress(int progress) {
            }

            public void onComplete(Integer count) {
                errors[0] = count;
            }

            public void onMigrationCancelled() {
            }
        };
        MigrationManager.getInstance().addListener(listener);
        try {
            assertTrue(MigrationManager.getInstance().startMigration(context, new MigrationItem(articleId, old.getPath())));
            await(() -> errors[0] != null);
        } finally {
            MigrationManager.getInstance().removeListener(listener);
        }

        File moved = new File(music, "Nova Lindqvist/Glass Harbour/01 Glass Harbour.mp3");
        assertEquals(Integer.valueOf(0), errors[0]);
        assertTrue(moved.exists());
        assertFalse(old.exists());
        assertEquals(moved.getPath(), localFileOf(9));
    }

    @Test
    public void appInfoReportArrivesOnceAndIsRemembered() throws Exception {
        SendAppInfoTask task = new SendAppInfoTask(context);
        task.execute();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals(1, server.getAppInfoReports().size());
        assertTrue(server.getAppInfoReports().get(0).contains("\"versionCode\":1609228"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("appReportingCompleted", false));
    }
}
