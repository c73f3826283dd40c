package app.music.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.quaravex.android.app.music.fragments.WalletFragment;

import de.o2.android.app.music.R;

/**
 * The adapter for the tracks, albums and audio books tabs.
 */
public class MediaTabsAdapter extends FragmentPagerAdapter {

    /**
     * Index order must match getItem and tabIcons: tracks, albums, audio books.
     */
    private int[] tabTitles = new int[]{R.string.tracks, R.string.albums, R.string.audio_books};

    /**
     * The list of icons to be displayed in the tabs.
     */
    private int[] tabIcons = new int[]{
        R.drawable.tabs_header_tracks_selector,
        R.drawable.tab_header_albums_selector,
        R.drawable.tab_header_audio_books_selector
    };

    /**
     * A reference to the calling context.
     */
    private final Context context;

    /**
     * A flag indicating whether explicit content should be included.
     */
    private final Boolean explicitFilter;

    /**
     * Construct a new adapter which constructs tabs for the Tracks, Albums, and Audio Books sections.
     * @param fm The fragment manager.
     * @param context The calling context.
     * @param explicitFilter Whether to include explicit content, or not.
     */
    public MediaTabsAdapter(FragmentManager fm, Context context, Boolean explicitFilter) {
        super(fm);
        this.context = context;
        this.explicitFilter = explicitFilter;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only positions 0 to 2 are valid; any other value throws ArrayIndexOutOfBoundsException.
        int tabTitle = tabTitles[position];
        return context.getResources().getString(tabTitle);
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for positions outside 0 to 2, and the caller receives null.
        Fragment fragment = null;

        switch (position) {
            case 0:
                // Each tab shares one fragment class and differs only by page type; the explicit
                // filter is passed to all three.
                fragment = WalletFragment.newInstance(WalletFragment.WalletPageType.TRACK, explicitFilter);
                ((WalletFragment) fragment).setContext(context);
                break;
            case 1:
                fragment = WalletFragment.newInstance(WalletFragment.WalletPageType.ALBUM, explicitFilter);
                ((WalletFragment) fragment).setContext(context);
                break;
            case 2:
                fragment = WalletFragment.newInstance(WalletFragment.WalletPageType.AUDIO_BOOK, explicitFilter);
                ((WalletFragment) fragment).setContext(context);
                break;
            default:
                break;
        }

        if (fragment != null) {

            ((WalletFragment) fragment).setListener(new WalletFragment.ItemCountListener() {
                @Override
                public void onItemCountChanged(long count, int position) {

                }
            });
        }

        return fragment;
    }

    /**
     * Create a custom tab view, with icon and text.
     *
     * @param position The position of the tab.
     * @return A new custom tab view.
     */
    public View createTabView(int position) {
        // Inflated with no parent, so layout params from the root of the layout are not applied
        // until a tab adds the view.
        View tabView = LayoutInflater.from(context).inflate(R.layout.icon_text_view_two_row_center, null);
        ImageView icon = (ImageView) tabView.findViewById(R.id.image);
        icon.setImageDrawable(ContextCompat.getDrawable(context, tabIcons[position]));
        TextView text = (TextView) tabView.findViewById(R.id.text_1);
        text.setText(context.getResources().getString(tabTitles[position]));
        return tabView;
    }



    /**
     * Does nothing with the provided tab layout.
     */
    public void attachTabLayout(TabLayout tabLayout) {

    }

    /**
     * Return the total number of tabs.
     *
     * @return The number of tabs.
     */
    @Override
    public int getCount() {
        // Fixed at three, matching the switch in getItem and the title and icon arrays.
        return 3;
    }

}
