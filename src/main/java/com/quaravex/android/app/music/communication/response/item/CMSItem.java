/*
 * Extends ResponseItem with extra identifiers and display text for one entry: three long ids, a
 * category id, and strings for content type, app URL, campaign, genre id, artist name and caption.
 * Each String getter turns an unset or null value into the empty string, so callers can use the
 * result without a null check, while the long getters return 0 until set. None of the setters
 * check their input.
 */
package com.quaravex.android.app.music.communication.response.item;

public class CMSItem extends ResponseItem
{
    /**
     * The three ids share one declaration but are set and read independently, and each reads 0
     * when its setter has not run.
     */
    private long mapiId, albumMapiId, artistMapiId;
    private String contentType, appUrl;
    /**
     * genreId is separate from the inherited genre field, so getGenreId and getGenre read
     * different values.
     */
    private String campaignId, genreId;
    private String artistName;
    private String caption;
    private long categoryId;

    public long getAlbumMapiId() {
        return albumMapiId;
    }

    public String getAppUrl() {
        return appUrl != null ? appUrl : "";
    }

    public long getArtistMapiId() {
        return artistMapiId;
    }

    public String getArtistName() {
        return artistName != null ? artistName : "";
    }

    public String getCampaignId() {
        return campaignId != null ? campaignId : "";
    }

    public String getCaption() {
        return caption != null ? caption : "";
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getContentType() {
        return contentType != null ? contentType : "";
    }

    public String getGenreId() {
        return genreId != null ? genreId : "";
    }

    public long getMapiId() {
        return mapiId;
    }

    public void setAlbumMapiId(long albumMapiId) {
        this.albumMapiId = albumMapiId;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setArtistMapiId(long artistMapiId) {
        this.artistMapiId = artistMapiId;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setGenreId(String genreId) {
        this.genreId = genreId;
    }

    public void setMapiId(long mapiId) {
        this.mapiId = mapiId;
    }
}
