/*
 * Groups the sections of a content response, each a CMSCollectionResponse: navigation menu items,
 * new and top tracks and albums, genres, highlights, banners, teasers and teaser popups. It also
 * holds a list of special collections and a validity string. Every getter returns its field as
 * stored, so a section that was never set comes back null, and callers must check it before
 * reading its items.
 */
package com.quaravex.android.app.music.communication.response;

import java.util.ArrayList;

public class CMSResponse {

    /**
     * Each section below stays null until its setter runs.
     */
    private CMSCollectionResponse navMenuItems;
    private CMSCollectionResponse newTracks;
    private CMSCollectionResponse newAlbums;
    private CMSCollectionResponse topTracks;
    private CMSCollectionResponse topAlbums;
    private CMSCollectionResponse genres;
    private CMSCollectionResponse highlights;
    private CMSCollectionResponse banners;
    private CMSCollectionResponse teasers;
    private CMSCollectionResponse teaserPopups;
    /**
     * Unlike the ten single sections, specials holds any number of collections; the list itself
     * may be null or empty when none were set.
     */
    private ArrayList<CMSCollectionResponse> specials;
    /**
     * A response-wide validity string, separate from the validUntil that each
     * CMSCollectionResponse carries.
     */
    private String validUntil;

    public CMSCollectionResponse getBanners() {
        return banners;
    }

    public CMSCollectionResponse getGenres() {
        return genres;
    }

    public CMSCollectionResponse getHighlights() {
        return highlights;
    }

    public CMSCollectionResponse getNavMenuItems() {
        return navMenuItems;
    }

    public CMSCollectionResponse getNewAlbums() {
        return newAlbums;
    }

    public CMSCollectionResponse getNewTracks() {
        return newTracks;
    }

    public ArrayList<CMSCollectionResponse> getSpecials() {
        return specials;
    }

    public CMSCollectionResponse getTeaserPopups() {
        return teaserPopups;
    }

    public CMSCollectionResponse getTeasers() {
        return teasers;
    }

    public CMSCollectionResponse getTopAlbums() {
        return topAlbums;
    }

    public CMSCollectionResponse getTopTracks() {
        return topTracks;
    }

    /**
     * Returns null when unset, whereas CMSCollectionResponse.getValidUntil substitutes an empty
     * string, so callers comparing the two must handle both cases.
     */
    public String getValidUntil() {
        return validUntil;
    }

    public void setBanners(CMSCollectionResponse banners) {
        this.banners = banners;
    }

    public void setGenres(CMSCollectionResponse genres) {
        this.genres = genres;
    }

    public void setHighlights(CMSCollectionResponse highlights) {
        this.highlights = highlights;
    }

    public void setNavMenuItems(CMSCollectionResponse navMenuItems) {
        this.navMenuItems = navMenuItems;
    }

    public void setNewAlbums(CMSCollectionResponse newAlbums) {
        this.newAlbums = newAlbums;
    }

    public void setNewTracks(CMSCollectionResponse newTracks) {
        this.newTracks = newTracks;
    }

    public void setSpecials(ArrayList<CMSCollectionResponse> specials) {
        this.specials = specials;
    }

    public void setTeaserPopups(CMSCollectionResponse teaserPopups) {
        this.teaserPopups = teaserPopups;
    }

    public void setTeasers(CMSCollectionResponse teasers) {
        this.teasers = teasers;
    }

    public void setTopAlbums(CMSCollectionResponse topAlbums) {
        this.topAlbums = topAlbums;
    }

    public void setTopTracks(CMSCollectionResponse topTracks) {
        this.topTracks = topTracks;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }
}
