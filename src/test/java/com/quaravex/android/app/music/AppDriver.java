package com.quaravex.android.app.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.android.app.music.activities.PermissionActivity;
import com.quaravex.android.app.music.services.PurchaseService;

import de.o2.android.app.music.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Drives the app as the host and the user would where Robolectric has no part of its own: starts
 * the activities the app starts, grants the storage permission when the permission screen asks,
 * signs in on the page the WebView was asked to load, and gives the activities the PurchaseService
 * binder.
 */
public class AppDriver {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    /** The password typed on the sign-in page; null types none. */
    public String password = data().getAsJsonObject("user").get("password").getAsString();
    /** The bound service; held here because its handler keeps only a weak reference to it. */
    public final PurchaseService purchaseService;
    private boolean signedIn;

    public AppDriver() {
        Intent intent = new Intent(app, PurchaseService.class);
        purchaseService = Robolectric.buildService(PurchaseService.class, intent).create().get();
        // Registers this instance's binder for the intent, so an activity's bindService gets this
        // same service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, PurchaseService.class), purchaseService.onBind(intent));
    }

    /** Starts the stand-in server on the port the app's resources name, waiting while another build holds it. */
    public static StubServer startServer() throws InterruptedException {
        // Tries up to 121 times, one second apart, so it gives up after about two minutes and
        // rethrows the last failure.
        for (int i = 0; ; i++) {
            try {
                return StubServer.start(8089);
            } catch (java.io.UncheckedIOException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    public static JsonObject data() {
        try {
            // The path is relative to the working directory of the test run.
            return new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/data.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Intent launcherIntent() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first launcher activity of the package is taken; get(0) throws if the package has
        // none.
        ResolveInfo resolved = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, resolved.activityInfo.name);
        return launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    public Activity top() {
        // Throws if no activity has been started yet.
        return activities.get(activities.size() - 1);
    }

    /** Lets the main looper and the app's background work run for about the given time. */
    public void idle(long millis) throws InterruptedException {
        // Each step moves the main looper's clock 100 ms and sleeps 10 ms, so background threads
        // can progress. The time is rounded up to whole steps: 250 gives three steps, 300 ms; 0
        // gives none.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Runs the app, playing the host's part, until the condition holds (at most a minute). */
    public boolean runUntil(Predicate<AppDriver> done) throws Exception {
        // 600 rounds of idle(100) is a minute of looper time, about six seconds of real sleep.
        for (int i = 0; i < 600; i++) {
            if (done.test(this)) {
                return true;
            }
            idle(100);
            Intent next;
            // Drains every activity started since the last round. Intents without a component and
            // not asking for permissions are dropped.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    // The prompt's answer goes to the top activity, taken as the one that asked.
                    grantStoragePermission(top());
                } else if (next.getComponent() != null) {
                    start(next);
                }
            }
            Activity top = top();
            if (top instanceof PermissionActivity && !top.isFinishing()) {
                confirmPermissionExplanation();
            }
            WebView webView = top.findViewById(R.id.webView);
            // Waits until the WebView has been asked to load a page; a null password never signs
            // in.
            if (!signedIn && password != null && webView != null && shadowOf(webView).getLastLoadedUrl() != null) {
                signIn(webView, shadowOf(webView).getLastLoadedUrl());
                // Set even when an error page was shown, so a wrong password is tried only once.
                signedIn = true;
            }
        }
        // One last check after the final round.
        return done.test(this);
    }

    /** As a user: OK on the app's own explanation of the permission it asks for. */
    private void confirmPermissionExplanation() {
        if (ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** As a user: allow in the system's permission prompt, which answers the asking activity. */
    private void grantStoragePermission(Activity activity) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replies with the request code of the activity's last request, granting only the storage
        // permission whatever was asked.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /**
     * As a browser: fetch the page, post the data file's user with the password, and hand a
     * redirect to the app's WebViewClient; a page that answers again (wrong password) is loaded.
     */
    private void signIn(WebView webView, String pageUrl) throws Exception {
        String msisdn = data().getAsJsonObject("user").get("msisdn").getAsString();
        String page = read(new URL(pageUrl).openStream());
        // If the page has no such field, replaceAll leaves the whole page as the value. The
        // attribute is HTML-escaped, hence the &amp; unescaping.
        String redirect = page.replaceAll("(?s).*name=\"redirect\" value=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        String action = page.replaceAll("(?s).*<form method=\"post\" action=\"([^\"]*)\".*", "$1");
        // The form action is resolved against the page's URL.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(pageUrl), action).openConnection();
        // The redirect must not be followed here, so its Location can reach the WebViewClient.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "redirect=" + URLEncoder.encode(redirect, "UTF-8")
                + "&msisdn=" + URLEncoder.encode(msisdn, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any answer other than a redirect is shown as a page. The error stream is null for
        // non-error codes.
        if (post.getResponseCode() != 302) {
            webView.loadDataWithBaseURL(pageUrl, read(post.getErrorStream() != null ? post.getErrorStream() : post.getInputStream()),
                    "text/html", "UTF-8", null);
            return;
        }
        String location = post.getHeaderField("Location");
        // A URL the client does not take over is loaded by the WebView itself.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location)) {
            webView.loadUrl(location);
        }
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }

    /** The texts of the shown text views below the view. */
    public static List<String> textsOnScreen(View view, List<String> texts) {
        // Only shown, non-empty text views count, collected parent first and depth first into the
        // given list.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textsOnScreen(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
