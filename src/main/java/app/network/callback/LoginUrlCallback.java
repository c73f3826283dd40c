/*
 * Builds the login dialog URL and passes it on as the "loginDialogUrl" bundle string. The URL gets
 * query parameters describing the mobile connection and the distribution channel, plus any pending
 * deep link. processSuccess always returns -1, even when the body is missing and the URL ends up
 * empty. Error statuses are logged and then handed to BaseCallback.
 */
package app.network.callback;

import android.net.Uri;
import android.os.Bundle;

import app.common.StringUtils;
import app.log.AppLogger;
import app.util.connectivity.ConnectivityUtil;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

import retrofit2.Response;

import java.net.HttpURLConnection;

/**
 * Callback used on getting login dialog URL from the server
 */
public class LoginUrlCallback extends BaseCallback<String> {

    public static final String TAG = LoginUrlCallback.class.getName();

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     */
    public LoginUrlCallback(ResultListener resultListener) {
        super(resultListener, TAG);
    }

    @Override
    protected int handleErrorStatus(Response<String> response, Bundle bundle) {

        AppLogger.error("Login URL request failed");
        return super.handleErrorStatus(response, bundle);
    }

    @Override
    protected int processSuccess(Response<String> response, Bundle bundle) {
        int responseCode = response.code();

        // Response code '204' indicates a successful request but
        // without response body
        String loginUrl = "";
        if (responseCode == HttpURLConnection.HTTP_OK ||
                responseCode == HttpURLConnection.HTTP_NO_CONTENT) {

            // Every double quote is stripped from the body text, so a body of "abc" with its
            // quotes becomes abc.
            loginUrl = response.body() != null ? response.body().replaceAll("\"", "") : "";

        }

        // Runs for every status, including statuses other than 200 and 204, where the empty URL
        // passes through unchanged.
        loginUrl = appendLoginParameters(loginUrl);

        bundle.putString("loginDialogUrl", loginUrl);

        return -1;
    }


    /**
     * Appends network, distribution channel and campaign parameters to the login url.
     *
     * @param url Login url
     */
    private String appendLoginParameters(String url) {
        // An empty or null URL gets no parameters and is returned unchanged, so "loginDialogUrl"
        // stays empty.
        if (StringUtils.isEmpty(url)) return url;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        boolean isConnected = ConnectivityUtil.isMobileConnected(context);
        // isMobileNetwork is always appended as true or false. The generation and subtype names
        // are added only while on a mobile connection.
        uriBuilder.appendQueryParameter("isMobileNetwork", String.valueOf(isConnected));
        if (isConnected) {
            String connectedNetworkGeneration = ConnectivityUtil.getMobileNetworkGeneration(context);
            uriBuilder.appendQueryParameter("mobileNetworkType", connectedNetworkGeneration);

            String connectedNetworkName = ConnectivityUtil.getMobileNetworkTypeName(context);
            uriBuilder.appendQueryParameter("mobileNetworkSubType", connectedNetworkName);
        }

        // A plain substring test: a URL that contains distributionChannel anywhere keeps its own
        // value and gets no second one.
        if (!url.contains("distributionChannel"))
            uriBuilder.appendQueryParameter("distributionChannel", "APP");

        MmmsApplication app = MmmsApplication.getInstance();
        Uri pendingUri = app.getPendingUri();
        // When a pending URI exists, its non-empty cc value becomes campaignId, and the whole URI
        // is appended as startUrl, which the builder percent-encodes.
        if (pendingUri != null) {
            String campaignId = pendingUri.getQueryParameter("cc");
            if (StringUtils.isEmpty(campaignId) == false) {
                uriBuilder.appendQueryParameter("campaignId", campaignId);
            }

            // Attach the pending uri as startUrl
            uriBuilder.appendQueryParameter("startUrl", pendingUri.toString());
        }

        return uriBuilder.toString();
    }

    @Override
    protected int getErrorResId() {
        return R.string.login_server_error;
    }
}
