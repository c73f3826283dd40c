package com.quaravex.android.app.music.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.config.constants.AppConstants;
import app.credential.CredentialStore;
import app.log.AppLogger;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.FCMRegistrationInfo;

/**
 * Fetches the push (FCM) token and registers it with the server for the signed-in number
 * through MmmsApplication.registerPushToken.
 */
public class GMSRegistrationIntentService extends IntentService {

    public static final String TAG = GMSRegistrationIntentService.class.getName();

    public GMSRegistrationIntentService() {
        super(TAG);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, GMSRegistrationIntentService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Filled on this worker thread and read only after the post. Handler.post makes these
        // writes visible on the main thread.
        final FCMRegistrationInfo info = new FCMRegistrationInfo();
        try {
            // Blocking call; this runs on the service's worker thread.
            info.setRegistrationId(FirebaseInstanceId.getInstance()
                    .getToken(AppConstants.PrivacyConstants.FcmRefs.fcmSenderID, "FCM"));
        } catch (Exception e) {
            // Any failure ends this run without registering, and nothing here retries.
            AppLogger.warnThrowable("GMSRegistrationIntentService: no push token", e);
            return;
        }
        info.setMsisdn(CredentialStore.getMsisdn(this, null));
        // The request's callbacks post to the thread they were made on, which must outlive this
        // worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MmmsApplication.getInstance().registerPushToken(info);
            }
        });
    }
}
