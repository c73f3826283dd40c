/*
 * Extends the track view model with tile placement data (a data source index and a weight) and
 * routing fields: content type, category, genre, link URL and campaign. A tile can be built from a
 * CMS item, which fills only the id, title and image. Parcelling writes the track fields first and
 * appends the tile's own fields after them.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.url.UrlUtil;

import com.quaravex.android.app.music.communication.response.item.CMSItem;

public class TileViewModel extends TrackViewModel {

    public static final String ATTRIBUTE_CONTENT_TYPE = "contentType";
    public static final String ATTRIBUTE_CATEGORY_ID = "categoryId";
    public static final String ATTRIBUTE_GENRE_ID = "genreId";
    public static final String ATTRIBUTE_URL = "appUrl";
    public static final String ATTRIBUTE_CAMPAIGN_ID = "campaignId";

    private TeaserContentType contentType;
    private long categoryId;
    private String genreId;
    private String url;
    private String campaignId;
    private int dataSourceIndex;
    private int weight;

    public static final Parcelable.Creator<TileViewModel> CREATOR = new Parcelable.Creator<TileViewModel>() {
        public TileViewModel createFromParcel(Parcel parcel) {
            return new TileViewModel(parcel);
        }

        public TileViewModel[] newArray(int size) {
            return new TileViewModel[size];
        }
    };

    public TileViewModel() {
        // public default constructor
    }

    /**
     * Implicitly calls the no-argument TrackViewModel constructor, so only id, title and image are
     * set here. The routing fields stay null or zero until their setters are called.
     */
    public TileViewModel(CMSItem cmsItem) {
        id = cmsItem.getMapiId();
        setTitle(cmsItem.getCaption());
        // Encoded first and then given an http prefix, matching the CMS path in TrackViewModel.
        setImageUrl(UrlUtil.ensureHttpPrefix(UrlUtil.encodeUrl(cmsItem.getThumbnailURL())));
    }

    private TileViewModel(Parcel in) {
        readFromParcel(in);
    }

    public String getCampaignId () {
        return this.campaignId;
    }

    public long getCategoryId () {
        return this.categoryId;
    }

    public TeaserContentType getContentType() {
        return this.contentType;
    }

    public int getDataSourceIndex () {
        return this.dataSourceIndex;
    }

    public String getGenreId () {
        return this.genreId;
    }

    public String getUrl () {
        return this.url;
    }

    public int getWeight () {
        return this.weight;
    }

    /**
     * The parent's fields must be read first because writeToParcel writes them first. The three
     * tile fields follow in the same order.
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        dataSourceIndex = in.readInt();
        weight = in.readInt();
        url = in.readString();
    }

    public void setCampaignId (String campaignId) {
        this.campaignId = campaignId;
    }

    public void setCategoryId (long categoryId) {
        this.categoryId = categoryId;
    }

    public void setContentType (TeaserContentType contentType) {
        this.contentType = contentType;
    }

    public void setDataSourceIndex (int dataSourceIndex) {
        this.dataSourceIndex = dataSourceIndex;
    }

    public void setGenreId (String genreId) {
        this.genreId = genreId;
    }

    public void setUrl (String url) {
        this.url = url;
    }

    public void setWeight (int weight) {
        this.weight = weight;
    }

    /**
     * This order must stay in step with readFromParcel. Only dataSourceIndex, weight and url are
     * appended after the track fields.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(dataSourceIndex);
        out.writeInt(weight);
        out.writeString(url);
    }
}
