/*
 * Loads CMS data through CmsApi with the cache flag always on. loadCms takes no arguments, while
 * loadCmsCollection fetches one page of a collection.
 */
package app.music.presenters;

import app.music.api.CmsApi;
import app.network.callback.CmsCallback;
import app.network.callback.CmsCollectionCallback;
import app.network.callback.ResultListener;

import com.quaravex.android.app.music.models.view.PageViewModel;

public class PageService extends BaseService<CmsApi> {

    public void loadCms(ResultListener callback) {
        setCacheEnabled(true);
        getService().getCms().enqueue(new CmsCallback(callback));
    }

    @Override
    public Class<CmsApi> getServiceClass() {
        return CmsApi.class;
    }

    /**
     * pageViewModel must not be null. Its id selects the collection, and its page type and the
     * offset go to CmsCollectionCallback along with the result.
     */
    public void loadCmsCollection(PageViewModel pageViewModel, int offset, int limit, ResultListener callback) {
        setCacheEnabled(true);
        getService()
                .getCmsCollection(pageViewModel.getId(), offset, limit)
                .enqueue(new CmsCollectionCallback(callback, pageViewModel.getPageType(), offset));
    }

}
