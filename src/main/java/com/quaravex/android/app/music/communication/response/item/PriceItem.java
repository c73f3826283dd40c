package com.quaravex.android.app.music.communication.response.item;

/**
 * Price of an article as the server sends it: a US decimal ("0" is free) and its type
 * (money, credit or unlimited_credit).
 */
public class PriceItem {

    private String price;
    private String priceType;

    public String getPrice() {
        return price;
    }

    public String getPriceType() {
        return priceType;
    }
}
