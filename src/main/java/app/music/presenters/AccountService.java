/*
 * Registers a push registration id and a phone number with the server through the NotificationApi
 * client that BaseService builds.
 */
package app.music.presenters;

import app.music.api.NotificationApi;
import app.network.callback.PushRegistrationCallback;
import app.network.callback.ResultListener;

/**
 * Push registration, always sent without the cache. PushRegistrationCallback handles the result.
 */
public class AccountService extends BaseService<NotificationApi> {

    public void registerNotification(String registrationId, String msisdn, ResultListener callback) {
        // intercept reads this flag when the request runs, so it has to be set before enqueue.
        setCacheEnabled(false);
        getService().registerNotification(registrationId, msisdn).enqueue(new PushRegistrationCallback(callback));
    }

    @Override
    public Class<NotificationApi> getServiceClass() {
        return NotificationApi.class;
    }
}
