/*
 * Decides whether the rate-app prompt is due using the V2 rules. It reuses the base service's
 * preferences file, purchase counting and result sending, but keeps its own keys, so the base
 * service's "stopped" flag and ask count are never read here. isCheckDue checks the enabled flag
 * and the ask count, then the time since the last saved answer. onHandleIntent counts purchases
 * and increments the ask count when enough are found. isHeavyUser runs the same checks
 * synchronously in the calling thread.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.config.constants.AppConstants;

import com.quaravex.android.app.music.models.view.WalletItemType;

import java.util.concurrent.TimeUnit;

/**
 * Rate-app check after AppConstants.RatingV2Config: single, collection and audiobook purchases
 * each have their own window and minimum; an answer (1 never, 2 later, 3 now) pauses the prompt
 * for its configured days. Answers like CheckHeavyUserIntentService and with its TAG.
 */
public class CheckHeavyUserIntentServiceV2 extends CheckHeavyUserIntentService {

    /**
     * saveRatingResponse stores one of these values. Any other stored value, including the default
     * 0 when nothing was saved, counts as no answer, and isCheckDue then returns true.
     */
    public static final int RESPONSE_NEVER = 1;
    public static final int RESPONSE_LATER = 2;
    public static final int RESPONSE_NOW = 3;

    private static final String KEY_RESPONSE = "ratingResponseV2";
    private static final String KEY_RESPONSE_TIME = "ratingResponseTimeV2";
    /**
     * This key differs from the base class's "askCount", so asks counted by the V1 check don't
     * count toward the V2 maximum.
     */
    private static final String KEY_ASK_COUNT = "askCountV2";

    public static Intent createIntent(Context context) {
        return new Intent(context, CheckHeavyUserIntentServiceV2.class);
    }

    /**
     * Static methods are hidden, not overridden, so CheckHeavyUserIntentService.isCheckDue() still
     * runs the V1 rules; callers pick the rules by the class they name.
     */
    public static boolean isCheckDue() {
        SharedPreferences preferences = preferences();
        if (!AppConstants.RatingV2Config.RATING_ENABLED_V2
                || preferences.getInt(KEY_ASK_COUNT, 0) >= AppConstants.RatingV2Config.RATE_MAX_ASK_COUNT) {
            return false;
        }
        long skipDays;
        // Each answer maps to its own pause. For example, if LATER was saved at time T with
        // skipDays 7, the check is due again once now - T reaches 7 days.
        switch (preferences.getInt(KEY_RESPONSE, 0)) {
            case RESPONSE_NEVER:
                skipDays = AppConstants.RatingV2Config.RATE_SKIP_DAYS_AFTER_NEVER;
                break;
            case RESPONSE_LATER:
                skipDays = AppConstants.RatingV2Config.RATE_SKIP_DAYS_AFTER_LATER;
                break;
            case RESPONSE_NOW:
                skipDays = AppConstants.RatingV2Config.RATE_SKIP_DAYS_AFTER_REVIEW;
                break;
            default:
                // With no answer stored, the check is due at once; unlike V1, there is no wait
                // after install.
                return true;
        }
        // saveRatingResponse writes the answer and its time in one edit, so the default 0 is read
        // only when no time was stored.
        return System.currentTimeMillis() - preferences.getLong(KEY_RESPONSE_TIME, 0)
                >= TimeUnit.DAYS.toMillis(skipDays);
    }

    /** Asked right after purchases were stored: whether to offer the prompt now. */
    public static boolean isHeavyUser() {
        // The conditions are evaluated left to right and stop at the first false one, so the three
        // provider queries in hasEnoughPurchases run only when the preferences allow it. This
        // method never increments the ask count.
        return AppConstants.RatingV2Config.POST_PURCHASE_RATE_ENABLED && isCheckDue() && hasEnoughPurchases();
    }

    /**
     * The value is not checked; a number outside 1 to 3 makes isCheckDue return true at once.
     */
    public static void saveRatingResponse(int response) {
        preferences().edit()
                .putInt(KEY_RESPONSE, response)
                .putLong(KEY_RESPONSE_TIME, System.currentTimeMillis())
                .apply();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This method does not call isCheckDue, so every positive result increments the ask count,
        // whatever the saved answer.
        boolean heavyUser = hasEnoughPurchases();
        if (heavyUser) {
            SharedPreferences preferences = preferences();
            preferences.edit().putInt(KEY_ASK_COUNT, preferences.getInt(KEY_ASK_COUNT, 0) + 1).apply();
        }
        sendResult(intent, heavyUser);
    }

    /**
     * Any one category reaching its minimum is enough, and || skips the remaining queries once one
     * is met. countPurchases returns 0 when the provider can't be read, which counts as too few
     * purchases.
     */
    private static boolean hasEnoughPurchases() {
        return countPurchases(WalletItemType.TRACK.toString(), AppConstants.RatingV2Config.RATE_DAYS_OF_SINGLE_PURCHASES)
                        >= AppConstants.RatingV2Config.RATE_MIN_SINGLE_PURCHASED
                || countPurchases(WalletItemType.ALBUM.toString(), AppConstants.RatingV2Config.RATE_DAYS_OF_COLLECTION_PURCHASES)
                        >= AppConstants.RatingV2Config.RATE_MIN_COLLECTION_PURCHASED
                || countPurchases(WalletItemType.AUDIO_BOOK.toString(), AppConstants.RatingV2Config.RATE_DAYS_OF_AUDIOBOOK_PURCHASES)
                        >= AppConstants.RatingV2Config.RATE_MIN_AUDIOBOOK_PURCHASED;
    }
}
