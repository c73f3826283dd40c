package app.network.callback;

import android.os.Bundle;

import de.o2.android.app.music.R;

import retrofit2.Response;

/**
 * Callback for the request that checks the status of a purchase.
 */
public class PurchaseStatusCallback extends BaseCallback<Void> {
    public static final String TAG = PurchaseStatusCallback.class.getName();

    /**
     * Constructor
     *
     * @param listener a {@link ResultListener} to informs the caller when the response is received or when an error occurs
     */
    public PurchaseStatusCallback(ResultListener listener) {
        super(listener, TAG);
    }

    @Override
    protected int handleErrorStatus(Response<Void> response, Bundle extras) {
        int code = response.code();
        switch (code) {
            // The pending codes 598 and 600 are passed on as the errorReason and show the server
            // description, or a local message when it has none.
            case 598:
            case 600:
                //Pending status received
                handleErrorBody(code, response, context.getString(R.string.error_pending_status_received_while_purchasing), extras);
                return 0;
        }

        return super.handleErrorStatus(response, extras);
    }

    @Override
    protected int processSuccess(Response<Void> response, Bundle extras) {
        // Redirect responses reach here as successes too; codes of 300 and above return 0.
        if (response.code() < 300) {
            return -1;
        }

        return 0;
    }
}
