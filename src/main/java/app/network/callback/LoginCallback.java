/*
 * Processes the login response for three code types: PASSWORD, SMS_CODE and REFRESH_TOKEN. On a
 * 200 the LoginInfoDTO is put into the bundle, the user id is stored, credentials are cached
 * according to the code type, and the msisdn becomes the analytics visitor id. Error statuses are
 * mapped to internal error codes returned by handleErrorStatus, and a 403 also wipes the stored
 * refresh token and expiration date. Both the error and the success paths put codeType into the
 * bundle, so a result always names the login step it answers.
 */
package app.network.callback;

import android.os.Bundle;

import app.config.constants.AppConstants;
import app.credential.CredentialStore;
import app.log.AppLogger;
import app.tracking.AnalyticsTracker;
import app.util.text.TextUtil;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.LoginInfoDTO;

import de.o2.android.app.music.R;

import retrofit2.Call;
import retrofit2.Response;

import java.net.HttpURLConnection;

/**
 * Callback used on getting login info from the server
 */
public class LoginCallback extends BaseCallback<LoginInfoDTO> implements RetryExemptCallback {

    public static final String TAG = LoginCallback.class.getName();

    /**
     * Kept only so cacheLoginInfo can store it after a successful PASSWORD login; SMS_CODE and
     * REFRESH_TOKEN logins never read it.
     */
    private String codeType;
    private String password;

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     * @param codeType       code type ("PASSWORD", "SMS_CODE" or "REFRESH_TOKEN")
     * @param password       password
     */
    public LoginCallback(ResultListener resultListener,
                         String codeType,
                         String password) {
        super(resultListener, TAG);
        this.codeType = codeType;
        this.password = password;
    }

    @Override
    protected int handleErrorStatus(Response<LoginInfoDTO> response, Bundle bundle) {
        int responseCode = response.code();
        int errorReason;

        // Mapping: 400 logs the request URL and gives 110, 403 gives 100, 500 gives 1001, and any
        // other status gives 0. The code is returned, not put into the bundle here.
        switch (responseCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                AppLogger.errorFormatted(R.string.loginIntentService_responseInvalidCodeType,
                        response.raw().request().url().toString(), HttpURLConnection.HTTP_BAD_REQUEST);
                errorReason = 110;
                break;
            }

            case HttpURLConnection.HTTP_FORBIDDEN: {
                //  Delete the refresh token (null) and reset expiration time of the token (0)
                cacheToken(null, 0);
                errorReason = 100;
                break;
            }

            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                errorReason = 1001;
                break;
            }

            default: {
                errorReason = 0;
                break;
            }
        }
        // Runs after the switch, so codeType is in the bundle for every error status, including
        // those mapped to 0.
        bundle.putString("codeType", codeType);
        // Analytics is switched off on the error, the success and the failure path.
        MmmsApplication.getInstance().setAnalyticsEnabled(false);
        return errorReason;
    }

    @Override
    protected int processSuccess(Response<LoginInfoDTO> response, Bundle bundle) {

        // Stays 0 for any status other than 200 that reaches here, for example a 204. In that case
        // only codeType is put and no credentials change.
        int result = 0;

        if (response.code() == HttpURLConnection.HTTP_OK) {
            LoginInfoDTO loginInfo = response.body();
            bundle.putParcelable("loginInfo", loginInfo);

            // The uuid keys this user's rows in the local store (UserUniqueContentProvider).
            CredentialStore.setUserId(context, loginInfo.getUuid());
            cacheLoginInfo(codeType, password, loginInfo);

            AnalyticsTracker analytics = AnalyticsTracker.getInstance(context);

            analytics.setVisitorId(loginInfo.getMsisdn());

            result = -1;
        }
        bundle.putString("codeType", codeType);
        MmmsApplication.getInstance().setAnalyticsEnabled(false);
        return result;
    }

    /**
     * PASSWORD stores the msisdn and password and then the access token. SMS_CODE stores only the
     * token. Both store the expiration date only when it is positive, so a 0 from the server keeps
     * the previous date. REFRESH_TOKEN stores the returned token as the refresh token, and the
     * msisdn only when it is non-empty. Any other code type stores nothing.
     */
    private void cacheLoginInfo(String codeType, String password, LoginInfoDTO loginInfo) {
        if (codeType.equals("PASSWORD") || codeType.equals("SMS_CODE")) {
            if (codeType.equals("PASSWORD")) {
                CredentialStore.setMsisdn(context, loginInfo.getMsisdn());
                CredentialStore.setPassword(context, password);

                AppLogger.debugFormatted(R.string.loginIntentService_cacheCredentials_msisdnPassword,
                        AppConstants.UiResources.maskSensitive(loginInfo.getMsisdn()),
                        AppConstants.UiResources.maskSensitive(password));
            }

            CredentialStore.setUserToken(context, loginInfo.getToken());
            if (loginInfo.getExpirationDate() > 0L) {
                CredentialStore.setExpirationDate(context, loginInfo.getExpirationDate());
            }

            AppLogger.debugFormatted(R.string.loginIntentService_cacheCredentials_accessToken,
                    AppConstants.UiResources.maskSensitive(loginInfo.getToken()),
                    AppConstants.UiResources.maskSensitive(Long.toString(loginInfo.getExpirationDate())));
        } else if (codeType.equals("REFRESH_TOKEN")) {
            if (!TextUtil.isEmpty(loginInfo.getMsisdn())) {
                CredentialStore.setMsisdn(context, loginInfo.getMsisdn());
            }
            CredentialStore.setUserRefreshToken(context, loginInfo.getToken());
        }
    }

    /**
     * Called only from the 403 branch, with null and 0, which clears the refresh token and the
     * expiration date together.
     */
    private void cacheToken(String refreshToken, long tokenExpiration) {
        CredentialStore.setUserRefreshToken(context, refreshToken);
        CredentialStore.setExpirationDate(context, tokenExpiration);

        AppLogger.debug("Token: " + refreshToken);
    }

    @Override
    public void onFailure(Call<LoginInfoDTO> call, Throwable t) {
        // A login that got no answer has ended too; otherwise every later 403 is retried forever.
        MmmsApplication.getInstance().setAnalyticsEnabled(false);
        // The flag is changed before the base failure handling runs, so that handling already sees
        // analytics switched off.
        super.onFailure(call, t);
    }

    @Override
    protected int getErrorResId() {
        return R.string.login_server_error;
    }
}
