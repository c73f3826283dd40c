/*
 * Pairs a list of SearchItem results with a separately stored total. numberOfAllItems can differ
 * from items.size() because neither setter adjusts the other.
 */
package com.quaravex.android.app.music.communication.response;

import com.quaravex.android.app.music.communication.response.item.SearchItem;

import java.util.ArrayList;

public class SearchResponse {

    private int numberOfAllItems;

    private ArrayList<SearchItem> items;

    /**
     * Returns the list as stored, or null if it was never set.
     */
    public ArrayList<SearchItem> getItems() {
        return items;
    }

    public int getNumberOfAllItems() {
        return numberOfAllItems;
    }

    public void setItems(ArrayList<SearchItem> items) {
        this.items = items;
    }

    public void setNumberOfAllItems(int numberOfAllItems) {
        this.numberOfAllItems = numberOfAllItems;
    }
}
