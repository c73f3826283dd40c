/*
 * Shows a page of tile groups in a vertical recycler list, loading them in chunks through
 * loadPageData and appending each result in onSuccess. The first chunk of 20 is requested two
 * seconds after the view is built. Later chunks are requested by the scroll listener, and
 * canLoadMore stops new scroll requests until onSuccess answers. Between onViewCreated and
 * onDestroy the fragment observes the application data store; on each change it clears the list
 * and reloads everything shown so far in one request. Ad results use the same callbacks, tagged
 * with AdsCallback.TAG, and fill a top and a bottom web view.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.callback.AdsCallback;
import app.ui.adapter.base.tile.TileGroupAdapter;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.observable.SimpleObservable;
import com.quaravex.android.app.music.models.view.AdsItemDTO;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.models.view.TileGroupViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class TileGroupListFragment extends BasePageFragment implements Observer {

    private CustomFontTextView emptyView;
    private ProgressBar progressBar;
    private WebView topAdsWebView;
    private WebView bottomAdsWebView;
    private EmptyRecyclerView recyclerView;
    private TileGroupAdapter adapter;
    private ArrayList<TileGroupViewModel> tileGroups;
    /**
     * First visible row captured before a reload; onSuccess scrolls back to it once and then
     * resets it, so 0 also means nothing to restore.
     */
    private int savedPosition;
    private SimpleObservable dataSource;

    /**
     * numberOfItems is the total reported by the last response, and newItemCount is the number of
     * tiles counted in that response. tileCount is the running tile total, passed to countTiles as
     * the start index of the next page.
     */
    private int numberOfItems = 0, newItemCount = 0, tileCount = 0;
    /**
     * Cleared when scrolling fires a load and set again by onSuccess for every non-ad callback,
     * whatever its result code.
     */
    private boolean canLoadMore = true;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!canLoadMore) return;
            LinearLayoutManager manager =
                    (LinearLayoutManager) TileGroupListFragment.this.recyclerView.getLayoutManager();
            int firstVisibleItem = manager.findFirstVisibleItemPosition();
            // Last minus first, which is one less than the number of rows on screen.
            int visibleItemCount = manager.findLastVisibleItemPosition() - firstVisibleItem;
            int totalItemCount = manager.getItemCount();
            // A result of -1 means no load is needed; any other value becomes the start index of a
            // 20-item request.
            int loadMoreIndex = computeLoadMoreIndex(recyclerView, firstVisibleItem, visibleItemCount,
                    totalItemCount, numberOfItems, newItemCount);
            if (loadMoreIndex != -1) {
                canLoadMore = false;
                loadPageData(loadMoreIndex, 20);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    public void onDestroy() {
        // Removing the observer before the base teardown means data-store changes no longer reach
        // update.
        unregisterObserver();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        adapter.stopObserving();
        super.onDetach();
    }

    public void registerObserver() {
        dataSource.addObserver(this);
    }

    public void unregisterObserver() {
        dataSource.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Requests enough items from index 0 to cover everything shown, which is the data-source
        // index of the last group's last tile plus one. For example, a last index of 39 reloads 40
        // items in one call. An empty list passes -1, which resolveItemPosition returns unchanged,
        // so reloadCount is 0 and nothing happens.
        int reloadCount = resolveItemPosition(recyclerView, tileGroups.size() - 1) + 1;
        if (reloadCount > 0) {
            // Saved before clearing so that onSuccess can restore the scroll position once the
            // list refills.
            savedPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            tileGroups.clear();
            loadPageData(0, reloadCount);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * BasePageFragment.newArguments attaches the page model and page number to the new fragment.
     */
    public static TileGroupListFragment newArguments(PageViewModel pageViewModel, int pageNumber) {
        TileGroupListFragment tileGroupListFragment = new TileGroupListFragment();
        BasePageFragment.newArguments(tileGroupListFragment, pageViewModel, pageNumber);
        return tileGroupListFragment;
    }

    @Override public void onFailure(int resultCode, Bundle payload, String callback) {
        // Ad failures stop here and never reach the base failure handling.
        if (AdsCallback.TAG.equals(callback)) return;
        super.onFailure(resultCode, payload, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private void displayAds(int resultCode, Bundle payload) {
        // Non-OK results and absent or empty ad lists leave both web views untouched. Ads that
        // lack a position or HTML are skipped.
        if (resultCode != Activity.RESULT_OK) return;
        ArrayList<AdsItemDTO> ads = payload.getParcelableArrayList("adsItems");

        if (ads != null && !ads.isEmpty()) {
            for (AdsItemDTO ad : ads) {
                if (ad.getPosition() != null && ad.getAdHtmlStructure() != null) {
                    switch (ad.getPosition()) {
                        case TOP:
                            loadHtml(topAdsWebView, ad.getAdHtmlStructure());
                            break;
                        case BOTTOM:
                            loadHtml(bottomAdsWebView, ad.getAdHtmlStructure());
                            break;
                    }
                }
            }
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched on attach so that the registration in onViewCreated and the removal in onDestroy
        // act on the same store.
        dataSource = MmmsApplication.getInstance().getDataStore();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tile_fragment_main, container, false);
        recyclerView = (EmptyRecyclerView) layout.findViewById(R.id.list);
        progressBar = (ProgressBar) layout.findViewById(R.id.loading);
        emptyView = (CustomFontTextView) layout.findViewById(android.R.id.empty);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setLoadingView(progressBar);
        // Starts in the loading state, so the progress bar shows until onSuccess calls
        // setLoading(false).
        recyclerView.setLoading(true);
        recyclerView.addOnScrollListener(scrollListener);

        // Set up ads views
        topAdsWebView = (WebView) layout.findViewById(R.id.ads_top_webView);
        bottomAdsWebView = (WebView) layout.findViewById(R.id.ads_bottom_webView);

        return layout;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore saved state or initiate new state
        if (savedInstanceState != null && tileGroups != null) {
            // A list kept across recreation is emptied and reused; otherwise a new one is made, so
            // the page always starts empty and refills from index 0.
            tileGroups.clear();
        } else {
            tileGroups = new ArrayList<>();
        }
        adapter = new TileGroupAdapter(getActivity(), tileGroups);
        adapter.setShowPlayer(pageViewModel.isAutoSelectPaymentOption());
        adapter.setCampaignId(pageViewModel.getCampaignId());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Registered once the views and list that update uses exist.
        registerObserver();

        // The first 20 items are requested after a two-second delay, and only if isDetached() is
        // false by then; onPageShown runs right after that request.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isDetached()) {
                    loadPageData(0, 20);
                    onPageShown();
                }
            }
        }, 2000);
    }

    // Sums the tile counts; drops an underweight last group while more items remain to be loaded
    private int countTiles(ArrayList<TileGroupViewModel> tileGroups, int index) {
        // A page without groups (e.g. past the last page) has no tiles to count.
        if (tileGroups.isEmpty()) {
            return 0;
        }
        TileGroupViewModel lastTileGroup = tileGroups.get(tileGroups.size() - 1);
        int count = 0;
        for (int i = 0; i < tileGroups.size(); i++) {
            count += tileGroups.get(i).getTileCount();
        }
        int tileWeight = 0;
        for (int i = 0; i < lastTileGroup.getTiles().size(); i++) {
            tileWeight += lastTileGroup.getTiles().get(i).getWeight();
        }
        // A last group whose tile weights sum below 8 is removed from the page when more items
        // exist beyond this page, so it is not counted.
        if (tileWeight < 8 && numberOfItems > index + count) {
            // Example: with numberOfItems 100, index 20, and groups of 10 and 5 tiles where the
            // last group weighs 6, the check 100 > 35 holds. The 5-tile group is therefore removed
            // from the passed list, and the method returns 10.
            tileGroups.remove(tileGroups.size() - 1);
            count = 0;
            for (int i = 0; i < tileGroups.size(); i++) {
                count += tileGroups.get(i).getTileCount();
            }
        }
        return count;
    }

    @Override
    protected int resolveItemPosition(RecyclerView recyclerView, int index) {
        int position = -1;
        if (index != -1) {
            // Maps a tile-group index to the data-source index of that group's last tile; the
            // group must hold at least one tile.
            TileGroupViewModel tileGroup = ((TileGroupAdapter) recyclerView.getAdapter()).getTileGroup(index);
            position = tileGroup.getTiles().get(tileGroup.getTiles().size() - 1)
                    .getDataSourceIndex();
        }
        return position;
    }

    @Override
    public void onSuccess(int resultCode, Bundle payload, String callback) {
        if (AdsCallback.TAG.equals(callback)) {
            displayAds(resultCode, payload);
            return;
        }
        // Reset before the checks below, so even a dropped or non-OK result lets scrolling request
        // again.
        canLoadMore = true;
        if (!isAdded() || Activity.RESULT_OK != resultCode) {
            recyclerView.setLoading(false);
            return;
        }
        // Example: with tileCount 20 and a page that counts 18 tiles, newItemCount becomes 18 and
        // tileCount becomes 38.
        numberOfItems = payload.getInt("numberOfItems");
        ArrayList<TileGroupViewModel> groups = payload.getParcelableArrayList("list");
        // Runs before addAll because countTiles may remove the last group from groups, and that
        // group must then not reach the list.
        newItemCount = countTiles(groups, tileCount);
        tileCount += newItemCount;
        tileGroups.addAll(groups);
        adapter.notifyDataSetChanged();
        // Applies only to the first result after an update reload, then clears the saved position.
        if (savedPosition != 0) {
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            manager.scrollToPositionWithOffset(savedPosition, 0);
            savedPosition = 0;
        }
        recyclerView.setLoading(false);
    }

    @Override protected void onMessage(Object message) {
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        // Only broadcasts with the AbstractFragment action are handled; missing extras read as 0.
        if (adapter == null || intent == null
                || !("com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction()))) {
            return;
        }

        long downloadingItem = intent.getLongExtra("inProgressId", 0);
        long buyingItem = intent.getLongExtra("purchaseId", 0);
        boolean changed = false;
        // Each change also sets the adapter's current id, so when both ids change the downloading
        // id is set last and wins.
        if (adapter.getBuyingId() != buyingItem) {
            changed = true;
            adapter.setCurrentId(buyingItem);
            adapter.setBuyingId(buyingItem);
        }

        if (adapter.getDownloadingId() != downloadingItem) {
            changed = true;
            adapter.setCurrentId(downloadingItem);
            adapter.setDownloadingId(downloadingItem);
        }
        // The list is redrawn only when an id differs, so repeated broadcasts with the same ids
        // cause no rebind.
        if (changed) {
            adapter.notifyDataSetChanged();
        }
    }
}
