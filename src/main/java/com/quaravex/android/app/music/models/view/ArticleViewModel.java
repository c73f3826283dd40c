/*
 * Base for priced catalogue items. It holds a PriceViewModel and turns it into display text
 * according to the price type, reaching the application singleton for localized strings.
 */
package com.quaravex.android.app.music.models.view;

import app.config.constants.AppConstants;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

public abstract class ArticleViewModel extends IdViewModel {

    private static final String EMPTY_PRICE_STRING = "";
    private static final String ZERO_PRICE_STRING = "0";

    public static final String[] DETAILS_SCENARIO = new String[] {
            ZERO_PRICE_STRING, EMPTY_PRICE_STRING,
    };

    protected PriceViewModel price;

    /**
     * Returns null when hasPrice fails. MONEY with the amount "0" gives the free label, while
     * other MONEY amounts and CREDIT amounts are passed through String.format with font constants
     * as the template. UNLIMITED_CREDIT gives the download label, and a type not listed here
     * returns null.
     */
    public String composePriceText() {
        if (this.hasPrice()) {
            String priceText = null;

            switch (this.price.getPriceType()) {
                case MONEY:
                    if (this.price.getPrice().equals(ZERO_PRICE_STRING)) {
                        priceText = MmmsApplication.getInstance().getApplicationContext().getString(R.string.gratis_sign);
                    } else {
                        priceText = String.format(AppConstants.UiResources.fontNameLight, this.price.getPrice(), AppConstants.UiResources.fontNameRegular);
                    }
                    break;
                case CREDIT:
                    priceText = String.format(AppConstants.UiResources.fontNameMedium, this.price.getPrice(), AppConstants.UiResources.fontNameBold);
                    break;
                case UNLIMITED_CREDIT:
                    priceText = MmmsApplication.getInstance().getApplicationContext().getString(R.string.download);
                    break;
            }

            return priceText;
        }

        return null;
    }

    public String composeZeroCurrencyPriceText() {
        // Formats the number 0 followed by a font constant, independent of the stored price.
        return String.format("%1$s %2$s", 0, AppConstants.UiResources.fontNameRegular);
    }

    public PriceViewModel getPrice() {
        return this.price;
    }

    public boolean hasPrice() {

        // All four checks must pass: a price object, a price type, and an amount string that is
        // non-null and non-empty.
        return (this.price != null && this.price.getPriceType() != null && this.price.getPrice() != null && this.price.getPrice().length() != 0);
    }

    public void setPrice(final PriceViewModel price) {
        this.price = price;
    }

}
