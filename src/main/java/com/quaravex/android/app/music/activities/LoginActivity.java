/*
 * Runs the gate that must pass before login starts. In onCreate it checks for an app update, and
 * the update listener callbacks then finish the activity, continue to login, or download an update
 * after a storage permission request. Continuing may first run a logout through AuthService, whose
 * success callback calls continueLogin again. The embedded login fragment starts only after two
 * things: loginDone has been set by that work, and the two-second delay posted in onResume has
 * run. Whichever happens second starts it. Ad results arrive through onSuccess and fill the top
 * and bottom web views.
 */
package com.quaravex.android.app.music.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.network.callback.LogoutCallback;
import app.network.callback.AdsCallback;
import app.music.presenters.AuthService;
import app.download.DownloadListener;
import app.download.DownloadTask;
import app.log.AppLogger;
import app.update.AppUpdateManager;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.fragments.AbstractAuthFragment;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.models.view.AdsItemDTO;

import de.o2.android.app.music.R;

import java.util.ArrayList;

public class LoginActivity extends AbstractActivity implements AbstractAuthFragment.OnFragmentInteractionListener, AppUpdateManager.UpdateListener, DownloadListener {
    /**
     * Looked up in initViews; startLoginFragment skips it until it is attached.
     */
    private AbstractAuthFragment loginFragment;
    /**
     * Set once the update check, download or logout step lets login go on. It is passed to the
     * fragment and checked together with delayElapsed to decide when the fragment starts.
     */
    private boolean loginDone;
    /**
     * Read from the "logoutIsRequired" extra in onCreate and cleared after a successful logout, so
     * the second continueLogin pass reaches the fragment.
     */
    private boolean logoutRequired;
    /**
     * Token from the "deepLinkToken" extra, handed to the fragment once and then dropped.
     */
    private String deepLinkToken;
    private  WebView adsBottomWebView;
    private WebView adsTopWebView;
    /**
     * Recreated in every onResume and nulled in onPause, so the delayed start cannot fire while
     * the activity is paused.
     */
    private Handler delayHandler;
    private Runnable delayedRunnable;
    /**
     * Set by the delayed runnable. pendingShow is set instead when login was ready before the
     * delay ran, so whichever side finishes second starts the fragment.
     */
    private boolean delayElapsed;
    private boolean pendingShow;
    /**
     * Account saved by downloadBinary so it outlives the asynchronous permission request and
     * reaches the download task.
     */
    private String userName;
    private DownloadTask storageTask;
    /**
     * Passed to onDismissed when storage access is refused, so a refusal acts like dismissing the
     * update with the same flag.
     */
    private boolean logoutFlag;

    private void checkForUpdate() {
        AppUpdateManager.getInstance().checkForUpdate(this, this);
    }
    /**
     * Downloads only with write-storage access. If access is already granted, the download starts
     * at once. Otherwise the system request uses code 1, which onRequestPermissionsResult matches.
     * When a rationale should be shown, a yes/no dialog comes first, and "no" is treated as
     * dismissing the update.
     */
    private void requestStoragePermission() {
        boolean needsWriteStoragePermission;
        needsWriteStoragePermission= ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;

        if (needsWriteStoragePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.permission_allow_access_to_storage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        onDismissed(logoutFlag);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
          startStorageTask();
        }

    }

    /**
     * The task gets this activity as its listener, so its onDownloadStopped call later lets login
     * go on; userName is its only argument.
     */
    private void startStorageTask() {
        storageTask = new DownloadTask(this);
        storageTask.execute(userName);

    }

    private void dismissTextualContentDialog(){
    }

    /**
     * The runnable marks the delay as over and starts the fragment only if login already finished
     * and is waiting. Otherwise it leaves the start to the login step that finishes later.
     */
    private void createDelayedLoginStart() {
        delayHandler = new Handler();
        delayedRunnable = new Runnable() {
            @Override
            public void run() {
                delayElapsed = true;
                if (pendingShow && loginDone) {
                    startLoginFragment();
                }
            }
        };
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener acceptListener, final DialogInterface.OnClickListener denyListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, acceptListener)
                .setNegativeButton(R.string.no, denyListener)
                .create()
                .show();
    }

    /**
     * Dismissing the task's progress dialog before destruction keeps it from staying attached to
     * this activity's window.
     */
    @Override
    protected void onDestroy() {
        if(storageTask != null) {
            storageTask.dismissProgressDialog();
        }

        super.onDestroy();
    }

    /**
     * Must run before the fragment can be started, since startLoginFragment needs loginFragment.
     * onCreate skips it when PermissionActivity reports a denied permission.
     */
    private void initViews() {
        setContentView(R.layout.activity_login);

        // Get fragment
        loginFragment = (AbstractAuthFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment);
        VideoView splashVideo =  (VideoView) findViewById(R.id.splash_videoView);
        adsTopWebView = (WebView) findViewById(R.id.ads_top_webView);
        adsBottomWebView = (WebView) findViewById(R.id.ads_bottom_webView);
    }

    /**
     * Clearing deepLinkToken after the call means any later start passes null instead of the same
     * token again.
     */
    private void startLoginFragment() {
        if (loginFragment != null && loginFragment.isAdded()) {
            loginFragment.startLogin(loginDone, deepLinkToken);
            deepLinkToken = null;
        }
    }

    /**
     * Only RESULT_OK results are used. Each item with both a position and HTML goes to the bottom
     * or top web view for that position. Items missing either value, or with any other position,
     * are skipped.
     */
    private void handleAdsResult(final int resultCode, final Bundle resultData) {
        if (resultCode == RESULT_OK) {
            final ArrayList<Parcelable> resultList = resultData.getParcelableArrayList("adsItems");
            if (resultList != null && !resultList.isEmpty()) {
                for (final Parcelable element : resultList) {
                    final AdsItemDTO adsItem = (AdsItemDTO) element;
                   if(adsItem.getPosition() != null){ if(adsItem.getAdHtmlStructure() != null){
                       switch(adsItem.getPosition()){
                           case BOTTOM:
                               loadHtml(adsBottomWebView,adsItem.getAdHtmlStructure());
                               break;
                           case TOP:
                               loadHtml(adsTopWebView,adsItem.getAdHtmlStructure());
                               break;
                       }
                   }}}}}}



    /**
     * Two seconds, written as 2 * 1000 milliseconds. createDelayedLoginStart must run first so
     * delayHandler and delayedRunnable are set.
     */
    protected void postDelayedLoginStart() {
        delayHandler.postDelayed(delayedRunnable, 2 * 1000);
    }

    @Override
    public void onNoUpdateFound() {
        // no update available
        continueLogin();
    }

    /**
     * After the download task stops, login goes on the same way as the non-logout branch of
     * continueLogin.
     */
    @Override
    public void onDownloadStopped() {
        loginDone = true;
        if (delayElapsed) {
            startLoginFragment();
        } else {
            pendingShow = true;
        }
    }

    /**
     * The first check closes an extra copy started from the launcher when this task already has
     * activities below it, so the existing task is shown rather than a new login. The update check
     * and view setup run only when no permission is denied.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmmsApplication.getInstance().setStreamingEnabled(false);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        logoutRequired = getIntent().getBooleanExtra("logoutIsRequired", false);
        if (getIntent().getExtras() != null) {
            deepLinkToken = getIntent().getExtras().getString("deepLinkToken");
        }

        reportAppIfNeeded();
        boolean isPermissionsRequired = PermissionActivity.hasAnyPermissionDenied();
        if (!isPermissionsRequired) {
            if (!isFinishing()) {
                checkForUpdate();
            }

            initViews();
            dismissTextualContentDialog();


        }
    }

    /**
     * Storing the new intent makes later getIntent calls see it. logoutRequired and deepLinkToken
     * are read only in onCreate, so they keep their old values.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        if(delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
        }
        super.onPause();
    }

    /**
     * Code 1 is the storage request from requestStoragePermission. An empty result array counts as
     * refused.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        if (requestCode == 1) {
            boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if(permissionGranted) {
                startStorageTask();
            } else {
                onDismissed(logoutFlag);
            }
        }
    }

    /**
     * A new handler and runnable are made on each resume, so a delay cut off by onPause runs its
     * full two seconds again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        createDelayedLoginStart();
        postDelayedLoginStart();
    }

    /**
     * Ad failures return early and never reach the base class handling used for other commands.
     */
    @Override
    public void onFailure(final int resultCode, final Bundle resultData, final String command) {
        if (AdsCallback.TAG.equals(command)) {
            return;
        }
        super.onFailure(resultCode, resultData, command);
    }

    /**
     * loginDone is set before finishing, and the store is opened after finish. If no app can
     * handle the store URI, the failure is only logged.
     */
    @Override
    public void openAppStore() {
        loginDone = true;
        finish();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.music"));
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            AppLogger.errorThrowable(getString(R.string.appUpdate_link_failed), e);
        }
    }

    /**
     * Called from the update flow to download the binary. Both values are kept in fields for the
     * permission callbacks.
     */
    @Override
    public void downloadBinary(String account, boolean isLogout) {
        userName=account;
        logoutFlag=isLogout;
        requestStoragePermission();

    }

    /**
     * The activity finishes before the link opens. Any exception from parsing the link or starting
     * the viewer is logged.
     */
    @Override
    public void openLink(final String link) {
        finish();
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        } catch (final Exception e) {
            AppLogger.errorThrowable(getString(R.string.appUpdate_link_failed), e);
        }
    }

    /**
     * true closes the activity with loginDone set; false means the update check is over and login
     * continues.
     */
    @Override
    public void onDismissed(final boolean noUpdateBtn) {
        if (noUpdateBtn) {
            loginDone = true;
            finish();
        } else {
            // update check done
            continueLogin();
        }
    }

    /**
     * When logout is required, login waits for the logout result in onSuccess, which clears the
     * flag and calls back here.
     */
    private void continueLogin() {
        if (logoutRequired) {
            new AuthService().logout(this);

        } else {
            loginDone = true;
            if (delayElapsed) {
                startLoginFragment();
            } else {
                pendingShow = true;
            }
        }
    }

    /**
     * <p>
     * Start login process via LoginActivity.
     * </p>
     * @param calledActivity
     *      Activity that triggered the login process.
     */
    public static void startLogin(final AbstractActivity calledActivity, final ActivityType targetActivity, boolean isLogout) {
        // The target type and the caller's data URI travel with the intent. With a logout and a
        // deep link, the token query parameter is extracted and the new task clears the current
        // one.
        final Intent intent = new Intent(calledActivity, LoginActivity.class);

        Uri deeplinkUri = calledActivity.getIntent().getData();

        intent.putExtra("targetActivity", targetActivity);
        intent.setData(deeplinkUri);
        if (isLogout && deeplinkUri != null) {
            intent.putExtra("deepLinkToken", deeplinkUri.getQueryParameter(calledActivity.getString(R.string.deeplink_param_token)));
            intent.putExtra("logoutIsRequired", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // putExtras copies every caller extra after the values above, so a caller extra with the
        // same key, such as "targetActivity", replaces the one set here.
        if (calledActivity.getIntent().getExtras() != null && !calledActivity.getIntent().getExtras().isEmpty()) {
            // pass on the caller's extras
            intent.putExtras(calledActivity.getIntent());
        }
        if (calledActivity.getIntent().getAction() != null) {
            intent.setAction(calledActivity.getIntent().getAction());
        }
        calledActivity.startActivity(intent);
        // The caller finishes so it does not stay behind the login screen.
        calledActivity.finish();
    }

    /**
     * <p>
     * Start login process via LoginActivity.
     * </p>
     * @param calledActivity
     *      Activity that triggered the login process.
     */
    public static void startLogin(final AbstractActivity calledActivity, final ActivityType targetActivity) {
        startLogin(calledActivity, targetActivity, false);
    }

    /**
     * A LogoutCallback success clears the logout requirement and runs continueLogin again, which
     * now reaches the fragment branch. Commands that match neither tag go to the base class.
     */
    @Override
    public void onSuccess(final int resultCode, final Bundle resultData, final String command) {
        if (LogoutCallback.TAG.equals(command)) {
            logoutRequired = false;
            continueLogin();

        } else if (AdsCallback.TAG.equals(command)) {
            handleAdsResult(resultCode, resultData);
        } else {
            super.onSuccess(resultCode, resultData, command);
        }
    }

    /**
     * Returns true without inflating any menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public String getAnalyticsName() {
        return "Login";
    }

    @Override
    public String getAnalyticsCategory() {
        return "Login";
    }


}
