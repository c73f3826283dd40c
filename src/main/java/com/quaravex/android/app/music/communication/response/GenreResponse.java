/*
 * Holds a list of GenreItem entries next to a total count. Neither setter adjusts the other, so
 * the count and the list size can disagree.
 */
package com.quaravex.android.app.music.communication.response;

import com.quaravex.android.app.music.communication.response.item.GenreItem;

import java.util.ArrayList;

public class GenreResponse {

    private int numberOfAllItems;

    private ArrayList<GenreItem> items;

    public int getNumberOfAllItems() {
        return numberOfAllItems;
    }

    /**
     * Returns the list as stored, which is null until setItems runs.
     */
    public ArrayList<GenreItem> getItems() {
        return items;
    }

    public void setNumberOfAllItems(int numberOfAllItems) {
        this.numberOfAllItems = numberOfAllItems;
    }

    public void setItems(ArrayList<GenreItem> items) {
        this.items = items;
    }
}
