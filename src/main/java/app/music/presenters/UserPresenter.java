package app.music.presenters;

import app.music.api.UserApi;
import app.network.callback.CompletionCallback;
import app.network.callback.ResultListener;
import app.network.callback.UserInfoCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * This sets the user's push notification status and loads the user info.
 */
public class UserPresenter extends BaseService<UserApi> {

    /**
     * postResultTo hears the outcome through the callback; null asks for none.
     */
    public void setPushNotificationStatus(boolean isEnabled, ResultListener postResultTo) {
        setCacheEnabled(false);

        // The flag travels as a query parameter, and an empty JSON object is sent because the POST
        // still needs a body.
        getService().setPushNotificationStatus(isEnabled,
                RequestBody.create(MediaType.parse("application/json"), "{}"))
                .enqueue(new CompletionCallback(postResultTo));
    }

    public void loadUserInfo(ResultListener postResultTo) {
        setCacheEnabled(false);
        getService().getUserInfo().enqueue(new UserInfoCallback(postResultTo));
    }

    @Override
    public Class<UserApi> getServiceClass() {
        return UserApi.class;
    }

}
