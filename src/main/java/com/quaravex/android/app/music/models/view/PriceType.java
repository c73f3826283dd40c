package com.quaravex.android.app.music.models.view;

import app.util.text.TextUtil;

import java.util.Locale;

/**
 * PriceType class used to model the price type data.
 */
public enum PriceType {
	/** price type money. */
	MONEY("money"),
	/** price type credit. */
	CREDIT("credit"),
	/** price type unlimited credit. */
	UNLIMITED_CREDIT("unlimited_credit");

	/** Name of type. */
	private final String name;

	/**
	 * Constructor.
	 *
	 * @param name - The name of token type
	 */
	PriceType(String name) {
		this.name = name;
	}

	/**
	 * Resolve given string to PriceType
	 *
	 * @param value - The name of type
	 * @return The PriceType
	 */
	public static PriceType resolveFromValue(String value) {
		// Returns null for an empty or null value, and also when no type matches.
		if (TextUtil.isEmpty(value)) {
			return null;
		}

		for (PriceType type : values()) {
			if (type.equalsName(value)) {
				return type;
			}
		}

		return null;
	}

	/**
	 * PriceType equals
	 *
	 * @param otherName - The name of properties
	 * @return boolean
	 */
	public boolean equalsName(String otherName) {
		// The comparison lower-cases the input with the device default locale, so "MONEY" matches
		// MONEY. Under a locale with special casing rules, such as Turkish, "I" does not
		// lower-case to "i".
		return (otherName == null) ? false : name.equals(otherName.toLowerCase(Locale.getDefault()));
	}

	@Override
	public String toString() {
		// Returns the lowercase wire name rather than the constant name. readFromParcel resolves
		// it back, so the two must stay in step.
		return this.name;
	}

}
