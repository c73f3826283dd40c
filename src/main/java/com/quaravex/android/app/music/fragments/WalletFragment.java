/*
 * Shows one page of the user's purchased wallet items (single tracks and chapters, albums, or
 * audiobooks) as a recycler list. It has two data sources. When the "isOnline" argument is true,
 * pages of 20 are requested through walletPresenter and appended in onSuccess; otherwise a
 * CursorLoader queries the wallet content provider and onLoadFinished rebuilds the list from the
 * cursor. The items list is shared with the TrackListAdapter built in onActivityCreated, so each
 * change to it is followed by notifyDataSetChanged. The lifecycle order matters: onAttach takes
 * the data store observable, onCreateView builds the views, and onActivityCreated creates the
 * adapter, registers with the data store and starts the first load, after which data store
 * notifications arrive in update() and trigger a reload.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.decoration.LinearItemDecoration;
import app.log.AppLogger;
import app.tracking.AnalyticsTracker;
import app.util.url.UrlUtil;

import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.adapters.recycler.adapters.linear.TrackListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.observable.SimpleObservable;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class WalletFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>, Observer, EmptyRecyclerView.ItemClickAdapter.AdapterItemClickListener {

    /**
     * Receives the item count of one page, with pageIndex set to the WalletPageType ordinal (TRACK
     * 0, ALBUM 1, AUDIO_BOOK 2). Online loads report the server total numberOfAllItems, while
     * cursor loads report the number of rows read.
     */
    public interface ItemCountListener {
        void onItemCountChanged(long pageIndex, int count);
    }

    /**
     * Page kinds, each with a lowercase label that is stored in the fragment arguments, passed as
     * the page type string to loadWalletArticles and inserted into the title.
     */
    public enum WalletPageType {
        TRACK("track"), ALBUM("album"), AUDIO_BOOK("audiobook");

        private final String label;

        WalletPageType(String label) {
            this.label = label;
        }

        /**
         * Exact, case-sensitive comparison with the label, so "Track" does not match TRACK and
         * null never matches.
         */
        public boolean matchesName(String name) {
            return name != null && label.equals(name);
        }

        /**
         * Returns null for a null or unknown string, for example "tracks"; with a null page type
         * startLoader starts no loader and getTitle uses an empty name.
         */
        public static WalletPageType fromString(String pageType) {
            for (WalletPageType type : WalletPageType.values()) {
                if (type.matchesName(pageType)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Returns the label rather than the constant name, for example "audiobook" for AUDIO_BOOK,
         * so newInstance and fromString convert back and forth.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Used only by onCreateLoader and filled only through setContext, not in onAttach; while it is
     * null onCreateLoader returns null.
     */
    private Context context;

    /**
     * Argument keys written by newInstance and read in onCreate.
     */
    private static final String WALLET_PAGE_TYPE = "walletPageType";
    private static final String STREAMING = "isOnline";
    private WalletPageType pageType;
    private SimpleObservable walletObservable;

    private TrackListAdapter adapter;
    private ArrayList<TrackViewModel> items = new ArrayList<TrackViewModel>();
    private EmptyRecyclerView recyclerView;
    private CustomFontTextView emptyView;
    private ProgressBar progressBar;

    private ItemCountListener listener;

    /**
     * loadedItemCount counts the online items appended since the last reset, and previousItemCount
     * is the list size captured before an update() reload; onSuccess compares the two to decide
     * whether to fetch another page.
     */
    private int loadedItemCount;
    private int previousItemCount;
    /**
     * First visible position captured in update() and restored, then reset to 0, once the online
     * reload completes; 0 means no scrolling is needed.
     */
    private int scrollPosition;
    /**
     * Set when the page becomes visible before the activity exists. The title is then tracked
     * later in onCreate.
     */
    private boolean pendingTitleUpdate;

    /**
     * Asks the presenter for maxLoadCount articles starting at startIndex; the result arrives
     * later in onSuccess because this fragment is passed as the callback.
     */
    private void fetchItems(int startIndex, int maxLoadCount) {
        walletPresenter.loadWalletArticles(pageType.toString(), startIndex, maxLoadCount, this);
    }

    /**
     * Attached in onCreateView. On each scroll it measures the visible window, for example first
     * visible 10 and last 17 giving a range of 7, and passes it with the total item count to
     * resolvePosition; any result other than -1 is used as the start index of a 20-item request.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            LinearLayoutManager layoutManager = (LinearLayoutManager) WalletFragment.this.recyclerView.getLayoutManager();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int visibilityRange = layoutManager.findLastVisibleItemPosition() - firstVisiblePosition;
            int nextItem = WalletFragment.this.resolvePosition(firstVisiblePosition, visibilityRange,
                    layoutManager.getItemCount());

            if (nextItem != -1) {
                WalletFragment.this.fetchItems(nextItem, 20);
            }

        }
    };
    /**
     * Stays false from the constructor until onCreate replaces it with the "isOnline" argument.
     */
    private Boolean online;

    /**
     * Loader ids 0, 1 and 2 match the cases in onCreateLoader. initLoader reuses an existing
     * loader with the same id and redelivers its last result instead of creating a new one.
     * Nothing starts while there is no activity or the activity is finishing.
     */
    private void startLoader() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (WalletPageType.TRACK == pageType) {
            getActivity().getSupportLoaderManager().initLoader(0, null, this);
        } else if (WalletPageType.ALBUM == pageType) {
            getActivity().getSupportLoaderManager().initLoader(1, null, this);
        } else if (WalletPageType.AUDIO_BOOK == pageType) {
            getActivity().getSupportLoaderManager().initLoader(2, null, this);
        }
    }

    public WalletFragment() {
        super();
        online = false;
    }

    @Override
    public void onDestroy() {
        unregisterObserver();
        super.onDestroy();
    }

    /**
     * getArguments must not be null, so the fragment has to be created through newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        pageType = WalletPageType.fromString(args.getString(WALLET_PAGE_TYPE));

        online = args.getBoolean(STREAMING);

        setHasOptionsMenu(true);

        // assume visible and retrieve title
        if (pendingTitleUpdate) {
            // Finishes a tracking request that setUserVisibleHint postponed because no activity
            // existed yet.
            updateTitle();
            pendingTitleUpdate = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Tracks the screen only when an activity exists. Otherwise the request is deferred
        // through pendingTitleUpdate, and turning invisible clears any pending request.
        if (isVisibleToUser && getActivity() != null) {
            // retrieve title
            updateTitle();
        } else {
            // postpone
            pendingTitleUpdate = isVisibleToUser;
        }
    }

    /**
     * Builds the tracked screen title from the label, for example TRACK gives "My track Wallet"
     * and an unknown page gives "My  Wallet".
     */
    public String getTitle() {
        String pageName = pageType != null ? pageType.toString() : "";
        return String.format("My %s Wallet", pageName);
    }

    /**
     * Called from onActivityCreated. Calling it again when already registered adds no duplicate,
     * because Observable ignores an observer it already holds.
     */
    public void registerObserver() {
        walletObservable.addObserver(this);
    }

    /**
     * Sends a screen view named after the hosting AbstractActivity's analytics name, falling back
     * to "Account" for other hosts, with getTitle as the screen title.
     */
    protected void updateTitle() {
        String analyticsName = "Account";
        if (getActivity() != null && getActivity() instanceof AbstractActivity) {
            analyticsName = ((AbstractActivity) getActivity()).getAnalyticsName();
        }

        AnalyticsTracker.getInstance(getContext()).trackScreen(analyticsName, getTitle());
    }

    public void unregisterObserver() {
        walletObservable.deleteObserver(this);
    }

    /**
     * Called when the application data store notifies its observers.
     */
    @Override
    public void update(Observable observable, Object data) {

        // Registered in onActivityCreated, so onCreateView has run already.
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Kept so the same row can be brought back into view after the online reload has refilled
        // the list.
        this.scrollPosition = manager.findFirstVisibleItemPosition();

        // Online mode resets the list and counters and refetches from index 0. onSuccess keeps
        // requesting pages until the old size is reached. Example: 45 items with 30 first visible
        // leads to requests at 0, 20 and 40, then a scroll back to 30.
        if (online) {
            previousItemCount = items.size();
            items.clear();
            loadedItemCount = 0;

            fetchItems(0, 20);

            // The adapter is told right away that the list is now empty, so it does not keep
            // showing rows that were removed while pages load.
            adapter.notifyDataSetChanged();

            progressBar.setVisibility(View.VISIBLE);
        } else {
            // Offline mode hands the reload to the cursor loader for the current page type.
            startLoader();
        }
    }

    /**
     * A restored fragment clears the list so that rows are loaded again instead of kept. The
     * observer is registered before the first load, so a change that arrives during that load
     * still triggers update().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null || items == null) {
            items = new ArrayList<TrackViewModel>();
        } else {
            items.clear();
        }

        adapter = new TrackListAdapter(getActivity(), items);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        registerObserver();

        if (online) {
            fetchItems(0, 20);
        } else {
            startLoader();
        }

        // The empty view stays hidden until a load result shows whether anything was found.
        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * pageType must not be null because its label is written into the arguments; online is unboxed
     * into a primitive boolean there.
     */
    public static WalletFragment newInstance(WalletPageType pageType, Boolean online) {

        WalletFragment fragment = new WalletFragment();
        Bundle createBundle = new Bundle();
        createBundle.putString(WALLET_PAGE_TYPE, pageType.toString());
        createBundle.putBoolean(STREAMING, online);
        fragment.setArguments(createBundle);

        return fragment;
    }

    /**
     * Each id builds a wallet query sorted by newest purchase first. Id 0 selects TRACK or
     * AUDIO_BOOK_CHAPTER rows whose collectionId is "0", and ids 1 and 2 select a single type. Any
     * other id logs a warning and returns null, as does a call made before setContext.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        if (context == null) {
            return null;
        }

        CursorLoader cursorLoader = null;
        switch (id) {
            case 0:
                // single tracks and chapters that are not part of a collection
                String[] selectionArgsTracks = {SingleType.TRACK.toString(),
                        SingleType.AUDIO_BOOK_CHAPTER.toString(), "0"};
                cursorLoader = new CursorLoader(context, UserUniqueContentProvider.WALLET_CONTENT_URI, null,
                        "( type = ? OR type = ? ) AND collectionId = ?", selectionArgsTracks,
                        "purchaseDate DESC");
                break;
            case 1:
                String[] selectionArgsAlbum = {SingleType.ALBUM.toString()};
                cursorLoader = new CursorLoader(context, UserUniqueContentProvider.WALLET_CONTENT_URI, null, "type = ?",
                        selectionArgsAlbum, "purchaseDate DESC");
                break;
            case 2:
                String[] selectionArgsAudiobook = {SingleType.AUDIO_BOOK.toString()};
                cursorLoader = new CursorLoader(context, UserUniqueContentProvider.WALLET_CONTENT_URI, null, "type = ?",
                        selectionArgsAudiobook, "purchaseDate DESC");
                break;
            default:
                AppLogger.warnFormatted(R.string.walletActivity_createLoaderNotImplemented, id);
        }

        return cursorLoader;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Converts each cursor row into a TrackViewModel with column reads chosen by page type.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Each delivered cursor replaces the rows of the previous one.
        items.clear();
        ArrayList<TrackViewModel> trackViewModels = new ArrayList<TrackViewModel>();

        if (WalletPageType.TRACK == pageType) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws when a column is missing, while getColumnIndex
                    // is used for type, articleId and _id. The type is lowercased in the default
                    // locale before equalsName, and a row whose type matches no branch gets no
                    // single type.
                    String type = cursor.getString(cursor.getColumnIndex("type")).toLowerCase(
                            Locale.getDefault());
                    TrackViewModel track = new TrackViewModel();
                    track.setId(cursor.getLong(cursor.getColumnIndex("articleId")));
                    track.setArtistName(cursor.getString(cursor.getColumnIndexOrThrow("artist")));
                    track.setAlbumId(cursor.getLong(cursor.getColumnIndexOrThrow("collectionId")));
                    track.setLength(cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
                    track.setAlbumTitle(cursor.getString(cursor.getColumnIndexOrThrow("albumTitle")));
                    track.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    track.setImageUrl(UrlUtil.encodeUrl(cursor.getString(cursor
                            .getColumnIndexOrThrow("thumbnailUrl"))));
                    track.setWalletId(cursor.getLong(cursor.getColumnIndex("_id")));
                    cursor.isNull(cursor.getColumnIndexOrThrow("priceString"));

                    // Plain tracks are marked as purchasable on their own (bundleOnly false),
                    // while chapters are marked bundle-only.
                    if (SingleType.TRACK.equalsName(type)) {
                        track.setSingleType(SingleType.TRACK);
                        track.setBundleOnly(false);
                    } else if (SingleType.AUDIO_BOOK_CHAPTER.equalsName(type)) {
                        track.setSingleType(SingleType.AUDIO_BOOK_CHAPTER);
                        track.setBundleOnly(true);
                    }
                    trackViewModels.add(track);
                } while (cursor.moveToNext());
            }
        } else if (WalletPageType.ALBUM == pageType) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String type = cursor.getString(cursor.getColumnIndex("type")).toLowerCase(
                            Locale.getDefault());
                    TrackViewModel track = new TrackViewModel();
                    track.setId(cursor.getLong(cursor.getColumnIndex("articleId")));
                    track.setArtistName(cursor.getString(cursor.getColumnIndexOrThrow("artist")));
                    track.setAlbumId(cursor.getLong(cursor.getColumnIndexOrThrow("collectionId")));
                    track.setNumberOfTracks(cursor.getInt(cursor.getColumnIndexOrThrow("numberOfTracks")));
                    track.setAlbumTitle(cursor.getString(cursor.getColumnIndexOrThrow("albumTitle")));
                    track.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    track.setImageUrl(UrlUtil.encodeUrl(cursor.getString(cursor
                            .getColumnIndexOrThrow("thumbnailUrl"))));
                    track.setWalletId(cursor.getLong(cursor.getColumnIndex("_id")));
                    // albumPurchasable is set only when the column holds a value, and any positive
                    // number counts as true; a null leaves the model default.
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("albumPurchasable"))) {
                        track.setAlbumPurchasable(cursor.getInt(cursor.getColumnIndexOrThrow("albumPurchasable")) > 0);
                    }
                    cursor.isNull(cursor.getColumnIndexOrThrow("priceString"));

                    if (SingleType.ALBUM.equalsName(type)) {
                        track.setSingleType(SingleType.ALBUM);
                    }
                    trackViewModels.add(track);
                } while (cursor.moveToNext());
            }
        } else if (WalletPageType.AUDIO_BOOK == pageType) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String type = cursor.getString(cursor.getColumnIndex("type")).toLowerCase(
                            Locale.getDefault());
                    TrackViewModel track = new TrackViewModel();
                    track.setId(cursor.getLong(cursor.getColumnIndex("articleId")));
                    track.setArtistName(cursor.getString(cursor.getColumnIndexOrThrow("artist")));
                    track.setAlbumId(cursor.getLong(cursor.getColumnIndexOrThrow("collectionId")));
                    track.setNumberOfTracks(cursor.getInt(cursor.getColumnIndexOrThrow("numberOfTracks")));
                    track.setAlbumTitle(cursor.getString(cursor.getColumnIndexOrThrow("albumTitle")));
                    track.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    track.setImageUrl(UrlUtil.encodeUrl(cursor.getString(cursor
                            .getColumnIndexOrThrow("thumbnailUrl"))));
                    track.setWalletId(cursor.getLong(cursor.getColumnIndex("_id")));
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("albumPurchasable"))) {
                        track.setAlbumPurchasable(cursor.getInt(cursor.getColumnIndexOrThrow("albumPurchasable")) > 0);
                    }
                    cursor.isNull(cursor.getColumnIndexOrThrow("priceString"));

                    if (SingleType.AUDIO_BOOK.equalsName(type)) {
                        track.setSingleType(SingleType.AUDIO_BOOK);
                    }
                    trackViewModels.add(track);
                } while (cursor.moveToNext());
            }
        }

        // The new rows replace the list, the listener gets the row count, and the empty view
        // appears only when no rows were read.
        items.addAll(trackViewModels);
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onItemCountChanged(pageType.ordinal(), trackViewModels.size());
        }
        // show empty view
        if (trackViewModels.size() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The cursor behind the list is no longer valid, so the rows are dropped and the adapter is
     * refreshed.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        items.clear();
        adapter.notifyDataSetChanged();

        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * The observable must be set here, before registerObserver in onActivityCreated and
     * unregisterObserver in onDestroy use it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        walletObservable = MmmsApplication.getInstance().getDataStore();
    }

    /**
     * Ignored until the adapter exists and for any action other than this string. Missing
     * purchaseId or inProgressId extras read as 0. The list is redrawn only when at least one of
     * the two ids actually changed.
     */
    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        if (adapter != null && intent != null
                && "com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction())) {
            long newPurchasedTrackId = intent.getLongExtra("purchaseId", 0l);
            long inProgressTrackId = intent.getLongExtra("inProgressId", 0l);

            boolean changed = false;

            if (adapter.getPurchasedTrackId() != newPurchasedTrackId) {

                adapter.setPurchasedTrackId(newPurchasedTrackId);
                changed = true;
            }

            if (adapter.getInProgressTrackId() != inProgressTrackId) {

                adapter.setInProgressTrackId(inProgressTrackId);
                changed = true;
            }

            if (changed) {
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Inflates the list layout, links the empty text view to the recycler, adds item spacing and
     * attaches the paging scroll listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.list_fragment_main, container, false);

        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.list);
        progressBar = (ProgressBar) view.findViewById(R.id.loading);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        emptyView = (CustomFontTextView) view.findViewById(android.R.id.empty);
        recyclerView.setEmptyView(emptyView);

        LinearItemDecoration dec = new LinearItemDecoration(
                (int) getResources().getDimension(R.dimen.vertical_item_spacing_size));
        recyclerView.addItemDecoration(dec);
        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    @Override
    public void onItemClick(RecyclerView.Adapter parent, View view, int position, long itemId) {

        // position is used directly as an index into items because the adapter was built over this
        // same list.
        TrackViewModel item = items.get(position);

        Intent intent = null;

        // Albums and audiobooks open their details by item id; audiobooks pass true. Chapters and
        // tracks open the album track view with album id and item id, and chapters pass true. Each
        // intent carries an empty campaign id and the streaming setting as "parameterIsOffline".
        if (SingleType.ALBUM.equals(item.getSingleType())) {
            intent = AlbumDetailsActivity.createAlbumIntent(getActivity(), item.getId(), false);
            intent.putExtra("defaultCampaignId", "");
            intent.putExtra("parameterIsOffline", MmmsApplication.getInstance().isStreamingEnabled());
        } else if (SingleType.AUDIO_BOOK.equals(item.getSingleType())) {
            intent = AlbumDetailsActivity.createAlbumIntent(getActivity(), item.getId(), true);
            intent.putExtra("defaultCampaignId", "");
            intent.putExtra("parameterIsOffline", MmmsApplication.getInstance().isStreamingEnabled());
        } else if (SingleType.AUDIO_BOOK_CHAPTER.equals(item.getSingleType())) {
            intent = AlbumDetailsActivity.createAlbumTrackIntent(getActivity(), item.getAlbumId(), item.getId(), true);
            intent.putExtra("defaultCampaignId", "");
            intent.putExtra("parameterIsOffline", MmmsApplication.getInstance().isStreamingEnabled());
        } else if (SingleType.TRACK.equals(item.getSingleType())) {

            intent = AlbumDetailsActivity.createAlbumTrackIntent(getActivity(), item.getAlbumId(), item.getId(), false);
            intent.putExtra("defaultCampaignId", "");
            intent.putExtra("parameterIsOffline", MmmsApplication.getInstance().isStreamingEnabled());
        }

        startActivity(intent);
    }

    /**
     * Only a RESULT_OK response is used; its page is appended and the server total is reported to
     * the listener.
     */
    @Override
    public void onSuccess(int resultCode, Bundle resultBundle, String callback) {
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<TrackViewModel> trackviewModels = resultBundle
                    .getParcelableArrayList("list");
            int numberOfAllItems = resultBundle.getInt("numberOfAllItems");

            if (listener != null) {
                listener.onItemCountChanged(pageType.ordinal(), numberOfAllItems);
            }

            // A null or empty page stops the reload loop below, so a server that returns fewer
            // items than were shown before does not cause endless requests.
            boolean isDataEmpty = trackviewModels == null || trackviewModels.isEmpty();
            if (!isDataEmpty) {
                items.addAll(trackviewModels);
                loadedItemCount += trackviewModels.size();
            }

            // keep loading until the previously displayed items are back
            if (loadedItemCount < previousItemCount && !isDataEmpty) {
                fetchItems(loadedItemCount, 20);
            } else {
                adapter.notifyDataSetChanged();

                if (scrollPosition != 0) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    manager.scrollToPositionWithOffset(scrollPosition, 0);
                    scrollPosition = 0;
                }
            }
        }

        // handle empty view
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
    }

    public void setListener(ItemCountListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMessage(Object message) {
    }
}
