/*
 * Maps the type strings used in wallet responses and parcels to constants. Matching lower-cases
 * the input with the default locale and compares it to each constant's name, and toString returns
 * that name, so a constant survives a round trip through resolveFromValue.
 */
package com.quaravex.android.app.music.models.view;

import java.util.Locale;

public enum WalletItemType {
    TRACK("track"),
    ALBUM("album"),
    AUDIO_BOOK("audiobook"),
    AUDIO_BOOK_CHAPTER("audiobook_chapter");

    private final String name;

    WalletItemType(String name) {
        this.name = name;
    }

    public boolean equalsName(String otherName) {
        return (otherName != null) && name.equals(otherName.toLowerCase(Locale.getDefault()));
    }

    /**
     * Returns null for a null or unmatched value, for example "ebook".
     */
    public static WalletItemType resolveFromValue(String value) {
        for (WalletItemType walletItemType: WalletItemType.values()) {
            if (walletItemType.equalsName(value))
                return walletItemType;
        }
        return null;
    }
    @Override
    public String toString() {
        return name;
    }
}
