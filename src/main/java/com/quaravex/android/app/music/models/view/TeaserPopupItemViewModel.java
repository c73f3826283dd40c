/*
 * Carries a teaser popup's data between Android components as a Parcelable. It is built from a CMS
 * item or through setters, written by writeToParcel and rebuilt through CREATOR. The content type
 * travels as its string form and is resolved back through TeaserContentType on read, so both sides
 * rely on one fixed field order.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.url.UrlUtil;

import com.quaravex.android.app.music.communication.response.item.CMSItem;

import java.util.Locale;

public class TeaserPopupItemViewModel implements Parcelable {

    public static final String TEASER_POPUP_INTENT = "teaserPopUpIntent";

    public static final String ATTRIBUTE_MAPI_ID = "mapiId";
    public static final String ATTRIBUTE_CONTENT_TYPE = "contentType";
    public static final String ATTRIBUTE_CAPTION = "caption";
    public static final String ATTRIBUTE_THUMBNAIL_URL = "thumbnailURL";
    public static final String ATTRIBUTE_CATEGORY_ID = "categoryId";
    public static final String ATTRIBUTE_GENRE_ID = "genreId";
    public static final String ATTRIBUTE_URL = "appUrl";
    public static final String ATTRIBUTE_CAMPAIGN_ID = "campaignId";
    public static final String DEFAULT_CAMPAIGN_ID = "defaultCampaignId";

    private long mapiId;
    private TeaserContentType contentType;
    private String caption;
    private String thumbnailURL;
    private long categoryId;
    private String genreId;
    private String url;
    private String campaignId;
    private String defaultCampaignId;

    public static final Parcelable.Creator<TeaserPopupItemViewModel> CREATOR = new Parcelable.Creator<TeaserPopupItemViewModel>() {
        public TeaserPopupItemViewModel createFromParcel(Parcel parcel) {
            return new TeaserPopupItemViewModel(parcel);
        }

        public TeaserPopupItemViewModel[] newArray(int size) {
            return new TeaserPopupItemViewModel[size];
        }
    };

    public TeaserPopupItemViewModel() {
        // public default constructor
    }

    /**
     * Copies the CMS fields. defaultCampaignId is not set here and stays null until
     * setDefaultCampaignId is called.
     */
    public TeaserPopupItemViewModel(CMSItem cmsItem) {
        mapiId = cmsItem.getMapiId();
        // The type is lowercased with Locale.US before lookup, so a value such as ALBUM still
        // resolves to ALBUM. getContentType must return non-null because toLowerCase is called on
        // it, and an unrecognised value leaves contentType null.
        contentType = TeaserContentType.resolveFromValue(cmsItem.getContentType().toLowerCase(Locale.US));
        caption = cmsItem.getCaption();
        // The thumbnail URL is encoded first and only then given an http prefix.
        thumbnailURL = UrlUtil.ensureHttpPrefix(UrlUtil.encodeUrl(cmsItem.getThumbnailURL()));
        categoryId = cmsItem.getCategoryId();
        genreId = cmsItem.getGenreId();
        url = cmsItem.getAppUrl();
        campaignId = cmsItem.getCampaignId();
    }

    /**
     * Used by CREATOR; every field comes from readFromParcel.
     */
    private TeaserPopupItemViewModel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * No file descriptors are written, so no special contents flag is reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is a contract with readFromParcel. A new field must go in at the same
     * position in both methods.
     */
    public void writeToParcel(Parcel out, int flags) {

        out.writeLong(mapiId);
        out.writeString(caption);
        out.writeString(thumbnailURL);
        out.writeLong(categoryId);
        out.writeString(genreId);
        out.writeString(url);
        out.writeString(campaignId);
        out.writeString(defaultCampaignId);
        // A null type is written as an empty string, which matches no constant and so reads back
        // as null.
        out.writeString(contentType == null ? "" : contentType.toString());
    }

    /**
     * Public and overwrites every field, so it can also refill an existing instance from a parcel.
     */
    public void readFromParcel(Parcel in) {
        mapiId = in.readLong();
        caption = in.readString();
        thumbnailURL = in.readString();
        categoryId = in.readLong();
        genreId = in.readString();
        url = in.readString();
        campaignId = in.readString();
        defaultCampaignId = in.readString();
        contentType = TeaserContentType.resolveFromValue(in.readString());
    }

    public String getCampaignId () {
        return this.campaignId;
    }

    public String getCaption () {
        return this.caption;
    }

    public long getCategoryId () {
        return this.categoryId;
    }

    public TeaserContentType getContentType () {
        return this.contentType;
    }

    public String getDefaultCampaignId () {
        return this.defaultCampaignId;
    }

    public String getGenreId () {
        return this.genreId;
    }

    public long getMapiId () {
        return this.mapiId;
    }

    public String getThumbnailURL () {
        return this.thumbnailURL;
    }

    public String getUrl () {
        return this.url;
    }

    public void setCampaignId (String campaignId) {
        this.campaignId = campaignId;
    }

    public void setCaption (String caption) {
        this.caption = caption;
    }

    public void setCategoryId (long categoryId) {
        this.categoryId = categoryId;
    }

    public void setContentType (TeaserContentType contentType) {
        this.contentType = contentType;
    }

    public void setDefaultCampaignId (String defaultCampaignId) {
        this.defaultCampaignId = defaultCampaignId;
    }

    public void setGenreId (String genreId) {
        this.genreId = genreId;
    }

    public void setMapiId (long mapiId) {
        this.mapiId = mapiId;
    }

    public void setThumbnailURL (String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public void setUrl (String url) {
        this.url = url;
    }

}
