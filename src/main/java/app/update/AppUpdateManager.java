/*
 * Drives an in-app update prompt. A single shared manager is configured once, and each
 * checkForUpdate call then starts an update check task with the stored settings and passes the
 * manager itself as the callback. When a result reaches onUpdateChecked, the manager either
 * reports that no update was found or stores the update info and shows a yes/no dialog. The dialog
 * is worded for a forced or an optional update and localized with the configured locale. A yes is
 * routed to the listener by URL type, and a no reports a dismissal. The activity, listener and
 * update info are fields shared across these steps, so configure should run before checkForUpdate.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;

import app.update.checker.callback.UpdateCheckCallback;
import app.update.checker.callback.UpdateCheckTask;
import app.update.checker.model.UpdateInfo;

import java.util.Locale;

/**
 * Implements both the public manager contract and the check callback, so the instance that starts
 * a check is also the one the task is given to report to.
 */
public class AppUpdateManager implements UpdateManager, UpdateCheckCallback {

    private UpdateLogger logger;
    /**
     * Activity from the latest checkForUpdate call, used both to host the dialog and as the base
     * for localized strings.
     */
    private Activity activity;
    private Locale locale;
    private String baseUrl;
    private String identifier;
    private String appName;
    private int versionCode;
    /**
     * Assigned only when a check finds an update, so a no-update result leaves any earlier value
     * in place. The dialog buttons read it, and they exist only after it is set.
     */
    private UpdateInfo updateInfo;
    private UpdateListener listener;

    /**
     * Created lazily on the first getInstance call and kept in a static field for the life of the
     * process.
     */
    private static UpdateManager instance;

    /**
     * UpdateManager library contract
     */
    public interface UpdateListener {

        /**
         * Open url (UrlType == UrlType.LINK)
         */
        void openLink(final String url);

        /**
         * Download and install apk (UrlType == UrlType.BINARY_DOWNLOAD)
         */
        void downloadBinary(final String url, final boolean isForceUpdate);

        /**
         * Open appStore (UrlType == UrlType.APP_STORE)
         */
        void openAppStore();

        /**
         * Update alert rejected
         *
         * @param isForceUpdate The update is forced or not
         */
        void onDismissed(final boolean isForceUpdate);

        /**
         * No update found
         */
        void onNoUpdateFound();
    }

    /**
     * Private, so instances come only through getInstance.
     */
    private AppUpdateManager() {
    }

    /**
     * Called from the dialog's negative button. updateInfo is non-null here because the dialog is
     * shown only after it is assigned.
     */
    private void notifyDismissed() {
        if (listener != null) {
            listener.onDismissed(updateInfo.isForceUpdate());
        }
    }

    public static UpdateManager getInstance() {
        if (AppUpdateManager.instance == null) {
            AppUpdateManager.instance = new AppUpdateManager();
        }
        return instance;
    }

    /**
     * Only stores the values. They take effect at the next checkForUpdate, which copies them into
     * a new task.
     */
    @Override
    public void configure(UpdateLogger logger, Locale locale, String baseUrl, String identifier, String appName, int versionCode) {
        this.logger = logger;
        this.locale = locale;
        this.baseUrl = baseUrl;
        this.identifier = identifier;
        this.appName = appName;
        this.versionCode = versionCode;
    }

    /**
     * Each call replaces the stored activity and listener, so any result handled after this point
     * goes to the latest listener and dialog host.
     */
    @Override
    public void checkForUpdate(final Activity activity, final UpdateListener updateListener) {
        this.activity = activity;
        this.listener = updateListener;
        new UpdateCheckTask(activity, this, logger, baseUrl, identifier, appName, versionCode).execute();
    }

    /**
     * A null result means no update: it is logged, reported through onNoUpdateFound, and no dialog
     * is shown.
     */
    @Override
    public void onUpdateChecked(final UpdateInfo updateInfo) {
        if (updateInfo == null) {
            if (logger != null) {
                logger.logInfo("No update found.");
            }

            if (listener != null) {
                listener.onNoUpdateFound();
            }

            return;
        }

        this.updateInfo = updateInfo;

        // Forced updates use the urgent message and others the plain one. The dialog is skipped if
        // the activity is already finishing, but the update is still logged.
        if (this.updateInfo.isForceUpdate()) {
            if (!activity.isFinishing()) {
                showUpdateDialog(UpdateResources.urgent_update_available);
            }
        } else {
            if (!activity.isFinishing()) {
                showUpdateDialog(UpdateResources.update_available);
            }
        }

        if (logger != null) {
            logger.logInfo("Update available: version = " + this.updateInfo.getVersionName() + "(" +
                    this.updateInfo.getVersionCode() + "), force update = " + this.updateInfo.isForceUpdate());
        }
    }

    /**
     * Shows the update dialog from resources
     */
    private void showUpdateDialog(final int messageResId) {
        // The dialog is not cancelable, so the back button or a tap outside cannot close it and
        // the user must pick yes or no.
        try {
            Context localized = applyLocale();
            new AlertDialog.Builder(activity)
                    .setMessage(localized.getString(messageResId))
                    .setCancelable(false)
                    .setPositiveButton(localized.getString(UpdateResources.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            handleUpdateAction();
                        }
                    })
                    .setNegativeButton(localized.getString(UpdateResources.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            notifyDismissed();
                        }
                    })
                    .show();
        } catch (IllegalStateException e) {
            // An IllegalStateException from building or showing the dialog is logged and
            // swallowed, so no listener callback fires in that case.
            if (logger != null) {
                logger.logInfo("Activity detached before showAlert: " + e.getMessage());
            }
        }
    }

    /**
     * Set locale; returns the context whose resources use it
     */
    private Context applyLocale() {
        // With no configured locale, the activity's own resources are used, which keeps the device
        // language.
        if (locale == null) {
            return activity;
        }

        // Changes the configuration object taken from the activity's resources. On API 17 and
        // later a separate context is built from it, while older versions push it back into the
        // activity's resources.
        Configuration config = activity.getResources().getConfiguration();
        applyLocaleToConfiguration(config, locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return activity.createConfigurationContext(config);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        return activity;
    }

    /**
     * Passes the update action to the listener according to the url type
     */
    private void handleUpdateAction() {
        // Each URL type maps to exactly one listener call. Only LINK and BINARY_DOWNLOAD pass the
        // URL, and only BINARY_DOWNLOAD also passes the force flag.
        switch (updateInfo.getUrlType()) {
            case LINK:
                if (listener != null) {
                    listener.openLink(updateInfo.getUrl());
                }
                break;
            case APP_STORE:
                if (listener != null) {
                    listener.openAppStore();
                }
                break;
            case BINARY_DOWNLOAD:
                if (listener != null) {
                    listener.downloadBinary(updateInfo.getUrl(), updateInfo.isForceUpdate());
                }
                break;
        }
    }

    /**
     * API 24 and later set the locale through setLocale, while older levels assign the deprecated
     * public field, hence the suppressed warning.
     */
    @SuppressWarnings("deprecation")
    private static void applyLocaleToConfiguration(Configuration configuration, final Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            configuration.setLocale(locale);
        else
            configuration.locale = locale;
    }
}
