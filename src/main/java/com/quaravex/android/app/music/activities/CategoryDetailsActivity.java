/*
 * Shows a category's media as swipeable tabs, opened from a link whose last path segment holds the
 * category id or from an intent built by createIntent or createIntentWithTitle. onCreate reads the
 * id, handles campaign extras and the cc query parameter, sets the layout, and then setupTabs
 * builds a MediaTabAdapter with tabs and pages kept in step by two listeners. Each tab watches its
 * fragment's data and removes itself when that fragment turns out to have nothing to list. The
 * title comes from the categoryTitle extra or, failing that, from a caption request answered in
 * onSuccess; message 6 follows the same resume, connect and idle pattern as the artist screen.
 */
package com.quaravex.android.app.music.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.util.connectivity.ConnectivityUtil;
import app.format.pager.MediaTabAdapter;
import app.network.callback.CaptionCallback;
import app.tracking.AnalyticsTracker;
import app.util.text.TextUtil;

import com.google.android.material.tabs.TabLayout;
import com.quaravex.android.app.music.adapters.recycler.adapters.linear.LinearAdapterBase;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.fragments.ContentFragment;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

public class CategoryDetailsActivity extends AbstractActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MediaTabAdapter pagerAdapter;
    private CustomFontTextView emptyText;
    /**
     * Parsed from the link path or read from the categoryId extra, which falls back to 0 when
     * absent.
     */
    private long categoryId;
    /**
     * Set only from the defaultCampaignId extra; when non-null it filters the pager and goes into
     * the reporting bundle.
     */
    private String defaultCampaignId;

    /**
     * The answer comes back through onSuccess tagged with CaptionCallback.TAG and is handled by
     * handleCaptionResult.
     */
    private void loadCategoryCaption() {
        contentHelper.loadCaptionForCategory(categoryId, this);
    }

    private TabLayout.Tab createTab(final int position) {

        final TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(pagerAdapter.createTabView(position));

        final ContentFragment fragment = pagerAdapter.getItem(position);

        // The observer fires whenever the fragment's data changes, so a tab can disappear after it
        // has been shown.
        fragment.addObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {

                final RecyclerView.Adapter adapter = fragment.getAdapter();

                if (adapter instanceof LinearAdapterBase) {

                    // The tab is removed only when the adapter is a LinearAdapterBase with a
                    // section offset of 0, the fragment's items are non-null, and the screen is
                    // visible.
                    if (((LinearAdapterBase) adapter).getSectionOffset() == 0) {
                        if (fragment.getItems() != null && visible) {
                            // The tab's current position is read at removal time rather than the
                            // creation index, because earlier removals shift later tabs, e.g.
                            // after removing tab 0 the tab created at 2 sits at 1.
                            CategoryDetailsActivity.this.pagerAdapter.removeTab(tab.getPosition(), tabLayout);
                        }
                    }
                }
            }
        });
        return tab;
    }

    private void handleCaptionResult(int resultCode, Bundle data) {

        // The title is only set on a successful caption result.
        if (resultCode == Activity.RESULT_OK) {
            String title = data.getString("caption");
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public String getAnalyticsCategory() {
        // For category 17 this gives "Category details 17".
        return String.format("%s %s", "Category details", categoryId);
    }

    @Override
    protected Bundle buildReportingBundle() {
        // Unlike the artist screen, only the default campaign is added, and only when one was
        // given.
        Bundle bundle = super.buildReportingBundle();
        if (defaultCampaignId != null) {
            bundle.putString("CS", defaultCampaignId);
        }

        return bundle;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Outside debug mode the login screen is started first, and the rest of onCreate still
        // runs.
        if (!((MmmsApplication) getApplication()).isDebugMode()) {
            LoginActivity.startLogin(this, ActivityType.CATEGORY_DETAILS);
        }

        if (uri != null) {

            final String categoryLink = this.getIntent().getData().getPath();

            // The id is the text after the last slash, e.g. path /category/17 gives 17; with no
            // slash lastIndexOf returns -1, so the whole path is parsed.
            categoryId = TextUtil.parseDigitsToLong(categoryLink.substring(categoryLink.lastIndexOf("/") + 1));
        } else {
            categoryId = getIntent().getLongExtra("categoryId", 0);
        }

        // When offline, setup stops here, so this instance sets no layout, tabs, campaign tracking
        // or reporting.
        if (!ConnectivityUtil.isConnected(this)) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        String campaignId = null;
        String campaignContent = null;
        if (extras != null && !getIntent().getExtras().isEmpty()) {
            if (getIntent().getExtras().containsKey("campaignId")) {
                campaignId = getIntent().getExtras().getString("campaignId");
                campaignContent = getIntent().getExtras().getString("campaignContent");
                if (getIntent().getExtras().containsKey("campaignType")) {
                    String campaignTypeString = getIntent().getExtras().getString("campaignType");
                    trackTeaserClick(campaignId, campaignTypeString);
                    trackPushClick(campaignId, campaignTypeString);
                    if ("PushNotificationIntent".equals(campaignTypeString)) {
                        MmmsApplication.getInstance().setWifiOnly(true);
                    }
                }
            }
            if (getIntent().getExtras().containsKey("defaultCampaignId")) {
                defaultCampaignId = getIntent().getExtras().getString("defaultCampaignId");
            }
        }

        // For a link, the cc query parameter replaces any campaign id from the extras, even when
        // it is absent and yields null.
        if (getIntent().getData() != null) {
            campaignId = getIntent().getData().getQueryParameter("cc");
        }

        if (!TextUtils.isEmpty(campaignId)) {
            paymentHelper.setCampaignId(campaignId, this);
            AnalyticsTracker.getInstance(this).trackCampaign(campaignId, campaignContent);
        }

        // The layout must be set before setupTabs looks up its views, and categoryId and
        // defaultCampaignId must already be read, since setupTabs uses those fields.
        setContentView(R.layout.activity_category_details);
        showToolbar();
        enableHomeButton();
        setupTabs(getIntent());
        sendReportingBundle();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // A fresh instance is started with the new link and this one finishes, so the id and
        // campaign handling in onCreate run again.
        final Intent newIntent = new Intent(CategoryDetailsActivity.this, CategoryDetailsActivity.class);
        newIntent.setData(intent.getData());
        // The check is on the new intent's extras, the ones that are copied.
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            newIntent.putExtras(intent);
        }
        startActivity(newIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Until the drawer is ready the menu items are left as they are; afterwards credits and
        // search are hidden while the navigation view is open.
        if (drawerReady) {

            boolean isVisible = !isNavigationViewOpen();
            menu.findItem(R.id.action_credits).setVisible(isVisible);
            menu.findItem(R.id.action_search).setVisible(isVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // If the service is already bound, message 6 goes out now; otherwise onServiceConnected
        // sends it once the binding completes.
        bindToService(PurchaseService.class);

        if (bound)
            sendMessage(6, null);
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        super.onServiceConnected(name, service);

        sendMessage(6, null);
    }

    static public Intent createIntent(Context from, long categoryId) {

        return createIntentWithTitle(from, categoryId, null);
    }

    private void setupTabs(Intent intent) {

        // A non-empty title extra is used directly; otherwise the caption is requested and set
        // later in handleCaptionResult.
        final String categoryTitle = intent.getStringExtra("categoryTitle");

        if (!TextUtil.isEmpty(categoryTitle))
            getSupportActionBar().setTitle(categoryTitle);
        else loadCategoryCaption();

        pagerAdapter = new MediaTabAdapter(getSupportFragmentManager(), this);
        pagerAdapter.setContentId(categoryId);

        if (defaultCampaignId != null) {
            pagerAdapter.setFilter(defaultCampaignId);
        }

        emptyText = (CustomFontTextView) findViewById(R.id.empty_text);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive, so nearby tab switches
        // don't recreate their fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // A null tab shows the empty text instead of moving the pager.
                if (tab != null)
                    viewPager.setCurrentItem(tab.getPosition());
                else emptyText.setVisibility(View.VISIBLE);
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
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Message 6 is sent again each time a swipe settles.
                if (state == ViewPager.SCROLL_STATE_IDLE) sendMessage(6, null);
            }

            @Override
            public void onPageSelected(int position) {

                tabLayout.getTabAt(position).select();
            }
        });

        // Tabs are added after both listeners are set, and each one registers its own data
        // observer in createTab.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabLayout.addTab(createTab(i));
        }
    }

    static public Intent createIntentWithTitle(Context from, long categoryId, String title) {

        Intent intent = new Intent(from, CategoryDetailsActivity.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("categoryTitle", title);
        intent.putExtra("targetActivity", ActivityType.CATEGORY_DETAILS);
        // campaignContent is the id as text, e.g. 17 gives "17", but onCreate reads it only when a
        // campaignId extra is also present.
        intent.putExtra("campaignContent", String.valueOf(categoryId));
        return intent;
    }

    @Override
    public void onSuccess(int resultCode, Bundle data, String tag) {

        super.onSuccess(resultCode, data, tag);

        // Only caption results are handled here; other tags go only to the parent.
        if (CaptionCallback.TAG.equals(tag)) {

            handleCaptionResult(resultCode, data);
        }
    }

    @Override
    public String getAnalyticsName() {
        return "Category";
    }

    @Override
    protected void startUp() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }
}
