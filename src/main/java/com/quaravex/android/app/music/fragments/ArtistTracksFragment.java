/*
 * Lists an artist's tracks, always requested with the TRACK type name, in a paged RecyclerView;
 * tapping a track opens album details focused on it. Pages of 20 come back through onSuccess,
 * which appends them to tracks, the list the adapter reads, and refreshes the adapter. While the
 * data store is observed (from onActivityCreated to onDestroyView), a change makes update clear
 * the list and chain page requests from offset 0 until the former item count is reached, then
 * scroll back. Broadcasts with purchase and in-progress ids update the adapter's highlight state.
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
import java.util.Observable;
import java.util.Observer;

import de.o2.android.app.music.R;

/**
 * This fragment shows the artist tracks list.
 *
 */
public class ArtistTracksFragment extends ContentFragment
		implements Observer, EmptyRecyclerView.ItemClickAdapter.AdapterItemClickListener {

	private CustomFontTextView emptyView;
	private ProgressBar loadingView;
	private TrackListAdapter adapter;
	private EmptyRecyclerView trackList;
	/**
	 * The adapter holds this same instance, so updates must happen in place.
	 */
	private ArrayList<TrackViewModel> tracks = new ArrayList<>();
	private SimpleObservable trackRepository;
	/**
	 * Running count of items appended since the last reset; the next chained request starts at
	 * this offset.
	 */
	private int loadedCount;
	/**
	 * Count before the last refresh. Chained requests continue only while loadedCount is below it,
	 * and it is 0 before any update.
	 */
	private int totalItems;
	/**
	 * First visible row before the refresh; 0 is treated as nothing to restore.
	 */
	private int savedScrollPosition;

	@Override
	public void onDestroyView(){
		unregisterObserver();
		super.onDestroyView();
	}

	@Override
	public void onDestroy(){
		adapter.unregisterObservers();
		super.onDestroy();
	}

	public void registerObserver(){
		trackRepository.addObserver(this);
	}

	public void unregisterObserver(){
		trackRepository.deleteObserver(this);
	}

	/**
	 * Order matters: position and size must be read before clear() empties the list. Example: with
	 * 30 tracks, the reload asks for offset 0 (20 items), then offset 20 (10 more). At 30 it stops
	 * and restores the row.
	 */
	@Override
	public void update(Observable observable, Object data) {

		// Save scroll position before refresh
		LinearLayoutManager lm = (LinearLayoutManager) this.trackList.getLayoutManager();
		savedScrollPosition = lm.findFirstVisibleItemPosition();

		// Save the number of total items for future use
		totalItems = tracks.size();

		// Clear track list
		this.tracks.clear();

		// Reload data from the data store
		loadedCount = 0;
		musicService.loadArtistDetails(ArtistTracksFragment.this, artistId, TRACK_TYPE_NAME, 0, 20);

		adapter.onRefresh();
		trackList.setLoading(true);
	}


	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			LinearLayoutManager layoutManager = ((LinearLayoutManager)trackList.getLayoutManager());
			int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
			int visibleRange = layoutManager.findLastVisibleItemPosition() - firstVisiblePosition;
			int totalCount = layoutManager.getItemCount();

			// -1 from resolvePosition skips the request; any other value becomes the next page
			// offset.
			int position = resolvePosition(firstVisiblePosition, visibleRange, totalCount);

			if (position == -1) {
				return;
			}
			musicService.loadArtistDetails(ArtistTracksFragment.this, artistId, TRACK_TYPE_NAME, position, 20);
		}
	};

	private String defaultCampaignId;

	/**
	 * Fixed type name sent with every request, so this fragment only ever asks for tracks.
	 */
	private static final String TRACK_TYPE_NAME = SingleType.TRACK.toString();
	private long artistId;

	public static ArtistTracksFragment newInstance(long artist_id){
		ArtistTracksFragment pagerFragment = new ArtistTracksFragment();
		Bundle arguments = new Bundle();
		arguments.putLong("artistId", artist_id);
		pagerFragment.setArguments(arguments);
		return pagerFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// The list is reused and emptied on restore and created fresh otherwise; the adapter built
		// below wraps whichever instance results.
		if (savedInstanceState != null && this.tracks != null) {
			this.tracks.clear();
		} else {
			this.tracks = new ArrayList<>();
		}

		this.adapter = new TrackListAdapter(getActivity(), this.tracks);
		this.adapter.setOnItemClickListener(this);

		this.artistId = getArguments().getLong("artistId");

		// Only the two-argument newInstance sets this key; otherwise it is null and no campaign id
		// is applied.
		defaultCampaignId = getArguments().getString("defaultCampaignId");
		if(defaultCampaignId!=null){
			adapter.setCampaignId(defaultCampaignId);
		}

		this.trackList.setAdapter(this.adapter);
		// The initial load is a single page because totalItems is still 0.
		musicService.loadArtistDetails(ArtistTracksFragment.this, this.artistId, TRACK_TYPE_NAME, 0, 20);
		trackList.setLoading(true);
		// Registered here and removed in onDestroyView, so a recreated view registers again.
		registerObserver();
	}

	@Override
	public TrackListAdapter getAdapter() {
		return this.adapter;
	}

	public static ArtistTracksFragment newInstance(long artist_id, String defaultCampaignId) {
		ArtistTracksFragment pagerFragment = new ArtistTracksFragment();
		Bundle arguments = new Bundle();
		arguments.putLong("artistId", artist_id);
		arguments.putString("defaultCampaignId",defaultCampaignId);
		pagerFragment.setArguments(arguments);
		return pagerFragment;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// registerObserver in onActivityCreated depends on this value, and onAttach runs first.
		trackRepository = MmmsApplication.getInstance().getDataStore();
	}

	@Override
	protected void onMessage(Object messageData) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.list_fragment_main, container, false);

		this.trackList = (EmptyRecyclerView) layout.findViewById(R.id.list);
		this.loadingView = (ProgressBar) layout.findViewById(R.id.loading);
		this.emptyView = (CustomFontTextView) layout.findViewById(android.R.id.empty);
		this.trackList.setLayoutManager(new LinearLayoutManager(getActivity()));
		this.trackList.setEmptyView(this.emptyView);
		this.trackList.setLoadingView(this.loadingView);
		this.trackList.addOnScrollListener(scrollListener);
		return layout;
	}

	@Override
	public void onFailure(int resultCode, Bundle resultData, String callback) {
		super.onFailure(resultCode, resultData, callback);
		// Clears the loading state after a failed request; already loaded tracks remain.
		this.trackList.setLoading(false);
	}

	@Override
	public void onItemClick(RecyclerView.Adapter adapter, View view, int position, long id){
		// Positions outside the adapter's range are ignored before tracks is indexed.
		if(position<0 || (position>=adapter.getItemCount())) {
			return;
		}
		TrackViewModel track = this.tracks.get(position);
		// Only TRACK items open details; other types are ignored.
		if (!SingleType.TRACK.equals(track.getSingleType()))
			return;

		// Opens the track's album with the track id as focus; false is the same flag the album
		// list passes for non-audio-book albums.
		Intent intent = AlbumDetailsActivity.createAlbumTrackIntent(getActivity(), track.getAlbumId(), track.getId(), false);
		if(defaultCampaignId!=null){
			intent.putExtra("defaultCampaignId", defaultCampaignId);
		}
		startActivity(intent);
	}

	@Override
	public void onSuccess(int resultCode, Bundle resultData, String callback) {

		// Results for a detached fragment or with a non-OK code are discarded without changes.
		if (!isAdded() || resultCode != Activity.RESULT_OK) {
			return;
		}
		ArrayList<TrackViewModel> list = resultData.getParcelableArrayList("list");
		// 0 when the bundle has no count. The value becomes the adapter's section offset once
		// chaining ends.
		int totalAvailable = resultData.getInt("numberOfAllItems", 0);

		boolean empty = list == null || list.isEmpty();
		if (!empty) {
			tracks.addAll(list);

			loadedCount += list.size();
		}

		// A missing or empty page stops chaining even below totalItems, so a shrinking catalogue
		// cannot keep requesting.
		if(loadedCount < totalItems && !empty) {
			musicService.loadArtistDetails(ArtistTracksFragment.this, this.artistId, TRACK_TYPE_NAME, loadedCount, 20);
		}
		else {
			this.adapter.setSectionOffset(totalAvailable);
			this.adapter.onRefresh();
			// The saved row is applied once and reset, so later page loads keep the current
			// scroll.
			if (savedScrollPosition != 0) {
				LinearLayoutManager lm = (LinearLayoutManager) this.trackList.getLayoutManager();
				lm.scrollToPositionWithOffset(savedScrollPosition, 0);
				savedScrollPosition = 0;
			}
			trackList.setLoading(false);
		}
	}

	@Override
	public void onBroadcastReceived(Context context, Intent intent) {
		if (adapter == null || intent == null
				|| !"com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction()))
			return;

		// Absent extras read as 0, and 0 is then stored in the adapter like any other id.
		long currentPurchaseTrackId = intent.getLongExtra("purchaseId", 0L);

		long currentInProgressTrackId = intent.getLongExtra("inProgressId", 0L);

		boolean dirty = false;

		if (adapter.getPurchasedTrackId() != currentPurchaseTrackId) {
			dirty = true;
			adapter.setPurchasedTrackId(currentPurchaseTrackId);
		}

		if (adapter.getInProgressTrackId() != currentInProgressTrackId) {
			dirty = true;
			adapter.setInProgressTrackId(currentInProgressTrackId);
		}

		// The adapter refreshes only if either id differs from what it holds; identical repeated
		// broadcasts cause no redraw.
		if (dirty) {
			this.adapter.onRefresh();
		}
	}
}
