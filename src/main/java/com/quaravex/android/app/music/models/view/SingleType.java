package com.quaravex.android.app.music.models.view;

import java.util.Locale;

/**
 * SingleType class used to model the single type data.
 */
public enum SingleType {
	/** Single type of track. */
	TRACK("track"),
	/** Single type of ALBUM. */
	ALBUM("album"),
	/** Single type of AUDIO_BOOK. */
	AUDIO_BOOK("audiobook"),
	/** Single type of AUDIO_BOOK_CHAPTER. */
	AUDIO_BOOK_CHAPTER("audiobook_chapter"),
	/** Single type of ARTIST. */
	ARTIST("artist"),
	/** Single type of TEASER. */
	TEASER("teaser");

	/** Name of type. */
	private final String name;

	/**
	 * Constructor.
	 *
	 * @param name - The name of token type
	 */
	SingleType(String name) {
		this.name = name;
	}

	/**
	 * Returns null for null or unknown input. Matching ignores the case of the input.
	 */
	public static SingleType resolveFromValue(String inputToken) {
		for (SingleType type : values()) {
			if (type.equalsName(inputToken)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * SingleType equals
	 *
	 * @param otherName - The name of properties
	 * @return true if its equals, otherwise false
	 */
	public boolean equalsName(String otherName) {
		// The input is lower-cased with a fixed locale, so the device locale cannot affect matches.
		return (otherName == null) ? false : name.equals(otherName.toLowerCase(Locale.US));
	}

	@Override
	public String toString() {
		// Returns the wire name, for example "audiobook_chapter", not the constant name.
		return this.name;
	}

}
