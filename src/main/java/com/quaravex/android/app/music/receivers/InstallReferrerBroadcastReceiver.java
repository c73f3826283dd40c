/*
 * Stores and reports the install referrer sent to the app in a broadcast. When the intent carries
 * a non-empty "referrer" extra, the raw value is saved in the default shared preferences under
 * "installReferrer". The value is then URL-decoded and parsed as a query string. A non-empty
 * utm_campaign parameter is reported to the analytics tracker. Decoding or parsing errors are only
 * logged, after the raw value has already been stored.
 */
package com.quaravex.android.app.music.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.common.StringUtils;
import app.log.AppLogger;
import app.tracking.AnalyticsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The Class that stores the install refereer and passes it to the analytics service
 */
public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final Bundle bundle = intent.getExtras();
    if (bundle != null && intent.hasExtra("referrer")) {
      String referrer = bundle.getString("referrer");
      if (!StringUtils.isEmpty(referrer)) {
        AppLogger.debug("Install referrer received: " + referrer);
        // commit() writes synchronously, so the raw referrer is saved even if the decoding below
        // throws.
        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit()
            .putString("installReferrer", referrer)
            .commit();

        try {
          referrer = URLDecoder.decode(referrer, "utf-8");
          // The decoded text becomes the query of an otherwise empty Uri so getQueryParameter can
          // split it, e.g. "utm_source=x&utm_campaign=spring" yields "spring" for utm_campaign.
          final Uri uri = new Uri.Builder().encodedQuery(referrer).build();

          if (!StringUtils.isEmpty(uri.getQueryParameter("utm_campaign"))) {
            String campaignName = uri.getQueryParameter("utm_campaign");
            AppLogger.debug("Campaign Name: " + campaignName);
            AnalyticsTracker.getInstance(context).trackInstallReferrer(campaignName);
          }
        } catch (final UnsupportedEncodingException | IllegalArgumentException e) {
          // URLDecoder throws IllegalArgumentException on malformed escapes such as a "%" without
          // two hex digits; the exception is logged and nothing is tracked.
          AppLogger.error("InstallReferrerBroadcastReceiver: Failed to parse the referrer string: " + e);
        }

      }
    }
  }
}
