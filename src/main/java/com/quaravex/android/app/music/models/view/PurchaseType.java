package com.quaravex.android.app.music.models.view;

import java.util.Locale;

/**
 * PurchaseType class used to model the purchase type data.
 */
public enum PurchaseType {
	/** purchase type: purchase. */
	PURCHASE("purchase"),
	/** purchase type: usage. */
	USAGE("usage");

	/** Name of type. */
	private final String name;

	/**
	 * Constructor.
	 *
	 * @param name - The name of token type
	 */
	PurchaseType(String name) {
		this.name = name;
	}
	/**
	 * Returns null when nothing matches, including for null input. Matching ignores the case of
	 * the input.
	 */
	public static PurchaseType resolveFromValue(String inputToken) {
		for (PurchaseType type : values()) {

			if (type.equalsName(inputToken)) {
				return type;
			}
		}
		return null;

	}
	/**
	 * PurchaseType equals
	 * @param otherName - The name of properties
	 * @return true if its equals, otherwise false
	 */
	public boolean equalsName(String otherName) {
		// The input is lower-cased with the device default locale before it is compared with the
		// lowercase name.
		return (otherName == null) ? false : name.equals(otherName.toLowerCase(Locale.getDefault()));
	}

	@Override
	public String toString() {
		return this.name;
	}
}
