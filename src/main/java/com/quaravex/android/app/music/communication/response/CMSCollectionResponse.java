/*
 * Describes one titled collection of CMSItem entries with its id, campaign id, release id, item
 * count and validity string. The String getters return an empty string in place of null, but the
 * list getter does not.
 */
package com.quaravex.android.app.music.communication.response;

import com.quaravex.android.app.music.communication.response.item.CMSItem;

import java.util.ArrayList;

public class CMSCollectionResponse {

    private int id;
    private String campaignId;
    private String title;
    /**
     * Kept apart from items: setItems does not update it, so it may differ from the list size.
     */
    private int numberOfItems;
    private int releaseId;
    private String validUntil;
    private ArrayList<CMSItem> items;

    public String getCampaignId() {
        return campaignId == null ? "" : campaignId;
    }

    public int getId() {
        return id;
    }

    /**
     * May return null, unlike the String getters, because no fallback is applied here.
     */
    public ArrayList<CMSItem> getItems() {
        return items;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public int getReleaseId() {
        return releaseId;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getValidUntil() {
        return validUntil == null ? "" : validUntil;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItems(ArrayList<CMSItem> items) {
        this.items = items;
    }

    public void setNumberOfItems(int numberOfItems) {
        this.numberOfItems = numberOfItems;
    }

    public void setReleaseId(int releaseId) {
        this.releaseId = releaseId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }
}
