/*
 * Lists an artist's releases of one list type in a paged RecyclerView and opens album or audio
 * book details on tap. Pages of 20 are requested from musicService with this fragment as callback,
 * and onSuccess appends them to tracks, which the adapter reads directly, then refreshes the
 * adapter. The data store comes from onAttach and is observed from onActivityCreated until
 * onDestroyView. A change notification makes update clear the list and reload from offset 0 until
 * the previous item count is reached, then restore the scroll position. Broadcasts carrying
 * purchase and in-progress ids update the adapter's highlight state.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
 * This fragment shows the artist albums list.
 *
 */
public class ArtistAlbumsFragment extends ContentFragment
		implements Observer, EmptyRecyclerView.ItemClickAdapter.AdapterItemClickListener {

	private CustomFontTextView emptyView;
	private ProgressBar loadingView;
	private TrackListAdapter adapter;
	private EmptyRecyclerView trackList;
	/**
	 * The adapter shares this list by reference. Once the adapter exists, change the list in place
	 * and never reassign it.
	 */
	private ArrayList<TrackViewModel> tracks = new ArrayList<>();
	private SimpleObservable trackRepository;
	/**
	 * Items appended since the last reset to 0; it is the offset of the next reload page.
	 */
	private int loadedCount;
	/**
	 * Item count taken in update just before clearing; onSuccess keeps requesting pages while
	 * loadedCount is below it. It stays 0 until the first update, so the initial load stops after
	 * one page.
	 */
	private int totalItems;
	/**
	 * First visible position taken in update. 0 means nothing to restore, so a list already at the
	 * top is not repositioned.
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
	 * The position and count must be read before tracks.clear(), because both come from the
	 * current contents. Example: with 45 items shown, the reload requests offsets 0, 20 and 40.
	 * After the third page loadedCount is 45, which is no longer below 45, so the list is redrawn
	 * and scrolled back.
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
		musicService.loadArtistDetails(this, artistId, listType, 0, 20);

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
			// Without a list type no paging request is made, so scrolling does nothing.
			if (TextUtils.isEmpty(listType)) {
				return;
			}
			LinearLayoutManager layoutManager = ((LinearLayoutManager)trackList.getLayoutManager());
			int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
			int visibleRange = layoutManager.findLastVisibleItemPosition() - firstVisiblePosition;
			int totalCount = layoutManager.getItemCount();

			// A result of -1 means no page should be requested. Any other value is used as the
			// offset, with a page size of 20.
			int position = resolvePosition(firstVisiblePosition, visibleRange, totalCount);

			if (position == -1) {
				return;
			}
			musicService.loadArtistDetails(ArtistAlbumsFragment.this, artistId, listType, position, 20);
		}
	};

	private String defaultCampaignId;
	private long artistId;
	private String listType;
	public static ArtistAlbumsFragment newInstance(long artist_id, String listType){
		ArtistAlbumsFragment pagerFragment = new ArtistAlbumsFragment();
		Bundle arguments = new Bundle();
		arguments.putLong("artistId", artist_id);
		arguments.putString("listType", listType);
		pagerFragment.setArguments(arguments);
		return pagerFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// On restore the existing list is emptied and reused; a fresh start gets a new list.
		// Either way, the adapter built next wraps this instance.
		if (savedInstanceState != null && this.tracks != null) {
			this.tracks.clear();
		} else {
			this.tracks = new ArrayList<>();
		}

		this.adapter = new TrackListAdapter(getActivity(), this.tracks);
		this.adapter.setOnItemClickListener(this);

		this.artistId = getArguments().getLong("artistId");
		this.listType = getArguments().getString("listType");

		// Only the three-argument newInstance stores this key. The two-argument one leaves it
		// null, so no campaign id reaches the adapter or the detail intents.
		defaultCampaignId = getArguments().getString("defaultCampaignId");
		if(defaultCampaignId!=null){
			adapter.setCampaignId(defaultCampaignId);
		}

		this.trackList.setAdapter(this.adapter);
		// The first request starts at offset 0. totalItems is still 0 here, so onSuccess shows
		// this page without chaining more.
		musicService.loadArtistDetails(ArtistAlbumsFragment.this, this.artistId, listType, 0, 20);
		trackList.setLoading(true);
		// Registered here and removed in onDestroyView, so a recreated view registers again.
		registerObserver();
	}

	@Override
	public TrackListAdapter getAdapter() {
		return this.adapter;
	}

	public static ArtistAlbumsFragment newInstance(long artist_id, String defaultCampaignId, String listType) {
		ArtistAlbumsFragment pagerFragment = new ArtistAlbumsFragment();
		Bundle arguments = new Bundle();
		arguments.putLong("artistId", artist_id);
		arguments.putString("defaultCampaignId",defaultCampaignId);
		arguments.putString("listType", listType);
		pagerFragment.setArguments(arguments);
		return pagerFragment;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// This must be set before onActivityCreated registers the observer, which dereferences
		// trackRepository.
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
		// Hides the loading indicator so a failed request doesn't leave it showing; the items
		// already loaded stay in tracks.
		this.trackList.setLoading(false);
	}

	@Override
	public void onItemClick(RecyclerView.Adapter adapter, View view, int position, long id) {
		// The position indexes tracks directly. Types other than album and audio book are ignored,
		// and the flag passed to createAlbumIntent is true only for audio books.
		TrackViewModel track = this.tracks.get(position);
		if (SingleType.ALBUM.equals(track.getSingleType())) {
			Intent intent = AlbumDetailsActivity.createAlbumIntent(getActivity(), track.getId(),  false);
			if(defaultCampaignId!=null){
				intent.putExtra("defaultCampaignId", defaultCampaignId);
			}
			startActivity(intent);

		} else if (SingleType.AUDIO_BOOK.equals(track.getSingleType())) {
			Intent intent = AlbumDetailsActivity.createAlbumIntent(getActivity(), track.getId(),  true);
			if(defaultCampaignId!=null){
				intent.putExtra("defaultCampaignId", defaultCampaignId);
			}
			startActivity(intent);

		}
	}

	@Override
	public void onSuccess(int resultCode, Bundle resultData, String callback) {

		// Results that arrive after the fragment is detached, or with a non-OK code, are dropped
		// without touching the list or the loading state.
		if (!isAdded() || resultCode != Activity.RESULT_OK) {
			return;
		}

		ArrayList<TrackViewModel> list = resultData.getParcelableArrayList("list");

		// Total count reported with the page, 0 when absent. It is handed to the adapter as its
		// section offset.
		int totalAvailable = resultData.getInt("numberOfAllItems", 0);

		boolean empty = list == null || list.isEmpty();
		if (!empty) {
			tracks.addAll(list);

			loadedCount += list.size();
		}

		// An empty or missing page ends the chain even while loadedCount is below totalItems, so a
		// shrunken data set stops requesting.
		if(loadedCount < totalItems &&!empty) {
			musicService.loadArtistDetails(ArtistAlbumsFragment.this, this.artistId, listType, loadedCount, 20);
		}
		else{
			this.adapter.setSectionOffset(totalAvailable);
			this.adapter.onRefresh();
			// Restores the position saved by update once, then resets it to 0 so later page loads
			// don't jump back.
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

		// A missing extra reads as 0, and the adapter is then given 0 as its id.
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

		// The adapter redraws only when either id changed, so a repeated broadcast with the same
		// ids does nothing. Example: the adapter holds 0 and 0, and purchaseId 42 arrives, so the
		// purchased id becomes 42 and one refresh follows.
		if (dirty) {
			this.adapter.onRefresh();
		}
	}
}
