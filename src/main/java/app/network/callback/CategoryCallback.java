/*
 * Turns a category listing response into TrackViewModel items. Each item is tagged as track, album
 * or audio book by the numeric category type given at construction. processSuccess returns -1
 * after putting "list" and the server's "numberOfAllItems" into the bundle. It returns 0 without
 * touching the bundle when the body is null or holds no items.
 */
package app.network.callback;

import android.os.Bundle;

import app.log.AppLogger;
import app.common.StringUtils;

import com.quaravex.android.app.music.communication.response.CategoryResponse;
import com.quaravex.android.app.music.communication.response.item.CategoryItem;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import retrofit2.Response;

import java.util.ArrayList;

/**
 * Callback used on getting category items from server:
 * - tracks;
 * - albums;
 * - audio books;
 */
public class CategoryCallback extends BaseCallback<CategoryResponse> {

    public static final String TAG = CategoryCallback.class.getName();

    /**
     * Fixed for the life of the callback. Only 0, 1 and 2 select a SingleType; any other value
     * leaves each item's single type as the TrackViewModel constructor set it.
     */
    private long categoryType;

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     * @param categoryType   category type (0 - track, 1 - album, 2 - audio book)
     */
    public CategoryCallback(ResultListener resultListener,
                            long categoryType) {
        super(resultListener, TAG);
        this.categoryType = categoryType;
    }

    @Override
    protected int processSuccess(Response<CategoryResponse> response, Bundle bundle) {
        if (response.body() == null) {
            AppLogger.error("CategoryCallback.onProcessSuccess, response.body() is null");
            return 0;
        }

        CategoryResponse categoryResponse = response.body();
        // An empty item list returns 0 just like a null body, so an empty category never puts a
        // "list" key.
        if (StringUtils.isNullOrEmpty(categoryResponse.getItems())) {
            return 0;
        }

        ArrayList<TrackViewModel> list = new ArrayList<>();
        TrackViewModel track;

        // The same category type applies to every item, so a response cannot mix types. For
        // example, type 1 tags all items ALBUM.
        for (CategoryItem categoryItem : categoryResponse.getItems()) {
            track = new TrackViewModel(categoryItem);
            if (categoryType == 0L) {
                track.setSingleType(SingleType.TRACK);
            } else if (categoryType == 1L) {
                track.setSingleType(SingleType.ALBUM);
            } else if (categoryType == 2L) {
                track.setSingleType(SingleType.AUDIO_BOOK);
            }

            list.add(track);
        }

        bundle.putInt("numberOfAllItems", categoryResponse.getNumberOfAllItems());
        bundle.putParcelableArrayList("list", list);

        return -1;
    }
}
