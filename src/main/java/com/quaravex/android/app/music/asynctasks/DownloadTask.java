/*
 * A caller builds the task with the track's id and a listener and runs it with one
 * DownloadRequest. onPreExecute asks the listener for a wake lock. doInBackground checks storage,
 * opens the connection, checks the status and free space, then streams the body into the target
 * file while publishing percent steps. A normal run ends in onPostExecute with OK or an error
 * status; after cancel the platform calls onCancelled instead, so the listener hears
 * onDownloadCanceled and not the result.
 */
package com.quaravex.android.app.music.asynctasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import app.log.AppLogger;
import app.util.storage.StorageUtil;
import app.util.text.TextUtil;

import com.quaravex.android.app.music.models.view.MmmsTrackInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one bought track from its delivery url into the music folder
 * (Music/artist/album/NN title.ext, or the file of an earlier download) and reports progress in
 * percent and a {@link DownloadResult} to its listener on the main thread.
 */
public class DownloadTask extends AsyncTask<DownloadRequest, Integer, DownloadResult> {

    /**
     * Callbacks of a track download; all but acquireWakeLock carry the track's wallet id.
     */
    public interface DownloadTaskListener {
        void onDownloadProgress(long trackId, int percent);
        void onDownloadComplete(long trackId, DownloadResult result);
        void onDownloadCanceled(long trackId);
        void acquireWakeLock(long trackId);
    }

    private final long trackId;
    private final DownloadTaskListener listener;

    public DownloadTask(long trackId, DownloadTaskListener listener) {
        this.trackId = trackId;
        this.listener = listener;
    }

    public long getTrackId() {
        return trackId;
    }

    @Override
    protected void onPreExecute() {
        listener.acquireWakeLock(trackId);
    }

    @Override
    protected DownloadResult doInBackground(DownloadRequest... requests) {
        final DownloadRequest request = requests[0];
        // Checked before any network traffic, so an unmounted card fails at once.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new DownloadResult(DownloadResultStatus.ERROR_EXTERNAL_STORAGE_NOT_WRITABLE, null);
        }

        File target = null;
        HttpURLConnection connection = null;
        try {
            // The path is built inside the try, so a failure there is logged and reported as
            // ERROR_OTHER while target is still null.
            target = new File(targetPath(request));
            connection = (HttpURLConnection) new URL(request.getRemoteFileUri()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(120000);
            final int status = connection.getResponseCode();
            // Any status but 200, such as 404 or 206, ends here before the file is opened.
            if (status != HttpURLConnection.HTTP_OK) {
                AppLogger.error("Track download answered " + status + ": " + request.getRemoteFileUri());
                return new DownloadResult(DownloadResultStatus.ERROR_OTHER, null);
            }

            final File directory = target.getParentFile();
            // The directory must exist before getUsableSpace is called: for a missing path it
            // returns 0, and every download with a known length would then fail the space check.
            StorageUtil.ensureDirectoryExists(directory);
            final long length = connection.getContentLength();
            // An unknown length is -1 and never exceeds the free space, so such downloads pass
            // this check.
            if (length > directory.getUsableSpace()) {
                return new DownloadResult(DownloadResultStatus.ERROR_NOT_ENOUGH_STORAGE_SPACE, null);
            }

            final byte[] buffer = new byte[8192];
            long total = 0;
            // Starting at -1 makes the first computed percent, even 0, get published.
            int lastPercent = -1;
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(target)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so after cancel at most one more read happens,
                    // and the partial file is deleted after the loop.
                    if (isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    total += count;
                    // Without a Content-Length no progress can be told.
                    if (length > 0) {
                        // The product is formed in long, so large files do not overflow; for
                        // example, 4096 of 16384 bytes gives 25. Publishing only when the value
                        // changes limits updates to about 101 per file.
                        final int percent = (int) (total * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publishProgress(percent);
                        }
                    }
                }
            }
            if (isCancelled()) {
                target.delete();
                return new DownloadResult(DownloadResultStatus.CANCELLED, null);
            }
            return new DownloadResult(DownloadResultStatus.OK, target);
        } catch (IOException | RuntimeException e) {
            AppLogger.errorThrowable("Track download failed: " + request.getRemoteFileUri(), e);
            // Removes the partly written file once a path exists.
            if (target != null) {
                target.delete();
            }
            return new DownloadResult(DownloadResultStatus.ERROR_OTHER, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The file of an earlier download is reused; otherwise the path is built from the album
     * artist, the album, the track number and title, with the extension of the delivery url.
     */
    private String targetPath(DownloadRequest request) {
        if (!TextUtil.isEmpty(request.getLocalFileUri())) {
            return request.getLocalFileUri();
        }
        String fileName = Uri.parse(request.getRemoteFileUri()).getLastPathSegment();
        // A url like .../files/abc.flac yields abc.flac; a segment without a dot, or no segment,
        // falls back to track.mp3.
        if (fileName == null || !fileName.contains(".")) {
            fileName = "track.mp3";
        }
        final MmmsTrackInfo trackInfo = new MmmsTrackInfo();
        trackInfo.setOriginalFileName(fileName);
        trackInfo.setArtistName(request.getAlbumArtist());
        trackInfo.setAlbumTitle(request.getAlbumTitle());
        trackInfo.setTrackNumber(request.getTrackNumber());
        trackInfo.setTrackTitle(request.getTitle());
        return trackInfo.calculateLocalFilePath();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onDownloadProgress(trackId, values[0]);
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onDownloadComplete(trackId, result);
    }

    @Override
    protected void onCancelled(DownloadResult result) {
        // The partial result is not passed on; the listener only learns that the track was
        // canceled.
        listener.onDownloadCanceled(trackId);
    }
}
