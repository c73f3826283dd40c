/*
 * Every track method builds or copies a Bundle and ends in send, which drops the hit while
 * statistics are off and otherwise writes one debug line through AppLogger. The visitor id and
 * install referrer are held on the single shared instance and added to every later hit.
 * getInstance creates the instance lazily and does not use its context argument.
 */
package app.tracking;

import android.content.Context;
import android.os.Bundle;

import app.log.AppLogger;

/**
 * The app's analytics facade: builds the screen and event bundles and hands each hit on to the
 * analytics service. No analytics service can be reached here, so the hand-over is a plain
 * stand-in that writes what would be sent to the log, unless statistics are switched off.
 */
public final class AnalyticsTracker {

    public static final String KEY_NAME = "name";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_CAMPAIGN = "CS";

    private static AnalyticsTracker instance;

    private boolean statisticsEnabled = true;
    private String visitorId;
    private String installReferrer;

    private AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public Bundle createScreenBundle(String name, String category) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NAME, name);
        bundle.putString(KEY_CATEGORY, category);
        return bundle;
    }

    /**
     * An event reuses the screen layout: the label is stored under KEY_NAME and the category under
     * KEY_CATEGORY.
     */
    public Bundle createEventBundle(String category, String label) {
        return createScreenBundle(label, category);
    }

    public void trackScreen(String name, String category) {
        trackScreenBundle(createScreenBundle(name, category));
    }

    public void trackScreenBundle(Bundle bundle) {
        send("screen", bundle);
    }

    public void trackScreenByName(String name, Bundle bundle) {
        // The hit is built on a copy, so the caller's bundle keeps its own name.
        Bundle hit = new Bundle(bundle);
        hit.putString(KEY_NAME, name);
        send("screen", hit);
    }

    public void trackScreenWithFacebook(boolean success, Bundle bundle) {
        send(success ? "purchase" : "screen", bundle);
    }

    public void trackEvent(Bundle bundle) {
        send("event", bundle);
    }

    public void trackEventWithDetail(String category, String label) {
        trackEvent(createEventBundle(category, label));
    }

    public void trackCampaign(String campaignId, String content) {
        Bundle bundle = createEventBundle("Campaign", content);
        // Campaign hits carry the category "Campaign", the content as their name, and the id under
        // KEY_CAMPAIGN.
        bundle.putString(KEY_CAMPAIGN, campaignId);
        send("campaign", bundle);
    }

    public void trackInstallReferrer(String referrer) {
        // Stored before sending, so this hit already shows referrer=..., and so does every later
        // one.
        installReferrer = referrer;
        trackEventWithDetail("Install Referrer", referrer);
    }

    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId;
    }

    public void setStatisticsEnabled(boolean enabled) {
        statisticsEnabled = enabled;
    }

    private void send(String type, Bundle bundle) {
        if (!statisticsEnabled) {
            return;
        }
        StringBuilder hit = new StringBuilder("analytics ").append(type);
        for (String key : bundle.keySet()) {
            hit.append(' ').append(key).append('=').append(bundle.get(key));
        }
        if (visitorId != null) {
            // Only the presence of a visitor id is written, never its value. Example:
            // trackScreen("Home", "Shop") with no visitor or referrer logs "analytics screen"
            // followed by name=Home and category=Shop, in the bundle's key order.
            hit.append(" visitor=set");
        }
        if (installReferrer != null) {
            hit.append(" referrer=").append(installReferrer);
        }
        AppLogger.debug(hit.toString());
    }
}
