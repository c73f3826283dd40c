/*
 * Describes one search suggestion with its type, album id and title, artist name, label and a
 * numeric id, and can serialize itself to JSON through toGson.
 */
package com.quaravex.android.app.music.communication.response;

import com.google.gson.Gson;

public class SearchSuggestionResponse {

    private String searchSuggestionType;
    private int albumId;
    private String artistName;
    private String albumTitle;
    private String label;
    private int mapiId;

    public int getAlbumId() {
        return albumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    /**
     * Null becomes an empty string here and in getLabel, while getAlbumTitle and
     * getSearchSuggestionType return null unchanged.
     */
    public String getArtistName() {
        return artistName == null ?  "" : artistName;
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public int getMapiId() {
        return mapiId;
    }

    public String getSearchSuggestionType() {
        return searchSuggestionType;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMapiId(int mapiId) {
        this.mapiId = mapiId;
    }

    public void setSearchSuggestionType(String searchSuggestionType) {
        this.searchSuggestionType = searchSuggestionType;
    }

    /**
     * A default Gson reads the fields directly rather than the getters and leaves out null fields,
     * so an unset artistName is omitted rather than written as an empty string.
     */
    public String toGson() {
        return new Gson().toJson(this);
    }
}
