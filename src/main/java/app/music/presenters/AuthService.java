package app.music.presenters;

import app.common.StringUtils;
import app.music.api.AuthApi;
import app.network.callback.LoginCallback;
import app.network.callback.LoginUrlCallback;
import app.network.callback.LogoutCallback;
import app.network.callback.ResultListener;

import com.quaravex.android.app.music.application.MmmsApplication;

/**
 * Login calls turn off the response cache so credentials and tokens are never served stale.
 */
public class AuthService extends BaseService<AuthApi> {

    /**
     * Sign in the user.
     *
     * @param msisdn   String  Phone number
     * @param codeType String  Type of the code
     * @param code     String  Code of the given type
     */
    private void login(String msisdn, String codeType, String code, ResultListener callback) {
        // Analytics get switched on before the login result is known.
        MmmsApplication.getInstance().setAnalyticsEnabled(true);

        setCacheEnabled(false);
        // The number is localised before it is sent. LoginCallback gets the code type and code
        // passed on as well.
        getService()
                .login(StringUtils.localizeMsisdn(msisdn), codeType, code)
                .enqueue(new LoginCallback(callback, codeType, code));
    }

    /**
     * Log in with a refresh token.
     *
     * @param token String  refresh token
     */
    public void loginWithRefreshToken(String msisdn, String token, ResultListener callback) {
        this.login(msisdn, "REFRESH_TOKEN", token, callback);
    }

    public void loadLoginUrl(ResultListener callback) {
        setCacheEnabled(false);
        getService().getLoginDialogUrl().enqueue(new LoginUrlCallback(callback));
    }

    /**
     * Leaves the cache flag as it was, unlike the other calls here.
     */
    public void logout(ResultListener callback) {
        getService().logout().enqueue(new LogoutCallback(callback));
    }

    @Override
    public Class<AuthApi> getServiceClass() {
        return AuthApi.class;
    }
}
