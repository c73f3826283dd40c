/*
 * Shows an artist's content as swipeable tabs, opened either from a link whose last path segment
 * holds the artist id or from an intent built by createIntent or createIntentWithTitle. onCreate
 * reads the id, handles campaign extras and the cc query parameter, then builds a
 * LibraryPagerAdapter whose pages and tabs are kept in step by two listeners. When no title is
 * passed, the artist's base info is loaded and onSuccess sets the toolbar title from its name.
 * Message 6 is sent after resume once the PurchaseService binding exists, and again each time the
 * pager goes idle.
 */
package com.quaravex.android.app.music.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.viewpager.widget.ViewPager;

import app.util.connectivity.ConnectivityUtil;
import app.format.pager.LibraryPagerAdapter;
import app.network.callback.ArtistBaseInfoCallback;
import app.tracking.AnalyticsTracker;
import app.util.text.TextUtil;

import com.google.android.material.tabs.TabLayout;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.models.view.ArtistBaseInfoViewModel;
import com.quaravex.android.app.music.services.PurchaseService;

import de.o2.android.app.music.R;

public class ArtistDetailsActivity extends AbstractActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LibraryPagerAdapter pagerAdapter;

    /**
     * Set only from the defaultCampaignId extra; when non-null it filters the pager and is added
     * to the reporting bundle.
     */
    private String defaultCampaignId;
    /**
     * Either parsed from the link path or read from the id extra, which falls back to 0 when
     * absent.
     */
    private long artistId;

    @Override
    public String getAnalyticsName() {
        return "Artist";
    }

    @Override
    public String getAnalyticsCategory() {
        return "Artist";
    }

    @Override
    protected Bundle buildReportingBundle() {
        // Adds to the parent's bundle the default campaign under CS, only when one was given, and
        // the artist id under AA every time.
        Bundle bundle = super.buildReportingBundle();
        if (defaultCampaignId != null) {
            bundle.putString("CS", defaultCampaignId);
        }

        bundle.putLong("AA", artistId);

        return bundle;
    }

    /**
     * Each tab shows the adapter's own view for that position, so tabs can only be created after
     * pagerAdapter is assigned.
     */
    private TabLayout.Tab createTab(final int position) {

        final TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(pagerAdapter.createTabView(position));

        return tab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Outside debug mode the login screen is started first, and the rest of onCreate still
        // runs.
        if (!MmmsApplication.getInstance().isDebugMode()) {
            LoginActivity.startLogin(this, ActivityType.ARTIST_DETAILS);
        }

        if (this.getIntent().getData() != null) {

            final String artistLink = this.getIntent().getData().getPath();

            // The id is the text after the last slash, e.g. path /artist/42 gives 42; with no
            // slash lastIndexOf returns -1, so the whole path is parsed.
            artistId = TextUtil.parseDigitsToLong(artistLink.substring(artistLink.lastIndexOf("/") + 1));
            contentHelper.loadArtistBaseInfo(artistId, this);
        } else {
            artistId = this.getIntent().getLongExtra("id", 0);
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
            // Teaser and push tracking need both the campaignId and campaignType extras; the push
            // notification type also switches the app to Wi-Fi only.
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
        // the parameter is absent and yields null; campaignContent still comes from the extras.
        if (getIntent().getData() != null) {
            campaignId = getIntent().getData().getQueryParameter("cc");
        }

        if (!TextUtils.isEmpty(campaignId)) {
            paymentHelper.setCampaignId(campaignId, this);
            AnalyticsTracker.getInstance(this).trackCampaign(campaignId, campaignContent);
        }

        setContentView(R.layout.activity_search_results);
        showToolbar();
        enableHomeButton();
        final String artistTitle = getIntent().getStringExtra("title");

        // createIntent passes a null title, so that path always loads the base info and the title
        // arrives later in onSuccess.
        if (TextUtil.isEmpty(artistTitle))
            contentHelper.loadArtistBaseInfo(artistId, this);
        else getSupportActionBar().setTitle(artistTitle);

        pagerAdapter = new LibraryPagerAdapter(getSupportFragmentManager(), this);
        pagerAdapter.setContentId(artistId);

        if (defaultCampaignId != null) {
            pagerAdapter.setFilter(defaultCampaignId);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive, so nearby tab switches
        // don't recreate their fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // Tab taps move the pager and page swipes select the tab; selecting an already selected
        // tab goes to onTabReselected, which does nothing, so the two listeners don't bounce back
        // and forth.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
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

                // Message 6 is sent again whenever the pager goes idle, in the same way
                // as on resume and on service connect.
                if (state == ViewPager.SCROLL_STATE_IDLE) sendMessage(6, null);
            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
            }
        });

        // Tabs are added only after both listeners are set, one for each adapter page.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabLayout.addTab(createTab(i));
        }

        // Sent last, so the bundle already holds the artist id and the default campaign read
        // above.
        sendReportingBundle();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Instead of updating in place, a fresh instance is started with the new link and this one
        // finishes, so onCreate's parsing and setup run again.
        final Intent newIntent = new Intent(ArtistDetailsActivity.this, ArtistDetailsActivity.class);
        newIntent.setData(intent.getData());
        // The incoming intent's extras, when it has any, go to the restarted screen.
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            newIntent.putExtras(intent);
        }
        startActivity(newIntent);
        finish();
    }

    @Override
    protected void startUp() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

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

    static public Intent createIntent(Context from, long artistId) {

        return createIntentWithTitle(from, artistId, null);
    }

    static public Intent createIntentWithTitle(Context from, long artistId, String title) {

        Intent intent = new Intent(from, ArtistDetailsActivity.class);
        intent.putExtra("id", artistId);
        intent.putExtra("title", title);
        intent.putExtra("targetActivity", ActivityType.ARTIST_DETAILS);
        // campaignContent is the id as text, e.g. 42 gives "42", but onCreate reads it only when a
        // campaignId extra is also present.
        intent.putExtra("campaignContent", String.valueOf(artistId));
        return intent;
    }

    @Override
    public void onSuccess(int resultCode, Bundle data, String tag) {

        super.onSuccess(resultCode, data, tag);
        // Only the artist base info result is handled here; its name replaces the toolbar title.
        if (ArtistBaseInfoCallback.TAG.equals(tag)) {
            ArtistBaseInfoViewModel artistViewModel = data.getParcelable("artistBaseInfo");
            getSupportActionBar().setTitle(artistViewModel.getName());
        }
    }
}
