/*
 * Turns a list of page view models into pager fragments, picking the fragment class from each
 * page's type and passing the page with its position. The page count is the size of the list given
 * to setPages. Titles are delegated to BasePageFragment. Fragments are built on demand from
 * whatever list is current when the pager asks.
 */
package app.format.pager;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quaravex.android.app.music.fragments.BasePageFragment;
import com.quaravex.android.app.music.fragments.GridWithAdsFragment;
import com.quaravex.android.app.music.fragments.TileGroupListFragment;
import com.quaravex.android.app.music.fragments.TrackListWithAdsFragment;
import com.quaravex.android.app.music.models.view.NavigationDrawerMenuItemViewModel;
import com.quaravex.android.app.music.models.view.PageType;
import com.quaravex.android.app.music.models.view.PageViewModel;

import java.util.ArrayList;
import java.util.List;

public class PageAdapter extends FragmentStatePagerAdapter {

    private List<PageViewModel> pages = new ArrayList<>();

    final Context context;

    public PageAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    private String buildTitle(int i) {
        return BasePageFragment.getTabTitle(i, context, pages.get(i));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public void setPages(List<PageViewModel> pages) {
        // Keeps the caller's list itself rather than a copy. The pager is not notified here.
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        PageViewModel page = pages.get(position);
        PageType pageType = page.getPageType();

        // Stays null for a page type with no case, and getItem then returns null.
        BasePageFragment fragment = null;

        switch (pageType) {
            case TILE:
                fragment = TileGroupListFragment.newArguments(page, position);
                break;
            case LIST:
                fragment = TrackListWithAdsFragment.newArguments(page, position);
                break;
            case GRID:
                fragment = GridWithAdsFragment.newArguments(page, position);
                break;
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return buildTitle(position);
    }

    public void setNavigationItems(List<NavigationDrawerMenuItemViewModel> navigationDrawerMenuItems) {
    }

}
