/*
 * End-to-end checks of the main screen's catalogue features: tiles, tabs, the drawer, search,
 * previews and the teaser popup. Each test calls startMain, which builds a fresh AppDriver,
 * launches the app through its launcher intent and waits until MainActivity has tabs. The test
 * then taps, types or selects tabs and waits with driver.runUntil for a condition on the view tree
 * or on driver.top(). The stub server is shared by the whole class. The view helpers at the end
 * walk view hierarchies depth first and match only shown text views.
 */
package com.quaravex.android.app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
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
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.activities.SettingsActivity;

import de.o2.android.app.music.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import app.common.PreListeningPlayer;
import app.config.constants.AppConstants;

import org.xmlpull.v1.XmlPullParser;

import stubserver.StubServer;

/** The catalogue jobs of the main screen, each driven by taps and typed text from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenCatalogueTest {

    /**
     * Shared by all tests of the class: started once before the first test and stopped after the
     * last, so each test's app gets the same server data.
     */
    private static StubServer server;
    /**
     * Replaced by startMain at the start of each test, so the sign-in flag and the list of started
     * activities never carry over between tests; the helpers need startMain to have run first.
     */
    private AppDriver driver;

    @BeforeClass
    public static void startServer() throws InterruptedException {
        // AppDriver.startServer retries the fixed port once a second, up to 120 retries, so this
        // can block for about two minutes before it fails the class.
        server = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Frees the port for the next test class or build that asks for it.
        server.stop();
    }

    @Test
    public void homePagesShowTilesListsAndGenresAndPageOnScroll() throws Exception {
        MainActivity main = startMain();
        // Each runUntil round also starts requested activities, answers the permission screens and
        // signs in, so seeing the first tile's text means the app has got past all of these.
        assertTrue(driver.runUntil(d -> shows(main, "New: Static Bloom")));

        selectTab(main, "Top tracks");
        // Gives the pager time to lay out the newly selected page before shownList reads that
        // page's fragment view.
        driver.idle(1000);
        RecyclerView list = shownList(main);
        assertTrue(driver.runUntil(d -> list.getAdapter().getItemCount() == 20));
        // Position 19 is the last of the first 20 rows; scrolling there is what should make the
        // list fetch its next page, which the test expects to add exactly one row.
        list.scrollToPosition(19);
        assertTrue(driver.runUntil(d -> list.getAdapter().getItemCount() == 21));

        selectTab(main, "Genres");
        assertTrue(driver.runUntil(d -> shows(main, "Jazz")));
        // Only the selected tab is bold.
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // find returns the first TextView inside a tab's view, depth first; assertNotSame and
        // assertSame compare object identity, so the bold tab must use the very Typeface object
        // held in fontBold.
        assertNotSame(AppConstants.UiResources.fontBold, ((TextView) find(tabs.getTabAt(1).view, v -> v instanceof TextView)).getTypeface());
        // Tab 6 is taken to be the Genres tab just selected, and tab 1 an unselected one.
        assertSame(AppConstants.UiResources.fontBold, ((TextView) find(tabs.getTabAt(6).view, v -> v instanceof TextView)).getTypeface());
    }

    @Test
    public void drawerItemsOpenWhatTheirContentTypeNames() throws Exception {
        // On a Turkish device too (the runner restores the locale): the menu names the audiobook's type in capitals.
        Locale.setDefault(new Locale("tr", "TR"));
        // Set before startMain so that the app starts under the Turkish locale.
        MainActivity main = startMain();
        openDrawer(main);
        // textView counts only shown views, so the drawer entries match only once openDrawer has
        // opened the drawer.
        assertTrue(driver.runUntil(d -> shows(main.findViewById(R.id.left_drawer), "Bedtime listening")));

        // click climbs from the text view to its first clickable ancestor and clicks that.
        click(textView(main.findViewById(R.id.left_drawer), "Bedtime listening"));
        assertTrue(driver.runUntil(d -> d.top() instanceof CategoryDetailsActivity));

        // main's views are still queried directly even though other activities are now on top in
        // driver.activities.
        openDrawer(main);
        click(textView(main.findViewById(R.id.left_drawer), "Settings"));
        assertTrue(driver.runUntil(d -> d.top() instanceof SettingsActivity));

        openDrawer(main);
        click(textView(main.findViewById(R.id.left_drawer), "Audiobook of the month"));
        // trackCount gives -1 while the new screen has no list or adapter, so the condition waits
        // until the album's list is bound with its 4 rows.
        assertTrue(driver.runUntil(d -> d.top() instanceof AlbumDetailsActivity && trackCount(d.top()) == 4));
    }

    @Test
    public void tilesOpenAlbumAndAudiobookDetailsWithTracksAndPrices() throws Exception {
        MainActivity main = startMain();
        // tap scrolls the home list one position at a time until a shown row carries the tile's
        // text.
        tap(shownList(main), "New: Static Bloom");
        assertTrue(driver.runUntil(d -> d.top() instanceof AlbumDetailsActivity && trackCount(d.top()) == 3));
        Activity album = driver.top();
        assertEquals("Static Bloom", ((TextView) album.findViewById(R.id.title)).getText().toString());
        // Compared exactly, including the comma decimal and the trailing euro sign.
        assertEquals("5,99 €", ((TextView) album.findViewById(R.id.preBuy)).getText().toString());
        // A change of the store's data (credits to or from zero) reloads the tracks behind the loading view.
        MmmsApplication.getInstance().getDataStore().notifyChanged();
        // Read right after notifyChanged with no idling, so the switch to the loading view must
        // happen within that call.
        assertTrue(album.findViewById(R.id.loading).isShown());
        assertFalse(album.findViewById(R.id.list).isShown());
        // Requiring the list to be shown as well as 3 rows proves the loading view was swapped
        // back, not only that the rows are there.
        assertTrue(driver.runUntil(d -> trackCount(album) == 3 && album.findViewById(R.id.list).isShown()));

        tap(shownList(main), "Winter at Brannock Mill");
        // d.top() != album tells the new details screen apart from the earlier one, which also has
        // 3 tracks.
        assertTrue(driver.runUntil(d -> d.top() != album && trackCount(d.top()) == 3));
        assertEquals("Winter at Brannock Mill", ((TextView) driver.top().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void artistTileOpensTheArtistWithItsTabs() throws Exception {
        MainActivity main = startMain();
        tap(shownList(main), "The Quiet Orchard");
        // tabTitles is empty while sliding_tabs is missing or has no tabs, so size() > 0 waits for
        // the artist's tabs to be built.
        assertTrue(driver.runUntil(d -> d.top() instanceof ArtistDetailsActivity && tabTitles(d.top()).size() > 0));
        // String.valueOf turns a null title into "null", so a missing title fails as a mismatch
        // rather than a NullPointerException.
        assertEquals("The Quiet Orchard", String.valueOf(((AppCompatActivity) driver.top()).getSupportActionBar().getTitle()));
        assertTrue(driver.runUntil(d -> shows(d.top(), "Apple Wind")));
    }

    @Test
    public void categoryTeaserOpensTheCategoryWithCaptionAndTabs() throws Exception {
        MainActivity main = startMain();
        tap(shownList(main), "Songs for long summer drives");
        assertTrue(driver.runUntil(d -> d.top() instanceof CategoryDetailsActivity));
        // A second wait, because the tabs can be filled only after the activity is on top.
        assertTrue(driver.runUntil(d -> tabTitles(d.top()).size() == 3));
        assertEquals("Songs for long summer drives", String.valueOf(((AppCompatActivity) driver.top()).getSupportActionBar().getTitle()));
        assertTrue(driver.runUntil(d -> shows(d.top(), "Glass Harbour")));
    }

    @Test
    public void genreCellOpensGenreResultsWithoutEmptyTabs() throws Exception {
        MainActivity main = startMain();
        selectTab(main, "Genres");
        // The Genres page must be laid out before tap looks for its rows.
        driver.idle(1000);
        tap(shownList(main), "Jazz");
        assertTrue(driver.runUntil(d -> d.top() instanceof SearchResultsActivity && tabTitles(d.top()).size() == 2));
        // Only two titles, each with its result count in brackets; the other result types are
        // absent for this genre.
        assertEquals(Arrays.asList("Tracks (3)", "Albums (1)"), tabTitles(driver.top()));
        assertEquals("Jazz", String.valueOf(((AppCompatActivity) driver.top()).getSupportActionBar().getTitle()));

        // Left and shown again, the results still reload when the data store changes.
        Activity results = driver.top();
        // Pauses and resumes the activity without stopping it, as happens when the user leaves for
        // another screen and comes back.
        leaveAndReturn(results);
        MmmsApplication.getInstance().getDataStore().notifyChanged();
        // Checked at once after notifyChanged: the list must be emptied within that call.
        assertEquals(0, trackCount(results));
        assertTrue(driver.runUntil(d -> trackCount(results) == 3));
        // Reloaded once: the emptied list asks for no second first page.
        driver.idle(2000);
        // Two more seconds of running followed by the same count of 3 shows that no second load
        // added rows.
        assertEquals(3, trackCount(results));
    }

    @Test
    public void previewTapPlaysTheTrackAndASecondTapStopsIt() throws Exception {
        // ShadowMediaPlayer needs media info for each data source; this gives every source a 1000
        // ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = startMain();
        selectTab(main, "Top tracks");
        driver.idle(1000);
        RecyclerView list = shownList(main);
        assertTrue(driver.runUntil(d -> list.getChildCount() > 0));
        // The first shown row's imageFront view is the preview control being tapped.
        View image = list.getChildAt(0).findViewById(R.id.imageFront);
        click(image);
        assertTrue(driver.runUntil(d -> PreListeningPlayer.getInstance().isPlaying()));
        click(image);
        assertTrue(driver.runUntil(d -> !PreListeningPlayer.getInstance().isPlaying()));
    }

    /**
     * The shadow applies to this test only; it supplies the search view with the searchable info
     * parsed from the manifest.
     */
    @Test
    @Config(shadows = SystemSearchManager.class)
    public void searchSuggestsItemsAndShowsResultTabsWithCounts() throws Exception {
        MainActivity main = startMain();
        SearchView.SearchAutoComplete field = openSearch(main);
        field.setText("orch");
        // Typing starts the suggestion query; the wait lasts until the field's adapter holds the
        // two matches for "orch".
        assertTrue(driver.runUntil(d -> field.getAdapter() != null && field.getAdapter().getCount() == 2));
        // Stands in for picking the first suggestion: position 0, with the parent and view left
        // null.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertTrue(driver.runUntil(d -> d.top() instanceof ArtistDetailsActivity));
        assertEquals("The Quiet Orchard", String.valueOf(((AppCompatActivity) driver.top()).getSupportActionBar().getTitle()));

        field.setText("harbour");
        // As pressing the search key on the keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the fourth tab title ends with a bracket, so the last tab's count has
        // arrived before the titles are compared.
        assertTrue(driver.runUntil(d -> d.top() instanceof SearchResultsActivity && tabTitles(d.top()).size() == 4
                && tabTitles(d.top()).get(3).endsWith(")")));
        // Zero-count tabs stay here, unlike the genre results above.
        assertEquals(Arrays.asList("Tracks (2)", "Albums (1)", "Audiobooks (0)", "Artists (0)"), tabTitles(driver.top()));
    }

    @Test
    public void teaserPopupShowsOncePerReleaseAndOpensItsContent() throws Exception {
        MainActivity first = startMain();
        driver.idle(3000);
        // The first start after install shows no popup, even after three seconds.
        assertNull(teaserPopup(first));

        // Same driver and the same preferences, so the second start is the one that shows the
        // popup.
        MainActivity second = startMainAgain();
        assertTrue(driver.runUntil(d -> teaserPopup(second) != null && teaserPopup(second).getDialog() != null));
        // Turned while the popup shows, the screen and its popup are recreated.
        MainActivity turned = rotate(second);
        // rotate returns the recreated activity, and the popup is looked up again by its tag on
        // the new instance.
        assertTrue(driver.runUntil(d -> teaserPopup(turned) != null && teaserPopup(turned).getDialog() != null));
        // clickButton sits inside the dialog's own view, not in the activity.
        click(teaserPopup(turned).getDialog().findViewById(R.id.clickButton));
        assertTrue(driver.runUntil(d -> d.top() instanceof AlbumDetailsActivity && trackCount(d.top()) == 3));

        MainActivity third = startMainAgain();
        driver.idle(5000);
        // Already shown for this release, so the third start shows no popup even after five
        // seconds.
        assertNull(teaserPopup(third));
    }

    @Test
    public void listRowsOpenTheirAlbumOrTheAlbumOfTheirTrack() throws Exception {
        MainActivity main = startMain();
        selectTab(main, "New albums");
        driver.idle(1000);
        tap(shownList(main), "Low Tide Sessions");
        assertTrue(driver.runUntil(d -> d.top() instanceof AlbumDetailsActivity && trackCount(d.top()) == 3));
        Activity album = driver.top();

        selectTab(main, "Top tracks");
        driver.idle(1000);
        tap(shownList(main), "Apple Wind");
        // The track's album has 4 tracks, which tells it apart from the 3-track album opened
        // first.
        assertTrue(driver.runUntil(d -> d.top() != album && trackCount(d.top()) == 4));
        assertEquals("Orchard Songs", ((TextView) driver.top().findViewById(R.id.title)).getText().toString());
    }
    // --- driving the app as a user ---

    /** Starts the app again in a new process: the application's memory starts over, its preferences stay. */
    private MainActivity startMainAgain() throws Exception {
        // The application object lives on between starts here, so these two flags are reset by
        // hand, as a new process would start with them.
        MmmsApplication.getInstance().setOfflineMode(false);
        MmmsApplication.getInstance().setStorageReady(false);
        // Remembered so that the wait below accepts only a newly started MainActivity.
        Activity before = driver.top();
        driver.start(driver.launcherIntent());
        assertTrue(driver.runUntil(d -> d.top() instanceof MainActivity && d.top() != before
                && ((TabLayout) d.top().findViewById(R.id.tab_layout)).getTabCount() > 0));
        return (MainActivity) driver.top();
    }

    /** The system's part when the device turns: the activity is recreated from its saved state. */
    private MainActivity rotate(MainActivity activity) {
        // The ActivityController that built the activity, read from its shadow;
        // configurationChange recreates the activity when it does not handle the change itself,
        // and get() then returns the new instance.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        // Added so that driver.top() and runUntil work on the recreated activity.
        driver.activities.add(controller.get());
        return (MainActivity) controller.get();
    }

    /** The system's part when the user leaves the screen (e.g. for an album) and comes back. */
    private static void leaveAndReturn(Activity activity) {
        // performPause and performResume are hidden Activity methods, so they are called by
        // reflection; the resume gets false and the reason "back".
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
    }

    private static DialogFragment teaserPopup(MainActivity main) {
        // Null until a fragment with this tag is added; callers also check getDialog, because the
        // fragment can exist before its dialog does.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("teaserPopupDialog");
    }

    /** As a tap on the search icon of the action bar. */
    private SearchView.SearchAutoComplete openSearch(Activity activity) throws Exception {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding the action view creates the SearchView that the field is taken from.
        item.expandActionView();
        // The window manager's part: the shown activity's window is visible.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
        // Gives the expanded search view time to settle before its text field is returned.
        driver.idle(500);
        return item.getActionView().findViewById(R.id.search_src_text);
    }

    /** Scrolls the list until a row shows the text, then taps it. */
    private void tap(RecyclerView list, String text) throws Exception {
        // Without rows, getItemCount below could be 0 and the loop would end with no search.
        assertTrue(driver.runUntil(d -> list.getChildCount() > 0));
        // The item count is read again on each pass, so rows added by paging while scrolling are
        // searched too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Lets the list lay out and bind the rows it scrolled to before they are searched.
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
        // -1 means no list or no adapter yet, which is distinct from 0, an empty list.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static List<String> tabTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // A tab with no plain text carries its title in the text_1 view of its custom view.
            titles.add(String.valueOf(tab.getText() != null ? tab.getText() : ((TextView) tab.getCustomView().findViewById(R.id.text_1)).getText()));
        }
        return titles;
    }

    private MainActivity startMain() throws Exception {
        driver = new AppDriver();
        driver.start(driver.launcherIntent());
        // The tab count is checked too, since MainActivity can be on top before its tabs are
        // built.
        assertTrue("MainActivity was not reached", driver.runUntil(d -> d.top() instanceof MainActivity
                && ((TabLayout) d.top().findViewById(R.id.tab_layout)).getTabCount() > 0));
        return (MainActivity) driver.top();
    }

    /** As a user's swipe from the left edge. */
    private void openDrawer(Activity activity) throws Exception {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Gives the drawer time to lay out its entries before they are looked up.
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
        // Fails the test when no tab has exactly this title.
        throw new AssertionError("no tab " + title);
    }

    /** The list on the page the activity's pager shows. */
    private static RecyclerView shownList(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Asks the adapter for the fragment at the current position, so the list found is the one
        // on the visible page.
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (RecyclerView) find(((androidx.fragment.app.Fragment) page).getView(), v -> v instanceof RecyclerView);
    }

    /**
     * Depth-first, parent before children: returns the first match in that order, or null when
     * none matches.
     */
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
        // isShown requires the view and all of its ancestors to be visible, so text on a closed
        // drawer or a hidden page never matches.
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
        // Climbs parents until one is clickable, so a tap on a row's label reaches the row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The system's part: the searchable configuration of an activity, or of the app's default searchable activity. */
    @Implements(SearchManager.class)
    public static class SystemSearchManager {
        /**
         * Used when the manifest's searchable settings are needed; this answers from the package
         * manager's metadata.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            Bundle meta = pm.getActivityInfo(component, PackageManager.GET_META_DATA).metaData;
            // An activity without its own searchable metadata falls back to the activity named by
            // the application's android.app.default_searchable entry.
            if (meta == null || !meta.containsKey("android.app.searchable")) {
                String target = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
                        .getString("android.app.default_searchable");
                component = new ComponentName(app, target);
                meta = pm.getActivityInfo(component, PackageManager.GET_META_DATA).metaData;
            }
            // SearchableInfo's own hidden parser builds the result from the searchable XML
            // resource named in the metadata, the same way the platform does.
            Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
            parse.setAccessible(true);
            return (SearchableInfo) parse.invoke(null, app, app.getResources().getXml(meta.getInt("android.app.searchable")), component);
        }
    }
}
