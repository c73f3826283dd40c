package com.quaravex.android.app.music.asynctasks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.music.presenters.MusicService;
import app.log.AppLogger;
import app.network.callback.AlbumDetailsCallback;
import app.network.callback.ResultListener;
import app.network.callback.TrackDetailsCallback;
import app.util.storage.StorageUtil;

import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;
import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.models.view.MmmsTrackInfo;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import de.o2.android.app.music.R;

import java.io.File;

/**
 * An asynctask for migrating files from old download path to new one. Needs to query track song
 * details (title) from the server. When migration can't be finished successfully, return the
 * number of tracks where it failed. Between downloading the track and album info a notify/wait
 * cycle (free of active waiting) was implemented. Supports canceling.<br>
 * <br> - Parameters are {@link MigrationItem}s holding the articleId and the file path <br> -
 * Progress is reported in percent <br>
 *
 */
public class MigrateMusicFilesTask extends AsyncTask<MigrationItem, Integer, Integer> implements ResultListener {

	/**
	 * Callbacks run on the UI thread via AsyncTask's onProgressUpdate, onPostExecute and
	 * onCancelled.
	 */
	public interface MigrationListener {
		public void onProgress(int progress);
		public void onComplete(Integer errors);
        public void onMigrationCancelled();
	}

	private MusicService musicService;

	private boolean failed;
	private MigrationListener listener;
	private Context context;
	private MmmsTrackInfo trackInfo;
	/**
	 * Monitor for the wait/notify handoff between the worker thread and the network callbacks.
	 */
	private final Object lock = new Object();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public MigrateMusicFilesTask(Context context, MigrationListener listener) {
		this.context = context;
		this.listener = listener;
		musicService = new MusicService();
	}

	@Override
	public void onFailure(int resultCode, Bundle resultData, String callbackTag) {
		if (TrackDetailsCallback.TAG.equals(callbackTag)) {
			onTrackInfoFailed(resultCode, resultData);
		} else if (AlbumDetailsCallback.TAG.equals(callbackTag)) {
			onAlbumInfoFailed(resultCode, resultData);
		}
	}

	@Override
	public void onSuccess(int resultCode, Bundle resultData, String callbackTag) {
		if (TrackDetailsCallback.TAG.equals(callbackTag)) {
			onTrackInfoLoaded(resultCode, resultData);
		} else if (AlbumDetailsCallback.TAG.equals(callbackTag)) {
			onAlbumInfoLoaded(resultCode, resultData);
		}
	}

	@Override
	protected Integer doInBackground(MigrationItem... migrationItems) {
		// With no items, reports 100 percent at once and returns zero errors, which also avoids
		// dividing by zero below.
		if (migrationItems.length == 0) {
			publishProgress(100);
			return 0;
		}
		int errors = 0;
		int processed = 0;
		for (MigrationItem migrationItem : migrationItems) {
			if (isCancelled()) {
				break;
			}

			long articleId = migrationItem.getArticleId();
			String oldFile = migrationItem.getFilePath();

			// Per-item state is reset before each request, because the callbacks write into these
			// shared fields.
			trackInfo = new MmmsTrackInfo();
			failed = false;
			// The substring drops the leading separator; a path without one yields the whole path,
			// because lastIndexOf returns -1.
			String origFileName = oldFile.substring(oldFile.lastIndexOf(File.separator) + 1);
			trackInfo.setOriginalFileName(origFileName);

			try {
				// download tracks details and wait; the request is started under the lock, so
				// its callback cannot notify before this thread waits. A callback that never
				// notifies leaves it waiting forever.
				synchronized (lock) {
					downloadTrackInfo(articleId);
					waitForCallback();
				}

				if (failed) {
					errors++;
					continue;
				}
				File from = new File(oldFile);
				// Counts as an error when the old file is missing or not writable, so it cannot be
				// moved.
				if (!from.exists() || !from.canWrite()) {
					errors++;
					continue;
				}


				String newFilePath = trackInfo.calculateLocalFilePath();
				File to = new File(newFilePath);

				// make sure directory exists
				StorageUtil.ensureDirectoryExists(to.getParentFile());

				// renameTo does not copy, so this fails when source and target are on different
				// file systems and counts as an error.
				boolean result = from.renameTo(to);
				if (!result) {
					errors++;
					continue;
				}

				// restore URI to DB
				ContentValues cv = new ContentValues();
				cv.put("localfileUri", newFilePath);
				String[] where = new String[]{String.valueOf(articleId)};

				// Updates every track row with this article id, so all rows with this article id
				// get the new path.
				context.getContentResolver().update(UserUniqueContentProvider.TRACKS_CONTENT_URI, cv, "articleId = ?", where);
			} catch (InterruptedException ie) {
				errors++;
				AppLogger.errorFormattedThrowable(R.string.migrateMusicFilesTask_doInBackground_interruptedException, ie, articleId,
						ie.getMessage());
			} catch (Exception ie) {
				errors++;
				AppLogger.errorFormattedThrowable(R.string.migrateMusicFilesTask_doInBackground_exception, ie, articleId,
						ie.getMessage());
			}

			// Progress also advances for failed items, so the percentage counts items processed,
			// not items migrated.
			processed++;
			publishProgress(processed * 100 / migrationItems.length);
		}
		return errors;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		listener.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Integer errors) {
		super.onPostExecute(errors);
		listener.onComplete(errors);
	}

	@Override
	protected void onCancelled(Integer errors) {
        // Called instead of onPostExecute once the task is cancelled; the error count is not
        // forwarded.
        listener.onMigrationCancelled();
	}

	private void onAlbumInfoFailed(int resultCode, Bundle resultData) {
		AppLogger.errorRes(R.string.migrateMusicFilesTask_queryAlbumInfoFailed);
		failed = true;
		notifyWaiter();
	}

	private void onAlbumInfoLoaded(int resultCode, Bundle resultData) {
		// A non-OK result counts as a failed query, so the worker is woken either way.
		if (resultCode == Activity.RESULT_OK) {
			AlbumViewModel albumViewModel = resultData.getParcelable("albumInfo");

			AppLogger.debugFormatted(R.string.migrateMusicFilesTask_queryAlbumInfoSuccessful, albumViewModel.getId());

			trackInfo.setAlbumTitle(albumViewModel.getTitle());
			trackInfo.setArtistName(albumViewModel.getArtistName());
			notifyWaiter();
		} else {
			onAlbumInfoFailed(resultCode, resultData);
		}
	}

	private void onTrackInfoFailed(int resultCode, Bundle resultData) {
		AppLogger.errorRes(R.string.migrateMusicFilesTask_queryTrackInfoFailed);
		failed = true;
		notifyWaiter();
	}

	/**
	 * A non-OK result or a null model counts as a failed query, which wakes the worker.
	 */
	private void onTrackInfoLoaded(int resultCode, Bundle resultData) {
		if (resultCode == Activity.RESULT_OK) {
			TrackViewModel trackViewModel = resultData.getParcelable("trackInfo");
			if (trackViewModel != null) {
				AppLogger.debugFormatted(R.string.migrateMusicFilesTask_queryTrackInfoSuccessful, trackViewModel.getWalletId(),
						trackViewModel.getId());

				trackInfo.setTrackNumber(trackViewModel.getTrackNumber());
				trackInfo.setTrackTitle(trackViewModel.getTitle());

				// download album information and wait as well
				if (trackViewModel.getAlbumId() != 0) {
					downloadAlbumInfo(trackViewModel.getAlbumId(), trackViewModel.getSingleType().equals(SingleType.AUDIO_BOOK));
				} else {
					// if there is no album id, store title and artist name from track
					trackInfo.setAlbumTitle(trackViewModel.getAlbumTitle());
					trackInfo.setArtistName(trackViewModel.getArtistName());
					notifyWaiter();
				}

			} else {
				onTrackInfoFailed(resultCode, resultData);
			}
		} else {
			onTrackInfoFailed(resultCode, resultData);
		}
	}

	/**
	 * The requests are started on the main thread: their callbacks need a Looper, which the
	 * worker thread has not, and report back on the main thread.
	 */
	private void downloadAlbumInfo(final long albumId, final boolean isAudiobook) {
		AppLogger.debugFormatted(R.string.migrateMusicFilesTask_downloadingAlbumInfo, albumId);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				musicService.loadAlbumOrAudiobook(MigrateMusicFilesTask.this, albumId, isAudiobook);
			}
		});
	}

	private void downloadTrackInfo(final long articleId) {
		AppLogger.debugFormatted(R.string.migrateMusicFilesTask_downloadingTrackInfo, articleId);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				musicService.loadTrackDetails(articleId, MigrateMusicFilesTask.this);
			}
		});
	}

	/**
	 * notify wakes a single waiter; only the worker thread waits on this lock.
	 */
	private void notifyWaiter() {
		synchronized (lock) {
			lock.notify();
		}
	}

	private void waitForCallback() throws InterruptedException {
		synchronized (lock) {
			lock.wait();
		}
	}

}
