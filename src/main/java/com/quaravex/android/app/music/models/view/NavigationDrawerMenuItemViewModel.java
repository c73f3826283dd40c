/*
 * Describes one navigation drawer entry: a title, an icon given as a resource id or as a thumbnail
 * URL, a content type, several identifiers and a URL. Entries are built either from explicit
 * values or from a CMSItem, and can be sent through a Parcel. The nested enum maps content-type
 * strings to constants and back, both when reading a CMSItem and when restoring from a parcel.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.url.UrlUtil;

import com.quaravex.android.app.music.communication.response.item.CMSItem;

import java.util.Locale;

public class NavigationDrawerMenuItemViewModel implements Parcelable {

    public static final Parcelable.Creator<NavigationDrawerMenuItemViewModel> CREATOR =
            new Parcelable.Creator<NavigationDrawerMenuItemViewModel>() {
                @Override
                public NavigationDrawerMenuItemViewModel createFromParcel(final Parcel in) {
                    return new NavigationDrawerMenuItemViewModel(in);
                }

                @Override
                public NavigationDrawerMenuItemViewModel[] newArray(final int size) {
                    return new NavigationDrawerMenuItemViewModel[size];
                }
            };
    public static final String ATTRIBUTE_SET_NAVIGATION_POSITION = "navigationPosition";
    public static final String ATTRIBUTE_CAMPAIGN_ID = "campaignId";
    public static final String DEFAULT_CAMPAIGN_ID = "defaultCampaignId";
    private long mapiId;
    private DrawerItemContentType contentType;
    private int iconResId;
    private String thumbnailURL;
    private boolean isCommonItem;
    /**
     * isLastInSection and isSelected are not written to the parcel, so a recreated item reports
     * false for both until the setters run again.
     */
    private boolean isLastInSection = false;
    private boolean isSelected = false;
    private String title;
    private String url;
    private String genreId;
    private long categoryId;
    private String campaignId;
    private String defaultCampaignId;

    /**
     * Leaves mapiId, ids, URLs and defaultCampaignId at their defaults; only title, icon resource,
     * type and the common flag are set.
     */
    public NavigationDrawerMenuItemViewModel(final String title, final int iconId,
            final DrawerItemContentType contentType, final boolean commonItem) {

        this.title = title;
        iconResId = iconId;
        this.contentType = contentType;
        isCommonItem = commonItem;
    }

    /**
     * The content type is lower-cased with Locale.US before lookup, so "Album" resolves to ALBUM
     * whatever the device locale; an unrecognised type leaves contentType null. The thumbnail is
     * encoded first and the prefix applied to the encoded result. iconResId, isCommonItem and
     * defaultCampaignId keep their defaults.
     */
    public NavigationDrawerMenuItemViewModel(final CMSItem newItem) {

        mapiId = newItem.getMapiId();
        contentType = DrawerItemContentType.resolveFromValue(
                newItem.getContentType().toLowerCase(Locale.US));
        title = newItem.getCaption();
        categoryId = newItem.getCategoryId();
        genreId = newItem.getGenreId();
        url = newItem.getAppUrl();
        thumbnailURL = UrlUtil.ensureHttpPrefix(UrlUtil.encodeUrl(newItem.getThumbnailURL()));
        campaignId = newItem.getCampaignId();
    }

    private NavigationDrawerMenuItemViewModel(final Parcel in) {

        readFromParcel(in);
    }

    public NavigationDrawerMenuItemViewModel() {

    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {

        return 0;
    }

    public String getCampaignId() {

        return campaignId;
    }

    public long getCategoryId() {

        return categoryId;
    }

    public DrawerItemContentType getContentType() {

        return contentType;
    }

    public String getDefaultCampaignId() {

        return defaultCampaignId;
    }

    public String getGenreId() {

        return genreId;
    }

    public int getIconResId() {

        return iconResId;
    }

    public String getIconUrl() {

        return thumbnailURL;
    }

    public long getMapiId() {

        return mapiId;
    }

    public String getTitle() {

        return title;
    }

    public String getUrl() {

        return url;
    }

    public boolean isCommonItem() {

        return isCommonItem;
    }

    public boolean isLastInSection() {

        return isLastInSection;
    }

    public boolean isSelected() {

        return isSelected;
    }

    /**
     * Must read in exactly the order writeToParcel writes. The content type comes last as its
     * lower-case string and is turned back into a constant by resolveFromValue. Any non-zero byte
     * reads as true for the common flag.
     */
    public void readFromParcel(final Parcel in) {

        mapiId = in.readLong();
        iconResId = in.readInt();
        thumbnailURL = in.readString();
        isCommonItem = in.readByte() != 0;
        title = in.readString();
        url = in.readString();
        genreId = in.readString();
        categoryId = in.readLong();
        campaignId = in.readString();
        defaultCampaignId = in.readString();
        contentType = DrawerItemContentType.resolveFromValue(in.readString());
    }

    public void setCampaignId(final String campaignId) {

        this.campaignId = campaignId;
    }

    public void setCategoryId(final long categoryId) {

        this.categoryId = categoryId;
    }

    public void setCommonItem(final boolean commonItem) {

        isCommonItem = commonItem;
    }

    public void setContentType(final DrawerItemContentType contentType) {

        this.contentType = contentType;
    }

    public void setDefaultCampaignId(final String defaultCampaignId) {

        this.defaultCampaignId = defaultCampaignId;
    }

    public void setGenreId(final String genreId) {

        this.genreId = genreId;
    }

    public void setIconResId(final int iconResId) {

        this.iconResId = iconResId;
    }

    public void setIconUrl(final String thumbnailURL) {

        this.thumbnailURL = thumbnailURL;
    }

    public void setLastInSection(final boolean isLastInSection) {

        this.isLastInSection = isLastInSection;
    }

    public void setMapiId(final long mapiId) {

        this.mapiId = mapiId;
    }

    public void setSelected(final boolean selected) {

        this.isSelected = selected;
    }

    public void setTitle(final String title) {

        this.title = title;
    }

    public void setUrl(final String url) {

        this.url = url;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeLong(mapiId);
        dest.writeInt(iconResId);
        dest.writeString(thumbnailURL);
        dest.writeByte((byte) (isCommonItem ? 1 : 0));
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(genreId);
        dest.writeLong(categoryId);
        dest.writeString(campaignId);
        dest.writeString(defaultCampaignId);
        dest.writeString(contentType.toString());
    }

    /**
     * Each constant carries the lower-case string used in CMS data and parcels; toString returns
     * that string, not the constant name, so AUDIO_BOOK prints as "audiobook".
     */
    public enum DrawerItemContentType {
        VOUCHER("voucher"),
        WALLET("wallet"),
        SETTINGS("settings"),
        LOGOUT("logout"),
        HELP("help"),
        TRACK("track"),
        ALBUM("album"),
        AUDIO_BOOK("audiobook"),
        ARTIST("artist"),
        GENRE("genre"),
        CATEGORY("category"),
        URL("url");

        private final String name;

        private DrawerItemContentType(final String s) {

            name = s;

        }

        /**
         * Scans the constants in declaration order and returns the first whose string matches
         * exactly; matching is case-sensitive, and null or unknown input yields null. Because
         * every string is distinct, resolveFromValue(t.toString()) returns t for each constant.
         */
        public static DrawerItemContentType resolveFromValue(final String itemType) {

            for (final DrawerItemContentType type : DrawerItemContentType.values()) {

                if (type.equalsName(itemType)) {

                    return type;
                }
            }

            return null;
        }

        /**
         * Returns false for null instead of throwing, so resolveFromValue can take parcel or CMS
         * values unchecked.
         */
        public boolean equalsName(final String otherName) {

            return otherName != null && name.equals(otherName);
        }

        @Override
        public String toString() {

            return this.name;
        }
    }
}
