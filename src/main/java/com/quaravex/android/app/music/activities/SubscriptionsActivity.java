/*
 * Lists the user's subscriptions together with the purchasable packages in one recycler view.
 * Every time the purchase service connects, both lists are requested at once. Each callback
 * replaces its own list, and the shared article list is rebuilt with packages first and
 * subscriptions after. The loading view stays up until both callbacks have come back, successful
 * or not. A purchase that succeeds reloads everything.
 */
package com.quaravex.android.app.music.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.network.callback.PaymentOptionsCallback;
import app.util.connectivity.ConnectivityUtil;
import app.tracking.AnalyticsTracker;

import com.quaravex.android.app.music.adapters.recycler.adapters.subscription.SubscriptionListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.models.view.ArticleViewModel;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.SubscriptionViewModel;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import de.o2.android.app.music.R;

import java.util.ArrayList;

public class SubscriptionsActivity extends AbstractActivity {

    private EmptyRecyclerView recyclerView;
    private SubscriptionListAdapter adapter;
    /**
     * Together with packagesLoaded, records which of the two requests has answered since the last
     * reload.
     */
    private boolean subscriptionsLoaded;
    private boolean packagesLoaded;
    /**
     * A reference to the {@link ProgressBar} for loading
     */
    private ProgressBar loadingBar;

    private String campaignId;
    private String campaignContent = null;
    private ArrayList<PaymentOptionViewModel> packages = new ArrayList<>();
    private ArrayList<SubscriptionViewModel> subscriptions = new ArrayList<>();
    /**
     * Holds the combined list that the adapter shows. It is rebuilt from packages and
     * subscriptions rather than edited directly.
     */
    private ArrayList<ArticleViewModel> articles;

    /**
     * Packages go first, and the adapter is given their count so it can tell where the package
     * entries end.
     */
    private synchronized void rebuildArticleList() {
        articles.clear();
        articles.addAll(packages);
        articles.addAll(subscriptions);
        adapter.setSubscriptionCount(packages.size());
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets both flags and empties the list before issuing both requests, so a stale list is
     * never mixed with new results.
     */
    private void reloadArticles() {
        recyclerView.setLoading(true);
        subscriptionsLoaded = false;
        packagesLoaded = false;
        articles.clear();
        adapter.setSubscriptionCount(0);
        adapter.notifyDataSetChanged();
        loadSubscriptions();
        loadPackages();
    }

    private void loadPackages() {
        paymentHelper.loadInitialPaymentOptions(this);
    }

    private void loadSubscriptions() {
        userHelper.loadSubscriptions(false, null, this);
    }

    /**
     * Loading ends only after both requests have answered. For example, a failed package request
     * still sets its flag, so the indicator clears once subscriptions arrive.
     */
    private void hideLoadingWhenDone() {
        if (subscriptionsLoaded && packagesLoaded) {
            recyclerView.setLoading(false);
        }
    }

    private void handlePackagesResult(int pCallerId, Bundle pResult) {
        // A failed result leaves the previous packages untouched but still counts as answered.
        if (Activity.RESULT_OK == pCallerId) {
            ArrayList<PaymentOptionViewModel> data =
                    pResult.getParcelableArrayList("packages");
            packages.clear();
            packages.addAll(data);
            rebuildArticleList();
        }
        packagesLoaded = true;
        hideLoadingWhenDone();
    }

    @Override
    protected Bundle buildReportingBundle() {
        Bundle sendBundle = buildReportingBundle(getAnalyticsCategory());
        return sendBundle;
    }

    @Override
    public void onSuccess(int pCallerId, Bundle pResult, String pCallbackTag) {
        super.onSuccess(pCallerId, pResult, pCallbackTag);
        if (PaymentOptionsCallback.TAG.equals(pCallbackTag)) {
            handlePackagesResult(pCallerId, pResult);
        }
    }

    @Override
    protected void handlePurchaseStatusResult(int pCallerId, Bundle pResult) {
        dismissProgressDialog();
        if (Activity.RESULT_OK == pCallerId) {
            // A successful purchase reloads both lists so the new subscription appears.
            reloadArticles();
            showPurchaseConfirmation(true);
            trackScreen("Subscription Purchase Success");
        } else {
            showPurchaseConfirmation(false);
            trackScreen("Subscription Purchase Failed");
        }
    }

    protected Bundle buildReportingBundle(String category) {
        Bundle sendBundle = super.buildReportingBundle();
        // The category is sent as "PT", and the campaign as "CS" when one is set.
        sendBundle.putString("PT", category);
        if (campaignId != null) {
            sendBundle.putString("CS", campaignId);
        }

        return sendBundle;
    }

    protected void trackScreen(String screenName) {
        Bundle bundle = AnalyticsTracker.getInstance(getApplicationContext())
                .createScreenBundle(getAnalyticsName(), screenName);
        if (campaignId != null) {
            bundle.putString("CS", campaignId);
        }

        AnalyticsTracker.getInstance(getApplicationContext())
                .trackScreenByName(screenName, bundle);
    }

    @Override
    protected void onCreate(Bundle pSavedInstance) {
        super.onCreate(pSavedInstance);

        // Outside debug mode the login screen is started and no UI is built.
        if (!MmmsApplication.getInstance().isDebugMode()) {
            LoginActivity.startLogin(this, ActivityType.SUBSCRIPTION);
            return;
        }

        if (!ConnectivityUtil.isConnected(this)) {
            return;
        }

        if (getIntent().getExtras() != null &&
                !getIntent().getExtras().isEmpty()) {
            if (getIntent().getExtras().containsKey("campaignId")) {
                campaignId = getIntent().getExtras().getString("campaignId");
                campaignContent = getIntent().getExtras().getString("campaignContent");
            }
        }

        // A cc query parameter in the intent data overrides a campaign id taken from the extras.
        if (getIntent().getData() != null) {
            campaignId = getIntent().getData().getQueryParameter("cc");
        }

        if (!TextUtils.isEmpty(campaignId)) {
            paymentHelper.setCampaignId(campaignId, this);
            // Tracking
            AnalyticsTracker.getInstance(this).trackCampaign(campaignId, campaignContent);
        }

        setContentView(R.layout.activity_subscription);
        // Creates the article list before the adapter is built around it.
        if (pSavedInstance != null && articles != null) {
            articles.clear();
        } else {
            articles = new ArrayList<>();
        }

        showToolbar();
        enableHomeButton();
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        // Create our custom RecyclerView object, set the view that will be displayed
        // when the list is empty, set the loading view and set the adapter to the recycler view
        recyclerView = (EmptyRecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setEmptyView(findViewById(android.R.id.empty));
        recyclerView.setLoadingView(loadingBar);
        recyclerView.setLoading(true);
        adapter = new SubscriptionListAdapter(articles);
        adapter.setHeaderLayoutRes(R.layout.subscription_list_header);
        adapter.setTermsLayoutRes(R.layout.subscription_middle_tc);
        recyclerView.setAdapter(adapter);
        sendReportingBundle();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Relaunches a fresh instance with the new data and the new intent's extras, if any.
        Intent launchIntent = new Intent(this, SubscriptionsActivity.class);
        launchIntent.setData(intent.getData());
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            launchIntent.putExtras(intent);
        }
        // The new instance is started before this one finishes, carrying the new data and any
        // extras.
        startActivity(launchIntent);
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_credits);
        if (searchMenuItem != null) {
            searchMenuItem.setEnabled(false);
            searchMenuItem.getActionView().setOnClickListener(null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding triggers onServiceConnected, which reloads both lists.
        bindToService(PurchaseService.class);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        reloadArticles();
    }

    @Override
    protected void handleSubscriptionsResult(int pCallerId, Bundle pResult) {
        // Results flagged "inclcancelled" are ignored but still mark subscriptions as answered.
        if ((Activity.RESULT_OK == pCallerId) &&
                !pResult.getBoolean("inclcancelled")) {
            ArrayList<SubscriptionViewModel> data =
                    pResult.getParcelableArrayList("data");
            subscriptions.clear();
            subscriptions.addAll(data);
            rebuildArticleList();
            // After the subscription list changes, the drawer and the user's subscriptions are
            // refreshed.
            refreshDrawer();
            refreshUserSubscriptions();
        }
        subscriptionsLoaded = true;
        hideLoadingWhenDone();
    }

    @Override
    public String getAnalyticsName() {
        return "Subscription";
    }

    @Override
    public String getAnalyticsCategory() {
        return "Subscription";
    }

    @Override
    protected void startUp() {
    }
}
