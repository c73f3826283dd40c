/*
 * Application singleton that sets up shared state when the process starts and holds runtime flags
 * read across the app. onCreate fixes Glide's tag id, configures the update manager and keeps a
 * WebView's settings for the default user agent. It then sets up logging, fills shared UI strings
 * and typefaces, records a version-code change, creates the downloaded-tracks cache, tracks the
 * app start and starts crash reporting and analytics. The static instance is assigned in the
 * constructor, so getInstance already works before onCreate. It is also the ResultListener for
 * user-info and push-registration requests, and it routes both success and failure by tag to
 * handlers that maintain the push preference in SharedPreferences.
 */
package com.quaravex.android.app.music.application;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.log.AppLogger;
import app.config.constants.AppConstants;
import app.network.callback.PushRegistrationCallback;
import app.network.callback.ResultListener;
import app.network.callback.UserInfoCallback;
import app.music.presenters.AccountService;
import app.music.presenters.UserPresenter;
import app.tracking.AnalyticsTracker;
import app.update.AppUpdateManager;

import com.bumptech.glide.request.target.ViewTarget;

import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.quaravex.android.app.music.application.observable.SimpleObservable;
import com.quaravex.android.app.music.application.observable.DownloadedTracksCache;
import com.quaravex.android.app.music.models.view.FCMRegistrationInfo;

import de.o2.android.app.music.R;

import java.util.List;
import java.util.Properties;

public class MmmsApplication extends Application implements ResultListener {

    /**
     * Static, so it refers to the most recently constructed application object.
     */
    private static MmmsApplication instance;

    /**
     * Holds -2 until setLastPushStatus stores a reported value.
     */
    private int lastPushStatus = -2;
    private boolean offlineMode = false;
    private boolean storageReady = false;
    /** flag that is set if debug mode is activated */
    private boolean debugMode = false;
    /** flag that is set if tracking is enabled */
    private boolean analyticsEnabled = false;
    /** flag that is set if the app version code changed, e.g. on a new install */
    private boolean versionChanged = false;
    private boolean wifiOnly = false;
    private boolean downloadOverWifi = false;
    private boolean streamingEnabled = false;
    /**
     * The setters replace these lists wholesale, and the getters return the same list objects the
     * setters received.
     */
    private List<Long> downloadedIds;
    private List<Long> pendingIds;
    /**
     * Taken from a WebView created in onCreate; getUserAgent falls back to it when properties is
     * null.
     */
    private WebSettings webSettings;
    private DownloadedTracksCache downloadedTracksCache;
    private Properties properties;
    private Uri pendingUri;
    private SimpleObservable dataStore;

    public MmmsApplication() {
        super();
        instance = this;
    }

    /**
     * Set shared UI strings and typefaces from resources
     */
    private void initCurrencyStrings() {
        // These write static fields on AppConstants.UiResources, so readers see them only after
        // onCreate has called this method.
        AppConstants.UiResources.sensitiveInfoText = getString(R.string.general_undiscloded);
        AppConstants.UiResources.fontNameRegular = getString(R.string.currency_sign);
        AppConstants.UiResources.fontNameBold = getString(R.string.credit_sign);
        AppConstants.UiResources.fontNameLight = getString(R.string.payment_options_string_format_currency);
        AppConstants.UiResources.fontNameMedium = getString(R.string.payment_options_string_format_credit);
        AppConstants.UiResources.fontNameItalic =getString(R.string.payment_options_string_format_money);

        // The typefaces come from the system sans-serif family in the given style, not from
        // bundled font files.
        AppConstants.UiResources.fontRegular = Typeface.create("sans-serif", Typeface.NORMAL);
        AppConstants.UiResources.fontBold = Typeface.create("sans-serif", Typeface.BOLD);
        AppConstants.UiResources.fontLight = Typeface.create("sans-serif", Typeface.ITALIC);
        AppConstants.UiResources.fontMedium = Typeface.create("sans-serif", Typeface.BOLD_ITALIC);

    }

    /**
     * Joins the client id, client version, version code, platform name, OS release and SDK level
     * with slashes, following the header layout shown below. The result is logged before it is
     * returned.
     */
    public static String buildUserAgent() {

        /*
         *  -X-Mm-UserAgent:
         *  [CLIENTID]/[CLIENTVERSION]/[VERSIONCODE]/[PLATFORM]/[PLATFORM-VERSION]/[PLATFORM-API-
         *  VERSION]
         */

        String userAgent = "com.example.music" +"/"+
                "16.10.0" + "/" +
                "1609228" + "/" +
                "Android/"+
                Build.VERSION.RELEASE + "/" +
                Build.VERSION.SDK_INT;

        AppLogger.info("-X-Mm-UserAgent: " + userAgent);
        return userAgent;
    }

    public static MmmsApplication getInstance() {
        return instance;
    }


    /**
     * The level comes from an integer resource and is passed to AppLogger.init together with the
     * application context.
     */
    private void configureLogging() {
        int logLevelId = getResources().getInteger(R.integer.log_level);
        AppLogger.init(getApplicationContext(), logLevelId);
    }

    /**
     * The crash listener is registered before AppCenter.start, so it is already in place when the
     * library starts.
     */
    private void configureCrashReporting() {
        // Crash reports are only processed if enabled in the configuration
        Crashes.setListener(new com.microsoft.appcenter.crashes.CrashesListener() {

            @Override
            public boolean shouldProcess(com.microsoft.appcenter.crashes.model.ErrorReport report) {
                // Whether reports are processed depends on a static config flag that is read for
                // each report, not once at start.
                return AppConstants.PrivacyConstants.AppCenterRefs.appCenterCrashReportEnabled;
            }

            @Override
            public void onSendingFailed(com.microsoft.appcenter.crashes.model.ErrorReport report, Exception e) {

            }

            @Override
            public boolean shouldAwaitUserConfirmation() {
                // Reports are never held back for user confirmation.
                return false;
            }

            @Override
            public Iterable<com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog> getErrorAttachments(com.microsoft.appcenter.crashes.model.ErrorReport errorReport) {
                return null;
            }

            @Override
            public void onBeforeSending(com.microsoft.appcenter.crashes.model.ErrorReport report) {

            }

            @Override
            public void onSendingSucceeded(com.microsoft.appcenter.crashes.model.ErrorReport report) {

            }
        });

        com.microsoft.appcenter.AppCenter.setLogLevel(getResources().getInteger(R.integer.log_level));
        // The Crashes and Analytics modules both start with the same key taken from the privacy
        // constants.
        com.microsoft.appcenter.AppCenter.start(this, AppConstants.PrivacyConstants.AppCenterRefs.appCenterKey,
                Crashes.class,
                Analytics.class);
    }

    /**
     * Compares the version code stored under AppVersionCode with the installed one. If they
     * differ, it sets versionChanged and saves the current code. A fresh install has nothing
     * stored, so the comparison is against 0 and counts as a change. For example, stored 5 and
     * installed 6 sets the flag and saves 6.
     */
    private void checkVersionCode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        int oldVersionCode = 0; // initial install version;
        int currentVersionCode;
        try {
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find the app's own package info is treated as fatal.
            throw new RuntimeException(e);
        }

        if (preferences.contains("AppVersionCode")) {
            oldVersionCode = preferences.getInt("AppVersionCode", oldVersionCode);
        }

        // Check for version change - Save new version code
        if (oldVersionCode != currentVersionCode) {
            versionChanged = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("AppVersionCode", currentVersionCode);
            editor.apply();
        }
    }

    /**
     * Tracks a start event on every launch. The first-launch event is tracked only while
     * AppFirstInstall is absent, and writing that key makes every later launch skip it.
     */
    private void trackAppStart() {

        AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
        // Save app start event
        tracker.trackScreen("Event App Start", "Start App");

        // Check for first install - Track event first app launch
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.contains("AppFirstInstall")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("AppFirstInstall", true);
            editor.apply();
            AnalyticsTracker.getInstance(this).trackScreen("Event App Start", "First App Launch");
        }

    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public void setLastPushStatus(int state) {
        lastPushStatus = state;
    }


    public List<Long> getDownloadedIds() {
        return downloadedIds;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public int getLastPushStatus() {
        return lastPushStatus;
    }

    public void setStreamingEnabled(boolean enabled) {
        this.streamingEnabled = enabled;
    }

    public void setDownloadOverWifi(boolean downloadOverWifi) {
        this.downloadOverWifi = downloadOverWifi;
    }

    /**
     * Loads user info with this application as the result listener.
     */
    public void refreshSession() {
        UserPresenter service = new UserPresenter();
        service.loadUserInfo(this);
    }

    public DownloadedTracksCache getDownloadedTracksCache() {
        return downloadedTracksCache;
    }

    public boolean isVersionChanged() {
        return versionChanged;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isStorageReady() {
        return storageReady;
    }

    /**
     * Reads the live storage state on each call, unlike storageReady, which changes only through
     * setStorageReady.
     */
    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * ViewTarget.setTagId has to run before Glide sets a tag on any view, which is why it comes
     * right after super.onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Tag id used by Glide view targets
        ViewTarget.setTagId(R.id.TAG_GLIDE);

        // Configure auto update
        AppUpdateManager.getInstance().configure(
                AppLogger.getInstance(),
                AppConstants.locale,
                getString(R.string.police_api_url),
                getString(R.string.police_api_token_path),
                "com.example.music",
                1609228);

        // The WebView is created on the application context only to read its settings, which
        // getUserAgent later uses for the default user agent string.
        WebView webView = new WebView(getApplicationContext());
        webSettings = webView.getSettings();

        // Init logging
        configureLogging();

        initCurrencyStrings();

        checkVersionCode();

        downloadedTracksCache = new DownloadedTracksCache();

        trackAppStart();

        configureCrashReporting();
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public boolean isStreamingEnabled() {
        return streamingEnabled;
    }

    public boolean isDownloadOverWifi() {
        return downloadOverWifi;
    }

    /**
     * Sends the locally stored notification preference to the server without a result listener.
     */
    public void syncNotifications() {
        UserPresenter service = new UserPresenter();
        service.setPushNotificationStatus(isPushNotificationEnabled(), null);
    }

    public List<Long> getPendingIds() {
        return pendingIds;
    }

    public void setDownloadedIds(List<Long> downloadedIds) {
        this.downloadedIds = downloadedIds;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public boolean isPushNotificationEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to enabled when the key has never been written.
        return preferences.getBoolean(getString(R.string.key_push_notification), true);
    }

    public void setAnalyticsEnabled(boolean enabled) {
        analyticsEnabled = enabled;
    }

    /**
     * Created on first use and reused afterwards.
     */
    public SimpleObservable getDataStore() {
        if(dataStore == null) {
            dataStore = new SimpleObservable();
        }
        return dataStore;
    }

    public String getUserAgent() {
        // Prefers the User-Agent entry from properties when that object exists. Otherwise it uses
        // the WebView default, which needs webSettings to have been set in onCreate.
        return properties != null ? properties.getProperty("User-Agent") : webSettings.getUserAgentString();
    }

    public void setPushNotificationEnabled(boolean enable) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(this.getString(R.string.key_push_notification), enable).apply();
    }

    public void setPendingIds(List<Long> pendingIds) {
        this.pendingIds = pendingIds;
    }

    public void setStorageReady(boolean isReady) {
        storageReady = isReady;
    }

    public void setPendingUri(Uri uri) {
        this.pendingUri = uri;
    }

    public Uri getPendingUri() {
        return pendingUri;
    }

    public void onNetworkChanged(boolean connected) {

    }

    public void onLoaderCanceled(int id) {

    }

    /**
     * Results are dispatched by callback tag, and any other tag is ignored.
     */
    @Override
    public void onSuccess(int resultCode, Bundle resultData, String callbackTag) {
        if(UserInfoCallback.TAG.equals(callbackTag)) {
            handleUserInfoResult(resultCode, resultData);
        } else if (PushRegistrationCallback.TAG.equals(callbackTag)) {
            handlePushRegistrationResult(resultCode, resultData);
        }
    }

    private void handlePushRegistrationResult(int resultCode, Bundle resultData) {
        // A result code of 0 stops here. Any other code, whether it arrived through onSuccess or
        // onFailure, refreshes the session, which loads user info again.
        if (resultCode == 0) return;

       this.refreshSession();
    }

    private void handleUserInfoResult(int resultCode, Bundle resultData) {

        // Only RESULT_OK applies the server value from the bundle. Any other code, including failures,
        // keeps the stored choice.
        if (resultCode == Activity.RESULT_OK) {
            // Bundle.getBoolean returns false for a missing key, which would turn notifications
            // off locally.
            boolean enabled = resultData.getBoolean("pushNotificationEnabled");
            setPushNotificationEnabled(enabled);
        }
    }

    /**
     * Failures reuse the success handlers, and each handler decides from the result code alone.
     */
    @Override
    public void onFailure(int resultCode, Bundle resultData, String callbackTag) {

        if(UserInfoCallback.TAG.equals(callbackTag)) {
            handleUserInfoResult(resultCode, resultData);
        } else if (PushRegistrationCallback.TAG.equals(callbackTag)) {
            handlePushRegistrationResult(resultCode, resultData);
        }

    }

    /**
     * Sends the registration id and the getMsisdn value from the registration info, with this
     * application as the result listener.
     */
    public void registerPushToken(FCMRegistrationInfo registrationInfo) {
        AccountService accountService = new AccountService();
        accountService.registerNotification(registrationInfo.getRegistrationId(), registrationInfo.getMsisdn(), this);
    }



}
