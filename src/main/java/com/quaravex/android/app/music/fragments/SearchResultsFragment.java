/*
 * Shows one section of search or genre results as a scrolling list and opens a detail screen for
 * the tapped row. onCreate reads the arguments that newInstance wrote, onCreateView builds the
 * list with its empty and loading views, and onActivityCreated attaches a TrackListAdapter over
 * the shared tracks list and asks for the first page. The scroll listener requests further pages,
 * and the data-store observer is held only between onResume and onPause. Each reply, success or
 * failure, ends in updateViewState, and purchase or in-progress broadcasts repaint the adapter
 * only when its stored ids change.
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

import app.network.callback.GenreCallback;
import app.network.callback.SearchCallback;
import app.common.StringUtils;
import app.ui.decoration.LinearItemDecoration;

import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.adapters.recycler.adapters.linear.TrackListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.observable.SimpleObservable;
import com.quaravex.android.app.music.models.view.SearchType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Paged list of search or genre results. Pages of 20 are requested through musicService, and results
 * arrive in onSuccess. When the shared data store changes, the list is refetched up to its
 * previous length and the scroll position is restored.
 */
public class SearchResultsFragment
	extends ContentFragment
	implements Observer,
	EmptyRecyclerView.ItemClickAdapter.AdapterItemClickListener
{
	/**
	 * Implemented by a host activity that wants the total result count reported for each section,
	 * keyed by sectionIndex and pageId.
	 */
	public interface ItemCountListener
	{
		void onItemCountLoaded(int sectionIndex, long pageId, int numberOfItems);
	}

	/**
	 * True sends page requests to loadGenre instead of searchByType; set from the "isGenres"
	 * argument.
	 */
	private boolean genresOnly;
	/**
	 * Passed back to the listener; stays 0 unless setSectionIndex is called.
	 */
	private int sectionIndex;
	private TrackListAdapter adapter;
	private SearchType searchType;
	private String searchKeyword;
	private SimpleObservable dataObservable;
	private EmptyRecyclerView recyclerView;
	private CustomFontTextView emptyView;
	private ProgressBar loadingView;
	private ItemCountListener listener;
	private long pageId;

	/**
	 * Shared with the adapter by reference, so once the adapter exists the list is cleared and
	 * appended in place, never replaced.
	 */
	private  ArrayList<TrackViewModel> tracks = new ArrayList<>();
	/**
	 * Rows received since the last refresh began; compared with previousSize in onSuccess to
	 * decide whether another page is chained.
	 */
	private int loadedCount;
	/**
	 * Row count shown when the data store last changed; 0 until then, so ordinary page replies
	 * never chain further requests.
	 */
	private int previousSize;
	/**
	 * First visible row captured before a refresh and restored when the refetch completes; 0 means
	 * there is nothing to restore.
	 */
	private int savedScrollPosition;
	/**
	 * Null unless newInstance got a non-empty campaign id; the adapter and the detail intents then
	 * fall back to "Search_" plus the keyword.
	 */
	private String campaignId;

	//region life cycle events
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Kept so registerObserver and unregisterObserver can add and remove this fragment later.
		dataObservable = MmmsApplication.getInstance().getDataStore();

		// Hosts that do not implement ItemCountListener are accepted; counts are then simply not
		// reported.
		if (context instanceof ItemCountListener)
			this.listener = (ItemCountListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.list_fragment_main, container, false);

		this.recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.list);
		this.loadingView = (ProgressBar) rootView.findViewById(R.id.loading);
		this.emptyView = (CustomFontTextView) rootView.findViewById(android.R.id.empty);

		this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		this.recyclerView.setEmptyView(this.emptyView);
		this.recyclerView.setLoadingView(this.loadingView);
		// The list starts in its loading state until updateViewState clears it after the first
		// reply.
		this.recyclerView.setLoading(true);

		int verticalSpaceHeight =
				(int) getResources().getDimension(R.dimen.vertical_item_spacing_size);
		this.recyclerView.addItemDecoration(new LinearItemDecoration(verticalSpaceHeight));
		this.recyclerView.addOnScrollListener(this.scrollListener);
		// Hidden so an empty message does not flash before the first page has arrived.
		emptyView.setVisibility(View.INVISIBLE);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// These keys are the ones written by newInstance; a missing "isGenres" means a keyword
		// search.
		this.genresOnly = getArguments().getBoolean("isGenres", false);
		this.pageId = getArguments().getLong("page_id");
		this.searchType = SearchType.resolveFromValue(getArguments().getInt("searchType"));
		this.searchKeyword = getArguments().getString("keyword");
		this.campaignId = getArguments().getString("campaignId");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// On recreation the existing list is emptied before the first page is requested again, so
		// rows are not doubled.
		if (savedInstanceState != null && this.tracks != null)
			this.tracks.clear();
		else
			this.tracks = new ArrayList<>();

		this.adapter = new TrackListAdapter(getActivity(), this.tracks);
		this.adapter.setOnItemClickListener(this);
		// Example: keyword "jazz" with no campaign id gives the campaign id "Search_jazz".
		if (campaignId == null) {
			this.adapter.setCampaignId("Search_" + searchKeyword);
		}else{
			this.adapter.setCampaignId(campaignId);
		}
		this.recyclerView.setAdapter(this.adapter);

		// Requests rows 0 to 19.
		loadPage(this.searchKeyword, this.searchType, 0, 20);
		emptyView.setVisibility(View.INVISIBLE);
	}
	//endregion

	@Override
	protected void onMessage(Object result)
	{
	}

	//region Observer class methods
	private void updateViewState()
	{
		// A failure with nothing loaded also shows the empty view, since onSuccess and onFailure
		// both end here.
		if (this.tracks.isEmpty())
			this.emptyView.setVisibility(View.VISIBLE);
		this.adapter.notifyDataSetChanged();
		this.recyclerView.setLoading(false);
		this.loadingView.setVisibility(View.GONE);
	}

	private void loadPage(String keyword, SearchType type, int startIndex, int itemLimit)
	{
		// A startIndex of -1 means there is nothing more to load, so no request is sent.
		if (this.genresOnly) {
			if (startIndex != -1)
				this.musicService.loadGenre(this, keyword, type, startIndex, itemLimit);
		} else {
			if (startIndex != -1)
				this.musicService.searchByType(this, keyword, type, startIndex, itemLimit);
		}
	}

	public void setSectionIndex(int sectionIndex)
	{
		this.sectionIndex = sectionIndex;
	}

	/**
	 * dataObservable is set in onAttach, so this works only after the fragment is attached.
	 */
	public void registerObserver()
	{
		this.dataObservable.addObserver(this);
	}

	public void unregisterObserver()
	{
		this.dataObservable.deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Read before the list is cleared, because clearing and notifying would reset the visible
		// position.
		this.savedScrollPosition = ((LinearLayoutManager)this.recyclerView.getLayoutManager())
												.findFirstVisibleItemPosition();
		// Remembered so onSuccess keeps requesting pages until at least this many rows are back.
		this.previousSize = this.tracks.size();
		this.tracks.clear();
		this.loadedCount = 0;
		// Only the first page is requested here. onSuccess chains further pages until
		// previousSize is reached. For example, if 60 rows were shown, pages start at 0, 20 and
		// 40.
		loadPage(this.searchKeyword, this.searchType, 0, 20);
		// Shows the emptied list in its loading state while the refetch runs.
		this.adapter.notifyDataSetChanged();
		this.recyclerView.setLoading(true);
	}
	//endregion

	@Override
	public void onSuccess(int resultCode, Bundle data, String callback)
	{
		// A reply that comes after the fragment has left its activity, or that has a non-OK code,
		// adds nothing, but updateViewState still runs below.
		if (isAdded() && resultCode == Activity.RESULT_OK) {

			ArrayList<TrackViewModel> newTracks = null;
			int availableTracks = 0;
			// Both callbacks carry the rows under "list" and the total under "numberOfAllItems";
			// any other tag leaves newTracks null and the total 0.
			if (SearchCallback.TAG.equals(callback)) {
				newTracks = data.getParcelableArrayList("list");
				availableTracks = data.getInt("numberOfAllItems");
			} else if (GenreCallback.TAG.equals(callback)) {
				newTracks = data.getParcelableArrayList("list");
				availableTracks = data.getInt("numberOfAllItems");
			}

			// The total is reported on every successful reply, including each chained refetch
			// page.
			if (this.listener != null && !isDetached())
				this.listener.onItemCountLoaded(this.sectionIndex, this.pageId, availableTracks);

			boolean isEmpty = (newTracks == null || newTracks.isEmpty());

			if (!isEmpty) {
				this.tracks.addAll(newTracks);
				loadedCount = loadedCount + newTracks.size();
			}

			// With previousSize 60, replies bring loadedCount to 20 and 40 and each one requests
			// the next page; at 60 the chain ends. An empty page also ends it, so a result set
			// that has shrunk cannot keep requesting.
			if (this.loadedCount < this.previousSize && !isEmpty) {
				loadPage(this.searchKeyword, this.searchType, this.loadedCount, 20);
			} else {
				// Reached once chaining stops; the adapter then receives the total count through
				// setSectionOffset.
				this.adapter.setSectionOffset(availableTracks);
				this.adapter.notifyDataSetChanged();
				// Restores the row captured in update, then resets it so later scroll pages do not
				// make the list jump.
				if (this.savedScrollPosition != 0) {
					((LinearLayoutManager) this.recyclerView.getLayoutManager()).scrollToPositionWithOffset(this.savedScrollPosition, 0);
					this.savedScrollPosition = 0;
				}
			}
		}
		updateViewState();
	}

	@Override
	public void onFailure(int resultCode, Bundle data, String callback)
	{
		// Rows already shown are kept; only the loading state is cleared.
		super.onFailure(resultCode, data, callback);

		updateViewState();
	}

	@Override
	public void onItemClick(RecyclerView.Adapter adapter, View view, int position, long id)
	{
		// Position indexes tracks directly, the same list the adapter displays.
		TrackViewModel clickedModel = this.tracks.get(position);
		Intent intent = null;

		// Same fallback rule as the adapter's campaign id in onActivityCreated.
		String campaignIdString = campaignId != null ? campaignId : "Search_" + this.searchKeyword;
		// Albums and audio books share createAlbumIntent and differ only in the boolean flag; a
		// track needs its album id as well as its own id.
		if (SingleType.ALBUM.equals(clickedModel.getSingleType())) {
			intent = AlbumDetailsActivity.createAlbumIntent(getActivity(), clickedModel.getId(), false);
			intent.putExtra("defaultCampaignId",campaignIdString);

		}else if (SingleType.AUDIO_BOOK.equals(clickedModel.getSingleType())) {
			intent = AlbumDetailsActivity.createAlbumIntent(getActivity(), clickedModel.getId(), true);
			intent.putExtra("defaultCampaignId",campaignIdString);
		} else if (SingleType.TRACK.equals(clickedModel.getSingleType())) {
			intent = AlbumDetailsActivity.createAlbumTrackIntent(getActivity()
																, clickedModel.getAlbumId()
																, clickedModel.getId(), false);
			intent.putExtra("defaultCampaignId",campaignIdString);
		} else if (SingleType.ARTIST.equals(clickedModel.getSingleType())) {
			intent = ArtistDetailsActivity.createIntentWithTitle(getActivity()
										, clickedModel.getId()
										, clickedModel.getArtistName());
			intent.putExtra("defaultCampaignId",campaignIdString);
		}

		startActivity(intent);
	}

	@Override
	public RecyclerView.Adapter getAdapter()
	{
		return this.adapter;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered on every resume, as onPause removes the observer.
		registerObserver();
	}

	@Override
	public void onPause()
	{
		unregisterObserver();
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		this.adapter.unregisterObservers();
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		this.listener = null;
		super.onDetach();
	}

	@Override
	public void onBroadcastReceived(Context context, Intent intent) {
		// Only broadcasts with this action are handled; a missing extra reads as 0.
		if (this.adapter != null && intent != null
				&& "com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction())) {
			long trackId = intent.getLongExtra("purchaseId", 0);
			long progressId = intent.getLongExtra("inProgressId", 0);
			boolean isDirty = false;
			if (this.adapter.getPurchasedTrackId() != trackId) {
				this.adapter.setPurchasedTrackId(trackId);
				isDirty = true;
			}

			if (this.adapter.getInProgressTrackId() != progressId) {
				this.adapter.setInProgressTrackId(progressId);
				isDirty = true;
			}

			// One repaint covers either change or both; when neither id changed the adapter is not
			// repainted.
			if (isDirty)
				this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on every scroll step; resolvePosition decides where the next page starts, and loadPage
	 * drops a -1.
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
	{
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			super.onScrolled(recyclerView, dx, dy);

			final LinearLayoutManager layoutManager =
					(LinearLayoutManager) SearchResultsFragment.this.recyclerView.getLayoutManager();

			int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
			int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
			int totalItemCount = layoutManager.getItemCount();
			// Example: rows 10 to 17 visible give visibleItemCount 7, and totalItemCount is the
			// adapter's current row count.
			int visibleItemCount = lastVisibleItem - firstVisibleItem;
			int nextIndex = resolvePosition(firstVisibleItem, visibleItemCount, totalItemCount);

			// Asks for 20 rows from nextIndex; when resolvePosition yields -1, loadPage sends
			// nothing.
			loadPage(SearchResultsFragment.this.searchKeyword, SearchResultsFragment.this.searchType, nextIndex, 20);
		}

		@Override
		public void onScrollStateChanged(final RecyclerView recyclerView, final int newState)
		{
			super.onScrollStateChanged(recyclerView, newState);
		}
	};

	/**
	 * Builds the argument bundle that onCreate reads; a null or empty campaign id is left out, so
	 * campaignId stays null there.
	 */
	public static SearchResultsFragment newInstance(long pageId
													, SearchType searchType
													, final String keyword
													, boolean isGenres
													, final String campaignId)
	{
		SearchResultsFragment searchResultsFragment = new SearchResultsFragment();

		Bundle args = new Bundle();

		args.putLong("page_id", pageId);
		// Stored as its int value and turned back by SearchType.resolveFromValue in onCreate.
		args.putInt("searchType", searchType.getValue());
		args.putString("keyword", keyword);
		args.putBoolean("isGenres", isGenres);
		if (!StringUtils.isEmpty(campaignId)){
			args.putString("campaignId", campaignId);
		}

		searchResultsFragment.setArguments(args);

		return searchResultsFragment;
	}
}
