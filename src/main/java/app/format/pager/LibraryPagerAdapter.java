/*
 * Supplies three fixed pager tabs, for tracks, albums and audio books, as fragments built lazily
 * from a content id and an optional filter. Tab titles and icons come from two parallel arrays
 * indexed by position. createTabView and getPageTitle both read these arrays. getItem builds each
 * position's fragment on first request and keeps it in a map, so later calls return the same
 * instance.
 */
package app.format.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quaravex.android.app.music.fragments.ArtistAlbumsFragment;
import com.quaravex.android.app.music.fragments.ArtistTracksFragment;
import com.quaravex.android.app.music.fragments.ContentFragment;
import com.quaravex.android.app.music.models.view.SingleType;

import de.o2.android.app.music.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ALL")
public class LibraryPagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    private long contentId;

    private String filter;

    /**
     * Indexed by tab position and kept in the same order as iconResIds and the cases in getItem. A
     * position of 3 or more makes createTabView and getPageTitle throw
     * ArrayIndexOutOfBoundsException.
     */
    private int[] titleResIds = new int[]{
            R.string.tracks,
            R.string.albums,
            R.string.audio_books
    };
    private int[] iconResIds = new int[]{
            R.drawable.tabs_header_tracks_selector,
            R.drawable.tab_header_albums_selector,
            R.drawable.tab_header_audio_books_selector
    };

    /**
     * Created fragments keyed by position. Nothing here removes entries, so each position is built
     * at most once for the life of the adapter.
     */
    private Map<Integer, ContentFragment> fragments = new ConcurrentHashMap<>();

    public LibraryPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public View createTabView(int position) {
        // Inflated with a null parent, so the root's layout params from the XML are not applied
        // until a caller attaches the view.
        View view = LayoutInflater.from(context).inflate(R.layout.icon_text_view_two_row_center, null);
        ImageView tabImage = view.findViewById(R.id.image);
        tabImage.setImageDrawable(ContextCompat.getDrawable(context, iconResIds[position]));
        ((TextView) view.findViewById(R.id.text_1)).setText(
                context.getResources().getString(titleResIds[position])
        );
        return view;
    }

    /**
     * Like setContentId, this must be set before the first getItem call for a position to take effect
     * there.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public ContentFragment getItem(int position) {
        // Positions outside 0 to 2 fall through the switch and getItem returns null.
        if (!fragments.containsKey(position))
            switch (position) {
                case 0:
                    // A null filter selects the factory overload without a filter argument. The
                    // same choice is repeated for each position.
                    if (filter != null)
                        fragments.put(position, ArtistTracksFragment.newInstance(contentId, filter));
                    else
                        fragments.put(position, ArtistTracksFragment.newInstance(contentId));
                    break;
                case 1:
                    if (filter != null)
                        fragments.put(position, ArtistAlbumsFragment.newInstance(contentId, filter, SingleType.ALBUM.toString()));
                    else
                        fragments.put(position, ArtistAlbumsFragment.newInstance(contentId, SingleType.ALBUM.toString()));
                    break;
                case 2:
                    if (filter != null)
                        fragments.put(position, ArtistAlbumsFragment.newInstance(contentId, filter, SingleType.AUDIO_BOOK.toString()));
                    else
                        fragments.put(position, ArtistAlbumsFragment.newInstance(contentId, SingleType.AUDIO_BOOK.toString()));
                    break;
            }
        // Returns the cached fragment, or null for a position with no case.
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(titleResIds[position]);
    }

    @Override
    public int getCount() {
        // Fixed at three, matching both resource arrays and the cases handled in getItem.
        return 3;
    }

}
