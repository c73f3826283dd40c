/*
 * Common Retrofit callback that turns each HTTP outcome into a result code and a Bundle for a
 * ResultListener. onResponse first drops responses for a user other than the one signed in at
 * construction. It then treats a 403, and in debug mode any response whose cookies were saved, as
 * an expired session: it retries the call, re-signs in with the refresh token, or broadcasts a
 * login request. Other success and redirect responses go to the subclass's processSuccess, and
 * error statuses go to handleErrorStatus, whose 500 message comes from getErrorResId. Transport
 * failures go through onFailure, and listener calls are posted to the handler except for the
 * application listener.
 */
package app.network.callback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

import app.common.ErrorBroadcaster;
import app.util.connectivity.ConnectivityUtil;
import app.log.AppLogger;
import app.util.text.TextUtil;
import app.tracking.AnalyticsTracker;
import app.credential.CredentialStore;
import app.music.presenters.AuthService;
import app.cookies.SessionCookieManager;
import app.exceptions.ServiceException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class BaseCallback<T> implements Callback<T> {
    /**
     * Passed back to the listener as the callbackId of every result and used as the log tag for
     * failures.
     */
    public String requestTag;
    /**
     * May be null, in which case results are computed but delivered to nobody.
     */
    protected ResultListener listener;
    /**
     * Created with new Handler(), so it is bound to the Looper of the thread that constructs the
     * callback; that thread must have one, and posted listener calls run there.
     */
    protected Handler handler;
    protected Context context;
    /**
     * User id at construction time; a null id disables the stale-session check in onResponse.
     */
    private String sessionKey;

    public BaseCallback(ResultListener listener, String requestTag) {
        this.context = MmmsApplication.getInstance().getApplicationContext();
        this.listener = listener;
        this.requestTag = requestTag;
        this.handler = new Handler();

        sessionKey = CredentialStore.getUserId(context, null);
    }

    /**
     * Sends local broadcast of login request
     */
    protected final void broadcastLoginRequest() {
        // Sent through LocalBroadcastManager, so only receivers in this app registered for the
        // loginRequest action get it.
        Intent intent = new Intent("loginRequest");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onResponse(final Call<T> call, Response<T> response) {
        // If another user signed in after this call was made, the response is dropped without
        // reaching the listener.
        if (sessionKey != null && !sessionKey.equals(CredentialStore.getUserId(context, null))) {
            //Response from previous session, we ignore it
            return;
        }
        final BaseCallback<T> currentCallback = this;
        // Operator precedence makes this (cookies saved && debug mode) || 403; saveSessionCookies
        // runs for every response that gets here, even when the status alone decides.
        if (SessionCookieManager.saveSessionCookies(response.headers().values("Set-Cookie")) && MmmsApplication.getInstance().isDebugMode() || response.code() == 403) {
            // note that in Debug mode we force retry for all
            if (!(this instanceof RetryExemptCallback)) { //If not in exemption group retry, otherwise process the response

                if (MmmsApplication.getInstance().isAnalyticsEnabled()) {
                    // Analytics enabled means a blind retry after 2 seconds with the same
                    // callback while the login is in progress; LoginCallback switches it off
                    // whichever way the login ends, so the next 403 signs in again.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //We will repeat the same call after a while
                            call.clone().enqueue(currentCallback);
                        }
                    }, 2000);
                    return;
                } else {

                    // A missing MSISDN falls back to the literal Unknown; without a refresh token
                    // there is nothing to re-sign in with, so the else branch broadcasts a login
                    // request instead.
                    String msisdn = CredentialStore.getMsisdn(context, "Unknown");
                    String refreshToken = CredentialStore.getUserRefreshToken(context, null);

                    if (!TextUtil.isEmpty(refreshToken)) {
                        // The re-login starts on the handler's thread and the original response is
                        // never passed to the listener; a retried clone delivers its result to
                        // this same callback.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                //Relogin
                                AuthService authService = new AuthService();
                                authService.loginWithRefreshToken(msisdn, refreshToken, new ResultListener() {
                                    @Override
                                    public void onSuccess(int requestCode, Bundle resultData, String callbackId) {
                                        // Only -1 leads to a retry; every other code, including
                                        // ones not listed, ends in a login request broadcast.
                                        boolean shouldRetry = true;
                                        switch (requestCode) {
                                            case -1:
                                                AnalyticsTracker.getInstance(MmmsApplication.getInstance().getApplicationContext())
                                                        .trackScreen("Login", "Auto Login Success ");
                                                //We are good to go
                                                break;
                                            case 0:
                                                shouldRetry = false;
                                                break;
                                            // Login result 100 is logged as a 403 from /api/login
                                            // and 110 as a 400, the latter also sent to analytics;
                                            // 1001 sends only the text 500 to analytics.
                                            case 100:
                                                shouldRetry = false;
                                                AppLogger.errorFormatted(R.string.abstractRestApiIntentService_responseInvalidCodeType, "/api/login", 403);
                                                break;
                                            case 110:
                                                shouldRetry = false;
                                                AppLogger.errorFormatted(R.string.abstractRestApiIntentService_responseInvalidCodeType, "/api/login", 400);
                                                logAutoLoginFailure(context.getString(R.string.abstractRestApiIntentService_responseInvalidCodeType, "/api/login", 400));
                                                break;
                                            case 1001:
                                                shouldRetry = false;
                                                logAutoLoginFailure(String.valueOf(500));
                                                break;
                                            default:
                                                shouldRetry = false;
                                                break;
                                        }

                                        if (shouldRetry) {
                                            // clone() is needed because a Retrofit Call can be
                                            // executed only once.
                                            call.clone().enqueue(currentCallback);
                                        } else {
                                            AnalyticsTracker.getInstance(MmmsApplication.getInstance().getApplicationContext())
                                                    .trackScreen("Login", "Logout Session Expired");

                                            broadcastLoginRequest();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int errorCode, Bundle resultData, String callbackId) {
                                        // An error status (no exception) carries the login's
                                        // reason code, which the switch above handles; a transport
                                        // failure is only logged.
                                        Throwable exception = (Throwable) resultData.getSerializable("exception");
                                        if (exception == null && !resultData.containsKey("exceptionType")) {
                                            onSuccess(errorCode, resultData, callbackId);
                                            return;
                                        }
                                        // A bundle with exceptionType but no exception, as
                                        // onFailure below builds for a socket timeout, ends here
                                        // with no retry, no login broadcast and no log.
                                        if (exception != null) {
                                            String msg = exception.getMessage() != null ? exception.getMessage() : exception.toString();
                                            logAutoLoginFailure(msg);
                                            AppLogger.errorThrowable(callbackId, exception);
                                        }
                                    }
                                });
                            }
                        });
                        // Returning here skips normal processing, so the caller's listener hears
                        // nothing unless the retried call completes.
                        return;
                    } else {
                        AnalyticsTracker.getInstance(MmmsApplication.getInstance().getApplicationContext())
                                .trackScreen("Login", "Logout Session Expired");
                        broadcastLoginRequest();
                        return;
                    }
                }
            }
        }

        // From here the response is delivered; the subclass fills this bundle and it is then
        // handed to the listener.
        final Bundle bundle = new Bundle();
        int result;
        // A redirect counts as success and also goes through processSuccess.
        if (response.isSuccessful() || response.raw().isRedirect()) {
            result = processSuccess(response, bundle);
            if (listener != null) {
                // The application listener is called on the current thread instead of through the
                // handler; a looper is prepared unless this thread already has one.
                if (listener instanceof MmmsApplication) {
                    if (Looper.myLooper() == null) Looper.prepare();
                    listener.onSuccess(result, bundle, requestTag);
                } else {
                    final int finalResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(finalResult, bundle, requestTag);
                        }
                    });
                }
            }
        } else {
            // For other listeners an error status ends in onFailure with the handler's result
            // code, normally 0, and whatever reason keys it put in the bundle.
            result = handleErrorStatus(response, bundle);
            //We have reached here due to a failure status
            final int finalResult = result;
            if (listener != null) {
                if (listener instanceof MmmsApplication) {
                    if (Looper.myLooper() == null) Looper.prepare();
                    listener.onSuccess(finalResult, bundle, requestTag);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(finalResult, bundle, requestTag);
                        }
                    });
                }
            }
        }
    }

    private void logAutoLoginFailure(String errorMessage) {
        // A null message becomes an empty last field; for login result 1001 that field is 500.
        String msg = String.format("Auto Login failed | %s | %s", ConnectivityUtil.getNetworkDescription(), (errorMessage != null ? errorMessage : ""));
        AnalyticsTracker.getInstance(MmmsApplication.getInstance().getApplicationContext())
                .trackScreen("Login", msg);
    }

    @Override
    public void onFailure(final Call<T> call, Throwable t) {
        // The keys set below decide how the re-login listener in onResponse treats a bundle: one
        // with neither key, as a ServiceException leaves it, is routed through its onSuccess
        // switch.
        final Bundle bundle = new Bundle();
        String msg = null;
        if (t instanceof ServiceException) {
            ServiceException exception = (ServiceException) t;
            String msgDetail = t.getMessage() != null ? t.getMessage() : t.toString();
            msg = String.format("Error Code:%s Name:%s", exception.getErrorCode(), msgDetail);
        } else {
            // A timeout also broadcasts the generic server-error text at once, while other
            // exceptions travel in the bundle for the listener to inspect.
            if (t instanceof SocketTimeoutException) {
                bundle.putString("exceptionType", "SocketTimeoutException");
                showError(context.getString(R.string.unknown_server_error));
            } else {
                bundle.putString("exceptionType", t.toString());
                bundle.putSerializable("exception", t);
            }
        }

        AppLogger.errorThrowable(this.requestTag, t);
        if (msg == null) {
            msg = String.format("Error Name:%s", t.getMessage() != null ? t.getMessage() : t.toString());
        }

        AnalyticsTracker.getInstance(MmmsApplication.getInstance().getApplicationContext())
                .trackScreen("Error", msg);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Transport failures always report code 0 to the listener, posted on the
                    // handler's thread.
                    listener.onFailure(0, bundle, requestTag);
                }
            }
        });
    }

    /**
     * Fills extras from a 2xx or redirect response and returns the listener's code; the retry
     * switch in onResponse reads -1 as success and 0 as failure, and subclasses use the same
     * values.
     */
    protected abstract int processSuccess(Response<T> response, Bundle extras);

    protected int handleErrorStatus(Response<T> response, Bundle extras) {
        // Only 440 and 500 are mapped; any other status leaves extras untouched, and the result is
        // 0 in every case.
        int result = 0;
        switch (response.code()) {
            case 440:
                //440 Login Timeout
                handleErrorBody(1005, response, null, extras);
                break;
            case 500:
                //Unexpected Server failure
                extras.putInt("mmmsErrorReason", getErrorResId());
                extras.putInt("errorReason", 1004);
                break;
        }

        return result;
    }

    protected void handleErrorBody(int errorReason, Response<T> response, String defaultDescription, Bundle extras) {
        try {
            // Any failure here, such as a missing error body or text that is not JSON, is caught
            // and only printed, leaving errorReason unset and showing nothing.
            JSONObject errorBody = new JSONObject(response.errorBody().string());
            // When consumerDescription is absent the supplied default is broadcast, which is null
            // when called for a 440.
            String errorDescription = errorBody.optString("consumerDescription", defaultDescription);
            extras.putInt("errorReason", errorReason);
            showError(errorDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void showError(String errorMessage) {
        ErrorBroadcaster.broadcastError(errorMessage, "GENERIC_ERROR");
    }

    protected int getErrorResId() {
        // Default message for a 500; subclasses override it to name the request.
        return R.string.unknown_server_error;
    }
}
