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
import com.quaravex.android.app.music.fragments.ContentFragment;
import com.quaravex.android.app.music.fragments.TrackListFragment;

import de.o2.android.app.music.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Three tabs backed by TrackListFragment, built eagerly; tabs can be removed, which renumbers the
 * ones after.
 */
@SuppressWarnings("rawtypes")
public class MediaTabAdapter extends FragmentPagerAdapter {

    final Context context;

    private int tabCount;

    private long contentId;

    /**
     * Keys stay contiguous from 0 to size minus 1; removeTab relies on this to find the last key.
     */
    private Map<Integer, ContentFragment> fragments = new ConcurrentHashMap<>();

    private String filter;

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, String> titles = new HashMap<>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> icons = new HashMap<>();

    /**
     * The list type each tab position shows; shifted with the titles and icons when a tab is removed.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> types = new HashMap<>();

    public MediaTabAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        // Must be set before populateFragments, which loops up to tabCount.
        this.tabCount = 3;
        this.context = context;
        // Titles, icons and types are filled first: populateFragments reads the types, and tab views
        // can be created right after construction.
        initTabs();
        populateFragments();
    }

    private void populateFragments() {
        // Clearing first drops the old fragments; each remaining position is made again with the
        // type it shows, so tabs removed earlier stay removed.
        this.fragments.clear();
        for (int i = 0; i < tabCount; i++) {
            if (this.filter != null)
                this.fragments.put(i, TrackListFragment.newInstance(types.get(i), contentId, filter));
            else
                this.fragments.put(i, TrackListFragment.newInstance(types.get(i), contentId));
        }
    }

    private void initTabs() {
        this.titles.put(0, context.getResources().getString(R.string.tracks));
        this.icons.put(0, R.drawable.tabs_header_tracks_selector);
        this.types.put(0, 0);
        this.titles.put(1, context.getResources().getString(R.string.albums));
        this.icons.put(1, R.drawable.tab_header_albums_selector);
        this.types.put(1, 1);
        this.titles.put(2, context.getResources().getString(R.string.audio_books));
        this.icons.put(2, R.drawable.tab_header_audio_books_selector);
        this.types.put(2, 2);
    }

    /**
     * Example: with tabs 0,1,2 and position 0, entries 1 and 2 move to 0 and 1 and key 2 is
     * dropped. Titles, icons and types shift the same way.
     */
    public void removeTab(int position, TabLayout tabLayout) {
        if (this.fragments.containsKey(position)) {
            // shift the following entries down by one and drop the last key
            if (position < this.fragments.size() - 1) {
                for (int i = position; i < this.fragments.size() - 1; i++) {
                    this.fragments.put(i, this.fragments.get(i + 1));
                }
                this.fragments.remove(this.fragments.size() - 1);
            } else {
                this.fragments.remove(position);
            }
            if (position < this.titles.size() - 1) {
                for (int i = position; i < this.titles.size() - 1; i++) {
                    this.titles.put(i, this.titles.get(i + 1));
                    this.icons.put(i, this.icons.get(i + 1));
                    this.types.put(i, this.types.get(i + 1));
                }
                this.icons.remove(this.titles.size() - 1);
                this.types.remove(this.titles.size() - 1);
                this.titles.remove(this.titles.size() - 1);
            } else {
                this.titles.remove(position);
                this.icons.remove(position);
                this.types.remove(position);
            }
            // Count follows the fragment map so getCount() matches the remaining keys.
            this.tabCount = this.fragments.size();
            tabLayout.removeTab(tabLayout.getTabAt(position));
            // Notifies the pager after the maps and tab strip are updated, so getItemPosition sees the
            // new positions.
            this.notifyDataSetChanged();
        }
    }

    @Override
    public ContentFragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = titles.get(position);
        // Removed positions have no title; an empty string avoids returning null to the pager.
        return title == null ? "" : title;
    }

    public View createTabView(int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.icon_text_view_two_row_center, null);
        ImageView tabImage = (ImageView) view.findViewById(R.id.image);
        tabImage.setImageDrawable(ContextCompat.getDrawable(context, icons.get(position)));
        ((TextView) view.findViewById(R.id.text_1)).setText(titles.get(position));
        return view;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        // Rebuilds every fragment so the new filter applies; contentId should be set before this
        // call.
        populateFragments();
    }

    @Override
    public int getItemPosition(Object object) {
        if (fragments.containsValue(object)) {
            for (Map.Entry<Integer, ContentFragment> entry : fragments.entrySet()) {
                if (entry.getValue().equals(object)) return entry.getKey();
            }
        }
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // After the base handling, the fragment itself is also removed in a new transaction.
        super.destroyItem(container, position, object);
        Fragment f = (Fragment) object;
        @SuppressLint("CommitTransaction") FragmentTransaction t = f.getFragmentManager().beginTransaction();
        t.remove(f);
        t.commit();
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
        // The fragments take the content id when they are made, so they are made again.
        populateFragments();
    }

}
