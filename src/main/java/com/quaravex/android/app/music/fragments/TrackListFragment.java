/*
 * Shows a paged vertical list of tracks for one page and category, loaded 20 at a time through
 * musicService.loadCategory. onActivityCreated reads the arguments and starts the first load;
 * scrolling requests more, and onSuccess appends each page to the tracks list the adapter shares.
 * The fragment observes the application data store. On each update it clears the list and reloads
 * from the start until the previous count is reached, then restores the scroll position.
 * Broadcasts carrying purchased and in-progress ids are passed on to the adapter.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.adapters.recycler.adapters.linear.TrackListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.observable.SimpleObservable;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import de.o2.android.app.music.R;

/**
 * Renders a list of tracks within a vertical scrolling list. The argument "pageId" must
 * be set to indicate which page is being utilised. The argument "categoryId" must be set
 * to a categoryId.
 */
public class TrackListFragment extends ContentFragment implements Observer, EmptyRecyclerView.ItemClickAdapter.AdapterItemClickListener {

    /**
     * This overload leaves "defaultCampaignId" out, so onActivityCreated reads null and skips
     * setCampaignId.
     */
    public static TrackListFragment newInstance(long pageId, long categoryId) {
        TrackListFragment fragment = new TrackListFragment();
        Bundle args = new Bundle();
        args.putLong("pageId", pageId);
        args.putLong("categoryId", categoryId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void onMessage(Object data) {
    }

    private TrackListAdapter adapter;
    private CustomFontTextView emptyView;
    private ProgressBar loadingBar;

    private ArrayList<TrackViewModel> tracks = new ArrayList<>();

    /**
     * These three fields drive a refresh: update records the first visible row and the old size,
     * and onSuccess keeps loading until loadedTrackCount reaches previousTrackCount.
     */
    private int firstVisiblePosition;
    private int loadedTrackCount;
    private int previousTrackCount;

    private String defaultCampaignId;

    private EmptyRecyclerView recyclerView;
    private long pageId;

    private long categoryId;

    private SimpleObservable purchaseStatusStore;

    /**
     * A result of -1 from resolvePosition means there is nothing to load; any other value goes to
     * loadCategory with a size of 20.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Uses the fragment's own recyclerView field, since the parameter of the same name
            // shadows it here.
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) TrackListFragment.this.recyclerView.getLayoutManager();
            int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
            int visibleItemCount = linearLayoutManager.findLastVisibleItemPosition() - firstVisibleItem;
            int totalItemCount = linearLayoutManager.getItemCount();
            int nextPage = resolvePosition(firstVisibleItem, visibleItemCount, totalItemCount);
            if (nextPage != -1) {
                musicService.loadCategory(TrackListFragment.this, categoryId, pageId, nextPage, 20);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    public void onDestroy() {
        // The shared store stops calling update once this fragment is being destroyed.
        unregisterObserver();
        super.onDestroy();
    }

    public void registerObserver() {
        purchaseStatusStore.addObserver(this);
    }

    public void unregisterObserver() {
        purchaseStatusStore.deleteObserver(this);
    }

    /**
     * Records the first visible row and the current size, clears the list and asks for the first
     * 20 again. With 45 tracks shown, for example, onSuccess reloads at offsets 20 and 40. Once 45
     * or more are loaded it notifies the adapter and scrolls back to the recorded row.
     */
    @Override
    public void update(Observable o, Object arg) {
        firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        previousTrackCount = tracks.size();
        tracks.clear();
        loadedTrackCount = 0;
        musicService.loadCategory(TrackListFragment.this, categoryId, pageId, 0, 20);
        adapter.notifyDataSetChanged();
        loadingBar.setVisibility(View.VISIBLE);
    }

    public static TrackListFragment newInstance(long pageId, long categoryId, String defaultCampaignId) {
        TrackListFragment fragment = new TrackListFragment();
        Bundle args = new Bundle();
        args.putLong("pageId", pageId);
        args.putLong("categoryId", categoryId);
        args.putString("defaultCampaignId", defaultCampaignId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The store is taken on attach, before onActivityCreated registers with it.
        purchaseStatusStore = MmmsApplication.getInstance().getDataStore();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Uses a fresh list when there is no saved state; otherwise the retained list is emptied
        // so the reload does not duplicate entries.
        if (savedInstanceState == null || tracks == null) {
            tracks = new ArrayList<>();
        } else {
            tracks.clear();
        }
        adapter = new TrackListAdapter(getActivity(), tracks);
        adapter.setOnItemClickListener(this);

        pageId = getArguments().getLong("pageId");
        categoryId = getArguments().getLong("categoryId");
        defaultCampaignId = getArguments().getString("defaultCampaignId");

        if (defaultCampaignId != null) {
            adapter.setCampaignId(defaultCampaignId);
        }

        recyclerView.setAdapter(adapter);
        // Registered once the views and adapter that update uses exist; undone in onDestroy.
        registerObserver();

        // The empty view stays hidden until a response leaves the list empty.
        musicService.loadCategory(TrackListFragment.this, categoryId, pageId, 0, 20);

        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.list_fragment_main, container, false);

        recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.list);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
        emptyView = (CustomFontTextView) rootView.findViewById(android.R.id.empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setEmptyView(emptyView);
        recyclerView.addOnScrollListener(scrollListener);

        emptyView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public TrackListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public List<TrackViewModel> getItems() {
        return tracks;
    }

    @Override
    public void onSuccess(int resultCode, Bundle resultData, String callback) {
        if (isAdded() && Activity.RESULT_OK == resultCode) {
            ArrayList<TrackViewModel> result = resultData.getParcelableArrayList("list");
            int totalTrackCount = resultData.getInt("numberOfAllItems");
            // A null or empty page ends the refresh loop, even when fewer than previousTrackCount
            // tracks have been loaded.
            boolean isEmpty = result == null || result.isEmpty();
            if (!isEmpty) {
                tracks.addAll(result);
                loadedTrackCount += result.size();
            }
            // After a refresh, keep loading until the previous number of tracks is reached again
            if (loadedTrackCount < previousTrackCount && !isEmpty) {
                musicService.loadCategory(TrackListFragment.this, categoryId, pageId, loadedTrackCount, 20);
            } else {
                // The adapter is given the server's "numberOfAllItems" total.
                adapter.setSectionOffset(totalTrackCount);
                adapter.notifyDataSetChanged();
                // A recorded position of 0 needs no scroll. After restoring, the position is reset
                // so ordinary page loads do not scroll again.
                if (firstVisiblePosition != 0) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(firstVisiblePosition, 0);
                    firstVisiblePosition = 0;
                }
            }
        } else {
            // When the fragment is not added or the code is not RESULT_OK, the adapter is only
            // refreshed.
            adapter.notifyDataSetChanged();
        }
        // After any response, an empty list shows the empty view and the loading bar is hidden.
        if (tracks.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(RecyclerView.Adapter adapter, View view, int adapterPosition, long id) {
        // Albums and audio books open album details by the item's id, with the audio-book flag
        // false or true. A TRACK opens its album with the track id passed alongside.
        final TrackViewModel track = tracks.get(adapterPosition);
        Intent intent = null;
        if (SingleType.ALBUM.equals(track.getSingleType())) {
            intent = AlbumDetailsActivity.createAlbumIntent(getActivity(), track.getId(), false);
        } else if (SingleType.AUDIO_BOOK.equals(track.getSingleType())) {
            intent = AlbumDetailsActivity.createAlbumIntent(getActivity(), track.getId(), true);
        } else if (SingleType.TRACK.equals(track.getSingleType())) {
            intent = AlbumDetailsActivity.createAlbumTrackIntent(getActivity(), track.getAlbumId(), track.getId(), false);
        }

        startActivity(intent);
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        // Only broadcasts with exactly this action are handled, and missing extras read as 0. If
        // either id changed, the adapter is notified once.
        if (adapter != null && intent != null && "com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction())) {
            long inProgressId = intent.getLongExtra("inProgressId", 0L);
            long purchasedId = intent.getLongExtra("purchaseId", 0L);
            boolean notify = false;
            if (adapter.getPurchasedTrackId() != purchasedId) {
                adapter.setPurchasedTrackId(purchasedId);
                notify = true;
            }
            if (adapter.getInProgressTrackId() != inProgressId) {
                adapter.setInProgressTrackId(inProgressId);
                notify = true;
            }

            if (notify) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
