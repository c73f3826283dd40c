/*
 * Shows search results as a tab per result section, backed by a pager whose fragments each report
 * how many items they found. The activity is reached in three ways: a search intent builds the
 * tabs, a view intent jumps straight to an album, track or artist screen built from suggestion
 * JSON, and a deep link restarts the activity with the last URI path segment as the query. As
 * counts arrive through onItemCountLoaded they go into pageItemsCountMap and are shown in tab
 * titles. Once every tab has reported, the first tab with results is selected, empty tabs are
 * dropped for genre searches, and a reporting bundle with the query and total count is sent. Ads
 * arrive through onSuccess and fill a top and a bottom web view.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import app.network.callback.AdsCallback;
import app.network.callback.GenreBaseInfoCallback;
import app.format.pager.SearchTabAdapter;
import app.log.AppLogger;
import app.util.connectivity.ConnectivityUtil;
import app.tracking.AnalyticsTracker;

import com.google.android.material.tabs.TabLayout;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.fragments.SearchResultsFragment;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.models.view.AdsItemDTO;
import com.quaravex.android.app.music.models.view.GenreBaseInfoViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends AbstractActivity implements SearchResultsFragment.ItemCountListener {

    private ViewPager viewPager;
    private String campaignId;
    private CustomFontTextView emptyText;
    private WebView topAdsWebView;
    private WebView bottomAdsWebView;
    private TabLayout tabLayout;
    private boolean isResumed;
    private SearchTabAdapter searchAdapter;
    private boolean pendingTabCleanup = false;
    private int pageLoadCount;
    /**
     * Maps tab position to the item count its fragment reported. The first report for a position
     * wins. It is saved and restored across recreation, and removeEmptyTabs keeps its keys aligned
     * with the tab positions left.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> pageItemsCountMap = new HashMap<>();
    /**
     * Set once every tab has reported a count. It is saved in the instance state so the block that
     * sets it does not run again after recreation.
     */
    private boolean searchDetailsSent = false;

    private boolean isGenreSearch;

    private String query;

    @Override
    public void onFailure(int pCallerId, Bundle pResult, String pCallbackTag) {
        // Failures of the ads request are dropped here, so the base class never handles them.
        if (AdsCallback.TAG.equals(pCallbackTag)) {
            return;
        }
        super.onFailure(pCallerId, pResult, pCallbackTag);
    }

    @Override
    protected void startUp() {
    }

    private void handleUri(Uri uri) {
        // The current instance is finished and a new one is started with the last path segment as
        // both query and title. For example, /genre/rock starts a genre search for "rock".
        finish();
        final String path = uri.getPath();
        final String query = path.substring(path.lastIndexOf("/") + 1);

        startActivity(newIntent(this, query, query));
    }

    @Override
    public void onSuccess(int pCallerId, Bundle pResult, String pCallbackTag) {
        super.onSuccess(pCallerId, pResult, pCallbackTag);
        // The base class handles the result first. Ads results are then routed away before the
        // genre check.
        if (AdsCallback.TAG.equals(pCallbackTag)) {
            handleAdsResult(pCallerId, pResult);
            return;
        }
        // pCallerId carries a result code here, and only a successful genre info result replaces
        // the title that handleIntent set.
        if (Activity.RESULT_OK == pCallerId) {
            if (GenreBaseInfoCallback.TAG.equals(pCallbackTag)) {
                GenreBaseInfoViewModel baseInfo =
                        pResult.getParcelable("genreBaseInfo");
                if (getSupportActionBar() != null && baseInfo != null) {
                    getSupportActionBar().setTitle(applyTitleSpan(baseInfo.getCaption()));
                }
            }
        }
    }

    private TabLayout.Tab createTab(int position) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(searchAdapter.getPageTitle(position));
        // The tab's position is passed to its fragment as a section index, so it matches the
        // position the fragment later reports in onItemCountLoaded.
        searchAdapter.getItem(position).setSectionIndex(position);
        return tab;
    }

    private void handleAdsResult(int pCallerId, Bundle pResult) {
        if (Activity.RESULT_OK == pCallerId) {
            ArrayList<AdsItemDTO> adsItems =
                    pResult.getParcelableArrayList("adsItems");
            if (adsItems == null || adsItems.isEmpty()) {
                return;
            }

            for (AdsItemDTO adsItem : adsItems) {
                // Ad items that have no position or no HTML are skipped, and only the TOP and
                // BOTTOM positions reach a web view.
                if (adsItem.getPosition() == null || adsItem.getAdHtmlStructure() == null) {
                    continue;
                }
                switch (adsItem.getPosition()) {
                    case TOP:
                        loadHtml(topAdsWebView, adsItem.getAdHtmlStructure());
                        break;
                    case BOTTOM:
                        loadHtml(bottomAdsWebView, adsItem.getAdHtmlStructure());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when item count fragment's query was loaded
     *
     * @param itemsCount count of items in query
     */
    @Override
    public void onItemCountLoaded(int defaultValue,
                                  long position,
                                  int itemsCount) {
        // update reporting bundle :)
        if (!pageItemsCountMap.containsKey((int) position)) {
            // The tab title update uses defaultValue as the tab position and not position.
            pageItemsCountMap.put((int) position, itemsCount);
            onPageCountChanged(defaultValue, itemsCount);

            // The flag is set only after every tab has a stored count.
            if (!searchDetailsSent && pageItemsCountMap.size() == tabLayout.getTabCount()) {
                int finalCount = 0;
                for (Integer count : pageItemsCountMap.values()) {
                    if (count != null) {
                        finalCount += count;
                    }
                }
                searchDetailsSent = true;
            }
        }
        // Every callback is counted, including repeats for a position already stored. onCreate and
        // onResume reset this counter, so the steps below run again once all fragments report
        // after a resume.
        pageLoadCount++;
        if (pageLoadCount == tabLayout.getTabCount()) {
            // The first tab with a non-zero count is selected. For example, with counts {0:0, 1:4,
            // 2:2} tab 1 is selected. If every count is zero or missing, nothing is selected.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                if (pageItemsCountMap != null && pageItemsCountMap.get(i) != null
                        && pageItemsCountMap.get(i) != 0) {
                    TabLayout.Tab tab =
                            tabLayout.getTabAt(i);
                    if (tab == null) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        tab.select();
                        break;
                    }
                }
            }
            if (isGenreSearch) {
                // Empty tabs are removed before the report is sent and the titles are refreshed.
                // The loop below then sees the shifted positions.
                removeEmptyTabs();
            }

            sendReportingBundle();
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                if (pageItemsCountMap != null && pageItemsCountMap.get(i) != null
                        && pageItemsCountMap.get(i) != 0) {
                    // Titles are rewritten with counts at the positions that remain after any tab
                    // removal.
                    onPageCountChanged(i, pageItemsCountMap.get(i));
                }
            }
        }
    }

    /**
     * Sums the counts of every tab that has reported. It returns 0 when no tab has reported yet,
     * and the sum is sent as "SR" in the reporting bundle.
     */
    private int getTotalItemCount() {
        int count = 0;

        if (pageItemsCountMap != null && !pageItemsCountMap.isEmpty()) {
            for (Map.Entry<Integer, Integer> pageCount : pageItemsCountMap.entrySet()) {
                count += pageCount.getValue();
            }
        }

        return count;
    }

    @SuppressWarnings("ConstantConditions")
    private void removeEmptyTabs() {
        // Tabs are walked from last to first. Shifting the later entries down therefore never
        // moves an entry that has not been visited yet. For example, {0:5, 1:0, 2:2} becomes {0:5,
        // 1:2} after tab 1 is removed.
        for (int i = tabLayout.getTabCount() - 1; i >= 0; i--) {
            // Tabs are removed only while the activity is resumed. Otherwise nothing changes and
            // the cleanup is deferred.
            if (pageItemsCountMap != null && pageItemsCountMap.get(i) != null
                    && pageItemsCountMap.get(i) == 0 && isResumed) {
                searchAdapter.removeTab(i, tabLayout);
                if (i < pageItemsCountMap.size() - 1) {
                    // The shift assumes the map keys run without gaps from 0 to size-1. Each later
                    // count moves down one slot and the highest key is dropped.
                    for (int j = i; j < pageItemsCountMap.size() - 1; j++) {
                        pageItemsCountMap.put(j, pageItemsCountMap.get(j + 1));
                    }
                    pageItemsCountMap.remove(pageItemsCountMap.size() - 1);
                } else {
                    pageItemsCountMap.remove(i);
                }
            }
        }
        // If the activity was paused, onResume sees this flag and runs the cleanup again.
        pendingTabCleanup = !isResumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent always replaces this instance. A URI goes through handleUri, and anything
        // else is relaunched unchanged.
        Uri uri = intent.getData();
        if (uri != null) {
            handleUri(uri);
        } else {
            finish();
            startActivity(intent);
        }
    }

    private void onPageCountChanged(int position, int itemsCount) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            // The title combines the adapter's page title and the count through the
            // search_tab_title_count format string.
            tab.setText(getString(R.string.search_tab_title_count, searchAdapter.getPageTitle(position), itemsCount));
        }
    }

    private void openLegalDocument(String name) {
    }

    @Override
    protected Bundle buildReportingBundle() {
        Bundle sendBundle = super.buildReportingBundle();
        // The query is sent as "ST", the campaign as "CS" when one is set, and the summed result
        // count as "SR".
        sendBundle.putString("ST", query);
        if (campaignId != null) {
            sendBundle.putString("CS", campaignId);
        }
        sendBundle.putInt("SR", getTotalItemCount());
        return sendBundle;
    }

    @Override
    public String getAnalyticsName() {
        if (isGenreSearch) {
            return "Category";
        }
        return "Search";
    }

    @Override
    public String getAnalyticsCategory() {
        if (isGenreSearch) {
            // For example, a genre query "Rock" gives "Category Rock".
            return String.format(Locale.getDefault(),"%s %s",
                    "Category", query);
        }
        return "Search Result";
    }

    @Override
    protected void onCreate(Bundle pSavedInstance) {
        super.onCreate(pSavedInstance);

        // isResumed starts true so that a removeEmptyTabs call before the first onResume can still
        // remove tabs.
        isResumed = true;

        final Uri deepLinkUri = getIntent().getData();
        if (deepLinkUri != null) {
            // Deep links are handed off to a fresh instance before any login or connectivity
            // check.
            handleUri(deepLinkUri);
            return;
        }

        // Outside debug mode the login screen is started instead and the activity builds no UI.
        if (!MmmsApplication.getInstance().isDebugMode()) {
            LoginActivity.startLogin(this, ActivityType.SEARCH_RESULTS);
            return;
        }


        // Without a connection the method returns before the layout is set, so the screen stays
        // blank.
        if (!ConnectivityUtil.isConnected(this)) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        String cc = null;
        String type;

        if (extras != null && !getIntent().getExtras().isEmpty()) {
            // When a campaign id comes in the extras, its content string becomes the type used for
            // campaign tracking.
            if (getIntent().getExtras().containsKey("campaignId")) {
                cc = getIntent().getExtras().getString("campaignId");
                type = getIntent().getExtras().getString("campaignContent");
                if (getIntent().getExtras().containsKey("campaignType")) {
                    String campaignType = getIntent().getExtras().getString("campaignType");
                    trackTeaserClick(cc, campaignType);
                    trackPushClick(cc, campaignType);
                    // A launch from a push notification also switches the application to Wi-Fi
                    // only.
                    if ("PushNotificationIntent".equals(campaignType)) {
                        MmmsApplication.getInstance().setWifiOnly(true);
                    }
                }
            } else {
                type = null;
            }
            if (getIntent().getExtras().containsKey("defaultCampaignId")) {
                // defaultCampaignId goes into the field that the adapter and reporting bundle use,
                // separate from the cc passed to paymentHelper.
                campaignId = getIntent().getExtras().getString("defaultCampaignId");
            }
        } else {
            type = null;
        }

        if (getIntent().getData() != null) {
            cc = getIntent().getData().getQueryParameter("cc");
        }

        if (!TextUtils.isEmpty(cc)) {
            // The campaign is registered with payment and tracking only when a non-empty id was
            // found.
            paymentHelper.setCampaignId(cc, this);
            // Tracking
            AnalyticsTracker.getInstance(this).trackCampaign(cc, type);
        }

        setContentView(R.layout.activity_search_results);
        showToolbar();
        enableUpNavigation();
        enableHomeButton();
        handleIntent(getIntent());
        // The counter is reset after the tabs exist, so that count reports start from zero.
        pageLoadCount = 0;
    }

    private void handleIntent(Intent intent) {

        // A search intent builds the tabbed results. A view intent opens a single item and
        // finishes.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra("query");
            final String title = intent.getStringExtra("title");
            isGenreSearch = intent.getBooleanExtra("isGenres", false);
            if (isGenreSearch) {
                // When title and query match, the real caption is fetched and set later in
                // onSuccess. Otherwise the given title is shown right away.
                if (title.equals(query)) {
                    contentHelper.loadGenreBaseInfo(query, this);
                    openLegalDocument(query);
                } else {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(applyTitleSpan(title));
                    }
                    openLegalDocument(title);
                }
            } else if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(applyTitleSpan(query));
            }
            if (campaignId == null) {
                searchAdapter = new SearchTabAdapter(getSupportFragmentManager(), this);
            } else {
                searchAdapter = new SearchTabAdapter(getSupportFragmentManager(), this, campaignId);
            }
            searchAdapter.setFilter(query);
            searchAdapter.setCompactMode(isGenreSearch);
            this.viewPager = (ViewPager) findViewById(R.id.pager);
            // The offscreen limit is one less than the page count, which keeps every page alive.
            // Each fragment can then load and report its count without being visited.
            viewPager.setOffscreenPageLimit(searchAdapter.getCount() - 1);
            viewPager.setAdapter(searchAdapter);

            emptyText = (CustomFontTextView) findViewById(R.id.empty_text);
            topAdsWebView = (WebView) findViewById(R.id.ads_top_webView);
            bottomAdsWebView = (WebView) findViewById(R.id.ads_bottom_webView);

            tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            if (isGenreSearch) {
                // fixed tab mode
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }
            // Tab selection and page selection drive each other, so the tab bar and the pager stay
            // in step.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab != null) {
                        viewPager.setCurrentItem(tab.getPosition());
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    // Once scrolling settles, message 6 is sent.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // The same message is also sent from onServiceConnected and from onResume
                        // while bound.
                        sendMessage(6, null);

                    }
                }

                @Override
                public void onPageSelected(int position) {
                    TabLayout.Tab tab = tabLayout.getTabAt(position);
                    if (tab != null) {
                        tab.select();
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
            });

            // Tabs are added only after both listeners are set.
            for (int i = 0; i < searchAdapter.getCount(); i++) {
                tabLayout.addTab(createTab(i));
            }

        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Intent pageIntent = null;
            try {
                JSONObject jsonData =
                        new JSONObject(intent.getStringExtra("intent_extra_data_key"));
                // The suggestion type picks the target. Album and audio book both open album
                // details with a different flag, a track opens its album at that track, and any
                // other type opens an artist page.
                String type = jsonData.optString("searchSuggestionType");
                if (SingleType.ALBUM.equalsName(type)) {
                    pageIntent = AlbumDetailsActivity.createAlbumIntent(
                            this,
                            jsonData.optLong("mapiId"),
                            false
                    );
                } else if (SingleType.AUDIO_BOOK.equalsName(type)) {
                    pageIntent = AlbumDetailsActivity.createAlbumIntent(
                            this,
                            jsonData.optLong("mapiId"),
                            true
                    );
                } else if (SingleType.TRACK.equalsName(type)) {
                    pageIntent = AlbumDetailsActivity.createAlbumTrackIntent(
                            this,
                            jsonData.optLong("albumId"),
                            jsonData.optLong("mapiId"),
                            false
                    );
                } else {
                    pageIntent = ArtistDetailsActivity.createIntentWithTitle(
                            this,
                            jsonData.optLong("mapiId"),
                            jsonData.optString(
                                    "label")
                    );
                }
            } catch (JSONException jsonException) {
                // On malformed JSON no screen is started, but the activity still finishes below.
                AppLogger.errorThrowable("SearchResultsActivity.handleIntent", jsonException);
            }

            if (pageIntent != null) {
                startActivity(pageIntent);
            }

            finish();
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        sendMessage(6, null);
    }

    @TargetApi(VERSION_CODES.HONEYCOMB)
    private void enableUpNavigation() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tab removal is blocked while paused, through the checks in removeEmptyTabs.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        bindToService(PurchaseService.class);
        // If the service is already bound, the message is sent here. Otherwise onServiceConnected
        // sends it when the binding completes.
        if (bound) {

            sendMessage(6, null);
        }
        pageLoadCount = 0;
        // Finishes a genre tab cleanup that was skipped while the activity was paused.
        if (pendingTabCleanup && isGenreSearch) {
            removeEmptyTabs();
        }
    }

    /**
     * Builds a search intent that is always marked as a genre search. The query also doubles as
     * the campaign content.
     */
    public static Intent newIntent(Context context, String query, String caption) {
        Intent intent = new Intent(context, SearchResultsActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra("title", caption);
        intent.putExtra("query", query);
        intent.putExtra("isGenres", true);
        intent.putExtra("targetActivity", ActivityType.SEARCH_RESULTS);
        intent.putExtra("campaignContent", query);
        return intent;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        searchDetailsSent = savedInstanceState.getBoolean("isSearchDetailsAlreadySent", false);
        // The saved counts replace the map, and each one is written back into its tab title.
        pageItemsCountMap = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("pageItemsCountMap");
        if (pageItemsCountMap != null) {
            for (Map.Entry<Integer, Integer> integerIntegerEntry : pageItemsCountMap.entrySet()) {
                onPageCountChanged(integerIntegerEntry.getKey(), integerIntegerEntry.getValue());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isSearchDetailsAlreadySent", searchDetailsSent);
        // The count map is stored as a Serializable HashMap so onRestoreInstanceState can cast it
        // back.
        outState.putSerializable("pageItemsCountMap", pageItemsCountMap);
    }
}
