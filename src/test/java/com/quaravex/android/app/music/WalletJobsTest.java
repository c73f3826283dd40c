/*
 * Drives the wallet and download features end to end. Each test signs in from the launcher with
 * AppDriver and waits until the user-unique content provider holds the eleven synced rows. It then
 * either writes rows directly or clicks through WalletActivity, AlbumDetailsActivity,
 * TrackListAdapter and NetworkErrorActivity. It checks the provider, the downloaded-tracks cache,
 * notifications, media scanner paths and started intents. setUp gives each test a new server,
 * mounted storage in a temp directory and a single DownloadService bound for its intent, and run
 * forwards started-service intents to that same instance.
 */
package com.quaravex.android.app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.database.DatabaseReset;
import app.config.constants.AppConstants;
import app.cache.database.tables.DownloadStatus;

import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ErrorDialogActivity;
import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.NetworkErrorActivity;
import com.quaravex.android.app.music.activities.WalletActivity;
import com.quaravex.android.app.music.adapters.recycler.adapters.linear.TrackListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.services.DownloadService;

import de.o2.android.app.music.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.StubServer;

import sun.misc.Unsafe;

/** Wallet and download jobs, driven through the app's screens and DownloadService against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    private StubServer server;
    /**
     * Read when the test instance is created, before any test switches it, so tearDown can write
     * the start value back.
     */
    private final boolean hierarchical = AppConstants.WALLET_HIERARCHICAL;
    private AppDriver driver;
    /**
     * Created once in setUp; bindService and every forwarded start command reach this one object,
     * so queue state set with setInProgress is seen by both.
     */
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        // Downloads use up licences on the server: each test starts from the data file.
        server = AppDriver.startServer();
        // Downloads need mounted storage; one test later unmounts it to reach the not-writable
        // error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track paths are cut to 127 characters; a device's /storage/emulated/0 is that short.
        ShadowEnvironment.setExternalStoragePublicDirectory(Files.createTempDirectory("sd"));
        driver = new AppDriver();
        // The host's part for DownloadService: one instance that binds and receives the start commands.
        Intent intent = new Intent(driver.app, DownloadService.class);
        // The service is built and created here, and its binder is registered for this exact
        // intent, so the app's bindService receives it.
        service = Robolectric.buildService(DownloadService.class, intent).create().get();
        shadowOf(driver.app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(driver.app, DownloadService.class), service.onBind(intent));
    }

    @After
    public void tearDown() throws Exception {
        // Restored in @After, so the next test starts flat even when a test that switched to
        // hierarchical mode failed partway.
        setHierarchical(hierarchical);
        // Null after offlineStartOpensTheWalletFromTheLocalStore, which stops the server itself.
        if (server != null) {
            server.stop();
        }
        DatabaseReset.reset();
    }

    /** is_wallet_hierarchical as the app read it at its start, switched for one test. */
    private static void setHierarchical(boolean value) throws Exception {
        // WALLET_HIERARCHICAL is looked up as a public static field; its value is written at the
        // field's static base and offset through sun.misc.Unsafe rather than through Field.set.
        Field field = AppConstants.class.getField("WALLET_HIERARCHICAL");
        // theUnsafe is the JDK's private singleton field of Unsafe, read reflectively with access
        // enabled.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        unsafe.putBoolean(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
    }

    /** runUntil, also handing the services the app started to DownloadService. */
    private boolean run(Predicate<AppDriver> done) throws Exception {
        // Before each check of the condition, every queued started-service intent is drained.
        // Those aimed at DownloadService go to the bound instance with flags 0 and start id 1, and
        // the others are dropped. The condition therefore sees the effect of commands the app
        // issued since the last step.
        return driver.runUntil(d -> {
            Intent started;
            while ((started = shadowOf(d.app).getNextStartedService()) != null) {
                if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            return done.test(d);
        });
    }

    /**
     * Waits for rows(null) to reach 11, the whole synced wallet, so the sync has finished rather
     * than merely started.
     */
    private void signInAndSync() throws Exception {
        driver.start(driver.launcherIntent());
        // Four wallet items, three album and four audiobook tracks.
        assertTrue("wallet not synced", run(d -> d.top() instanceof MainActivity && rows(null) == 11));
    }

    /**
     * With a null state the query has no selection and counts every row; otherwise it counts rows
     * whose state column equals the given string.
     */
    private int rows(String state) {
        try (Cursor cursor = driver.app.getContentResolver().query(UserUniqueContentProvider.CONTENT_URI, null,
                state == null ? null : "state = ?", state == null ? null : new String[]{state}, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Reads one column of the row with that _id as a string, or null when no such row exists; an
     * unknown column name throws through getColumnIndexOrThrow.
     */
    private String column(long walletId, String column) {
        try (Cursor cursor = driver.app.getContentResolver().query(UserUniqueContentProvider.CONTENT_URI, null, "_id = ?",
                new String[]{String.valueOf(walletId)}, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }

    private boolean state(long walletId, DownloadStatus status) {
        // Compares with the enum's toString, the same form setRow stores; a missing row gives null
        // and so false.
        return status.toString().equals(column(walletId, "state"));
    }

    /**
     * Writes state and file path straight into the provider without the download service; a null
     * localFile is stored as NULL, and callers idle afterwards so open lists can catch up.
     */
    private void setRow(long walletId, String state, String localFile) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("localfileUri", localFile);
        driver.app.getContentResolver().update(UserUniqueContentProvider.CONTENT_URI, values, "_id = ?",
                new String[]{String.valueOf(walletId)});
    }

    private WalletActivity openWallet() throws Exception {
        WalletActivity wallet = (WalletActivity) driver.start(new Intent(driver.app, WalletActivity.class));
        // The list fills after the activity starts, so this waits for at least one adapter item
        // before returning.
        assertTrue(run(d -> list(wallet).getAdapter().getItemCount() > 0));
        return wallet;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    /**
     * Overload for a pager page's view, where the list is not found through an Activity.
     */
    private static RecyclerView list(View view) {
        return view.findViewById(R.id.list);
    }

    /** The shown row with the title, scrolled into view. */
    private View row(Activity activity, String title) throws Exception {
        // Walks adapter positions one by one, scrolling each into view and idling 100 ms so
        // RecyclerView lays it out, then scans the attached children by title. It returns null
        // when no row has the title, which the filter test uses to show a row is hidden.
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            driver.idle(100);
            for (int c = 0; c < list.getChildCount(); c++) {
                View child = list.getChildAt(c);
                if (title.equals(((TextView) child.findViewById(R.id.title)).getText().toString())) {
                    return child;
                }
            }
        }
        return null;
    }

    private String stateIcon(Activity activity, String title) throws Exception {
        TextView icon = row(activity, title).findViewById(R.id.stateIcon);
        // Returns the icon text when visible and the literal "gone" otherwise, so "" means a
        // visible but empty icon; a licence count reads as a number followed by x, such as "0x"
        // for the row whose remainingLicenses is "0".
        return icon.getVisibility() == View.VISIBLE ? icon.getText().toString() : "gone";
    }

    /**
     * Fills only what the adapter handlers use: wallet row id, article id and the TRACK type. For
     * example, track(9001, 3001) is the row whose primary track is 3001.
     */
    private static TrackViewModel track(long walletId, long articleId) {
        TrackViewModel track = new TrackViewModel();
        track.setWalletId(walletId);
        track.setId(articleId);
        track.setSingleType(SingleType.TRACK);
        return track;
    }

    @Test
    public void walletSyncAfterLoginFillsTheLocalStore() throws Exception {
        signInAndSync();
        // Row 9001 is the cache's primary entry for article 3001, so the sync fed both the
        // provider and the in-memory cache.
        assertEquals(9001, MmmsApplication.getInstance().getDownloadedTracksCache().getPrimaryTrack(3001).getWalletId());
        assertEquals("Glass Harbour", column(9001, "title"));
        assertEquals("0", column(9002, "remainingLicenses"));
    }

    @Test
    public void flatWalletShowsMsisdnStatesLicencesAndFiltersDownloaded() throws Exception {
        signInAndSync();
        File file = File.createTempFile("track", ".wav");
        // The file must exist, because a DONE row whose file is missing is turned back to NEW by
        // the only-not-downloaded filter, as onlyNotDownloadedTurnsDoneRowsWithoutFileBackToNew
        // shows.
        setRow(9004, DownloadStatus.DONE.toString(), file.getPath());
        WalletActivity wallet = openWallet();

        // The header names the signed-in number.
        assertTrue(((TextView) wallet.findViewById(R.id.purchaseByTextView)).getText().toString().contains("491550001234"));
        assertEquals("2x", stateIcon(wallet, "Glass Harbour"));
        assertEquals("", stateIcon(wallet, "Low Tide"));
        View noLicence = row(wallet, "Apple Wind");
        assertEquals("gone", stateIcon(wallet, "Apple Wind"));
        // A row without licences shows either its buy action or not-available depending on its
        // price, so both are accepted before the price is cleared below.
        assertTrue(noLicence.findViewById(R.id.preBuy).getVisibility() == View.VISIBLE
                || noLicence.findViewById(R.id.notAvailable).getVisibility() == View.VISIBLE);
        // Without a price the row says not available; paused, the same row shows its actions again.
        ContentValues unpriced = new ContentValues();
        unpriced.putNull("priceString");
        driver.app.getContentResolver().update(UserUniqueContentProvider.CONTENT_URI, unpriced, "_id = ?", new String[]{"9002"});
        driver.idle(1000);
        assertEquals(View.VISIBLE, row(wallet, "Apple Wind").findViewById(R.id.notAvailable).getVisibility());
        setRow(9002, DownloadStatus.PAUSED.toString(), null);
        driver.idle(1000);
        assertEquals("0x", stateIcon(wallet, "Apple Wind"));
        assertEquals(View.GONE, row(wallet, "Apple Wind").findViewById(R.id.notAvailable).getVisibility());
        assertEquals(View.VISIBLE, row(wallet, "Apple Wind").findViewById(R.id.walletItemFunctionsCard).getVisibility());

        // Ticking the filter drops the one DONE row: 11 rows become 10, and Low Tide is no longer
        // found.
        wallet.findViewById(R.id.checkBox1).performClick();
        assertTrue(run(d -> list(wallet).getAdapter().getItemCount() == 10));
        assertEquals(null, row(wallet, "Low Tide"));
        // A change keeps the filter; unticking lists every row again.
        setRow(9005, DownloadStatus.DONE.toString(), file.getPath());
        assertTrue(run(d -> list(wallet).getAdapter().getItemCount() == 9));
        // Idling again confirms that the count stays at 9 rather than being rebuilt to the
        // unfiltered list.
        driver.idle(1000);
        assertEquals(9, list(wallet).getAdapter().getItemCount());
        wallet.findViewById(R.id.checkBox1).performClick();
        assertTrue(run(d -> list(wallet).getAdapter().getItemCount() == 11));
        // Low Tide's file still exists, so once the filter is off it is listed again with its
        // empty DONE icon.
        assertEquals("", stateIcon(wallet, "Low Tide"));
    }

    @Test
    public void tabbedWalletListsEachTypeAndKeepsRowsOnChanges() throws Exception {
        signInAndSync();
        // Switched after sync and before the activity starts, so WalletActivity is built in the
        // tabbed layout.
        setHierarchical(true);
        WalletActivity wallet = (WalletActivity) driver.start(new Intent(driver.app, WalletActivity.class).putExtra("onBackExit", true));
        assertTrue(((TextView) wallet.findViewById(R.id.msisdnTextView)).getText().toString().contains("491550001234"));
        // The expected counts are two tracks, one album and one audiobook entry; a page without a
        // view reports -1, so the wait covers pages not yet created.
        assertTrue(run(d -> tabRows(wallet, 0) == 2 && tabRows(wallet, 1) == 1 && tabRows(wallet, 2) == 1));

        // A state change must neither drop nor duplicate the row in the tracks tab.
        setRow(9001, DownloadStatus.DONE.toString(), null);
        driver.idle(1000);
        assertEquals(2, tabRows(wallet, 0));
    }

    /** Rows in the tab's list: tracks, albums, audiobooks. */
    private static int tabRows(WalletActivity wallet, int tab) {
        androidx.viewpager.widget.ViewPager pager = wallet.findViewById(R.id.pager);
        androidx.fragment.app.Fragment page = (androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, tab);
        // Returns -1 while the page has no view, so callers keep waiting instead of failing on a
        // null list.
        return page.getView() == null ? -1 : list(page.getView()).getAdapter().getItemCount();
    }

    @Test
    public void downloadFromTheWalletRowWritesTheFileAndReachesDone() throws Exception {
        signInAndSync();
        WalletActivity wallet = openWallet();
        // A row with licences starts its download through the bound DownloadService when its state
        // icon is clicked.
        row(wallet, "Glass Harbour").findViewById(R.id.stateIcon).performClick();

        assertTrue("not downloaded", run(d -> state(9001, DownloadStatus.DONE)));
        File file = new File(column(9001, "localfileUri"));
        // More than 44 bytes means the file holds data beyond a bare WAV header.
        assertTrue(file.getPath(), file.isFile() && file.length() > 44);
        assertEquals(DownloadStatus.DONE, MmmsApplication.getInstance().getDownloadedTracksCache().getPrimaryTrack(3001).getState());
        // The finished file is passed to the media scanner by its absolute path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        NotificationManager notifications = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's title joins artist and track title with " - ".
        assertEquals("Nova Lindqvist - Glass Harbour",
                String.valueOf(shadowOf(notifications).getNotification(0).extras.getCharSequence("android.title")));
    }

    /**
     * Wraps the checked exception of stateIcon so it can run inside a Predicate lambda, which
     * cannot throw checked exceptions.
     */
    private String uncheckedIcon(Activity activity, String title) {
        try {
            return stateIcon(activity, title);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void pauseAndResumeFromAListRow() throws Exception {
        signInAndSync();
        // An adapter on the current activity with an empty list is enough to call its download and
        // remove handlers directly.
        TrackListAdapter adapter = new TrackListAdapter(driver.top(), new ArrayList<>());
        // The download task is held before it reads, so the pause meets it running and holding the wake lock.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        adapter.onDownloadRequested(track(9001, 3001));
        // Waits until the held task has taken its wake lock.
        assertTrue(run(d -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld()));
        // The task given to the no-op executor never runs; from here on the normal executor runs
        // tasks, so the resumed download can finish.
        ShadowPausedAsyncTask.overrideExecutor(null);
        adapter.onRemoveRequested(track(9001, 3001));
        // Removing a row whose download is running pauses it instead of deleting it, and the wake
        // lock must be released.
        assertTrue(run(d -> state(9001, DownloadStatus.PAUSED) && !ShadowPowerManager.getLatestWakeLock().isHeld()));
        assertEquals(DownloadStatus.PAUSED, MmmsApplication.getInstance().getDownloadedTracksCache().getPrimaryTrack(3001).getState());

        // Requesting the paused row again resumes it through to DONE.
        adapter.onDownloadRequested(track(9001, 3001));
        assertTrue("not downloaded", run(d -> state(9001, DownloadStatus.DONE)));
    }

    @Test
    public void noLicenceAndUnwritableStorageEndInErrorDialogs() throws Exception {
        signInAndSync();
        TrackListAdapter adapter = new TrackListAdapter(driver.top(), new ArrayList<>());
        // Row 9002 has no licences left, so the download fails with the generic failure message
        // id.
        adapter.onDownloadRequested(track(9002, 3008));
        assertTrue(run(d -> d.top() instanceof ErrorDialogActivity));
        assertTrue(state(9002, DownloadStatus.FAILED));
        assertEquals(R.string.dialogMessage_download_failed_other, driver.top().getIntent().getIntExtra("errorMsgId", 0));

        // After storage is unmounted, the next failure carries the storage-specific message. It is
        // checked in a second wait, because the row turns FAILED before the new dialog is on top.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        adapter.onDownloadRequested(track(9001, 3001));
        assertTrue(run(d -> state(9001, DownloadStatus.FAILED)));
        assertTrue(run(d -> d.top().getIntent().getIntExtra("errorMsgId", 0)
                == R.string.dialogMessage_download_failed_external_storage_not_writable));
    }

    @Test
    public void downloadAllFromTheWalletFetchesEveryItemWithLicences() throws Exception {
        signInAndSync();
        WalletActivity wallet = openWallet();
        // Calls the click handler directly, passing the button as its view.
        wallet.onDownloadAllClicked(wallet.findViewById(R.id.downloadAllButton));
        // Every row with licences, the album and audiobook entries among them.
        assertTrue("not downloaded", run(d -> rows(DownloadStatus.DONE.toString()) == 10));
        // Ten of the eleven rows end DONE; 9002, which has no licences, is the one left out.
        assertFalse(state(9002, DownloadStatus.DONE));
        // Checked across every activity in driver.activities, not only the top one, so a dialog
        // that opened and closed still counts.
        assertFalse(driver.activities.stream().anyMatch(a -> a instanceof ErrorDialogActivity));
    }

    @Test
    public void downloadAllAndStopFromAlbumDetails() throws Exception {
        signInAndSync();
        setHierarchical(true);
        // Album 2004 holds wallet rows 9004 to 9006, and the first download-all must bring all
        // three to DONE.
        AlbumDetailsActivity album = (AlbumDetailsActivity) driver.start(AlbumDetailsActivity.createAlbumIntent(driver.app, 2004, false));
        View downloadAll = album.findViewById(R.id.downloadAllButton);
        assertTrue(run(d -> downloadAll.getVisibility() == View.VISIBLE));
        downloadAll.performClick();
        assertTrue(run(d -> state(9004, DownloadStatus.DONE) && state(9005, DownloadStatus.DONE) && state(9006, DownloadStatus.DONE)));

        // Row 9005 is reset in both the provider and the cache, so the details screen offers it
        // for download again.
        setRow(9005, DownloadStatus.NEW.toString(), null);
        MmmsApplication.getInstance().getDownloadedTracksCache().updateState(9005, DownloadStatus.NEW);
        service.setInProgress(true); // another download holds the queue
        downloadAll.performClick();
        // Because the queue is held, the second download-all leaves 9005 IN_PROGRESS instead of
        // finishing it, which gives the stop button something to pause.
        assertTrue(run(d -> state(9005, DownloadStatus.IN_PROGRESS)));
        album.findViewById(R.id.stopDownloadButton).performClick();
        assertTrue(run(d -> state(9005, DownloadStatus.PAUSED)));
    }

    @Test
    public void doneRowPlaysItsLocalFile() throws Exception {
        signInAndSync();
        File file = File.createTempFile("track", ".wav");
        // A DONE row with an existing local file plays when clicked instead of downloading.
        setRow(9001, DownloadStatus.DONE.toString(), file.getPath());
        WalletActivity wallet = openWallet();
        row(wallet, "Glass Harbour").findViewById(R.id.stateIcon).performClick();

        Intent play = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(file.getPath(), play.getData().getPath());
        assertEquals("audio/*", play.getType());
    }

    @Test
    public void offlineStartOpensTheWalletFromTheLocalStore() throws Exception {
        signInAndSync();
        // Finishing every activity and making a new driver starts the app again, while the synced
        // rows stay in the database.
        for (Activity activity : driver.activities) {
            activity.finish();
        }
        driver = new AppDriver();
        ConnectivityManager connectivity = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no server, the sign-in page cannot load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        // Nulled so tearDown does not stop the server a second time.
        server = null;
        driver.start(driver.launcherIntent());
        // The sign-in page cannot load: its error dialog leads to the offline screen.
        String error = driver.app.getString(R.string.unknown_server_error);
        // Waits for a showing AlertDialog whose texts include the unknown-server-error string.
        assertTrue(run(d -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.textsOnScreen(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).contains(error)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button leads here.
        assertTrue(run(d -> d.top() instanceof NetworkErrorActivity));
        ((NetworkErrorActivity) driver.top()).onWalletClick(null);
        // All 11 rows come from the local store, since the server is gone.
        assertTrue(run(d -> d.top() instanceof WalletActivity && list(d.top()).getAdapter().getItemCount() == 11));
        // The licence icon is built from the stored row, so it reads the same as it did online.
        assertEquals("2x", stateIcon(driver.top(), "Glass Harbour"));
    }

    @Test
    public void onlyNotDownloadedTurnsDoneRowsWithoutFileBackToNew() throws Exception {
        signInAndSync();
        // The row is DONE in the database, but its path points to no file.
        setRow(9001, DownloadStatus.DONE.toString(), "/nowhere/gone.wav");
        WalletActivity wallet = openWallet();
        wallet.findViewById(R.id.checkBox1).performClick();
        // Applying the filter resets such a row to NEW and keeps it listed, so all 11 rows stay.
        assertTrue(run(d -> state(9001, DownloadStatus.NEW) && list(wallet).getAdapter().getItemCount() == 11));
        // Back in NEW, the row shows its licence count again.
        assertEquals("2x", stateIcon(wallet, "Glass Harbour"));
    }

    @Test
    public void walletRowShowsTheProgressOfItsDownload() throws Exception {
        signInAndSync();
        // With the queue held, the service neither starts nor finishes the IN_PROGRESS row, so it
        // stays in progress.
        service.setInProgress(true); // another download holds the queue
        setRow(9001, DownloadStatus.IN_PROGRESS.toString(), null);
        WalletActivity wallet = openWallet();
        // An in-progress row's icon shows a percentage, whatever its value before any progress
        // report.
        assertTrue(run(d -> uncheckedIcon(wallet, "Glass Harbour").endsWith("%")));

        // Progress reported straight to the service reaches the row's icon as that percentage.
        service.onDownloadProgress(9001, 42);
        assertTrue(run(d -> "42%".equals(uncheckedIcon(wallet, "Glass Harbour"))));
    }
}
