package app.common;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quaravex.android.app.music.application.MmmsApplication;

public class ErrorBroadcaster {

    /**
     * Broadcast the error message associated to errorCode
     * @param errorMessage error message
     * @param errorCode error code
     */
    public static void broadcastError(String errorMessage, String errorCode) {
        // Sent only inside this app's process; receivers register for the "errorMessageRequest"
        // action and read the code from the "errorTypes" extra.
        Intent intentErrorMessageRequest = new Intent("errorMessageRequest");
        intentErrorMessageRequest.putExtra("errorMessage", errorMessage);
        intentErrorMessageRequest.putExtra("errorTypes", errorCode);
        LocalBroadcastManager.getInstance(MmmsApplication.getInstance().getApplicationContext()).sendBroadcast(intentErrorMessageRequest);
    }
}
