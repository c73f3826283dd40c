/*
 * Pairs a list of CategoryItem entries with a total count stored separately, so numberOfAllItems
 * need not match items.size().
 */
package com.quaravex.android.app.music.communication.response;

import com.quaravex.android.app.music.communication.response.item.CategoryItem;

import java.util.ArrayList;

public class CategoryResponse {

    private int numberOfAllItems;

    private ArrayList<CategoryItem> items;

    /**
     * Returns the stored list, or null if setItems was never called.
     */
    public ArrayList<CategoryItem> getItems() {
        return items;
    }

    public int getNumberOfAllItems() {
        return numberOfAllItems;
    }

    public void setItems(ArrayList<CategoryItem> items) {
        this.items = items;
    }

    public void setNumberOfAllItems(int numberOfAllItems) {
        this.numberOfAllItems = numberOfAllItems;
    }
}
