/*
 * Converts a CMS page response into an ordered list of page view models stored under "list". Each
 * non-null section of the response becomes one entry, tagged with the page type it is shown as.
 * The order of the list is fixed by the order of the checks below, not by the response.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.communication.response.CMSResponse;
import com.quaravex.android.app.music.models.view.PageType;
import com.quaravex.android.app.music.models.view.PageViewModel;

import app.log.AppLogger;
import retrofit2.Response;

import java.util.ArrayList;

public class CmsCallback extends BaseCallback<CMSResponse> {


    public static final String TAG = CmsCallback.class.getName();


    public CmsCallback(ResultListener callback) {
        super(callback, TAG);
    }


    @Override
    protected int processSuccess(Response<CMSResponse> response, Bundle resultData) {

        // A missing body returns 0 and leaves resultData without any "list" entry.
        if (response.body() == null) {
            AppLogger.error("CMSCallback.onProcessSuccess, response.body() is null");
            return 0;
        }
        ArrayList<PageViewModel> result = new ArrayList<>();
        CMSResponse cMSResponse = response.body();
        // Only highlights use PageType.TILE and true as the third argument. Top tracks, top
        // albums, new tracks, new albums and teasers are LIST, genres are GRID, nav menu items are
        // NAVMENU and teaser popups are TEASERPOPUP. Absent sections are skipped, so a body whose
        // sections are all null still returns -1 with an empty list.
        if (cMSResponse.getHighlights() != null) {
            result.add(new PageViewModel(cMSResponse.getHighlights(), PageType.TILE, true));
        }
        if (cMSResponse.getTopTracks() != null) {
            result.add(new PageViewModel(cMSResponse.getTopTracks(), PageType.LIST, false));
        }
        if (cMSResponse.getTopAlbums() != null) {
            result.add(new PageViewModel(cMSResponse.getTopAlbums(), PageType.LIST, false));
        }
        if (cMSResponse.getNewTracks() != null) {
            result.add(new PageViewModel(cMSResponse.getNewTracks(), PageType.LIST, false));
        }
        if (cMSResponse.getNewAlbums() != null) {
            result.add(new PageViewModel(cMSResponse.getNewAlbums(), PageType.LIST, false));
        }
        if (cMSResponse.getTeasers() != null) {
            result.add(new PageViewModel(cMSResponse.getTeasers(), PageType.LIST, false));
        }
        if (cMSResponse.getGenres() != null) {
            result.add(new PageViewModel(cMSResponse.getGenres(), PageType.GRID, false));
        }
        if (cMSResponse.getNavMenuItems() != null) {
            result.add(new PageViewModel(cMSResponse.getNavMenuItems(), PageType.NAVMENU, false));
        }
        if (cMSResponse.getTeaserPopups() != null) {
            result.add(new PageViewModel(cMSResponse.getTeaserPopups(), PageType.TEASERPOPUP, false));
        }
        resultData.putParcelableArrayList("list", result);
        return -1;
    }
}
