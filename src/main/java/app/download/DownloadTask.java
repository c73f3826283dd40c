/*
 * Downloads one URL in the background to a file, while mirroring percent progress in a cancellable
 * dialog and a notification. The file goes to a folder on external storage, or, for APK content,
 * to the app's files directory. The constructor builds the dialog and notification, and
 * onPreExecute shows both. doInBackground streams the body and pushes progress through
 * updateProgress, and onPostExecute or onCancelled tears them down. Success shows a toast and
 * hands the file to MediaHelper.installPackage, while failures show an alert. The connection is
 * kept in a field so a dialog cancel can disconnect it from another thread.
 */
package app.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.common.StringUtils;
import app.log.AppLogger;
import app.util.media.MediaHelper;

import com.quaravex.android.app.music.activities.LoginActivity;
import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadTask extends AsyncTask<String, Void, DownloadResult> implements DialogInterface.OnCancelListener {
    
    /**
     * Set in doInBackground and read by the cancel thread in onCancel. It is null until the
     * request has been opened.
     */
    private HttpURLConnection          connection;
    private ProgressDialog             progressDialog;
    private final Activity             activity;
    /**
     * Stays null unless the activity passed to the constructor implements DownloadListener, so
     * notifyListener is then a no-op.
     */
    private DownloadListener             listener;
    private Notification               notification;
    private PendingIntent              pendingIntent;
    private final NotificationManagerCompat notificationManager;
    private final NotificationCompat.Builder notificationBuilder;
    private final boolean              showNotifications;
    /**
     * Starts at -2, which no real percentage equals, so the first updateProgress(0) call always
     * updates the dialog and notification.
     */
    private int                        lastProgress = -2;
    private final MmmsApplication      application  = MmmsApplication.getInstance();
    
    /**
     * Builds the dialog and notification eagerly, so both exist before execute triggers
     * onPreExecute. showNotifications is always true here, so the notification is always built.
     */
    public DownloadTask(Activity activity) {
        this.activity = activity;
        this.showNotifications = true;
        this.notificationManager = NotificationManagerCompat.from(this.activity);
        this.notificationBuilder = StringUtils.createNotificationBuilder(this.activity);
        setupProgressDialog();
        if (this.showNotifications){
            buildNotification();
        }
        if (this.activity instanceof DownloadListener) {
            this.listener = (DownloadListener) activity;
        }
    }
    
    private void notifyListener() {
        if (listener != null) {
            listener.onDownloadStopped();
        }
    }
    
    private void buildNotification() {
        Intent notificationIntent = new Intent(activity, LoginActivity.class);
        // Both the notification tap and its action use this intent, which opens LoginActivity.
        pendingIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);
        final NotificationCompat.Builder builder = this.notificationBuilder;
        builder.setSmallIcon(R.mipmap.material_notification_icon);
        builder.setContentTitle(activity.getString(R.string.downloading));
        builder.setContentText(activity.getString(R.string.download_prepare));
        builder.addAction(R.mipmap.material_notification_icon, activity.getString(R.string.downloading), pendingIntent);
        
        notification = builder.build();
    }
    
    /**
     * The dialog can be cancelled with back but not by touching outside, and a cancel is routed to
     * onCancel. Max is 100 so that the percentages from doInBackground map directly onto the bar.
     */
    private void setupProgressDialog() {
        final Resources res = activity.getResources();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.download);
        progressDialog.setMessage(res.getString(R.string.downloading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(this);
        progressDialog.setMax(100);
        
        // The themed getDrawable overload only exists from Lollipop on, so older devices use the
        // unthemed one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDialog.setProgressDrawable(res.getDrawable(R.drawable.progressbar, activity.getTheme()));
        } else {
            progressDialog.setProgressDrawable(res.getDrawable(R.drawable.progressbar));
        }
    }
    
    /**
     * Runs on the UI thread when the user backs out of the dialog. cancel(true) marks the task
     * cancelled, so AsyncTask will call onCancelled instead of onPostExecute. Disconnecting makes
     * a blocked read in doInBackground fail, which ends the copy loop.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        this.cancel(true);
        this.dismissProgressDialog();
        this.cancelNotification();
        // disconnect off the main thread
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
    
    /**
     * Called on the UI thread in place of onPostExecute once the task is cancelled, so the
     * listener hears about a stop even though no result is delivered.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        notifyListener();
        AppLogger.info("Download cancelled");
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDialog.show();
        if (this.showNotifications) {
            // Id 0 is shared with updateProgress and cancelNotification, so each progress update
            // replaces this entry and cancel removes it.
            notificationManager.notify(0, notification);
        }
    }
    
    private void cancelNotification() {
        if (this.showNotifications && notification != null) {
            notificationManager.cancel(0);
        }
    }
    
    @SuppressLint("WorldReadableFiles")
    @Override
    protected DownloadResult doInBackground(String... params) {
        AppLogger.debug(String.format(Locale.US, "Download: %1$s", params[0]));
        
        final String urlStr = params[0];
        
        BufferedInputStream inputStream = null;
        OutputStream outputStream = null;
        String filePath = null;
        
        filePath = StringUtils.fileNameFromPath(urlStr);
        
        final StringBuilder targetPath = new StringBuilder();
        
        String fileName = StringUtils.fileNameFromPath(filePath);
        
        Resources res = activity.getResources();
        
        long fileLength = -1;
        
        try {
            URL url = new URL(urlStr);
            this.connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", application.getUserAgent());
            connection.setRequestProperty("X-Mm-UserAgent", MmmsApplication.buildUserAgent());
            connection.setRequestProperty("musicShop", Boolean.TRUE.toString());
            
            // Anything but 200 is thrown as a plain Exception. That lands in the last catch, and
            // onPostExecute then shows the generic failure dialog.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception(String.format(Locale.US, "Downloading %1$s resulted %2$d, expected %3$d", urlStr, responseCode, HttpURLConnection.HTTP_OK));
            }
            
            String contentType = connection.getContentType();
            // getContentLength gives -1 when the server sends no length. The free-space checks
            // below then pass whenever any bytes are free, since 0 > -1.
            fileLength = connection.getContentLength();
            
            // if ex storage is mounted
            if (application.isExternalStorageMounted() && getAvailableBytes(Environment.getExternalStorageDirectory()) > fileLength) {
                // write to ex storage
                targetPath.append(Environment.getExternalStorageDirectory());
                targetPath.append(File.separator);
                targetPath.append(activity.getString(R.string.custom_download_target_folder));
                targetPath.append(File.separator);
                // The target folder is created before the file name is appended. Any existing file
                // of the same name is deleted so the new download starts from an empty file.
                new File(targetPath.toString()).mkdirs();
                targetPath.append(fileName);
                File file = new File(targetPath.toString());
                file.delete();
                AppLogger.info("Using External Storage for Download: " + targetPath.toString());
                outputStream = new FileOutputStream(file);
            } else if (StringUtils.isApkFile(urlStr, contentType) && getAvailableBytes(this.activity.getFilesDir()) > fileLength) {
                // write to internal storage if we download apk
                targetPath.append(activity.getFilesDir());
                targetPath.append(File.separator);
                targetPath.append(fileName);
                activity.deleteFile(fileName);
                AppLogger.info("Using Internal Storage for Download: " + targetPath.toString());
                // Opened world-readable inside the app's files directory. The lint suppression on
                // this method covers this mode.
                outputStream = activity.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            } else {
                // This is an IOException, so the IOException catch below wraps it in a
                // DownloadResult. onPostExecute recognises it with instanceof and shows the
                // not-enough-space dialog.
                throw new NotEnoughSpaceException("Not enough space left.");
            }
            
            inputStream = new BufferedInputStream(connection.getInputStream());
            
            byte data[] = new byte[1024];
            
            long total = 0;
            int count = 0;
            
            updateProgress(0);
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                // The product is computed in long before dividing, so large files cannot overflow
                // int. For example, 512 of 2048 bytes gives 512*100/2048 = 25, and updateProgress
                // skips repeats of the same percent.
                int percent = (int) (total * 100 / fileLength);
                updateProgress(percent);
                outputStream.write(data, 0, count);
            }
            
            // The loop itself never checks for cancellation. This check after the copy returns
            // null, which AsyncTask discards in favour of onCancelled.
            if (this.isCancelled()) {
                AppLogger.debug("DownloadTask.doInBackground received cancellation request, aborting.");
                return null;
            }
            updateProgress(100);
            
            return new DownloadResult(targetPath.toString(), contentType);
            
        } catch (FileNotFoundException e) {
            AppLogger.errorThrowable("Error on creating output stream.", e);
            return new DownloadResult(e);
        } catch (IOException e) {
            AppLogger.errorThrowable("Download failed for IO problems.", e);
            return new DownloadResult(e);
        } catch (Exception e) {
            AppLogger.errorThrowable("Download failed for unknown error.", e);
            return new DownloadResult(e);
        } finally {
            closeStreams(inputStream, outputStream);
        }
    }
    
    /**
     * Free bytes are block size times available blocks. Before API 18 the int getters are cast to
     * long first, because for example 4096 * 1,000,000 exceeds the int range.
     */
    private long getAvailableBytes(File pathName) {
        StatFs stat = new StatFs(pathName.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
    }
    
    /**
     * Runs on the background thread and only acts when the percent changes, which limits dialog
     * updates and notification rebuilds to at most one per percent. It rebuilds the notification
     * with the new text and reposts it under id 0.
     */
    private void updateProgress(int progress) {
        if (progress != lastProgress) {
            this.lastProgress = progress;
            AppLogger.debug(String.format(Locale.US, "Download progress: %1$d", progress));
            progressDialog.setProgress(progress);
            if (showNotifications) {
                final NotificationCompat.Builder builder = this.notificationBuilder;
                builder.setContentText(activity.getString(R.string.download_progress, progress));
                notification = builder.build();
                notificationManager.notify(0, notification);
            }
        }
    }
    
    /**
     * Each stream is closed in its own try, so a failure closing the input still lets the output
     * be flushed and closed. Failures are only logged.
     */
    private void closeStreams(BufferedInputStream inputStream, OutputStream outputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ex) {
            AppLogger.errorThrowable("Closing input stream failed!", ex);
        }
        
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException ex) {
            AppLogger.errorThrowable("Closing output stream failed!", ex);
        }
    }
    
    @Override
    protected void onPostExecute(DownloadResult result) {
        super.onPostExecute(result);
        this.dismissProgressDialog();
        this.cancelNotification();
        if (result.getError() == null) {
            String message = activity.getString(R.string.download_saved_as, result.getFilePath());
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            
            try {
                MediaHelper.installPackage(activity, result.getFilePath(), result.getContentType());
            } catch (ActivityNotFoundException e) {
                AppLogger.errorThrowable("No suitable activity for download!", e);
                notifyListener();
            }
        } else if (result.getError() instanceof NotEnoughSpaceException) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.download)
                    .setMessage(R.string.download_failed_not_enough_space)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyListener();
                        }
                    }).show();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.download)
                    .setMessage(R.string.download_failed_no_internet)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyListener();
                        }
                    }).show();
        }
    }
    
    /**
     * The isShowing check makes repeated calls harmless, for example onCancel followed by later
     * cleanup.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
}
