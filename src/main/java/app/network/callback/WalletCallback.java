/*
 * Loads one page of wallet items into the local content provider and the downloaded tracks cache,
 * and reports paging values under fixed keys. On a 200 reply, the items become DTOs and the
 * collection articles of albums and audio books are appended; the list is then updated, inserted
 * and cached. A complementary load instead ends without writing when every item is already stored.
 * Any reply with a body returns -1 with paging values, and a missing body shows an unknown server
 * error and returns 0.
 */
package app.network.callback;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.response.WalletResponse;
import com.quaravex.android.app.music.communication.response.item.WalletItem;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;
import com.quaravex.android.app.music.models.view.WalletItemDTO;
import com.quaravex.android.app.music.models.view.WalletItemType;

import app.cache.database.tables.DownloadStatus;
import app.common.StringUtils;
import app.log.AppLogger;
import app.music.presenters.WalletPresenter;
import de.o2.android.app.music.R;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class WalletCallback extends BaseCallback<WalletResponse> {


    public static final String TAG = WalletCallback.class.getName();

    /**
     * When true, the page is first checked against the database. A page whose items all exist sets
     * isComplementaryLoadFinished instead of being written again.
     */
    private boolean complementaryLoad;


    public WalletCallback(boolean complementaryLoad, ResultListener callback) {
        super(callback, TAG);
        this.complementaryLoad = complementaryLoad;
    }


    @Override
    protected int processSuccess(Response<WalletResponse> response, Bundle resultData) {

        // A non-200 reply with a body still returns -1 with offset 0, totalCount 0 and
        // isComplementaryLoadFinished false, but with the server's numberOfAllItems.
        int statusCode = response.code();

        if (response.body() != null) {
            //All the processes depend on WalletResponse object...
            WalletResponse walletResponse = response.body();

            if (walletResponse != null) {

                int numberOfAllItems = walletResponse.getNumberOfAllItems();
                int offset = 0;
                boolean isComplementaryLoadFinished = false;
                int totalCount = 0;

                if (statusCode == 200) {
                    ArrayList<WalletItem> walletItems = walletResponse.getItems();
                    ArrayList<WalletItemDTO> walletItemDTOs = new ArrayList<>();

                    if (!StringUtils.isNullOrEmpty(walletItems)) {

                        for (WalletItem walletItem : walletItems) {
                            WalletItemDTO walletItemDTO = new WalletItemDTO(walletItem);
                            walletItemDTOs.add(walletItemDTO);
                        }
                    }


                    if (!StringUtils.isNullOrEmpty(walletItemDTOs)) {
                        // Extends walletItemDTOs in place, so every later step, including the
                        // count and the existence check, sees the appended collection articles.
                        mergeCollectionArticles(walletItemDTOs);
                    }

                    // Counts the list after merging, so a page holding one album with ten
                    // collection articles gives 11.
                    totalCount += walletItemDTOs.size();

                    // The existence check also covers the merged articles. An empty list counts as
                    // all existing, so an empty complementary page also finishes the load.
                    if (complementaryLoad && allExistInDatabase(walletItemDTOs)) {

                        isComplementaryLoadFinished = true;

                    } else {
                        // Existing rows are refreshed by the update batch first. The bulk insert
                        // then carries every item that has a type, whether stored before or not,
                        // and the cache receives the whole list.
                        updateWalletItems(walletItemDTOs);
                        insertWalletItems(walletItemDTOs);
                        storeDownloadedTracks(walletItemDTOs);
                        // Set to the fixed value 20 whenever items were written, regardless of how
                        // many came back. It stays 0 when a complementary load finished.
                        offset = 20;
                    }
                }

                resultData.putInt("currentOffset", offset);
                resultData.putInt("numberOfAllItems", numberOfAllItems);
                resultData.putInt("totalCount", totalCount);
                resultData.putBoolean("isComplementaryLoadFinished", isComplementaryLoadFinished);
                return -1;

            } else {

                final String unknownServerErrorMessage = context.getResources().getString(R.string.unknown_server_error);
                showError(unknownServerErrorMessage);
            }
        } else {
            // A missing body shows the unknown server error text through showError and returns 0
            // without putting any paging values.
            final String unknownServerErrorMessage = context.getResources().getString(R.string.unknown_server_error);
            showError(unknownServerErrorMessage);
        }

        return 0;
    }


    /**
     * Gathers the articles in a separate list and adds them with a single addAll after the loop,
     * because adding to items while iterating over it would throw ConcurrentModificationException.
     * As a result, appended articles are not expanded again. Null items and items without a type
     * are skipped, and the same list object is returned.
     */
    private ArrayList<WalletItemDTO> mergeCollectionArticles(
            ArrayList<WalletItemDTO> items) {
        //Appends the collection articles of albums and audio books to the end of the list
        ArrayList<WalletItemDTO> collectionArticles = new ArrayList<>();

        for (WalletItemDTO item : items) {
            if (item == null || item.getWalletItemType() == null) {
                continue;
            }

            //Remember the collection articles for album/audio book
            if (WalletItemType.ALBUM.equals(item.getWalletItemType()) ||
                    WalletItemType.AUDIO_BOOK.equals(item.getWalletItemType())) {
                // An album or audio book must return a non-null article collection here, since
                // addAll throws NullPointerException on null.
                collectionArticles.addAll(item.getCollectionArticles());
            }
        }

        //Now add the collection articles to the end of our list of all the items we have
        items.addAll(collectionArticles);

        return items;
    }


    /**
     * Builds one update per non-null DTO, matching the row whose _id equals the DTO id. It writes
     * licence, duration, album, track number, price, collection and track count fields, and leaves
     * article id, artist, title, thumbnail, type, purchase date and state unchanged. Any of these
     * can be written on a first insert.
     */
    private void updateWalletItems(List<WalletItemDTO> walletItemDTOs) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for (WalletItemDTO walletItemDTO : walletItemDTOs) {
            if (walletItemDTO == null) {
                continue;
            }
            String[] selectionArgs = {String.valueOf(walletItemDTO.getId())};
            ContentValues values = new ContentValues();

            values.put("remainingLicenses", walletItemDTO.getRemainingLicenses());
            values.put("duration", walletItemDTO.getDuration());
            values.put("albumArtist", walletItemDTO.getAlbumArtist());
            values.put("albumTitle", walletItemDTO.getAlbumTitle());
            values.put("trackNumber", walletItemDTO.getTrackNumber());
            values.put("priceString", walletItemDTO.getPriceString());
            values.put("albumPurchasable", walletItemDTO.isAlbumPurchasable());
            values.put("collectionId", walletItemDTO.getCollectionId());
            values.put("numberOfTracks", walletItemDTO.getNumberOfTracks());
            values.put("hasUnlimitedLicense", walletItemDTO.getHasUnlimitedLicense());
            ContentProviderOperation operation = (ContentProviderOperation.newUpdate(UserUniqueContentProvider.CONTENT_URI))
                    .withValues(values)
                    .withSelection("_id = ?", selectionArgs)
                    .withYieldAllowed(true).build();
            operations.add(operation);
        }
        // The whole batch is applied once after the loop. A failure is only logged.
        try {
            MmmsApplication
                    .getInstance()
                    .getApplicationContext()
                    .getContentResolver()
                    .applyBatch("de.o2.android.app.music.database.contentprovider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            AppLogger.warnThrowable(WalletPresenter.class.getName(), e);
        }
    }


    /**
     * Every item is saved with the default NEW download status and no second state, and the list
     * is sent to the downloaded tracks cache.
     */
    private void storeDownloadedTracks(List<WalletItemDTO> walletItemDTOs) {

        ArrayList<DownloadedTracksModel> downloadedTracks = new ArrayList<>();
        for (WalletItemDTO walletItemDTO : walletItemDTOs) {

            if (walletItemDTO == null) {
                continue;
            }
            DownloadedTracksModel downloadedTrack = new DownloadedTracksModel(walletItemDTO.getArticleId(),
                    walletItemDTO.getId(),
                    walletItemDTO.getCollectionId(),
                    DownloadStatus.fromValue(getDefaultStates(walletItemDTO.getId())[0]),
                    getDefaultStates(walletItemDTO.getId())[1],
                    walletItemDTO.getRemainingLicenses(),
                    walletItemDTO.getArtistName(),
                    walletItemDTO.getArticleTitle(),
                    walletItemDTO.getThumbnailUrl(),
                    walletItemDTO.getDuration(),
                    walletItemDTO.getHasUnlimitedLicense());


            downloadedTracks.add(downloadedTrack);

        }
        MmmsApplication.getInstance().getDownloadedTracksCache().putAllTracks(downloadedTracks, false);

    }


    /**
     * Checks whether every item already exists in the database.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean allExistInDatabase(List<WalletItemDTO> walletItemDTOs) {

        // Runs one id query per DTO and returns false at the first id with no row, so later DTOs
        // are not queried. Each cursor is closed in the finally block even if getCount throws.
        for (WalletItemDTO walletItemDTO : walletItemDTOs) {
            String[] selectionArgs = {String.valueOf(walletItemDTO.getId())};
            Cursor cursor = MmmsApplication
                    .getInstance()
                    .getApplicationContext()
                    .getContentResolver()
                    .query(UserUniqueContentProvider.CONTENT_URI,
                           new String[]{"_id"},
                           "_id = ?",
                           selectionArgs,
                           null);
            int count;
            try {
                count = cursor.getCount();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            if (count == 0) {
                return false;
            }
        }

        return true;
    }


    /**
     * Returns a new two-element array on each call, holding the string form of DownloadStatus.NEW
     * and then null.
     */
    private String[] getDefaultStates(long trackId) {

        String[] states = new String[2];
        states[0] = DownloadStatus.NEW.toString();
        states[1] = null;

        return states;
    }


    /**
     * Builds one row per DTO that has a type, with state NEW in every row, and writes them all
     * with one bulkInsert. The _id is the DTO id, the same key used by the update batch and the
     * existence query.
     */
    private void insertWalletItems(List<WalletItemDTO> walletItemDTOs) {

        ArrayList<ContentValues> valuesList = new ArrayList<>();
        String state = DownloadStatus.NEW.toString();

        for (WalletItemDTO walletItemDTO : walletItemDTOs) {

            if (walletItemDTO == null) {
                continue;
            }
            if (walletItemDTO.getWalletItemType() == null) {
                continue;
            }

            ContentValues values = new ContentValues();

            values.put("_id", walletItemDTO.getId());
            values.put("articleId", walletItemDTO.getArticleId());
            values.put("artist", walletItemDTO.getArtistName());
            values.put("state", state);
            values.put("title", walletItemDTO.getArticleTitle());
            values.put("duration", walletItemDTO.getDuration());
            values.put("numberOfTracks", walletItemDTO.getNumberOfTracks());
            values.put("thumbnailUrl", walletItemDTO.getThumbnailUrl());
            // Stores the enum's string form, which is why items without a type were skipped above.
            values.put("type", walletItemDTO.getWalletItemType().toString());
            values.put("remainingLicenses", walletItemDTO.getRemainingLicenses());
            values.put("purchaseDate", walletItemDTO.getPurchaseDate());
            values.put("trackNumber", walletItemDTO.getTrackNumber());
            values.put("albumArtist", walletItemDTO.getAlbumArtist());
            values.put("albumTitle", walletItemDTO.getAlbumTitle());
            values.put("priceString", walletItemDTO.getPriceString());
            values.put("collectionId", walletItemDTO.getCollectionId());
            values.put("numberOfTracks", walletItemDTO.getNumberOfTracks());
            values.put("hasUnlimitedLicense", walletItemDTO.getHasUnlimitedLicense());
            valuesList.add(values);
        }

        MmmsApplication
                .getInstance()
                .getApplicationContext()
                .getContentResolver()
                .bulkInsert(UserUniqueContentProvider.CONTENT_URI, valuesList.toArray(new ContentValues[valuesList.size()]));

    }
}
