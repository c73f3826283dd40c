/*
 * Runs the web-based login: a WebView shows the login page, and once it navigates to the redirect
 * URL with status SUCCESS, the refresh token from that URL is sent to requestLogin. startLogin
 * first tries a silent login with a given or stored refresh token; if neither is usable,
 * finishAuthentication clears credentials and asks for the login URL. Results come back through
 * onSuccess and onFailure, which choose their handler by the callback tag. A login-URL result
 * loads the page; a login result with RESULT_OK leads to onLoginSuccess, which forwards the
 * launching intent to MainActivity. The retained LoginStateFragment keeps the SMS and manual-login
 * flags across rotation, and the pageLoaded, isRedirecting and hasLoadError flags let the
 * WebViewClient callbacks decide when to swap the loading view for the WebView.
 */
package com.quaravex.android.app.music.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.NetworkErrorActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.fragments.AbstractAuthFragment.LoginStateFragment;
import com.quaravex.android.app.music.fragments.AbstractAuthFragment.OnFragmentInteractionListener;
import app.config.constants.AppConstants;
import app.credential.CredentialStore;
import app.network.callback.LoginCallback;
import app.network.callback.LoginUrlCallback;
import app.util.connectivity.ConnectivityUtil;
import app.ui.dialog.DialogUtil;
import app.log.AppLogger;
import app.util.text.TextUtil;

import de.o2.android.app.music.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Set;

public class LoginFragment extends AbstractAuthFragment {

    /**
     * Set by onReceivedError and cleared by onPageStarted; while true, onPageFinished keeps the
     * loading view instead of showing the WebView.
     */
    private boolean hasLoadError;
    /**
     * Read from the "redirect" query parameter of the login dialog URL in loadLoginUrl; any
     * navigation starting with it is treated as the login result.
     */
    private String redirectPrefix;
    /**
     * Set on every navigation in shouldOverrideUrlLoading and reset to false by onPageFinished, so
     * a redirect's page finish never reveals the WebView.
     */
    private boolean isRedirecting;
    /** Page loaded. */
    private boolean pageLoaded = true;
    /** The webView. */
    private WebView webView;
    /** The loading view. */
    private View loadingView;
    /**
     * Created on the thread that constructs the fragment; the SMS receiver cancels timeoutTask
     * through it.
     */
    private final Handler timeoutHandler = new Handler();
    /** Task when timeout. */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Reports the network as lost to the application when the timeout fires.
            MmmsApplication.getInstance().onNetworkChanged(false);
        }
    };
    /** Stores the webView state. */
    private Bundle webViewState;
    /** The authentication method reported by the redirect url. */
    private String authMethod;
    /** Fragment to retain variables during rotation. */
    private LoginStateFragment dataFragment;
    /** Broadcast receiver for the SMS code. */
    private final BroadcastReceiver smsCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The code arrives as the "smsCode" extra of the local "smsCodeReceived" broadcast
            // registered in registerSmsReceiver.
            String smsCode = intent.getStringExtra("smsCode");
            if (smsCode == null) {
                AppLogger.debugRes(R.string.loginActivity_smsCodeIsNull);
                return;
            } else {
                AppLogger.debugFormatted(R.string.loginActivity_smsCodeReceived, smsCode);
            }
            // The flag lives in the retained fragment, so it survives rotation; onDestroy turns it
            // off before the receiver is removed.
            if (!dataFragment.isSmsProcessingEnabled()) {
                AppLogger.infoFormatted(R.string.loginActivity_smsProcessingDisabled, smsCode);
                return;
            } else {
                AppLogger.infoFormatted(R.string.loginActivity_smsProcessingEnabled, smsCode);
            }
            // here smsCode is never null
            timeoutHandler.removeCallbacks(timeoutTask);
            // Marking the attempt as not manual means the next onCreate removes the stored
            // JSESSIONID preference.
            dataFragment.setManualLoginAttempt(false);
        }
    };

    /**
     * After a rotation the retained fragment is found under the tag "data", so its flags carry
     * over; otherwise a new one is added. The field is assigned directly, so it is usable even
     * before the commit runs.
     */
    private void initDataFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        dataFragment = (LoginStateFragment) fm.findFragmentByTag("data");
        // create the fragment and stores it with the fragment manager.
        if (dataFragment == null) {
            dataFragment = new LoginStateFragment();
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(dataFragment, "data");
            tx.commit();
        }
    }

    /**
     * Stored credentials are cleared before the login URL is requested; the answer reaches
     * onSuccess or onFailure with the LoginUrlCallback tag.
     */
    private void finishAuthentication() {
        // Clear credentals.
        CredentialStore.clear();
        // Request the login url.
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            loginRequester.loadLoginUrl(this);
        }
    }

    /**
     * Hides the action bar.
     */
    private void hideActionBar() {
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar actionbar = appCompatActivity.getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }
    }

    /**
     * Configures the {@link WebView}.
     */
    private void configureWebView() {
        // The callbacks below share the page flags: onPageStarted clears them,
        // shouldOverrideUrlLoading sets isRedirecting, and onPageFinished decides whether to show
        // the WebView.
        webView.setWebViewClient(new WebViewClient() {

            /**
             * Checks if the given map has a success response.
             * 
             * @param parameters The parameters.
             * @return TRUE if the response is a success else FALSE.
             */
            private boolean isSuccessResponse(HashMap<String, String> parameters) {
                // Only the exact value "SUCCESS" counts; a missing status yields null and so
                // false.
                return "SUCCESS".equals(parameters.get("status"));
            }

            /**
             * Extracts all parameters of the given url.
             * 
             * @param url The url.
             * @return A map with all parameters.
             */
            private HashMap<String, String> parseParameters(String url) {
                // getQueryParameter returns the first value of a repeated name. If parsing fails,
                // the entries collected so far are returned, and without "status"
                // isSuccessResponse reports failure.
                HashMap<String, String> parameters = new HashMap<String, String>();
                try {
                    Uri uri = Uri.parse(url);
                    Set<String> parameterNames = uri.getQueryParameterNames();
                    for (String paramName : parameterNames) {
                        parameters.put(paramName, uri.getQueryParameter(paramName));
                    }
                } catch (Exception e) {
                    AppLogger.errorThrowable("Error occurred during extracting request parameters.",
                            e);
                }
                return parameters;
            }

            /**
             * Checks if the given url is the redirect url.
             * 
             * @param url The url.
             * @return TRUE if the given url is the redirect url else FALSE.
             */
            private boolean isRedirectUrl(String url) {
                // A prefix test, so the redirect URL with appended query parameters still matches.
                return url != null && url.startsWith(redirectPrefix);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Each finished page is scrolled back to the top.
                webView.scrollTo(0, 0);
                AppLogger.debug("LCM onPageFinished: " + url);
                try {
                    Uri paramUrl = Uri.parse(url);
                    Set<String> parameterNames = paramUrl.getQueryParameterNames();
                    // Any finished page without query parameters, ordinary pages included, is
                    // logged as a "No params" login failure; the flow continues regardless.
                    if (parameterNames.size() == 0) {
                        logLoginFailure("No params");
                    }
                } catch (Exception e) {
                    AppLogger.errorThrowable("Error occurred during extracting request parameters.",
                            e);
                    logLoginFailure("No params");
                }
                // A normal page was marked unloaded in onPageStarted and becomes loaded here.
                // During a redirect, pageLoaded keeps the false set in shouldOverrideUrlLoading.
                if (!isRedirecting) {
                    pageLoaded = true;
                }
                // Shows the WebView only when a page has loaded, no redirect is in progress and no
                // error was reported; otherwise the redirect flag is reset and the view stays as
                // it is.
                if (!pageLoaded || isRedirecting || hasLoadError) {
                    isRedirecting = false;
                } else {
                    showWebView();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppLogger.debug("LCM onPageStarted: " + url);
                // Both flags are reset per page, so an error on an earlier page does not keep a
                // later page hidden.
                pageLoaded = false;
                hasLoadError = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppLogger.debug("LCM onReceivedError: " + errorCode + " description  "
                        + failingUrl);
                // Only the flag is set; the loading view stays visible and no dialog is shown from
                // here.
                hasLoadError = true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The challenge is answered with the configured user and password only when the
                // constant flag is set; host and realm are not consulted.
                if (AppConstants.PrivacyConstants.LcmRefs.lcmAuthRequired) {
                    handler.proceed(AppConstants.PrivacyConstants.LcmRefs.lcmUser, AppConstants.PrivacyConstants.LcmRefs.lcmPassword);
                }
            }

            /**
             * Decodes the given url and intercepts the redirect url.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // The URL is decoded before matching, so an encoded redirect prefix is still
                // recognised. The redirect's parameters are read from the URL as given, since
                // parsing decodes them once.
                String loginUrl = decodeUrl(url, "shouldOverrideUrlLoading");
                AppLogger.debug("LCM shouldOverrideUrlLoading: " + loginUrl);

                // Marks the page as not loaded, so onPageFinished does not show a half-navigated
                // page.
                pageLoaded = false;
                // Matched against the decoded URL, while handleRedirect below receives the URL as
                // given.
                isRedirecting = isRedirectUrl(loginUrl);

                // A successful redirect returns true, so the WebView never loads it. A redirect
                // without SUCCESS falls through to super, whose default returns false, so the
                // WebView loads it.
                return handleRedirect(url)
                        || super.shouldOverrideUrlLoading(webView, loginUrl);
            }

            /**
             * Handles a possible redirect.
             * 
             * @param url The url.
             * @return TRUE if the redirect url was detected else FALSE.
             */
            private boolean handleRedirect(String url) {
                if (isRedirectUrl(url)) {
                    HashMap<String, String> parameters = parseParameters(url);

                    if (isSuccessResponse(parameters)) {
                        String userToken = parameters.get("userToken");
                        String refreshToken = parameters.get("refreshToken");
                        // The msisdn stored earlier is used, with "Unknown" when none is stored.
                        String msisdn = CredentialStore.getMsisdn(getActivity(), "Unknown");

                        // Falls back to "unknown" when the redirect carries no authMethod
                        // parameter.
                        if (parameters.containsKey("authMethod")) {
                            authMethod = parameters.get("authMethod");
                        } else { // default AuthMethod
                            authMethod = "unknown";
                        }

                        // requestLogin returns without a request if the fragment has no activity;
                        // otherwise the result arrives at onSuccess or onFailure with the
                        // LoginCallback tag.
                        requestLogin(refreshToken, msisdn);

                        return true;
                    }
                } else {
                    decodeUrl(url, "checkUrlForResponse");
                }

                return false;
            }

            /**
             * Decodes the url.
             * 
             * @param url The url.
             * @param context The caller description.
             * @return the url decoded, or the given url if decoding fails.
             */
            private String decodeUrl(String url, String context) {
                try {
                    // Percent sequences are decoded and '+' becomes a space; for example "a%3Fb"
                    // becomes "a?b".
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    AppLogger.errorThrowable("Error occurred during the URL decode.", e);
                }
                return url;
            }
        });

        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Requests focus on press and release so inputs inside the page can take keyboard
                // focus.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }

                // Returning false lets the WebView still handle the touch itself.
                return false;
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:

                        // Back moves through the WebView history; with no history the key is not
                        // consumed and the activity handles it.
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                    }
                }

                return false;
            }

        });

        // JavaScript is enabled after the client and listeners are installed, so the page's
        // scripts run before any load.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Restores the action bar.
     */
    @SuppressLint("NewApi")
    private void showActionBar() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar actionbar = appCompatActivity.getSupportActionBar();
        if (actionbar != null) {
            actionbar.show();
        }
    }

    /**
     * Shows the loading view.
     */
    private void showLoadingView() {
        // The action bar stays hidden during login; only onLoginSuccess shows it again.
        hideActionBar();

        loadingView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    /**
     * Shows the webview.
     */
    private void showWebView() {
        webView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Closes the webView and shows an error dialog.
     */
    private void showErrorDialog() {
        // Kept final so the dialog's click listener can start the error activity and finish the
        // same activity later.
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            // hide loading view and webView
            loadingView.setVisibility(View.GONE);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // start the network error activity and close this one
                    fragmentActivity.startActivity(new Intent(fragmentActivity,
                            NetworkErrorActivity.class));
                    // Pressing the dialog button replaces the login screen with
                    // NetworkErrorActivity.
                    fragmentActivity.finish();

                }
            };
            DialogUtil.createMessageDialog(getActivity(), getResources().getString(R.string.unknown_server_error), onClickListener, false).show();
        }
    }

    /**
     * Registers a broadcast receiver for SMS.
     */
    private void registerSmsReceiver() {
        IntentFilter intentFilter = new IntentFilter("smsCodeReceived");
        // Registered only from onCreate, and only when the device is connected.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsCodeReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // dataFragment is set before the connectivity check in onCreate, so it exists here even
        // when onCreate returned early; an unregister failure in that case is only logged.
        dataFragment.setSmsProcessingEnabled(false);
        unregisterSmsReceiver(R.string.loginActivity_failedToUnregisterSmsCodeReceiverOnDestroy);
        super.onDestroy();
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
    }

    @Override
    protected void onMessage(Object message) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The state lives in a field, so loadLoginUrl can restore the page only while this
        // fragment instance is alive; it is not written to the saved instance state.
        webViewState = new Bundle();
        webView.saveState(webViewState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onLoginSuccess() {
        // The base class logs the success and queries the downloaded tracks again.
        super.onLoginSuccess();
        Intent intent = MainActivity.createIntent(getActivity(), true);

        Uri data = getActivity().getIntent().getData();
        // Try to set Extras.
        if (getActivity().getIntent().getExtras() != null
                && !getActivity().getIntent().getExtras().isEmpty()) {
            // Copies all extras of the intent that launched this activity, so the main screen
            // receives what was meant for it.
            intent.putExtras(getActivity().getIntent());
        }
        // Copy the action.
        if (getActivity().getIntent().getAction() != null) {
            intent.setAction(getActivity().getIntent().getAction());
        }
        // Copy the data.
        if (data != null) {
            intent.setData(data);
        }
        // The main screen starts first, the action bar is restored, and then the login activity is
        // finished.
        startActivity(intent);
        showActionBar();
        // Close activity.
        getActivity().finish();
    }

    /**
     * Shows an alert dialog.
     * 
     * @param resultCode The result code.
     * @param data The bundle.
     */
    private void onErrorDialogResult(int resultCode, Bundle data) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        showErrorDialog();
    }

    /**
     * Handles the result if the user confirmation was shown.
     * 
     * @param resultCode The result code.
     * @param data The bundle.
     */
    private void onConfirmResult(int resultCode, Bundle data) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The result code is compared with RESULT_OK (-1), so only a callback reporting that
        // value counts as a successful login.
        if (resultCode == Activity.RESULT_OK) {
            // Any result code other than RESULT_OK is ignored, leaving the login screen as it is.
            onLoginSuccess();
        }
    }

    @Override
    public void onFailure(int resultCode, Bundle data, String callback) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A failed login-URL request and a failed login both end in showErrorDialog, through
        // different handlers.
        if (LoginUrlCallback.TAG.equals(callback)) {
            onErrorResult(resultCode, data);
        } else if (LoginCallback.TAG.equals(callback)) {
            onErrorDialogResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the connectivity check, so onDestroy finds dataFragment even offline;
        // offline, no SMS receiver is registered and no session is cleared.
        initDataFragment();
        if (!ConnectivityUtil.isConnected(getActivity())) {
            return;
        }
        registerSmsReceiver();
        dataFragment.setSmsProcessingEnabled(true);
        // clear the stored session id if not manual login
        if (!dataFragment.isManualLoginAttempt()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // commit writes synchronously, so the session id is gone before any later request
            // reads it.
            prefs.edit().remove("JSESSIONID").commit();
        }
    }

    /**
     * The loading view stays until onPageFinished reveals the WebView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // load loading view
        showLoadingView();
    }

    /**
     * Unregisters the sms receiver.
     * 
     * @param messageResourceId the message resource id.
     */
    private void unregisterSmsReceiver(int messageResourceId) {
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsCodeReceiver);
        } catch (Exception e) {
            AppLogger.warnRes(messageResourceId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_login, container, false);
        webView = (WebView) fragmentView.findViewById(R.id.webView);
        loadingView = fragmentView.findViewById(R.id.loading);

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast only checks that the host implements the interface; the listener is not
            // kept.
            OnFragmentInteractionListener listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Handles an error occurred during the url query.
     * 
     * @param resultCode The result code.
     * @param data The bundle.
     */
    private void onErrorResult(int resultCode, Bundle data) {
        showErrorDialog();
    }

    /**
     * Loads the returned login url in the webView.
     * 
     * @param resultCode The result code.
     * @param data The bundles.
     */
    private void loadLoginUrl(int resultCode, Bundle data) {

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The URL comes from the LoginUrlCallback result bundle.
        final String loginDialogUrl = data.getString("loginDialogUrl");

        Uri url = Uri.parse(loginDialogUrl);
        try {
            // If extraction throws, redirectPrefix keeps its previous value.
            redirectPrefix = url.getQueryParameter("redirect");
        } catch (Exception e) {
            AppLogger.errorThrowable("Error occurred during extracting request parameters.",
                    e);
        }

        // Must run before the page loads so the redirect is intercepted; each call installs a new
        // client and new listeners.
        configureWebView();

        // A state saved in onPause brings back the earlier page and history instead of a fresh
        // load.
        if (webViewState != null && !webViewState.isEmpty()) {
            webView.restoreState(webViewState);
        } else {
            webView.loadUrl(loginDialogUrl);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manual_login, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSuccess(int resultCode, Bundle data, String callback) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            // No active activity.
            return;
        }
        // Dispatch by tag: the login URL result loads the page, and the login result is checked
        // for RESULT_OK.
        if (LoginUrlCallback.TAG.equals(callback)) {
            loadLoginUrl(resultCode, data);
        } else if (LoginCallback.TAG.equals(callback)) {
            onConfirmResult(resultCode, data);
        }
    }

    @Override
    public void startLogin(boolean trySilentLogin, String refreshToken) {
        // Without trySilentLogin, or without a context, nothing happens here. A given token is
        // used with msisdn "Unknown"; otherwise the stored msisdn and token are both required, and
        // if either is empty the web login is started.
        if (trySilentLogin && getContext() != null) {
            if (!TextUtil.isEmpty(refreshToken)) {
                requestLogin(refreshToken, "Unknown");
            } else {
                String lastMsisdn = CredentialStore.getMsisdn(getActivity(), null);
                String userRefreshToken = CredentialStore.getUserRefreshToken(getActivity(), null);
                if (!TextUtil.isEmpty(lastMsisdn) && !TextUtil.isEmpty(userRefreshToken)) {
                    requestLogin(userRefreshToken, lastMsisdn);
                } else {
                    finishAuthentication();
                }
            }
        } 
    }

}
