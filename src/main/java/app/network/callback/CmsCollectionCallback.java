/*
 * Builds view models for one CMS collection page, choosing the layout by the page type given at
 * construction. With a non-null body, processSuccess first stores "numberOfItems", then fills
 * "list" (or "grid" for GRID) with models of the matching kind. The TILE layout packs items into
 * rows by weight and stamps each tile with its position plus dataSourceOffset, so a caller paging
 * through a collection passes the index of the page's first item.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.communication.response.CMSCollectionResponse;
import com.quaravex.android.app.music.communication.response.item.CMSItem;
import com.quaravex.android.app.music.communication.response.item.PriceItem;
import com.quaravex.android.app.music.models.view.GenreViewModel;
import com.quaravex.android.app.music.models.view.IdViewModel;
import com.quaravex.android.app.music.models.view.NavigationDrawerMenuItemViewModel;
import com.quaravex.android.app.music.models.view.PageType;
import com.quaravex.android.app.music.models.view.PriceViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TeaserContentType;
import com.quaravex.android.app.music.models.view.TeaserPopupItemViewModel;
import com.quaravex.android.app.music.models.view.TileGroupViewModel;
import com.quaravex.android.app.music.models.view.TileViewModel;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import app.common.StringUtils;
import app.log.AppLogger;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Locale;

public class CmsCollectionCallback extends BaseCallback<CMSCollectionResponse> {


    public static final String TAG = CmsCollectionCallback.class.getName();

    /**
     * Selects the branch of processSuccess that runs. Null is treated as LIST.
     */
    private PageType pageType;
    /**
     * Added to each item's position within this response to give the tile's data source index. For
     * example, offset 20 and the third item (index 2) give 22. Only the TILE layout reads it.
     */
    private int dataSourceOffset;


    public CmsCollectionCallback(ResultListener callback, PageType pageType, int dataSourceOffset) {
        super(callback, TAG);

        this.pageType = pageType;
        this.dataSourceOffset = dataSourceOffset;
    }


    @Override
    protected int processSuccess(Response<CMSCollectionResponse> response, Bundle resultData) {

        if (response.body() == null) {
            AppLogger.error("CMSCollectionCallback.onProcessSuccess, response.body() is null");
            return 0;
        }
        CMSCollectionResponse cMSCollectionResponse = response.body();
        if (cMSCollectionResponse == null) {
            return 0;
        }

        resultData.putInt("numberOfItems", cMSCollectionResponse.getNumberOfItems());
        // Campaign id of the whole collection. It becomes the default campaign id of every NAVMENU
        // and TEASERPOPUP item built below.
        String campaignId = cMSCollectionResponse.getCampaignId();

        // The branches compare string forms of the page type, so a null pageType takes the LIST
        // branch.
        final String pageTypeStr = (pageType == null ? PageType.LIST : pageType).toString();
        ArrayList<CMSItem> items = cMSCollectionResponse.getItems();

        if (PageType.LIST.toString().equals(pageTypeStr)) {
            ArrayList<IdViewModel> list = new ArrayList<>();
            if (!StringUtils.isNullOrEmpty(items)) {
                for (CMSItem item : items) {
                    String type = item.getCollectionItemType();
                    // LIST pages keep only albums, tracks and audio books, each tagged with the
                    // matching SingleType. Items of any other type are dropped, so the list can be
                    // shorter than items.
                    if (SingleType.ALBUM.equalsName(type) || SingleType.TRACK.equalsName(type)
                            || SingleType.AUDIO_BOOK.equalsName(type)) {
                        TrackViewModel track = new TrackViewModel(item);
                        if (SingleType.ALBUM.equalsName(type)) {
                            track.setSingleType(SingleType.ALBUM);
                        } else if (SingleType.TRACK.equalsName(type)) {
                            track.setSingleType(SingleType.TRACK);
                        } else if (SingleType.AUDIO_BOOK.equalsName(type)) {
                            track.setSingleType(SingleType.AUDIO_BOOK);
                        }
                        list.add(track);
                    }
                }
            }
            resultData.putParcelableArrayList("list", list);
        } else if (PageType.GRID.toString().equals(pageTypeStr)) {
            ArrayList<GenreViewModel> list = new ArrayList<>();
            if (!StringUtils.isNullOrEmpty(items)) {
                // Genre ids are the plain position within this response (0, 1, 2, ...), without
                // dataSourceOffset.
                for (int i = 0; i < items.size(); i++) {
                    CMSItem item = items.get(i);
                    GenreViewModel genre = new GenreViewModel(item);
                    genre.setId(i);
                    list.add(genre);
                }
            }
            resultData.putParcelableArrayList("grid", list);
        } else if (PageType.TILE.toString().equals(pageTypeStr)) {
            ArrayList<TileGroupViewModel> list = new ArrayList<>();
            if (!StringUtils.isNullOrEmpty(items)) {
                // Tiles are packed into groups with a total weight of 8
                int spaceLeft = 8;
                // Counts every item regardless of grouping and feeds the data source index.
                int index = 0;
                for (CMSItem item : items) {
                    // spaceLeft equals 8 only at the start or after the previous group was closed.
                    // A fresh group is then opened before the item is placed.
                    if (spaceLeft == 8) {
                        list.add(new TileGroupViewModel());
                    }
                    // An empty collection type is treated as an album. The type is lowercased with
                    // Locale.US so that matching does not depend on the device's default locale.
                    String prefix = StringUtils.isEmpty(item.getCollectionItemType()) ? SingleType.ALBUM.toString() : item.getCollectionItemType();
                    prefix = prefix.toLowerCase(Locale.US);
                    SingleType singleType = SingleType.ALBUM;
                    TileViewModel tileDataModel = new TileViewModel(item);
                    tileDataModel.setDataSourceIndex(dataSourceOffset + index);
                    int weight = 1;
                    PriceItem priceList = null;
                    // Weights are 8 for artist and teaser (a whole group), 6 for track, and 1 for
                    // album and audio book. An unrecognised type keeps SingleType.ALBUM and weight
                    // 1, with no artist id and no price.
                    if (SingleType.ARTIST.equalsName(prefix)) {
                        singleType = SingleType.ARTIST;
                        weight = 8;
                    } else if (SingleType.TRACK.equalsName(prefix)) {
                        singleType = SingleType.TRACK;
                        weight = 6;
                        tileDataModel.setArtistId(item.getArtistMapiId());
                        tileDataModel.setAlbumId(item.getAlbumMapiId());
                        priceList = item.getPrice();
                    } else if (SingleType.ALBUM.equalsName(prefix)) {
                        singleType = SingleType.ALBUM;
                        weight = 1;
                        tileDataModel.setArtistId(item.getArtistMapiId());
                        priceList = item.getPrice();
                    } else if (SingleType.AUDIO_BOOK.equalsName(prefix)) {
                        singleType = SingleType.AUDIO_BOOK;
                        weight = 1;
                        tileDataModel.setArtistId(item.getArtistMapiId());
                        priceList = item.getPrice();
                    } else if (SingleType.TEASER.equalsName(prefix)) {
                        singleType = SingleType.TEASER;
                        weight = 8;
                        // Teasers must carry a content type; it is lowercased in a fixed locale
                        // before it is resolved.
                        tileDataModel.setContentType(TeaserContentType.resolveFromValue(item.getContentType().toLowerCase(Locale.US)));
                        tileDataModel.setUrl(item.getAppUrl());
                        tileDataModel.setCategoryId(item.getCategoryId());
                        tileDataModel.setGenreId(item.getGenreId());
                        tileDataModel.setCampaignId(item.getCampaignId());
                    }
                    // Only track, album and audio book items set priceList, so only those tiles
                    // get a price model, and only when the item carries a price.
                    if (priceList != null) {
                        PriceViewModel priceListDTO = new PriceViewModel(priceList);
                        tileDataModel.setPrice(priceListDTO);
                    }
                    tileDataModel.setSingleType(singleType);
                    tileDataModel.setWeight(weight);
                    // A track arriving at a group that already holds three tiles starts a new
                    // group of its own; after three albums, for example, 5 space is left but the
                    // track weighs 6. spaceLeft becomes 8 - 6 = 2, so the following items join the
                    // track's group.
                    if (singleType == SingleType.TRACK && list.get(list.size() - 1).getTiles().size() == 3) {
                        TileGroupViewModel singleSmallTileWidgetRow = new TileGroupViewModel();
                        list.add(singleSmallTileWidgetRow);
                        singleSmallTileWidgetRow.getTiles().add(tileDataModel);
                        spaceLeft = 8 - weight;
                    } else {
                        // Otherwise the tile joins the last group. The group closes when its
                        // weight reaches 8 or it holds four tiles. For example, album, album,
                        // track gives 1 + 1 + 6 = 8 and closes the group, while four albums close
                        // it at four tiles with weight 4.
                        spaceLeft -= weight;
                        list.get(list.size() - 1).getTiles().add(tileDataModel);
                        if (spaceLeft <= 0 || list.get(list.size() - 1).getTiles().size() == 4) {
                            spaceLeft = 8;
                        }
                    }
                    index++;
                }
            }
            resultData.putParcelableArrayList("list", list);
        } else if (PageType.NAVMENU.toString().equals(pageTypeStr)) {
            ArrayList<NavigationDrawerMenuItemViewModel> list = new ArrayList<>();
            if (!StringUtils.isNullOrEmpty(items)) {
                for (CMSItem item : items) {
                    String prefix = StringUtils.isEmpty(item.getCollectionItemType()) ? SingleType.ALBUM.toString() : item.getCollectionItemType();
                    prefix = prefix.toLowerCase(Locale.US);
                    // Navigation menu pages keep only teaser items. Each one is marked as not a
                    // common item and given the collection's campaign id as its default.
                    if (SingleType.TEASER.equalsName(prefix)) {
                        NavigationDrawerMenuItemViewModel menuItemViewModel = new NavigationDrawerMenuItemViewModel(item);
                        menuItemViewModel.setCommonItem(false);
                        menuItemViewModel.setDefaultCampaignId(campaignId);
                        list.add(menuItemViewModel);
                    }
                }
            }
            resultData.putParcelableArrayList("list", list);
        } else if (PageType.TEASERPOPUP.toString().equals(pageTypeStr)) {
            ArrayList<TeaserPopupItemViewModel> list = new ArrayList<>();
            if (!StringUtils.isNullOrEmpty(items)) {
                for (CMSItem item : items) {
                    String prefix = StringUtils.isEmpty(item.getCollectionItemType()) ? SingleType.ALBUM.toString() : item.getCollectionItemType();
                    prefix = prefix.toLowerCase(Locale.US);
                    // Teaser popup pages drop every non-teaser item in the same way.
                    if (SingleType.TEASER.equalsName(prefix)) {
                        TeaserPopupItemViewModel menuItemViewModel = new TeaserPopupItemViewModel(item);
                        menuItemViewModel.setDefaultCampaignId(campaignId);
                        list.add(menuItemViewModel);
                    }
                }
            }
            resultData.putParcelableArrayList("list", list);
        } else {
            // An unknown page type returns 0 without any list, although "numberOfItems" has
            // already been put.
            return 0;
        }
        // Every known page type returns -1, including when items is empty and an empty list was
        // stored.
        return -1;
    }


}
