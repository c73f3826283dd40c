/*
 * Runs the whole app under Robolectric against a StubServer through AppDriver, starting from the
 * launcher intent or a screen's intent and checking what follows. The areas covered are sign-in,
 * update offers, offline start, session expiry, logout, settings, help and text screens, the
 * storage-permission gate, deep links, the install referrer, push registration, binary updates and
 * file migration. A fresh StubServer starts before each test and stops after it; tests that cut
 * the network stop it early and set the field to null so stopServer skips it. Helpers wait by
 * running the app repeatedly with runUntil, find dialogs and views by their shown text, and read
 * Robolectric's captured log to see which code paths ran.
 */
package com.quaravex.android.app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.quaravex.android.app.music.activities.LoginActivity;
import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.NetworkErrorActivity;

import de.o2.android.app.music.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The account and app jobs, driven from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountAppJobsTest {

    /**
     * Set to null by tests that stop the server themselves, so stopServer does not stop it a
     * second time.
     */
    private StubServer server;

    @Before
    public void startServer() throws InterruptedException {
        server = AppDriver.startServer();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static boolean onMain(AppDriver d) {
        return d.top() instanceof MainActivity;
    }

    /** Runs the app until a shown dialog holds the text, and returns it. */
    private static Dialog awaitDialog(AppDriver driver, String text) throws Exception {
        // A one-element array lets the lambda hand the found dialog out, since captured locals
        // must be effectively final.
        Dialog[] found = new Dialog[1];
        assertTrue(text, driver.runUntil(d -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                Context owner = dialog.getContext();
                // Peels wrapper contexts, such as the theme wrapper a dialog gets, until it
                // reaches the owning Activity or a context that is not a wrapper.
                while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
                    owner = ((android.content.ContextWrapper) owner).getBaseContext();
                }
                // Only this run's screens: a dialog of an earlier test's activity may still be listed.
                if (d.activities.contains(owner) && dialog.isShowing() && dialogText(dialog).contains(text)) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        }));
        // Can only be null when runUntil gave false, and in that case the assertTrue above has
        // already failed.
        return found[0];
    }

    private static String dialogText(Dialog dialog) {
        // Joins every text under the dialog's decor view with "|", so contains() finds a title, a
        // message or a button label alike.
        return String.join("|", AppDriver.textsOnScreen(dialog.getWindow().getDecorView(), new ArrayList<>()));
    }

    /** Signs in from the launcher and returns the driver on MainActivity. */
    private static AppDriver signedIn() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launcherIntent());
        // Fails here instead of in the caller, so every test that uses signedIn starts on
        // MainActivity.
        assertTrue("MainActivity was not reached", driver.runUntil(AccountAppJobsTest::onMain));
        return driver;
    }

    @Test
    public void signInRefusesAWrongPasswordAndTheNextStartSignsInSilently() throws Exception {
        AppDriver wrong = new AppDriver();
        // With a wrong password the sign-in page comes back showing an error marker instead of
        // leading on.
        wrong.password = "wrong";
        wrong.start(wrong.launcherIntent());
        // Waits until the login screen's web view has been given page content through
        // loadDataWithBaseURL.
        assertTrue(wrong.runUntil(d -> {
            WebView web = d.top().findViewById(R.id.webView);
            return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
        }));
        // The extra idle time lets the refused post be answered, so the check below sees the page
        // with the error and not the first load.
        wrong.idle(2000);
        assertTrue(wrong.top() instanceof LoginActivity);
        assertTrue(shadowOf((WebView) wrong.top().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("id=\"error\""));

        // The right password on the same page leads on to MainActivity.
        AppDriver right = new AppDriver();
        // A new driver, whose password is not overridden, takes over the same LoginActivity
        // instead of starting a new one.
        right.activities.add(wrong.top());
        assertTrue(right.runUntil(AccountAppJobsTest::onMain));

        // The next start needs no page: the stored refresh token signs in.
        AppDriver next = new AppDriver();
        // A null password leaves the driver nothing to enter, so reaching MainActivity shows that
        // the stored refresh token was used.
        next.password = null;
        next.start(next.launcherIntent());
        assertTrue("no silent sign-in", next.runUntil(AccountAppJobsTest::onMain));
    }

    @Test
    public void offeredUpdateWithALinkOpensTheBrowser() throws Exception {
        // Integer.MAX_VALUE as the offered version code is above any installed one. false makes
        // the offer optional, and "link" leads to the given URL.
        server.offerUpdate(Integer.MAX_VALUE, "99.0", false, "link", server.getBaseUrl() + "/about");
        AppDriver driver = new AppDriver();
        driver.start(driver.launcherIntent());
        AlertDialog dialog = (AlertDialog) awaitDialog(driver, driver.app.getString(R.string.update_available));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle(100);
        // getNextStartedActivity pops the most recently recorded start, here the browser intent.
        Intent browser = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.getBaseUrl() + "/about", browser.getDataString());
        // Following the link also finishes the activity that showed the offer.
        assertTrue(driver.top().isFinishing());

        // Any Activity may ask, not only an AppCompatActivity.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // Added to the driver's list so awaitDialog accepts dialogs owned by this activity.
        driver.activities.add(plain);
        // The check is called directly on the plain activity, and the same offer dialog must
        // appear again.
        app.update.AppUpdateManager.getInstance().checkForUpdate(plain, null);
        awaitDialog(driver, driver.app.getString(R.string.update_available));
    }

    @Test
    public void forcedUpdateDeclinedClosesTheApp() throws Exception {
        // true marks the update as forced; with "appStore" no URL is needed.
        server.offerUpdate(Integer.MAX_VALUE, "99.0", true, "appStore", null);
        AppDriver driver = new AppDriver();
        driver.start(driver.launcherIntent());
        AlertDialog dialog = (AlertDialog) awaitDialog(driver, driver.app.getString(R.string.urgent_update_available));

        // Declining a forced update finishes the screen that showed it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.idle(100);
        assertTrue(driver.top().isFinishing());
        // runUntil must run out without ever reaching MainActivity or opening more than three
        // activities, so the app goes no further after the refusal.
        assertFalse(driver.runUntil(d -> onMain(d) || d.activities.size() > 3));
    }

    @Test
    public void updateAcceptedWithoutAnAppStoreClosesTheApp() throws Exception {
        server.offerUpdate(Integer.MAX_VALUE, "99.0", true, "appStore", null);
        AppDriver driver = new AppDriver();
        Activity login = driver.start(driver.launcherIntent());
        AlertDialog dialog = (AlertDialog) awaitDialog(driver, driver.app.getString(R.string.urgent_update_available));
        // The host's part: no activity answers the store's link.
        shadowOf(driver.app).checkActivities(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle(100);
        // login is the first activity of the run, returned by start; it must finish even though
        // the store could not be opened.
        assertTrue(login.isFinishing());
    }

    @Test
    public void withoutNetworkTheStartOffersLoginAgainAndTheOfflineWallet() throws Exception {
        // Stopping and nulling the server makes every request fail and keeps stopServer from
        // stopping it again.
        server.stop();
        server = null;
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the device look offline to anything that asks
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver driver = new AppDriver();
        driver.start(driver.launcherIntent());
        ((AlertDialog) awaitDialog(driver, driver.app.getString(R.string.unknown_server_error))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the error dialog's positive button, the app moves on to NetworkErrorActivity.
        driver.idle(100);
        assertTrue(driver.runUntil(d -> d.top() instanceof NetworkErrorActivity));

        NetworkErrorActivity error = (NetworkErrorActivity) driver.top();
        // The click handlers are called directly with no view, and each start is checked by
        // popping it from the shadow application.
        error.onLoginClick(null);
        assertEquals(LoginActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        error.onWalletClick(null);
        assertEquals("com.quaravex.android.app.music.activities.WalletActivity",
                shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAppReportReachesTheServerOnce() throws Exception {
        // The app is signed in and then started a second time from the launcher; the server counts
        // the app-info reports it receives.
        AppDriver driver = signedIn();
        driver.start(driver.launcherIntent());
        // Two seconds of idling give a second report time to arrive if the second start sent one.
        driver.idle(2000);
        assertEquals(1, server.getAppInfoReports().size());
    }

    /** As a user: taps the row showing the text (the nearest clickable view holding it). */
    private static boolean tap(android.view.View root, String text) {
        // Climbs from the matching text view through its parents to the first one with a click
        // listener, as a tap on a row's label reaches the row. Returns false when the text is
        // absent or nothing above it listens.
        android.view.View view = find(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof android.view.View ? (android.view.View) view.getParent() : null;
        }
        return view != null && view.performClick();
    }

    private static android.view.View find(android.view.View view, String text) {
        // Depth-first search in child order. contentEquals compares characters only, so styled
        // text matches a plain string.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        // The instanceof check in the loop condition ends the loop at once for leaf views, and the
        // first match found wins.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static boolean logged(String part) {
        // Searches every message ShadowLog has captured since the last clear, so tests clear it
        // first when an earlier message could match.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Collects what a presenter reports. */
    private static final class Answer implements app.network.callback.ResultListener {
        /**
         * Stays null until either callback fires, so tests wait for it to be non-null; success and
         * failure are not told apart.
         */
        Integer code;
        android.os.Bundle data;

        @Override
        public void onSuccess(int resultCode, android.os.Bundle bundle, String tag) {
            code = resultCode;
            data = bundle;
        }

        @Override
        public void onFailure(int resultCode, android.os.Bundle bundle, String tag) {
            code = resultCode;
            data = bundle;
        }
    }

    @Test
    public void aRejectedSessionSignsInAgainAndWithoutATokenTheAppReturnsToTheSignIn() throws Exception {
        AppDriver driver = signedIn();
        // The server now rejects the current session, so the next call needs a new sign-in with
        // the stored refresh token.
        server.expireSessions();
        Answer credits = new Answer();
        new app.music.presenters.WalletPresenter().loadRemainingCredits(credits);
        assertTrue(driver.runUntil(d -> credits.code != null));
        // The answer arrives on the main looper, hence the wait; the rejected call reports -1 to
        // its listener.
        assertEquals(-1, (int) credits.code);

        // A sign-in that gets no answer has ended as well: the next rejected call signs in again.
        server.expireSessions();
        // With sign-ins cut, the renewal gets no answer; the login callback's tag showing up in
        // the log marks that attempt as ended.
        server.cutSignIns(true);
        org.robolectric.shadows.ShadowLog.clear();
        new app.music.presenters.WalletPresenter().loadRemainingCredits(new Answer());
        assertTrue(driver.runUntil(d -> logged(app.network.callback.LoginCallback.TAG)));
        // Sign-ins are answered again, and the next rejected call must renew the session instead
        // of being held by the unanswered attempt.
        server.cutSignIns(false);
        Answer after = new Answer();
        new app.music.presenters.WalletPresenter().loadRemainingCredits(after);
        assertTrue(driver.runUntil(d -> after.code != null));
        assertEquals(-1, (int) after.code);

        server.expireSessions();
        // With refresh tokens revoked as well, renewal is refused, and the app shows its restart
        // dialog.
        server.revokeRefreshTokens();
        new app.music.presenters.WalletPresenter().loadRemainingCredits(new Answer());
        ((AlertDialog) awaitDialog(driver, driver.app.getString(R.string.abstractRestApiIntentService_applicationWillRestart))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The message lists the tracked activities, so a failure shows where the app ended up.
        assertTrue(driver.activities.toString(), driver.runUntil(d -> d.top() instanceof LoginActivity));
        // The refused refresh token is no longer stored.
        assertEquals(null, app.credential.CredentialStore.getUserRefreshToken(driver.app, null));

        // Signing in on that page leads on to MainActivity.
        AppDriver again = new AppDriver();
        // A new driver takes over that login screen and signs in on it.
        again.activities.add(driver.top());
        assertTrue(again.runUntil(AccountAppJobsTest::onMain));
    }

    @Test
    public void logoutFromTheDrawerEndsTheSessionAndShowsTheSignIn() throws Exception {
        AppDriver driver = signedIn();
        android.app.NotificationManager notifications = (android.app.NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so the test can check that signing out clears it; the
        // channel id only serves to build it.
        notifications.notify(7, new androidx.core.app.NotificationCompat.Builder(driver.app, "x").setSmallIcon(R.mipmap.material_notification_icon).build());
        assertTrue(tap(driver.top().findViewById(R.id.left_drawer), "Sign out"));
        // Without a password the sign-in page is only shown and not filled in.
        driver.password = null;
        // Waits until the login web view has loaded a URL, meaning the sign-in page was requested.
        assertTrue(driver.runUntil(d -> d.top() instanceof LoginActivity && d.top().findViewById(R.id.webView) != null
                && shadowOf((WebView) d.top().findViewById(R.id.webView)).getLastLoadedUrl() != null));
        assertEquals(null, app.credential.CredentialStore.getUserRefreshToken(driver.app, null));
        assertEquals(0, shadowOf(notifications).size());
        // The server refuses the ended session; without a token the app asks for a sign-in instead of answering.
        boolean[] loginRequested = new boolean[1];
        // A local broadcast with the action "loginRequest" marks that the app asked for a sign-in.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(driver.app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginRequested[0] = true;
            }
        }, new android.content.IntentFilter("loginRequest"));
        Answer credits = new Answer();
        new app.music.presenters.WalletPresenter().loadRemainingCredits(credits);
        assertTrue(driver.runUntil(d -> loginRequested[0]));
        // The listener is never answered, because without a refresh token the call ends in the
        // login request.
        assertEquals(null, credits.code);
    }

    @Test
    public void settingsSwitchStatisticsAndPushAndShowTheVersion() throws Exception {
        AppDriver driver = signedIn();
        // Started through the driver, so runUntil and top() see the settings screen.
        Activity settings = driver.start(new Intent(driver.app, com.quaravex.android.app.music.activities.SettingsActivity.class));
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                settings.getFragmentManager().findFragmentById(R.id.settings_contentFragment);
        // The version preference's summary shows the app's version name.
        assertEquals("16.10.0", fragment.findPreference(driver.app.getString(R.string.key_version)).getSummary());

        android.preference.CheckBoxPreference statistics = (android.preference.CheckBoxPreference)
                fragment.findPreference(driver.app.getString(R.string.key_sendAnonymousStatistics));
        // Turning the setting on and then off makes it off through a real change, whatever value
        // was stored before.
        statistics.setChecked(true);
        statistics.setChecked(false);
        org.robolectric.shadows.ShadowLog.clear();
        app.tracking.AnalyticsTracker.getInstance(driver.app).trackScreen("Settings", "probe");
        // With statistics off, screen tracking writes no analytics log line.
        assertFalse(logged("analytics screen"));
        statistics.setChecked(true);
        app.tracking.AnalyticsTracker.getInstance(driver.app).trackScreen("Settings", "probe");
        assertTrue(logged("analytics screen"));

        ((android.preference.CheckBoxPreference) fragment.findPreference(driver.app.getString(R.string.key_push_notification))).setChecked(false);
        // Turning push off goes out to the server; idling gives that request time to finish before
        // the user info is read back.
        driver.idle(1000);
        Answer info = new Answer();
        new app.music.presenters.UserPresenter().loadUserInfo(info);
        assertTrue(driver.runUntil(d -> info.code != null));
        // The default of true means a missing key would also fail this check.
        assertFalse(info.data.getBoolean("pushNotificationEnabled", true));

        // A user-info request that fails keeps the user's choice.
        server.stop();
        server = null;
        // With the server stopped, the user-info request of the session refresh fails, and its
        // callback logs under UserInfoCallback.TAG.
        com.quaravex.android.app.music.application.MmmsApplication.getInstance().refreshSession();
        assertTrue(driver.runUntil(d -> logged(app.network.callback.UserInfoCallback.TAG)));
        driver.idle(100);
        // After the failure the application's push flag is still off, as the user set it.
        assertFalse(com.quaravex.android.app.music.application.MmmsApplication.getInstance().isPushNotificationEnabled());
    }

    @Test
    public void helpShowsTheServersGroupAndOpensPrivacyAsText() throws Exception {
        AppDriver driver = new AppDriver();
        // Granted first; without the storage permission the help screen leaves for the permission
        // gate, as a later test shows.
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity help = driver.start(new Intent(driver.app, com.quaravex.android.app.music.activities.HelpActivity.class));
        // Waits for a question from the server's help group to appear on the screen.
        assertTrue(driver.runUntil(d -> shows(help, "How do I buy a track?")));
        assertTrue(tap(help.getWindow().getDecorView(), "Privacy notice"));
        // The privacy entry opens the text screen with the "privacy" parameter.
        Intent text = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(com.quaravex.android.app.music.activities.TextualContentActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("privacy", text.getStringExtra("textual_param"));
    }

    @Test
    public void textsShowTheServersTextAndTheTermsDialog() throws Exception {
        AppDriver driver = new AppDriver();
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowLog.clear();
        // Starting the screen requests the text at once; the log line with category=privacy shows
        // that the request used that category.
        Activity text = driver.start(new Intent(driver.app, com.quaravex.android.app.music.activities.TextualContentActivity.class)
                .putExtra("textual_param", "privacy"));
        assertTrue(logged("category=privacy"));
        assertTrue(driver.runUntil(d -> shows(text, "Privacy notice")));

        ((com.quaravex.android.app.music.activities.AbstractActivity) text).onTermsOfUseLinkClicked(null);
        // The terms link opens a dialog that holds its title.
        awaitDialog(driver, "Terms and conditions");
    }

    @Test
    public void withoutStoragePermissionTheScreenAsksAndForwardsWhenGranted() throws Exception {
        AppDriver driver = new AppDriver();
        Activity help = driver.start(new Intent(driver.app, com.quaravex.android.app.music.activities.HelpActivity.class));
        // Without storage permission the help screen finishes at once and starts the gate, which
        // the test then starts itself from the recorded intent.
        assertTrue(help.isFinishing());
        Intent gate = shadowOf(driver.app).getNextStartedActivity();
        Activity permission = driver.start(gate);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The gate's explanation dialog has been confirmed, so the permission request recorded
        // next must carry the gate's request code.
        driver.idle(100);
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The storage array is used by the denial and grant below.
        assertEquals(66, shadowOf(permission).getLastRequestedPermission().requestCode);

        // An interrupted request answers with empty arrays: the gate does not forward.
        permission.onRequestPermissionsResult(66, new String[0], new int[0]);
        // Empty arrays leave the gate open and start nothing.
        assertFalse(permission.isFinishing());
        // A denial shows a dialog whose positive button opens the app's details page in the system
        // settings.
        permission.onRequestPermissionsResult(66, storage, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle(100);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(driver.app).getNextStartedActivity().getAction());

        // The shadow must hold the grant too, so permission checks made after the result agree
        // with it.
        shadowOf(driver.app).grantPermissions(storage);
        permission.onRequestPermissionsResult(66, storage, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // A grant forwards to the screen that was first asked for, and then the gate finishes.
        assertEquals(com.quaravex.android.app.music.activities.HelpActivity.class.getName(),
                shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(permission.isFinishing());
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        // The voucher must exist on the server for the redeem link at the end.
        server.addVoucher("SPRING5", 5);
        AppDriver driver = new AppDriver();
        // Each path is resolved through the manifest's intent filters to the activity that handles
        // the link, which is then started explicitly.
        for (String link : new String[]{"/album/2001", "/albumdownload/2002", "/audiobook/2101", "/audiobookdownload/2102", "/track/3002"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("musicstore://open" + link));
            android.content.pm.ResolveInfo target = driver.app.getPackageManager().resolveActivity(view, 0);
            driver.start(view.setClassName(driver.app, target.activityInfo.name));
            // Each link ends on AlbumDetailsActivity with the same path and with MainActivity
            // under it in the driver's list.
            assertTrue(link, driver.runUntil(d -> d.top() instanceof com.quaravex.android.app.music.activities.AlbumDetailsActivity
                    && link.equals(d.top().getIntent().getData().getPath())
                    && d.activities.stream().anyMatch(a -> a instanceof MainActivity)));
        }
        // The track's screen shows none of the album's purchase and download controls.
        driver.idle(2000);
        // The last link opened a track; idling first lets the screen settle before each of these
        // views is checked as not shown.
        for (int id : new int[]{R.id.preBuy, R.id.buy, R.id.downloadAllButton, R.id.stopDownloadButton, R.id.walletItemFunctionsCard}) {
            assertFalse(driver.top().findViewById(id).isShown());
        }
        // The voucher link lands on MainActivity with the redeem dialog fragment added.
        Intent voucher = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("musicstore://open/voucher/SPRING5"));
        voucher.setClassName(driver.app, driver.app.getPackageManager().resolveActivity(voucher, 0).activityInfo.name);
        driver.start(voucher);
        assertTrue(driver.runUntil(d -> d.top() instanceof MainActivity && ((MainActivity) d.top())
                .getSupportFragmentManager().findFragmentByTag("redeemVoucherDialogFragment") != null));
    }

    @Test
    public void theInstallReferrerIsKeptForThePromotionMatchAndSentToAnalytics() throws Exception {
        AppDriver driver = new AppDriver();
        org.robolectric.shadows.ShadowLog.clear();
        // The referrer arrives percent-encoded, as the store's broadcast sends it.
        driver.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dshop%26utm_campaign%3Dspring"));
        driver.idle(100);
        // It is stored exactly as received, while analytics logs the decoded campaign.
        assertEquals("utm_source%3Dshop%26utm_campaign%3Dspring",
                android.preference.PreferenceManager.getDefaultSharedPreferences(driver.app).getString("installReferrer", null));
        assertTrue(logged("Install Referrer"));
        assertTrue(logged("referrer=spring"));

        // A percent sign that starts no escape cannot be decoded; the referrer is still kept.
        driver.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=shop&utm_campaign=50%off"));
        // "%of" is not a valid escape, so decoding fails, yet the raw string is stored all the
        // same.
        driver.idle(100);
        assertEquals("utm_source=shop&utm_campaign=50%off",
                android.preference.PreferenceManager.getDefaultSharedPreferences(driver.app).getString("installReferrer", null));
    }

    @Test
    public void pushRegistersTheTokenWherePlayServicesGiveOne() throws Exception {
        // Without push services on this host, MainActivity logs that and starts no registration
        // service.
        AppDriver driver = signedIn();
        // This host has no Play Services: MainActivity says so and starts no registration.
        assertTrue(logged(driver.app.getString(R.string.mainActivity_onCreate_noPlayServicesFound)));
        // Drains every recorded service start, and none of them may be the registration service.
        for (Intent service; (service = shadowOf(driver.app).getNextStartedService()) != null; ) {
            assertFalse(service.getComponent().getClassName().endsWith("GMSRegistrationIntentService"));
        }
        // Where they are, the service hands the token to the application, which registers it.
        com.quaravex.android.app.music.models.view.FCMRegistrationInfo info = new com.quaravex.android.app.music.models.view.FCMRegistrationInfo();
        info.setRegistrationId("push-token-1");
        info.setMsisdn(app.credential.CredentialStore.getMsisdn(driver.app, null));
        com.quaravex.android.app.music.application.MmmsApplication.getInstance().registerPushToken(info);
        // The server records each registration as the token and the msisdn separated by a space.
        assertTrue(driver.runUntil(d -> server.getPushRegistrations().size() == 1));
        assertEquals("push-token-1 " + info.getMsisdn(), server.getPushRegistrations().get(0));
        // Each answer to the application reads the user's push setting again, also on a presenter's thread used before.
        com.quaravex.android.app.music.application.MmmsApplication application = com.quaravex.android.app.music.application.MmmsApplication.getInstance();
        app.music.presenters.AccountService account = new app.music.presenters.AccountService();
        // In each turn the push flag is cleared before a registration, and the answer must set it
        // again from the user's setting, the second turn reusing the same AccountService.
        for (String token : new String[]{"push-token-2", "push-token-3"}) {
            driver.idle(3000);
            application.setPushNotificationEnabled(false);
            account.registerNotification(token, info.getMsisdn(), application);
            assertTrue(token, driver.runUntil(d -> application.isPushNotificationEnabled()));
        }
    }

    @Test
    public void anUpdateAsBinaryIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The update URL points at a file the server already serves, so the download gets real
        // bytes.
        String url = server.getBaseUrl() + "/media/preview/3002.wav?from=update/check";
        server.offerUpdate(Integer.MAX_VALUE, "99.0", false, "binaryDownload", url);
        // The host's part: mounted storage with room.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Registers 1000 total, free and available blocks for external storage, so the free-space
        // check has room.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        AppDriver driver = new AppDriver();
        driver.start(driver.launcherIntent());
        ((AlertDialog) awaitDialog(driver, driver.app.getString(R.string.update_available))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent installer = null;
        // Polls up to 100 times with 100 ms of idling each, about 10 s, until the installer intent
        // has been started.
        for (int i = 0; i < 100 && installer == null; i++) {
            driver.idle(100);
            installer = shadowOf(driver.app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        java.io.File file = new java.io.File(installer.getData().getPath());
        // The saved file is named after the URL's last path segment, without the query.
        assertEquals("3002.wav", file.getName());
        assertTrue(file.length() > 0);
    }

    @Test
    public void migrationMovesDownloadsByArtistAndAlbumAndCanBeAborted() throws Exception {
        AppDriver driver = new AppDriver();
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The host's part: a public folder with a device-like short path (the app keeps paths within 127 characters).
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(java.nio.file.Files.createTempDirectory("sd"));
        // The file sits in the old app folder under the public Music directory, where the
        // migration looks for downloads.
        java.io.File old = new java.io.File(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_MUSIC), driver.app.getString(R.string.preferences_migrateMusicFilesPreference_mmsDirectory)), "3002.mp3");
        old.getParentFile().mkdirs();
        java.nio.file.Files.write(old.toPath(), new byte[]{1, 2, 3});
        // A finished track row that points at the old file; the migration reads the track's data
        // from it to build the new path.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("articleId", 3002L);
        row.put("type", "TRACK");
        row.put("title", "Midnight Ferry");
        row.put("thumbnailUrl", "");
        row.put("state", "DONE");
        row.put("localfileUri", old.getPath());
        // insert returns the new row's URI, and null would mean the provider did not add the row.
        assertNotNull(driver.app.getContentResolver().insert(com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider.TRACKS_URI, row));

        // Built with a controller and not with the driver, so the test can recreate, pause and
        // resume the screen itself.
        org.robolectric.android.controller.ActivityController<com.quaravex.android.app.music.activities.SettingsActivity> screen =
                Robolectric.buildActivity(com.quaravex.android.app.music.activities.SettingsActivity.class).setup();
        Activity settings = screen.get();
        driver.activities.add(settings);
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                settings.getFragmentManager().findFragmentById(R.id.settings_contentFragment);
        android.preference.DialogPreference migrate = (android.preference.DialogPreference)
                fragment.findPreference(driver.app.getString(R.string.key_migrate_music_files));
        // A one-element array so the finally block can reach the preference found after
        // recreation.
        android.preference.DialogPreference[] restored = new android.preference.DialogPreference[1];
        try {
            // onClick is protected in DialogPreference; calling it by reflection opens the dialog
            // as a tap on the preference would.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(migrate, "onClick");
            // Waits until the dialog's OK button is enabled before trying the abort.
            assertTrue(driver.runUntil(d -> migrate.getDialog().findViewById(R.id.okButton).isEnabled()));
            Dialog first = migrate.getDialog();
            first.findViewById(R.id.abortButton).performClick();
            driver.idle(100);
            // Aborting closes the dialog and moves nothing.
            assertFalse(first.isShowing());
            assertTrue(old.exists());

            // The user turns the screen with the dialog open, then moves the files with the restored one.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(migrate, "onClick");
            assertTrue(driver.runUntil(d -> migrate.getDialog().findViewById(R.id.okButton).isEnabled()));
            // recreate destroys and rebuilds the activity as a rotation would, and the open dialog
            // comes back on the new fragment's preference.
            screen.recreate();
            android.preference.PreferenceFragment turned = (android.preference.PreferenceFragment)
                    screen.get().getFragmentManager().findFragmentById(R.id.settings_contentFragment);
            restored[0] = (android.preference.DialogPreference) turned.findPreference(driver.app.getString(R.string.key_migrate_music_files));
            assertTrue(driver.runUntil(d -> restored[0].getDialog().findViewById(R.id.okButton).isEnabled()));
            restored[0].getDialog().findViewById(R.id.okButton).performClick();
            // The user leaves the app while the files move and comes back to the same screen.
            screen.pause().saveInstanceState(new android.os.Bundle()).stop().restart().start().resume();
            android.widget.ProgressBar progress = restored[0].getDialog().findViewById(R.id.progress);
            // Progress at 100 and the old file gone together mark the end of the move.
            assertTrue(driver.runUntil(d -> progress.getProgress() == 100 && !old.exists()));
            // Once the migration has finished, its preference is removed from the screen.
            assertEquals(null, turned.findPreference(driver.app.getString(R.string.key_migrate_music_files)));
            android.database.Cursor cursor = driver.app.getContentResolver().query(
                    com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider.TRACKS_URI,
                    new String[]{"localfileUri"}, "articleId = ?", new String[]{"3002"}, null);
            assertTrue(cursor.moveToFirst());
            java.io.File moved = new java.io.File(cursor.getString(0));
            cursor.close();
            assertTrue(moved.getPath(), moved.exists());
            // The new path is built from the artist, album, track number and title known for track
            // 3002.
            assertTrue(moved.getPath(), moved.getPath().endsWith("/Music/Nova Lindqvist/Glass Harbour/02 Midnight Ferry.mp3"));
        } finally {
            // The manager outlives the screen here, as no one destroys the activity.
            com.quaravex.android.app.music.asynctasks.MigrationManager.getInstance().removeListener(
                    (com.quaravex.android.app.music.asynctasks.MigrateMusicFilesTask.MigrationListener) migrate);
            // Both preferences were registered as listeners with the singleton manager; removing
            // them keeps later tests from calling into these screens.
            com.quaravex.android.app.music.asynctasks.MigrationManager.getInstance().removeListener(
                    (com.quaravex.android.app.music.asynctasks.MigrateMusicFilesTask.MigrationListener) restored[0]);
        }
    }
}
