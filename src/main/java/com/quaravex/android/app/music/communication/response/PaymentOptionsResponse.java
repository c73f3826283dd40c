/*
 * Describes one package with purchase and package ids, name, description, duration value and unit,
 * amount, initial and remaining credit, expiry date and an image string. Because it extends
 * WalletItem, an instance can be passed wherever a WalletItem is expected and also carries
 * whatever WalletItem declares. Every String getter swaps null for an empty string, so display
 * code can use the result directly. The int fields default to 0 when never set.
 */
package com.quaravex.android.app.music.communication.response;

import com.quaravex.android.app.music.communication.response.item.WalletItem;

public class PaymentOptionsResponse extends WalletItem {

    private String purchaseType;
    private String purchaseId;
    private String packageId;
    private String name;
    private String description;
    /**
     * Read together with durationUnit; the number carries no unit of its own here.
     */
    private int durationValue;
    private String durationUnit;
    private int amount;
    /**
     * Initial and remaining credit are set independently, and nothing here checks that
     * remainingCredit stays at or below initialCredit.
     */
    private int initialCredit;
    private int remainingCredit;
    /**
     * Kept as a raw String; this class does no parsing or date check.
     */
    private String expiryDate;
    private String packetImg;

    public int getAmount() {
        return amount;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public String getDurationUnit() {
        return durationUnit == null ? "" : durationUnit;
    }

    public int getDurationValue() {
        return durationValue;
    }

    public String getExpiryDate() {
        return expiryDate == null ? "" : expiryDate;
    }

    public int getInitialCredit() {
        return initialCredit;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getPackageId() {
        return packageId == null ? "" : packageId;
    }

    public String getPacketImg() {
        return packetImg == null ? "" : packetImg;
    }

    public String getPurchaseId() {
        return purchaseId == null ? "" : purchaseId;
    }

    public String getPurchaseType() {
        return purchaseType == null ? "" : purchaseType;
    }

    public int getRemainingCredit() {
        return remainingCredit;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDurationUnit(String durationUnit) {
        this.durationUnit = durationUnit;
    }

    public void setDurationValue(int durationValue) {
        this.durationValue = durationValue;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setInitialCredit(int initialCredit) {
        this.initialCredit = initialCredit;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPacketImg(String packetImg) {
        this.packetImg = packetImg;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void setRemainingCredit(int remainingCredit) {
        this.remainingCredit = remainingCredit;
    }
}
