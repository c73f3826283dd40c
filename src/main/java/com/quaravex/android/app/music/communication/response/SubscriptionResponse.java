/*
 * Describes one subscription: ids, status, purchase date, expiry, a PriceItem price, package id
 * and name, description, duration with its unit and label, recurring text, and initial and
 * remaining credit. Getters return fields as stored with no null substitution, so any String or
 * the price can come back null. Defaults follow Java: the numbers start at 0 and cancellable at
 * false, while active starts at true.
 */
package com.quaravex.android.app.music.communication.response;

import com.quaravex.android.app.music.communication.response.item.PriceItem;

public class SubscriptionResponse {

    private long id;
    /**
     * Starts true, so an instance whose active value is never set reads as active; only
     * setActive(false) changes that.
     */
    private boolean active = true;
    private boolean cancellable;
    private String status;
    /**
     * Held as a String while expiryDate below is a long, so the two need separate handling when
     * compared.
     */
    private String purchaseDate;
    private long purchaseId;
    /**
     * Zero when never set; this class does no unit conversion.
     */
    private long expiryDate;
    private PriceItem price;
    private String description;
    private String packageId;
    private String durationUnit;
    /**
     * Paired with durationUnit and durationLabel; nothing here checks that the three agree.
     */
    private int duration;
    /**
     * Stored as free text rather than a boolean, and not parsed here.
     */
    private String recurring;
    private int initialCredit;
    private int remainingCredit;
    private String packageName;
    private String durationLabel;

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public String getDurationLabel() {
        return durationLabel;
    }

    public String getDurationUnit() {
        return durationUnit;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public long getId() {
        return id;
    }

    public int getInitialCredit() {
        return initialCredit;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * May be null, so callers must check it before reading PriceItem fields.
     */
    public PriceItem getPrice() {
        return price;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public long getPurchaseId() {
        return purchaseId;
    }

    public String getRecurring() {
        return recurring;
    }

    public int getRemainingCredit() {
        return remainingCredit;
    }

    public String getStatus() {
        return status;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDurationLabel(String durationLabel) {
        this.durationLabel = durationLabel;
    }

    public void setDurationUnit(String durationUnit) {
        this.durationUnit = durationUnit;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInitialCredit(int initialCredit) {
        this.initialCredit = initialCredit;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPrice(PriceItem price) {
        this.price = price;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setPurchaseId(long purchaseId) {
        this.purchaseId = purchaseId;
    }

    public void setRecurring(String recurring) {
        this.recurring = recurring;
    }

    public void setRemainingCredit(int remainingCredit) {
        this.remainingCredit = remainingCredit;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
