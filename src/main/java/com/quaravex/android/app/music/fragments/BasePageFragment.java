/*
 * Base for page fragments that carry a page model and tab position in their arguments, report a
 * screen view to analytics when shown, and load CMS collections or HTML. newArguments writes the
 * two keys that onCreate reads back. A visibility hint that arrives before an activity exists is
 * remembered in pageViewPending, and the view is then sent from onCreate. Titles come from a
 * matching navigation drawer URL item first and fall back to fixed per-position strings.
 */
package com.quaravex.android.app.music.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import app.music.adapters.NavigationDrawerAdapter;
import app.common.StringUtils;
import app.tracking.AnalyticsTracker;
import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.models.view.NavigationDrawerMenuItemViewModel;
import com.quaravex.android.app.music.models.view.PageViewModel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import de.o2.android.app.music.R;

/**
 * Superclass for fragments which needs to implement loading of the data for the page.
 *
 */
public abstract class BasePageFragment extends AbstractFragment {

	/**
	 * Handler for posting messages and callbacks
	 */
	protected Handler handler;

	/**
	 * Set by a visible hint that arrives without an activity. It is cleared once onCreate sends
	 * the deferred view, and a later hidden hint also clears it.
	 */
	protected boolean pageViewPending;

	protected PageViewModel pageViewModel;

	protected int position;

	/**
	 * Indexed by tab position; findNavigationTitle reads navigationTabStringIds[position] only for
	 * positions 0..6.
	 */
	static int[] navigationTabStringIds = {
			R.string.navigation_tab_0,
			R.string.navigation_tab_1,
			R.string.navigation_tab_2,
			R.string.navigation_tab_3,
			R.string.navigation_tab_4,
			R.string.navigation_tab_5,
			R.string.navigation_tab_6
	};

	/**
	 * Sets the bundle on the fragment and also returns it; the keys match those onCreate reads.
	 */
	protected static Bundle newArguments(BasePageFragment fragment, PageViewModel pageViewModel,
										 int position) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("mPageViewModel", pageViewModel);
		arguments.putInt("position", position);
		fragment.setArguments(arguments);
		return arguments;
	}

	/**
	 * A null token removes every posted callback and message, so nothing queued runs after detach.
	 * handler is created in onCreate, which must have run.
	 */
	@Override
	public void onDetach()
	{
		// Clear any pending messages and callbacks.
		handler.removeCallbacksAndMessages(null);

		super.onDetach();
	}

	/**
	 * Optional hook for subclasses
	 */
	protected void onPageShown() {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new Handler();
		pageViewModel = getArguments().getParcelable("mPageViewModel");
		position = getArguments().getInt("position");
		// Example: a pager marks this tab visible before it is attached, so setUserVisibleHint
		// only sets the flag; here the view is sent once and the flag reset.
		if(pageViewPending){
			sendPageView();
			pageViewPending = false;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser && getActivity()!=null){
			sendPageView();
		}else{
			// Storing the hint itself, not false, defers a visible hint that has no activity,
			// while a hidden hint cancels any deferral.
			pageViewPending = isVisibleToUser;
		}
	}

	public String getTitle()
	{
		List<NavigationDrawerMenuItemViewModel> items = NavigationDrawerAdapter.getItems();
		String navigationTitle = BasePageFragment.findNavigationTitle(position,items,getContext());
		// null means no drawer item matched this position, so the fixed tab title is used.
		if(navigationTitle == null){
			navigationTitle = BasePageFragment.getTabTitle(position,getContext(),pageViewModel);
		}

		return navigationTitle;
	}

	protected void sendPageView()
	{
		String source;
		// With no activity, or one outside AbstractActivity, "Home" is reported as the source.
		if(getActivity()!=null && getActivity() instanceof AbstractActivity){
			AbstractActivity activity = (AbstractActivity)getActivity();
			source = activity.getAnalyticsName();
		}else{
			source = "Home";
		}
		Bundle bundle = AnalyticsTracker.getInstance(getContext()).createScreenBundle(
				source,
				getTitle());
		// The campaign id is added under "CS" only when a page model exists and its id is
		// non-empty.
		if(pageViewModel!=null && !StringUtils.isEmpty(pageViewModel.getCampaignId())){
			bundle.putString("CS", pageViewModel.getCampaignId());
		}
		AnalyticsTracker.getInstance(getContext()).trackScreenBundle(bundle);
	}

	/**
	 * Returns the title of the first URL drawer item whose lower-cased URL is the app prefix
	 * followed by this position's tab string; returns null for a null list, a position without a
	 * tab string, or no match.
	 */
	public static String findNavigationTitle(int position, List<NavigationDrawerMenuItemViewModel> items, Context context) {
		if (items != null && position < navigationTabStringIds.length) {
			for (NavigationDrawerMenuItemViewModel item : items) {
				if (item.getContentType().equals(NavigationDrawerMenuItemViewModel.DrawerItemContentType.URL)) {
					String url = item.getUrl();
					if (url != null) {
						// Matching is on the lower-cased URL: after the app prefix is stripped,
						// the rest must equal this position's tab string exactly. The first
						// matching URL item wins.
						String urlWithoutBrand = url.toLowerCase(Locale.getDefault());
						if (urlWithoutBrand.startsWith(context.getString(R.string.navigation_app_prefix))) {
							urlWithoutBrand = urlWithoutBrand.substring(context.getString(R.string.navigation_app_prefix).length());
							if (context.getString(navigationTabStringIds[position]).equals(urlWithoutBrand)) {
								return item.getTitle();
							}
						}
					}
				}
			}
		}
		return null;
	}

	public static String getTabTitle(int position, Context context, PageViewModel viewModel)
	{
		// 0 marks an unmapped position. Example: position 7 returns the model's label, or "Main"
		// when there is no model.
		int resId = 0;
		switch (position)
		{
			case 0:
				resId = R.string.highlights;
				break;
			case 1:
				resId = R.string.top_tracks;
				break;
			case 2:
				resId = R.string.top_albums;
				break;
			case 3:
				resId = R.string.new_tracks;
				break;
			case 4:
				resId = R.string.new_albums;
				break;
			case 5:
				resId = R.string.recommendations;
				break;
			case 6:
				resId = R.string.genres;
				break;
		}
		if(resId==0){
			return viewModel!=null ? viewModel.getLabel() : "Main";
		}
		return context.getString(resId);
	}

	protected void loadHtml(WebView view, String htmlText)
	{
		if(TextUtils.isEmpty(htmlText)){
			return;
		}
		// A transparent background lets the fragment's own background show behind the HTML.
		view.setBackgroundColor(Color.TRANSPARENT);
		view.getSettings().setJavaScriptEnabled(true);
		// Base64 keeps characters such as '#' and '%' in the HTML from being read as URL syntax.
		view.loadData(Base64.encodeToString(StringUtils.wrapHtml(htmlText).getBytes(StandardCharsets.UTF_8),
				Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
	}

	protected void loadPageData(int position, int limit)
	{
		// This fragment is the callback. The position argument shadows the tab position field and
		// is what gets sent.
		dataRequester.loadCmsCollection(pageViewModel, position, limit, this);
	}
}
