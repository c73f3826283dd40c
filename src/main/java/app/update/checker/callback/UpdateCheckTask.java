package app.update.checker.callback;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import app.update.UpdateLogger;
import app.update.checker.UpdateChecker;
import app.update.checker.model.UpdateInfo;

/**
 * Asks the update server in the background and hands the answer to the callback on the main
 * thread: null when there is none, or when it offers no newer version than the running one.
 */
public class UpdateCheckTask extends AsyncTask<Void, Void, UpdateInfo> {

    private final Context appContext;
    private final UpdateCheckCallback callback;
    private final UpdateLogger logger;
    private final String baseUrl;
    private final String identifier;
    private final String appName;
    private final int versionCode;

    public UpdateCheckTask(Activity activity, UpdateCheckCallback callback, UpdateLogger logger,
                           String baseUrl, String identifier, String appName, int versionCode) {
        // Only the application context is kept, so the task holds no reference to the activity.
        this.appContext = activity.getApplicationContext();
        this.callback = callback;
        this.logger = logger;
        this.baseUrl = baseUrl;
        this.identifier = identifier;
        this.appName = appName;
        this.versionCode = versionCode;
    }

    @Override
    protected UpdateInfo doInBackground(Void... params) {
        // logger may be null; it is passed on to UpdateChecker as it is.
        if (logger != null) {
            logger.logInfo("Checking for an update of " + appName + " " + versionCode);
        }
        UpdateInfo info = UpdateChecker.getInstance(appContext, baseUrl, identifier, logger)
                .fetchUpdateInfo(identifier, versionCode, Build.VERSION.SDK_INT);
        // An equal or lower version counts as no update: running 42 and offered 42 gives null.
        return info == null || info.getVersionCode() <= versionCode ? null : info;
    }

    @Override
    protected void onPostExecute(UpdateInfo updateInfo) {
        // Also called with null, so the callback hears every outcome unless the task is cancelled.
        callback.onUpdateChecked(updateInfo);
    }
}
