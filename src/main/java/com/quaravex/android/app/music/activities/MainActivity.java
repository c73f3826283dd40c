/*
 * Shows the home screen as a tabbed ViewPager of CMS pages, with the navigation drawer and toolbar
 * from the base activity. onCreate first handles the launching intent: it either forwards to a
 * detail screen or opens a voucher dialog for a deep link. It then builds the pager, tabs and
 * drawer, and registers with Play Services when available. onResume binds PurchaseService. Once
 * connected, onServiceConnected requests the CMS pages, and the results arrive in onSuccess.
 * There, navigation-menu and teaser-popup pages are taken out and the remaining pages become tabs.
 * sendMessage(6, null) is issued on resume while bound, after connection, and whenever paging
 * settles.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import app.network.callback.RemainingCreditsCallback;
import app.network.callback.CmsCallback;
import app.network.callback.CmsCollectionCallback;
import app.music.presenters.VoucherPresenter;
import app.format.pager.PageAdapter;
import app.config.constants.AppConstants;
import app.util.connectivity.ConnectivityUtil;
import app.log.AppLogger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayout;
import com.microsoft.appcenter.crashes.Crashes;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.GMSRegistrationIntentService;
import com.quaravex.android.app.music.fragments.RedeemVoucherFragment;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.models.view.PageType;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.views.CustomTabLayout;

import de.o2.android.app.music.R;

import java.util.ArrayList;

public class MainActivity extends AbstractActivity implements ViewPager.OnPageChangeListener {
    private PageAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Tab to select after the CMS pages load; read from the "viewPagerTabSet" extra, 0 by default.
     */
    private int viewPagerTabSet = 0;

    private void applyCrashReportSetting(){
        Crashes.setEnabled(AppConstants.PrivacyConstants.AppCenterRefs.appCenterCrashReportEnabled);
    }

    /**
     * Returns true only when Play Services report SUCCESS. A problem the user can fix shows the
     * system error dialog, any other problem finishes the activity, and both return false. Called
     * in onCreate and again in every onResume.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, AppConstants.PrivacyConstants.FcmRefs.fcmPlayServicesResolutionRequest).show();
            } else {
                finish();
            }
            return false;
        } else {
            return true;
        }
    }

    private void initPageNavigator() {
        pageNavigator.loadCms(this);
    }

    /**
     * Once scrolling settles into the idle state, the same message as in onResume is sent.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE){
            sendMessage(6, null);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // NOP
    }

    /**
     * Maps tab positions 0 to 6 to their navigation strings. The prefix plus that string selects
     * the drawer item and is stored as the pending URL, while position 7 or higher leaves only the
     * prefix. When the drawer has items, its selection is kept in lastNavigationPosition, which
     * onResume checks for null.
     */
    @Override
    public void onPageSelected(int position) {
        String titleKey;
        switch (position){
            case 0:
                titleKey = getString(R.string.navigation_tab_0);
                break;
            case 1:
                titleKey = getString(R.string.navigation_tab_1);
                break;
            case 2:
                titleKey = getString(R.string.navigation_tab_2);
                break;
            case 3:
                titleKey = getString(R.string.navigation_tab_3);
                break;
            case 4:
                titleKey = getString(R.string.navigation_tab_4);
                break;
            case 5:
                titleKey = getString(R.string.navigation_tab_5);
                break;
            case 6:
                titleKey = getString(R.string.navigation_tab_6);
                break;
            default:
                titleKey = "";
        }

        selectUrlDrawerItem(getString(R.string.navigation_app_prefix) + titleKey);
        setPendingUrl(getString(R.string.navigation_app_prefix) + titleKey);

        if (drawerAdapter != null && drawerAdapter.getItemCount() > 0 ) {
            lastNavigationPosition = drawerAdapter.getSelectedPosition();
        }
    }


    /**
     * After the base class handles the drawer items, the pager adapter receives the same list and
     * refreshes.
     */
    @Override
    protected void handleDrawerItemsResult(int resultCode, Bundle resultData) {
        super.handleDrawerItemsResult(resultCode, resultData);
        pagerAdapter.setNavigationItems(drawerItems);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * needsToProcessLogin is stored as "calledFromLogin", which handleIntent checks before loading
     * wallet items.
     */
    public static Intent createIntent(final Context context, final boolean needsToProcessLogin) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("calledFromLogin", needsToProcessLogin);
        return intent;
    }

    /**
     * Checks three cases in order. An arrival from login loads wallet items, passing the negation
     * of isVersionChanged. A "targetActivity" extra forwards to the matching detail screen with
     * the deep link URI and all extras. Otherwise a voucher deep link path opens the redeem flow.
     * The tab index extra is read last in every case.
     */
    private void handleIntent(final Intent intent) {
        if (intent.getBooleanExtra("calledFromLogin", false)) {
            userHelper.loadAllWalletItems(this, !MmmsApplication.getInstance().isVersionChanged());
        }
        if(intent.hasExtra("targetActivity")) {
            Uri deeplinkUri = intent.getData();
            ActivityType targetActivity = (ActivityType) intent.getSerializableExtra("targetActivity");
            switch (targetActivity) {
                case ALBUM_DETAILS:
                    Intent albumIntent = new Intent(this, AlbumDetailsActivity.class);
                    if(deeplinkUri != null) {
                        albumIntent.setData(deeplinkUri);
                    }
                    albumIntent.putExtras(intent);
                    startActivity(albumIntent);
                    break;
                case ARTIST_DETAILS:
                    Intent artistIntent = new Intent(this, ArtistDetailsActivity.class);
                    if(deeplinkUri != null) {
                        artistIntent.setData(deeplinkUri);
                    }
                    artistIntent.putExtras(intent);
                    startActivity(artistIntent);
                    break;
                case CATEGORY_DETAILS:
                    Intent categoryIntent = new Intent(this, CategoryDetailsActivity.class);
                    if(deeplinkUri != null) {
                        categoryIntent.setData(deeplinkUri);
                    }
                    categoryIntent.putExtras(intent);
                    startActivity(categoryIntent);
                    break;
                case SEARCH_RESULTS:
                    Intent searchIntent = new Intent(this, SearchResultsActivity.class);
                    if(deeplinkUri != null) {
                        searchIntent.setData(deeplinkUri);
                    }
                    // The check reads the activity's current intent while the action comes from
                    // the argument; when called from onCreate, both are the same intent.
                    if (getIntent().getAction() != null) {
                        searchIntent.setAction(intent.getAction());
                    }
                    searchIntent.putExtras(intent);
                    startActivity(searchIntent);
                    break;
                case SUBSCRIPTION:
                    Intent subscriptionIntent = new Intent(this, SubscriptionsActivity.class);
                    if(deeplinkUri != null) {
                        subscriptionIntent.setData(deeplinkUri);
                    }
                    subscriptionIntent.putExtras(intent);
                    startActivity(subscriptionIntent);
                    break;
            }
        } else if(intent.getData() != null && intent.getData().getPath() != null && (intent.getData().getPath().contains(getString(R.string.deeplink_prefix_redeem_voucher_query_param)) || intent.getData().getPath().contains(getString(R.string.deeplink_prefix_redeem_voucher_path_param)))) {
            voucherDialog = RedeemVoucherFragment.newInstance();
            Uri deeplinkData = intent.getData();
            String voucherCode;
            // With the query marker, the code is the "voucherCode" parameter. Otherwise it is the
            // text after the last slash, so a path ending in "/ABC123" gives "ABC123" and a
            // trailing slash gives an empty code.
            if(intent.getData().getPath().contains(getString(R.string.deeplink_prefix_redeem_voucher_query_param))) {
                //query param in URL prefix
                voucherCode = deeplinkData.getQueryParameter("voucherCode");
            } else {
                voucherCode = deeplinkData.getPath()
                        .substring(deeplinkData.getPath().lastIndexOf("/") + 1);
            }
            // A missing or empty code opens a blank dialog. With auto-redeem enabled, the code is
            // redeemed at once and the dialog only receives it without being shown. Otherwise the
            // dialog opens prefilled.
            if (voucherCode == null || voucherCode.isEmpty()) {
                voucherDialog.setVoucherCode("");
                voucherDialog.show(getSupportFragmentManager(), "redeemVoucherDialogFragment");
            } else if (AppConstants.AUTO_REDEEM_VOUCHER_ENABLED) {
                VoucherPresenter voucherPresenter = new VoucherPresenter();
                voucherPresenter.redeemVoucher(voucherCode, this);
                voucherDialog.setVoucherCode(voucherCode);
            } else {
                voucherDialog.setVoucherCode(voucherCode);
                voucherDialog.show(getSupportFragmentManager(), "redeemVoucherDialogFragment");
            }
        }
        viewPagerTabSet = intent.getIntExtra("viewPagerTabSet", 0);
    }

    /**
     * Cancelled results leave the tabs unchanged. The local page shadows the inherited field
     * this.page: the local holds the NAVMENU page, which is also passed to showPage, and the last
     * TEASERPOPUP page goes into this.page. Both are removed so that only content pages become
     * tabs.
     */
    private void handleCmsResult(final int resultCode, final Bundle resultData) {
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        final ArrayList<PageViewModel> resultList = resultData.getParcelableArrayList("list");

        PageViewModel page = null;
        for (Parcelable parcel : resultList) {
            PageViewModel pageResult = (PageViewModel) parcel;
            if (pageResult.getPageType() == PageType.NAVMENU) {
                page = pageResult;
                showPage(pageResult);
            } else if (pageResult.getPageType() == PageType.TEASERPOPUP) {
                this.page = pageResult;
            }
        }

        if (page != null) {
            resultList.remove(page);
        }

        if (this.page != null) {
            resultList.remove(this.page);
            // When teaserPagePending is set, the teaser opens now and the flag is cleared so it
            // opens only once.
            if (teaserPagePending) {
                teaserPagePending = false;
                openPage(this.page);
            }
        }

        pagerAdapter.setPages(resultList);
        pagerAdapter.notifyDataSetChanged();
        // The tab layout is linked to the pager again after the adapter change, so its tabs are
        // built from the new pages.
        viewPager.setCurrentItem(viewPagerTabSet);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * -2 marks a missing "remainingCredits" value. Any other number, for example 5, is stored with
     * setLastPushStatus and the drawer is refreshed.
     */
    @SuppressLint("NewApi")
    private void handleCreditsResult(final int resultCode, final Bundle resultData) {
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        final int remaining = resultData.getInt("remainingCredits", -2);

        if (remaining != -2) {
            MmmsApplication.getInstance().setLastPushStatus(remaining);
            refreshDrawer();
        }
    }

    /**
     * Passes the new configuration on to the drawer toggle.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDrawerToggle().onConfigurationChanged(newConfig);
    }

    /**
     * handleIntent runs before the connectivity check, so forwarding and voucher handling happen
     * even offline. The layout, pager and drawer are built only when connected.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gone to the permission screen, which forwards this intent once the permission is given.
        if (isFinishing()) {
            return;
        }
        handleIntent(getIntent());

        if(!ConnectivityUtil.isConnected(this)) {
            return;
        }

        setContentView(R.layout.activity_main);
        showToolbar();

        viewPager = (ViewPager)findViewById(R.id.pager);
        // Keeps two pages on each side of the current one alive while swiping.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new PageAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        tabLayout = (CustomTabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Scrollable mode lets tab titles scroll sideways instead of being squeezed into the
        // screen width.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        clearDrawerCache();
        initDrawer(this);
        enableHomeButton();

        // The registration service starts only when Play Services are available and
        // isDownloadOverWifi is false.
        if (checkPlayServices()) {
            if (!MmmsApplication.getInstance().isDownloadOverWifi()) {
                startService(GMSRegistrationIntentService.createIntent(this));
            }
        } else {
            AppLogger.infoRes(R.string.mainActivity_onCreate_noPlayServicesFound);
        }

    }

    /**
     * Finishing and restarting with the new intent sends it through onCreate and handleIntent
     * again, instead of updating this instance.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        finish();
        startActivity(intent);
    }

    /**
     * The drawer toggle handles the home button; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * syncState after restoration sets the toggle indicator to match the drawer's current open or
     * closed state.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDrawerToggle().syncState();
    }

    /**
     * Nothing changes until drawerReady is set, and each item is null-checked because the menu may
     * not contain it.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // hide/show credits and search icon if drawer opens
        if (drawerReady) {
            final boolean navigationOpen = isNavigationViewOpen();
            if (menu != null) {
                if (menu.findItem(R.id.action_credits) != null) {
                    menu.findItem(R.id.action_credits).setVisible(!navigationOpen);
                }
                if (menu.findItem(R.id.action_search) != null) {
                    menu.findItem(R.id.action_search).setVisible(!navigationOpen);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * If the service is already bound, the message is sent now; otherwise onServiceConnected sends
     * it after binding. When no drawer position is stored, onPageSelected runs for the requested
     * tab to select its drawer item.
     */
    @Override
    protected void onResume() {
        super.onResume();

        bindToService(PurchaseService.class);
        if (bound) {
            sendMessage(6, null);
        }

        if (!checkPlayServices()) {
            AppLogger.errorRes(R.string.mainActivity_onResume_noPlayServicesFound);
        }

        if (lastNavigationPosition == null) {
            onPageSelected(viewPagerTabSet);
        }
        if (crashReportEnabled) {
            applyCrashReportSetting();
        }

    }

    /**
     * CMS pages are requested only after the service connects, so the tabs fill in after the first
     * binding.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        initPageNavigator();
        refreshUserSubscriptions();
        sendMessage(6, null);
    }

    /**
     * The base class handles every result first. A collection result then updates both the drawer
     * items and the teaser list.
     */
    @Override
    public void onSuccess(final int resultCode, final Bundle resultData, final String command) {
        super.onSuccess(resultCode, resultData, command);
        if (CmsCallback.TAG.equals(command)) {
            handleCmsResult(resultCode, resultData);

        } else if (RemainingCreditsCallback.TAG.equals(command)) {
            handleCreditsResult(resultCode, resultData);
        } else if (CmsCollectionCallback.TAG.equals(command)) {
            handleDrawerItemsResult(resultCode, resultData);

            handleTeaserListResult(resultCode, resultData);
        }
    }

    @Override
    public String getAnalyticsName() {
        return "Home";
    }

    @Override
    public String getAnalyticsCategory() {
        return "Music Home";
    }

}
