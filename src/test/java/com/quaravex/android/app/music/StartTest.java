/*
 * Boots the app through AppDriver from its launcher intent, against one stub server shared by
 * every test in the class. It then steps the driver until MainActivity is on top with at least one
 * tab. The tab titles read from the TabLayout must equal, in order, the titles that cmsTabTitles
 * looks up in the server's data for a fixed list of seven sections. When the start.screenshot
 * system property is set, the test idles longer, prints the texts of the main window and of each
 * showing dialog, and draws the decor view into a PNG at that path.
 */
package com.quaravex.android.app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.android.app.music.activities.MainActivity;

import de.o2.android.app.music.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the app as the manifest says (the Application, then the MAIN/LAUNCHER activity), with
 * AppDriver playing the host's part where Robolectric has none, and waits for MainActivity's CMS
 * tabs. With -Dstart.screenshot=FILE it also prints the texts on screen and writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Started once in startServer and stopped once in stopServer, so every test in this class sees
     * the same server state.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws InterruptedException {
        server = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startsFromTheLauncherSignsInAndShowsTheCmsTabs() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launcherIntent());
        // The wait also requires tabs, because MainActivity can be on top before its CMS pages
        // exist; tabTitles returns an empty list until then.
        assertTrue("MainActivity was not reached",
                driver.runUntil(d -> d.top() instanceof MainActivity && !tabTitles((MainActivity) d.top()).isEmpty()));
        MainActivity main = (MainActivity) driver.top();

        // List equality compares position by position, so the tabs must appear in the same section
        // order that cmsTabTitles uses, not just with the same titles.
        assertEquals(cmsTabTitles(), tabTitles(main));

        String screenshot = System.getProperty("start.screenshot");
        if (screenshot != null) {
            // The pages load their first items a moment after they are shown.
            driver.idle(5000);
            // Each root gets its own empty list, so the main window's texts are printed apart from
            // each dialog's texts.
            for (String text : AppDriver.textsOnScreen(main.getWindow().getDecorView(), new ArrayList<>())) {
                System.out.println(text);
            }
            // A dialog that was shown and has since closed fails the isShowing check and
            // contributes an empty list, so nothing is printed for it.
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                for (String text : dialog.isShowing() ? AppDriver.textsOnScreen(dialog.getWindow().getDecorView(), new ArrayList<>())
                        : new ArrayList<String>()) {
                    System.out.println("[dialog] " + text);
                }
            }
            // Only the main window's decor view is drawn; dialogs have their own windows and do
            // not appear in this PNG.
            writeScreenshot(main.getWindow().getDecorView(), screenshot);
        }
    }

    /**
     * Returns an empty list while the activity has no tab_layout view, which the wait above treats
     * as not ready; a tab with null text is added as the string "null" through String.valueOf.
     */
    private static List<String> tabTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The titles of the stand-in's CMS collections that MainActivity shows as pages. */
    private static List<String> cmsTabTitles() {
        JsonObject cms = AppDriver.data().getAsJsonObject("cms");
        List<String> titles = new ArrayList<>();
        // Each section name maps to a collection id, and the collections array is then scanned for
        // that id. A section whose id matches no collection adds no title, and two collections
        // with the same id add two. Example: if sections.highlights is 12 and collection 12 is
        // titled X, then X is the first expected tab.
        for (String section : new String[]{"highlights", "topTracks", "topAlbums", "newTracks", "newAlbums", "teasers", "genres"}) {
            // If the data lacks one of these section names, Gson's get returns null and getAsInt
            // throws, which fails the test.
            int id = cms.getAsJsonObject("sections").get(section).getAsInt();
            for (JsonElement collection : cms.getAsJsonArray("collections")) {
                if (collection.getAsJsonObject().get("id").getAsInt() == id) {
                    titles.add(collection.getAsJsonObject().get("title").getAsString());
                }
            }
        }
        return titles;
    }

    private static void writeScreenshot(View root, String path) throws Exception {
        // The size comes from the laid-out decor view; createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn here only because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
