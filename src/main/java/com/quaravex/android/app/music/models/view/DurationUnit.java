/*
 * Maps the unit names used in text to constants, and pairs each constant with a plurals string
 * resource for its localized label.
 */
package com.quaravex.android.app.music.models.view;

import de.o2.android.app.music.R;

import java.util.Locale;

public enum DurationUnit {
    DAILY("daily", R.plurals.durationUnit_daily),
    MINUTES("minutes", R.plurals.durationUnit_minutes),
    DAYS("days", R.plurals.durationUnit_days),
    MONTHS("months", R.plurals.durationUnit_months),
    YEARS("years", R.plurals.durationUnit_years);

    private final String name;

    private final int localizedNameResId;

    DurationUnit(final String name, final int localizedNameResId) {
        this.name = name;
        this.localizedNameResId = localizedNameResId;
    }

    /**
     * Null or unknown input yields null. For example, "Months" is lower-cased to "months" and
     * resolves to MONTHS.
     */
    public static DurationUnit resolveFromValue(final String value) {
        for (final DurationUnit unit : DurationUnit.values()) {
            if (unit.equalsName(value)) {
                return unit;
            }
        }
        return null;
    }

    public boolean equalsName(final String otherName) {
        if (otherName == null) {
            return false;
        }
        // Matching ignores input case, lower-casing with a fixed locale.
        return this.name.equals(otherName.toLowerCase(Locale.US));
    }

    /**
     * Returns a plurals resource id; pass it to getQuantityString together with the quantity to
     * get the localized label.
     */
    public int getLocalizedNameResId() {
        return this.localizedNameResId;
    }

    @Override
    public String toString() {
        // Returns the lower-case name that resolveFromValue accepts, so toString output resolves
        // back to the same constant.
        return this.name;
    }
}
