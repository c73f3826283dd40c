/*
 * Pairs a list of ArtistItem entries with a separate total count. The two are set independently,
 * so numberOfAllItems need not equal items.size().
 */
package com.quaravex.android.app.music.communication.response;

import com.quaravex.android.app.music.communication.response.item.ArtistItem;

import java.util.ArrayList;

public class ArtistDetailsResponse {

    private int numberOfAllItems;
    private ArrayList<ArtistItem> items;

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public ArrayList<ArtistItem> getItems() {
        return items;
    }

    public int getNumberOfAllItems() {
        return numberOfAllItems;
    }

    public void setItems(ArrayList<ArtistItem> items) {
        this.items = items;
    }

    public void setNumberOfAllItems(int numberOfAllItems) {
        this.numberOfAllItems = numberOfAllItems;
    }
}
