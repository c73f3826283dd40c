package com.quaravex.android.app.music.communication.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.cache.database.tables.TrackColumns;
import app.config.constants.AppConstants;
import app.log.AppLogger;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;

import java.util.concurrent.TimeUnit;

/**
 * Decides whether the rate-app prompt is due (AppConstants.RatingConfig): enough purchases within
 * the configured days, not stopped by an answer, asked fewer than the maximum times and installed
 * long enough. Answers through the ResultReceiver extra "RESULT_RECEIVER" with RESULT_OK (show
 * the prompt) or RESULT_CANCELED, tagged with TAG.
 */
public class CheckHeavyUserIntentService extends IntentService {

    /**
     * Also names the worker thread; receivers tell the verdict apart from other results by this
     * value.
     */
    public static final String TAG = CheckHeavyUserIntentService.class.getName();

    static final String EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER";

    /** The purchased-items table of the app's content provider. */
    static final Uri PURCHASES_URI = UserUniqueContentProvider.CONTENT_URI;

    /**
     * CheckHeavyUserIntentServiceV2 uses the same file, with its own keys.
     */
    static final String PREFERENCES = "heavyUserCheck";
    private static final String KEY_STOPPED = "stopped";
    private static final String KEY_ASK_COUNT = "askCount";

    public CheckHeavyUserIntentService() {
        super(TAG);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, CheckHeavyUserIntentService.class);
    }

    /**
     * Reads preferences and package info only, with no database query, so it is cheap enough to
     * call before starting the service. E.g. with 7 skip days, an app installed 3 days ago is not
     * due yet.
     */
    public static boolean isCheckDue() {
        SharedPreferences preferences = preferences();
        return AppConstants.RatingConfig.RATING_ENABLED
                && !preferences.getBoolean(KEY_STOPPED, false)
                && preferences.getInt(KEY_ASK_COUNT, 0) < AppConstants.RatingConfig.RATE_MAX_ASK_COUNT
                && System.currentTimeMillis() - installTime()
                        >= TimeUnit.DAYS.toMillis(AppConstants.RatingConfig.RATE_SKIP_DAYS_AFTER_INSTALL);
    }

    /** The user answered "never" or went to the store: the prompt is not shown again. */
    public static void stopChecking() {
        preferences().edit().putBoolean(KEY_STOPPED, true).apply();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null type counts purchases of every type.
        boolean heavyUser = countPurchases(null, AppConstants.RatingConfig.RATE_DAYS_OF_SINGLE_PURCHASES)
                >= AppConstants.RatingConfig.RATE_MIN_SINGLE_PURCHASED;
        // Only a positive verdict counts as an ask, so RATE_MAX_ASK_COUNT limits prompts offered,
        // not checks run.
        if (heavyUser) {
            SharedPreferences preferences = preferences();
            // IntentService handles its intents one at a time, so this read and increment does not
            // race with another run of this service.
            preferences.edit().putInt(KEY_ASK_COUNT, preferences.getInt(KEY_ASK_COUNT, 0) + 1).apply();
        }
        sendResult(intent, heavyUser);
    }

    static SharedPreferences preferences() {
        return MmmsApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Sends the verdict under the TAG of this service, the one AbstractActivity handles. */
    static void sendResult(Intent intent, boolean heavyUser) {
        // A missing intent or extra drops the verdict, but the ask count above has already been
        // raised.
        ResultReceiver receiver = (intent != null) ? intent.getParcelableExtra(EXTRA_RESULT_RECEIVER) : null;
        if (receiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString(ServiceResultReceiver.EXTRA_TAG, TAG);
            receiver.send(heavyUser ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resultData);
        }
    }

    /**
     * Purchased items of the given type (all types when null) within the last days; 0 when the
     * store cannot be read.
     */
    static int countPurchases(String type, long days) {
        // E.g. days = 30 sets since to now minus 2,592,000,000 ms. The window only holds if
        // PURCHASE_DATE is stored in epoch milliseconds.
        long since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        String selection = TrackColumns.PURCHASE_DATE + " >= ?";
        String[] args = {String.valueOf(since)};
        if (type != null) {
            selection += " AND " + TrackColumns.TYPE + " = ?";
            args = new String[] {String.valueOf(since), type};
        }
        Cursor cursor = null;
        try {
            cursor = MmmsApplication.getInstance().getContentResolver()
                    .query(PURCHASES_URI, new String[] {TrackColumns.ARTICLEID}, selection, args, null);
            return (cursor != null) ? cursor.getCount() : 0;
        } catch (RuntimeException e) {
            AppLogger.warnThrowable("CheckHeavyUserIntentService.countPurchases", e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static long installTime() {
        MmmsApplication application = MmmsApplication.getInstance();
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package counts as just installed, which holds the prompt back for the
            // full skip period.
            return System.currentTimeMillis();
        }
    }
}
