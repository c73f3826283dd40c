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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The account and app jobs of issue 11, driven from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountAppJobsTest {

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

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String dialogText(Dialog dialog) {
        return String.join("|", AppDriver.textsOnScreen(dialog.getWindow().getDecorView(), new ArrayList<>()));
    }

    /** Signs in from the launcher and returns the driver on MainActivity. */
    private static AppDriver signedIn() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launcherIntent());
        assertTrue("MainActivity was not reached", driver.runUntil(AccountAppJobsTest::onMain));
        return driver;
    }

    @Test
    public void signInRefusesAWrongPasswordAndTheNextStartSignsInSilently() throws Exception {
        AppDriver wrong = new AppDriver();
        wrong.password = "wrong";
        wrong.start(wrong.launcherIntent());
        assertTrue(wrong.runUntil(d -> {
            WebView web = d.top().findViewById(R.id.webView);
            return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
        }));
        wrong.idle(2000);
        assertTrue(wrong.top() instanceof LoginActivity);
        assertTrue(shadowOf((WebView) wrong.top().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("id=\"error\""));

        // The right password on the same page leads on to MainActivity.
        AppDriver right = new AppDriver();
        right.activities.add(wrong.top());
        assertTrue(right.runUntil(AccountAppJobsTest::onMain));

        // The next start needs no page: the stored refresh token signs in.
        AppDriver next = new AppDriver();
        next.password = null;
        next.start(next.launcherIntent());
        assertTrue("no silent sign-in", next.runUntil(AccountAppJobsTest::onMain));
    }

    @Test
    public void offeredUpdateWithALinkOpensTheBrowser() throws Exception {
        server.offerUpdate(Integer.MAX_VALUE, "99.0", false, "link", server.getBaseUrl() + "/about");
        AppDriver driver = new AppDriver();
        driver.start(driver.launcherIntent());
        assertTrue(driver.runUntil(d -> shownDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) shownDialog();
        assertTrue(dialogText(dialog).contains(driver.app.getString(R.string.update_available)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle(100);
        Intent browser = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.getBaseUrl() + "/about", browser.getDataString());
        assertTrue(driver.top().isFinishing());
    }

    @Test
    public void forcedUpdateDeclinedClosesTheApp() throws Exception {
        server.offerUpdate(Integer.MAX_VALUE, "99.0", true, "appStore", null);
        AppDriver driver = new AppDriver();
        driver.start(driver.launcherIntent());
        assertTrue(driver.runUntil(d -> shownDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) shownDialog();
        assertTrue(dialogText(dialog).contains(driver.app.getString(R.string.urgent_update_available)));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.idle(100);
        assertTrue(driver.top().isFinishing());
        assertFalse(driver.runUntil(d -> onMain(d) || d.activities.size() > 3));
    }

    @Test
    public void withoutNetworkTheStartOffersLoginAgainAndTheOfflineWallet() throws Exception {
        server.stop();
        server = null;
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver driver = new AppDriver();
        driver.start(driver.launcherIntent());
        assertTrue(driver.runUntil(d -> shownDialog() != null && !(d.top() instanceof com.quaravex.android.app.music.activities.PermissionActivity)));
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle(100);
        assertTrue(driver.runUntil(d -> d.top() instanceof NetworkErrorActivity));

        NetworkErrorActivity error = (NetworkErrorActivity) driver.top();
        error.onLoginClick(null);
        assertEquals(LoginActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        error.onWalletClick(null);
        assertEquals("com.quaravex.android.app.music.activities.WalletActivity",
                shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAppReportReachesTheServerOnce() throws Exception {
        AppDriver driver = signedIn();
        driver.start(driver.launcherIntent());
        driver.idle(2000);
        assertEquals(1, server.getAppInfoReports().size());
    }
}
