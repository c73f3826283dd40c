/*
 * Wraps each subscription in the response in a SubscriptionViewModel and returns the list through
 * the bundle. The includeCancelled flag the callback was created with goes along, so the receiver
 * can tell which query the list answers.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.communication.response.SubscriptionResponse;
import com.quaravex.android.app.music.models.view.SubscriptionViewModel;

import java.util.ArrayList;
import java.util.Locale;

import app.common.StringUtils;
import app.log.AppLogger;

import retrofit2.Response;

public class SubscriptionsCallback extends BaseCallback<ArrayList<SubscriptionResponse>> {
    public static final String TAG = SubscriptionsCallback.class.getName();
    /**
     * Not used to filter anything here; it is only copied into the result bundle under
     * inclcancelled.
     */
    private boolean includeCancelled;

    /**
     * Constructor
     *
     * @param listener         a {@link ResultListener} to informs the caller when the response is received or when an error occurs
     * @param includeCancelled whether to include cancelled subscriptions or not.
     */
    public SubscriptionsCallback(ResultListener listener, boolean includeCancelled) {
        super(listener, TAG);
        this.includeCancelled = includeCancelled;
    }

    @Override
    protected int processSuccess(Response<ArrayList<SubscriptionResponse>> response, Bundle extras) {
        ArrayList<SubscriptionResponse> responses = response.body();
        int result = -1;

        ArrayList<SubscriptionViewModel> viewItems = new ArrayList<>();
        // A null or empty body is not an error: the result stays -1 and an empty list is stored,
        // logged as Got 0 subscriptions.
        if (!StringUtils.isNullOrEmpty(responses)) {
            for (SubscriptionResponse item : responses) {
                viewItems.add(new SubscriptionViewModel(item));
            }
        }
        AppLogger.info(String.format(Locale.US, "Got %1$d subscriptions.", viewItems.size()));

        extras.putParcelableArrayList("data", viewItems);
        extras.putBoolean("inclcancelled", includeCancelled);

        return result;
    }
}
