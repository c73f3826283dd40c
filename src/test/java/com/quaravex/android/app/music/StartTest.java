package com.quaravex.android.app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.PermissionActivity;
import com.quaravex.android.app.music.services.PurchaseService;

import de.o2.android.app.music.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the app as the manifest says (the Application, then the MAIN/LAUNCHER activity), plays
 * the host's part where Robolectric has none (the storage permission, the sign-in page in the
 * WebView, the bound service) and waits for MainActivity's CMS tabs. With
 * -Dstart.screenshot=FILE it also prints the texts on screen and writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private static StubServer server;

    private final List<Activity> activities = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws InterruptedException {
        // The port is the one the app's resources name; wait while another build holds it.
        for (int i = 0; server == null; i++) {
            try {
                server = StubServer.start(8089);
            } catch (java.io.UncheckedIOException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startsFromTheLauncherSignsInAndShowsTheCmsTabs() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, resolved.activityInfo.name);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bindPurchaseService();
        start(launcher);

        boolean signedIn = false;
        MainActivity main = null;
        for (int i = 0; i < 600 && (main == null || tabTitles(main).isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Activity top = activities.get(activities.size() - 1);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    grantStoragePermission(top);
                } else if (next.getComponent() != null) {
                    start(next);
                }
            }
            top = activities.get(activities.size() - 1);
            if (top instanceof PermissionActivity && !top.isFinishing()) {
                confirmPermissionExplanation();
            }
            WebView webView = top.findViewById(R.id.webView);
            if (!signedIn && webView != null && shadowOf(webView).getLastLoadedUrl() != null) {
                signIn(webView, shadowOf(webView).getLastLoadedUrl());
                signedIn = true;
            }
            if (top instanceof MainActivity) {
                main = (MainActivity) top;
            }
        }
        assertNotNull("MainActivity was not reached", main);

        List<String> titles = tabTitles(main);
        assertEquals(cmsTabTitles(), titles);

        String screenshot = System.getProperty("start.screenshot");
        if (screenshot != null) {
            // The pages load their first items a moment after they are shown.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            for (String text : textsOnScreen(main.getWindow().getDecorView(), new ArrayList<>())) {
                System.out.println(text);
            }
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                for (String text : dialog.isShowing() ? textsOnScreen(dialog.getWindow().getDecorView(), new ArrayList<>())
                        : new ArrayList<String>()) {
                    System.out.println("[dialog] " + text);
                }
            }
            writeScreenshot(main.getWindow().getDecorView(), screenshot);
        }
    }

    private void start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activities.add(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Android would start the service the activities bind; Robolectric needs its binder. */
    private void bindPurchaseService() {
        Intent intent = new Intent(app, PurchaseService.class);
        PurchaseService service = Robolectric.buildService(PurchaseService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, PurchaseService.class), service.onBind(intent));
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
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** As a browser: fetch the page, post the data file's user, hand the redirect to the app. */
    private void signIn(WebView webView, String pageUrl) throws Exception {
        JsonObject user = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("user");
        String page = read(new URL(pageUrl).openStream());
        String redirect = page.replaceAll("(?s).*name=\"redirect\" value=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        String action = page.replaceAll("(?s).*<form method=\"post\" action=\"([^\"]*)\".*", "$1");
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(pageUrl), action).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "redirect=" + URLEncoder.encode(redirect, "UTF-8")
                + "&msisdn=" + URLEncoder.encode(user.get("msisdn").getAsString(), "UTF-8")
                + "&password=" + URLEncoder.encode(user.get("password").getAsString(), "UTF-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String location = post.getHeaderField("Location");
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location)) {
            webView.loadUrl(location);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }

    private static List<String> tabTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The titles of the stand-in's CMS collections that MainActivity shows as pages. */
    private static List<String> cmsTabTitles() throws Exception {
        JsonObject cms = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("cms");
        List<String> titles = new ArrayList<>();
        for (String section : new String[]{"highlights", "topTracks", "topAlbums", "newTracks", "newAlbums", "teasers", "genres"}) {
            int id = cms.getAsJsonObject("sections").get(section).getAsInt();
            for (com.google.gson.JsonElement collection : cms.getAsJsonArray("collections")) {
                if (collection.getAsJsonObject().get("id").getAsInt() == id) {
                    titles.add(collection.getAsJsonObject().get("title").getAsString());
                }
            }
        }
        return titles;
    }

    private static List<String> textsOnScreen(View view, List<String> texts) {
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

    private static void writeScreenshot(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
