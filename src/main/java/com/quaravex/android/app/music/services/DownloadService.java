/*
 * Downloads purchased tracks one at a time, driven by rows under
 * UserUniqueContentProvider.CONTENT_URI. Start intents and messenger messages queue a track
 * (insert it, or set its state to IN_PROGRESS), pause it or resume it. Every change under that uri
 * fires the content observer, which starts a chain unless one is already running: query the
 * lowest-_id IN_PROGRESS row, reuse its delivery url if it was fetched within
 * REMOTE_FILE_URI_TIMEOUT or request a fresh one from TrackService, then run a DownloadTask. The
 * task's progress, completion and cancel callbacks update the notification, the row, the
 * downloaded-tracks cache, messenger clients and analytics. The downloadInProgress flag, guarded
 * by lock, keeps a second chain from starting until the current one clears it.
 */
package com.quaravex.android.app.music.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.network.callback.DownloadCallback;
import app.music.presenters.TrackService;
import app.cache.database.tables.DownloadStatus;
import app.config.constants.AppConstants;
import app.common.StringUtils;
import app.log.AppLogger;
import app.util.media.MediaHelper;
import app.util.text.TextUtil;
import app.tracking.AnalyticsTracker;

import com.quaravex.android.app.music.activities.ErrorDialogActivity;
import com.quaravex.android.app.music.activities.WalletActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.asynctasks.DownloadRequest;
import com.quaravex.android.app.music.asynctasks.DownloadResult;
import com.quaravex.android.app.music.asynctasks.DownloadResultStatus;
import com.quaravex.android.app.music.asynctasks.DownloadTask;
import com.quaravex.android.app.music.database.contentprovider.ContentCallbacks;
import com.quaravex.android.app.music.database.contentprovider.ContentQueries;
import com.quaravex.android.app.music.database.contentprovider.ContentQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.ContentResolverQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import de.o2.android.app.music.R;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DownloadService extends AbstractMessengerService implements ContentCallbacks.ContentCallbackListener,
                                                                         DownloadTask.DownloadTaskListener {
    /**
     * Guards the check-and-set of downloadInProgress in tryMarkInProgress and clearInProgress.
     */
    private final Object lock = new Object();
    /**
     * Created lazily in acquireWakeLock and released in onDownloadComplete, onDownloadCanceled or
     * onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * "artist - title" of the current download, set in startDownload and reused as the title of
     * the result notifications; it stays null until the first download starts.
     */
    private String notificationText;
    /**
     * Holds the most recently started task; pauseDownload cancels it only when its track id
     * matches the paused wallet id.
     */
    private DownloadTask downloadTask;
    private ContentQueryHandler databaseOperator;
    /**
     * Model from the last start intent; trackDeliveryEvent attaches its id, artist and title to
     * every analytics event, whichever track the event concerns.
     */
    private TrackViewModel track;

    /**
     * Tells whether a download is in progress or not
     */
    private boolean downloadInProgress;

    /**
     * Its Handler uses the looper of the thread that creates the service. This service's own
     * inserts and updates also trigger it, which is how finishing one row leads on to the next
     * IN_PROGRESS row.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onChange(boolean selfChange) {
            // The one-argument callback is forwarded with a null uri; the uri is ignored anyway.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {

            // Just start the download process if the content has changed
            startDownloadProcess();
        }

    };

    /**
     * Atomically changes the state of the flag, whether a download is in progress or not and returns whether it
     * was possible to change the state.
     *
     * @return true if the state has changed, false if the state was already set and therefore it could not be set again
     */
    private boolean tryMarkInProgress() {
        // Reading and setting the flag inside one synchronized block means two observer callbacks
        // arriving together cannot both start a chain. Only the call that moves the flag from
        // false to true gets true.
        synchronized (this.lock) {
            if (!this.downloadInProgress) {
                this.setInProgress(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Atomically changes the state of the flag to false, indicating no download is in progress anymore. If the
     * flag was not set, a message will be logged.
     */
    private void clearInProgress() {
        synchronized (this.lock) {
            if (!this.downloadInProgress) {
                // A second clear in one chain is harmless and only logs a warning.
                AppLogger.warnRes(R.string.downloadService_isTrackDownloadInProgressUnsetTryNotSet);
            } else {
                this.setInProgress(false);
            }
        }
    }

    /**
     * Sets the flag that tells whether a download is in progress or not
     *
     * @param isInProgress the new state of the flag
     */
    @SuppressWarnings("WeakerAccess")
    public void setInProgress(boolean isInProgress) {
        // This setter takes no lock itself; inside this class it is only reached from code already
        // holding lock.
        AppLogger.debugFormatted(R.string.downloadService_isTrackDownloadInProgressReset, isInProgress);
        this.downloadInProgress = isInProgress;
    }

    /**
     * Sets the row to PAUSED so queryNextTrack no longer selects it, then updates the cache.
     * Notification id 0 is the single id that all of this service's notifications use.
     */
    private void pauseDownload(long walletId) {
        this.notificationManager.cancel(0);
        final ContentValues values = new ContentValues();
        values.put("state", String.valueOf(DownloadStatus.PAUSED));
        this.databaseOperator.startUpdate(
            this,
            0,
            null,
            UserUniqueContentProvider.CONTENT_URI,
            values,
            "_id = ?",
            new String[]{String.valueOf(walletId)});

        // Cancel the Asynctask
        if (downloadTask != null && downloadTask.getTrackId() == walletId) {
            // A running task is cancelled only if it belongs to the paused track, so pausing a
            // queued track leaves the current download running.
            downloadTask.cancel(false);
        }

        // Notify about the changed status
        MmmsApplication.getInstance().getDownloadedTracksCache().updateState(walletId, DownloadStatus.PAUSED);
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public void onFailure(int resultCode, Bundle resultData, String callbackTag) {
        // Only results tagged with DownloadCallback.TAG, the delivery-url requests, are handled;
        // other tags are ignored.
        if (DownloadCallback.TAG.equals(callbackTag)) {
            this.handleDeliveryUrlFailure(resultCode, resultData);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // build notification internal
        this.notificationBuilder = StringUtils.createNotificationBuilder(this);

        // Tapping the download notification opens WalletActivity, reusing the instance if it is
        // already on top.
        final Intent notificationIntent = new Intent(this.getApplicationContext(), WalletActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent intent =
            PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        this.notificationBuilder.setContentTitle(this.getResources().getString(R.string.download));
        this.notificationBuilder.setContentText(
            this.getResources().getString(R.string.notification_download_in_progress));
        // Devices below Lollipop get the launcher icon as the small icon, later ones the material
        // notification icon.
        int icon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.mipmap.material_notification_icon;
        this.notificationBuilder.setSmallIcon(icon);
        this.notificationBuilder.setContentIntent(intent);
        this.notificationBuilder.setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.notification_color_tint));

        // Passing true also reports changes to uris below CONTENT_URI, so any row change restarts
        // the chain check.
        this.getContentResolver().registerContentObserver(UserUniqueContentProvider.CONTENT_URI, true, this.contentObserver);

        // Create class to looks up provider asynchronously.
        this.databaseOperator = new ContentResolverQueryHandler(this.getContentResolver());
        // Results of the asynchronous queries, inserts and updates come back to this service's
        // ContentCallbackListener methods.
        this.databaseOperator.setListener(this);
    }

    @Override
    public void onDestroy() {
        // The observer is unregistered first, so the cancel and cleanup below cannot start another
        // chain on a dying service.
        this.getContentResolver().unregisterContentObserver(this.contentObserver);
        this.notificationManager.cancel(0);

        // Covers a download still running at teardown; the wake lock is released here because no
        // completion callback will do it.
        if (this.downloadTask != null) {
            this.downloadTask.cancel(false);
        }
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service receives a null intent; nothing is queued in that case.
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }

        // The "model" extra also replaces this.track, which later analytics events read.
        this.track = intent.getParcelableExtra("model");

        if (this.track == null) {
            return START_STICKY_COMPATIBILITY;
        }
        final long walletId = this.track.getWalletId();

        // 403 pauses, 402 resumes an existing row by setting it back to IN_PROGRESS, and 401
        // queues a new track. Any other value, including the missing-extra default 0, changes
        // nothing. The extra key must match the sender exactly as written.
        switch (intent.getIntExtra("donwloadTrackState", 0)) {
            case 403:
                this.pauseDownload(walletId);
                break;
            case 402:
                this.markInProgress(walletId);
                break;
            case 401:
                this.queueTrack(this.track);
                break;
            default:
                break;
        }

        return START_STICKY;
    }

    @Override
    public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
        // Tokens route each query result: 1 answers queryTrack, 2 answers queryNextTrack and 3
        // answers checkRecentDownload. A null cursor ends that step without calling any handler.
        try  {
            if (cursor != null) {
                switch (token) {
                    case 1:
                        this.onTrackQueried(cursor, cookie);
                        break;
                    case 2:
                        this.onNextTrackQueried(cursor);
                        break;
                    case 3:
                        this.onRemoteFileChecked(cursor, cookie);
                        break;
                    default:
                        break;
                }
            }
        } finally {
            // The cursor is always closed here, so the handlers must read everything they need
            // before returning and must not keep it.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void onBulkInsertComplete(final int token, final Object cookie, final int updateCount) {
        // Nothing to do here
    }

    @Override
    public void onOperationComplete(final int token, final Object cookie, final int result, final Object data) {
        // Nothing to do here
    }

    @Override
    public void onInsertComplete(final int token, final Object cookie, final Uri uri) {
        // Nothing to do here
    }

    @Override
    public void dispatchMessage(final Message msg) {
        // Messages 1 and 0 register and unregister reply messengers for progress updates. Messages
        // 2 and 3 carry a Long wallet id in obj; any other type there throws ClassCastException.
        switch (msg.what) {
            case 1:
                this.addClient(msg.replyTo);
                break;
            case 0:
                this.removeClient(msg.replyTo);
                break;
            case 3:
                // A null obj also throws, with NullPointerException, when unboxed to long.
                this.pauseDownload((Long)msg.obj);
                break;
            case 2:
                this.markInProgress((Long)msg.obj);
                break;
            default:
                break;
        }
    }

    private void onTrackQueried(final Cursor cursor, final Object cookie) {
        // The cookie is the TrackViewModel that queryTrack passed in. An existing row is re-queued
        // by setting it to IN_PROGRESS; a missing row is inserted already IN_PROGRESS. Either
        // write triggers the observer.
        final TrackViewModel queriedTrack = (TrackViewModel) cookie;
        if (cursor.moveToFirst()) {
            this.markInProgress(queriedTrack.getWalletId());
        } else {
            this.insertTrack(queriedTrack);
        }
    }

    private void queryTrack(final TrackViewModel newTrack) {
        // Only _id is projected because the handler only checks whether a row exists.
        this.databaseOperator.startQuery(
            this,
            1,
            newTrack,
            UserUniqueContentProvider.CONTENT_URI,
            new String[]{"_id"},
            "_id = ?",
            new String[]{Long.toString(newTrack.getWalletId())},
            null);
    }

    private void insertTrack(final TrackViewModel newTrack) {
        final ContentValues values = this.buildTrackValues(newTrack);
        // The insert's completion callback is empty; the observer, not this call, starts the
        // download.
        this.databaseOperator.startInsert(this, 1, null, UserUniqueContentProvider.CONTENT_URI, values);
    }

    private void queueTrack(final TrackViewModel newTrack) {
        // Queuing is a two-step asynchronous operation: this query, then onTrackQueried decides
        // between update and insert.
        this.queryTrack(newTrack);
    }

    private void markInProgress(final long walletId) {
        final ContentValues values = new ContentValues();
        // The cache is updated right away, without waiting for the asynchronous update to finish,
        // so listeners see IN_PROGRESS before the row does.
        values.put("state", String.valueOf(DownloadStatus.IN_PROGRESS));
        this.databaseOperator.startUpdate(
            this,
            1,
            null,
            UserUniqueContentProvider.CONTENT_URI,
            values,
            "_id = ?",
            new String[]{String.valueOf(walletId)});

        MmmsApplication.getInstance().getDownloadedTracksCache().updateState(walletId, DownloadStatus.IN_PROGRESS);

    }

    private void markFailed(final long walletId) {
        // The flag is cleared before the FAILED write, so the change notification from that write
        // can start the next queued row.
        this.clearInProgress();

        final ContentValues values = new ContentValues();
        values.put("state", String.valueOf(DownloadStatus.FAILED));
        this.updateTrackRow(walletId, values);
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public void onSuccess(int resultCode, Bundle resultData, String callbackTag) {
        if (DownloadCallback.TAG.equals(callbackTag)) {
            this.handleDeliveryUrlSuccess(resultCode, resultData);
        }
    }

    @Override
    public void onDownloadCanceled(long trackId) {
        AppLogger.infoFormatted(R.string.downloadService_trackDownloadCanceled, trackId);
        // A cancelled task never reaches onDownloadComplete, so its wake lock is released here.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        this.clearInProgress();
    }

    /**
     * Builds a new row keyed by the wallet id, with state IN_PROGRESS so queryNextTrack selects it
     * and purchaseDate set to the current epoch milliseconds.
     */
    private ContentValues buildTrackValues(final TrackViewModel track) {
        final ContentValues values = new ContentValues();
        values.put("_id", track.getWalletId());
        values.put("articleId", track.getId());
        values.put("artist", track.getArtistName());
        values.put("state", String.valueOf(DownloadStatus.IN_PROGRESS));
        values.put("title", track.getTitle());
        values.put("thumbnailUrl", track.getImageUrl());
        values.put("purchaseDate", new Date().getTime());
        values.put("type", track.getSingleType().toString());
        return values;
    }

    private void startDownloadProcess() {
        AppLogger.debugRes(R.string.downloadService_initiateDownloadProcess);

        // A false result means a chain is already running; the row that triggered this call will
        // be picked up after that chain clears the flag and a later change fires the observer.
        if (!this.tryMarkInProgress()) {
            AppLogger.debugRes(R.string.downloadService_initiateDownloadProcessAlreadyInProgress);
            return;
        }

        this.queryNextTrack();
    }

    /**
     * downloadRequest may be null. In that case no row is updated and no download is started.
     */
    private void handleDeliveryUrlSuccess(final int resultCode, final Bundle resultData) {
        // The request is read before the result code is checked; any code other than RESULT_OK
        // leaves the row, the flag and the download untouched.
        final DownloadRequest downloadRequest = resultData.getParcelable("downloadRequest");
        if (resultCode == Activity.RESULT_OK) {
            final String remoteFileUrl = resultData.getString("deliveryUrl");
            if (downloadRequest != null) {
                AppLogger.debugFormatted(R.string.downloadService_deliveryUrlRequestSucceeded,
                    downloadRequest.getTrackId(), downloadRequest.getCollectionId(), remoteFileUrl);
            }

            final ContentValues values = new ContentValues();
            values.put("remotefileUri", remoteFileUrl);
            // The start time is stored so checkRecentDownload can reuse this url while it is still
            // within AppConstants.REMOTE_FILE_URI_TIMEOUT.
            values.put("downloadStartDate", String.valueOf(System.currentTimeMillis()));

            if (downloadRequest != null) {
                // The row write is asynchronous; the download starts with the new url without
                // waiting for the write to finish.
                updateTrackRow(downloadRequest.getTrackId(), values);
                this.withRemoteUri(downloadRequest, remoteFileUrl);
                this.startDownload(downloadRequest);
            }

            // This event is tracked even when the request is missing and nothing was downloaded.
            this.trackDeliveryEvent(R.string.deliveryResult_urlToTheArticleReturned);
        }
    }

    private void requestDeliveryUrl(final DownloadRequest request) {
        AppLogger.debugFormatted(R.string.downloadService_deliveryUrlRequesting, request.getTrackId(),
            request.getCollectionId());
        final TrackService trackService = new TrackService();
        // This service is passed as the callback; tagged results come back through onSuccess or
        // onFailure.
        trackService.loadDownloadUrl(request, this);
    }

    private void handleDeliveryUrlFailure(final int resultCode, final Bundle resultData) {
        final DownloadRequest downloadRequest = resultData.getParcelable("downloadRequest");
        // Only RESULT_CANCELED is handled; any other failure code does nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (downloadRequest != null) {
                AppLogger.errorFormatted(R.string.downloadService_deliveryUrlRequestFailed,
                    downloadRequest.getTrackId(), downloadRequest.getCollectionId());
            }

            // getInt returns 0 for a missing errorReason, which falls into the default branch, so
            // no analytics event is sent.
            switch (resultData.getInt("errorReason")) {
                case 402:
                    this.trackDeliveryEvent(R.string.deliveryResult_articleHasNoMoreValidLicense);
                    break;
                case 403:
                    this.trackDeliveryEvent(R.string.deliveryResult_userNotLoggedIn);
                    break;
                case 404:
                    this.trackDeliveryEvent(R.string.deliveryResult_noArticleExistsForTheSpecifiedId);
                    break;
                default:
                    break;
            }

            if (downloadRequest != null) {
                // markFailed clears the flag and writes FAILED to the row; the cache is updated
                // separately right after.
                this.markFailed(downloadRequest.getTrackId());
                MmmsApplication.getInstance().getDownloadedTracksCache().updateState(downloadRequest.getTrackId(), DownloadStatus.FAILED);
            }

            final Intent openActivityIntent = new Intent(this, ErrorDialogActivity.class);
            openActivityIntent.putExtra("errorMsgId", R.string.dialogMessage_download_failed_other);
            // NEW_TASK is required when a Service context starts an activity.
            openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(openActivityIntent);
        }
    }

    private void startDownload(final DownloadRequest request) {
        AppLogger.debugFormatted(R.string.downloadService_downloadingTrack, request.getTrackId());
        // start downloading
        this.downloadTask = new DownloadTask(request.getTrackId(), this);
        this.downloadTask.execute(request);

        // The builder is only changed here; the notification first appears on the next
        // onDownloadProgress call, which posts it.
        this.notificationText = (request.getArtist() + " - " + request.getTitle());
        this.notificationBuilder.setContentTitle(this.notificationText);
        this.notificationBuilder.setContentText(
            this.getResources().getString(R.string.notification_download_in_progress));
    }

    private void updateTrackRow(long walletId, ContentValues values) {
        // All row updates share this form, matching the row by _id = walletId.
        this.databaseOperator.startUpdate(
            this,
            2,
            null,
            UserUniqueContentProvider.CONTENT_URI,
            values,
            "_id = ?",
            new String[]{String.valueOf(walletId)});
    }

    @Override
    public void onDatabaseFull(int token, Object cookie) {
        // Only reports with token -1 and a QueryResult cookie are handled; anything else is
        // ignored.
        if (token == -1 && cookie instanceof ContentQueries.QueryResult) {
            final ContentQueries.QueryResult result = (ContentQueries.QueryResult)(cookie);
            final String keys = result.selection;
            final List<String> values = Arrays.asList(result.selectionArgs);

            if (keys != null && values != null) {
                // The wallet id is found by position: the index of the word "_id" in the selection
                // is used as the index into the selection arguments. If splitWords yields ["_id",
                // "=", "?"] for "_id = ?", index 0 picks the first argument.
                final List<String> keyList = StringUtils.splitWords(keys);

                String trackId = null;

                if (keyList != null && keyList.size() > 0 && values.size() > 0) {
                    for (int i = 0; i < keyList.size(); i++) {
                        final String key = keyList.get(i);
                        if ("_id".equals(key)) {
                            trackId = values.get(i);

                            break;
                        }
                    }
                }

                if (trackId != null) {
                    // Long.valueOf throws NumberFormatException on a non-numeric id.
                    MmmsApplication.getInstance().getDownloadedTracksCache().updateState(Long.valueOf(trackId), DownloadStatus.FAILED);
                }
            }
            // The event, the notification, the flag clear and the error dialog happen whether or
            // not a track id was found.
            this.trackDeliveryEvent(R.string.deliveryResult_DatabaseOrDiskFullError);

            this.notificationBuilder.setContentTitle(this.notificationText);
            this.notificationBuilder.setContentText(this.getString(R.string.database_disk_full_exception));
            // Zero values remove the progress bar from the notification.
            this.notificationBuilder.setProgress(0, 0, false);
            this.notificationBuilder.setAutoCancel(true);
            this.notificationManager.notify(0, this.notificationBuilder.build());
            this.clearInProgress();

            final Intent openActivityIntent = new Intent(this, ErrorDialogActivity.class);
            openActivityIntent.putExtra("errorMsgId", R.string.database_disk_full_exception);
            openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(openActivityIntent);
        }
    }

    @Override
    public void onDownloadProgress(long trackId, int progressValue) {
        final Bundle bundle = new Bundle();
        // Clients get message 0 with the track id and progress; the notification bar uses a
        // maximum of 100, so progressValue is shown as a percentage.
        bundle.putLong("_id", trackId);
        bundle.putInt("progress", progressValue);

        this.sendToClients(0, bundle);
        MmmsApplication.getInstance().getDownloadedTracksCache().updateProgress(trackId, DownloadStatus.IN_PROGRESS, progressValue);
        this.notificationBuilder.setProgress(100, progressValue, false);
        this.notificationManager.notify(0, this.notificationBuilder.build());
    }

    @Override
    public void onDownloadComplete(final long trackId, final DownloadResult downloadResult) {
        // The wake lock is released first, for both success and failure.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        if (downloadResult.getStatus() != DownloadResultStatus.OK) {
            // Each status picks a notification text, a dialog text and an analytics event; every
            // status other than the two storage errors shares the generic texts.
            int notificationStringId = 0;
            int dialogStringId = 0;
            switch (downloadResult.getStatus()) {
                case ERROR_EXTERNAL_STORAGE_NOT_WRITABLE:
                    notificationStringId = R.string.notification_download_failed_external_storage_not_writable;
                    dialogStringId = R.string.dialogMessage_download_failed_external_storage_not_writable;
                    this.trackDeliveryEvent(R.string.deliveryResult_ExternalStorageNotWritableError);
                    break;
                case ERROR_NOT_ENOUGH_STORAGE_SPACE:
                    notificationStringId = R.string.notification_download_failed_not_enough_storage_space;
                    dialogStringId = R.string.dialogMessage_download_failed_not_enough_storage_space;
                    this.trackDeliveryEvent(R.string.deliveryResult_NotEnoughStorageSpaceError);
                    break;
                default:
                    notificationStringId = R.string.notification_download_failed_other;
                    dialogStringId = R.string.dialogMessage_download_failed_other;
                    this.trackDeliveryEvent(R.string.deliveryResult_unkownErrorOccuredDuringDownloadingWalletITem);
                    break;
            }

            this.notificationBuilder.setContentTitle(this.notificationText);
            this.notificationBuilder.setContentText(this.getString(notificationStringId));
            this.notificationBuilder.setProgress(0, 0, false);
            this.notificationBuilder.setAutoCancel(true);
            this.notificationManager.notify(0, this.notificationBuilder.build());
            // The flag is cleared before the row update below, so the change notification from
            // that write can start the next IN_PROGRESS row.
            this.clearInProgress();

            final ContentValues values = new ContentValues();
            // Clearing the urls and zeroing downloadStartDate keeps checkRecentDownload from
            // reusing this url. Setting FAILED keeps queryNextTrack from selecting the row again.
            values.put("localfileUri", "");
            values.put("state", DownloadStatus.FAILED.toString());
            values.put("remotefileUri", "");
            values.put("downloadStartDate", String.valueOf(0));
            this.updateTrackRow(trackId, values);

            MmmsApplication.getInstance().getDownloadedTracksCache().updateState(trackId, DownloadStatus.FAILED);

            final Intent openActivityIntent = new Intent(this, ErrorDialogActivity.class);
            openActivityIntent.putExtra("errorMsgId", dialogStringId);
            openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(openActivityIntent);
        } else {
            this.notificationBuilder.setContentTitle(this.notificationText);
            this.notificationBuilder.setContentText(this.getString(R.string.notification_file_downloaded));
            this.notificationBuilder.setProgress(0, 0, false);
            this.notificationBuilder.setAutoCancel(true);
            this.notificationManager.notify(0, this.notificationBuilder.build());
            // Cleared before the row update for the same reason as in the failure branch: the
            // update's change notification moves on to the next queued row.
            this.clearInProgress();

            final ContentValues values = new ContentValues();
            values.put("localfileUri", downloadResult.getFile().getAbsolutePath());
            values.put("state", DownloadStatus.DONE.toString());
            // A stored delivery url is no longer needed once the file is local, so it is removed
            // and the start date reset.
            values.put("remotefileUri", "");
            values.put("downloadStartDate", String.valueOf(0));
            this.updateTrackRow(trackId, values);

            MediaHelper.scanMediaFile(this, downloadResult.getFile());

            final Toast toast = Toast.makeText(this, R.string.toast_file_downloaded, Toast.LENGTH_SHORT);
            toast.show();

            MmmsApplication.getInstance().getDownloadedTracksCache().updateTrack(trackId, DownloadStatus.DONE, downloadResult.getFile().getAbsolutePath());
            this.trackDeliveryEvent(R.string.deliveryResult_walletItemHasBeenDownloaded);
        }
    }

    @Override
    public void acquireWakeLock(final long trackId) {
        final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (this.wakeLock == null) {
            // The lock is created once and reused; it is partial, so the CPU keeps running while
            // the screen may turn off.
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DownloadService.class.getName());
        }

        // Acquire the wake lock if it is not held yet
        if (this.wakeLock != null && !wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    private void queryNextTrack() {
        AppLogger.debugRes(R.string.downloadService_nextTrackToDownloadQuerying);
        // Selects the oldest queued row. The LIMIT is carried in the sort-order string, so only
        // the first row by _id comes back when the provider places that string in its ORDER BY.
        this.databaseOperator.startQuery(
            this,
            2,
            null,
            UserUniqueContentProvider.CONTENT_URI,
            null,
            "state = ?",
            new String[]{DownloadStatus.IN_PROGRESS.toString()},
            "_id ASC LIMIT 1");
    }

    private void onNextTrackQueried(final Cursor cursor) {
        // An empty result clears the flag and ends the chain; it stays idle until the next change
        // under CONTENT_URI.
        if (!cursor.moveToFirst()) {
            AppLogger.debugRes(R.string.downloadService_nextTrackToDownloadQueriedNoTracks);
            this.clearInProgress();
        } else {
            final long trackId = cursor.getLong(cursor.getColumnIndex("_id"));
            final long articleId = cursor.getLong(cursor.getColumnIndex("articleId"));
            final int localFileUriIndex = cursor.getColumnIndexOrThrow("localfileUri");
            String localFileUri = null;
            // A null localfileUri column stays null on the request instead of becoming an empty
            // string.
            if (!cursor.isNull(localFileUriIndex)) {
                localFileUri = cursor.getString(localFileUriIndex);
            }
            final String albumArtist = cursor.getString(cursor.getColumnIndexOrThrow("albumArtist"));
            final String albumTitle = cursor.getString(cursor.getColumnIndexOrThrow("albumTitle"));
            final String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
            final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            final int trackNumber = cursor.getInt(cursor.getColumnIndexOrThrow("trackNumber"));
            final long collectionId = cursor.getLong(cursor.getColumnIndexOrThrow("collectionId"));

            AppLogger.debugFormatted(R.string.downloadService_nextTrackToDownloadQueriedGotTrack, trackId, articleId);

            final DownloadRequest request = new DownloadRequest();
            request.setTrackId(trackId);
            request.setArticleId(articleId);
            request.setLocalFileUri(localFileUri);
            request.setTitle(title);
            request.setTrackNumber(trackNumber);
            request.setCollectionId(collectionId);


            // Empty album fields fall back to the track's own values, e.g. a row with no
            // albumTitle and the title "Song" gets the album title "Song".
            if (TextUtil.isEmpty(albumTitle)) {
                request.setAlbumTitle(title);
            } else {
                request.setAlbumTitle(albumTitle);
            }

            if (TextUtil.isEmpty(albumArtist)) {
                request.setAlbumArtist(artist);
            } else {
                request.setAlbumArtist(albumArtist);
            }


            request.setArtist(artist);

            this.checkRecentDownload(request);
        }
    }

    private void checkRecentDownload(final DownloadRequest downloadRequest) {
        AppLogger.debugRes(R.string.downloadService_nextTrackToDownloadQuerying);

        // A stored url is reused only if it was fetched after this cutoff; with now = 1,000,000 ms
        // and a timeout of 300,000 ms, downloadStartDate must exceed 700,000.
        final long validRemoteFileUriTime = System.currentTimeMillis() - AppConstants.REMOTE_FILE_URI_TIMEOUT;
        this.databaseOperator.startQuery(
            this,
            3,
            downloadRequest,
            UserUniqueContentProvider.CONTENT_URI,
            null,
            "downloadStartDate > ? AND _id = ? ",
            new String[]{String.valueOf(validRemoteFileUriTime), Long.toString(downloadRequest.getTrackId())},
            "_id ASC LIMIT 1");
    }

    private void onRemoteFileChecked(final Cursor cursor, final Object cookie) {
        final DownloadRequest downloadRequest = (DownloadRequest)cookie;

        // With no matching row, or a null or empty remotefileUri, a fresh delivery url is
        // requested with the refresh flag set. The isNull test runs first, so getString is never
        // called on a null column.
        if (!cursor.moveToFirst() || cursor.isNull(cursor.getColumnIndex("remotefileUri"))
            || cursor.getString(cursor.getColumnIndex("remotefileUri")).length() <= 0) {
            AppLogger.debugFormatted(R.string.downloadService_hasValidRemoteFileUriQueriedGotTracks, downloadRequest.getTrackId());
            downloadRequest.setRefreshDeliveryUrl(true);
            this.requestDeliveryUrl(downloadRequest);
        } else {
            // Still valid remote file uri
            final String remoteFileUri = cursor.getString(cursor.getColumnIndex("remotefileUri"));
            AppLogger.debugRes(R.string.downloadService_hasValidRemoteFileUriQueriedNoTracks);
            // Reuses the stored url and starts the download without a network request.
            this.withRemoteUri(downloadRequest, remoteFileUri);
            this.startDownload(downloadRequest);
        }
    }

    private DownloadRequest withRemoteUri(DownloadRequest downloadRequest, String remoteFileUri) {
        // Changes the given request in place and returns that same object.
        downloadRequest.setRemoteFileUri(remoteFileUri);
        return downloadRequest;
    }

    private void trackDeliveryEvent(final int messageResource) {
        // Every event is labelled "Event Delivery" with the resolved message string. The AI, AA
        // and AN fields are added only when an intent has already set this.track.
        Bundle bundle = AnalyticsTracker.getInstance(this).createEventBundle(
                "Event Delivery",
                this.getString(messageResource));

        if (this.track != null) {
            bundle.putLong("AI", this.track.getId());
            bundle.putString("AA", this.track.getArtistName());
            bundle.putString("AN", this.track.getTitle());
        }
        AnalyticsTracker.getInstance(this).trackEvent(bundle);
    }

}
