/*
 * Wraps a list of AdsItemDTO entries. getItems returns the list as stored, so it is null until
 * setItems is called.
 */
package com.quaravex.android.app.music.communication.response;

import com.quaravex.android.app.music.models.view.AdsItemDTO;

import java.util.ArrayList;

public class AdsResponse {

    private ArrayList<AdsItemDTO> items;

    public ArrayList<AdsItemDTO> getItems() {
        return items;
    }

    public void setItems(ArrayList<AdsItemDTO> items) {
        this.items = items;
    }
}
