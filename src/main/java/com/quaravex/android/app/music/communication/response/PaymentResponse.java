/*
 * Holds the wallet items related to a payment as PaymentOptionsResponse entries. The getter
 * returns the stored list, which is null until setRelatedWalletItems runs.
 */
package com.quaravex.android.app.music.communication.response;

import java.util.ArrayList;

public class PaymentResponse {

    private ArrayList<PaymentOptionsResponse> relatedWalletItems;

    public ArrayList<PaymentOptionsResponse> getRelatedWalletItems() {
        return relatedWalletItems;
    }

    public void setRelatedWalletItems(ArrayList<PaymentOptionsResponse> relatedWalletItems) {
        this.relatedWalletItems = relatedWalletItems;
    }
}
