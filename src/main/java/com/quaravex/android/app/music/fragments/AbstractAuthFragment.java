package com.quaravex.android.app.music.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import app.cache.database.tables.DownloadStatus;
import app.util.connectivity.ConnectivityUtil;
import app.log.AppLogger;
import app.util.text.TextUtil;
import app.tracking.AnalyticsTracker;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.database.contentprovider.ContentCallbacks;
import com.quaravex.android.app.music.database.contentprovider.ContentQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.ContentResolverQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;

import de.o2.android.app.music.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Abstract fragment to encapsulate the login process.
 * 
 */
public abstract class AbstractAuthFragment extends AbstractFragment
        implements ContentCallbacks.ContentCallbackListener {

    /**
     * Created in onCreate. queryDownloadedTracks must not run before that.
     */
    private ContentQueryHandler queryHandler;

    /**
     * Enumeration representing the login type.
     */
    protected enum LoginType {
        INVALID, PASSWORD, SMS_CODE, ACCESS_TOKEN
    }

    /**
     * Interface the hosting activity has to implement.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Replaced in onCreate with the network description. It is included in the login analytics
     * strings.
     */
    protected String deviceInfo = "unknown";

    /**
     * Retained fragment to manage states during a UI configuration change (e.g. rotation).
     */
    public static class LoginStateFragment extends Fragment {

        /**
         * SMS processing enabled.
         */
        private boolean smsProcessingEnabled;
        /**
         * Manual login attempt.
         */
        private boolean manualLoginAttempt;

        /**
         * Default constructor.
         */
        public LoginStateFragment() {
            // Local variable only; no login type is stored.
            LoginType loginType = LoginType.PASSWORD;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // make fragment persistent across configuration changes (e.g.
            // rotation)
            setRetainInstance(true);
        }

        /**
         * Gets if a SMS code can be processed.
         * 
         * @return TRUE if a SMS code can be processed else FALSE
         */
        public boolean isSmsProcessingEnabled() {
            return smsProcessingEnabled;
        }

        /**
         * Gets if the current login attempt is manual.
         * 
         * @return TRUE if the current login attempt is manual else FALSE.
         */
        public boolean isManualLoginAttempt() {
            return manualLoginAttempt;
        }

        /**
         * Sets if the current login attempt is manual.
         * 
         * @param manualLoginAttempt TRUE if the current login attempt is manual else FALSE.
         */
        public void setManualLoginAttempt(boolean manualLoginAttempt) {
            AppLogger.infoFormatted(R.string.loginActivity_manualLoginAttemptSet,
                    manualLoginAttempt);
            this.manualLoginAttempt = manualLoginAttempt;
        }

        /**
         * Sets if SMS processing can be performed.
         * 
         * @param smsProcessingEnabled TRUE if a SMS code can be processed else FALSE.
         */
        public void setSmsProcessingEnabled(boolean smsProcessingEnabled) {
            AppLogger.infoFormatted(R.string.loginActivity_smsProcessingState,
                    smsProcessingEnabled);
            this.smsProcessingEnabled = smsProcessingEnabled;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return value is unused.
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        queryHandler = new ContentResolverQueryHandler(getActivity().getContentResolver());
        queryHandler.setListener(this);
        // Runs on every create. onLoginSuccess runs it again to refresh the tracks cache's
        // download list.
        queryDownloadedTracks();
        this.deviceInfo = ConnectivityUtil.getNetworkDescription();
    }

    /**
     * Queries the downloaded tracks.
     */
    public void queryDownloadedTracks() {
        // Token 1 routes the result to loadDownloadedTracks in onQueryComplete.
        queryHandler.startQuery(getActivity(), 1, null,
                UserUniqueContentProvider.DOWNLOAD_TASKS_CONTENT_URI, new String[] {"_id",
                        "articleId", "state",
                        "localfileUri", "remainingLicenses",
                        "collectionId", "artist",
                        "title", "thumbnailUrl",
                        "duration", "hasUnlimitedLicense" },
                null, null, null);
    }

    @Override
    public void onDatabaseFull(int token, Object cookie) {

    }

    /**
     * Download tracks callback for query complete.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            switch (token) {
                case 1: // downloaded tracks query
                    try {
                        // The cursor is closed in every path, including when loading throws.
                        // Unknown tokens are closed by the check below.
                        loadDownloadedTracks(cursor, cookie);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    @Override
    public void onOperationComplete(int token, Object cookie, int sectionNumber, Object result) {
    }

    @Override
    public void onBulkInsertComplete(int token, Object cookie, int result) {
    }

    /**
     * Loads the downloaded tracks from the cursor and hands them to the downloaded tracks cache.
     */
    private void loadDownloadedTracks(Cursor cursor, Object cookie) {

        ArrayList<DownloadedTracksModel> downloadedTracksModels = new ArrayList<>();
        // An empty cursor leaves the tracks cache's list as it is.
        while (cursor.moveToNext()) {
            long articleId = cursor.getLong(cursor.getColumnIndex("articleId"));
            long mobileContentId = cursor.getLong(cursor.getColumnIndex("_id"));

            DownloadStatus state = DownloadStatus.fromValue(cursor.getString(cursor.getColumnIndex("state")));
	    	String localFileUri = cursor.getString(cursor.getColumnIndex("localfileUri"));
            int remLicenses = cursor.getInt(cursor.getColumnIndex("remainingLicenses"));
            long collectionId = cursor.getLong(cursor.getColumnIndex("collectionId"));
            String artist = cursor.getString(cursor.getColumnIndex("artist"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String thumbnailURL = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
            long duration = cursor.getLong(cursor.getColumnIndex("duration"));
            // Only the value 1 means unlimited.
            boolean hasUnlimitedLicense = cursor.getInt(cursor.getColumnIndex("hasUnlimitedLicense")) == 1 ? true : false;

            // If the downloaded file no longer exists, fall back to state NEW
            // and drop the local file URI.
        	if (DownloadStatus.DONE.equals(state) && !TextUtil.isEmpty(localFileUri) && (!new File(localFileUri).exists()))
        	{
        		state=DownloadStatus.NEW;
        		localFileUri=null;
        	}

            DownloadedTracksModel downloadedTracksModel = new DownloadedTracksModel(articleId, mobileContentId, collectionId,	state, localFileUri, remLicenses, artist, title, thumbnailURL, duration, hasUnlimitedLicense);

            downloadedTracksModels.add(downloadedTracksModel);
        }
        // Merges into the session's list by wallet id, updating state and file of known tracks.
        MmmsApplication.getInstance().getDownloadedTracksCache().putTracks(downloadedTracksModels);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Logs a login failure with the given reason.
     * 
     * @param reason The reason.
     */
    protected void logLoginFailure(String reason) {
        // For example, "Login failed|<deviceInfo>|No params". A null reason becomes an empty last
        // field.
        String result = String.format("Login failed|%s|%s", deviceInfo, reason == null ? ""
                : reason);
        AnalyticsTracker.getInstance(getContext()).trackScreen("Login", result);
        AppLogger.debug(result);
    }

    /**
     * Start refresh token request.
     * 
     * @param refreshToken The refresh token.
     * @param msisdn The msisdn.
     */
    protected void requestLogin(String refreshToken, String msisdn) {
        // Silently skipped when detached, and no callback fires in that case.
        if (getActivity() == null) {
            return;
        }

        loginRequester.loginWithRefreshToken(msisdn, refreshToken, this);
    }

    /**
     * Starts the login.
     * 
     * @param trySilentLogin Whether a login without user interaction is attempted.
     * @param refreshToken The refresh token.
     */
    public abstract void startLogin(boolean trySilentLogin, String refreshToken);

    /**
     * Handles a successful login.
     */
    protected void onLoginSuccess() {
        String result = String.format("Login success|%s", deviceInfo);
        AnalyticsTracker.getInstance(getContext()).trackScreen("Login", result);
        AppLogger.debug(result);
        // Every successful login turns debug mode on and analytics off.
        MmmsApplication.getInstance().setDebugMode(true);
        MmmsApplication.getInstance().setAnalyticsEnabled(false);
        queryDownloadedTracks();
    }

}
