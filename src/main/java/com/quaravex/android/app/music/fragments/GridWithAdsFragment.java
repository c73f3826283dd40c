/*
 * Shows a two-column grid of genres that fills page by page, with web views for a top and a bottom
 * ad. onCreateView builds the views and onViewCreated binds the adapter, then requests the first
 * page of 20 after a delay. Scrolling asks for more pages whenever resolvePosition returns
 * something other than -1. Results come back through onSuccess: ad callbacks go to showAds, and
 * grid pages are appended to the genres list that the adapter shares. Ad failures are dropped,
 * while every other failure goes to the base class.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.callback.AdsCallback;
import app.ui.decoration.GridItemDecoration;

import com.quaravex.android.app.music.activities.SearchResultsActivity;
import com.quaravex.android.app.music.adapters.recycler.adapters.grid.GenreAdapter;
import com.quaravex.android.app.music.models.view.AdsItemDTO;
import com.quaravex.android.app.music.models.view.GenreViewModel;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import java.util.ArrayList;

import de.o2.android.app.music.R;

/**
 * A fragment representing a grid of genres with optional ads above and below.
 */
public class GridWithAdsFragment extends BasePageFragment implements EmptyRecyclerView.ItemClickAdapter.AdapterItemClickListener {

    private EmptyRecyclerView recyclerView;
    private CustomFontTextView emptyView;
    private ProgressBar loadingBar;

    /**
     * The same list instance is handed to GenreAdapter, so new pages appear by appending here and
     * calling notifyDataSetChanged. onItemClick also indexes into this list by adapter position.
     */
    private ArrayList<GenreViewModel> genres;
    private GenreAdapter adapter;

    /**
     * Creates the fragment and lets BasePageFragment attach the page model and position as its
     * arguments.
     */
    public static GridWithAdsFragment newArguments(PageViewModel pageViewModel, int position) {
        GridWithAdsFragment fragment = new GridWithAdsFragment();
        BasePageFragment.newArguments(fragment, pageViewModel, position);
        return fragment;
    }

    @Override
    protected void onMessage(Object data) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once this is null, onSuccess skips appending results that arrive after the view has been
        // torn down.
        adapter = null;
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {

    }

    @Override
    public void onFailure(int resultCode, Bundle resultData, String callback) {
        // Ad failures return before the base handler, so only non-ad callbacks get the superclass
        // handling.
        if (AdsCallback.TAG.equals(callback)) {
            //the error is ignored for ads
            return;
        }

        super.onFailure(resultCode, resultData, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Only a RESULT_OK bundle with a non-empty "adsItems" list is used. Each item that has both a
     * position and HTML goes to the web view for that position, and items with any other position
     * are skipped. When two items share a position, loadHtml is called for both in order, the
     * later one last.
     */
    private void showAds(int resultCode, Bundle resultData) {
        if (Activity.RESULT_OK == resultCode) {
            ArrayList<AdsItemDTO> adsItems = resultData.getParcelableArrayList("adsItems");
            if (adsItems != null && !adsItems.isEmpty()) {
                for (AdsItemDTO adsItem : adsItems) {
                    if (adsItem.getPosition() != null && adsItem.getAdHtmlStructure() != null) {
                        switch (adsItem.getPosition()) {
                            case TOP:
                                loadHtml(topAdWebView, adsItem.getAdHtmlStructure());
                                break;
                            case BOTTOM:
                                loadHtml(bottomAdWebView, adsItem.getAdHtmlStructure());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Both are assigned in onCreateView and read by showAds.
     */
    private WebView topAdWebView;
    private WebView bottomAdWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.grid_fragment_main, container, false);

        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
        recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.grid);
        emptyView = (CustomFontTextView) rootView.findViewById(android.R.id.empty);

        recyclerView.setEmptyView(emptyView);
        recyclerView.setLoadingView(loadingBar);
        // The grid starts in its loading state, and onSuccess clears it after any non-ad result,
        // successful or not.
        recyclerView.setLoading(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new GridItemDecoration((int) getResources().getDimension(R.dimen.single_grid_item_spacing)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                if (layoutManager != null) {
                    // The cast holds because the layout manager set above is a GridLayoutManager.
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                    // This is last minus first, so visible items 4 through 9 give 5 here.
                    int visibleItemCount = gridLayoutManager.findLastVisibleItemPosition() - firstVisibleItem;
                    int totalItemCount = gridLayoutManager.getItemCount();
                    // A result of -1 means there is nothing to load; any other value is passed on
                    // as the page, with a page size of 20.
                    int nextPage = resolvePosition(firstVisibleItem, visibleItemCount, totalItemCount);
                    if (nextPage != -1) {
                        loadPageData(nextPage, 20);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        topAdWebView = (WebView) rootView.findViewById(R.id.ads_top_webView);
        bottomAdWebView = (WebView) rootView.findViewById(R.id.ads_bottom_webView);

        // Called once the grid and both ad web views have been looked up.
        onPageShown();

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses a fresh list when there is no saved state or no list yet. Otherwise the retained
        // list is emptied so that reloaded pages do not duplicate the old entries.
        if (savedInstanceState == null || genres == null) {
            genres = new ArrayList<>();
        } else {
            genres.clear();
        }
        adapter = new GenreAdapter(genres);

        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        // The first page loads after a 2000 ms delay and is skipped if isDetached() is true by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDetached()) {
                    loadPageData(0, 20);
                }
            }
        }, 2000);
    }

    @Override
    public void onSuccess(int resultCode, Bundle resultData, String callback) {
        // Ad results go only to showAds and leave both the genre list and the loading state
        // untouched.
        if (AdsCallback.TAG.equals(callback)) {
            showAds(resultCode, resultData);
            return;
        }

        // Pages are appended only while the fragment is added, the adapter is live and the code is
        // RESULT_OK; the "grid" list is taken from the bundle.
        if (isAdded() && adapter != null && Activity.RESULT_OK == resultCode) {
            ArrayList<GenreViewModel> result = resultData.getParcelableArrayList("grid");
            genres.addAll(result);
            adapter.notifyDataSetChanged();

        }
        // This runs for failed result codes too, so the loading view clears even when nothing was
        // added.
        recyclerView.setLoading(false);
    }

    @Override
    public void onItemClick(RecyclerView.Adapter recyclerViewAdapter, View view, int adapterPosition, long id) {
        // adapterPosition is used directly as an index into genres, the list the adapter was built
        // on.
        final GenreViewModel genre = genres.get(adapterPosition);
        Intent intent = SearchResultsActivity.newIntent(getActivity(), genre.getSearchKeyword(), genre.getTitle());
        // The page's campaign id travels with the search as "defaultCampaignId".
        intent.putExtra("defaultCampaignId", pageViewModel.getCampaignId());
        startActivity(intent);
    }
}
