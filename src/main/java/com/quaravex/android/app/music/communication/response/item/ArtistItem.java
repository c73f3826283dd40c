/*
 * Artist entry that adds a list of albums to the fields inherited from ResponseItem.
 */
package com.quaravex.android.app.music.communication.response.item;

import java.util.ArrayList;

public class ArtistItem extends ResponseItem
{
    /**
     * Null until setAlbums runs; getAlbums returns this same list object, not a copy.
     */
    private ArrayList<AlbumItem> albums;

    public ArrayList<AlbumItem> getAlbums() {
        return albums;
    }

    public void setAlbums(ArrayList<AlbumItem> albums) {
        this.albums = albums;
    }

}
