/*
 * Pairs a list of WalletItem entries with a total count kept separately, so numberOfAllItems need
 * not match items.size().
 */
package com.quaravex.android.app.music.communication.response;

import com.quaravex.android.app.music.communication.response.item.WalletItem;

import java.util.ArrayList;

public class WalletResponse {

    private int numberOfAllItems;

    private ArrayList<WalletItem> items;

    /**
     * The element type is WalletItem, so the list can also hold PaymentOptionsResponse instances,
     * which extend it.
     */
    public ArrayList<WalletItem> getItems() {
        return items;
    }

    public int getNumberOfAllItems() {
        return numberOfAllItems;
    }

    public void setItems(ArrayList<WalletItem> items) {
        this.items = items;
    }

    public void setNumberOfAllItems(int numberOfAllItems) {
        this.numberOfAllItems = numberOfAllItems;
    }
}
