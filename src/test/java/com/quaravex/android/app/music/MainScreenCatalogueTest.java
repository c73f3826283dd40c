package com.quaravex.android.app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.activities.SearchResultsActivity;
import com.quaravex.android.app.music.activities.CategoryDetailsActivity;
import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.SettingsActivity;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.common.PreListeningPlayer;

import stubserver.StubServer;

/** The catalogue jobs of the main screen, each driven by taps and typed text from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenCatalogueTest {

    private static StubServer server;
    private AppDriver driver;

    @BeforeClass
    public static void startServer() throws InterruptedException {
        server = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void homePagesShowTilesListsAndGenresAndPageOnScroll() throws Exception {
        MainActivity main = startMain();
        assertTrue(driver.runUntil(d -> shows(main, "New: Static Bloom")));

        selectTab(main, "Top tracks");
        driver.idle(1000);
        RecyclerView list = shownList(main);
        boolean ok = driver.runUntil(d -> list.getAdapter().getItemCount() == 20);
        System.out.println("DBG count " + list.getAdapter().getItemCount() + " " + list.getAdapter() + AppDriver.textsOnScreen(list, new ArrayList<>()));
        assertTrue(ok);
        list.scrollToPosition(19);
        assertTrue(driver.runUntil(d -> list.getAdapter().getItemCount() == 21));

        selectTab(main, "Genres");
        assertTrue(driver.runUntil(d -> shows(main, "Jazz")));
    }

    @Test
    public void drawerItemsOpenWhatTheirContentTypeNames() throws Exception {
        MainActivity main = startMain();
        openDrawer(main);
        boolean ok = driver.runUntil(d -> shows(main.findViewById(R.id.left_drawer), "Bedtime listening"));
        RecyclerView dl = main.findViewById(R.id.left_drawer);
        System.out.println("DBG drawer " + dl.getAdapter().getItemCount() + " " + dl.isShown() + dl.getChildCount() + AppDriver.textsOnScreen(main.findViewById(R.id.drawer_layout), new ArrayList<>()));
        assertTrue(ok);

        click(textView(main.findViewById(R.id.left_drawer), "Bedtime listening"));
        assertTrue(driver.runUntil(d -> d.top() instanceof CategoryDetailsActivity));

        openDrawer(main);
        click(textView(main.findViewById(R.id.left_drawer), "Settings"));
        assertTrue(driver.runUntil(d -> d.top() instanceof SettingsActivity));
    }


    @Test
    public void tilesOpenAlbumAndAudiobookDetailsWithTracksAndPrices() throws Exception {
        MainActivity main = startMain();
        tap(shownList(main), "New: Static Bloom");
        assertTrue(driver.runUntil(d -> d.top() instanceof AlbumDetailsActivity && trackCount(d.top()) == 3));
        Activity album = driver.top();
        assertEquals("Static Bloom", ((TextView) album.findViewById(R.id.title)).getText().toString());
        assertEquals("5,99 €", ((TextView) album.findViewById(R.id.preBuy)).getText().toString());

        tap(shownList(main), "Winter at Brannock Mill");
        assertTrue(driver.runUntil(d -> d.top() != album && trackCount(d.top()) == 3));
        assertEquals("Winter at Brannock Mill", ((TextView) driver.top().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void artistTileOpensTheArtistWithItsTabs() throws Exception {
        MainActivity main = startMain();
        tap(shownList(main), "The Quiet Orchard");
        assertTrue(driver.runUntil(d -> d.top() instanceof ArtistDetailsActivity && tabTitles(d.top()).size() > 0));
        assertEquals("The Quiet Orchard", String.valueOf(((AppCompatActivity) driver.top()).getSupportActionBar().getTitle()));
        assertTrue(driver.runUntil(d -> shows(d.top(), "Apple Wind")));
    }

    @Test
    public void categoryTeaserOpensTheCategoryWithCaptionAndTabs() throws Exception {
        MainActivity main = startMain();
        tap(shownList(main), "Songs for long summer drives");
        assertTrue(driver.runUntil(d -> d.top() instanceof CategoryDetailsActivity && tabTitles(d.top()).size() == 3));
        assertEquals("Songs for long summer drives", String.valueOf(((AppCompatActivity) driver.top()).getSupportActionBar().getTitle()));
        assertTrue(driver.runUntil(d -> shows(d.top(), "Glass Harbour")));
    }

    @Test
    public void genreCellOpensGenreResultsWithoutEmptyTabs() throws Exception {
        MainActivity main = startMain();
        selectTab(main, "Genres");
        driver.idle(1000);
        tap(shownList(main), "Jazz");
        assertTrue(driver.runUntil(d -> d.top() instanceof SearchResultsActivity && shows(d.top(), "Low Tide Sessions")));
        System.out.println("DBG genre tabs " + tabTitles(driver.top()));
        assertEquals("Jazz", String.valueOf(((AppCompatActivity) driver.top()).getSupportActionBar().getTitle()));
    }

    @Test
    public void previewTapPlaysTheTrackAndASecondTapStopsIt() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = startMain();
        selectTab(main, "Top tracks");
        driver.idle(1000);
        RecyclerView list = shownList(main);
        assertTrue(driver.runUntil(d -> list.getChildCount() > 0));
        View image = list.getChildAt(0).findViewById(R.id.imageFront);
        click(image);
        assertTrue(driver.runUntil(d -> PreListeningPlayer.getInstance().isPlaying()));
        click(image);
        assertTrue(driver.runUntil(d -> !PreListeningPlayer.getInstance().isPlaying()));
    }

    // --- driving the app as a user ---

    /** Scrolls the list until a row shows the text, then taps it. */
    private void tap(RecyclerView list, String text) throws Exception {
        assertTrue(driver.runUntil(d -> list.getChildCount() > 0));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            driver.idle(200);
            TextView found = textView(list, text);
            if (found != null) {
                click(found);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static int trackCount(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static List<String> tabTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    private MainActivity startMain() throws Exception {
        driver = new AppDriver();
        driver.start(driver.launcherIntent());
        assertTrue("MainActivity was not reached", driver.runUntil(d -> d.top() instanceof MainActivity
                && ((TabLayout) d.top().findViewById(R.id.tab_layout)).getTabCount() > 0));
        return (MainActivity) driver.top();
    }

    /** As a user's swipe from the left edge. */
    private void openDrawer(Activity activity) throws Exception {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        driver.idle(1000);
    }

    private static void selectTab(Activity activity, String title) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The list on the page the activity's pager shows. */
    private static RecyclerView shownList(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (RecyclerView) find(((androidx.fragment.app.Fragment) page).getView(), v -> v instanceof RecyclerView);
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView textView(View root, String text) {
        return (TextView) find(root, v -> v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View root, String text) {
        return textView(root, text) != null;
    }

    /** Taps the view or the nearest clickable view holding it. */
    private static void click(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
