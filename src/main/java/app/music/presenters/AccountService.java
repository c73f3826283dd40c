package app.music.presenters;

import app.music.api.NotificationApi;
import app.network.callback.FlagCallback;
import app.network.callback.ResultListener;

/**
 * Push registration, always sent without the cache. FlagCallback handles the result.
 */
public class AccountService extends BaseService<NotificationApi> {

    public void registerNotification(String registrationId, String wakelockId, ResultListener callback) {
        setCacheEnabled(false);
        getService().registerNotification(registrationId, wakelockId).enqueue(new FlagCallback(callback));
    }

    @Override
    public Class<NotificationApi> getServiceClass() {
        return NotificationApi.class;
    }
}
