/*
 * Shows a page of tracks, albums, audio books and artists as a vertical list with top and bottom
 * ad web views, fetching 20 entries per loadPageData request. The scroll listener asks for more
 * whenever resolvePosition returns an index, and onSuccess appends each page to tracks. When the
 * application data store reports a change, update clears the list and reloads it page by page
 * until as many entries as before are back or a page comes back empty, then restores the scroll
 * position. Tapping a row opens an album, audio-book, track or artist details screen. Download and
 * purchase broadcasts update which ids the adapter marks.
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
import app.ui.decoration.LinearItemDecoration;

import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.adapters.recycler.adapters.linear.TrackListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.observable.SimpleObservable;
import com.quaravex.android.app.music.models.view.AdsItemDTO;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class TrackListWithAdsFragment extends BasePageFragment  implements 
        Observer, EmptyRecyclerView.ItemClickAdapter.AdapterItemClickListener {
    
    private CustomFontTextView emptyView;
    private ProgressBar progressBar;
    private WebView topAdsWebView;
    private WebView bottomAdsWebView;
    private EmptyRecyclerView recyclerView;
    private TrackListAdapter adapter;
    /**
     * Initialised here, but onViewCreated clears or replaces it, so each new view starts with an
     * empty list.
     */
    private ArrayList<TrackViewModel> tracks = new ArrayList<>();
    private SimpleObservable dataSource;
    /**
     * previousCount is the list size just before a reload, and loadedCount counts entries received
     * since loading began. firstVisiblePosition is the row to scroll back to, with 0 meaning none.
     */
    private int previousCount, loadedCount, firstVisiblePosition;
    
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager manager =
                    (LinearLayoutManager) TrackListWithAdsFragment.this.recyclerView.getLayoutManager();
            int firstVisibleItem = manager.findFirstVisibleItemPosition();
            // Last minus first, which is one less than the number of rows on screen.
            int visibleItemCount = manager.findLastVisibleItemPosition() - firstVisibleItem;
            int totalItemCount = manager.getItemCount();
            // A result of -1 means no load is needed; any other value becomes the start index of a
            // 20-entry request.
            int loadMoreIndex = resolvePosition(firstVisibleItem, visibleItemCount, totalItemCount);
            if (loadMoreIndex != -1) {
                loadPageData(loadMoreIndex, 20);
            }
        }
    
        @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };
    
    private void registerObserver() {
        dataSource.addObserver(this);
    }
    
    private void unregisterObserver() {
        dataSource.deleteObserver(this);
    }
    
    @Override
    public void onDestroy() {
        // Stops data-store notifications before the base teardown, pairing with the registration
        // made in onViewCreated.
        unregisterObserver();
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        // Adapter observers are released with the view, while the fragment's own store
        // registration lasts until onDestroy.
        adapter.unregisterObservers();
        super.onDestroyView();
    }
    
    @Override
    public void update(Observable observable, Object data) {
        // Any other observable only redraws the list and switches it to the loading state.
        if (observable instanceof SimpleObservable) {
            firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            // Example: with 45 tracks shown, previousCount is 45. onSuccess then chains requests
            // from 0, 20 and 40, and after the third page loadedCount is 60, which is at least 45,
            // so the list is redrawn.
            previousCount = tracks.size();
            tracks.clear();
            loadedCount = 0;
            loadPageData(loadedCount, 20);
        }
        adapter.notifyDataSetChanged();
        recyclerView.setLoading(true);
    }
    
    public static TrackListWithAdsFragment newArguments(PageViewModel pageViewModel, int pageNumber) {
        TrackListWithAdsFragment contentListFragment = new TrackListWithAdsFragment();
        BasePageFragment.newArguments(contentListFragment, pageViewModel, pageNumber);
        return contentListFragment;
    }
    
    @Override public void onFailure(int resultCode, Bundle payload, String callback) {
        // Ad failures stop here and never reach the base failure handling.
        if (AdsCallback.TAG.equals(callback)) return;
        super.onFailure(resultCode, payload, callback);
    }
    
    @Override public void onSuccess(int resultCode, Bundle payload, String callback) {
        if (AdsCallback.TAG.equals(callback)) {
            displayAds(resultCode, payload);
            return;
        }
        // Results arriving after the fragment is no longer in the state checked by isAdded(), or with a
        // non-OK code, are dropped without touching the list.
        if (!isAdded() || Activity.RESULT_OK != resultCode) {
            return;
        }
        ArrayList<TrackViewModel> newTracks = payload.getParcelableArrayList("list");
        // A null or empty page counts as the end of the data and ends any reload chain.
        boolean noMoreTracks = newTracks == null || newTracks.isEmpty();
        if (!noMoreTracks) {
            tracks.addAll(newTracks);
            loadedCount += newTracks.size();
        }
        // On a normal first load previousCount is 0, so every page goes straight to the redraw
        // branch.
        if (loadedCount < previousCount && !noMoreTracks) {
            loadPageData(loadedCount, 20);
        } else {
            adapter.notifyDataSetChanged();
            // Scrolls back only after the final page of a reload, then clears the saved position.
            if (firstVisiblePosition != 0) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                manager.scrollToPositionWithOffset(firstVisiblePosition, 0);
                firstVisiblePosition = 0;
            }
            recyclerView.setLoading(false);
        }
    }
    
    @Override public void onCreate(Bundle savedInstanceState) {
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
        View layout = inflater.inflate(R.layout.list_fragment_main, container, false);
        recyclerView = (EmptyRecyclerView) layout.findViewById(R.id.list);
        progressBar = (ProgressBar) layout.findViewById(R.id.loading);
        emptyView = (CustomFontTextView) layout.findViewById(android.R.id.empty);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setLoadingView(progressBar);
        // Starts in the loading state, so the progress bar shows until a final page calls
        // setLoading(false).
        recyclerView.setLoading(true);
        
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Rows are separated by the vertical_item_spacing_size dimension, converted to whole
        // pixels.
        LinearItemDecoration divider = new LinearItemDecoration((int) getResources()
                .getDimension(R.dimen.vertical_item_spacing_size));
        recyclerView.addItemDecoration(divider);
        recyclerView.addOnScrollListener(scrollListener);
        
        // Set up ads views
        topAdsWebView = (WebView) layout.findViewById(R.id.ads_top_webView);
        bottomAdsWebView = (WebView) layout.findViewById(R.id.ads_bottom_webView);
        
        return layout;
    }
    
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore saved state or initiate new state
        if (savedInstanceState != null && tracks != null) {
            // A list kept across recreation is emptied and reused; otherwise a new one is made, so
            // the page always refills from index 0.
            tracks.clear();
        } else {
            tracks = new ArrayList<>();
        }
        adapter = new TrackListAdapter(getActivity(), tracks);
        adapter.setOnItemClickListener(this);
        adapter.setCampaignId(pageViewModel.getCampaignId());
        recyclerView.setAdapter(adapter);
        // Registered once the views and adapter that update uses exist.
        registerObserver();
        
        // The first page is requested two seconds after the view is built, and only while isDetached() is
        // false.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isDetached()) {
                    loadPageData(0, 20);
                    onPageShown();
                }
            }
        }, 2000);
    }
    
    @Override public void onItemClick(RecyclerView.Adapter adapter, View view, int position, long id) {
        // The click position indexes tracks directly, so adapter rows must match the list one to
        // one.
        TrackViewModel track = tracks.get(position);
        Intent intent = null;
        if (SingleType.ALBUM.equals(track.getSingleType())) {
            // Albums and audio books share createAlbumIntent and differ only by the boolean, which
            // is true for audio books. A track opens its album with the track id, and an artist
            // uses the artist id. Every branch passes the page's campaign id as defaultCampaignId.
            intent = AlbumDetailsActivity.createAlbumIntent(getActivity(), track.getId(), false);
            intent.putExtra("defaultCampaignId", pageViewModel.getCampaignId());
        } else if (SingleType.AUDIO_BOOK.equals(track.getSingleType())) {
            intent = AlbumDetailsActivity.createAlbumIntent(getActivity(), track.getId(), true);
            intent.putExtra("defaultCampaignId", pageViewModel.getCampaignId());
        } else if (SingleType.TRACK.equals(track.getSingleType())) {
            intent = AlbumDetailsActivity.createAlbumTrackIntent(getActivity(), track.getAlbumId(), track.getId(),
                    false);
            intent.putExtra("defaultCampaignId", pageViewModel.getCampaignId());
        } else if (SingleType.ARTIST.equals(track.getSingleType())) {
            intent = ArtistDetailsActivity.createIntent(getActivity(), track.getArtistId());
            intent.putExtra("defaultCampaignId", pageViewModel.getCampaignId());
        }
        startActivity(intent);
    }
    
    @Override protected void onMessage(Object message) {
        
    }
    
    @Override public void onBroadcastReceived(Context context, Intent intent) {

        // Only broadcasts with the AbstractFragment action are handled; missing extras read as 0.
        if (adapter == null || intent == null
                || !("com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction()))) {
            return;
        }

        long inProgressTrackId = intent.getLongExtra("inProgressId", 0);
        long purchasedTrackId = intent.getLongExtra("purchaseId", 0);
        boolean changed = false;
        // The purchased and in-progress ids are compared and stored independently of each other.
        if (adapter.getPurchasedTrackId() != purchasedTrackId) {
            changed = true;
            adapter.setPurchasedTrackId(purchasedTrackId);
        }

        if (adapter.getInProgressTrackId() != inProgressTrackId) {
            changed = true;
            adapter.setInProgressTrackId(inProgressTrackId);
        }
        // The list is redrawn only when an id differs, so repeated broadcasts with the same ids
        // cause no rebind.
        if (changed) {
            adapter.notifyDataSetChanged();
        }
        
    }
    
}
