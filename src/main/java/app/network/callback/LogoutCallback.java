package app.network.callback;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.credential.CredentialStore;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quaravex.android.app.music.application.MmmsApplication;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;

/**
 * Callback used on executing request to logout user from server
 */
public class LogoutCallback extends BaseCallback<Void> {

    public static final String TAG = LogoutCallback.class.getName();

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     */
    public LogoutCallback(ResultListener resultListener) {
        super(resultListener, TAG);
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        super.onFailure(call, t);
    }

    @Override
    protected int processSuccess(Response<Void> response, Bundle bundle) {
        clearUserData();
        return -1;
    }

    private void clearUserData() {
        // Stored credentials are cleared and manual login is forced, so no automatic login happens
        // with the old account.
        CredentialStore.clear();
        CredentialStore.setForceManualLogin(context.getApplicationContext(), true);

        // cancel all notifications
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // The download-over-wifi flag also decides whether the Firebase instance id is deleted
        // here. The flag is reset afterwards, so this runs once per set.
        if (MmmsApplication.getInstance().isDownloadOverWifi()) {
            /**
             * Delete the Firebase instance id.
             */
            try {
                // deleteInstanceId blocks on a network call. If it fails, the error is printed and
                // the logout still completes.
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                e.printStackTrace();
            }
            MmmsApplication.getInstance().setDownloadOverWifi(false);
        }

        /**
         * When the user logs out, the debug mode will be disabled.
         */
        MmmsApplication.getInstance().setDebugMode(false);
        /**
         *  When the user logs out, the JSESSIONID should be removed from the shared preference.
         */
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().remove("JSESSIONID").commit();
    }
}
