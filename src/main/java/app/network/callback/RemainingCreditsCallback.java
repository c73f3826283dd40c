/*
 * Reads the remaining-credit count from the response into the bundle and asks the data store to
 * notify observers when the count moves to or from zero.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.application.MmmsApplication;

import app.log.AppLogger;

import retrofit2.Response;

public class RemainingCreditsCallback extends BaseCallback<Integer> {
    public static final String TAG = RemainingCreditsCallback.class.getName();

    /**
     * Snapshot taken when the callback is created and compared against the server's value; it is
     * not updated afterwards.
     */
    private int cachedCredits = MmmsApplication.getInstance().getLastPushStatus();

    /**
     * Constructor
     *
     * @param listener a {@link ResultListener} to informs the caller when the response is received or when an error occurs
     */
    public RemainingCreditsCallback(ResultListener listener) {
        super(listener, TAG);
    }

    @Override
    protected int processSuccess(Response<Integer> response, Bundle extras) {
        int result = 0;

        if (response.body() == null) {
            AppLogger.error("RemainingCreditsCallback.onProcessSuccess, response.body() is null");
        } else {
            int remainingCredits = response.body();
            // For example cached 5 and new 0, or cached 0 and new 3, trigger the notification; 5
            // to 3 or 0 to 0 do not.
            if (remainingCredits != cachedCredits && (remainingCredits == 0 || cachedCredits == 0)) {
                //Credits changed to or from zero
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MmmsApplication.getInstance().getDataStore().notifyChanged();
                    }
                });
            }

            extras.putInt("remainingCredits", remainingCredits);
            result = -1;
        }

        return result;
    }
}
