/*
 * Maps search suggestion tokens to constants, with toString giving back the lowercase token.
 */
package com.quaravex.android.app.music.models.view;

import java.util.Locale;

public enum SearchSuggestionType
{
    ARTIST("artist"), ALBUM("album"), TRACK("track"), AUDIO_BOOK("audiobook");

    private final String name;

    SearchSuggestionType(String name)
    {
        this.name = name;
    }

    /**
     * Matches without regard to case through equalsName, so "AudioBook" gives AUDIO_BOOK; a null
     * or unknown token gives null.
     */
    public static SearchSuggestionType resolveFromValue(String inputToken)
    {
        for (SearchSuggestionType type : values())
            if (type.equalsName(inputToken))
            {
                return type;
            }
        return null;
    }

    public boolean equalsName(String otherName)
    {
        return (otherName == null) ? false : name.equals(otherName.toLowerCase(Locale.US));
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
