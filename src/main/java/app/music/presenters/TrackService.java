/*
 * Requests delivery URLs for a track through DeliveryApi with the cache always off.
 * loadDownloadUrl asks for a download URL, and loadPrelisteningUrl asks for a prelisten URL that
 * PreListeningUrlCallback reads from a 307 redirect.
 */
package app.music.presenters;

import app.network.callback.DownloadCallback;
import app.network.callback.PreListeningUrlCallback;
import app.network.callback.ResultListener;

import com.quaravex.android.app.music.asynctasks.DownloadRequest;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import app.music.api.DeliveryApi;

public class TrackService extends BaseService<DeliveryApi> {

    public void loadDownloadUrl(DownloadRequest downloadRequest, ResultListener callback) {
        setCacheEnabled(false);
        // A collection id of 0 is passed as null, so 0 never reaches the API method as a value.
        // The whole DownloadRequest also goes to DownloadCallback.
        getService()
                .getDownloadUrl(downloadRequest.getTrackId(), downloadRequest.getArticleId(), downloadRequest.getCollectionId() == 0 ? null : downloadRequest.getCollectionId())
                .enqueue(new DownloadCallback(callback, downloadRequest));
    }
    
    public void loadPrelisteningUrl(TrackViewModel track, ResultListener callback) {
        setCacheEnabled(false);
        getService().getPrelisten(track.getId()).enqueue(new PreListeningUrlCallback(callback));
    }

    @Override
    public Class<DeliveryApi> getServiceClass() {
        return DeliveryApi.class;
    }
}
