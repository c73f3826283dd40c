package com.quaravex.android.app.music.models.view;

/**
 * SearchType class used to model the search type data.
 */
public enum SearchType {
	/** Invalid search type. */
	INVALID(0),
	/** search type: tracks. */
	TRACKS(1),
	/** search type: albums. */
	ALBUMS(2),
	/** search type: audio books. */
	AUDIO_BOOKS(3),
	/** search type: artists. */
	ARTISTS(4);


	/** value of type. */
	private final int value;



	/**
	 * Constructor.
	 *
	 * @param value - The value of token type
	 */
	SearchType(Integer value) {
		this.value = value;
	}
	/**
	 * Matches on the numeric value. A value outside 0 to 4 yields null, not INVALID.
	 */
	public static SearchType resolveFromValue(int inputToken) {

		for (SearchType type : values()) {

			// getValue returns an Integer, which Java unboxes here, so == compares numbers and not
			// references.
			if (type.getValue() == inputToken) {
				return type;
			}

		}
		return null;

	}

	/**
	 * @return The value
	 */
	public Integer getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Returns the number as text; for example, ALBUMS gives "2".
		return String.valueOf(value);
	}
}
