/*
 * Serves search result tabs for tracks, albums, audio books and artists, each a fragment made on
 * first request from its position's search type plus the current filter, compact flag and source
 * id. Titles, icons and search types live in three maps keyed by tab position. removeTab shifts
 * those maps together with the created fragments so keys stay contiguous from zero. The visible
 * count is tabCount, which only setCompactMode and removeTab change; it starts at zero, so
 * setCompactMode has to run before the pager reads the count. getItemPosition reports each
 * fragment's current key so the pager can follow the shift after a removal.
 */
package app.format.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.quaravex.android.app.music.fragments.SearchResultsFragment;
import com.quaravex.android.app.music.models.view.SearchType;

import de.o2.android.app.music.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class SearchTabAdapter extends FragmentPagerAdapter {

    final Context context;

    /**
     * Set only by the three-argument constructor; otherwise null is passed to every fragment.
     */
    private String sourceId;

    /**
     * Zero until setCompactMode sets it, so getCount reports no pages before that call.
     */
    private int tabCount;

    private Map<Integer, SearchResultsFragment> fragments = new ConcurrentHashMap<>();

    private String filter;

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, String> titles = new HashMap<>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> icons = new HashMap<>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, SearchType> searchTypes = new HashMap<>();

    private boolean compactMode = false;

    public SearchTabAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
        populateTabs();
    }

    /**
     * Fills four positions in the same order in each map, so index i of titles, icons and search
     * types always describes the same tab.
     */
    private void populateTabs() {
        this.titles.put(0, context.getResources().getString(R.string.tracks));
        this.searchTypes.put(0, SearchType.TRACKS);
        this.icons.put(0, R.drawable.tabs_header_tracks_selector);
        this.titles.put(1, context.getResources().getString(R.string.albums));
        this.searchTypes.put(1, SearchType.ALBUMS);
        this.icons.put(1, R.drawable.tab_header_albums_selector);
        this.titles.put(2, context.getResources().getString(R.string.audio_books));
        this.searchTypes.put(2, SearchType.AUDIO_BOOKS);
        this.icons.put(2, R.drawable.tab_header_audio_books_selector);
        this.titles.put(3, context.getResources().getString(R.string.artists));
        this.searchTypes.put(3, SearchType.ARTISTS);
        this.icons.put(3, R.drawable.tab_header_artists_selector);
    }

    public void removeTab(int position, TabLayout tabLayout) {
        // Only fragments already created count; an unvisited position is left alone. Fragments not
        // yet created are made later from the shifted search types.
        if (this.fragments.containsKey(position)) {
            // shift the following entries down by one and drop the last key
            if (position < this.fragments.size() - 1) {
                for (int i = position; i < this.fragments.size() - 1; i++) {
                    this.fragments.put(i, this.fragments.get(i + 1));
                    // The moved fragment is told its new index so it matches its key after the
                    // shift.
                    this.fragments.get(i).setSectionIndex(i);
                }
                // Example: with fragments at keys 0, 1 and 2 and position 0, keys 1 and 2 move to
                // 0 and 1, and key 2 is dropped here.
                this.fragments.remove(this.fragments.size() - 1);
            } else {
                this.fragments.remove(position);
            }
            if (position < this.titles.size() - 1) {
                for (int i = position; i < this.titles.size() - 1; i++) {
                    this.titles.put(i, this.titles.get(i + 1));
                    this.icons.put(i, this.icons.get(i + 1));
                    this.searchTypes.put(i, this.searchTypes.get(i + 1));
                }
                // Icons and search types are removed before titles because titles.size() supplies
                // the index; removing the title first would shrink it and drop the wrong keys.
                this.icons.remove(this.titles.size() - 1);
                this.searchTypes.remove(this.titles.size() - 1);
                this.titles.remove(this.titles.size() - 1);
            } else {
                this.titles.remove(position);
                this.icons.remove(position);
                this.searchTypes.remove(position);
            }
            // One tab fewer, whether or not the fragments after it have been created yet.
            this.tabCount--;
            // The tab strip is updated before notifying, so pager and tabs agree on positions when
            // getItemPosition is consulted.
            tabLayout.removeTab(tabLayout.getTabAt(position));
            this.notifyDataSetChanged();
        }
    }

    @Override
    public SearchResultsFragment getItem(int position) {
        // Filter, compact mode and source id are read only at creation, so later changes do not
        // reach fragments already made.
        if (!this.fragments.containsKey(position)) {
            this.fragments.put(position,
                    SearchResultsFragment.newInstance(position,
                            searchTypes.get(position), this.filter, this.compactMode, sourceId));
        }
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = titles.get(position);
        return title == null ? "" : title;
    }

    public SearchTabAdapter(FragmentManager fragmentManager, Context context, String campaignId) {
        super(fragmentManager);
        this.context = context;
        this.sourceId = campaignId;
        populateTabs();
    }

    public View createTabView(int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.icon_text_view_two_row_center, null);
        ImageView tabImage = (ImageView) view.findViewById(R.id.image);
        tabImage.setImageDrawable(ContextCompat.getDrawable(context, icons.get(position)));
        ((TextView) view.findViewById(R.id.text_1)).setText(titles.get(position));
        return view;
    }

    /**
     * Does not rebuild anything; only fragments created after this call use the new filter.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public int getItemPosition(Object object) {
        // A fragment still in the map keeps its current key. Any other gets POSITION_NONE, so the
        // pager destroys it.
        if (fragments.containsValue(object)) {
            for (Map.Entry<Integer, SearchResultsFragment> entry : fragments.entrySet()) {
                if (entry.getValue().equals(object)) return entry.getKey();
            }
        }
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // After the base adapter detaches it, the fragment is also removed from its manager so it
        // is not reattached later.
        super.destroyItem(container, position, object);
        Fragment f = (Fragment) object;
        @SuppressLint("CommitTransaction") FragmentTransaction t = f.getFragmentManager().beginTransaction();
        t.remove(f);
        t.commit();
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
        // Compact mode shows only the first two positions, tracks and albums; otherwise all four
        // are shown.
        this.tabCount = compactMode ? 2 : 4;
    }
}
