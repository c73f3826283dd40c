/*
 * Collects app data into a tracking event in the background and sends it to the merchant API url
 * read from resources. Only a successful send sets the appReportingCompleted preference. A failed
 * send leaves it unset without logging, and an exception is logged.
 */
package com.quaravex.android.app.music.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.log.AppLogger;
import app.tracking.TrackingClient;
import app.tracking.TrackingData;
import app.tracking.TrackingEvent;

import de.o2.android.app.music.R;

public class SendAppInfoTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public SendAppInfoTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... parameters) {
        try {
            TrackingEvent event = new TrackingEvent(TrackingData.collect(context));
            final String merchantApiUrl = context.getString(R.string.merchant_api_url);
            TrackingClient client = new TrackingClient(merchantApiUrl, null);
            boolean success = client.send(event);

            if (success) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // apply writes the preference asynchronously, so the background thread does not
                // block on disk.
                sp.edit().putBoolean("appReportingCompleted", true).apply();
                AppLogger.info("Success to send application information towards Merchant API.");
            }
        } catch (Exception e) {
            AppLogger.errorThrowable("Failed to send application information towards Merchant API.", e);
        }
        // The task yields no result; callers learn of success only through the preference.
        return null;
    }

}
