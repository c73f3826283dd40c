/*
 * Describes one page built from a CMSCollectionResponse: its layout type, title and label,
 * campaign and release ids, and a payment auto-select flag, keyed by the inherited id. It can be
 * sent through a Parcel, with the page type stored as its string name and looked up again on read.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.app.music.communication.response.CMSCollectionResponse;

public class PageViewModel extends IdViewModel {

    public static final Parcelable.Creator<PageViewModel> CREATOR =
            new Parcelable.Creator<PageViewModel>() {
                @Override
                public PageViewModel createFromParcel(final Parcel source) {
                    return new PageViewModel(source);
                }

                @Override
                public PageViewModel[] newArray(final int size) {
                    return new PageViewModel[size];
                }
            };
    private PageType pageType;
    private boolean autoSelectPaymentOption;
    private String title;
    private String label;
    private String campaignId;
    private long releaseId;

    public PageViewModel() {

    }

    /**
     * Title and label both start as the response's title, so they differ only once a setter
     * changes one of them.
     */
    public PageViewModel(final CMSCollectionResponse response, final PageType pageType,
            final boolean autoSelectPaymentOption) {

        id = response.getId();
        label = response.getTitle();
        title = response.getTitle();
        campaignId = response.getCampaignId();
        releaseId = response.getReleaseId();
        this.pageType = pageType;
        this.autoSelectPaymentOption = autoSelectPaymentOption;
    }

    private PageViewModel(final Parcel source) {

        readFromParcel(source);
    }

    public String getCampaignId() {

        return campaignId;
    }

    public String getLabel() {

        return label;
    }

    public PageType getPageType() {

        return pageType;
    }

    public long getReleaseId() {

        return releaseId;
    }

    public String getTitle() {

        return title;
    }

    public boolean isAutoSelectPaymentOption() {

        return autoSelectPaymentOption;
    }

    @Override
    public void readFromParcel(final Parcel source) {

        // Reads in writeToParcel's order, which is not the field declaration order: id, label,
        // type, campaign, flag, title, release. The type string goes back through
        // PageType.resolveFromValue, so TEASERPOPUP travels as "teaserPopup" and returns as the
        // same constant.
        id = source.readLong();
        label = source.readString();
        pageType = PageType.resolveFromValue(source.readString());
        campaignId = source.readString();
        // Any non-zero byte counts as true; writeToParcel writes only 1 or 0.
        autoSelectPaymentOption = source.readByte() != 0;
        title = source.readString();
        releaseId = source.readLong();
    }

    public void setAutoSelectPaymentOption(final boolean autoSelectPaymentOption) {

        this.autoSelectPaymentOption = autoSelectPaymentOption;
    }

    public void setCampaignId(final String campaignId) {

        this.campaignId = campaignId;
    }

    public void setLabel(final String label) {

        this.label = label;
    }

    public void setPageType(final PageType pageType) {

        this.pageType = pageType;
    }

    public void setReleaseId(final long releaseId) {

        this.releaseId = releaseId;
    }

    public void setTitle(final String title) {

        this.title = title;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeLong(id);
        dest.writeString(label);
        // toString yields the page type's string name, which is what resolveFromValue expects on
        // the reading side.
        dest.writeString(pageType.toString());
        dest.writeString(campaignId);
        dest.writeByte((byte) (autoSelectPaymentOption ? 1 : 0));
        dest.writeString(title);
        dest.writeLong(releaseId);
    }

}
